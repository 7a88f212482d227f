package com.selnemex.infinitepads;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.selnemex.infinitepads.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Streams one AudioTrack of 16-bit interleaved stereo at 44100 Hz. A background thread mixes the
 * active Voices, filters the mix and writes it to the track. Starting a new patch sets every
 * existing voice to shut down, so the old sound fades out while the new one fades in.
 */
public class PlayerManager {

    public static final float MAX_CROSSFADE_DURATION = 10f;	// seconds
    private Context mContext;
    /**
     * Interleaved stereo, so each cycle holds 512 frames per channel, about 11.6 ms of audio at
     * 44100 Hz.
     */
    private final int NUM_SHORTS_PROCESSED_PER_CYCLE = 1024;
    final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
    final int SAMPLE_RATE = 44100;
    final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_STEREO;
    final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    final int MODE = AudioTrack.MODE_STREAM;
    private int mMinBufferSizeInBytes;
    private AudioTrack mTrack;
    private float mTrackVol;
    private RBJFilter mHighpassFilter;
    private RBJFilter mLowpassFilter;
    /**
     * Single-slot handoff to the streaming thread. A second start() before the thread takes the
     * slot replaces the earlier voice, which never plays.
     */
    private Voice mToAdd;
    private final Object mToAddMutex;
    /**
     * Voices whose fade has reached zero. They are removed at the top of the next cycle, because
     * removing from the voice list while iterating it would throw ConcurrentModificationException.
     */
    private List<Voice> mToRemove;
    private final Object mToRemoveMutex;
    private float mCrossfadeDuration;
    private boolean mIsPaused;
    /**
     * Volatile because it is written by callers and read by the streaming thread on every cycle.
     * FLAG_INIT keeps running, FLAG_BEGIN_FADE_OUT fades all voices out, and FLAG_STOP_IMMEDIATELY
     * exits the loop without a fade.
     */
    private volatile int mStopFlag;
    private final int FLAG_INIT = -1;
    private final int FLAG_BEGIN_FADE_OUT = 0;
    private final int FLAG_STOP_IMMEDIATELY = 1;
    private Thread mThread;
    private final Object mThreadMutex;
    private Runnable mStreamVoicesRunnable = new Runnable() {
        @Override
        public void run() {
            setAudioState(AUDIOSTATE_PLAYING);

            // Populate voices with mToAdd
            List<Voice> voices = new ArrayList<>();
            synchronized (mToAddMutex) {
                if (mToAdd != null) {
                    voices.add(mToAdd);
                    mToAdd = null;
                }
            }

            // Initialize variables for measuring the amount of time it takes to process audio
            long cycleStartTime, elapsedTimeSinceLastCycle;
            cycleStartTime = SystemClock.uptimeMillis();

            /* Here's the main loop. For each iteration:
                	- elapsedTimeSinceLastCycle = ms since last cycle
                	- voices = mToAdd + voices - mToRemove
                	- for each Voice in voices:
                		- samples = the next (NUM_SHORTS_PROCESSED_PER_CYCLE) samples from the Voice
                		- samples = adjust samples to crossfade or smooth break depending on the voice's state
                	- process the total sample buffer (the sum of the samples[] buffers from each voice) with the filters
                	- write the filtered sample buffer to mTrack
                Once there are no more Voices in voices, stop. */
            while (mStopFlag != FLAG_STOP_IMMEDIATELY) {
                // voices = mToAdd + voices - mToRemove
                synchronized (mToRemoveMutex) {
                    for (Voice v : mToRemove) {
                        voices.remove(v);
                    }
                    mToRemove.clear();
                }
                synchronized (mToAddMutex) {
                    if (mToAdd != null) {
                        // Set all existing Voices in voices to be shutting down
                        for (Voice v : voices) {
                            // Only the newest voice is ever left fading in or at normal volume.
                            v.setState(Voice.STATE_FADING_OUT);
                        }
                        // Add the new Voice to voices
                        voices.add(mToAdd);
                        mToAdd = null;
                    }
                }
                // Stop function if voices is empty!
                // The check holds mThreadMutex, so a start() either hands this thread its voice or
                // finds mThread null and starts a new thread.
                synchronized (mThreadMutex) {
                    if (voices.isEmpty() && mToAdd == null) {
                        // The thread ends here once every voice has faded out. start() creates a
                        // new thread the next time.
                        mThread = null;
                        break;
                    }
                }

                // If we should begin the fade out, then tell and begin fading all Voices
                if (mStopFlag == FLAG_BEGIN_FADE_OUT) {
                    // This runs on every cycle while the flag stays set, so listeners receive
                    // NOT_PLAYING once per cycle until the voices are gone. The flag is read again
                    // under the state lock, so a start() in between keeps its PLAYING state.
                    synchronized (mAudioStateMutex) {
                        if (mStopFlag == FLAG_BEGIN_FADE_OUT) setAudioState(AUDIOSTATE_NOT_PLAYING);
                    }
                    for (Voice voice : voices) {
                        voice.setState(Voice.STATE_FADING_OUT);
                    }
                }

                // Measure how many ms it takes to process the audio
                // (We can use this to adjust how much we modulate volume)
                long prevTime = cycleStartTime;
                cycleStartTime = SystemClock.uptimeMillis();
                // Fades step by wall time, not by cycle count. MODE_STREAM writes block, so a
                // cycle lasts roughly as long as one buffer takes to play.
                elapsedTimeSinceLastCycle = cycleStartTime - prevTime;

				// Pre-declare data throughout loop
				short[] buffer = new short[NUM_SHORTS_PROCESSED_PER_CYCLE];
				short[] samples;
				int voiceState;
                float volDecrement;
                float volIncrement;
                float newVol;

                // Obtain and process data for each voice
                for (Voice voice : voices) {
					// Pre-calculate data
					samples = voice.getData(voice.getOffset(), NUM_SHORTS_PROCESSED_PER_CYCLE);
                	   // A null result means the voice couldn't supply samples this cycle.
                	if (samples == null) {
                		continue;	// can't do anything with this voice.
                	}

					// Modulate samples based on voice state
					voiceState = voice.getState();
                    switch(voiceState) {
                        case Voice.STATE_FADING_IN:
                            // This is a rate per second, divided by 1000 for ms. With 5 s of
                            // crossfade and a track volume of 1, the rate is 0.2/s, so an 11 ms
                            // cycle adds 0.0022. A zero duration makes the fade finish in a single
                            // cycle.
                            volIncrement = (mCrossfadeDuration > 0)
                                    ? mTrackVol / mCrossfadeDuration : Float.MAX_VALUE;
                            newVol = voice.getVolume() + volIncrement / 1000 * elapsedTimeSinceLastCycle;
                            if (newVol >= 1) {
                                voice.setState(Voice.STATE_NOT_FADING);
                                newVol = 1;
                            }
                            voice.setVolume(newVol);
                            // Apply modulated volume when adding voice-buffer (samples) to main buffer (buffer)
                            for (int i = 0; i < NUM_SHORTS_PROCESSED_PER_CYCLE; i++) {
                                // The compound assignment narrows back to short. The product
                                // truncates toward zero, and a sum beyond the 16-bit range wraps
                                // instead of clamping.
                                buffer[i] += samples[i] * newVol;
                            }
                            break;

                        case Voice.STATE_NOT_FADING:
                            // Add voice-buffer (samples) to main buffer (buffer)
                            for (int i = 0; i < NUM_SHORTS_PROCESSED_PER_CYCLE; i++) {
                                buffer[i] += samples[i];
                            }
                            break;

                        case Voice.STATE_FADING_OUT:
                            volDecrement = (mCrossfadeDuration > 0)
                                    ? mTrackVol / mCrossfadeDuration : Float.MAX_VALUE;
                            newVol = voice.getVolume() - volDecrement / 1000 * elapsedTimeSinceLastCycle;
                            if (newVol <= 0) {
                                synchronized (mToRemoveMutex) {
                                    mToRemove.add(voice);
                                }
                                // This continue applies to the for loop, so the voice adds nothing
                                // to this cycle's mix.
                                continue;
                            }
                            voice.setVolume(newVol);
                            // Apply modulated volume when adding voice-buffer (samples) to main buffer (buffer)
                            for (int i = 0; i < NUM_SHORTS_PROCESSED_PER_CYCLE; i++) {
                                buffer[i] += samples[i] * newVol;
                            }
                            break;

                        default:
                            break;
                    }
                }

				// Here we must use floats for pre-filtering
				float[] flAudio = Util.shortToFloat(buffer);
				// Deinterleave
				float[][] flChannels = Util.deinterleave(flAudio, 2);
				// Process
				mHighpassFilter.process(flChannels);
				// The highpass runs first, then the lowpass. Both keep per-channel state across
				// cycles, so they must see the same channel order every time.
				mLowpassFilter.process(flChannels);
				// Re-interleave, and convert to short[] audio
				buffer = Util.floatToShort(Util.interleave(flChannels));

				// Plop into mTrack
                mTrack.write(buffer, 0, buffer.length);
				// play() is deferred until data is queued. Only release() resets mHasPlayed, so
				// other later threads write without calling play() again.
				if (!mHasPlayed) {
					mTrack.play();
					mHasPlayed = true;
				}
            }
        }
    };

