/*
 * Extends the platform Equalizer to approximate a low-pass filter, a high-pass filter, or both
 * together, by lowering bands. Cutoffs arrive as fractions of the span from the lowest band's
 * start to the highest band's end and are turned into absolute frequencies in milliHertz, the unit
 * of the Equalizer frequency calls. Every cutoff change ends in updateBandLevels, which recomputes
 * all band levels from both cutoffs together. Bands beyond a cutoff go to the minimum level, bands
 * between the cutoffs go to 0 mB, and a band holding a cutoff gets a level scaled by where the
 * cutoff falls inside it.
 */
package com.selnemex.infinitepads;

import android.media.audiofx.Equalizer;

// Objects of this class may be used to highpass-filter, lowpass-filter, or highpass&lowpass both in one fell swoop

public class HighpassLowpassFilter extends Equalizer {
    /**
     * Low-pass cutoff in milliHertz; it must stay above hpCutoffFreq or updateBandLevels mutes
     * every band.
     */
    private int lpCutoffFreq;
    private int hpCutoffFreq;
    
    public HighpassLowpassFilter(int priority, int audioSession, float lpCutoffPercentage, float hpCutoffPercentage) {
        super(priority, audioSession);
        int lowerBound = getBandFreqRange((short) 0)[0];
        int upperBound = getBandFreqRange((short) (getNumberOfBands() - 1))[1];
        int bandwidth = upperBound - lowerBound;
        // The percentage is a fraction, not 0..100: with a span of 30000 to 20000000 mHz and 0.5,
        // the cutoff is 30000 + 0.5 * 19970000 = 10015000 mHz.
        lpCutoffFreq = (int) (lowerBound + (lpCutoffPercentage * bandwidth));
        hpCutoffFreq = (int) (lowerBound + (hpCutoffPercentage * bandwidth));

        // Applied right away so the band levels match the cutoffs as soon as the object is built.
        updateBandLevels();
    }
    
    public void setLpCutoffFreqByPercent(float percent) {
        int lowerBound = getBandFreqRange((short)0)[0];
        int upperBound = getBandFreqRange((short)(getNumberOfBands() - 1))[1];
        int bandwidth = upperBound - lowerBound;
        lpCutoffFreq = (int) (lowerBound + (percent * bandwidth));
        updateBandLevels();
    }
    
    public void setHpCutoffFreqByPercent(float percent) {
        int lowerBound = getBandFreqRange((short)0)[0];
        int upperBound = getBandFreqRange((short)(getNumberOfBands() - 1))[1];
        int bandwidth = upperBound - lowerBound;
        hpCutoffFreq = (int) (lowerBound + (percent * bandwidth));
        updateBandLevels();
    }

    @Override
    public String toString() {
        return "lpCutoffFreq: " + lpCutoffFreq + "\tlpBand: " + getBand(lpCutoffFreq) + "\n"
                        + "hpCutoffFreq: " + hpCutoffFreq + "\thpBand: " + getBand(hpCutoffFreq) + "\n"
                        + "Band levels: " + getBandLevelsString();
    }

    /**
     * Sets the level of every band from both cutoffs; the band levels depend on both, so each
     * setter calls this instead of updating only one side.
     */
    private void updateBandLevels() {
        short nBands = getNumberOfBands();
        short[] bandLevelRange = getBandLevelRange();
        short min = bandLevelRange[0];

        // If cutoff filters are canceling each other
        if (lpCutoffFreq <= hpCutoffFreq) {
            for (short i = 0; i < nBands; i++) {
                setBandLevel(i, min);
            }
        }
        else {
            // Determine how many millibels for bands that cutoff frequencies are currently inside
            // Low pass filter
            short lpBand = getBand(lpCutoffFreq);
            int lpBandFreqStart = getBandFreqRange(lpBand)[0];
            int lpBandFreqEnd = getBandFreqRange(lpBand)[1];
            // Fraction of the low-pass band that lies below the cutoff: for a band from 1000000 to
            // 2000000 mHz and a cutoff of 1250000, this is 0.25.
            float lpInputPercentInThisBand = (float)(lpCutoffFreq - lpBandFreqStart) / (lpBandFreqEnd - lpBandFreqStart);
            // Levels only range from min up to 0 mB, so the filter only cuts and never boosts.
            float rangeSize = 0 - min;
            // With min = -1500 and 0.25, the level is -1500 + 0.25 * 1500 = -1125 mB.
            short lpBandLevelMillibels = (short) (min + (lpInputPercentInThisBand * rangeSize));
            // High pass filter
            short hpBand = getBand(hpCutoffFreq);
            int hpBandFreqStart = getBandFreqRange(hpBand)[0];
            int hpBandFreqEnd = getBandFreqRange(hpBand)[1];
            float hpInputPercentInThisBand = (float)(hpCutoffFreq - hpBandFreqStart) / (hpBandFreqEnd - hpBandFreqStart);
            // Inverted for high-pass, since more of the band above the cutoff should pass: 0.25
            // gives -1500 + 0.75 * 1500 = -375 mB.
            short hpBandLevelMillibels = (short) (min + ((1 - hpInputPercentInThisBand) * rangeSize));

            // Set bands for low pass filter
            for (int i = lpBand + 1; i < nBands; i++) {
                setBandLevel((short)i, min);
            }

            // Set bands for high pass filter
            for (int i = 0; i < hpBand; i++) {
                setBandLevel((short)i, min);
            }

            // Set bands for no filter
            for (int i = hpBand + 1; i < lpBand; i++) {
                setBandLevel((short)i, (short)0);
            }

            // Set bands for both filters
            if (lpBand == hpBand) {
                // With both cutoffs in one band, the two partial cuts are summed: -1125 + -375 =
                // -1500 mB.
                setBandLevel(lpBand, (short)(lpBandLevelMillibels + hpBandLevelMillibels));
            }
            else {
                setBandLevel(lpBand, lpBandLevelMillibels);
                setBandLevel(hpBand, hpBandLevelMillibels);
            }
        }
    }

    /**
     * Formats the current levels as "[l0, l1, ...]" for toString.
     */
    private String getBandLevelsString() {
        String ret = "[";
        short nBands = getNumberOfBands();
        for (short i = 0; i < nBands; i++) {
            ret += getBandLevel(i);
            if (i < nBands - 1) {
                ret += ", ";
            }
            else { // last
                ret += "]";
            }
        }
        return ret;
    }
}
