// Stand-in for the outside ru.mipt.edf EDF library, which no registry here serves: only what
// com.ixvavel.FMDemod.Utils.writeEDF calls. Writes the EDF header as space-padded ASCII fields
// and the samples as 16-bit little-endian integers.
package ru.mipt.edf;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class EDFWriter {

    public static void writeIntoOutputStream(EDFHeader header, OutputStream out) throws IOException {
        int signals = header.numberOfChannels;
        String birthdate = header.patientBirthdate == null ? "X"
                : new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(header.patientBirthdate).toUpperCase(Locale.ENGLISH);
        StringBuilder text = new StringBuilder();
        field(text, "0", 8);
        field(text, header.patientCode + " " + (header.patientIsMale ? "M" : "F") + " " + birthdate + " "
                + header.patientName.replace(' ', '_'), 80);
        field(text, header.recordingId, 80);
        field(text, new SimpleDateFormat("dd.MM.yy").format(header.startOfRecording), 8);
        field(text, new SimpleDateFormat("HH.mm.ss").format(header.startOfRecording), 8);
        field(text, String.valueOf(256 * (signals + 1)), 8);
        field(text, "", 44);
        field(text, String.valueOf(header.numberOfRecords), 8);
        field(text, number(header.durationOfRecord), 8);
        field(text, String.valueOf(signals), 4);
        for (int i = 0; i < signals; i++)
            field(text, header.channelLabels[i], 16);
        for (int i = 0; i < signals; i++)
            field(text, header.transducerTypes[i], 80);
        for (int i = 0; i < signals; i++)
            field(text, header.dimensions[i], 8);
        for (int i = 0; i < signals; i++)
            field(text, number(header.minInUnits[i]), 8);
        for (int i = 0; i < signals; i++)
            field(text, number(header.maxInUnits[i]), 8);
        for (int i = 0; i < signals; i++)
            field(text, String.valueOf(header.digitalMin[i]), 8);
        for (int i = 0; i < signals; i++)
            field(text, String.valueOf(header.digitalMax[i]), 8);
        for (int i = 0; i < signals; i++)
            field(text, header.prefilterings[i], 80);
        for (int i = 0; i < signals; i++)
            field(text, String.valueOf(header.numberOfSamples[i]), 8);
        for (int i = 0; i < signals; i++)
            field(text, new String(header.reserveds[i], StandardCharsets.US_ASCII).replace('\0', ' '), 32);
        out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
    }

    public static void writeIntoOutputStream(short[] samples, OutputStream out) throws IOException {
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        out.write(bytes);
    }

    // the value left-aligned and padded with spaces to width, cut if longer
    private static void field(StringBuilder text, String value, int width) {
        String padded = String.format("%-" + width + "s", value);
        text.append(padded, 0, width);
    }

    // 1.0 as "1", -16.38 as "-16.38"
    private static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
