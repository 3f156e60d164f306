// Stand-in for the outside ru.mipt.edf EDF library, which no registry here serves: only what
// com.ixvavel.FMDemod.Utils.writeEDF calls. Chained setters for the header fields; build()
// returns the EDFHeader.
package ru.mipt.edf;

import java.util.Date;

public class EDFAnnotationFileHeaderBuilder {
    private final EDFHeader header = new EDFHeader();

    public EDFAnnotationFileHeaderBuilder recordingId(String recordingId) {
        header.recordingId = recordingId;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder startOfRecording(Date startOfRecording) {
        header.startOfRecording = startOfRecording;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder durationOfRecord(double seconds) {
        header.durationOfRecord = seconds;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder patientCode(String patientCode) {
        header.patientCode = patientCode;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder patientIsMale(boolean patientIsMale) {
        header.patientIsMale = patientIsMale;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder patientBirthdate(Date patientBirthdate) {
        header.patientBirthdate = patientBirthdate;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder patientName(String patientName) {
        header.patientName = patientName;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder channelLabels(String[] channelLabels) {
        header.channelLabels = channelLabels;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder transducerTypes(String[] transducerTypes) {
        header.transducerTypes = transducerTypes;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder dimensions(String[] dimensions) {
        header.dimensions = dimensions;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder minInUnits(Double[] minInUnits) {
        header.minInUnits = minInUnits;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder maxInUnits(Double[] maxInUnits) {
        header.maxInUnits = maxInUnits;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder digitalMin(Integer[] digitalMin) {
        header.digitalMin = digitalMin;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder digitalMax(Integer[] digitalMax) {
        header.digitalMax = digitalMax;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder prefilterings(String[] prefilterings) {
        header.prefilterings = prefilterings;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder numberOfSamples(Integer[] numberOfSamples) {
        header.numberOfSamples = numberOfSamples;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder reserveds(byte[][] reserveds) {
        header.reserveds = reserveds;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder numberOfRecords(int numberOfRecords) {
        header.numberOfRecords = numberOfRecords;
        return this;
    }

    public EDFAnnotationFileHeaderBuilder numberOfChannels(int numberOfChannels) {
        header.numberOfChannels = numberOfChannels;
        return this;
    }

    public EDFHeader build() {
        return header;
    }
}
