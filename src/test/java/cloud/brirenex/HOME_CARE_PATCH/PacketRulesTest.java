/*
 * Checks the byte layouts and timing rules of patch data with hand-built packets. packet() and
 * timestampOf() express one device time in both forms the parsers deal with: six GMT bytes yy, MM,
 * dd, HH, mm, ss from offset 18, and the yyMMddHHmmss number the parsed JSON carries as timestamp.
 * PacketParser is called statically with no context, while each SignalProcessor test feeds one
 * instance several packets in turn, because its lists keep state between calls. The last test runs
 * a local NTP responder and checks NtpClient and DateFormatter against it.
 */
package cloud.brirenex.HOME_CARE_PATCH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.TimeZone;

/**
 * The rules the measurement job rests on: the packet layouts of app.sensor.PacketParser and
 * SignalProcessor, the timestamp rules, and the NTP time they are checked against.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

    /**
     * Only bytes 18 to 23 are filled, every other byte stays zero; each two-digit field becomes
     * one byte, so a seconds field of 07 becomes 7.
     */
    private static byte[] packet(int length, long deviceTimeMillis) {
        byte[] packet = new byte[length];
        String[] time = DateFormatter.getInstance().formatTime("yy-MM-dd-HH-mm-ss", TimeZone.getTimeZone("GMT"), deviceTimeMillis).split("-");
        for (int i = 0; i < 6; i++) {
            packet[18 + i] = (byte) Integer.parseInt(time[i]);
        }
        return packet;
    }

    /**
     * The same time as a decimal number, so a difference of 2 means two seconds when both times
     * fall in the same minute.
     */
    private static long timestampOf(long deviceTimeMillis) {
        return Long.parseLong(DateFormatter.getInstance().formatTime("yyMMddHHmmss", TimeZone.getTimeZone("GMT"), deviceTimeMillis));
    }

    /**
     * The tests vary only the packet and the type; the flag and the two nulls stay the same
     * throughout.
     */
    private static JSONObject parse(byte[] packet, int type) {
        return app.sensor.PacketParser.parsePacket(packet, type, false, null, null);
    }

    @Test
    public void plainMeasurementLayoutWithoutSignalProcessor() throws Exception {
        byte[] packet = packet(25, System.currentTimeMillis());
        // Bytes 1-2, 0x012C, give 300 calories and bytes 14-15, 0x04B0, give svr 1200, both
        // big-endian; bytes 12 and 13, 50 and 30, give co 5.0 and ci 3.0 in tenths; spo2, hr, sbp,
        // dbp and pp are the single bytes 97, 72, 120, 80 and 40.
        int[] fields = {3, 0x01, 0x2C, 0x00, 0x10, 16, 97, 72, 120, 80, 40, 70, 50, 30, 0x04, 0xB0, 0x9B};
        for (int i = 0; i < fields.length; i++) {
            packet[i] = (byte) fields[i];
        }
        // Byte 24, just after the six time bytes, is the battery.
        packet[24] = 90;
        JSONObject json = parse(packet, 0);
        assertEquals(3, json.getInt("protocol_num"));
        assertEquals(300, json.getInt("calories"));
        assertEquals(16, json.getInt("movement"));
        assertEquals(90, json.getInt("battery"));
        // Byte 16, 0x9B = 155, reads 35.5; with 177 reading 37.7 below, the scale is a tenth of a
        // degree per step from 20.0.
        assertEquals(35.5, json.getDouble("temp"), 0);
        // At or below 37.3 the stretched temp2 equals temp.
        assertEquals(35.5, json.getDouble("temp2"), 0);
        assertEquals(120, json.getInt("sbp"));
        assertEquals(80, json.getInt("dbp"));
        assertEquals(40, json.getInt("pp"));
        assertEquals(94, json.getInt("MAPrs"));
        assertEquals(5.0, json.getDouble("co"), 0);
        assertEquals(3.0, json.getDouble("ci"), 0);
        assertEquals(1200, json.getInt("svr"));
        assertEquals(72, json.getInt("hr"));
        assertEquals(97, json.getInt("spo2"));

        // Above 37.3 the temperature is stretched: 37.7 reads 38.3.
        packet[16] = (byte) 177;
        assertEquals(38.3, parse(packet, 0).getDouble("temp2"), 0);
    }

    @Test
    public void extendedMeasurementLayout() throws Exception {
        byte[] packet = packet(32, System.currentTimeMillis());
        packet[5] = 3;
        packet[6] = 7;
        packet[7] = 0x10;
        packet[10] = 0x01;
        packet[11] = (byte) 0xCF;
        packet[12] = 0x05;
        packet[13] = (byte) 0xCF;
        packet[16] = 0x05;
        // Byte 25 is read signed, so 0xF0 gives -16, while byte 26's 200 is read unsigned.
        packet[25] = (byte) 0xF0;
        packet[26] = (byte) 200;
        // Bytes 27 to 31 carry the per-second accelerometer values, here 1 to 5.
        for (int i = 27; i < 32; i++) {
            packet[i] = (byte) (i - 26);
        }
        JSONObject json = parse(packet, 3);
        assertEquals(37, json.getInt("INFRA_INTENSITY"));
        assertEquals(0x0110, json.getInt("AMB_G1"));
        assertEquals(0x05CF, json.getInt("SKIN_TEMP"));
        assertEquals(0x05CF, json.getInt("AMB_TEMP"));
        // Here temp is computed from the two raw readings, not taken from a byte as in the plain
        // layout.
        assertEquals(app.sensor.VitalSignsCalculator.computeBodyTemperature(0x05CF, 0x05CF), json.getDouble("temp"), 0);
        assertEquals(-16, json.getInt("DC_LEAD_OFF"));
        assertEquals(200, json.getInt("REMAINING_OFFLINE_BLE"));
        assertEquals("[1, 2, 3, 4, 5]", json.get("ACC_1SEC_INTERVAL").toString());
        // The same bytes parsed as type 1 carry no offline counter.
        assertTrue(!parse(packet, 1).has("REMAINING_OFFLINE_BLE"));
    }

    @Test
    public void deviceTimeIsKeptUnlessZeroOrAheadOfTheAppByMoreThan20Seconds() throws Exception {
        // now comes from DateFormatter, the clock the expected replacement timestamps are built
        // from.
        long now = DateFormatter.getInstance().currentTimeMillis();
        // An hour behind and ten seconds ahead are both kept as sent.
        assertEquals(timestampOf(now - 3_600_000), parse(packet(25, now - 3_600_000), 0).getLong("timestamp"));
        assertEquals(timestampOf(now + 10_000), parse(packet(25, now + 10_000), 0).getLong("timestamp"));
        // Twenty-five seconds ahead is past the limit, so the timestamp becomes the app time,
        // within two seconds for the time the calls take.
        long ahead = parse(packet(25, now + 25_000), 0).getLong("timestamp");
        assertTrue(Math.abs(ahead - timestampOf(now)) <= 2);
        // An all-zero packet has no device time and also gets the app time.
        long zero = parse(new byte[25], 0).getLong("timestamp");
        assertTrue(Math.abs(zero - timestampOf(now)) <= 2);
    }

    @Test
    public void fixedRawPacketLayout() {
        SignalProcessor processor = new SignalProcessor();
        byte[] packet = new byte[29];
        // ECG samples are 24-bit big-endian signed values shifted right by six: 0xFFFFC0 is -64
        // and gives -1, 0x800000 gives -131072, 0x000040 gives 1 and 0x000100 gives 4.
        byte[] ecg = {(byte) 0xFF, (byte) 0xFF, (byte) 0xC0, (byte) 0x80, 0, 0, 0, 0, 0x40, 0x00, 0x01, 0x00};
        System.arraycopy(ecg, 0, packet, 1, ecg.length);
        // From byte 13 come green, IR and red, each as a 3-byte G2 sample then a 2-byte G1 sample,
        // little-endian; the G2 samples are signed, so FF FF FF gives -1.
        byte[] ppg = {1, 0, 0, 2, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 4, 0, 5, 0, 0, 6, 0};
        System.arraycopy(ppg, 0, packet, 13, ppg.length);
        processor.parsePacket(packet);
        assertEquals(List.of(-1, -131072, 1, 4), processor.ecgValues);
        assertEquals(List.of(1), processor.ppgGreenG2Values);
        assertEquals(List.of(2), processor.ppgGreenG1Values);
        assertEquals(List.of(-1), processor.ppgIrG2Values);
        assertEquals(List.of(4), processor.ppgIrG1Values);
        assertEquals(List.of(5), processor.ppgRedG2Values);
        assertEquals(List.of(6), processor.ppgRedG1Values);
    }

    @Test
    public void dynamicRawPacketsCarryDeltasAbsolutesAndBioz() {
        SignalProcessor processor = new SignalProcessor();
        byte[] delta = new byte[20];
        delta[1] = (byte) 0xFF;
        delta[2] = (byte) 0xFE;            // ECG -2
        delta[9] = 5;                      // green G1 +5
        delta[12] = (byte) 0xF6;
        delta[13] = (byte) 0xFF;           // green G2 -10
        // The first packet yields G1 5 and G2 -10 from an empty start.
        processor.parsePacket(delta);
        delta[0] = 1;
        delta[9] = (byte) 0xFD;            // green G1 -3
        // The second packet adds its deltas to the last values: G1 5 - 3 = 2 and G2 -10 - 10 =
        // -20.
        processor.parsePacket(delta);
        assertEquals(List.of(5, 2), processor.ppgGreenG1Values);
        assertEquals(List.of(-10, -20), processor.ppgGreenG2Values);
        assertEquals(-2, (int) processor.ecgValues.get(0));

        byte[] absolute = new byte[28];
        absolute[0] = 0x60;                // type 3: absolute values and bioz
        absolute[9] = 0x34;
        absolute[10] = 0x12;               // green G1 0x1234
        absolute[15] = 1;                  // green G2 1
        absolute[24] = (byte) 0xFA;
        absolute[25] = 0x12;
        absolute[26] = 0x34;               // bioz keeps the low 20 bits
        // Absolute values replace instead of add: G1 becomes 0x1234 though the last value was 2.
        processor.parsePacket(absolute);
        assertEquals(0x1234, (int) processor.ppgGreenG1Values.get(2));
        assertEquals(1, (int) processor.ppgGreenG2Values.get(2));
        assertEquals(List.of(0xA1234), processor.biozValues);

        List<Integer> kept = processor.ecgValues;
        // flushBuffers puts new lists in place instead of clearing the old ones: the list taken
        // before keeps its 12 ECG values, four from each of the three packets, while the
        // processor's list is new and empty.
        processor.flushBuffers();
        assertEquals(12, kept.size());
        assertTrue(processor.ecgValues.isEmpty());
        for (int i = 0; i < 400; i++) {
            processor.parsePacket(absolute);
        }
        // 400 packets would give 1600 ECG values at four per packet, but the lists hold 320
        // packets' worth: 1280 ECG values and 320 each of PPG and bioz.
        assertEquals(1280, processor.ecgValues.size());
        assertEquals(320, processor.ppgRedG1Values.size());
        assertEquals(320, processor.biozValues.size());
    }

    @Test
    public void ntpGivesTheServerTimeAndDateFormatterRunsOnIt() throws Exception {
        final long serverAhead = 2_000;
        // Binds the NTP port on localhost so both clients below reach this responder.
        try (DatagramSocket server = new DatagramSocket(123, InetAddress.getByName("localhost"))) {
            Thread responder = new Thread(() -> {
                try {
                    // Answers two requests: the first from NtpClient, the second from
                    // DateFormatter's sync.
                    for (int i = 0; i < 2; i++) {
                        byte[] buffer = new byte[48];
                        DatagramPacket request = new DatagramPacket(buffer, 48);
                        server.receive(request);
                        // Copies the request's transmit timestamp at offset 40 into the originate
                        // field at 24, as an NTP server does, so the client can match the reply to
                        // its request.
                        System.arraycopy(buffer, 40, buffer, 24, 8);
                        // Server time two seconds ahead, as whole seconds counted from 1900 as NTP
                        // counts them, 2208988800 seconds before the Unix epoch.
                        long seconds = (System.currentTimeMillis() + serverAhead) / 1000 + 2208988800L;
                        // The receive timestamp at 32 and the transmit timestamp at 40 get the
                        // same seconds with a zero fraction.
                        for (int at : new int[]{32, 40}) {
                            for (int b = 0; b < 4; b++) {
                                buffer[at + b] = (byte) (seconds >> (24 - 8 * b));
                                buffer[at + 4 + b] = 0;
                            }
                        }
                        // Marks the reply as a server response in the first header byte.
                        buffer[0] = 0x1C;
                        server.send(new DatagramPacket(buffer, 48, request.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            });
            responder.start();

            NtpClient client = new NtpClient(null);
            assertTrue(client.requestTime("localhost", 2000));
            // The 1.5 s tolerance covers the fraction of a second the responder drops by sending
            // whole seconds.
            assertEquals((double) (System.currentTimeMillis() + serverAhead), client.getServerTime(), 1500);

            DateFormatter.getInstance().syncWithNtp();
            // syncWithNtp returns before the answer arrives, so isSynced is polled for up to 100 ×
            // 20 ms = 2 s.
            for (int i = 0; i < 100 && !DateFormatter.getInstance().isSynced(); i++) {
                Thread.sleep(20);
            }
            assertTrue(DateFormatter.getInstance().isSynced());
            // Once synced, DateFormatter's clock runs the server's two seconds ahead of the system
            // clock and reports itself accurate.
            assertEquals((double) (System.currentTimeMillis() + serverAhead), DateFormatter.getInstance().currentTimeMillis(), 1500);
            assertTrue(DateFormatter.getInstance().isClockAccurate());
            // Lets the responder finish before the socket is closed by the try block.
            responder.join(2000);
        }
    }
}
