package com.ixvavel.FMDemod;

import java.util.ArrayList;

public class LinearFilter {
    /**
     * Zero-phase filtering: the IIR filter b/a runs forward, then backward over the reversed
     * result, so the output lines up with x.
     */
    public static ArrayList<Double> filter(ArrayList<Double> b, ArrayList<Double> a, ArrayList<Double> x) {
        double[] reversed = new IirFilter(toArray(b), toArray(a)).filter(toArray(x));
        for (int i = 0; i < reversed.length / 2; i++) {
            double t = reversed[i];
            reversed[i] = reversed[reversed.length - 1 - i];
            reversed[reversed.length - 1 - i] = t;
        }
        double[] backward = new IirFilter(toArray(b), toArray(a)).filter(reversed);
        ArrayList<Double> y = new ArrayList<Double>(backward.length);
        for (int i = backward.length - 1; i >= 0; i--)
            y.add(backward[i]);
        return y;
    }

    private static double[] toArray(ArrayList<Double> list) {
        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = list.get(i);
        return result;
    }
}
