/*
 * Demodulates a frequency-modulated tone near 19 kHz in audio at 44100 samples per second into
 * values at 300 per second, one input chunk per call. process band-passes the chunk, prepends
 * samples carried over from the previous call, keeps every second sample, and turns the
 * zero-crossing rate in each block of 73.5 halved samples (22050 / 73.5 = 300) into a clamped
 * value. The values then pass through the low-pass and the dcBlocker filter. The carry buffer and
 * the Butterworth filter state persist across calls, so chunks must reach one instance in stream
 * order.
 */
package com.ixvavel.FMDemod;

import uk.me.berndporr.iirj.Butterworth;

public class ZeroCrossingDemod {
    private IirFilter lowPass = null;
    private IirFilter dcBlocker = null;
    /**
     * Inputs shorter than this return null; the carry array is sized from it.
     */
    private int minLength = 150;
    /**
     * Output values are clamped to ±5; clampHigh is also emitted for a block with fewer than two
     * crossings.
     */
    private double clampHigh = 5;
    private double clampLow = -5;
    private double[] carry = new double[minLength];
    private int carryLength = 0;
    Butterworth bandPass = null;
    public ZeroCrossingDemod(){
        bandPass = new Butterworth();
        // iirj arguments are order, sample rate, centre and width: a 20th-order band-pass spanning
        // 18.5–19.5 kHz.
        bandPass.bandPass(20, 44100.0, 19000.0, 1000.0);
        double[] bLow = new double[]{
                1.8879499205e-05,
                0.000188794992053,
                0.000849577464238,
                0.002265539904635,
                0.003964694833111,
                0.004757633799734,
                0.003964694833111,
                0.002265539904635,
                0.000849577464238,
                0.000188794992053,
                1.8879499205e-05
        };
        double[] aLow = new double[]{
                1,
                -4.653734641973114,
                10.55744872027401,
                -14.996636483921284,
                14.604721730139088,
                -10.111642703166565,
                5.013921259093162,
                -1.75116343971048,
                0.411001113314908,
                -0.058387627716585,
                0.003804680853082
        };
        lowPass = new IirFilter(bLow, aLow);
        double[] bh = {0.994699416326663,-0.994699416326663,0.994699416326663};
        double[] ah = {1,-0.994699416326663,0.989398832653325};
        dcBlocker = new IirFilter(bh,ah);
    }

