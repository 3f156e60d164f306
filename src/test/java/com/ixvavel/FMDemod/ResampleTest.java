/*
 * Tests Resample with 44.1 kHz input brought down to 300 Hz, one output per 147 inputs. A
 * moving-average FIR makes each output a window mean, which is easy to predict on a slow 10 Hz
 * sine. The checks cover chunked input, filter lengths that are no multiple of 147, and null
 * input.
 */
package com.ixvavel.FMDemod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

public class ResampleTest {

    @Test
    public void givesOneFilteredValuePer147Inputs() {
        // moving average over 147 samples: a low-pass FIR
        double[] h = new double[147];
        Arrays.fill(h, 1.0 / 147);
        Resample resample = new Resample(h, 300, 44100);
        double[] sine = sine(44100);
        double[] first = resample.proceed(Arrays.copyOfRange(sine, 0, 20000));
        double[] second = resample.proceed(Arrays.copyOfRange(sine, 20000, 44100));
        // floor(20000 / 147) = 136, and 136 * 147 = 19992, so 8 samples carry over.
        assertEquals(136, first.length);
        // The 24100 new samples plus 8 carried give 24108 = 164 * 147.
        assertEquals(164, second.length);
        for (int j = 0; j < 300; j++) {
            double y = j < first.length ? first[j] : second[j - first.length];
            // the mean of the 147 samples up to 147 (j + 1) - 1, centred 73 samples back
            assertEquals(Math.sin(2 * Math.PI * 10 * (147 * j + 73) / 44100.0), y, 0.01);
        }
        assertNull(resample.proceed(null));
    }

    @Test
    public void filtersFullWindowsWhenTheFilterLengthIsNoMultipleOfQ() {
        double[] h = new double[200];
        Arrays.fill(h, 1.0 / 200);
        // A 200-tap filter on one whole second still gives 300 outputs.
        double[] y = new Resample(h, 300, 44100).proceed(sine(44100));
        assertEquals(300, y.length);
        // output j follows sample 53 + 147 j - 1; its mean is centred 99.5 samples back
        for (int j = 1; j < y.length; j++)
            assertEquals(Math.sin(2 * Math.PI * 10 * (53 + 147 * j - 100.5) / 44100.0), y[j], 0.01);
    }

    private static double[] sine(int n) {
        double[] sine = new double[n];
        for (int i = 0; i < n; i++)
            sine[i] = Math.sin(2 * Math.PI * 10 * i / 44100.0);
        return sine;
    }
}
