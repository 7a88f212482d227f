package com.selnemex.infinitepads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnemex.infinitepads.interfaces.OnNavigationEventListener;
import com.selnemex.infinitepads.recyclerviews.PatchAdapter;
import com.selnemex.infinitepads.recyclerviews.SoundBankAdapter;
import com.selnemex.infinitepads.services.DownloadIntentService;
import com.selnemex.infinitepads.utils.AnimatorHelper;
import com.selnemex.infinitepads.utils.Util;
import com.selnemex.infinitepads.views.TutorialBubble;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-level browser: the bank list and the patch list take turns in the same space, swapped with
 * fades. Tapping a patch reports it to the listener.
 */
public class PatchBrowserFragment extends Fragment {
    private static final String ARG_CURRENT_BANK_ID = "ARG_CURRENT_BANK_ID";
    private static final String ARG_CURRENT_PATCH_ID = "ARG_CURRENT_PATCH_ID";

    private RecyclerView mRvBanks, mRvPatches;
    private TextView mTvSoundBank;
    private ImageButton mIbBack, mIbShop;
    private LocalBroadcastManager mLocalBroadcastManager;
    private RecyclerView.LayoutManager mLayoutManagerBanks, mLayoutManagerPatches;
    private SoundBankAdapter mAdapterBanks;
    private PatchAdapter mAdapterPatches;
    private List<SoundBank> mSoundBanksList; // list of ALL available sound banks
    private List<Patch> mPatchesList; // list of patches in the currently selected sound bank
    private String mSelectedBankId; // the sound bank that is visible (could be different from mCurrentSoundBankId)
    private String mCurrentSoundBankId, mCurrentPatchId; // the soundbank/patch that is currently loaded in the MainActivity and/or being played by the synth engine

    private OnNavigationEventListener mOnNavigationEventListener;
    private PatchBrowserListener mListener;
    public interface PatchBrowserListener {
        public void onPatchSelected(Patch patch);
    }
    public void setListener(PatchBrowserListener listener) {
        mListener = listener;
    }

    private TutorialBubble mTbSoundbank;
    private View mBubbleScrim;

    public PatchBrowserFragment() {
        // required empty public constructor
    }

