/*
 * Locates heartbeats in a signal treated as sampled at fs = 300 per second, with a Pan–Tompkins
 * style chain: an IIR filter (LinearFilter.filter), normalization, a five-point derivative,
 * squaring and a 150 ms moving-window integration (Convolution.convolve). PeakLocator.findPeaks
 * gives candidate peaks on the integrated signal d. Each candidate is classified in order against
 * two adaptive threshold pairs, thr1/thr2 on d and nbth1/nbth2 on the filtered signal x, driven by
 * running signal and noise levels (SPKI/NPKI, SPKF/NPKF) that every candidate updates. The result
 * holds positions in x of beats that passed both tests, in the order they were accepted.
 */
package com.ixvavel.FMDemod;

import java.util.ArrayList;

public class QRSDetectorPan {
    /**
     * Returns indices into x, the filtered and normalized signal, not into the raw input.
     */
    public static int[]  detect(double[] input)
    {
        int fs=300;
        double[] d;
        // b and a are the numerator and denominator of the IIR filter, with a[0] = 1; they are
        // copied into lists because LinearFilter.filter takes ArrayLists in the order (b, a,
        // input).
        double[] b=new double[]{0.000941313747024,0,-0.002823941241071,0,0.002823941241071,0,-0.000941313747024};
        double[] a=new double[]{1,-5.489958935518294,12.652269493499158,-15.668749702472790,10.998228844977332,-4.149035455259315,0.657274702102658};
        ArrayList<Double> aa=new ArrayList<Double>();
        ArrayList<Double> bb=new ArrayList<Double>();
        for (int i=0;i<a.length;i++)
            aa.add(a[i]);
        for (int i=0;i<b.length;i++)
            bb.add(b[i]);
        ArrayList<Double> inputList=new ArrayList<Double>();
        for (int i=0;i<input.length;i++)
            inputList.add(input[i]);
        // band-pass filtered signal, normalized by its largest magnitude
        ArrayList<Double> filtered=LinearFilter.filter(bb,aa,inputList);
        double[] x=new double[filtered.size()];
        for (int i=0;i<x.length;i++)
            x[i]=filtered.get(i);
        // Dividing by the largest absolute value maps x into [-1, 1] and keeps each sign.
        double maxofx=Math.abs(x[0]);
        for(int i=1;i<x.length;i++){
            if (Math.abs(x[i])>maxofx)
                maxofx=Math.abs(x[i]);
        }
        for (int i=0;i<x.length;i++)
            x[i]=x[i]/maxofx;

        // derivative, normalized and squared
        double[] g=new double[]{-0.125,-0.25,0,0.25,0.125};
        d=Convolution.convolve(x,g);
        // d is divided by its largest value, not its largest magnitude, so the top positive slope
        // becomes 1; squaring then makes every sample non-negative.
        double maxofd=d[0];
        for(int i=1;i<d.length;i++){
            if (d[i]>maxofd)
                maxofd=d[i];
        }
        for(int i=0;i<d.length;i++)
            d[i]=d[i]/maxofd;
        for(int i=0;i<d.length;i++){
            d[i]=Math.pow(d[i],2);
        }
        // moving window integration
        int w=(int)Math.round(0.15*fs);
        // w = round(0.15 * 300) = 45, and each tap is 1/45, so the convolution gives a 45-sample
        // running mean.
        double[] r=new double[w];
        for(int i=0;i<r.length;i++)
            r[i]=1.0/w;
        d=Convolution.convolve(d,r);
        // k = round(0.2 * 300) = 60 is the minimum peak spacing passed to findPeaks and the margin
        // skipped on both sides during search-back.
        int k=(int)Math.round(0.2*fs);
        // Peaks are found on the integrated signal d, whose values p and the thresholds read.
        ArrayList<Integer> l= PeakLocator.findPeaks(d, k);
        // p.get(i) is the integrated value at position l.get(i); the two lists share indices.
        ArrayList<Double> p=new ArrayList<>();
        for (int i=0;i<l.size();i++)
            p.add(d[l.get(i)]);
        // initial thresholds on the integrated signal
        double thr1,thr2,nbth1,nbth2;
        // Initial thresholds use the first 2*fs = 600 samples, or all of d if it is shorter: thr1
        // is a quarter of the maximum and thr2 half the mean. Example: maximum 0.8 and mean 0.1
        // give thr1 = 0.2 and thr2 = 0.05.
        if (d.length<2*fs){
            nbth1=d[0];nbth2=d[0];
            for (int i=1;i<d.length;i++) {
                if (d[i]>nbth1)
                    nbth1=d[i];
                nbth2 = nbth2 + d[i];
            }
            nbth2/=d.length;
            thr1=nbth1/4.0;
            thr2=nbth2/2.0;
        }else{
            nbth1=d[0];nbth2=d[0];
            for (int i=1;i<2*fs;i++) {
                if (d[i]>nbth1)
                    nbth1=d[i];
                nbth2 = nbth2 + d[i];
            }
            nbth2/=2*fs;
            thr1=nbth1/4.0;
            thr2=nbth2/2.0;
        }
        // The running signal and noise levels on d start at the initial thresholds.
        double SPKI=thr1;
        double NPKI=thr2;
        // initial thresholds on the filtered signal
        if (x.length<2*fs){
            // Same rule applied to x; here nbth1/nbth2 are the thresholds and SPKF/NPKF start from
            // them.
            nbth1=x[0];nbth2=x[0];
            for (int i=1;i<x.length;i++) {
                if (x[i]>nbth1)
                    nbth1=x[i];
                nbth2 = nbth2 + x[i];
            }
            nbth2/=x.length;
            nbth1=nbth1/4.0;
            nbth2=nbth2/2.0;
        }else{
            nbth1=x[0];nbth2=x[0];
            for (int i=1;i<2*fs;i++) {
                if (x[i]>nbth1)
                    nbth1=x[i];
                nbth2 = nbth2 + x[i];
            }
            nbth2/=(2*fs);
            nbth1=nbth1/4.0;
            nbth2=nbth2/2.0;
        }
        double SPKF=nbth1;
        double NPKF=nbth2;

        // npks/npks_l hold accepted beats on d; onpks/onpks_l collect rejected candidates and are
        // only written. locsRaw/ampsRaw get a beat only when its x window also clears the x
        // threshold. FM = 0.25 is the share of the signal–noise gap added to the noise level to
        // form thr1 and nbth1.
        ArrayList<Double> npks=new ArrayList<>();
        ArrayList<Integer> npks_l=new ArrayList<>();
        ArrayList<Double> onpks=new ArrayList<>();
        ArrayList<Integer> onpks_l=new ArrayList<>();
        boolean Tpeak=false;
        double RR1=0.0,RR3=0.0,RRave2=0.0,qrs=0,FM=0.25;
        ArrayList<Integer> locsRaw=new ArrayList<>();
        ArrayList<Double> ampsRaw=new ArrayList<>();
        boolean firstprd=false;
        for (int i=0;i<p.size();i++)
        {
            int maxindex;
            double maxofwindow;
            firstprd=false;

            // Usual case: the largest x among the w+1 samples l-w..l; maxindex is an offset from
            // l-w, so the position in x is l-w+maxindex.
            if (l.get(i)-w>=0 && l.get(i)<x.length) {
                maxofwindow = x[l.get(i)-w];
                maxindex=0;
                for (int j = l.get(i)-w + 1; j <= l.get(i); j++) {
                    if (x[j] > maxofwindow) {
                        maxofwindow = x[j];
                        maxindex = j-(l.get(i)-w);
                    }
                }
            }else if (i==0) {
                // A first candidate closer than w to the start searches x[0..l] instead; maxindex
                // is then absolute, and firstprd tells the accept step not to add l-w.
                maxofwindow = x[0];
                maxindex = 0;
                for (int j = 1; j <= l.get(i); j++) {
                    if (x[j] > maxofwindow) {
                        maxofwindow = x[j];
                        maxindex = j;
                    }
                }
                firstprd=true;
            }else if (l.get(i)>=(x.length-1)) {
                // A peak at or past the last index of x gets its window clipped to the end of x.
                maxofwindow = x[l.get(i)-w];
                maxindex = 0;
                for (int j = l.get(i)-w+1; j <x.length; j++) {
                    if (x[j] > maxofwindow) {
                        maxofwindow = x[j];
                        maxindex = j-(l.get(i)-w);
                    }
                }
            }else{
                // Any other case falls back to x[0] with offset 0.
                maxofwindow=x[0];
                maxindex =0;
            }

            // RR interval averaging over the last 8 beats
            if ((npks.size()>=9)){
                // With at least nine beats, RR3 is the mean of the last eight intervals and RR1
                // the latest. Example: intervals of 240 give RR3 = 240; an RR1 below 220.8 or
                // above 278.4 halves thr1 and nbth1, otherwise RRave2 takes 240. The halving
                // affects only this candidate, as both thresholds are recomputed at loop end
                // whenever the levels are non-zero.
                RR3=0.0;
                for (int j=(npks_l.size()-8);j<npks_l.size();j++){
                    RR3+=(npks_l.get(j)-npks_l.get(j-1));
                }
                RR3=RR3/8;
                RR1=npks_l.get(npks_l.size()-1)-npks_l.get(npks_l.size()-2);

                if (RR1<=(0.92*RR3) || RR1>=(1.16*RR3)){
                    thr1=thr1*0.5;
                    nbth1=0.5*nbth1;
                }else{
                    RRave2=RR3;
                }
            }
            // qrs prefers the last regular average, then RR3; zero disables search-back. qrs > 0
            // implies nine or more beats, so npks_l is never empty below.
            if (RRave2>0){
                qrs=RRave2;
            }else if(RR3>0 && RRave2==0) {
                qrs=RR3;
            }else{
                qrs=0.0;
            }

            // search back for a missed beat
            if (qrs>0 && (l.get(i)-npks_l.get(npks_l.size()-1))>=Math.round(qrs*1.66)){
                // A gap of at least round(1.66 * qrs) since the last beat triggers a search for
                // the largest d in [last+k, l-k]. Example: qrs = 240 needs a gap of 398; with k =
                // 60 a candidate at last+400 scans last+60..last+340.
                double temp=d[npks_l.get(npks_l.size()-1)+k];
                int indexT=npks_l.get(npks_l.size()-1)+k;
                for (int m=npks_l.get(npks_l.size()-1)+k;m<=l.get(i)-k;m++){
                    if ((d[m]>temp)){
                        temp=d[m];
                        indexT=m;
                    }
                }
                // Search-back accepts against the lower threshold thr2; a rejected beat changes
                // nothing.
                if (temp>thr2) {
                    npks.add(temp);
                    npks_l.add(indexT);
                    // The x window for a search-back beat is the w samples before indexT,
                    // excluding indexT and clipped to the end of x; indextemp is an absolute
                    // position.
                    double maxofwindow1=x[indexT-w];
                    int indextemp=indexT-w;
                    if (indexT<x.length){
                    for (int m=indexT-w;m<indexT;m++){
                        if (x[m]>maxofwindow1) {
                            maxofwindow1 = x[m];
                            indextemp=m;
                        }
                    }}else{
                        for (int m=indexT-w;m<x.length;m++){
                            if (x[m]>maxofwindow1) {
                                maxofwindow1 = x[m];
                                indextemp=m;
                            }
                        }
                    }

                    // Search-back beats update both signal levels with weight 0.25 instead of
                    // 0.125, and enter locsRaw only above the lower x threshold nbth2.
                    if (maxofwindow1>nbth2){
                        locsRaw.add(indextemp);
                        ampsRaw.add(maxofwindow1);
                        SPKF=0.25*maxofwindow1+0.75*SPKF;
                    }
                    SPKI=0.25*temp+0.75*SPKI;
                }
            }

            // Candidates at or above thr1 are beat candidates; those between thr2 and thr1 only
            // raise the noise levels; those below thr2 are also recorded in onpks.
            if (p.get(i)>=thr1){
                // The T-wave check needs three earlier beats; before that every candidate above
                // thr1 is accepted.
                if (npks.size()>=3){

                    // T wave check: compare slopes with the previous QRS
                    if ((l.get(i)-npks_l.get(npks_l.size()-1)) <= Math.round(0.36*fs) ){
                        // Within round(0.36 * 300) = 108 samples of the last beat, the mean slope
                        // of d over the 23 samples (round(22.5) = 23) ending at each peak is
                        // compared; a current slope at most half the previous one marks a T wave,
                        // which feeds the noise levels.
                        double currentSlope=0.0;
                        for (int li=l.get(i)-(int)Math.round(0.075*fs)+1;li<=l.get(i);li++){
                            currentSlope+=(d[li]-d[li-1]);
                        }
                        currentSlope=currentSlope/(int)Math.round(0.075*fs);
                        double previousSlope=0.0;
                        for (int lj=npks_l.get(npks_l.size()-1)-(int)Math.round(0.075*fs)+1;lj<=npks_l.get(npks_l.size()-1);lj++){
                            previousSlope+=(d[lj]-d[lj-1]);
                        }
                        previousSlope=previousSlope/(int)Math.round(0.075*fs);
                        if (Math.abs(currentSlope)<=Math.abs(0.5*previousSlope)){
                            onpks.add(p.get(i));
                            onpks_l.add(l.get(i));
                            Tpeak=true;
                            NPKF=0.125*maxofwindow+0.875*NPKF;
                            NPKI=0.125*p.get(i)+0.875*NPKI;
                        }else {
                            Tpeak=false;
                        }
                    }
                    // Tpeak is still false when the check was skipped, because it is reset at the
                    // end of every iteration.
                    if (!Tpeak) {
                        npks.add(p.get(i));
                        npks_l.add(l.get(i));
                        // The beat's position in x is stored only if its window maximum clears
                        // nbth1; SPKI is updated either way.
                        if (maxofwindow>=nbth1) {
                            if (firstprd) {
                                locsRaw.add(maxindex);
                            } else {
                                locsRaw.add(maxindex + l.get(i)-w);
                            }
                            ampsRaw.add(maxofwindow);
                            SPKF=0.125*maxofwindow+0.875*SPKF;
                        }
                        SPKI=0.125*p.get(i)+0.875*SPKI;
                    }
                }else {
                    npks.add(p.get(i));
                    npks_l.add(l.get(i));
                    if (maxofwindow>=nbth1) {
                        if (firstprd) {
                            locsRaw.add(maxindex);
                        } else {
                            locsRaw.add(maxindex + l.get(i)-w);
                        }
                        ampsRaw.add(maxofwindow);
                        SPKF=0.125*maxofwindow+0.875*SPKF;
                    }
                    SPKI=0.125*p.get(i)+0.875*SPKI;
                }
            }else if (thr2<=p.get(i) && p.get(i)<thr1){
                NPKI=0.125*p.get(i)+0.875*NPKI;
                NPKF=0.125*maxofwindow+0.875*NPKF;
            }else if (p.get(i)<thr2){
                onpks.add(p.get(i));
                onpks_l.add(l.get(i));
                NPKI=0.125*p.get(i)+0.875*NPKI;
                NPKF=0.125*maxofwindow+0.875*NPKF;
            }

            // update thresholds
            if (NPKI!=0 || SPKI!=0 ){
                thr1=NPKI+FM*Math.abs(SPKI-NPKI);
                thr2=0.5*thr1;
            }

            // Same update on x, giving nbth1 and nbth2.
            if (NPKF!=0 || SPKF!=0){
                nbth1=NPKF+FM*Math.abs(SPKF-NPKF);
                nbth2=0.5*nbth1;
            }
            Tpeak=false;
            firstprd=false;
        }
        // Copies the accepted x positions into a plain int array.
        int[] peakPos = new int[locsRaw.size()];
        for (int p1 = 0; p1 < peakPos.length; p1++)
            peakPos[p1] = locsRaw.get(p1);
        return peakPos;

    }
}
