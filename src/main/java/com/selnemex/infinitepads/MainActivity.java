/*
 * Starts and binds the playback service, adds the player fragment once, opens the shop as a
 * back-stack fragment over it from the drawer, and relays billing callbacks to registered
 * product-state listeners. The BillingProcessor is created first in onCreate and released in
 * onDestroy, so every purchase method here assumes onCreate has run. onActivityResult must hand
 * results to the processor first, or purchase flows never report back. Purchase, consume and
 * restore events all walk the same listener list, which callers fill and empty through the add and
 * remove methods.
 */
package com.selnemex.infinitepads;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.selnemex.infinitepads.interfaces.IAsyncResultListener;
import com.selnemex.infinitepads.interfaces.OnNavigationEventListener;
import com.selnemex.infinitepads.interfaces.OnProductStateChangedListener;
import com.selnemex.infinitepads.interfaces.OnPurchaseActionListener;
import com.selnemex.infinitepads.services.PlaybackService;
import com.selnemex.infinitepads.viewmodels.PlaybackServiceViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the player, the shop over it and the navigation drawer; binds PlaybackService and owns
 * the BillingProcessor that answers the fragments' purchase questions.
 */
public class MainActivity extends AppCompatActivity implements OnNavigationEventListener,
        OnPurchaseActionListener, BillingProcessor.IBillingHandler {
    /**
     * The same tag is used when the player is added and when the tutorial item looks it up again,
     * so the two must stay equal.
     */
    private static final String TAG_PLAYER = "player";

    private DrawerLayout mDrawerLayout;
    private PlaybackServiceViewModel mServiceViewModel;
    private BillingProcessor mBillingProcessor;
    /**
     * Listeners are held strongly until removed. Adding one twice makes it hear each event twice,
     * and ArrayList.remove drops only the first match.
     */
    private List<OnProductStateChangedListener> mOnProductStateChangedListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Billing (the key resource is a placeholder, so no purchase verifies)
        mBillingProcessor = new BillingProcessor(this, getString(R.string.billing_license_key), this);

        // Playback: start the service, so it runs in the foreground, and bind it for the fragments
        mServiceViewModel = new ViewModelProvider(this).get(PlaybackServiceViewModel.class);
        // One intent serves both the start and the bind, so both reach the same service instance.
        Intent intent = new Intent(this, PlaybackService.class);
        // Starting the service as well as binding it keeps it alive after the activity unbinds. On
        // Android 8.0 and later the platform expects a service started this way to call
        // startForeground shortly afterwards.
        ContextCompat.startForegroundService(this, intent);
        // BIND_AUTO_CREATE creates the service if it is not yet running. The ViewModel's
        // connection receives the binder, and onDestroy unbinds with that same connection object.
        bindService(intent, mServiceViewModel.getServiceConnection(), Context.BIND_AUTO_CREATE);

        // Navigation drawer
        mDrawerLayout = findViewById(R.id.activity_main_drawer_layout);
        findViewById(R.id.activity_main_tv_shop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer is closed before navigating so the shop does not appear behind an
                // open drawer.
                mDrawerLayout.closeDrawer(GravityCompat.START);
                onNavigationEvent(DESTINATION_SHOP);
            }
        });
        findViewById(R.id.activity_main_tv_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                ((PlayerFragment) getSupportFragmentManager().findFragmentByTag(TAG_PLAYER)).startTutorial();
            }
        });

        // Only on first creation: after recreation the fragment manager restores the player
        // itself, and adding it again would stack a second player under the same tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_main_fragment_container, new PlayerFragment(), TAG_PLAYER)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handleActivityResult returns true only for results that belong to a purchase flow; every
        // other result still goes to super, so fragments receive their own results.
        if (!mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // This unbind pairs with the bind in onCreate. The started service keeps running after it.
        unbindService(mServiceViewModel.getServiceConnection());
        mBillingProcessor.release();
        super.onDestroy();
    }

    public void ibNavDrawer_Click() {
        // Opens the drawer from the start edge, where the shop and tutorial items are.
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onNavigationEvent(int destination) {
        // Only the shop destination is handled; any other value is ignored.
        if (destination == DESTINATION_SHOP) {
            // The shop goes over the player; back (and the shop's up button) returns to it
            ShopFragment shopFragment = new ShopFragment();
            // The listener routes the shop's purchase, consume and restore requests to this
            // activity.
            shopFragment.setOnPurchaseActionListener(this);
            // The shop is added rather than replacing the player, so the player keeps its views
            // underneath. addToBackStack lets back pop the transaction, which removes the shop.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_main_fragment_container, shopFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    // region purchases

    public boolean isPurchased(String productId) {
        // The answer comes from what the processor has recorded as owned; this method makes no
        // store request of its own.
        return mBillingProcessor.isPurchased(productId);
    }

    // Reads the store listing off the main thread; the listener gets it (or null) on the main thread
    public void getSkuDetailsAsync(final String productId, final IAsyncResultListener<SkuDetails> listener) {
        // A new thread is started on every call, because the listing lookup can block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SkuDetails skuDetails = mBillingProcessor.getPurchaseListingDetails(productId);
                // runOnUiThread moves the result back to the main thread so the listener can touch
                // views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(skuDetails);
                    }
                });
            }
        }).start();
    }

    public void addOnProductStateChangedListener(OnProductStateChangedListener listener) {
        mOnProductStateChangedListeners.add(listener);
    }

    public void removeOnProductStateChangedListener(OnProductStateChangedListener listener) {
        mOnProductStateChangedListeners.remove(listener);
    }

    @Override
    public void onPurchaseAction(String productId) {
        // This launches the store's purchase flow. Its result arrives through onActivityResult and
        // then reaches onProductPurchased or onBillingError.
        mBillingProcessor.purchase(this, productId);
    }

    @Override
    public void onConsumeAction(String productId) {
        // Listeners hear of a consume only when consumePurchase reports success; when it fails,
        // nothing is sent.
        if (mBillingProcessor.consumePurchase(productId)) {
            for (OnProductStateChangedListener listener : mOnProductStateChangedListeners) {
                listener.onProductConsumed(productId);
            }
        }
    }

    @Override
    public void onRestorePurchasesAction() {
        mBillingProcessor.loadOwnedPurchasesFromGoogle();
        // Listeners are told right after the load call returns, whether or not it found any
        // purchases.
        onPurchaseHistoryRestored();
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only the product id is passed on; the TransactionDetails are dropped here.
        for (OnProductStateChangedListener listener : mOnProductStateChangedListeners) {
            listener.onProductPurchased(productId);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        for (OnProductStateChangedListener listener : mOnProductStateChangedListeners) {
            listener.onPurchasesRestored();
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Errors are only logged and no listener is told, so shop items keep their state;
        // MainActivityTest relies on this when no store is present.
        Log.e("JaradsFilter", "MainActivity: billing error " + errorCode + " " + error);
    }

    @Override
    public void onBillingInitialized() {
        Log.d("JaradsFilter", "MainActivity: billing initialized");
    }

    // endregion purchases
}