    private boolean mHasPlayed;

    // Functionality to send state states to external listeners
    public static final int AUDIOSTATE_PLAYING = 0;
    public static final int AUDIOSTATE_NOT_PLAYING = 1;
    public static final int RESULT_PATCH_STARTED = 0;
    public static final int RESULT_PATCH_STOPPED = 1;
    private int mAudioState = AUDIOSTATE_NOT_PLAYING;
    private final Object mAudioStateMutex = new Object();

    public interface OnAudioStateChangedListener {
        void onAudioStateChanged(int newState);
    }
    /**
     * Listeners are called while mAudioStateMutex is held, on whichever thread changes the state,
     * including the streaming thread.
     */
    private List<OnAudioStateChangedListener> mOnAudioStateChangedListeners = new CopyOnWriteArrayList<>();

    public void addOnAudioStateChangedListener(OnAudioStateChangedListener listener) {
        mOnAudioStateChangedListeners.add(listener);
    }
    public void removeOnAudioStateChangedListener(OnAudioStateChangedListener listener) {
        mOnAudioStateChangedListeners.remove(listener);
    }

    public PlayerManager(Context context) {
        this.mContext = context;
        mMinBufferSizeInBytes = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        mTrack = new AudioTrack(STREAM_TYPE, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, mMinBufferSizeInBytes, MODE);
        mTrackVol = 1;
        mHighpassFilter = new RBJFilter(RBJFilter.FilterType.Highpass, SAMPLE_RATE, 2, 0);
        mLowpassFilter = new RBJFilter (RBJFilter.FilterType.Lowpass, SAMPLE_RATE, 2, 0);
        mToAdd = null;
        mToRemove = new ArrayList<>();
        mAudioState = AUDIOSTATE_NOT_PLAYING;
        mIsPaused = false;
        mToAddMutex = new Object();
        mToRemoveMutex = new Object();
        mThreadMutex = new Object();
        mThread = null;
        mHasPlayed = false;
        mStopFlag = FLAG_INIT;

        // Default crossfade duration; replaced by the preferences value below
        mCrossfadeDuration = 0f;

        // Update member variables using preferences values
        updateValuesFromPreferences();
    }

