package com.ixvavel.FMDemod;

/**
 * The stronger smoother, for between the beats: a centred moving average 11 samples wide, so it
 * looks 5 samples ahead.
 */
public class LowerEnvelopeFilter {
    public double[] filter(double[] x) {
        // Width 11 is 5 samples either side; Utils.smooth narrows it near the ends.
        return Utils.smooth(x, 11);
    }
}
