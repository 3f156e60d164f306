package com.ixvavel.FMDemod;

/**
 * IIR filter with numerator b and denominator a, as MATLAB's filter:
 * a[0]y[n] = sum b[k]x[n-k] - sum(k>=1) a[k]y[n-k].
 * The delay state is kept between filter calls, so consecutive chunks are filtered as one signal.
 */
public class IirFilter {
    private double[] b;
    private double[] a;
    // transposed direct form II; the last slot stays 0
    private double[] state;

    public IirFilter(double[] b, double[] a) {
        // The shorter of b and a is padded with zeros to the common order.
        int order = Math.max(b.length, a.length);
        this.b = new double[order];
        this.a = new double[order];
        // After dividing by a[0], this.a[0] is 1; an a[0] of 0 gives infinities or NaN.
        for (int i = 0; i < b.length; i++)
            this.b[i] = b[i] / a[0];
        for (int i = 0; i < a.length; i++)
            this.a[i] = a[i] / a[0];
        state = new double[order];
    }

    public double[] filter(double[] x) {
        double[] y = new double[x.length];
        for (int n = 0; n < x.length; n++) {
            y[n] = b[0] * x[n] + state[0];
            // Ascending k reads state[k] before this sample overwrites it, so the loop order
            // matters.
            for (int k = 1; k < b.length; k++)
                state[k - 1] = state[k] + b[k] * x[n] - a[k] * y[n];
        }
        return y;
    }
}