    public Uri getCurrentPatchUri() {
        return mCurrentPatchUri;
    }

    private Uri mCurrentPatchUri;




    /**
     * This toggles only when the same URI is already playing. Any other URI, or no current URI,
     * starts that patch and crossfades over whatever is playing.
     */
    public int startOrStopPatch(Uri patchUri) {
        if (mAudioState == AUDIOSTATE_PLAYING) {
            if (mCurrentPatchUri != null) {
                if (mCurrentPatchUri.equals(patchUri)) {
                    stop();
                    return RESULT_PATCH_STOPPED;
                }
            }
        }

        start(patchUri);
        return RESULT_PATCH_STARTED;
    }

    /**
     * A fraction from 0 to 1 maps to 0 to 10 s, so 0.5 gives 5 s. At 0, start() begins voices at
     * full volume with no fade-in.
     */
    public void setCrossfadeByPercent(float crossfadePercent) {
        mCrossfadeDuration = crossfadePercent * MAX_CROSSFADE_DURATION;
    }

    public void setHighpassCutoffFrequency(int cutoffFreq) {
        mHighpassFilter.setCutoffFreq(cutoffFreq);
    }

    public void setLowpassCutoffFrequency(int cutoffFreq) {
        mLowpassFilter.setCutoffFreq(cutoffFreq);
    }

