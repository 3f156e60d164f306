/*
 * Signal helpers sharing no state: cal_intensity grades the 18–20 kHz content of audio at 44100
 * samples per second into levels 0–3 via an FFT; StandardDiviation and smooth work on double
 * arrays; writeEDF writes one channel as an EDF stream through the ru.mipt.edf library.
 */
package com.ixvavel.FMDemod;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;

import ru.mipt.edf.EDFAnnotationFileHeaderBuilder;
import ru.mipt.edf.EDFHeader;
import ru.mipt.edf.EDFWriter;

public class Utils {

    /**
     * Returns -1 for fewer than 2000 samples, 0 when the band holds no energy, otherwise 0–3 from
     * the peak band magnitude in dB.
     */
    public static int cal_intensity(short[] input){
        int fft_len = input.length;
        int result = -1;
        if(fft_len < 2000)
            return result;
        // The array is twice the length because realForwardFull writes the full complex spectrum
        // as interleaved real/imaginary pairs; samples are scaled by 1/32768 to lie in [-1, 1).
        double[] doubleData = new double[fft_len * 2];
        for (int i = 0; i < input.length; i++)
            doubleData[i] = input[i] / 32768.0f;
        DoubleFFT_1D fft = new DoubleFFT_1D(fft_len);
        fft.realForwardFull(doubleData);
        double max = 0;
        // Bin i stands for i*44100/n Hz. Example: n = 4410 scans bins 1800..2000.
        int start = (int) (18000L * fft_len / 44100);
        int end = (int) (20000L * fft_len / 44100);
        for (int i = start; i <= end; i++) {
            double newValue = Math.sqrt(Math.pow(doubleData[2 * i], 2) + Math.pow(doubleData[2 * i + 1], 2));
            if ( newValue > max)
                max = newValue;
        }
        if(max==0)
            return 0;
        // max/n*2 turns the FFT magnitude into a sine amplitude relative to full scale. Example:
        // amplitude 0.001 gives -60 dB, which is above -70 but not above -58, so level 1.
        double db = 20 * Math.log10(max / fft_len * 2);
        System.out.println(db);
        if(db > -52)
            result = 3;
        else if(db > -58)
            result = 2;
        else if(db > -70)
            result = 1;
        else
            result = 0;
        return result;
    }
    public static double StandardDiviation(double[] x)
    {
        // Population standard deviation, dividing by m rather than m-1; an empty array gives NaN.
        int m=x.length;
        double sum=0;
        for(int i=0;i<m;i++){//求和
            sum+=x[i];
        }
        double dAve=sum/m;//求平均值
        double dVar=0;
        for(int i=0;i<m;i++){//求方差
            dVar+=(x[i]-dAve)*(x[i]-dAve);
        }
        return Math.sqrt(dVar/m);

    }

    /**
     * Centred moving average whose width is d made odd (even d drops by one) and capped at n;
     * width 1 returns the input array itself. Near each end the window shrinks symmetrically.
     */
    public static double[] smooth(double[] a, int d)
    {
        if (a == null) {
            return null;
        }
        int n=a.length;
        int w=Math.min(d,n);
        int width=w-1+(w%2);
        if (width==1) {
            return a;
        }

        double[] result = new double[n];

        // mw grows by 2 per sample at the start, so result[0] = a[0] and result[1] = mean of
        // a[0..2]. Once the full width is reached at k = width/2, a running sum drops s0 and adds
        // the newest sample. In the last width/2 positions the windows are anchored at the end of
        // the array and shrink by 2.
        int mw = 1;
        double ss = 0;
        double s0 = 0;
        for (int k=0;k<n;k++) {
            int i1;
            if (n-k-1 <= width/2){
                i1 = n-mw;
            }else{
                i1 = (int)Math.max(Math.floor(k - mw/2), 0);
            }
            if((mw < width) && (n-k-1 > width/2)) {
                ss = 0;
                for (int i = i1; i < i1 + mw; i++)
                    ss += a[i];
                result[k] = ss / mw;
                s0 = a[i1];
                mw += 2;
            }else if(n-k-1 <= width/2){
                ss=0;
                for(int i=i1;i<i1+mw;i++)
                    ss+=a[i];
                result[k]=ss/mw;
                mw-=2;
            }else if (k==width/2) {
                ss = 0;
                for (int i = i1; i < i1 + mw; i++)
                    ss += a[i];
                result[k] = ss / mw;
                s0 = a[i1];
            }else {
                ss = ss - s0 + a[i1+mw-1];
                result[k] = ss / mw;
                s0 = a[i1];
            }
        }
        return  result;


    }

    /**
     * Header declares one channel of 300 samples per one-second record and duration records; an
     * IOException from writing is rethrown as UncheckedIOException.
     */
    public static void writeEDF(FileOutputStream fos, double[] Data,
                                Date startTime, String pCode,
                                boolean isMale, Date birthday, String pName, int duration){
        EDFAnnotationFileHeaderBuilder builder = new EDFAnnotationFileHeaderBuilder()
                .recordingId("19kHz, 200Hz/mV").startOfRecording(startTime)
                .durationOfRecord(1.00000000) //each record lasts 1 second
                .patientCode(pCode).patientIsMale(isMale).patientBirthdate(birthday)
                .patientName(pName)
                .channelLabels(new String[]{"ECG"}).transducerTypes(new String[]{""})
                .dimensions(new String[]{""}).minInUnits(new Double[]{-16.380})
                .maxInUnits(new Double[]{16.380}).digitalMin(new Integer[]{-32768})
                .digitalMax(new Integer[]{32767}).prefilterings(new String[]{""})
                .numberOfSamples(new Integer[]{300}).reserveds(new byte[1][32]);
        builder.numberOfRecords(duration);
        builder.numberOfChannels(1);//single channel
        // .build() returns the resulting header
        EDFHeader header = builder.build();
        short[] inData = new short[Data.length];

        double max=16.380;//exceed [-16.380, 16.380] will get chopped
        double min=-16.380;
        // Each sample is clamped to ±16.380 and divided by 0.0005, so the clamp limits become
        // ±32760 digital units.
        for(int i=0; i<Data.length;i++)
        {
            double value = (Data[i]>max)?max:Data[i];
            value = (value<min)?min:value;
            inData[i] = (short)Math.round(value/0.0005);//resolution 0.0005 per digital step
        }

        try {
            EDFWriter.writeIntoOutputStream(header, fos);
            EDFWriter.writeIntoOutputStream(inData, fos);
        }catch (IOException e){
            throw new UncheckedIOException(e);
        }
    }
}
