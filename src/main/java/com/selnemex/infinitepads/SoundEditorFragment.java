/*
 * Shows three seek bars for crossfade, high-pass cutoff and low-pass cutoff, restored from the
 * "prefs" SharedPreferences as fractions of each bar's maximum. While a bar moves, one shared
 * listener turns its progress into a fraction, sends it to the PlaybackService taken from the
 * activity-scoped PlaybackServiceViewModel, and updates the matching label. When the touch ends,
 * the fraction is saved. An unlock overlay covers the controls unless MainActivity reports one of
 * two products as purchased. The overlay is re-checked when the view is created and on each
 * product-state callback, and tapping the unlock text passes a purchase request to the registered
 * listener.
 */
package com.selnemex.infinitepads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.selnemex.infinitepads.interfaces.OnProductStateChangedListener;
import com.selnemex.infinitepads.interfaces.OnPurchaseActionListener;
import com.selnemex.infinitepads.services.PlaybackService;
import com.selnemex.infinitepads.utils.Util;
import com.selnemex.infinitepads.viewmodels.PlaybackServiceViewModel;

public class SoundEditorFragment extends Fragment implements OnProductStateChangedListener {

    //region - constants
    public static final String PREF_KEY_CROSSFADE_PERCENT = "crossfade_percent";
    /**
     * The stored values and these defaults are fractions from 0 to 1 of a seek bar's maximum, so
     * 0.5 puts a bar at its midpoint.
     */
    public static final float DEFAULT_PERCENT_CROSSFADE = 0.5f;
    public static final String PREF_KEY_HP_CUTOFF_PERCENT = "hp_cutoff_percent";
    public static final float DEFAULT_PERCENT_HP_CUTOFF = 0.0f;
    public static final String PREF_KEY_LP_CUTOFF_PERCENT = "lp_cutoff_percent";
    public static final float DEFAULT_PERCENT_LP_CUTOFF = 0.5f;
    //endregion - constants

    private OnPurchaseActionListener mOnPurchaseActionListener;

    /**
     * This is set by the ViewModel observer and is null until a service is delivered. While it is
     * null, the seek bar listener ignores progress changes.
     */
    private PlaybackService mPlaybackService;

    private SeekBar mSbCrossfade;
    private TextView mTvCrossfadeValue;
    private SeekBar mSbHighpassCutoff;
    private TextView mTvHighpassValue;
    private SeekBar mSbLowpassCutoff;
    private TextView mTvLowpassValue;
    private View mUnlockOverlay;
    private TextView mTvUnlock;

    /**
     * The listener may stay null, and the unlock click checks for that. onDestroy clears it.
     */
    public void setOnPurchaseActionListener(OnPurchaseActionListener listener) {
        mOnPurchaseActionListener = listener;
    }

    // region - Fragment lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d("PadsFilter", "SoundEditorFragment onCreate(): started");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_sound_editor, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Find view references.
        mTvCrossfadeValue = view.findViewById(R.id.fragment_sound_editor_tv_crossfade_value);
        mTvHighpassValue = view.findViewById(R.id.fragment_sound_editor_tv_highpass_value);
        mTvLowpassValue = view.findViewById(R.id.fragment_sound_editor_tv_lowpass_value);
        mSbCrossfade = view.findViewById(R.id.fragment_sound_editor_sb_crossfade);
        mSbHighpassCutoff = view.findViewById(R.id.fragment_sound_editor_sb_highpass_cutoff);
        mSbLowpassCutoff = view.findViewById(R.id.fragment_sound_editor_sb_lowpass_cutoff);
        mUnlockOverlay = view.findViewById(R.id.fragment_sound_editor_v_unlock_overlay);
        mTvUnlock = view.findViewById(R.id.fragment_sound_editor_tv_unlock);

        // Initialize crossfade and filter controls with their saved values.
        SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        float crossfadePercent = prefs.getFloat(PREF_KEY_CROSSFADE_PERCENT, DEFAULT_PERCENT_CROSSFADE);
        float highpassCutoffPercent = prefs.getFloat(PREF_KEY_HP_CUTOFF_PERCENT, DEFAULT_PERCENT_HP_CUTOFF);
        float lowpassCutoffPercent = prefs.getFloat(PREF_KEY_LP_CUTOFF_PERCENT, DEFAULT_PERCENT_LP_CUTOFF);
        // The cast truncates, so a bar with max 100 and a saved value of 0.337 restores to 33.
        // These calls run before the change listeners are attached, so restoring does not push
        // values to the service or write them back.
        mSbCrossfade.setProgress((int) (mSbCrossfade.getMax() * crossfadePercent));
        mSbHighpassCutoff.setProgress((int) (mSbHighpassCutoff.getMax() * highpassCutoffPercent));
        mSbLowpassCutoff.setProgress((int) (mSbLowpassCutoff.getMax() * lowpassCutoffPercent));
        // The crossfade label receives the fraction times the 10 s maximum, so 0.5 is passed as 5.0.
        mTvCrossfadeValue.setText(getString(R.string.sound_editor_crossfade_value, crossfadePercent * PlayerManager.MAX_CROSSFADE_DURATION));
        // Each filter label shows the frequency that Util.percentToFreq derives from the stored
        // fraction, which is the same conversion the listener uses on drags.
        mTvHighpassValue.setText(getString(R.string.sound_editor_highpass_value, Util.percentToFreq(highpassCutoffPercent)));
        mTvLowpassValue.setText(getString(R.string.sound_editor_lowpass_value, Util.percentToFreq(lowpassCutoffPercent)));

