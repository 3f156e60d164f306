/*
 * Tests Utils. cal_intensity must rate 19 kHz tones of set levels from 0 to 3, and give -1 on
 * short input. smooth must take an even width down and shrink its window at the ends, and
 * StandardDiviation must be the population form. writeEDF is checked field by field for the header
 * it writes, and for the clipped, scaled 16-bit samples after it.
 */
package com.ixvavel.FMDemod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static short[] tone(double amplitude) {
        // 4410 samples, 0.1 s at 44.1 kHz.
        short[] x = new short[4410];
        for (int i = 0; i < x.length; i++)
            x[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * 19000 * i / 44100.0));
        return x;
    }

    @Test
    public void calIntensityRatesTheCarrierByItsLevel() {
        // 1999 samples are too few and give -1, while 4410 silent samples rate 0.
        assertEquals(-1, Utils.cal_intensity(new short[1999]));
        assertEquals(0, Utils.cal_intensity(new short[4410]));
        assertEquals(3, Utils.cal_intensity(tone(16000)));
        // -55 dB and -64 dB of full scale
        assertEquals(2, Utils.cal_intensity(tone(58)));
        assertEquals(1, Utils.cal_intensity(tone(21)));
    }

    @Test
    public void smoothTakesAnEvenWidthDownAndShrinksAtTheEnds() {
        double[] a = {1, 2, 3, 4, 5, 6, 20};
        // Width 6 acts as 5: index 4 averages 3, 4, 5, 6, 20 = 7.6, while index 5 has one
        // neighbour left to its right and averages 5, 6, 20.
        assertArrayEquals(new double[]{1, 2, 3, 4, 7.6, 31 / 3.0, 20}, Utils.smooth(a, 6), 1e-12);
    }

    @Test
    public void standardDiviationIsThePopulationForm() {
        // Mean 5, squared deviations sum to 32, and 32 / 8 = 4 gives 2; dividing by 7 would not.
        assertEquals(2, Utils.StandardDiviation(new double[]{2, 4, 4, 4, 5, 5, 7, 9}), 1e-12);
    }

    @Test
    public void writeEdfWritesHeaderAndClippedSamples() throws Exception {
        double[] data = new double[600];
        // Values run from -21 to about 20.9, so both ends go past ±16.38 and get clipped.
        for (int i = 0; i < data.length; i++)
            data[i] = (i - 300) * 0.07;
        Date start = new Date(1700000000000L);
        File file = folder.newFile("ecg.edf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Utils.writeEDF(out, data, start, "P01", true, null, "Jo Doe", 2);
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A 256-byte header per signal plus the general 256 make 512 bytes, followed by 600
        // samples of 2 bytes each.
        assertEquals(512 + 1200, bytes.length);
        String header = new String(bytes, 0, 512, StandardCharsets.US_ASCII);
        assertEquals("0       ", header.substring(0, 8));
        // Patient code, then M for true, X for the null birthdate, and the name with its space
        // turned to an underscore.
        assertEquals("P01 M X Jo_Doe", header.substring(8, 88).trim());
        // No argument carries this text, so writeEDF supplies the recording id itself.
        assertEquals("19kHz, 200Hz/mV", header.substring(88, 168).trim());
        assertEquals(new SimpleDateFormat("dd.MM.yy").format(start), header.substring(168, 176));
        assertEquals(new SimpleDateFormat("HH.mm.ss").format(start), header.substring(176, 184));
        assertEquals("512     ", header.substring(184, 192));
        // Two records of 1 s each, and one signal.
        assertEquals("2       1       1   ", header.substring(236, 256));
        assertEquals("ECG", header.substring(256, 272).trim());
        // ±16.38 mV spans -32768 to 32767, about 0.0005 mV per step.
        assertEquals("-16.38  16.38   -32768  32767   ", header.substring(360, 392));
        assertEquals("300     ", header.substring(472, 480));
        ByteBuffer samples = ByteBuffer.wrap(bytes, 512, 1200).order(ByteOrder.LITTLE_ENDIAN);
        for (double value : data)
            assertEquals(Math.round(Math.max(-16.38, Math.min(16.38, value)) / 0.0005), samples.getShort());
    }
}