    /**
     * This exits the streaming loop on its next check without fading, stops the track and waits for
     * the thread to end. The track is kept, so a later start() plays again.
     */
    public void release() {
        mStopFlag = FLAG_STOP_IMMEDIATELY;
        setAudioState(AUDIOSTATE_NOT_PLAYING);
        // Stopping first also ends a write that waits on a paused track.
        mTrack.stop();
        Thread thread;
        synchronized (mThreadMutex) {
            thread = mThread;
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mHasPlayed = false;
    }

    public void pause() {
        if (mIsPaused) {
            return;
        }
        mTrack.pause();
        mIsPaused = true;
    }

    public void resume() {
        if (mIsPaused) {
            mTrack.play();
            mIsPaused = false;
        }
    }

    /* Audio Focus
       ========== */
    public void duckAudio() {
        float duckVolume = 0.1f;	// 1.0 is standard volume
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTrack.setVolume(duckVolume);
        } else {
            mTrack.setStereoVolume(duckVolume, duckVolume);
        }
    }
    /**
     * Undoes duckAudio() by restoring mTrackVol.
     */
    public void audioFocus_Gain() {
        // If we had previously paused, then resume playback
        if (mIsPaused) {
            resume();
        }
        // Otherwise our audio was just ducked
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mTrack.setVolume(mTrackVol);
            } else {
                mTrack.setStereoVolume(mTrackVol, mTrackVol);
            }
        }
    }


    // PRIVATE
    // =======

    private void start(Uri patchUri) {
        // Reset stop flag
        mStopFlag = FLAG_INIT;
		// Resetting the flag stops further fade-out marking. Voices that are already shutting down
		// keep fading while the new one is added.
		setAudioState(AUDIOSTATE_PLAYING);

		// Acquire volume value from crossfade preference
        mCurrentPatchUri = patchUri;
        int initialState = Voice.STATE_NOT_FADING;
        float volume = 1f;
        if (mCrossfadeDuration != 0f) {
            // If there's a nonzero crossfade duration, then the volume must start from 0
            // so that it may increase, crossfading in the new voice.
            volume = 0f;
            initialState = Voice.STATE_FADING_IN;
        }

        // Create Voice
        Voice voice = new Voice(mContext, patchUri, volume, initialState);

        // Add voice to mToAdd to be acquired by mThread
        synchronized (mToAddMutex) {
            mToAdd = voice;
        }

        // Start thread to actually manage synth
        synchronized (mThreadMutex) {
            // Only one streaming thread is used. If the loop is still running, it picks up mToAdd
            // on its own.
            if (mThread == null || !mThread.isAlive()) {
                mThread = new Thread(mStreamVoicesRunnable);
                mThread.start();
            }
        }
    }

    private void stop() {
        mStopFlag = FLAG_BEGIN_FADE_OUT;
    }

    private void setAudioState(int newState) {
        synchronized (mAudioStateMutex) {
			mAudioState = newState;
	        if (mAudioState == AUDIOSTATE_NOT_PLAYING) {
		        // Clearing the URI means startOrStopPatch treats the next request as a start.
		        mCurrentPatchUri = null;
	        }

            // Send message to all listeners
            for (OnAudioStateChangedListener listener : mOnAudioStateChangedListeners) {
                listener.onAudioStateChanged(mAudioState);
            }
        }
    }

    private void updateValuesFromPreferences() {
        // With no stored values, the crossfade becomes 5 s.
        SharedPreferences prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        float crossfadePercent = prefs.getFloat(SoundEditorFragment.PREF_KEY_CROSSFADE_PERCENT, SoundEditorFragment.DEFAULT_PERCENT_CROSSFADE);
        float highpassCutoffPercent = prefs.getFloat(SoundEditorFragment.PREF_KEY_HP_CUTOFF_PERCENT, SoundEditorFragment.DEFAULT_PERCENT_HP_CUTOFF);
        float lowpassCutoffPercent = prefs.getFloat(SoundEditorFragment.PREF_KEY_LP_CUTOFF_PERCENT, SoundEditorFragment.DEFAULT_PERCENT_LP_CUTOFF);

        setCrossfadeByPercent(crossfadePercent);
        setHighpassCutoffFrequency( Util.percentToFreq(highpassCutoffPercent) );
        setLowpassCutoffFrequency( Util.percentToFreq(lowpassCutoffPercent) );
    }
}
