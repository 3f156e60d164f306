/*
 * Tests EnhancedFilter on a synthetic 300 Hz ECG fed in 30-sample chunks, with peaks taken from
 * QRSDetectorPan.detect on the whole signal. The checks cover the 207-sample hold-back, how
 * closely a clean ECG is followed, and how much added Gaussian noise is reduced.
 */
package com.ixvavel.FMDemod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import org.junit.Test;

public class EnhancedFilterTest {

    /** What one EnhancedFilter returns for x fed in chunks of 30, with detect's peaks. */
    private static double[] enhance(double[] x) {
        int[] peaks = QRSDetectorPan.detect(x);
        EnhancedFilter filter = new EnhancedFilter();
        double[] out = new double[0];
        for (int start = 0; start < x.length; start += 30) {
            double[] chunk = filter.process(Arrays.copyOfRange(x, start, start + 30), peaks);
            // Chunks starting at 0 to 150 end at or before 207 and must give null; the chunk at
            // 180 gives 210 - 207 = 3 values, and later chunks give 30 each.
            if (start + 30 <= 207) {
                assertNull(chunk);
                continue;
            }
            assertEquals(out.length == 0 ? start + 30 - 207 : 30, chunk.length);
            out = Arrays.copyOf(out, out.length + chunk.length);
            System.arraycopy(chunk, 0, out, out.length - chunk.length, chunk.length);
        }
        // For 6000 samples: 3 + 193 * 30 = 5793 = 6000 - 207.
        assertEquals(x.length - 207, out.length);
        return out;
    }

    private static double rms(double[] a, double[] b, int length) {
        double squares = 0;
        for (int i = 0; i < length; i++)
            squares += (a[i] - b[i]) * (a[i] - b[i]);
        return Math.sqrt(squares / length);
    }

    @Test
    public void followsTheEcg207SamplesBehind() {
        double[] ecg = TestSignals.ecg(6000, 100);
        double[] out = enhance(ecg);
        // out[i] is compared with ecg[i], so the hold-back shows only as the missing last 207
        // samples.
        assertEquals(0, rms(out, ecg, out.length), 0.05);
        // R waves lie at 100 + k * RR, as ecg(6000, 100) places them.
        for (int r = 100; r < out.length; r += TestSignals.RR)
            assertEquals(ecg[r], out[r], 0.2);
    }

    @Test
    public void bringsANoisyEcgCloserToTheClean() {
        double[] ecg = TestSignals.ecg(6000, 100);
        double[] noisy = ecg.clone();
        // A fixed seed keeps the noise, and so the result, repeatable.
        Random random = new Random(1);
        for (int i = 0; i < noisy.length; i++)
            noisy[i] += 0.1 * random.nextGaussian();
        double[] out = enhance(noisy);
        // The output must be at least 20 % closer to the clean ECG than the noisy input, by RMS.
        assertTrue(rms(out, ecg, out.length) < 0.8 * rms(noisy, ecg, out.length));
    }
}
