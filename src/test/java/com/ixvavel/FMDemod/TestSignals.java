package com.ixvavel.FMDemod;

/**
 * Made-up signals for the tests: a 300 Hz ECG at 72 bpm and the FM audio that carries it.
 */
class TestSignals {
    static final int FS = 300;
    static final int RR = 250; // 72 bpm at 300 Hz

    // amplitude (mV), offset from R (s) and width (s) of the P, Q, R, S and T waves
    private static final double[][] WAVES = {
            {0.15, -0.2, 0.025}, {-0.1, -0.025, 0.01}, {1.2, 0, 0.01}, {-0.25, 0.025, 0.01}, {0.3, 0.25, 0.04}};

    /** n samples of ECG with R waves at firstR, firstR + RR, ... */
    static double[] ecg(int n, int firstR) {
        double[] x = new double[n];
        // Beats run from one RR before firstR to one after n, so P and T tails of beats outside
        // the window still reach into it.
        for (int r = firstR - RR; r < n + RR; r += RR) {
            for (double[] w : WAVES) {
                for (int i = 0; i < n; i++) {
                    // t is in seconds from the wave's centre; each wave is a Gaussian of width
                    // w[2].
                    double t = (i - r) / (double) FS - w[1];
                    x[i] += w[0] * Math.exp(-t * t / (2 * w[2] * w[2]));
                }
            }
        }
        return x;
    }

    /** 44.1 kHz audio of a 19 kHz carrier moved 200 Hz per mV by the 300 Hz ecg. */
    static short[] fm(double[] ecg) {
        // 147 audio samples per ECG sample: 44100 / 300.
        short[] audio = new short[ecg.length * 147];
        double phase = 0;
        for (int i = 0; i < audio.length; i++) {
            // Accumulating the phase keeps it continuous when the frequency changes; 1 mV moves
            // the carrier to 19200 Hz.
            phase += 2 * Math.PI * (19000 + 200 * ecg[i / 147]) / 44100.0;
            // 10000 of 32767 is about -10 dB of full scale, with no clipping.
            audio[i] = (short) Math.round(10000 * Math.sin(phase));
        }
        return audio;
    }
}
