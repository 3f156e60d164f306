/*
 * Tests ZeroCrossingDemod end to end: a synthetic ECG is FM-modulated at 19 kHz, 200 Hz per mV,
 * then demodulated in 4410-sample chunks through one demodulator. The checks cover the returned
 * ECG with its 9-sample lag, steady offsets read back as millivolts, and null for null or
 * too-short input. IirFilter is checked for its a[0] scaling and for keeping its state across
 * calls.
 */
package com.ixvavel.FMDemod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;

public class ZeroCrossingDemodTest {

    /** The ECG that one demodulator returns for audio fed in chunks of 4410 samples. */
    static double[] demodulate(short[] audio) {
        ZeroCrossingDemod demod = new ZeroCrossingDemod();
        double[] ecg = new double[0];
        for (int start = 0; start + 4410 <= audio.length; start += 4410) {
            double[] chunk = demod.process(Arrays.copyOfRange(audio, start, start + 4410));
            // 4410 / 147 = 30 ECG samples per chunk, give or take one.
            assertTrue("values per chunk: " + chunk.length, chunk.length == 29 || chunk.length == 30);
            ecg = Arrays.copyOf(ecg, ecg.length + chunk.length);
            System.arraycopy(chunk, 0, ecg, ecg.length - chunk.length, chunk.length);
        }
        return ecg;
    }

    @Test
    public void demodulatedEcgFollowsTheModulatingEcg() {
        double[] ecg = TestSignals.ecg(3000, 100);
        double[] out = demodulate(TestSignals.fm(ecg));
        // 3000 ECG samples give 441000 audio samples, or 100 chunks.
        assertTrue(out.length >= 2990);
        // after the filters settle, 9 samples late
        double squares = 0;
        // The first 600 samples, 2 s, are skipped while the filters settle.
        for (int i = 600; i < out.length; i++)
            squares += Math.pow(out[i] - ecg[i - 9], 2);
        assertEquals(0, Math.sqrt(squares / (out.length - 600)), 0.03);
    }

    @Test
    public void steadyCarrierOffsetsGiveTheirMillivolts() {
        for (double mv : new double[]{1, -1}) {
            double[] level = new double[600];
            Arrays.fill(level, mv);
            // 600 samples give 88200 audio samples, or 20 whole chunks; 1 mV and -1 mV shift the
            // carrier by ±200 Hz.
            double[] out = demodulate(TestSignals.fm(level));
            for (int i = 300; i < out.length; i++)
                assertEquals(mv, out[i], 0.01);
        }
    }

    @Test
    public void shortOrNullInputGivesNull() {
        ZeroCrossingDemod demod = new ZeroCrossingDemod();
        assertNull(demod.process(null));
        // 149 samples are too few for one output.
        assertNull(demod.process(new short[149]));
    }

    @Test
    public void iirFilterNormalisesByA0AndKeepsItsStateAcrossCalls() {
        // 2y[n] = x[n] + y[n-1]
        double[] b = {1};
        double[] a = {2, -1};
        // An impulse halves at each step: 0.5, then 0.5 / 2 = 0.25, then 0.125.
        assertArrayEquals(new double[]{0.5, 0.25, 0.125}, new IirFilter(b, a).filter(new double[]{1, 0, 0}), 1e-12);

        double[] x = TestSignals.ecg(400, 50);
        double[] whole = new IirFilter(new double[]{0.2, 0.3}, new double[]{1, -0.5, 0.1}).filter(x);
        IirFilter chunked = new IirFilter(new double[]{0.2, 0.3}, new double[]{1, -0.5, 0.1});
        // The split at 150 must match the whole run within 1e-12, which holds only if the delay
        // state carries into the second call.
        double[] first = chunked.filter(Arrays.copyOfRange(x, 0, 150));
        double[] second = chunked.filter(Arrays.copyOfRange(x, 150, 400));
        assertArrayEquals(Arrays.copyOfRange(whole, 0, 150), first, 1e-12);
        assertArrayEquals(Arrays.copyOfRange(whole, 150, 400), second, 1e-12);
    }
}
