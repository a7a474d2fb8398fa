package cloud.brirenex.HOME_CARE_PATCH;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.TimeZone;

/**
 *
 * This sends a request to a server and reads the ntp time. From this the offset can be calculated.
 **/
public class NtpClient {

    private TimeSyncListener listener;
    private long serverTime;

    NtpClient(TimeSyncListener listener){
        this.listener = listener;
    }

    public interface TimeSyncListener{
        void onError(Exception e);
        void onTimeSynced(long serverTime);
    }

    /**
     * Runs on a new thread, so both listener callbacks arrive on that background thread.
     * onTimeSynced fires only when requestTime returns true.
     */
    public static void syncTime( TimeZone tz, TimeSyncListener listener){
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        final NtpClient ntpObj = new NtpClient(listener);
                        if(ntpObj.requestTime("time.google.com", 5000)){
                            listener.onTimeSynced(ntpObj.getServerTime());
                        }
                    }
                }
        ).start();
    }

    /**
     * A Java byte widens with sign extension, so each byte is brought back into 0..255. For
     * example 0xC8 reads as -56, and (0x7F & -56) + 0x80 = 200. The result is an unsigned
     * big-endian 32-bit value.
     */
    private long readNtpInt(byte[] buffer, int offset) {
        long int1 = buffer[offset];
        long int2 = buffer[offset + 1];
        long int3 = buffer[offset + 2];
        long int4 = buffer[offset + 3];
        // Java does not store unsigned primitive types,
        // so if the first bit is a one, we have to extend the value
        // to keep the correct value
        if ((int1 & 0x80) == 0x80)
            int1 = (0x7F & int1) + 0x80;
        if ((int2 & 0x80) == 0x80)
            int2 = (0x7F & int2) + 0x80;
        if ((int3 & 0x80) == 0x80)
            int3 = (0x7F & int3) + 0x80;
        if ((int4 & 0x80) == 0x80)
            int4 = (0x7F & int4) + 0x80;
        return (int1 << 24) + (int2 << 16) + (int3 << 8) + int4;
    }

    private long readNtpTimestamp(byte[] buffer, int offset) {
        // the timestamp is saved in an 8-byte structure (4 bytes for seconds,
        // 4 bytes for binary fraction of a second)
        long mostSigBits = readNtpInt(buffer, offset);
        long leastSigBits = readNtpInt(buffer, offset + 4);
        // convert the binary fraction to milliseconds
        long fraction = ((leastSigBits * 1000) / 0x100000000L);
        // 2,208,988,800 = (70 * 31,536,000) + (17 * 86,400)
        // is the number of seconds between 1900 and 1970;
        // ntp counts from 1900, Java from 1970
        return (mostSigBits - 2208988800L) * 1000 + fraction;
    }

    private void writeNtpTimestamp(byte buffer[], int offset, long time) {
        // For example, 1500 ms gives 1 second and a fraction of 500 * 2^32 / 1000 = 0x80000000.
        long seconds = time / 1000;
        long fraction = ((time - seconds * 1000) * 0x100000000L / 1000);
        seconds += 2208988800L;
        buffer[offset++] = (byte) (seconds >> 24 & 0xff);
        buffer[offset++] = (byte) (seconds >> 16 & 0xff);
        buffer[offset++] = (byte) (seconds >> 8 & 0xff);
        buffer[offset++] = (byte) (seconds >> 0 & 0xff);
        buffer[offset++] = (byte) (fraction >> 24 & 0xff);
        buffer[offset++] = (byte) (fraction >> 16 & 0xff);
        buffer[offset++] = (byte) (fraction >> 8 & 0xff);
        // set the lowest 1-byte to a random value
        buffer[offset] = (byte) (Math.random() * 255.0);
    }


    /**
     * The estimated server time in ms since 1970 at the moment the reply arrived.
     */
    public  long getServerTime(){
        return serverTime;
    }

    /**
     * Send a request to an NTP server and parse the result from that server.
     * Errors are passed to the listener and make this return false.
     */
    public boolean requestTime(String timeServer, int timeout) {

        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // The timeout applies to receive(). Expiry throws, which reports onError and returns
            // false.
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(timeServer);
            byte[] buffer = new byte[48];
            // NTP servers listen on UDP port 123.
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);
            // leap indicator 0, version 3, client mode
            int leap_clientMode = 0x1b;
            buffer[0] = (byte) leap_clientMode;
            long requestTicks = System.currentTimeMillis();
            long requestTime_elapsedRealtime = SystemClock.elapsedRealtime();
            // The server copies this transmit field into its originate field at offset 24, which
            // is read back below as clientTransmitTime.
            writeNtpTimestamp(buffer, 40, requestTicks);
            socket.send(request);
            // The same buffer is reused, so the reply overwrites the request in place.
            request = new DatagramPacket(buffer, buffer.length);
            socket.receive(request);
            // The round trip is measured with elapsedRealtime, so a wall-clock change during the
            // exchange does not skew the receive time.
            long responseTicks = requestTicks + (SystemClock.elapsedRealtime() - requestTime_elapsedRealtime);
            long clientTransmitTime = readNtpTimestamp(buffer, 24); //The time at which the request departed the client for the server
            long serverReceiveTime = readNtpTimestamp(buffer, 32); //The time at which the request arrived at the server
            long serverTransmitTime = readNtpTimestamp(buffer, 40); //The time at which the reply departed the server for the client
            long clientReceiveTime = responseTicks;//The time at which the reply arrived at the client

            // Example: with T1=1000, T2=1600, T3=1610 and T4=1020, the offset is (600 + 590) / 2 =
            // 595 ms.
            long offset = ((serverReceiveTime - clientTransmitTime) + (serverTransmitTime - clientReceiveTime)) / 2;
            // add the measured offset to the response ticks timestamp
            this.serverTime = clientReceiveTime + offset;

        } catch (Exception e) {
            listener.onError(e);
            return false;
        } finally {
            if (socket != null)
                socket.close();
        }
        return true;
    }
}
