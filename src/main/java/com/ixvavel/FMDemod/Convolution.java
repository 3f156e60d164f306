package com.ixvavel.FMDemod;

import org.apache.commons.math3.util.MathArrays;

public class Convolution {
    /**
     * Full convolution of x with h, x.length + h.length - 1 values long.
     */
    public static double[] convolve(double[] x, double[] h) {
        // Commons Math throws for a null or empty x or h.
        return MathArrays.convolve(x, h);
    }
}
