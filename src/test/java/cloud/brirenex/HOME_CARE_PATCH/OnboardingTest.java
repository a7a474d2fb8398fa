/*
 * Drives the first-run screens under Robolectric: each test builds an activity and checks where it
 * leads by reading the next intent it started. The screens route by shared preferences and by the
 * permissions the shadow application holds, so a test changes these between launches to move along
 * the path from terms to location, pairing, scan, rename and device control. Started intents sit
 * in a queue, so each read removes one and a later read sees the next. Bluetooth is switched on
 * before every test, so only the test that turns it off sees the enable prompt.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The onboarding and pairing screens, each reached from the launcher as a new user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OnboardingTest {
    /**
     * Fine and background location together; granting both moves the splash and terms screens on
     * to pairing instead of to LocationActivity.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Turned on here so the scan screen scans at once; the Bluetooth-off test switches it off
        // again before building its activity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Takes the next started intent off the shadow's queue and returns its class; if nothing was
     * started the null intent throws, which fails the test.
     */
    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashRoutesByTermsAndSavedPatch() throws Exception {
        // Terms are accepted but no permission is granted, so the first launch goes to the
        // location screen; each later launch is a fresh one that sees what was added since.
        preferences.edit().putBoolean("accepted_agreement", true).apply();
        assertEquals(LocationActivity.class.getName(), startedClass(Screens.launch()));
        shadowOf(app).grantPermissions(LOCATION);
        assertEquals(ConnectActivity.class.getName(), startedClass(Screens.launch()));
        // A saved patch address outranks pairing: with it the launcher opens device control
        // directly.
        preferences.edit().putString("address", "AA:BB:CC:DD:EE:01").apply();
        assertEquals(DeviceControlActivity.class.getName(), startedClass(Screens.launch()));
    }

    @Test
    public void termsStartOnlyWhileTickedAndOpenLocationOrPairing() throws Exception {
        AgreementActivity agreement = Screens.next(Screens.launch(), AgreementActivity.class);
        Button start = agreement.findViewById(R.id.start);
        CheckBox box = agreement.findViewById(R.id.checkBox);
        View error = agreement.findViewById(R.id.errorText);
        // Before the box is ever touched the button is disabled and the error hidden; the error
        // shows only after a tick is taken back.
        assertFalse(start.isEnabled());
        assertEquals(View.INVISIBLE, error.getVisibility());

        // Clicking the box and clicking its container both toggle the tick, and the button's
        // enabled state follows it.
        box.performClick();
        assertTrue(start.isEnabled());
        agreement.findViewById(R.id.checkboxContainer).performClick();
        assertFalse(box.isChecked());
        assertFalse(start.isEnabled());
        assertEquals(View.VISIBLE, error.getVisibility());
        Screens.png(agreement, "agreement-unticked");

        // Ticked again, start saves the acceptance and routes like the splash: to location while a
        // permission is missing, to pairing once both are granted.
        agreement.findViewById(R.id.checkboxContainer).performClick();
        start.performClick();
        assertTrue(preferences.getBoolean("accepted_agreement", false));
        assertEquals(LocationActivity.class.getName(), startedClass(agreement));
        shadowOf(app).grantPermissions(LOCATION);
        start.performClick();
        assertEquals(ConnectActivity.class.getName(), startedClass(agreement));
    }

    @Test
    public void locationIsAskedThenPairingOpens() {
        // setup() runs create, start and resume, and the fine location request is already made by
        // then; background location is asked for only later.
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(location).getLastRequestedPermission().requestedPermissions[0]);
        // Clears any start made during setup, so the settings intent below is the next one read.
        shadowOf(location).getNextStartedActivity();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result arrays are empty; the screen goes by the permissions the shadow application
        // holds, so fine location counts as granted here and the background dialog follows.
        location.onRequestPermissionsResult(PermissionUtils.REQUEST_CODE_FINE_LOCATION, new String[0], new int[0]);
        // Background location is granted only on the settings page.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_background_required_title), shadowOf(dialog).getTitle().toString());
        // Dialog button clicks are delivered through a handler message, so the main looper is
        // idled before the settings intent is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(location).getNextStartedActivity().getAction());

        // A granted answer is followed by onResume, as on a phone: pairing opens once.
        shadowOf(app).grantPermissions(LOCATION);
        location.onRequestPermissionsResult(PermissionUtils.REQUEST_CODE_BACKGROUND_LOCATION, new String[0], new int[0]);
        location.onResume();
        assertEquals(ConnectActivity.class.getName(), startedClass(location));
        // Both the permission result and onResume could open pairing; this null shows only one
        // start was made.
        assertNull(shadowOf(location).getNextStartedActivity());
        assertTrue(location.isFinishing());
    }

    @Test
    public void refusedLocationOffersTheSettings() {
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // Nothing is granted in this test, so the same empty result is read as a refusal and the
        // access-required dialog appears instead of the background one.
        location.onRequestPermissionsResult(PermissionUtils.REQUEST_CODE_FINE_LOCATION, new String[0], new int[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_access_required_title), shadowOf(dialog).getTitle().toString());
        // Declining closes the location screen rather than asking again.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(location.isFinishing());
    }

    @Test
    public void pairingScanFindsEachPatchOnceAndAChoiceIsSaved() throws Exception {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        Screens.png(connect, "connect");
        // Tapping scan finishes the connect screen as it opens the scan screen.
        connect.findViewById(R.id.scan).performClick();
        assertTrue(connect.isFinishing());
        DeviceScanActivity scan = Screens.next(connect, DeviceScanActivity.class);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(device).setName("HCP-0042");
        // getSingleLeScanCallback requires exactly one registered legacy LE scan callback; reports
        // are then fed to it by hand.
        BluetoothAdapter.LeScanCallback found = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // The same address reported twice with different signal strengths must still give a single
        // row.
        found.onLeScan(device, -60, new byte[0]);
        found.onLeScan(device, -58, new byte[0]);
        // Ten seconds of looper time end the scan, and the title then asks the user to choose.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        RecyclerView list = scan.findViewById(R.id.deviceList);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(app.getString(R.string.choose_device), ((TextView) scan.findViewById(R.id.title)).getText().toString());
        Screens.png(scan, "scan-found");
        // The list is measured and laid out by hand so that row views exist to click; 720 pixels
        // is the 360dp width of the configured screen at xhdpi's factor of two.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1000);
        // A tap while the list waits for its refresh has no row to map to and is ignored.
        found.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:02"), -70, new byte[0]);
        list.getChildAt(0).performClick();
        assertNull(shadowOf(scan).getNextStartedActivity());
        // After a fresh layout row 0 is still the patch found first, so the second device did not
        // push it down.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1000);
        list.getChildAt(0).performClick();

        // The choice saves the address and uses the advertised name as both patch name and serial
        // until the user renames it.
        assertEquals("AA:BB:CC:DD:EE:01", preferences.getString("address", null));
        assertEquals("HCP-0042", preferences.getString("patch_name", null));
        assertEquals("HCP-0042", preferences.getString("serial", null));
        // Rename receives the advertised name as DEVICE_NAME to fill its field.
        Intent rename = shadowOf(scan).getNextStartedActivity();
        assertEquals(RenameActivity.class.getName(), rename.getComponent().getClassName());
        assertEquals("HCP-0042", rename.getStringExtra("DEVICE_NAME"));
    }

    @Test
    public void scanWithNothingFoundOffersAnotherScanAndBackReturnsToPairing() {
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        DeviceScanActivity scan = controller.get();
        View button = scan.findViewById(R.id.scan);
        // The scan button stays hidden while a scan is running.
        assertEquals(View.INVISIBLE, button.getVisibility());
        // A pause and resume within the ten seconds starts a scan that runs its own ten.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause().resume();
        // Eleven seconds after the first start the title still reads searching, so the first timer
        // did not end the new scan; four more seconds make ten since the resume, and the scan ends
        // with the no-device error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(app.getString(R.string.searching), ((TextView) scan.findViewById(R.id.title)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(app.getString(R.string.error), ((TextView) scan.findViewById(R.id.title)).getText().toString());
        assertEquals(app.getString(R.string.no_device_found_description), ((TextView) scan.findViewById(R.id.description)).getText().toString());
        // Only after a scan ends empty is the scan button offered.
        assertEquals(View.VISIBLE, button.getVisibility());

        // Tapping it starts a new search at once.
        button.performClick();
        assertEquals(app.getString(R.string.searching), ((TextView) scan.findViewById(R.id.title)).getText().toString());
        // Back from the scan screen starts the connect screen again rather than only closing.
        scan.onBackPressed();
        assertEquals(ConnectActivity.class.getName(), startedClass(scan));
    }

    @Test
    public void scanWithBluetoothOffAsksAndDecliningCloses() {
        // Switched off before the activity is built, so the enable request is made during setup.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // The request is made with startActivityForResult, so it is read from the for-result
        // queue.
        Intent ask = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Declining the request closes the scan screen.
        shadowOf(scan).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void renameSavesTheNameOrKeepsTheAdvertisedOne() throws Exception {
        // The advertised name arrives in the extra the scan screen sets.
        Intent intent = new Intent(app, RenameActivity.class).putExtra("DEVICE_NAME", "HCP-0042");
        RenameActivity rename = Robolectric.buildActivity(RenameActivity.class, intent).setup().get();
        EditText name = rename.findViewById(R.id.name);
        assertEquals("HCP-0042", name.getText().toString());
        Screens.png(rename, "rename");
        // A name with an apostrophe is stored exactly as typed.
        name.setText("Dad's patch");
        rename.findViewById(R.id.save).performClick();
        assertEquals("Dad's patch", preferences.getString("patch_name", null));
        assertEquals(DeviceControlActivity.class.getName(), startedClass(rename));

        // A second screen over the same intent checks the empty case: an empty field saves the
        // advertised name, not an empty one.
        rename = Robolectric.buildActivity(RenameActivity.class, intent).setup().get();
        ((EditText) rename.findViewById(R.id.name)).setText("");
        rename.findViewById(R.id.save).performClick();
        assertEquals("HCP-0042", preferences.getString("patch_name", null));
    }
}
