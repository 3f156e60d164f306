package com.ixvavel.FMDemod;

/**
 * The lighter smoother, for the R peaks: a centred moving average 5 samples wide that keeps the
 * sharp QRS.
 */
public class UpperEnvelopeFilter {
    public double[] filter(double[] x) {
        // Width 5 is 2 samples either side, narrowed near the ends.
        return Utils.smooth(x, 5);
    }
}