    /**
     * Either id may be null. Arguments only mark which bank and patch are shown as active.
     */
    public static PatchBrowserFragment newInstance(String bank_id, String patch_id) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CURRENT_BANK_ID, bank_id);
        bundle.putString(ARG_CURRENT_PATCH_ID, patch_id);
        PatchBrowserFragment fragment = new PatchBrowserFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    // Note: arguments are not required; they control which patch/sound bank is shown as active

    /*
     *   LIFECYCLE   =================================================
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // INITIALIZE WIDGETS
        View rootView =inflater.inflate(R.layout.fragment_patch_browser, container, false);
        mRvBanks = rootView.findViewById(R.id.fragment_patch_browser_rv_banks);
        mRvPatches = rootView.findViewById(R.id.fragment_patch_browser_rv_patches);
        mTvSoundBank = rootView.findViewById(R.id.fragment_patch_browser_tv_soundbank);
        mIbBack = rootView.findViewById(R.id.fragment_patch_browser_ib_back);
        mIbShop = rootView.findViewById(R.id.fragment_patch_browser_ib_shop);
        // set widget OnClickListeners
        mTvSoundBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimatorHelper.bounceEffect(mTvSoundBank);
                // The title and the back button both return to the bank list. The title also
                // bounces as tap feedback.
                showRvSoundBanks();
            }
        });
        mIbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRvSoundBanks();
            }
        });
        mIbShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // go to shop
                if (mOnNavigationEventListener != null) {
                    mOnNavigationEventListener.onNavigationEvent(OnNavigationEventListener.DESTINATION_SHOP);
                }
            }
        });


        // GET ARGUMENTS
        if (getArguments() != null) {
            mCurrentSoundBankId = getArguments().getString(ARG_CURRENT_BANK_ID);
            mCurrentPatchId = getArguments().getString(ARG_CURRENT_PATCH_ID);
            SoundBank currentBank = new SoundBank(getActivity(), mCurrentSoundBankId);
            mTvSoundBank.setText(currentBank.getName());
            // On open, the visible bank starts out as the running bank. Without arguments both ids
            // stay null.
            mSelectedBankId = mCurrentSoundBankId;
        } // else it will show all available sound banks


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init OnNavigationEventListener
        if (getActivity() instanceof OnNavigationEventListener) {
            // Stays null unless the host activity implements the interface, in which case the shop
            // button does nothing.
            mOnNavigationEventListener = (OnNavigationEventListener) getActivity();
        }

        // LOCAL BROADCAST MANAGER
        // init LocalBroadcastManager
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        // INITIALIZE VARIABLES
        mSoundBanksList = listInstalledSoundBanks();  // get fresh list of installed sound banks
        // Patches come from the running bank, not from a selection, because on open the visible
        // bank is the running one.
        mPatchesList = new SoundBank(getActivity(), mCurrentSoundBankId).listPatches();  // get fresh list of patches in the specified sound bank for init
        // init LayoutManagers
        mLayoutManagerBanks = new LinearLayoutManager(getActivity());
        mLayoutManagerPatches = new LinearLayoutManager(getActivity());
        // init Adapters
        mAdapterBanks = new SoundBankAdapter(getActivity(), mSoundBanksList);
        mAdapterPatches = new PatchAdapter(getActivity(), mPatchesList);


        // SET UP RECYCLERVIEWS
        mRvBanks.setHasFixedSize(true);
        mRvPatches.setHasFixedSize(true);
        mRvBanks.setLayoutManager(mLayoutManagerBanks);
        mRvPatches.setLayoutManager(mLayoutManagerPatches);
        mRvBanks.setAdapter(mAdapterBanks);
        mRvPatches.setAdapter(mAdapterPatches);
        // register Adapter OnItemClickListeners
        mAdapterBanks.setOnItemClickListener(new SoundBankAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                onSoundBankClick(position);
            }
        });
        mAdapterPatches.setOnItemClickListener(new PatchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                onPatchClick(position);
            }
        });
        // set selected sound bank, if applicable
        for (int i = 0; i < mSoundBanksList.size(); i++) {
            // equals() is called on the bank's id, so a null mSelectedBankId (no arguments given)
            // matches nothing and no bank is shown as selected.
            if (mSoundBanksList.get(i).getId().equals(mSelectedBankId)) {
                mAdapterBanks.setSelectedPosition(i);
                break;
            }
        }
        // set selected patch, if applicable
        for (int i = 0; i < mPatchesList.size(); i++) {
            // Same here: with no current patch id, or none in this bank, no patch is selected.
            if (mPatchesList.get(i).getId().equals(mCurrentPatchId)) {
                mAdapterPatches.setSelectedPosition(i);
                break;
            }
        }


        // SHOW TUTORIAL BUBBLE
        // if we've never opened the Patch Browser before
        SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // The flag is written right after the bubble is shown, so it appears only on the first
        // open. Clearing the pref shows it again.
        if (!prefs.getBoolean("has_opened_patch_browser_3_0_0", false)) {
            // notify
            showSoundbankBubble();

            // write pref
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("has_opened_patch_browser_3_0_0", true);
            editor.apply();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // REGISTER LOCAL BROADCAST RECEIVER
        IntentFilter intentFilter = new IntentFilter(DownloadIntentService.INTENT_ACTION_DOWNLOAD_UPDATE);
        // Paired with the unregister in onPause(), so the receiver is active only while resumed.
        // Installs finished while paused are picked up by reading the list again here.
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
        mSoundBanksList = listInstalledSoundBanks();
        mAdapterBanks.setData(mSoundBanksList);
    }
    @Override
    public void onPause() {
        super.onPause();
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("JaradsFilter", "PatchBrowserFragment: onDestroy() called");
        // Once destroyed, the fragment no longer calls the host. A new instance needs
        // setListener() again.
        mListener = null;
    }



    /*
     *   METHODS:  bubble   =================================================
     */

    private void showSoundbankBubble() {
        // getView() is non-null here only because this is called from onActivityCreated(), after
        // onCreateView() has returned the root view.
        View rootView = getView();
        // initialize widgets
        mBubbleScrim = rootView.findViewById(R.id.fragment_patch_browser_v_tutorial_bubble_scrim);
        mTbSoundbank = rootView.findViewById(R.id.fragment_patch_browser_bubble_soundbank);
        // set listeners
        mBubbleScrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoundbankBubble();
            }
        });
        mTbSoundbank.setListener(new TutorialBubble.TutorialBubbleListener() {
            @Override
            public void onActionButtonClick(TutorialBubble bubble) {
                hideSoundbankBubble();
            }
        });

        // show bubble
        int bubbleFadeDuration = 100;
        mBubbleScrim.setVisibility(View.VISIBLE);
        // Set alpha to 0 before making the bubble visible, so it fades in instead of flashing at
        // full opacity for a frame.
        mTbSoundbank.setAlpha(0f);
        mTbSoundbank.setVisibility(View.VISIBLE);
        mTbSoundbank.animate().alpha(1f).setDuration(bubbleFadeDuration);
    }

    private void hideSoundbankBubble() {
        int bubbleFadeDuration = 100;
        mTbSoundbank.animate().alpha(0f).setDuration(bubbleFadeDuration)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mTbSoundbank.setVisibility(View.GONE);
                    }
                });
        // The scrim goes away at once, but the bubble stays visible until its 100 ms fade ends.
        mBubbleScrim.setVisibility(View.GONE);
    }



    /*  METHODS:  recyclerviews    =================================================
     */

    private void onSoundBankClick(int position) {
        // The position comes from the bank adapter and indexes mSoundBanksList, which the receiver
        // keeps equal to the adapter data.
        final SoundBank selectedBank = mSoundBanksList.get(position); // the bank that was selected

        // de-select previous sound bank and select this one
        mAdapterBanks.setSelectedPosition(position);

        // play fade animation
        final ViewPropertyAnimator fadeOutAnim = mRvBanks.animate().alpha(0f).setDuration(RV_FADE_DURATION);
        fadeOutAnim.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // unhide/show/update soundbank widgets
                mRvBanks.setVisibility(View.GONE);
                mTvSoundBank.setText(selectedBank.getName());
                mTvSoundBank.setVisibility(View.VISIBLE);
                mIbBack.setVisibility(View.VISIBLE);

                // unhide/show/update patch widgets
                mRvPatches.setAlpha(0f);
                mRvPatches.setVisibility(View.VISIBLE);
                mRvPatches.animate().alpha(1f).setDuration(RV_FADE_DURATION);

                // remove animation end listener
                fadeOutAnim.setListener(null);
            }
        });

        // get list of patches in selected sound bank, and set as data to visible recyclerview
        mPatchesList = selectedBank.listPatches();
        mAdapterPatches.setData(mPatchesList);

        // (re)select the current patch (the one that is running, and might end up being selected)
        if (selectedBank.getId().equals(mCurrentSoundBankId)) { // if this patch's bank is running
            // Stays -1 when the running patch is not in this bank's list, which the adapter is
            // given as "select nothing".
            int selectPos = -1;
            for (int i = 0; i < mPatchesList.size(); i++) { // search for the running patch
                if (mPatchesList.get(i).getId().equals(mCurrentPatchId)) { // if this is the running patch
                    selectPos = i;
                    break;
                }
            }
            mAdapterPatches.setSelectedPosition(selectPos); // select the running patch
        } else {
            mAdapterPatches.setSelectedPosition(-1); // select nothing
        }
    }

    private void onPatchClick(int position) {
        // de-select previous patch and select this one
        final Patch selectedPatch = mPatchesList.get(position); // the patch that was selected
        mAdapterPatches.setSelectedPosition(position);

        // notify listener
        if (mListener != null) {
            mListener.onPatchSelected(selectedPatch);
        }
    }

    /**
     * Used for both the fade-out and the fade-in, so a full swap between the two lists takes about
     * 200 ms.
     */
    private static final long RV_FADE_DURATION = 100;



    /*
     *   METHODS   =================================================
     */

    // return list of all installed sound banks (bundled and installed premium)
    private List<SoundBank> listInstalledSoundBanks() {
        List<SoundBank> soundBanks = new ArrayList<>();

        // bundled banks
        String[] bundledBankKeys = getResources().getStringArray(R.array.bundled_soundbank_keys);
        for (String id : bundledBankKeys) {
            SoundBank bank = new SoundBank(getActivity(), id);
            soundBanks.add(bank);
        }
        // premium banks (if they're installed)
        String[] premiumBankKeys = getResources().getStringArray(R.array.premium_soundbank_keys);
        for (String id : premiumBankKeys) {
            if (Util.isSoundBankInstalled(getActivity(), id)) {
                SoundBank bank = new SoundBank(getActivity(), id);
                soundBanks.add(bank);
            }
        }

        return soundBanks;
    }

    // revert to showing sound banks
    private void showRvSoundBanks() {
        // fade out patch rv, followed by fade in sound bank rv

        // play fade animation
        final ViewPropertyAnimator fadeOutAnim = mRvPatches.animate().alpha(0f).setDuration(RV_FADE_DURATION);
        fadeOutAnim.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // hide/unhide/update patch widgets
                mRvPatches.setVisibility(View.GONE);

                // hide/unhide/update bank widgets
                mTvSoundBank.setVisibility(View.GONE);
                mIbBack.setVisibility(View.GONE);
                mRvBanks.setAlpha(0f);
                mRvBanks.setVisibility(View.VISIBLE);
                mRvBanks.animate().alpha(1f).setDuration(RV_FADE_DURATION);

                // remove animation end listener
                fadeOutAnim.setListener(null);
            }
        });
    }



    /*
     *   BROADCAST RECEIVER:
     *      - updates the sound bank list when content is installed
     */

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the download update action is handled. Anything else is logged and ignored.
            if ( !DownloadIntentService.INTENT_ACTION_DOWNLOAD_UPDATE.equals(action) ) {
                Log.e("JaradsFilter", "PatchBrowserFragment.BroadcastReceiver.onReceive(): error - intent action not DownloadIntentService.INTENT_ACTION_DOWNLOAD_UPDATE" + "\n" + intent.toString());
                return;
            }
            // The default of -1 never equals UPDATE_CODE_DOWNLOAD_COMPLETE, so a broadcast without an
            // update code leaves the list unchanged.
            int updateCode = intent.getIntExtra(DownloadIntentService.EXTRA_UPDATE_CODE, -1);
            if (updateCode == DownloadIntentService.UPDATE_CODE_DOWNLOAD_COMPLETE) {
                // content was installed: refresh the list of installed sound banks
                mSoundBanksList = listInstalledSoundBanks();
                mAdapterBanks.setData(mSoundBanksList);
            }
        }
    };
}
