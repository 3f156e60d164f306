/*
 * Cleans a sample stream one block at a time. Each call to process joins the new block to up to
 * 500 earlier samples and subtracts a slow trend computed by computeResidual, then smooths the
 * residual. It blends lower and upper envelopes using a bell-shaped weight centred on the caller's
 * peaks, and fits a spline baseline through knots placed on flat stretches and at peaks. The
 * spread of detail near peaks then sets how strongly detail is smoothed. History, sample count,
 * flat tolerance, ratios and the last analysed peak carry across calls, so blocks must arrive in
 * stream order with absolute peak indices.
 */
package com.ixvavel.FMDemod;

import java.util.ArrayList;
import java.util.Arrays;

public class EnhancedFilter {
    /**
     * Sixty-one taps, one for each offset from -maskRadius to +maskRadius around a peak, rising to
     * 1.0 at the centre; the mask copy in process needs at least 2 * maskRadius + 1 entries here.
     */
    private double[] window = {0.009998541966184, 0.013522342641038, 0.018101835486140, 0.023985496111545, 0.031457935145811, 0.040838251047075, 0.052475848699492, 0.066743230375230, 0.084025361386128, 0.104705373457646, 0.129146596726554, 0.157671201442877, 0.190536069715461, 0.227906883812687, 0.269831780021024, 0.316216238617136, 0.366801120265905, 0.421145876867480, 0.478618925897060, 0.538396957801204, 0.599474537819441, 0.660684777611881, 0.720731119974610, 0.778229453342231, 0.831758919804322, 0.879918979547540, 0.921389626970246, 0.954991193509448, 0.979739977984020, 0.994896051855673, 1.000000000000000, 0.994896051855673, 0.979739977984020, 0.954991193509448, 0.921389626970246, 0.879918979547540, 0.831758919804322, 0.778229453342231, 0.720731119974610, 0.660684777611881, 0.599474537819440, 0.538396957801204, 0.478618925897060, 0.421145876867481, 0.366801120265905, 0.316216238617136, 0.269831780021024, 0.227906883812687, 0.190536069715461, 0.157671201442877, 0.129146596726554, 0.104705373457646, 0.084025361386128, 0.066743230375230, 0.052475848699492, 0.040838251047075, 0.031457935145811, 0.023985496111545, 0.018101835486140, 0.013522342641038, 0.009998541966184};
    /**
     * Number of trailing samples held back on each call; the output stream is the input stream
     * shifted back by this many samples, and process returns null until more than this many
     * samples have arrived.
     */
    private int delay = 207;
    /**
     * Capacity of inputHistory; each call sees at most this many earlier samples in front of the
     * new block, and it must be at least delay for the copy at the end of process to stay in range
     * on later calls.
     */
    private int bufferSize = 500;
    private double[] inputHistory;
    /**
     * Count of valid samples at the front of inputHistory, from 0 up to bufferSize.
     */
    private int historyLength;
    SplineInterpolator interpolator;
    private LowerEnvelopeFilter lowerEnvelope;
    private UpperEnvelopeFilter upperEnvelope;
    /**
     * Samples received over all calls; together with the buffer length it maps absolute peak
     * indices to buffer positions.
     */
    private int totalSamples;
    /**
     * Stays true until the first call that passes the delay check, which returns everything up to
     * the delay point instead of one block's worth.
     */
    private boolean firstCall;
    private int maskRadius = 30;
    /**
     * Largest max-minus-min spread a stretch of blended may have and still count as one flat
     * segment; process moves it by toleranceStep within minFlatTolerance to maxFlatTolerance, and
     * the adjusted value persists into later peaks and calls.
     */
    private double flatTolerance = 0.05;
    private double minFlatTolerance = 0.02;
    private double maxFlatTolerance = 0.08;
    private double toleranceStep = 0.005;
    /**
     * Wanted number of multi-sample segments between two peaks; with targetSlack the accepted
     * range is 28 to 32, stored by the constructor in lowerSegments and upperSegments.
     */
    private int targetSegments = 30;
    private int targetSlack = 2;
    private int lowerSegments;
    private int upperSegments;
    private int minPeakSpacing;
    private int analysisHalfWidth;
    private int guardOffset;
    /**
     * Absolute index of the last peak whose ratio was recorded; later peaks within minPeakSpacing
     * of it are skipped.
     */
    private int lastPeakEnd;
    private int maxSegmentLength;
    /**
     * Detail-to-baseline spread ratios, one per analysed peak, kept for the life of the instance;
     * at most the newest six feed the smoothing choice.
     */
    private ArrayList<Double> ratios;
    /**
     * Full window length in computeResidual; weights needs at least this many entries, and a
     * buffer shorter than 401 samples never reaches the sorted-weight branch.
     */
    int medianWindowSize = 401;
    // weights applied to the sorted values of the full window
    double[] weights = {0.0, 0.0, 0.0, 0.0, 0.0, 1e-15, 2e-15, 4e-15, 7e-15, 1.4e-14, 2.6e-14, 4.5e-14, 7.8e-14, 1.32e-13,
            2.16e-13, 3.5e-13, 5.55e-13, 8.68e-13, 1.337e-12, 2.033e-12, 3.054e-12, 4.534e-12, 6.662e-12, 9.689e-12,
            1.396e-11, 1.9935e-11, 2.8229e-11, 3.9657e-11, 5.5292e-11, 7.6538e-11, 1.05222e-10, 1.43711e-10,
            1.95052e-10, 2.63146e-10, 3.52971e-10, 4.70841e-10, 6.24731e-10, 8.24673e-10, 1.083226e-09, 1.416054e-09,
            1.842612e-09, 2.386969e-09, 3.078791e-09, 3.954506e-09, 5.058686e-09, 6.445677e-09, 8.181513e-09,
            1.0346167e-08, 1.3036171e-08, 1.6367681e-08, 2.0480025e-08, 2.5539817e-08, 3.1745709e-08, 3.9333852e-08,
            4.8584175e-08, 5.9827561e-08, 7.3454041e-08, 8.9922121e-08, 1.09769361e-07, 1.33624354e-07, 1.62220244e-07,
            1.96409938e-07, 2.37183191e-07, 2.8568573e-07, 3.43240611e-07, 4.11372002e-07, 4.91831603e-07,
            5.86627915e-07, 6.98058579e-07, 8.28746024e-07, 9.81676638e-07, 1.160243719e-06, 1.368294438e-06,
            1.610181048e-06, 1.89081658e-06, 2.215735264e-06, 2.591157877e-06, 3.024062255e-06, 3.522259138e-06,
            4.094473557e-06, 4.750431883e-06, 5.500954691e-06, 6.358055531e-06, 7.33504565e-06, 8.446644705e-06,
            9.709097421e-06, 1.1140296127e-05, 1.2759909021e-05, 1.4589513978e-05, 1.665273762e-05, 1.8975399319e-05,
            2.1585659714e-05, 2.4514173228e-05, 2.7794244018e-05, 3.146198466e-05, 3.5556476806e-05, 4.0119932934e-05,
            4.5197858216e-05, 5.083921143e-05, 5.7096563736e-05, 6.4026254033e-05, 7.1688539495e-05, 8.0147739826e-05,
            8.9472373615e-05, 9.9735285144e-05, 0.000111013759851, 0.000123389626624, 0.000136949344982,
            0.000151784075185, 0.000167989729206, 0.000185667000508, 0.000204921370523, 0.000225863089708,
            0.00024860713108, 0.000273273114146, 0.000299985197188, 0.000328871935926, 0.000360066106667,
            0.000393704492153, 0.000429927628457, 0.000468879511428, 0.000510707261337, 0.000555560744628,
            0.000603592151841, 0.000654955531082, 0.000709806276613, 0.00076830057251, 0.000830594791575,
            0.000896844850055, 0.00096720551908, 0.001041829694057, 0.001120867623685, 0.001204466100593,
            0.00129276761605, 0.001385909481555, 0.001484022920561, 0.001587232133939, 0.001695653343255,
            0.001809393816243, 0.00192855087931, 0.002053210922213, 0.002183448400424, 0.002319324840994,
            0.002460887858027, 0.002608170184134, 0.002761188724429, 0.002919943639864, 0.003084417466763,
            0.003254574279581, 0.0034303589039, 0.00361169618669, 0.003798490330797, 0.003990624300493,
            0.004187959304745, 0.004390334364645, 0.004597565971118, 0.0048094478387, 0.005025750760756,
            0.005246222571046, 0.005470588216027, 0.005698549941706, 0.005929787598234, 0.006163959064773,
            0.006400700796452, 0.006639628494473, 0.006880337899669, 0.007122405708997, 0.007365390613608,
            0.007608834456336, 0.007852263505545, 0.008095189841461, 0.008337112850253, 0.008577520820285,
            0.008815892634171, 0.009051699549442, 0.009284407059918, 0.009513476829135, 0.009738368686522,
            0.009958542676414, 0.010173461149438, 0.010382590885303, 0.010585405235651, 0.010781386275225,
            0.010970026949429, 0.011150833206099, 0.011323326099286, 0.011487043852784, 0.011641543871287,
            0.011786404687174, 0.011921227831248, 0.012045639616054, 0.012159292820878, 0.012261868268055,
            0.012353076280781, 0.012432658013356, 0.01250038664551, 0.012556068433267, 0.01259954360973,
            0.012630687130034, 0.012649409255759, 0.012655655975047, 0.012649409255759, 0.012630687130034,
            0.01259954360973, 0.012556068433267, 0.01250038664551, 0.012432658013356, 0.012353076280781,
            0.012261868268055, 0.012159292820878, 0.012045639616054, 0.011921227831248, 0.011786404687174,
            0.011641543871287, 0.011487043852784, 0.011323326099286, 0.011150833206099, 0.010970026949429,
            0.010781386275225, 0.010585405235651, 0.010382590885303, 0.010173461149438, 0.009958542676414,
            0.009738368686522, 0.009513476829135, 0.009284407059918, 0.009051699549442, 0.008815892634171,
            0.008577520820285, 0.008337112850253, 0.008095189841461, 0.007852263505545, 0.007608834456336,
            0.007365390613608, 0.007122405708997, 0.006880337899669, 0.006639628494473, 0.006400700796452,
            0.006163959064773, 0.005929787598234, 0.005698549941706, 0.005470588216027, 0.005246222571046,
            0.005025750760756, 0.0048094478387, 0.004597565971118, 0.004390334364645, 0.004187959304745,
            0.003990624300493, 0.003798490330797, 0.00361169618669, 0.0034303589039, 0.003254574279581,
            0.003084417466763, 0.002919943639864, 0.002761188724429, 0.002608170184134, 0.002460887858027,
            0.002319324840994, 0.002183448400424, 0.002053210922213, 0.00192855087931, 0.001809393816243,
            0.001695653343255, 0.001587232133939, 0.001484022920561, 0.001385909481555, 0.00129276761605,
            0.001204466100593, 0.001120867623685, 0.001041829694057, 0.00096720551908, 0.000896844850055,
            0.000830594791575, 0.00076830057251, 0.000709806276613, 0.000654955531082, 0.000603592151841,
            0.000555560744628, 0.000510707261337, 0.000468879511428, 0.000429927628457, 0.000393704492153,
            0.000360066106667, 0.000328871935926, 0.000299985197188, 0.000273273114146, 0.00024860713108,
            0.000225863089708, 0.000204921370523, 0.000185667000508, 0.000167989729206, 0.000151784075185,
            0.000136949344982, 0.000123389626624, 0.000111013759851, 9.9735285144e-05, 8.9472373615e-05,
            8.0147739826e-05, 7.1688539495e-05, 6.4026254033e-05, 5.7096563736e-05, 5.083921143e-05, 4.5197858216e-05,
            4.0119932934e-05, 3.5556476806e-05, 3.146198466e-05, 2.7794244018e-05, 2.4514173228e-05, 2.1585659714e-05,
            1.8975399319e-05, 1.665273762e-05, 1.4589513978e-05, 1.2759909021e-05, 1.1140296127e-05, 9.709097421e-06,
            8.446644705e-06, 7.33504565e-06, 6.358055531e-06, 5.500954691e-06, 4.750431883e-06, 4.094473557e-06,
            3.522259138e-06, 3.024062255e-06, 2.591157877e-06, 2.215735264e-06, 1.89081658e-06, 1.610181048e-06,
            1.368294438e-06, 1.160243719e-06, 9.81676638e-07, 8.28746024e-07, 6.98058579e-07, 5.86627915e-07,
            4.91831603e-07, 4.11372002e-07, 3.43240611e-07, 2.8568573e-07, 2.37183191e-07, 1.96409938e-07,
            1.62220244e-07, 1.33624354e-07, 1.09769361e-07, 8.9922121e-08, 7.3454041e-08, 5.9827561e-08, 4.8584175e-08,
            3.9333852e-08, 3.1745709e-08, 2.5539817e-08, 2.0480025e-08, 1.6367681e-08, 1.3036171e-08, 1.0346167e-08,
            8.181513e-09, 6.445677e-09, 5.058686e-09, 3.954506e-09, 3.078791e-09, 2.386969e-09, 1.842612e-09,
            1.416054e-09, 1.083226e-09, 8.24673e-10, 6.24731e-10, 4.70841e-10, 3.52971e-10, 2.63146e-10, 1.95052e-10,
            1.43711e-10, 1.05222e-10, 7.6538e-11, 5.5292e-11, 3.9657e-11, 2.8229e-11, 1.9935e-11, 1.396e-11, 9.689e-12,
            6.662e-12, 4.534e-12, 3.054e-12, 2.033e-12, 1.337e-12, 8.68e-13, 5.55e-13, 3.5e-13, 2.16e-13, 1.32e-13,
            7.8e-14, 4.5e-14, 2.6e-14, 1.4e-14, 7e-15, 4e-15, 2e-15, 1e-15, 0.0, 0.0, 0.0, 0.0, 0.0};
    /**
     * Scratch state for computeResidual: the current 401-sample window in ascending order, rebuilt
     * at the first full window position of every call, so nothing carries over between calls.
     */
    ArrayList<Double> sortedValues = new ArrayList<>();
    /**
     * Rank of each window sample within sortedValues, listed from oldest sample to newest once
     * rebuilt.
     */
    ArrayList<Integer> sortedIndices = new ArrayList<>();

