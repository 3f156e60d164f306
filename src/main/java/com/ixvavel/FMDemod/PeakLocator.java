package com.ixvavel.FMDemod;

import java.util.ArrayList;
import java.util.Arrays;

public class PeakLocator {
    /**
     * Indices of the local maxima of x, in ascending order: samples higher than their neighbours
     * (the first sample of a flat top; never the first or last sample). Of peaks less than
     * minDistance apart, only the highest is kept.
     */
    public static ArrayList<Integer> findPeaks(double[] x, int minDistance) {
        ArrayList<Integer> candidates = new ArrayList<Integer>();
        ArrayList<Double> heights = new ArrayList<Double>();
        for (int i = 1; i < x.length - 1; i++) {
            if (x[i] <= x[i - 1])
                continue;
            int next = i + 1;
            // This walks across a flat top. Stopping at x.length - 1 keeps x[next] in range, and a
            // plateau running to the last sample is no peak.
            while (next < x.length - 1 && x[next] == x[i])
                next++;
            // A plateau must drop afterwards; a step up such as 2, 2, 3 gives no peak.
            if (x[next] < x[i]) {
                candidates.add(i);
                heights.add(x[i]);
            }
        }

        // from the highest down, each kept peak removes its lower neighbours within minDistance
        IndexComparator comparator = new IndexComparator(heights);
        Integer[] order = comparator.indices();
        Arrays.sort(order, comparator);
        boolean[] removed = new boolean[candidates.size()];
        for (int k = order.length - 1; k >= 0; k--) {
            int c = order[k];
            // A removed peak removes nothing itself, so a lower peak beyond it survives; the test
            // keeps 2 once 6 is gone.
            if (removed[c])
                continue;
            // Distances count in samples. Peaks exactly minDistance apart both stay.
            for (int j = c - 1; j >= 0 && candidates.get(c) - candidates.get(j) < minDistance; j--)
                removed[j] = true;
            for (int j = c + 1; j < candidates.size() && candidates.get(j) - candidates.get(c) < minDistance; j++)
                removed[j] = true;
        }
        ArrayList<Integer> peaks = new ArrayList<Integer>();
        for (int j = 0; j < candidates.size(); j++) {
            if (!removed[j])
                peaks.add(candidates.get(j));
        }
        return peaks;
    }
}
