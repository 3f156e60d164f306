/*
 * Tests QRSDetectorPan.detect on synthetic ECGs: one peak per R wave within 3 samples, a first
 * beat close to the start, a weakened beat that is rejected, and an ECG that went through FM
 * modulation and ZeroCrossingDemod. PeakLocator's rule of keeping the highest of nearby maxima is
 * checked too.
 */
package com.ixvavel.FMDemod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class QRSDetectorPanTest {

    private static void assertOnePeakPerBeat(int[] peaks, int firstR, int n, int lag) {
        // R waves up to sample n - 1: firstR 100 and n 3000 give 2899 / 250 + 1 = 12 beats.
        int beats = (n - 1 - firstR) / TestSignals.RR + 1;
        assertEquals(Arrays.toString(peaks), beats, peaks.length);
        for (int k = 0; k < beats; k++)
            assertEquals(Arrays.toString(peaks), firstR + k * TestSignals.RR + lag, peaks[k], 3);
    }

    @Test
    public void findsEachRPeak() {
        assertOnePeakPerBeat(QRSDetectorPan.detect(TestSignals.ecg(3000, 100)), 100, 3000, 0);
    }

    @Test
    public void findsAFirstRPeakNearTheStart() {
        // R waves at or near sample 0 test a beat that comes before the detector has much signal
        // behind it.
        for (int firstR : new int[]{0, 3, 9, 15})
            assertOnePeakPerBeat(QRSDetectorPan.detect(TestSignals.ecg(3000, firstR)), firstR, 3000, 0);
    }

    @Test
    public void reportsNoBeatThatTheSearchBackRejects() {
        // the 11th beat at a quarter of its size: below the search-back threshold
        double[] ecg = TestSignals.ecg(3500, 100);
        // The 11th beat is at 100 + 10 * 250 = 2600; the 201 samples around it are scaled down.
        int weak = 100 + 10 * TestSignals.RR;
        for (int i = weak - 100; i <= weak + 100; i++)
            ecg[i] *= 0.25;
        int[] peaks = QRSDetectorPan.detect(ecg);
        // 3500 samples hold 3399 / 250 + 1 = 14 beats, and one of them goes.
        assertEquals(Arrays.toString(peaks), 13, peaks.length);
        for (int k = 0; k < peaks.length; k++)
            assertEquals(Arrays.toString(peaks), 100 + (k < 10 ? k : k + 1) * TestSignals.RR, peaks[k], 3);
    }

    @Test
    public void findsEachBeatInDemodulatedAudio() {
        double[] ecg = TestSignals.ecg(3000, 100);
        double[] out = ZeroCrossingDemodTest.demodulate(TestSignals.fm(ecg));
        // the demodulator returns the ECG 9 samples late
        assertOnePeakPerBeat(QRSDetectorPan.detect(out), 100, out.length - 9, 9);
    }

    @Test
    public void peakLocatorKeepsTheHighestOfNearbyMaxima() {
        double[] x = {5, 1, 2, 2, 1, 0, 3, 1, 0, 0, 4, 0, 1, 6};
        // flat top at 2..3 gives 2; the ends are never peaks
        assertEquals(new ArrayList<Integer>(Arrays.asList(2, 6, 10)), PeakLocator.findPeaks(x, 1));
        // 6 lies 4 from the higher 10 and goes; 2 stays, as 6 is gone
        assertEquals(new ArrayList<Integer>(Arrays.asList(2, 10)), PeakLocator.findPeaks(x, 5));
        // With minDistance 9, 2 lies 8 from the higher 10 and goes as well.
        assertEquals(new ArrayList<Integer>(Arrays.asList(10)), PeakLocator.findPeaks(x, 9));
    }
}