    /**
     * Starts with empty history; the peak spacing, analysis half-width, guard offset and segment
     * length limit set here are not changed anywhere else in the class.
     */
    public EnhancedFilter() {
        inputHistory = new double[bufferSize];
        historyLength = 0;
        interpolator = new SplineInterpolator();
        lowerEnvelope = new LowerEnvelopeFilter();
        upperEnvelope = new UpperEnvelopeFilter();
        totalSamples = 0;
        firstCall = true;
        // Accepted segment counts per gap between peaks: 30 - 2 = 28 up to 30 + 2 = 32.
        lowerSegments = targetSegments - targetSlack;
        upperSegments = targetSegments + targetSlack;
        minPeakSpacing = 60;
        analysisHalfWidth = 150;
        guardOffset = 20;
        lastPeakEnd = 0;
        maxSegmentLength = 80;
        ratios = new ArrayList<>();
    }

    /**
     * Returns null when samples is null, while no more than delay samples have arrived, or when
     * the buffer is too short to form a segment. Otherwise the first returning call yields
     * totalSamples - delay values and each later call exactly samples.length values, continuing
     * where the previous result stopped. peakIndices must be non-null once the delay is passed,
     * and it holds absolute stream positions.
     */
    public double[] process(double[] samples, int[] peakIndices) {
        if (samples == null) {
            return null;
        }
        this.totalSamples += samples.length;
        double[] buffer;
        if (this.historyLength == 0) {
            // With no history the buffer is the caller's own array, not a copy.
            buffer = samples;
        } else {
            // The buffer is built from the stored history before the history is overwritten below;
            // reversing the order would lose the old samples.
            buffer = new double[this.historyLength + samples.length];
            System.arraycopy(this.inputHistory, 0, buffer, 0, this.historyLength);
            System.arraycopy(samples, 0, buffer, this.historyLength, samples.length);
        }

        // keep the most recent samples for the next call
        if (samples.length >= this.bufferSize) {
            // A block at least bufferSize long replaces the history with its own last 500 samples.
            System.arraycopy(samples, samples.length - this.bufferSize, this.inputHistory, 0, this.bufferSize);
            this.historyLength = this.bufferSize;
        } else if (this.historyLength + samples.length > this.bufferSize) {
            // Drop the oldest historyLength + n - 500 samples and slide the rest to the front;
            // e.g. history 450 and a 100-sample block keep history[50..449] at 0..399 and put the
            // block at 400..499.
            System.arraycopy(this.inputHistory, samples.length - (this.bufferSize - this.historyLength), this.inputHistory, 0, this.bufferSize - samples.length);
            System.arraycopy(samples, 0, this.inputHistory, this.bufferSize - samples.length, samples.length);
            this.historyLength = this.bufferSize;
        } else {
            // Still room: append the block after the existing history.
            System.arraycopy(samples, 0, this.inputHistory, this.historyLength, samples.length);
            this.historyLength += samples.length;
        }

        // Count and history are updated before this check, so blocks absorbed during the delay
        // still reach the buffer of the next call.
        if (this.totalSamples <= this.delay) {
            return null;
        }

        // peak positions relative to the start of the buffer
        ArrayList<Integer> localPeaks = new ArrayList<>();
        // Absolute index of buffer[0]; e.g. 1000 samples received and a 600-sample buffer give
        // offset 400, so absolute peak 450 becomes local 50.
        int offset = this.totalSamples - buffer.length;
        for (int index = 0; index < peakIndices.length; ++index) {
            // Only peaks strictly inside the buffer are kept, so local peaks run from 1 to
            // buffer.length - 2; knot positions below rise only when peakIndices are strictly
            // ascending.
            if (peakIndices[index] > offset && peakIndices[index] < this.totalSamples - 1) {
                localPeaks.add(peakIndices[index] - offset);
            }
        }

        // Trend removal first, then Utils.smooth with width 6; smoothed is reused for detail, the
        // final mix and the fallback near peaks.
        double[] smoothed = Utils.smooth(this.computeResidual(buffer), 6);
        double[] lower = this.lowerEnvelope.filter(smoothed);
        double[] upper = this.upperEnvelope.filter(smoothed);
        // around each peak the window shape weights the upper result over the lower one
        double[] mask = new double[buffer.length];
        // Each peak stamps window onto mask over peak ± maskRadius, clipped to the buffer;
        // windowStart skips taps before index 0, e.g. a peak at 10 gives from 0, windowStart 20
        // and 41 copied taps. Where peaks are closer than 2 * maskRadius, the later peak
        // overwrites the earlier one's taps.
        for (int index = 0; index < localPeaks.size(); ++index) {
            int from = Math.max(0, localPeaks.get(index) - this.maskRadius);
            int to = Math.min(buffer.length - 1, localPeaks.get(index) + this.maskRadius);
            int windowStart = from - localPeaks.get(index) + this.maskRadius;
            System.arraycopy(this.window, windowStart, mask, from, to - from + 1);
        }

        double[] blended = new double[buffer.length];
        for (int index = 0; index < blended.length; ++index) {
            // Mask 0 gives the lower envelope, mask 1 at a peak gives the upper one, with a smooth
            // crossfade between.
            blended[index] = lower[index] * (1.0 - mask[index]) + upper[index] * mask[index];
        }

        // knots for the baseline spline: one per flat segment
        ArrayList<Double> knotPositions = new ArrayList<>();
        ArrayList<Double> knotValues = new ArrayList<>();
        // The first knot is sample 0 itself. A segment ends when its spread reaches flatTolerance,
        // when it spans maxSegmentLength samples, or at the sample just before the next peak;
        // consecutive segments share their boundary sample.
        int segmentStart = 0;
        double segmentMin = blended[segmentStart];
        double segmentMax = blended[segmentStart];
        knotPositions.add((double) segmentStart);
        knotValues.add(blended[segmentStart]);
        double segmentSum = blended[segmentStart];
        if (localPeaks.size() > 0) {
            for (int index = segmentStart + 1; index < localPeaks.get(0); ++index) {
                segmentMin = Math.min(segmentMin, blended[index]);
                segmentMax = Math.max(segmentMax, blended[index]);
                if (segmentMax - segmentMin >= this.flatTolerance || index - segmentStart >= this.maxSegmentLength || index == localPeaks.get(0) - 1) {
                    // A two-sample segment gives a knot at its end sample; longer ones give their
                    // mean at their midpoint, e.g. start 10 and end 14 put the mean of samples 10
                    // to 14 at 12.0.
                    if (index - segmentStart == 1) {
                        knotValues.add(blended[index]);
                        knotPositions.add((double) index);
                    } else {
                        // segmentSum holds start to index - 1, so adding blended[index] gives the
                        // inclusive sum over index - start + 1 samples.
                        knotValues.add((segmentSum + blended[index]) / (index - segmentStart + 1));
                        knotPositions.add((index + segmentStart) / 2.0);
                    }

                    segmentStart = index;
                    segmentMin = blended[segmentStart];
                    segmentMax = blended[segmentStart];
                    segmentSum = blended[segmentStart];
                } else {
                    segmentSum += blended[index];
                }
            }

            // Pin a knot at the first peak's blended value, where mask is 1, and start the next
            // gap there.
            if (localPeaks.get(0) > 0) {
                knotPositions.add((double) localPeaks.get(0));
                knotValues.add(blended[localPeaks.get(0)]);
                segmentStart = localPeaks.get(0);
            }
        }

        // Each gap between consecutive peaks is split again up to maxPasses times.
        int maxPasses = 5;
        ArrayList<Double> segmentPositions = new ArrayList<>();
        ArrayList<Double> segmentValues = new ArrayList<>();
        for (int peak = 1; peak < localPeaks.size(); ++peak) {
            int pass = 0;
            // segmentCount starts at 0, below lowerSegments, so at least one pass always runs.
            int segmentCount = 0;
            // split again until the segment count is near the target, adapting the tolerance
            while (pass < maxPasses && (segmentCount < this.lowerSegments || segmentCount > this.upperSegments)) {
                segmentPositions.clear();
                segmentValues.clear();
                segmentCount = 0;
                int start = segmentStart;
                double localMin = blended[segmentStart];
                double localMax = blended[segmentStart];
                segmentSum = blended[segmentStart];

                for (int index = segmentStart + 1; index < localPeaks.get(peak); ++index) {
                    localMin = Math.min(localMin, blended[index]);
                    localMax = Math.max(localMax, blended[index]);
                    // Same ending rule as the first gap, measured from the previous peak.
                    if (localMax - localMin >= this.flatTolerance || index - start >= this.maxSegmentLength || index == localPeaks.get(peak) - 1) {
                        // Two-sample segments still give a knot but are not counted toward
                        // segmentCount.
                        if (index - start == 1) {
                            segmentValues.add(blended[index]);
                            segmentPositions.add((double) index);
                        } else {
                            segmentValues.add((segmentSum + blended[index]) / (index - start + 1));
                            segmentPositions.add((index + start) / 2.0);
                            ++segmentCount;
                        }

                        start = index;
                        localMin = blended[start];
                        localMax = blended[start];
                        segmentSum = blended[start];
                    } else {
                        segmentSum += blended[index];
                    }
                }

                ++pass;
                // The tolerance changes after the count is known, so the kept knots come from the
                // last pass's tolerance while the change carries to the next gap; e.g. adjacent
                // peaks give no segments, and five passes lower 0.05 to 0.025.
                if (segmentCount > this.upperSegments) {
                    this.flatTolerance += this.toleranceStep;
                } else if (segmentCount < this.lowerSegments) {
                    this.flatTolerance -= this.toleranceStep;
                }

                // Clamp to the range minFlatTolerance to maxFlatTolerance.
                this.flatTolerance = Math.max(this.minFlatTolerance, this.flatTolerance);
                this.flatTolerance = Math.min(this.maxFlatTolerance, this.flatTolerance);
            }

            // Only the last pass's segments become knots, followed by the peak's own knot.
            knotPositions.addAll(segmentPositions);
            knotValues.addAll(segmentValues);
            if (localPeaks.get(peak) < blended.length - 1) {
                knotPositions.add((double) localPeaks.get(peak));
                knotValues.add(blended[localPeaks.get(peak)]);
            }

            // The next gap starts at this peak.
            segmentStart = localPeaks.get(peak);
        }

        // The tail after the last peak, or after sample 0 when there are no peaks, is split the
        // same way without adaptation; it stops at blended.length - 2 because the last sample gets
        // its own knot below.
        double tailMin = blended[segmentStart];
        double tailMax = blended[segmentStart];
        segmentSum = blended[segmentStart];
        for (int index = segmentStart + 1; index < blended.length - 1; ++index) {
            tailMin = Math.min(tailMin, blended[index]);
            tailMax = Math.max(tailMax, blended[index]);
            if (tailMax - tailMin >= this.flatTolerance || index - segmentStart >= this.maxSegmentLength || index == blended.length - 2) {
                if (index - segmentStart == 1) {
                    knotValues.add(blended[index]);
                    knotPositions.add((double) index);
                } else {
                    knotValues.add((segmentSum + blended[index]) / (index - segmentStart + 1));
                    knotPositions.add((index + segmentStart) / 2.0);
                }

                segmentStart = index;
                tailMin = blended[segmentStart];
                tailMax = blended[segmentStart];
                segmentSum = blended[segmentStart];
            } else {
                segmentSum += blended[index];
            }
        }

        // Only the knot at sample 0 means nothing followed it, e.g. a two-sample buffer with no
        // peaks; no spline is fitted then.
        if (knotPositions.size() == 1) {
            return null;
        }
        // The last sample always closes the knot list, so the spline spans the whole buffer.
        knotPositions.add((double) (blended.length - 1));
        knotValues.add(blended[blended.length - 1]);
        double[] knotX = new double[knotPositions.size()];
        for (int index = 0; index < knotPositions.size(); ++index) {
            knotX[index] = knotPositions.get(index);
        }

        double[] knotY = new double[knotValues.size()];
        for (int index = 0; index < knotValues.size(); ++index) {
            knotY[index] = knotValues.get(index);
        }

        double[] baseline = new double[blended.length];
        // The spline is fitted once and evaluated at every integer position to give the baseline.
        SplineCoefficients coefficients = this.interpolator.fit(knotX, knotY);
        for (int index = 0; index < baseline.length; ++index) {
            baseline[index] = this.interpolator.evaluate(coefficients, index);
        }

        // Detail is the part of the smoothed signal that the baseline does not follow.
        double[] detail = new double[blended.length];
        for (int index = 0; index < blended.length; ++index) {
            detail[index] = smoothed[index] - baseline[index];
        }

        // ratio of detail to baseline spread on both sides of each peak
        for (int index = 0; index < localPeaks.size(); ++index) {
            int peak = localPeaks.get(index);
            // A peak is analysed only if it lies more than minPeakSpacing past the last analysed
            // peak, converted to local terms, and the full ±analysisHalfWidth span fits inside the
            // buffer.
            if (peak > this.lastPeakEnd - offset + this.minPeakSpacing && peak - this.analysisHalfWidth >= 0 && peak + this.analysisHalfWidth < this.totalSamples - offset) {
                // Two flanks of analysisHalfWidth - guardOffset + 1 = 131 samples each, peak-150
                // to peak-20 and peak+20 to peak+150, leaving out the 39 samples nearest the peak;
                // 262 values in all.
                double[] detailWindow = new double[(this.analysisHalfWidth - this.guardOffset + 1) * 2];
                System.arraycopy(detail, peak - this.analysisHalfWidth, detailWindow, 0, this.analysisHalfWidth - this.guardOffset + 1);
                System.arraycopy(detail, peak + this.guardOffset, detailWindow, this.analysisHalfWidth - this.guardOffset + 1, this.analysisHalfWidth - this.guardOffset + 1);
                double[] baselineWindow = new double[(this.analysisHalfWidth - this.guardOffset + 1) * 2];
                System.arraycopy(baseline, peak - this.analysisHalfWidth, baselineWindow, 0, this.analysisHalfWidth - this.guardOffset + 1);
                System.arraycopy(baseline, peak + this.guardOffset, baselineWindow, this.analysisHalfWidth - this.guardOffset + 1, this.analysisHalfWidth - this.guardOffset + 1);
                // Standard deviation of detail over the flanks divided by that of the baseline
                // over the same flanks.
                double ratio = Utils.StandardDiviation(detailWindow) / Utils.StandardDiviation(baselineWindow);
                this.ratios.add(ratio);
                // Stored as an absolute index so the spacing test works across calls.
                this.lastPeakEnd = peak + offset;
            }
        }

        int defaultSmoothWidth = 21;
        double defaultBlendWeight = 1.0;
        int recentCount = 5;
        int smoothWidth;
        double blendWeight;
        if (this.ratios.size() > 0) {
            double ratioSum = 0.0;
            int ratioCount = 0;
            // The start index size - recentCount - 1 takes up to six ratios, e.g. ten stored
            // ratios average entries 4 to 9.
            for (int index = Math.max(0, this.ratios.size() - recentCount - 1); index < this.ratios.size(); ++index) {
                ratioSum += this.ratios.get(index);
                ++ratioCount;
            }

            double meanRatio = ratioSum / ratioCount;
            // Odd width from 1 to 23: mean 0.05 gives round(2.5) = 3, so 7; mean 0.2 gives 21; any
            // mean of 0.21 or more gives round(10.5) = 11, so 23.
            smoothWidth = (int) Math.round(Math.min(21.0, meanRatio * 100.0) / 2.0) * 2 + 1;
            // The blended weight grows linearly and reaches 1 at a mean ratio of 20; e.g. 0.05
            // gives 0.0025, leaving the mix almost all smoothed signal.
            blendWeight = Math.min(1.0, meanRatio / 20.0);
        } else {
            // Until some peak has been analysed, width 21 and full blended weight apply.
            smoothWidth = defaultSmoothWidth;
            blendWeight = defaultBlendWeight;
        }

        double[] mixed = new double[smoothed.length];
        for (int index = 0; index < mixed.length; ++index) {
            mixed[index] = blendWeight * blended[index] + (1.0 - blendWeight) * smoothed[index];
        }

        double[] mixedDetail = new double[mixed.length];
        for (int index = 0; index < mixedDetail.length; ++index) {
            mixedDetail[index] = mixed[index] - baseline[index];
        }

        // Only the deviation from the baseline is smoothed, so the baseline shape passes through
        // unchanged.
        double[] smoothedDetail = Utils.smooth(mixedDetail, smoothWidth);
        double[] output = new double[smoothedDetail.length];
        for (int index = 0; index < output.length; ++index) {
            output[index] = baseline[index] + smoothedDetail[index];
            // Near peaks the output falls back to the smoothed signal with the same mask weights
            // as the envelope blend, reaching it fully at each peak.
            output[index] = output[index] * (1.0 - mask[index]) + smoothed[index] * mask[index];
            output[index] = 1.078 * output[index] - 0.0191;
        }

        double[] result;
        if (this.firstCall) {
            // On the first returning call the buffer holds every sample so far, since fewer than
            // bufferSize arrived before, so output[0 .. totalSamples - delay) covers the stream up
            // to the delay point.
            result = new double[this.totalSamples - this.delay];
            System.arraycopy(output, 0, result, 0, this.totalSamples - this.delay);
            this.firstCall = false;
        } else {
            result = new double[samples.length];
            // Later calls return one block's worth ending delay samples before the buffer end,
            // starting where the previous result stopped; e.g. a first block of 300 returns 0..92,
            // then a 100-sample block returns 93..192 from a 400-sample buffer.
            System.arraycopy(output, output.length - samples.length - this.delay, result, 0, samples.length);
        }
        return result;
    }

