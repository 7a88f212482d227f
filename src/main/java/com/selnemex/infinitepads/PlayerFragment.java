package com.selnemex.infinitepads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.selnemex.infinitepads.services.PlaybackService;
import com.selnemex.infinitepads.utils.AnimatorHelper;
import com.selnemex.infinitepads.viewmodels.PlaybackServiceViewModel;
import com.selnemex.infinitepads.views.TutorialBubble;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the fragment where the buttons are and the user can play patches.
 */
public class PlayerFragment extends Fragment implements PatchBrowserFragment.PatchBrowserListener
{
    // Widgets
    private ImageButton volumeButton;
    private ImageButton soundEditorButton;
    private Keybutton[] keyButtons;
    private ImageButton prevPatchButton;
    private ImageButton nextPatchButton;
    private TextView patchTextView;
    private ImageButton ibNavDrawer;
    private View mBgOverlay;
    /**
     * Milliseconds: the background overlay fades over 3 seconds in either direction.
     */
    private static final long BG_OVERLAY_FADE_DURATION = 3000;
    // Properties
    private PlaybackServiceViewModel mServiceViewModel;
    /**
     * Null until the view model delivers a service, and set back to null when it delivers null.
     */
    private PlaybackService mPlaybackService;
    // Sound Editor
    private View mSoundEditorScrim;
    private FrameLayout mSoundEditorContainer;
    private SoundEditorFragment mSoundEditorFragment;
    /**
     * True from the start of the show animations until hideSoundEditor is called, not until the
     * editor is fully hidden.
     */
    private boolean mIsSoundEditorShowing = false;
    // Patch Browser
    private View mPatchBrowserScrim;
    private FrameLayout mPatchBrowserContainer;
    private PatchBrowserFragment mPatchBrowserFragment;
    /**
     * Same meaning as mIsSoundEditorShowing, for the patch browser.
     */
    private boolean mIsPatchBrowserShowing = false;
    // Tutorial
    private View mTutorialScrim;
    private View mSkipButton;
    private List<View> mTutorialBubbles;
    /**
     * -1 before the first bubble. A value equal to the list size means every bubble has been
     * shown.
     */
    private int mCurrentTutorialBubbleIndex;
    // OTHER
    private Handler handler = new Handler();

    // region LIFECYCLE
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("JaradsFilter", "PlayerFragment.onCreate() called");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Connect views
        mBgOverlay = view.findViewById(R.id.fragment_player_v_bg_overlay);
        prevPatchButton = view.findViewById(R.id.prevPatchButton);
        nextPatchButton = view.findViewById(R.id.nextPatchButton);
        volumeButton = view.findViewById(R.id.volumeButton);
        soundEditorButton = view.findViewById(R.id.fragment_player_ib_sound_editor);

