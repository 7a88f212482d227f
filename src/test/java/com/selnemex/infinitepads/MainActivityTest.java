/*
 * Drives the whole app through Host.launch. The tests check the start-up state (notification
 * channels, default patch, service started and bound), the drawer's shop and tutorial items, back
 * navigation from the shop, and that purchases without a store leave items purchasable and the
 * editor locked. Each step that clicks through the UI is followed by Host.settle, so animations
 * and posted work finish before the assertions.
 */
package com.selnemex.infinitepads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;

import com.selnemex.infinitepads.services.PlaybackService;
import com.selnemex.infinitepads.viewmodels.PlaybackServiceViewModel;
import com.selnemex.infinitepads.views.ShopItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * The nav button opens the drawer. Settling lets its animation finish before the drawer is
     * asserted open and the item is clicked.
     */
    static void openDrawerItem(MainActivity activity, int itemId) {
        activity.findViewById(R.id.activity_main_ib_nav_drawer).performClick();
        Host.settle(activity);
        assertTrue(((DrawerLayout) activity.findViewById(R.id.activity_main_drawer_layout))
                .isDrawerOpen(GravityCompat.START));
        activity.findViewById(itemId).performClick();
        Host.settle(activity);
    }

    @Test
    public void appStartsIntoThePlayerWithTheServiceBound() {
        MainActivity activity = Host.launch().get();
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(BaseApp.CHANNEL_ID_PLAYBACK));
        assertNotNull(nm.getNotificationChannel(BaseApp.CHANNEL_ID_ACTIVE_DOWNLOADS));
        // A fresh install starts on this default patch.
        assertEquals("Epic Saw", ((TextView) activity.findViewById(R.id.patchTextView)).getText().toString());
        // Robolectric records the bind as well as the start: two intents for PlaybackService
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().filter(
                i -> i.getComponent() != null && i.getComponent().getClassName().equals(PlaybackService.class.getName())).count());
        // The ViewModel holds the same service object that Host registered for the bind.
        assertSame(Host.service, new ViewModelProvider(activity).get(PlaybackServiceViewModel.class)
                .getService().getValue());
    }

    @Test
    public void drawerShopShowsTheShopAndBackReturnsToThePlayer() {
        MainActivity activity = Host.launch().get();
        openDrawerItem(activity, R.id.activity_main_tv_shop);
        assertTrue(activity.findViewById(R.id.fragment_shop_toolbar).isShown());
        activity.onBackPressed();
        Host.settle(activity);
        // Back pops the shop transaction, so the shop's views leave the hierarchy entirely and the
        // player shows again.
        assertNull(activity.findViewById(R.id.fragment_shop_toolbar));
        assertTrue(activity.findViewById(R.id.patchTextView).isShown());
    }

    @Test
    public void drawerTutorialShowsTheFirstBubbleAgain() {
        MainActivity activity = Host.launch().get();
        // The tutorial is skipped first, so the welcome bubble is hidden before the drawer item
        // brings it back.
        activity.findViewById(R.id.fragment_player_tv_skip_tutorial).performClick();
        Host.settle(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_player_bubble_welcome).getVisibility());
        openDrawerItem(activity, R.id.activity_main_tv_tutorial);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_player_bubble_welcome).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_player_v_tutorial_scrim).getVisibility());
    }

    @Test
    public void purchaseWithNoStoreLeavesItemsPurchasableAndTheEditorLocked() {
        MainActivity activity = Host.launch().get();
        openDrawerItem(activity, R.id.activity_main_tv_shop);
        ShopItem item = activity.findViewById(R.id.fragment_shop_shopitem_envelope_and_filter_controls);
        // With no store available, the click ends in a billing error that is only logged, so the
        // item stays Purchasable.
        item.findViewById(R.id.view_shop_item_tv_price).performClick();
        Host.settle(activity);
        assertEquals(ShopItem.ShopItemState.Purchasable, item.getState());
        assertEquals(ShopItem.ShopItemState.Purchasable, ((ShopItem) activity
                .findViewById(R.id.fragment_shop_shopitem_soundbank_factoryexpansion01)).getState());
        activity.onBackPressed();
        Host.settle(activity);
        activity.findViewById(R.id.fragment_player_ib_sound_editor).performClick();
        Host.settle(activity);
        // The unlock overlay shows because the controls product is not owned.
        activity.findViewById(R.id.fragment_sound_editor_tv_unlock).performClick();
        Host.settle(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_sound_editor_v_unlock_overlay).getVisibility());
    }
}