    // Subtracts from each sample a running mean, or a weighted sum of the sorted values once the full window fits.
    private double[] computeResidual(double[] values) {
        if (values == null) {
            return null;
        }
        int length = values.length;
        int windowSize = Math.min(this.medianWindowSize, length);
        // span is the largest odd number not above the window size: 401 for buffers of 401 or
        // more, 299 for a 300-sample buffer.
        int span = windowSize - 1 + windowSize % 2;
        // Buffers of one or two samples come back as the same array, not as residuals.
        if (span == 1) {
            return values;
        }
        double[] result = new double[length];
        double runningSum = 0.0;
        // width is the current centred window length; it grows by 2 from 1 at the start and
        // shrinks by 2 near the end, so each position is estimated from a window centred on
        // itself.
        int width = 1;
        double leaving = 0.0;

        for (int position = 0; position < length; ++position) {
            int start;
            // The last span/2 + 1 positions take their window flush against the end.
            if (length - position - 1 <= span / 2) {
                start = length - width;
            } else {
                // Centred start; width / 2 is integer division, so width 5 at position 2 starts at
                // 0.
                start = (int) Math.max(Math.floor(position - width / 2), 0.0);
            }

            // Ramp-up: positions 0, 1, 2 use windows of 1, 3, 5 samples, all starting at index 0
            // and summed afresh.
            if (width < span && length - position - 1 > span / 2) {
                runningSum = 0.0;
                for (int index = start; index < start + width; ++index) {
                    runningSum += values[index];
                }

                result[position] = runningSum / width;
                leaving = values[start];
                width += 2;
            } else if (length - position - 1 <= span / 2) {
                runningSum = 0.0;
                for (int index = start; index < start + width; ++index) {
                    runningSum += values[index];
                }

                result[position] = runningSum / width;
                width -= 2;
            } else if (span == this.medianWindowSize) {
                if (position == span / 2) {
                    this.sortedValues.clear();
                    this.sortedIndices.clear();
                    ArrayList<Double> windowValues = new ArrayList<>();
                    for (int index = start; index < start + this.medianWindowSize; ++index) {
                        windowValues.add(values[index]);
                    }

                    IndexComparator comparator = new IndexComparator(windowValues);
                    // Window positions ordered by the comparator over the window values; the
                    // insertion steps below treat sortedValues as ascending.
                    Integer[] order = comparator.indices();
                    Arrays.sort(order, comparator);
                    for (int index = 0; index < order.length; ++index) {
                        this.sortedIndices.add(order[index]);
                        this.sortedValues.add(windowValues.get(order[index]));
                    }

                    // rank of each window sample, in the order of the samples
                    int[] ranks = new int[this.sortedIndices.size()];
                    for (int index = 0; index < ranks.length; ++index) {
                        ranks[this.sortedIndices.get(index)] = index;
                    }

                    // sortedIndices now lists ranks by sample age, oldest first, matching the
                    // order in which the sliding update removes and appends them.
                    this.sortedIndices.clear();
                    for (int index = 0; index < ranks.length; ++index) {
                        this.sortedIndices.add(ranks[index]);
                    }

                    // result starts at 0, so += builds the weighted sum directly.
                    for (int index = 0; index < this.medianWindowSize; ++index) {
                        result[position] += this.sortedValues.get(index) * this.weights[index];
                    }
                } else {
                    // drop the oldest sample and insert the incoming one, keeping the values sorted
                    double incoming = values[start + width - 1];
                    // The oldest sample's rank is first in the age list; removing its value leaves
                    // a gap that higher ranks close by shifting down one.
                    int oldestRank = this.sortedIndices.get(0);
                    this.sortedValues.remove(oldestRank);
                    this.sortedIndices.remove(0);

                    for (int index = 0; index < this.sortedIndices.size(); ++index) {
                        int rank = this.sortedIndices.get(index);
                        if (rank > oldestRank) {
                            this.sortedIndices.set(index, rank - 1);
                        }
                    }

                    // The insertion search starts from the rank of the previous newest sample and
                    // scans down or up from there.
                    int newestRank = this.sortedIndices.get(this.sortedIndices.size() - 1);
                    int insertAt = -1;
                    // Scan down to the last value not above incoming and insert after it, so equal
                    // values go after existing ones; finding none makes it the new minimum.
                    if (incoming < this.sortedValues.get(newestRank)) {
                        for (int index = newestRank; index >= 0; --index) {
                            if (incoming >= this.sortedValues.get(index)) {
                                this.sortedValues.add(index + 1, incoming);
                                insertAt = index + 1;
                                break;
                            }
                        }

                        if (insertAt == -1) {
                            this.sortedValues.add(0, incoming);
                            insertAt = 0;
                        }

                        // Ranks at or above the insertion point move up one, then the newcomer's
                        // rank is appended as the newest entry in the age list.
                        for (int index = 0; index < this.sortedIndices.size(); ++index) {
                            int rank = this.sortedIndices.get(index);
                            if (rank >= insertAt) {
                                this.sortedIndices.set(index, rank + 1);
                            }
                        }

                        this.sortedIndices.add(insertAt);
                    } else {
                        // Scan up to the first value strictly above incoming and insert before it;
                        // finding none makes it the new maximum.
                        for (int index = newestRank; index < this.sortedValues.size(); ++index) {
                            if (incoming < this.sortedValues.get(index)) {
                                this.sortedValues.add(index, incoming);
                                insertAt = index;
                                break;
                            }
                        }

                        if (insertAt == -1) {
                            this.sortedValues.add(incoming);
                            insertAt = this.sortedValues.size() - 1;
                        }

                        for (int index = 0; index < this.sortedIndices.size(); ++index) {
                            int rank = this.sortedIndices.get(index);
                            if (rank >= insertAt) {
                                this.sortedIndices.set(index, rank + 1);
                            }
                        }

                        this.sortedIndices.add(insertAt);
                    }

                    for (int index = 0; index < this.medianWindowSize; ++index) {
                        result[position] += this.sortedValues.get(index) * this.weights[index];
                    }
                }
            } else if (position == span / 2) {
                // Buffers below 401 samples: the first full position takes a plain mean of the
                // span samples.
                runningSum = 0.0;
                for (int index = start; index < start + width; ++index) {
                    runningSum += values[index];
                }

                result[position] = runningSum / width;
                leaving = values[start];
            } else {
                // Running mean: remove the sample that left at the previous step and add the one
                // entering at the window's end.
                runningSum = runningSum - leaving + values[start + width - 1];
                result[position] = runningSum / width;
                leaving = values[start];
            }

            // Each value becomes the sample minus its local estimate, leaving only the variation
            // around the trend.
            result[position] = values[position] - result[position];
        }

        return result;
    }
}
