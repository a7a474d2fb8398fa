/*
 * Immutable pair of an integer timestamp and a double value.
 */
package app.sensor;

public class TimedValue {
    public final int timestamp;
    public final double val;

    public TimedValue(int timestamp, double val) {
        this.timestamp = timestamp;
        this.val = val;
    }
}
