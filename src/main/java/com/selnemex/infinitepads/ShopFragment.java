/*
 * Shows a shop screen of two items, works out each item's ShopItem state from purchase and install
 * status, and turns taps into purchase requests or soundbank downloads. setShopItemState is the
 * one place state is derived. It asks the host MainActivity whether any granting product ID is
 * owned, then, for soundbank items, whether the bank is installed. Download progress arrives as
 * local broadcasts from DownloadIntentService, handled only between onResume and onPause. The item
 * list and broadcast manager are set up in onActivityCreated, so onResume and the receiver rely on
 * that having run first.
 */
package com.selnemex.infinitepads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.anjlab.android.iab.v3.SkuDetails;
import com.selnemex.infinitepads.interfaces.IAsyncResultListener;
import com.selnemex.infinitepads.interfaces.OnProductStateChangedListener;
import com.selnemex.infinitepads.interfaces.OnPurchaseActionListener;
import com.selnemex.infinitepads.services.DownloadIntentService;
import com.selnemex.infinitepads.utils.Util;
import com.selnemex.infinitepads.views.ShopItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves both as click listener for the two shop items and as product-state listener on
 * MainActivity; both paths end in ShopItem.setState.
 */
public class ShopFragment extends Fragment implements ShopItem.OnShopItemClickListener, OnProductStateChangedListener {
    //variables
    private List<ShopItem> mShopItems;

    // Activities that use ShopFragment should implement OnPurchaseActionListener
    private OnPurchaseActionListener mListener;
    /**
     * When no listener is set, taps on items and on the restore text do nothing, because both
     * check mListener for null.
     */
    public void setOnPurchaseActionListener(OnPurchaseActionListener listener) {mListener = listener;}

    // UI elements
    private Toolbar mToolbar;
    private TextView mTvRestorePurchases;
    /**
     * Inflated from the layout; product IDs, granting IDs and the soundbank ID are assigned in
     * onActivityCreated.
     */
    private ShopItem
            mItemEnvelopeAndFilterControls,
            mItemSoundBankFactoryExpansion01;

    // test UI elements
    private Button
            mBBuyPro,
            mBListPurchases,
            mBConsumePro,
            mBConsumeSE,
            mBConsumeFE1,
            mDeleteAll,
            mDeleteOne;

    // Broadcast things
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Maps each download update to a state: progress keeps the item Downloading and moves its bar,
     * completion makes it Installed, an error returns it to Downloadable so another tap can retry.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registered in onResume already limits delivery to this action; anything
            // else is logged and dropped.
            if (!DownloadIntentService.INTENT_ACTION_DOWNLOAD_UPDATE.equals(action)) {
                // Received intent does not have the action we're looking for
                Log.e("JaradsFilter", "ShopFragment.BroadcastReceiver.onReceive(): error - intent action not " +
                        "DownloadIntentService.INTENT_ACTION_DOWNLOAD_UPDATE\n" + intent.toString());
                return;
            }
            // Get data in intent extras
            String productId = intent.getStringExtra(DownloadIntentService.EXTRA_PRODUCT_ID);
            int progress = intent.getIntExtra(DownloadIntentService.EXTRA_PROGRESS, 0);
            // A missing code defaults to -1; a code matching none of the cases below leaves every
            // item unchanged.
            int updateCode = intent.getIntExtra(DownloadIntentService.EXTRA_UPDATE_CODE, -1);
            // Find the correct ShopItem for productId, if it exists
            ShopItem shopItem = null;
            for (ShopItem item : mShopItems) {
                // The loop does not break, so the last matching item is used; an unknown or null
                // productId leaves shopItem null and each case below skips its update.
                if (item.getProductId().equals(productId)) shopItem = item;
            }
            // Update the user interface depending on updateCode (0: progress, 1: success, -1: error)
            switch (updateCode) {
                case DownloadIntentService.UPDATE_CODE_UPDATE_PROGRESS:
                    if (shopItem != null) {
                        // Only the first progress update of a download changes the state; later
                        // ones just move the progress value.
                        if (!ShopItem.ShopItemState.Downloading.equals(shopItem.getState())) {
                            shopItem.setState(ShopItem.ShopItemState.Downloading);
                        }
                        shopItem.setProgress(progress);
                    }
                    break;
                case DownloadIntentService.UPDATE_CODE_DOWNLOAD_COMPLETE:
                    if (shopItem != null) shopItem.setState(ShopItem.ShopItemState.Installed);
                    break;
                case DownloadIntentService.UPDATE_CODE_DOWNLOAD_ERROR:
                    if (shopItem != null) shopItem.setState(ShopItem.ShopItemState.Downloadable);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_shop, container, false);