    public double[] process(short[] input){
        // Null or short input returns null and leaves the carry and filter state unchanged.
        if(input == null)
            return null;
        int input_len = input.length;
        if(input_len < minLength)
            return null;
        double[] doubleData = new double[input_len];
        for (int i = 0; i < input_len; i++)
            doubleData[i] = input[i];
        // The Butterworth filter runs sample by sample, so its state continues from the previous
        // chunk.
        double[] filtered = new double[doubleData.length];
        for (int i = 0; i < doubleData.length; i++)
            filtered[i] = bandPass.filter(doubleData[i]);

        // prepend the samples left over from the previous call
        double[] withCarry;
        if (carryLength > 0) {
            withCarry = new double[input_len + carryLength];
            System.arraycopy(carry, 0, withCarry, 0, carryLength);
            System.arraycopy(filtered, 0, withCarry, carryLength, input_len);
        } else {
            withCarry = filtered;
        }
        int totalLength = withCarry.length;

        // keep every second sample (odd indices), halving the sample rate
        double[] d = new double[withCarry.length / 2];
        // Halved sample i is raw index 2i+1; for an odd total length the last raw sample is not
        // used.
        for (int i = 0; i < d.length; i++)
            d[i] = withCarry[2 * i + 1];

        // nSum is the fractional end of the current block, (outIndex+1)*73.5, so blocks alternate
        // between 73 and 74 samples.
        double smallBase = 73.5;//samples of the halved signal per output value
        int outIndex = 0;
        int crossCount = 0;
        double nSum = smallBase;
        double inputCrossPos = -1;
        double firstCross = -1;
        double lastCross = -1;
        boolean hasFirstCross = false;
        double slope;
        // The -1 keeps d[i+1] in range. Example: d.length = 1000 gives outLength = floor(999/73.5)
        // = 13 and processed = ceil(955.5) = 956.
        int outLength = (int)Math.floor((d.length - 1) / smallBase);
        int processed = (int)Math.ceil(outLength * smallBase);
        double[] dataOut = new double[outLength];
        // frequency from the zero-crossing rate at 22050 Hz, offset by 3050 Hz, scaled by 200 Hz per unit
        for (int i = 0; i < processed; i++) {
            int valid = 0;
            // An exact zero counts as a crossing at i; otherwise a sign change between i and i+1
            // does.
            if (d[i] == 0.0) {
                inputCrossPos = i;
                valid = 1;
            } else if (d[i] * d[i + 1] < 0) {
                // linear interpolation of the crossing position
                inputCrossPos = i - d[i] / (d[i + 1] - d[i]);
                valid = 1;
            }
            if (valid == 1) {
                // A crossing inside the block is recorded; if i is the block's last sample, the
                // block's value is emitted and counting restarts.
                if (inputCrossPos < nSum) {
                    if (!hasFirstCross) {
                        firstCross = inputCrossPos;
                        hasFirstCross = true;
                    }
                    lastCross = inputCrossPos;
                    crossCount++;
                    if (i + 1 >= nSum) {
                        if (crossCount >= 2) {
                            // (crossCount-1)/2 cycles span lastCross-firstCross samples at 22050
                            // Hz. Taking every second sample folds 19 kHz to 22050-19000 = 3050
                            // Hz, so the offset maps 19 kHz to 0 and the sign flips because higher
                            // input folds lower. Example: 10 crossings over 30 samples give 3307.5
                            // Hz, then -(3307.5-3050)/200 = -1.2875.
                            slope = 1.0 * (crossCount - 1) / 2.0 / (lastCross - firstCross);
                            slope = -(slope * 22050.0 - 3050.0) / 200.0;
                            dataOut[outIndex] = Math.min(Math.max(slope, clampLow), clampHigh);
                        }
                        else
                            dataOut[outIndex] = clampHigh;
                        outIndex++;
                        nSum = (outIndex + 1) * smallBase;
                        hasFirstCross = false;
                        crossCount = 0;
                    }
                } else if (inputCrossPos == nSum) {
                    // A crossing exactly on the boundary closes this block and also opens the next
                    // one as its first crossing.
                    crossCount++;
                    if (crossCount >= 2) {
                        slope = 1.0 * (crossCount - 1) / 2.0 / (inputCrossPos - firstCross);
                        slope = -(slope * 22050.0 - 3050.0) / 200.0;
                        dataOut[outIndex] = Math.min(Math.max(slope, clampLow), clampHigh);
                    }
                    else {
                        dataOut[outIndex] = clampHigh;
                    }
                    outIndex++;
                    nSum = (outIndex + 1) * smallBase;
                    hasFirstCross = true;
                    firstCross = inputCrossPos;
                    lastCross = inputCrossPos;
                    crossCount = 1;
                } else {
                    // A crossing past the boundary closes this block and starts the next one with
                    // itself.
                    if (crossCount >= 2) {
                        slope = 1.0 * (crossCount - 1) / 2.0 / (lastCross - firstCross);
                        slope = -(slope * 22050.0 - 3050.0) / 200.0;
                        dataOut[outIndex] = Math.min(Math.max(slope, clampLow), clampHigh);
                    }
                    else {
                        dataOut[outIndex] = clampHigh;
                    }
                    outIndex++;
                    nSum = (outIndex + 1) * smallBase;
                    hasFirstCross = true;
                    firstCross = inputCrossPos;
                    lastCross = inputCrossPos;
                    crossCount = 1;
                }
            } else if (i >= nSum - 1.0) {
                // No crossing here but the block end is reached, so the block's value is emitted
                // from the crossings seen so far.
                if (crossCount >= 2) {
                    slope = 1.0 * (crossCount - 1) / 2.0 / (lastCross - firstCross);
                    slope = -(slope * 22050.0 - 3050.0) / 200.0;
                    dataOut[outIndex] = Math.min(Math.max(slope, clampLow), clampHigh);
                }
                else {
                    dataOut[outIndex] = clampHigh;
                }
                outIndex++;
                nSum = (outIndex + 1) * smallBase;
                hasFirstCross = false;
                crossCount = 0;
            }
        }

        // keep the unprocessed tail for the next call
        if (inputCrossPos >= outLength * smallBase) {
            // Raw samples from 2*processed onward are kept so the odd-index pairing continues next
            // call; if the last crossing lies at or past outLength*73.5, one more halved sample
            // (two raw) is kept. Example: 2000 raw samples with processed = 956 carry 2000 - 1912
            // = 88.
            carryLength = totalLength - (processed - 1) * 2;
            System.arraycopy(withCarry, (processed - 1) * 2, carry, 0, carryLength);
        } else {
            carryLength = totalLength - processed * 2;
            System.arraycopy(withCarry, processed * 2, carry, 0, carryLength);
        }
        // The low-pass runs before the dcBlocker on the outLength block values.
        return dcBlocker.filter(lowPass.filter(dataOut));
    }
}
