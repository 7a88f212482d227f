package com.selnemex.infinitepads;

import android.util.Log;

// Generic 2nd-order RBJ filter

public class RBJFilter {

	/**
	 * This value is close to 1/sqrt(2), the maximally flat Butterworth Q.
	 */
	private static final float RESONANCE = 0.71f;
	private FilterType mType;
	private int mSampleRate, mNumChannels;
	private int mCutoffFreq;
	/**
	 * Each channel has its own coefficients and memory. Every channel gets the same values, but
	 * history is never shared between channels.
	 */
	private double[] b0, b1, b2, a0, a1, a2;
	private double[] xMem1, xMem2, yMem1, yMem2; // Memory repository for the previous input/output samples:

	public enum FilterType {
		Highpass,
		Lowpass,
	};

	// Ctor.
	public RBJFilter(FilterType type, int sampleRate, int numChannels, int cutoffFreq) {
		mType = type;
		mSampleRate = sampleRate;
		mNumChannels = numChannels;
		// Create and prepare coefficient and memory arrays
		b0 = new double[mNumChannels];
		b1 = new double[mNumChannels];
		b2 = new double[mNumChannels];
		a0 = new double[mNumChannels];
		a1 = new double[mNumChannels];
		a2 = new double[mNumChannels];
		xMem1 = new double[mNumChannels];
		xMem2 = new double[mNumChannels];
		yMem1 = new double[mNumChannels];
		yMem2 = new double[mNumChannels];

		setCutoffFreq(cutoffFreq);
	}

	public void setCutoffFreq(int cutoffFreq) {
		// Locks on this, as process() does, so a cutoff change from another thread never lands in
		// the middle of a block.
		synchronized (this) {
			mCutoffFreq = cutoffFreq;

			// intermediate vars
			double w0,
					alpha,	// calculated from intermediate vars, used to make coefficients
					cosw0;	// a handy intermediate var

			// intermediate calcs
			w0 = (double) mCutoffFreq / (double) mSampleRate * 2d * Math.PI;
			cosw0 = Math.cos(w0);
			alpha = Math.sin(w0) / (2d * RESONANCE);
			
			/* coefficients
				The input is x[], the output is y[]. At any sample time n:
				
				y[n] =   (b0/a0)*x[n] + (b1/a0)*x[n-1] + (b2/a0)*x[n-2]
							 		  - (a1/a0)*y[n-1] - (a2/a0)*y[n-2]	
			 */
			switch (mType) {
				case Highpass:
					for (int i = 0; i < mNumChannels; i++) {
						b0[i] = (1d + cosw0) / 2d;
						b1[i] = -(1d + cosw0);
						b2[i] = b0[i];
						a0[i] = 1d + alpha;
						a1[i] = -2d * cosw0;
						a2[i] = 1d - alpha;
					}
					break;
				case Lowpass:
					for (int i = 0; i < mNumChannels; i++) {
						b0[i] = (1d - cosw0) / 2d;
						b1[i] = (1d - cosw0);
						b2[i] = b0[i];
						a0[i] = 1d + alpha;
						a1[i] = -2d * cosw0;
						a2[i] = 1d - alpha;
					}
					break;
				default:
					break;
			}
			// a0 has a gain effect that we don't want. Normalize it:
			for (int i = 0; i < mNumChannels; i++) {
				b0[i] /= a0[i];
				b1[i] /= a0[i];
				b2[i] /= a0[i];
				a1[i] /= a0[i];
				a2[i] /= a0[i];
			}
		}
	}

	public void reset() {
		// Clear (or re-clear) the filter's memory
		for (int i = 0; i < mNumChannels; i++) {
			xMem1[i] = 0;
			xMem2[i] = 0;
			yMem1[i] = 0;
			yMem2[i] = 0;
		}
	}
	
	// Provide samples in a param of type float[channel_index][sample_index]
	public void process(float[][] samplesPerChannel) {
		synchronized (this) {
			// Make sure the caller didn't screw up.
			if (samplesPerChannel.length != mNumChannels) {
				Log.e("RBJFilter", "AudioFilter.process(float[][]): wrong number of channels");
				// The block is returned unfiltered.
				return;
			}

			// Loop through each channel, processing each channel's samples:
			for (int c = 0; c < mNumChannels; c++) {
				// Loop through the samples as well, processing each sample:
				for (int s = 0; s < samplesPerChannel[0].length; s++) {
					double output = b0[c] * (double)samplesPerChannel[c][s]
							+ b1[c] * xMem1[c] + b2[c] * xMem2[c]
							- a1[c] * yMem1[c] - a2[c] * yMem2[c];

					// Put a cap on denormals:
					if (isDenormal(output))
						output = 0d;

					// Now be a good person and update memory 'registers':
					xMem2[c] = xMem1[c];
					// The memory must be updated after output is computed, because the formula
					// reads the previous two values.
					xMem1[c] = (double)samplesPerChannel[c][s];
					yMem2[c] = yMem1[c];
					// A zeroed output also enters the feedback memory, so decaying tails stop at
					// zero.
					yMem1[c] = output;

					samplesPerChannel[c][s] = (float)output;
				}
			}
		}
	}

	// This prevents denormal difficulties:
	private boolean isDenormal(double value) {
		// About 1/65535, roughly 16-bit audio's resolution
		if (Math.abs(value) < 1.5259021896696422e-05)
			return true;
		else 
			return false;
	}
}