        // Assign UI elements to Java things
        mToolbar = rootView.findViewById(R.id.fragment_shop_toolbar);
        mTvRestorePurchases = rootView.findViewById(R.id.fragment_shop_tv_restore);
        mItemEnvelopeAndFilterControls = rootView.findViewById(R.id.fragment_shop_shopitem_envelope_and_filter_controls);
        mItemSoundBankFactoryExpansion01 = rootView.findViewById(R.id.fragment_shop_shopitem_soundbank_factoryexpansion01);
        // Restoring is delegated to the host; when MainActivity reports it through
        // onPurchasesRestored, every item's state is recomputed.
        mTvRestorePurchases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) mListener.onRestorePurchasesAction();
            }
        });
        mItemEnvelopeAndFilterControls.setOnShopItemClickListener(this);
        mItemSoundBankFactoryExpansion01.setOnShopItemClickListener(this);

        // Test UI
        mBBuyPro = rootView.findViewById(R.id.fragment_shop_b_buy_pro);
        mBListPurchases = rootView.findViewById(R.id.fragment_shop_b_list_purchases);
        mBConsumePro = rootView.findViewById(R.id.fragment_shop_b_consume_pro);
        mBConsumeSE = rootView.findViewById(R.id.fragment_shop_b_consume_sound_editor);
        mBConsumeFE1 = rootView.findViewById(R.id.fragment_shop_b_consume_factory_expansion_01);
        mDeleteAll = rootView.findViewById(R.id.fragment_shop_b_delete_all);
        mDeleteOne = rootView.findViewById(R.id.fragment_shop_b_delete_one);
        // The test buttons are looked up but hidden and get no click listeners, so they never act.
        mBBuyPro.setVisibility(View.GONE);
        mBListPurchases.setVisibility(View.GONE);
        mBConsumePro.setVisibility(View.GONE);
        mBConsumeSE.setVisibility(View.GONE);
        mBConsumeFE1.setVisibility(View.GONE);
        mDeleteAll.setVisibility(View.GONE);
        mDeleteOne.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Activity-dependent setup is done here because it needs the host; the cast requires an
        // AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        // Set activity-dependent UI elements
        activity.setSupportActionBar(mToolbar);
        // setHasOptionsMenu is needed for onOptionsItemSelected to receive the up-arrow press
        // enabled here.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHasOptionsMenu(true);

        // Set productIds
        mItemEnvelopeAndFilterControls.setProductId("com.selnemex.infinitepads.sound_editor_envelope_and_filter");
        mItemSoundBankFactoryExpansion01.setProductId("com.selnemex.infinitepads.soundbank_factory_expansion_01");
        // Set idsGrantAccess
        mItemEnvelopeAndFilterControls.addIdGrantAccess(mItemEnvelopeAndFilterControls.getProductId());
        // An item counts as owned if its own ID or the pro ID is purchased, so buying pro unlocks
        // both items at once.
        mItemEnvelopeAndFilterControls.addIdGrantAccess("com.selnemex.infinitepads.pro");
        mItemSoundBankFactoryExpansion01.addIdGrantAccess(mItemSoundBankFactoryExpansion01.getProductId());
        mItemSoundBankFactoryExpansion01.addIdGrantAccess("com.selnemex.infinitepads.pro");

        // Set SoundBank Id of soundbank-type item(s)
        Resources res = getActivity().getResources();
        // A non-null soundbank ID makes an item soundbank-type: owning it then leads to Installed
        // or Downloadable, and only such items can be downloaded. The envelope item has none, so
        // owning it means Installed.
        mItemSoundBankFactoryExpansion01.setSoundBankId(res.getString(R.string.soundbank_id_factoryexpansion01));

        // Create list of ShopItems
        mShopItems = new ArrayList<>();
        // This list is what the receiver searches by product ID and what every state refresh
        // iterates.
        mShopItems.add(mItemEnvelopeAndFilterControls);
        mShopItems.add(mItemSoundBankFactoryExpansion01);
        // For each ShopItem, query activity for purchase info, set corresponding state
        for (ShopItem shopItem : mShopItems) {
            // Must follow the ID setup above, since setShopItemState reads the granting IDs and
            // the soundbank ID.
            setShopItemState(shopItem);
        }

        // If activity is a MainActivity, add as listener for product state changes
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).addOnProductStateChangedListener(this);
        }

        // register for download events
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        Log.d("JaradsFilter", "ShopFragment onResume(): started");
        super.onResume();

        // listen for download events
        IntentFilter filter = new IntentFilter(DownloadIntentService.INTENT_ACTION_DOWNLOAD_UPDATE);
        // Pairs with the unregister in onPause; mLocalBroadcastManager comes from
        // onActivityCreated, which runs before onResume.
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
        // A download that ended while paused sent its last update to no receiver, so the states are
        // recomputed here.
        for (ShopItem shopItem : mShopItems) {
            setShopItemState(shopItem);
        }
    }

    @Override
    public void onPause() {
        Log.d("JaradsFilter", "ShopFragment onPause(): started");
        super.onPause();

        // stop listening for download events
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    // free resources
    @Override
    public void onDestroy() {
        // getActivity may already be null here; instanceof is then false and removal is skipped.
        super.onDestroy();

        // free the mListener reference
        mListener = null;
        // if activity is still alive, unregister from OnProductStateChangedListener interface
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).removeOnProductStateChangedListener(this);
        }
    }

    @Override
    public void onShopItemClick(final ShopItem shopItem) {
        if (mListener != null) {
            // Only Purchasable and Downloadable items react; taps on Downloading or Installed
            // items fall to default and are ignored.
            switch (shopItem.getState()) {
                case Purchasable:
                    mListener.onPurchaseAction(shopItem.getProductId());
                    break;
                case Downloadable:
                    // Without a network the item stays Downloadable and only a toast is shown.
                    if (Util.isNetworkAvailable(getActivity())) {
                        // Switching to Downloading before the service starts means a second tap
                        // falls to default instead of starting another download.
                        shopItem.setState(ShopItem.ShopItemState.Downloading);
                        downloadShopItem(shopItem);
                    } else {
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(R.string.toast_error_networkunavailable),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    //
    // implement OnProductStateChangedListener interface
    //

    @Override
    public void onProductPurchased(String productId) {
        // productId is ignored and every item is recomputed, since one purchase can unlock several
        // items; e.g. buying pro makes both items owned. The null and empty check skips the
        // refresh before onActivityCreated has built the list.
        if ((mShopItems != null) && (!mShopItems.isEmpty())) {
            // For each ShopItem, query activity for purchase info, set corresponding state
            for (ShopItem shopItem : mShopItems) {
                setShopItemState(shopItem);
            }
        }
    }

    @Override
    public void onProductConsumed(String productId) {
        // Do the same thing as with onProductPurchased()
        onProductPurchased(productId);
    }

    /**
     * Restored purchases use the same full refresh as a single purchase.
     */
    @Override
    public void onPurchasesRestored() {
        // Do the same thing as with onProductPurchased()
        onProductPurchased("r"); // param doesn't matter
    }

    //
    // options menu
    //

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onActivityCreated acts as a back press; the item is still passed
        // on to super.
        if (item.getItemId() == android.R.id.home) { // back button in actionbar pressed
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    //
    // helper methods
    //

    // queries activity for purchase info of the product ID, sets corresponding state
    private void setShopItemState(final ShopItem shopItem) {
        // Unlike onActivityCreated, which checks with instanceof, this cast is unconditional, so
        // the host must be a MainActivity.
        MainActivity activity = (MainActivity) getActivity();
        // Determine if shopItem is a soundbank-type item
        boolean isSoundBankItem = shopItem.getSoundBankId() != null;
        // Determine if user has purchased required product
        boolean isPurchased = false;
        // One owned ID is enough; e.g. with pro owned but the item's own ID not owned, the item is
        // still owned.
        for (String id : shopItem.getIdsGrantAccess()) {
            if (activity.isPurchased(id)) {
                isPurchased = true;
                break;
            }
        }
        // Set state depending on product ID's purchase status
        if (!isPurchased) {
            // The item is shown as purchasable at once; the price text is filled in only when
            // non-null details arrive, otherwise it keeps its previous text.
            shopItem.setState(ShopItem.ShopItemState.Purchasable);
            // Get price info from Google Play using async method
            activity.getSkuDetailsAsync(
                    shopItem.getProductId(),
                    new IAsyncResultListener<SkuDetails>() {
                        @Override
                        public void onResult(SkuDetails skuDetails) {
                            if (skuDetails != null) {
                                shopItem.setPriceText(skuDetails.priceText);
                            }
                        }
                    }
            );
        } else if (isSoundBankItem) {
            // An owned soundbank is Installed if its bank is already present locally, otherwise
            // Downloadable, which a tap turns into a download.
            if (Util.isSoundBankInstalled(activity, shopItem.getSoundBankId())) {
                shopItem.setState(ShopItem.ShopItemState.Installed);
            } else {
                shopItem.setState(ShopItem.ShopItemState.Downloadable);
            }
        } else {
            // Owned items without a soundbank need no download, so they go straight to Installed.
            shopItem.setState(ShopItem.ShopItemState.Installed);
        }
    }

    // starts DownloadIntentService to download the Patches of soundbank-type ShopItems
    private void downloadShopItem(ShopItem shopItem) {
        if (shopItem.getSoundBankId() != null) {
            // The patches come from SoundBank.listPatches, which picks the patch IDs whose parent
            // bank equals this soundbank ID.
            SoundBank soundBank = new SoundBank(this.getActivity(), shopItem.getSoundBankId());
            List<Patch> patches = soundBank.listPatches();

            // Create an intent to start DownloadIntentService
            String[] patchIds = new String[patches.size()];
            // The array is sized to the patch count; a bank with no patches still starts the
            // service, with an empty array.
            for (int i=0; i<patches.size(); i++) {
                patchIds[i] = patches.get(i).getId();
            }
            // ContextCompat.startForegroundService uses startForegroundService on Android O and
            // later and startService before that.
            Intent intent = new Intent(getActivity(), DownloadIntentService.class);
            intent.putExtra(DownloadIntentService.EXTRA_PRODUCT_ID, shopItem.getProductId());
            intent.putExtra(DownloadIntentService.EXTRA_SOUNDBANK_ID, shopItem.getSoundBankId());
            // The product ID is sent under EXTRA_PRODUCT_ID, the same key the receiver reads to
            // find the item to update.
            intent.putExtra(DownloadIntentService.EXTRA_PATCH_IDS, patchIds);
            // start the DownloadIntentService service
            ContextCompat.startForegroundService(getActivity(), intent);
        }
    }
}