        // Register callbacks to keep the PlaybackService in-sync.

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).addOnProductStateChangedListener(this);
        }
        // The ViewModel is scoped to the activity, so this fragment sees the same service
        // reference as the activity. The fragment is the lifecycle owner, so updates stop after it
        // is destroyed.
        new ViewModelProvider(requireActivity()).get(PlaybackServiceViewModel.class).getService().observe(
                this, new Observer<PlaybackService>() {
                    @Override
                    public void onChanged(PlaybackService service) {
                        if (service != null) {
                            mPlaybackService = service;
                        } else {
                            mPlaybackService = null;
                        }
                    }
                }
        );

        // SeekBar listeners.
        mSbCrossfade.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        // All three bars share one listener, which tells them apart by view id.
        mSbHighpassCutoff.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSbLowpassCutoff.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        mTvUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnPurchaseActionListener != null) {
                    // This requests the sound-editor product only, although updateLockoutOverlay
                    // also accepts the pro product.
                    mOnPurchaseActionListener.onPurchaseAction("com.selnemex.infinitepads.sound_editor_envelope_and_filter");
                }
            }
        });


        // Update views.
        updateLockoutOverlay();
    }

    /**
     * This undoes the product-state registration made in onViewCreated and drops the purchase
     * listener, so the activity holds no reference to this fragment afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mOnPurchaseActionListener = null;
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).removeOnProductStateChangedListener(this);
        }
    }

    // endregion - Fragment lifecycle

    // region - OnProductStateChangedListener

    @Override
    public void onProductPurchased(String sku) {
        // The sku is ignored. Every product event re-checks both unlocking products.
        updateLockoutOverlay();
    }

    @Override
    public void onProductConsumed(String sku) {
        updateLockoutOverlay();
    }

    @Override
    public void onPurchasesRestored() {
        updateLockoutOverlay();
    }

    // endregion - OnProductStateChangedListener

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Without a service, a drag changes neither the sound nor the label, but
            // onStopTrackingTouch still saves the new position.
            if (mPlaybackService == null) {
                return;
            }

            // For example, progress 25 of max 100 gives 0.25. Crossfade then sends 0.25 to the
            // service, and its label shows 0.25 times the maximum duration.
            float percent = (float) progress / seekBar.getMax();

            // Crossfade is sent as a fraction, while both filters are first converted to a
            // frequency, which is sent and displayed.
            if (seekBar.getId() == R.id.fragment_sound_editor_sb_crossfade) {
                mPlaybackService.setCrossfadeByPercent(percent);
                mTvCrossfadeValue.setText(getString(R.string.sound_editor_crossfade_value, percent * PlayerManager.MAX_CROSSFADE_DURATION));
            }
            else if (seekBar.getId() == R.id.fragment_sound_editor_sb_highpass_cutoff) {
                int freq = Util.percentToFreq(percent);
                mPlaybackService.setHighpassCutoffFrequency(freq);
                mTvHighpassValue.setText(getString(R.string.sound_editor_highpass_value, freq));
            }
            else if (seekBar.getId() == R.id.fragment_sound_editor_sb_lowpass_cutoff) {
                int freq = Util.percentToFreq(percent);
                mPlaybackService.setLowpassCutoffFrequency(freq);
                mTvLowpassValue.setText(getString(R.string.sound_editor_lowpass_value, freq));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { /*do nothing*/ }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The key stays null for any bar id not listed, and then nothing is saved.
            String prefKey = null;
            // Saving only when a touch ends avoids a preference write on every progress step. It
            // also means programmatic setProgress calls never write here.
            switch (seekBar.getId()) {
                case R.id.fragment_sound_editor_sb_crossfade:
                    prefKey = PREF_KEY_CROSSFADE_PERCENT;
                    break;
                case R.id.fragment_sound_editor_sb_highpass_cutoff:
                    prefKey = PREF_KEY_HP_CUTOFF_PERCENT;
                    break;
                case R.id.fragment_sound_editor_sb_lowpass_cutoff:
                    prefKey = PREF_KEY_LP_CUTOFF_PERCENT;
                    break;
            }
            if (prefKey != null) {
                SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The fraction is recomputed from the final progress, in the same form
                // onViewCreated reads back.
                editor.putFloat(prefKey, (float) seekBar.getProgress() / seekBar.getMax());
                // apply commits to memory at once and writes to disk in the background without
                // blocking the UI thread.
                editor.apply();
            }
        }
    };

    /**
     * The overlay and unlock text are shown when there is no activity or neither product is
     * purchased, and are hidden with GONE otherwise.
     */
    private void updateLockoutOverlay() {

        int visibility;
        MainActivity mainActivity = (MainActivity) getActivity();

        // Either the sound-editor product or the pro product unlocks the controls. A detached
        // fragment (null activity) stays locked.
        if (mainActivity == null || (
                !mainActivity.isPurchased("com.selnemex.infinitepads.sound_editor_envelope_and_filter")
                        && !mainActivity.isPurchased("com.selnemex.infinitepads.pro"))) {

            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        // The overlay and its unlock text always share one visibility, so the prompt never appears
        // without the cover.
        mUnlockOverlay.setVisibility(visibility);
        mTvUnlock.setVisibility(visibility);
    }

}
