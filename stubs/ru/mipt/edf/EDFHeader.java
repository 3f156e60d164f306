// Stand-in for the outside ru.mipt.edf EDF library, which no registry here serves: only what
// com.ixvavel.FMDemod.Utils.writeEDF calls. The header of an EDF file, filled by
// EDFAnnotationFileHeaderBuilder and written by EDFWriter.
package ru.mipt.edf;

import java.util.Date;

public class EDFHeader {
    String recordingId = "";
    Date startOfRecording;
    double durationOfRecord;
    String patientCode = "";
    boolean patientIsMale;
    Date patientBirthdate;
    String patientName = "";
    String[] channelLabels;
    String[] transducerTypes;
    String[] dimensions;
    Double[] minInUnits;
    Double[] maxInUnits;
    Integer[] digitalMin;
    Integer[] digitalMax;
    String[] prefilterings;
    Integer[] numberOfSamples;
    byte[][] reserveds;
    int numberOfRecords;
    int numberOfChannels;
}
