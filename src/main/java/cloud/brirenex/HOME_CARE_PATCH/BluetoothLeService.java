/*
 * A long-running started service that keeps a Bluetooth LE device connection and its cloud
 * reporting going. onStartCommand registers a Bluetooth-state receiver, opens logs, gets the
 * adapter and schedules a keep-alive pass every 30 seconds. Then requestBatteryExemption creates
 * the CloudManager and DeviceManager and registers the app-action receiver. The receivers react to
 * the adapter turning on or off and to app broadcasts for disconnect, sleep, foreground switch and
 * cloud status. deviceManager, bluetoothAdapter and bluetoothManager are shared by these paths and
 * nulled when Bluetooth stops, so each init method rebuilds only what is missing.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.TimeZone;

public class BluetoothLeService extends Service
{

	private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Cleared by destroyAndStop. The keep-alive runnable checks it and posts no further pass once
     * it is false.
     */
    public boolean running = true;

    private BluetoothManager bluetoothManager;

    private BluetoothAdapter bluetoothAdapter;

	private PowerManager powerManager;

	/**
	 * Recreated on each start on the main looper. A non-null value tells onStartCommand that an
	 * earlier start already registered receivers and a keep-alive chain.
	 */
	private Handler keepAliveHandler;

    public DeviceManager deviceManager;

    /**
     * Set true on every start. Only destroyAndStop sets it false, which makes onDestroy release
     * the managers instead of broadcasting a restart.
     */
    private boolean shouldRestart = true;

	// 1 = foreground, 2 = background
	private int foregroundState = 2;

    /**
     * Registered at the end of requestBatteryExemption, after the cloud and device managers exist.
     */
    private final BroadcastReceiver appReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			switch (action)
			{
				case "com.brirenex.bluetooth.le.ACTION_SERVICE_DISCONNECT":
				{
					destroyAndStop();
					break;
				}

				case "com.brirenex.bluetooth.le.ACTION_SERVICE_SLEEP_SWITCH":
				{
					// A broadcast without the extra counts as waking up, because the default is
					// false.
					boolean isAsleep = intent.getBooleanExtra("com.brirenex.bluetooth.le.EXTRA_BOOL", false);
					if (deviceManager==null){
						AppLogger.logInfo("HOME_CARE_2", "SLEEP BUT " + "deviceManager == null");
						AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, "SLEEP BUT deviceManager == null");
					}
					else
					{
						// The sleep state goes to the cloud on both changes. The interval is set
						// to 5 only when falling asleep; waking leaves the interval as it is.
						CloudManager.getInstance().sendSleep(isAsleep, deviceManager.serialNumber);
						if (isAsleep)
						{
							deviceManager.setInterval(5);
						}
					}

					break;
				}


				case "com.brirenex.bluetooth.le.ACTION_FORE_BACK_CHANGE":
				{
					// A missing extra defaults to 2, background, so it takes the
					// stopForegroundWork path in onForeBackChange.
					onForeBackChange(intent.getIntExtra("com.brirenex.bluetooth.le.EXTRA_INT", 2));
					break;
				}
				case "com.brirenex.bluetooth.le.ACTION_GET_CLOUD_STATUS":
				{
					CloudManager.getInstance().broadcastCloudStatus();
					break;
				}
				case "com.brirenex.bluetooth.le.ACTION_ACTIVITY_ON_CREATE":
				{
					AppLogger.logInfo("connect_func","Activity onCreate");

					// Both calls keep objects that already exist. This only fills in what a
					// Bluetooth-off or an earlier failure left null.
					initBluetooth();
					initDeviceManager();
					break;
				}
			}
		}
	};

	private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action == null)
			{
				AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.ERROR, "BluetoothLeService - reciver action is null");
				return;
			}

			// notifyStopped may have nulled the adapter, so the default adapter is fetched again
			// before the state is handled.
			if (bluetoothAdapter == null)
			{
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}

			switch (action)
			{
				case BluetoothAdapter.ACTION_STATE_CHANGED:

					// With ERROR as the default, an intent lacking the extra matches neither case
					// and is ignored.
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

					switch (state)
					{
						case BluetoothAdapter.STATE_ON:
							AppLogger.logInfo("connect_func","ble on");
							AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "Bluetooth status changed to on");
							// Removes the stopped notification that showNotification posts under
							// the same id, 96.
							cancelNotification(96);
							// initBluetooth reopens the logs and gets the adapter first, so the
							// device manager built next receives a non-null adapter when one
							// exists.
							initBluetooth();
							initDeviceManager();
							break;

						case BluetoothAdapter.STATE_OFF:
							AppLogger.logInfo("ble_state", "Bluetooth turned off.");
							AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "Bluetooth status changed to off");
							if (deviceManager != null)
							{
								deviceManager.onDisconnect();
							}

							// The device is told it is disconnected before notifyStopped closes it
							// and drops the shared references.
							notifyStopped();
					}

					break;

				case "cloud.brirenex.HOME_CARE_PATCH.ACTION_BLUETOOTH_ACCESS_DENIED":

					AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "Bluetooth access denied by the user");
                    notifyStopped();
                    break;
			}
		}
	};

	/**
	 * Posts the stopped notification, closes the device manager, and nulls the shared Bluetooth
	 * references. The next STATE_ON or ACTION_ACTIVITY_ON_CREATE then builds them again through
	 * initBluetooth and initDeviceManager.
	 */
	private void notifyStopped()
    {
        showNotification(getString(R.string.app_stopped_title), getString(R.string.app_stopped_content), R.drawable.android_notification_icon);
        if (deviceManager != null)
        {
            deviceManager.close(false);
        }

        // The field takes releaseInstance's return value. initDeviceManager creates and connects a
        // new manager only when the field is null.
        deviceManager = DeviceManager.releaseInstance();
        bluetoothAdapter = null;
        bluetoothManager = null;
    }

	private static IntentFilter buildAppActionFilter()
	{
		IntentFilter filter = new IntentFilter();

		filter.addAction("com.brirenex.bluetooth.le.ACTION_FORE_BACK_CHANGE");
		filter.addAction("com.brirenex.bluetooth.le.ACTION_SERVICE_DISCONNECT");
		filter.addAction("com.brirenex.bluetooth.le.ACTION_SERVICE_SLEEP_SWITCH");
		filter.addAction("com.brirenex.bluetooth.le.ACTION_INTERVAL_CHANGE");
		filter.addAction("com.brirenex.bluetooth.le.ACTION_ACTIVITY_ON_DESTROY");
		filter.addAction("com.brirenex.bluetooth.le.ACTION_GET_CLOUD_STATUS");
		filter.addAction("com.brirenex.bluetooth.le.ACTION_ACTIVITY_ON_CREATE");

		return filter;
	}
	/**
	 * Works in seconds: now is milliseconds divided by 1000 and is compared with the stored
	 * sleep_start_time, where 0 means no sleep is active. Example: a start of 1000 and a now of
	 * 29800 differ by 28800, exactly eight hours, so sleep is cleared.
	 */
	private void checkSleepTimeout() {
		final long now = DateFormatter.getInstance().currentTimeMillis()/1000;
		final long sleepStartTime = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("sleep_start_time", 0);

		if (sleepStartTime == 0) return;

		// 8 שעות בשניות
		final long eightHoursInSeconds = 8 * 3600;

		if (now - sleepStartTime >= eightHoursInSeconds)
		{
			// מבטל את מצב השינה
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("sleep", false).apply();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putLong("sleep_start_time", 0).apply();

			// Both preferences are reset before broadcasting, so later passes return early at the
			// zero check.
			HexUtil.sendSleepSwitchBroadcast(getApplicationContext(), false);
		}
	}

	private void removeHandlerCallbacks(Handler handler)
	{
		if (handler != null)
		{
			AppLogger.logInfo("HOME_CARE_2", "service ondestroy! " + 0);

			try
			{
				// A null token removes every pending runnable and message on this handler, which
				// ends any keep-alive chain on it.
				handler.removeCallbacksAndMessages(null);
			}
			catch (Exception e)
			{
				AppLogger.logInfo("HOME_CARE_2", "handler.removeCallbacksAndMessages" + e.getMessage());
				e.printStackTrace();
				AppLogger.logException(e);
			}
		}
	}

	/**
	 * Each pass runs 30 seconds after it is posted and posts the next pass only while running is
	 * true. Clearing running or removing the handler's callbacks ends the chain. A pass brings the
	 * service to the foreground, asks the cloud for device data when connected, resends pending
	 * records, syncs time if needed, checks the sleep timeout and flushes the logs.
	 */
	private void scheduleKeepAlive() {
		keepAliveHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppLogger.logInfo("HOME_CARE_2","keepAliveService");

				if (running) {
					runAsForeground();

					if (deviceManager != null) {
						// STATE_CONNECTED is logged as connected to cloud; only then is device data
						// requested.
						if (DeviceManager.connectionState == BluetoothProfile.STATE_CONNECTED) {
							AppLogger.logInfo("Not_Connected_Bug","keepaliveservice - connected to cloud");

							CloudManager.getInstance().requestDeviceData(deviceManager.getSerial());
						} else {
							AppLogger.logInfo("Not_Connected_Bug","keepaliveservice - not connected to cloud");
						}
					}

					// Runs on every pass, whether or not a device manager exists.
					CloudManager.getInstance().resendPendingRecords();

					// A failed time sync is caught and logged, so the sleep check, log flush and
					// rescheduling below still happen.
					try {
						if (!DateFormatter.getInstance().isSynced()) {
							DateFormatter.getInstance().syncWithNtp();
						}
					} catch (Exception e) {
						e.printStackTrace();
						AppLogger.logException(e);
					}

					checkSleepTimeout();
					AppLogger.flushLogs();
					stopForegroundWork();
					scheduleKeepAlive(); // 🔁 מתזמן את עצמו שוב
				}
			}
		}, 30_000); // 30 שניות
	}


	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// On Android 13 and later the receiver is marked not exported, so other apps' broadcasts
		// are not delivered, while system broadcasts such as adapter state changes still are.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}

	private static IntentFilter buildBluetoothFilter()
    {
        IntentFilter result = new IntentFilter();

        result.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        result.addAction("cloud.brirenex.HOME_CARE_PATCH.ACTION_BLUETOOTH_ACCESS_DENIED");

        return result;
    }

	/**
	 * Channels are required from API 26, so the high-importance channel is created before posting.
	 * The flags added after build keep the notification ongoing and not clearable. It uses id 96,
	 * which cancelNotification removes when Bluetooth turns on again.
	 */
	private void showChannelNotification(String title, String content, int icon, PendingIntent pendingIntent)
	{
		String channelId = "home_care_patch";

		CharSequence channelName = "channel";
		int importance = NotificationManager.IMPORTANCE_HIGH;

		NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

		Notification notification = new Notification.Builder(this)
				.setContentTitle(title)
				.setContentText(content)
				.setSmallIcon(icon)
				.setChannelId(channelId)
				.setColor(getResources().getColor(R.color.colorNotification))
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.build();
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(notificationChannel);
		notificationManager.notify(96, notification);
	}

    /**
     * Both paths post under id 96 and, when tapped, open SplashActivity in a fresh task. The
     * compat builder is used below API 26, where channels do not exist.
     */
    private void showNotification(String title, String content, int icon)
    {

		Intent intent = new Intent(this, SplashActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);


		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "home_care_patch");
			builder.setSmallIcon(icon);
			builder.setContentTitle(title);
			builder.setContentText(content);
			builder.setContentIntent(pendingIntent);
			builder.setAutoCancel(true);
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setColor(getResources().getColor(R.color.colorNotification));

			NotificationManagerCompat.from(this).notify(96, builder.build());
		}
		else
		{
			showChannelNotification(title, content, icon, pendingIntent);
		}
	}





    /**
     * Uses the compat manager below API 26, matching how showNotification posted the notification
     * there.
     */
    private void cancelNotification(int id)
    {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			NotificationManagerCompat.from(this).cancel(id);
		}
		else
		{
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(id);
		}
	}

    private void stopForegroundWork()
    {
    }

    /**
     * Posts foreground notification 99 on every keep-alive pass and whenever the state switches to
     * 1. The channel variant is used from API 26.
     */
    private void runAsForeground()
    {
        foregroundState = 1;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), 0);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
			notificationBuilder.setSmallIcon(R.drawable.android_notification_icon);
			notificationBuilder.setColor(getResources().getColor(R.color.colorNotification));
			notificationBuilder.setContentText("service is running");
			notificationBuilder.setContentIntent(pendingIntent);

			startForeground(99, notificationBuilder.build());
		}
		else
		{
			runAsForegroundChannel();
        }
		AppLogger.logInfo("HOME_CARE_2","run as foreground");
    }

	/**
	 * Recreating a channel that already exists keeps its first settings, so repeating this on each
	 * pass does not change the channel.
	 */
	private void runAsForegroundChannel()
	{
		String NOTIFICATION_CHANNEL_ID = "com.brirenex.HOME_CARE_PATCH";
		String channelName = "My Background Service";
		NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
		chan.setLightColor(Color.BLUE);
		chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(chan);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

		Notification notification = notificationBuilder.setOngoing(true)
				.setSmallIcon(R.drawable.android_notification_icon)
				.setColor(getResources().getColor(R.color.colorNotification))
				.setContentTitle("App is running in background")
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory("service")
				.build();

		startForeground(99, notification);
	}

    /**
     * Disconnects only when a GATT object exists. It then clears shouldRestart and running before
     * stopSelf, so the keep-alive chain stops and onDestroy releases the managers instead of
     * asking for a restart.
     */
    public void destroyAndStop()
    {
		AppLogger.logInfo("HOME_CARE_2","service DestroyAndStop!");
        if (deviceManager != null) {

        	if (deviceManager.mBluetoothGatt != null) {
				deviceManager.disconnect();

				AppLogger.logInfo("HOME_CARE_2","deviceManager is not null");
			}

        }
		else
		{
			AppLogger.logInfo("HOME_CARE_2","deviceManager is null");

		}

		shouldRestart = false;
        running = false;

		stopSelf();


    }

    public void sendAppBroadcast(Intent intent)
    {
        sendBroadcast(intent);
    }

    /**
     * Returns true only when it created and started a new manager; an existing one is left as is
     * and false is returned. The manager is built with whatever bluetoothAdapter holds, which is
     * why the callers run initBluetooth first.
     */
    public boolean initDeviceManager()
    {
        boolean result = false;

        if (deviceManager == null)
        {
            deviceManager = DeviceManager.getInstance(this, bluetoothAdapter);
            deviceManager.connect();
            result = true;
        }
        else
			AppLogger.logInfo("connect_func","deviceManager != null");


		return result;
    }


	/**
	 * State 1 runs runAsForeground and 2 runs stopForegroundWork. A state equal to the current
	 * one, or any other value, does nothing.
	 */
	public void onForeBackChange(int state)
	{
		if (foregroundState == state)
		{
			return;
		}

		if (state == 1)
		{
			runAsForeground();
		}
		else if (state == 2)
		{
			stopForegroundWork();
		}
	}

    @Override
	public IBinder onBind(Intent intent)
	{
		// Null means clients cannot bind; the service runs only when started.
		return null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "service onDestroy");
		AppLogger.closeLogs();

		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is caught and logged here.
		try
		{
			unregisterReceiver(appReceiver);
			unregisterReceiver(bluetoothStateReceiver);
		}
		catch (Exception x)
		{
			AppLogger.logInfo("HOME_CARE_2", "unregisterReceiver error");
			x.printStackTrace();
			AppLogger.logException(x);
		}
		removeHandlerCallbacks(keepAliveHandler);

		AppLogger.logInfo("HOME_CARE_2", "service ondestroy! " + 1);

		// shouldRestart is true unless destroyAndStop ran, so a stop by the system ends in a
		// restart broadcast.
		if (shouldRestart)
		{
			sendRestartBroadcast();
		}
		else
		{
            DeviceManager.releaseInstance();
            CloudManager.getInstance().closeSoftly();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);

		// A repeated start first ends the previous start's keep-alive chain and receivers, so
		// onDestroy, which removes only the latest ones, leaves none behind.
		if (keepAliveHandler != null)
		{
			removeHandlerCallbacks(keepAliveHandler);
			unregisterReceiver(appReceiver);
			unregisterReceiver(bluetoothStateReceiver);
		}
		// A main-looper handler means every keep-alive pass runs on the main thread.
		keepAliveHandler = new Handler(Looper.getMainLooper());

		shouldRestart = true;
		running = true;

		// Only the Bluetooth receiver is registered here. The app receiver is registered at the
		// end of requestBatteryExemption.
		registerAppReceiver(bluetoothStateReceiver, buildBluetoothFilter());

		AppLogger.logInfo("HOME_CARE_2", "service on start!");
		initBluetooth();
        requestBatteryExemption();
        stopForegroundWork();
        scheduleKeepAlive();


		// START_STICKY asks the system to recreate the service after it is killed, which calls
		// onStartCommand again, possibly with a null intent.
		return START_STICKY;
	}

	/**
	 * On every call, reopens log files named by the current GMT date and time under external
	 * storage and syncs time. Only then does it get the manager and adapter, reusing any already
	 * held. It returns false when either system object is unavailable, and returns true at once
	 * when an adapter already exists.
	 */
	public boolean initBluetooth()
	{
		AppLogger.closeLogs();
		AppLogger.openLogsDirectory();
		TimeZone gmtZone = DateFormatter.gmtZone;
		String today = DateFormatter.getInstance().formatNow("yy-MM-dd", gmtZone);
		String now = DateFormatter.getInstance().formatNow("HH-mm-ss", gmtZone);
		AppLogger.openLogs(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BrireNexHomeCarePatch", today, now);
		DateFormatter.getInstance().syncWithNtp();

		if (bluetoothManager == null)
		{
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null)
			{
				AppLogger.logError(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		if (bluetoothAdapter != null)
		{
			return true;
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null)
		{
			AppLogger.logError(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	private void sendRestartBroadcast()
	{
		// Naming the receiver class makes this an explicit broadcast that only
		// RestarterBroadcastReceiver gets.
		Intent intent = new Intent(this, RestarterBroadcastReceiver.class); // context + BroadcastReceiver class
		this.sendBroadcast(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		AppLogger.logInfo("HOME_CARE_2", "service onTaskRemoved!");

		super.onTaskRemoved(rootIntent);
		AppLogger.logLine(AppLogger.bleLog, AppLogger.LogLevel.INFO, "service onTaskRemoved");
		// Removing the task also asks for a restart, separately from onDestroy.
		sendRestartBroadcast();
	}

	/**
	 * On API 23+, an app already exempt is shown the general optimization settings; otherwise the
	 * prompt asks for this package. Below API 23 there is nothing to ask. NEW_TASK is needed to
	 * start an activity from a service.
	 */
	public void requestBatteryExemption() {
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);

		Intent intent = new Intent();
		String packageName = getPackageName();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
				intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			} else {
				intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				intent.setData(Uri.parse("package:" + packageName));
			}

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		// These run after any prompt, so the cloud manager, device manager and app receiver are
		// set up on every start, including below API 23.
		CloudManager.create(getFilesDir(), this, false);
		initDeviceManager();
		registerAppReceiver(appReceiver, buildAppActionFilter());
	}
}
