/*
 * Plain data holder for one aligned beat: start, peak, samples, length and quality.
 */
package app.sensor;

import java.util.ArrayList;

public class BeatAlignment {

    public int startIndex;
    public int peakIndex;
    public double peakValue;
    public ArrayList<Double> samples = new ArrayList<>();
    public int length;
    public double quality;
}