        // Button presses
        prevPatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                previousPatchButton_Click(view);
            }
        });
        nextPatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextPatchButton_Click(view);
            }
        });
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPlaybackService != null) {
                    // The volume button shows the system volume through the service and does
                    // nothing while no service is set.
                    mPlaybackService.showSystemVolume();
                }
            }
        });
        soundEditorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSoundEditor();
            }
        });

        // Drawer button
        ibNavDrawer = view.findViewById(R.id.activity_main_ib_nav_drawer);
        ibNavDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).ibNavDrawer_Click();
            }
        });

        // Key Buttons
        initKeyButtons(view);

        // Patch TextView (shows name of current patch)
        patchTextView = view.findViewById(R.id.patchTextView);
        patchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                patchTextView_Click(v);
            }
        });

        // Sound Editor
        mSoundEditorContainer = view.findViewById(R.id.fragment_sound_editor_container);
        mSoundEditorScrim = view.findViewById(R.id.fragment_player_v_sound_editor_scrim);
        mSoundEditorScrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoundEditor();
            }
        });

        // Patch Browser
        mPatchBrowserContainer = view.findViewById(R.id.fragment_player_patch_browser_container);
        mPatchBrowserScrim = view.findViewById(R.id.fragment_player_v_patch_browser_scrim);
        mPatchBrowserScrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePatchBrowser();
            }
        });

        // View Model
        mServiceViewModel = new ViewModelProvider(requireActivity()).get(PlaybackServiceViewModel.class);
        // The service arrives asynchronously from the activity-scoped view model shared with the
        // host activity.
        mServiceViewModel.getService().observe(this, new Observer<PlaybackService>() {
            @Override
            public void onChanged(@Nullable PlaybackService playbackService) {
                // A null service is stored as null. Every click handler checks mPlaybackService,
                // so the buttons silently do nothing until a service arrives.
                if (playbackService != null) {
                    // Save reference to service
                    mPlaybackService = playbackService;
                    // Watch for when the current patch changes
                    mPlaybackService.getCurrentPatch().observe(PlayerFragment.this, new Observer<Patch>() {
                        @Override
                        public void onChanged(@Nullable Patch newCurrentPatch) {
                            // Update view
                            patchTextView.setText(newCurrentPatch.getName());
                            // Update SharedPreferences
                            SharedPreferences.Editor editor = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                            editor.putString("current_patch_id", newCurrentPatch.getId());
                            editor.apply();
                        }
                    });
                    // Watch for when a new key becomes held
                    mPlaybackService.getCurrentKey().observe(PlayerFragment.this, new Observer<Key>() {
                        @Override
                        public void onChanged(@Nullable Key newKey) {
                            // Key.NONE means no key is held. Both branches clear every button
                            // first, so at most one key button is ever active.
                            if (newKey.equals(Key.NONE)) {
                                markAllKeysInactive();
                                // Fade in the background overlay
                                mBgOverlay.animate().alpha(1.0f)
                                        .setDuration(BG_OVERLAY_FADE_DURATION);
                            } else {
                                markAllKeysInactive();
                                // Indexes keyButtons by newKey.toInt(), so the order filled in
                                // initKeyButtons must match the order of Key.toInt(). Reordering
                                // either one lights the wrong button.
                                markKeyButtonActive(keyButtons[newKey.toInt()]);
                                // Fade out the background overlay
                                mBgOverlay.animate().alpha(0.0f)
                                        .setDuration(BG_OVERLAY_FADE_DURATION);
                            }
                        }
                    });
                } else {
                    mPlaybackService = null;
                }
            }
        });

        // Tutorial
        SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // This key must stay identical to the one written in startTutorial. Renaming it makes
        // every user see the tutorial again.
        boolean hasSeenTutorial = prefs.getBoolean("has_seen_tutorial_3_0_0", false);
        if (!hasSeenTutorial) {
            // getView() inside startTutorial is non-null here because onViewCreated runs after
            // onCreateView has returned the view.
            startTutorial();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("JaradsFilter", "PlayerFragment.onStart() called");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("JaradsFilter", "PlayerFragment.onResume() called");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("JaradsFilter", "PlayerFragment.onPause() called");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("JaradsFilter", "PlayerFragment.onStop() called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("JaradsFilter", "PlayerFragment.onSaveInstanceState() called");
    }
    // endregion LIFECYCLE

    @Override
    public void onPatchSelected(Patch patch) {
        // Without a service the selection is ignored and the browser stays open.
        if (mPlaybackService == null) { return; }
        mPlaybackService.setCurrentPatch(patch);
        hidePatchBrowser();
    }



    // region BUTTON EVENT HANDLERS

    // BUTTONS

    // Key pressed
    public void CommonKeyButton_Click(View view) {
        //User just started or stopped a patch by pressing a Key Button
        if (mPlaybackService == null) { return; }
        // The key comes from the clicked view's id. An id not listed in buttonIDToKey yields null,
        // which is passed on to startOrStopPatch as is.
        Key key = buttonIDToKey(view.getId());
        mPlaybackService.startOrStopPatch(key);
    }

    // Skip backward to the previous Patch in the soundbank
    public void previousPatchButton_Click(View view) {
        if (mPlaybackService == null) { return; }
        mPlaybackService.selectPreviousPatch();
    }

    // Skip forward to the next Patch in the soundbank
    public void nextPatchButton_Click(View view) {
        if (mPlaybackService == null) { return; }
        mPlaybackService.selectNextPatch();
    }

    // Show the patch browser
    public void patchTextView_Click(View view) {
        // Bounce-effect the TextView
        AnimatorHelper.bounceEffect(patchTextView);
        // Show the patch browser
        showPatchBrowser();
    }

    // END BUTTON EVENT HANDLERS
    // endregion BUTTON EVENT HANDLERS

    // region HELPER METHODS

    // Connect key buttons references to views, and attach click handler
    private void initKeyButtons(View view) {
        // {A, AB, B, C, CD, D, DE, E, F, FG, G, GA}
        keyButtons = new Keybutton[12];
        keyButtons[0]  = view.findViewById(R.id.aButton);
        keyButtons[1]  = view.findViewById(R.id.abButton);
        keyButtons[2]  = view.findViewById(R.id.bButton);
        keyButtons[3]  = view.findViewById(R.id.cButton);
        keyButtons[4]  = view.findViewById(R.id.cdButton);
        keyButtons[5]  = view.findViewById(R.id.dButton);
        keyButtons[6]  = view.findViewById(R.id.deButton);
        keyButtons[7]  = view.findViewById(R.id.eButton);
        keyButtons[8]  = view.findViewById(R.id.fButton);
        keyButtons[9]  = view.findViewById(R.id.fgButton);
        keyButtons[10] = view.findViewById(R.id.gButton);
        keyButtons[11] = view.findViewById(R.id.gaButton);
        // The layout must contain all twelve ids, because every entry is dereferenced here.
        for (Keybutton keyButton : keyButtons) {
            keyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonKeyButton_Click(view);
                }
            });
        }
    }

    // Mark all key buttons as "inactive"
    private void markAllKeysInactive() {
        for (Keybutton keyButton : keyButtons) {
            keyButton.markInactive();
        }
    }

    // Mark a given key button as "active"
    private void markKeyButtonActive(Keybutton keyButton) {
        keyButton.markActive();
    }

    // Get the key corresponding to a key button view ID
    private Key buttonIDToKey(int buttonID) {
        // Stays null for any id not handled below.
        Key key = null;
        switch (buttonID) {
            case R.id.aButton:
                key = Key.A;
                break;
            case R.id.abButton:
                key = Key.AB;
                break;
            case R.id.bButton:
                key = Key.B;
                break;
            case R.id.cButton:
                key = Key.C;
                break;
            case R.id.cdButton:
                key = Key.CD;
                break;
            case R.id.dButton:
                key = Key.D;
                break;
            case R.id.deButton:
                key = Key.DE;
                break;
            case R.id.eButton:
                key = Key.E;
                break;
            case R.id.fButton:
                key = Key.F;
                break;
            case R.id.fgButton:
                key = Key.FG;
                break;
            case R.id.gButton:
                key = Key.G;
                break;
            case R.id.gaButton:
                key = Key.GA;
                break;
        }
        return key;
    }

    // Switch to fragment in sound editor container
    private void showSoundEditor() {
        // Early termination
        if (mIsSoundEditorShowing) {
            return;
        }
        // Create and present sound editor fragment
        mSoundEditorFragment = new SoundEditorFragment();
        // Make sure the SoundEditorFragment's onPurchaseAction() will bubble up
        mSoundEditorFragment.setOnPurchaseActionListener((MainActivity)getActivity());
        // The editor fragment lives in R.id.fragment_sound_editor_container and is only added
        // while the editor is showing.
        // Replacing also takes out an editor whose slide-out is still running.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_sound_editor_container, mSoundEditorFragment)
                .commit();
        // Reveal the sound editor
        mSoundEditorScrim.setVisibility(View.VISIBLE);
        // Alpha is reset to 0 before animating, so the fade always starts from transparent even if
        // an earlier fade-out left the scrim partly visible.
        mSoundEditorScrim.setAlpha(0.0f);
        // The hide listeners are cleared first, so a slide-out that this cancels doesn't hide the
        // scrim or remove the new editor.
        mSoundEditorScrim.animate().setListener(null).alpha(1.0f);
        mSoundEditorContainer.animate().setListener(null).translationX(0.0f);
        // The flag is set right away, while the reveal animations are still running, so repeated
        // taps don't add a second fragment.
        mIsSoundEditorShowing = true;
    }

    // Switch back to player fragment
    private void hideSoundEditor() {
        // Early termination
        if (!mIsSoundEditorShowing) {
            return;
        }
        // Hide the sound editor
        ViewPropertyAnimator fadeOutAnim = mSoundEditorScrim.animate().alpha(0.0f);
        // A listener set on a ViewPropertyAnimator stays on that view's animator. It is removed
        // once it fires so it doesn't run again at the end of the next show animation.
        fadeOutAnim.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mSoundEditorScrim.setVisibility(View.GONE);
                fadeOutAnim.setListener(null);
            }
        });
        ViewPropertyAnimator slideOutAnim = mSoundEditorContainer.animate()
                .translationX(mSoundEditorContainer.getWidth());
        // The same applies to the container's animator, which the show path reuses for the
        // slide-in.
        slideOutAnim.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The fragment is removed only after the slide-out ends, so its content stays
                // visible while it slides away.
                getFragmentManager().beginTransaction()
                        .remove(mSoundEditorFragment).commit();
                mSoundEditorFragment = null;
                slideOutAnim.setListener(null);
            }
        });
        // The flag clears immediately, not when the animations end, so a show call is accepted
        // during the slide-out.
        mIsSoundEditorShowing = false;
    }

    private void showPatchBrowser() {
        // Early termination
        if (mIsPatchBrowserShowing) {
            return;
        }
        // Needs the service because the browser is opened with the current patch's soundbank id
        // and patch id.
        if (mPlaybackService == null) { return; }

        // Create and present patch browser fragment
        mPatchBrowserFragment = PatchBrowserFragment.newInstance(
                mPlaybackService.getCurrentPatch().getValue().getSoundBankId(),
                mPlaybackService.getCurrentPatch().getValue().getId()
        );
        // The browser reports selections back through onPatchSelected.
        mPatchBrowserFragment.setListener(this);
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_player_patch_browser_container, mPatchBrowserFragment)
                .commit();

        // Reveal the patch browser
        mPatchBrowserScrim.setVisibility(View.VISIBLE);
        mPatchBrowserScrim.setAlpha(0.0f);
        // As in showSoundEditor, replace and the cleared listeners cover a running slide-out.
        mPatchBrowserScrim.animate().setListener(null).alpha(1.0f);
        mPatchBrowserContainer.animate().setListener(null).translationX(0.0f);
        mIsPatchBrowserShowing = true;
    }

    private void hidePatchBrowser() {
        // Early termination
        if (!mIsPatchBrowserShowing) {
            return;
        }

        // Hide the patch browser
        ViewPropertyAnimator fadeOutAnim = mPatchBrowserScrim.animate().alpha(0.0f);
        fadeOutAnim.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mPatchBrowserScrim.setVisibility(View.GONE);
                fadeOutAnim.setListener(null);
            }
        });
        ViewPropertyAnimator slideOutAnim = mPatchBrowserContainer.animate()
                .translationX(mPatchBrowserContainer.getWidth());
        slideOutAnim.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                getFragmentManager().beginTransaction()
                        .remove(mPatchBrowserFragment).commit();
                mPatchBrowserFragment = null;
                slideOutAnim.setListener(null);
            }
        });
        mIsPatchBrowserShowing = false;
    }

    // Start the tutorial, and mark it as having been "shown" so the user isn't bothered again
    public void startTutorial() {
        // Bubble, scrim and skip views are looked up on every call, so this only works while the
        // fragment's view exists.
        View root = getView();

        // Init tutorial vars
        mTutorialScrim = root.findViewById(R.id.fragment_player_v_tutorial_scrim);
        mSkipButton = root.findViewById(R.id.fragment_player_tv_skip_tutorial);
        mTutorialBubbles = new ArrayList<>();
        mTutorialBubbles.add(root.findViewById(R.id.fragment_player_bubble_welcome));
        mTutorialBubbles.add(root.findViewById(R.id.fragment_player_bubble_intro_1));
        mTutorialBubbles.add(root.findViewById(R.id.fragment_player_bubble_intro_2));
        mTutorialBubbles.add(root.findViewById(R.id.fragment_player_bubble_intro_3));
        mTutorialBubbles.add(root.findViewById(R.id.fragment_player_bubble_patch_browser));
        mTutorialBubbles.add(root.findViewById(R.id.fragment_player_bubble_key_button));
        mTutorialBubbles.add(root.findViewById(R.id.fragment_player_bubble_sound_editor));
        mTutorialBubbles.add(root.findViewById(R.id.fragment_player_bubble_arrows));
        mTutorialBubbles.add(root.findViewById(R.id.fragment_player_bubble_menu));
        mTutorialBubbles.add(root.findViewById(R.id.fragment_player_bubble_finished));

        // Skip button click listener
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endTutorial();
            }
        });

        // Action button click listeners
        for (View bubbleView : mTutorialBubbles) {
            ((TutorialBubble)bubbleView).setListener(new TutorialBubble.TutorialBubbleListener() {
                @Override
                public void onActionButtonClick(TutorialBubble bubble) {
                    showNextTutorialBubble();
                }
            });
        }

        // Make tutorial visible
        mTutorialScrim.setVisibility(View.VISIBLE);
        mSkipButton.setVisibility(View.VISIBLE);

        // Show the first tutorial bubble
        mCurrentTutorialBubbleIndex = -1;   // next bubble to show will be #0
        showNextTutorialBubble();

        // Mark tutorial as having been seen
        SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is written when the tutorial starts, not when it ends. Skipping it or leaving
        // partway still counts as seen.
        editor.putBoolean("has_seen_tutorial_3_0_0", true);
        editor.apply();
    }

    private void showNextTutorialBubble() {
        // This method should be called once the mCurrentTutorialBubbleIndex has been initialized. (If it hasn't, call this method with mCurrentTutorialBubbleIndex = -1.) and then mCurrentTutorialBubbleIndex should be incremented by 1, and the new index will be used to access the next tutorial bubble.

        if (mCurrentTutorialBubbleIndex >= 0) {
            // Animate-out the current tutorial bubble

            final View toFadeOut = mTutorialBubbles.get(mCurrentTutorialBubbleIndex);
            toFadeOut.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    toFadeOut.setVisibility(View.GONE);

                    // Animate-in the next tutorial bubble, or end tutorial
                    mCurrentTutorialBubbleIndex++;
                    // Advancing past the last bubble (index == size) ends the tutorial instead of
                    // showing anything.
                    if (mCurrentTutorialBubbleIndex < mTutorialBubbles.size()) {
                        View nextBubble = mTutorialBubbles.get(mCurrentTutorialBubbleIndex);
                        // Alpha is set to 0 before making the bubble visible so it doesn't flash
                        // at full opacity before the fade-in.
                        nextBubble.setAlpha(0.0f);
                        nextBubble.setVisibility(View.VISIBLE);
                        nextBubble.animate().alpha(1.0f).setDuration(100);
                    } else {
                        endTutorial();
                    }
                }
            });

        } else {
            // (current tutorial bubble index < 0) So no current bubble is shown; i.e. the index was uninitialized or set to -1

            // ...so animate-in the first tutorial bubble, or end tutorial
            mCurrentTutorialBubbleIndex++;
            if (mCurrentTutorialBubbleIndex < mTutorialBubbles.size()) {
                View nextBubble = mTutorialBubbles.get(mCurrentTutorialBubbleIndex);
                nextBubble.setAlpha(0.0f);
                nextBubble.setVisibility(View.VISIBLE);
                nextBubble.animate().alpha(1.0f).setDuration(100);
            } else {
                endTutorial();
            }
        }
    }

    private void endTutorial() {
        // Animate-out whatever the current tutorial bubble is
        if (mCurrentTutorialBubbleIndex >= 0
                && mTutorialBubbles != null
                && mCurrentTutorialBubbleIndex < mTutorialBubbles.size()) {
            final View toFadeOut = mTutorialBubbles.get(mCurrentTutorialBubbleIndex);
            toFadeOut.animate().alpha(0.0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    toFadeOut.setVisibility(View.GONE);
                }
            });
        }

        // Clear tutorial properties
        if (mTutorialBubbles != null) {
            // The list is nulled, so a later endTutorial call skips the fade block. The scrim and
            // skip button are still hidden.
            mTutorialBubbles.clear();
            mTutorialBubbles = null;
        }

        // Hide tutorial scrim and skip button view
        this.mTutorialScrim.setVisibility(View.GONE);
        this.mSkipButton.setVisibility(View.GONE);
    }

    // END HELPER METHODS
    // endregion HELPER METHODS

}
