/*
 * Reads a 16-bit mono WAV into samples and prints a carrier-strength rating for its first 4410
 * samples. It demodulates whole 4410-sample chunks with one ZeroCrossingDemod and joins the
 * results, then runs QRSDetectorPan.detect over the whole ECG. It feeds each demodulated chunk,
 * with that same peak array, to one EnhancedFilter, and writes whole seconds of the output to EDF.
 * The ECG is treated as 300 samples per second throughout.
 */
package com.ixvavel.FMDemod.example;

import com.ixvavel.FMDemod.EnhancedFilter;
import com.ixvavel.FMDemod.QRSDetectorPan;
import com.ixvavel.FMDemod.Utils;
import com.ixvavel.FMDemod.ZeroCrossingDemod;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Example: demodulates a WAV recording of the FM-modulated ECG (16-bit mono, 44.1 kHz), finds its
 * beats, enhances it and writes it as an EDF file.
 * Arguments: recording.wav ecg.edf
 */
public class Example {
    public static void main(String[] args) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new File(args[0]));
        // Two bytes per frame, as the input must be 16-bit mono; getFrameLength is a long, cast to
        // int here.
        byte[] bytes = new byte[(int) in.getFrameLength() * 2];
        new DataInputStream(in).readFully(bytes);
        short[] audio = new short[bytes.length / 2];
        // Little-endian: the low byte is masked so it adds no sign bits, while the high byte keeps
        // its sign; bytes 0x00, 0xFF give -256.
        for (int i = 0; i < audio.length; i++)
            audio[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));

        // copyOf pads with zeros when the recording is shorter than 4410 samples.
        System.out.println("carrier strength (0-3): " + Utils.cal_intensity(Arrays.copyOf(audio, 4410)));

        ZeroCrossingDemod demod = new ZeroCrossingDemod();
        ArrayList<double[]> chunks = new ArrayList<double[]>();
        int length = 0;
        // Samples after the last whole chunk are dropped; the one demodulator keeps its state from
        // chunk to chunk.
        for (int start = 0; start + 4410 <= audio.length; start += 4410) {
            double[] chunk = demod.process(Arrays.copyOfRange(audio, start, start + 4410));
            chunks.add(chunk);
            length += chunk.length;
        }
        double[] ecg = join(chunks, length);

        int[] peaks = QRSDetectorPan.detect(ecg);
        System.out.println("beats: " + peaks.length);
        if (peaks.length > 1)
            System.out.printf("mean heart rate: %.1f bpm%n", 60.0 * 300 * (peaks.length - 1) / (peaks[peaks.length - 1] - peaks[0]));

        EnhancedFilter enhancer = new EnhancedFilter();
        ArrayList<double[]> enhancedChunks = new ArrayList<double[]>();
        length = 0;
        for (double[] chunk : chunks) {
            // Every call gets all the peaks of the whole ECG; a null result is skipped.
            double[] enhanced = enhancer.process(chunk, peaks);
            if (enhanced != null) {
                enhancedChunks.add(enhanced);
                length += enhanced.length;
            }
        }
        // Integer division drops a partial last second, and join cuts the data to match, so
        // writeEDF gets exactly seconds * 300 samples.
        int seconds = length / 300;
        try (FileOutputStream out = new FileOutputStream(args[1])) {
            Utils.writeEDF(out, join(enhancedChunks, seconds * 300), new Date(), "X", true, null, "X", seconds);
        }
        System.out.println("wrote " + seconds + " s of ECG to " + args[1]);
    }

    // the chunks one after another, cut at length
    private static double[] join(ArrayList<double[]> chunks, int length) {
        double[] joined = new double[length];
        int at = 0;
        for (double[] chunk : chunks) {
            // Caps the copy so the last chunk is cut at length; if the chunks hold fewer values,
            // the tail stays zero.
            int n = Math.min(chunk.length, length - at);
            System.arraycopy(chunk, 0, joined, at, n);
            at += n;
        }
        return joined;
    }
}
