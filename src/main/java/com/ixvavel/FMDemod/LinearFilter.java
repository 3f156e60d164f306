package com.ixvavel.FMDemod;

import java.util.ArrayList;

public class LinearFilter {
    /**
     * Zero-phase filtering: the IIR filter b/a runs forward, then backward over the reversed
     * result, so the output lines up with x.
     */
    public static ArrayList<Double> filter(ArrayList<Double> b, ArrayList<Double> a, ArrayList<Double> x) {
        double[] forward = new IirFilter(toArray(b), toArray(a)).filter(toArray(x));
        // reversed in place
        for (int i = 0; i < forward.length / 2; i++) {
            double t = forward[i];
            forward[i] = forward[forward.length - 1 - i];
            forward[forward.length - 1 - i] = t;
        }
        // A fresh filter starts from zero state. The backward pass cancels the forward phase and
        // squares the magnitude response.
        double[] backward = new IirFilter(toArray(b), toArray(a)).filter(forward);
        ArrayList<Double> y = new ArrayList<Double>(backward.length);
        // Read backwards to undo the reversal, so y[i] lines up with x[i].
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
