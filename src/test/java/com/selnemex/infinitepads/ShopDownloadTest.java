/*
 * Robolectric tests for the shop screen and the soundbank download that it starts. Before each
 * test, an HTTP server on the loopback address serves every path with the path itself as the body.
 * A system property points the downloads at that server, and a chosen file name can be made to
 * return 404. The tests open the shop, either from the menu or over the patch browser, and send
 * download update broadcasts to move the soundbank item between states. They also take the service
 * intent that a tap starts and run DownloadIntentService on it directly. They then check the item
 * state, the installed files, the completion notification, the browser's bank list and playback of
 * the new bank.
 */
package com.selnemex.infinitepads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnemex.infinitepads.services.DownloadIntentService;
import com.selnemex.infinitepads.utils.Util;
import com.selnemex.infinitepads.views.ShopItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlaybackTest.Speaker.class)
public class ShopDownloadTest {
    /**
     * Product id put in every faked update broadcast, so that the soundbank item takes the update
     * as its own.
     */
    private static final String PRODUCT = "com.selnemex.infinitepads.soundbank_factory_expansion_01";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private HttpServer server;
    /**
     * File-name suffix that the server answers with 404. While it is null, every path is served.
     */
    private String missing;

    /** The soundbank server, on this machine: each file's body is its own name. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; the base URL below is built from whichever port
        // was bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            // A path ending in the missing name gets a 404 with length -1, which means no body.
            // Any other path gets 200 with its own UTF-8 bytes; for example "/soundbanks/x.ogg" is
            // served as those 17 bytes.
            boolean absent = missing != null && path.endsWith(missing);
            exchange.sendResponseHeaders(absent ? 404 : 200, absent ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!absent) out.write(body);
            }
        });
        server.start();
        System.setProperty("infinitepads.download.base", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        server.stop(0);
        // The property is cleared, so the next test starts without a download base set until its
        // own serve() runs.
        System.clearProperty("infinitepads.download.base");
        PlaybackTest.releasePlayer((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    private void click(View view) {
        view.performClick();
        Host.settle(activity);
    }

    private void openShop() {
        // The controller is kept so that one test can pause and resume the activity.
        controller = Host.launch();
        activity = controller.get();
        click(activity.findViewById(R.id.fragment_player_tv_skip_tutorial));
        click(activity.findViewById(R.id.activity_main_ib_nav_drawer));
        click(activity.findViewById(R.id.activity_main_tv_shop));
    }

    private ShopItem item(int id) {
        return activity.findViewById(id);
    }

    private ShopItem soundbankItem() {
        return item(R.id.fragment_shop_shopitem_soundbank_factoryexpansion01);
    }

    /**
     * Sends a download update as a local broadcast and idles the main looper so receivers have run
     * before the caller checks anything. The codes used here are 0 with a progress for
     * Downloading, 1 for Installed and -1 for Downloadable.
     */
    private void broadcast(int updateCode, int progress) {
        Intent intent = new Intent(DownloadIntentService.INTENT_ACTION_DOWNLOAD_UPDATE)
                .putExtra("product_id", PRODUCT).putExtra("update_code", updateCode).putExtra("progress", progress);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the soundbank item once the download error broadcast has made it Downloadable again. */
    private Intent tapDownloadable() {
        broadcast(-1, 0);
        assertEquals(ShopItem.ShopItemState.Downloadable, soundbankItem().getState());
        // Empties the queue of services started so far. The read after the tap then returns only
        // the intent that the tap itself started, or null if it started none.
        while (shadowOf(app).getNextStartedService() != null) { }  // drop the start's intents
        click(soundbankItem().findViewById(R.id.view_shop_item_ib_download));
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void shopListsBothItemsUnpaidAndFollowsDownloadBroadcasts() {
        openShop();
        // Both shop items start as Purchasable with a "Buy" label, and the buy-pro button is
        // hidden.
        for (ShopItem shopItem : new ShopItem[]{item(R.id.fragment_shop_shopitem_envelope_and_filter_controls), soundbankItem()}) {
            assertEquals(ShopItem.ShopItemState.Purchasable, shopItem.getState());
            assertEquals("Buy", ((TextView) shopItem.findViewById(R.id.view_shop_item_tv_price)).getText().toString());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_shop_b_buy_pro).getVisibility());

        // Update 0 at 40 shows Downloading with the bar at 40. Update 1 then shows Installed, and
        // update -1 shows Downloadable.
        broadcast(0, 40);
        assertEquals(ShopItem.ShopItemState.Downloading, soundbankItem().getState());
        assertEquals(40, ((android.widget.ProgressBar) soundbankItem().findViewById(R.id.view_shop_item_progress_bar)).getProgress());
        broadcast(1, 0);
        assertEquals(ShopItem.ShopItemState.Installed, soundbankItem().getState());
        broadcast(-1, 0);
        assertEquals(ShopItem.ShopItemState.Downloadable, soundbankItem().getState());

        click(activity.findViewById(R.id.fragment_shop_tv_restore));  // recomputed from billing: unpaid
        assertEquals(ShopItem.ShopItemState.Purchasable, soundbankItem().getState());

        ViewGroup toolbar = activity.findViewById(R.id.fragment_shop_toolbar);
        // Clicks each image button in the toolbar; once they have been clicked, the shop's toolbar
        // must be gone from the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) click(toolbar.getChildAt(i));
        }
        assertNull(activity.findViewById(R.id.fragment_shop_toolbar));
    }

    @Test
    public void downloadableItemNeedsTheNetwork() {
        openShop();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection; the tap must then start no service and
        // show the toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(tapDownloadable());
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }

    private void openShopOverTheBrowser() {
        openShop();
        // Back leaves the shop opened from the menu. The shop is then reopened from the patch
        // browser, so that going back later lands on the browser.
        activity.onBackPressed();
        click(activity.findViewById(R.id.patchTextView));
        click(activity.findViewById(R.id.fragment_patch_browser_ib_shop));
    }

    @Test
    public void downloadInstallsTheBankWhichTheBrowserListsAndPlays() throws Exception {
        openShopOverTheBrowser();
        Intent intent = tapDownloadable();
        assertEquals(ShopItem.ShopItemState.Downloading, soundbankItem().getState());
        assertEquals("factoryexpansion01", intent.getStringExtra("soundbank_id"));

        // Collects each update code the service sends; 9 is only the fallback for an update that
        // has no code.
        List<Integer> codes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent update) {
                codes.add(update.getIntExtra("update_code", 9));
            }
        }, new IntentFilter(DownloadIntentService.INTENT_ACTION_DOWNLOAD_UPDATE));
        // handleIntent runs the download on the test thread. The receiver registered just above
        // therefore gets every update once the looper is idled.
        Robolectric.buildIntentService(DownloadIntentService.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();

        // The run is expected to send 25 updates, the last being code 1, the finished state.
        assertEquals(25, codes.size());
        assertEquals(Integer.valueOf(1), codes.get(24));
        assertTrue(Util.isSoundBankInstalled(app, "factoryexpansion01"));
        File file = new File(Util.getSoundBanksDir(app),
                "factoryexpansion01/factoryexpansion01_glasspad/factoryexpansion01_glasspad_cd.ogg");
        // The saved file holds the request path, which shows it was written from the server's
        // response to that path.
        assertEquals("/soundbanks/factoryexpansion01/factoryexpansion01_glasspad/factoryexpansion01_glasspad_cd.ogg",
                new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The completion notification is looked up by id 1.
        assertEquals("Download complete", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ShopItem.ShopItemState.Installed, soundbankItem().getState());

        activity.onBackPressed();
        Host.settle(activity);
        click(activity.findViewById(R.id.fragment_patch_browser_ib_back));
        RecyclerView banks = activity.findViewById(R.id.fragment_patch_browser_rv_banks);
        // The browser now lists two banks. Position 1 is taken as the new bank, and its patch 0
        // must become current as "Glass Pad".
        assertEquals(2, banks.getAdapter().getItemCount());
        click(banks.findViewHolderForAdapterPosition(1).itemView);
        click(((RecyclerView) activity.findViewById(R.id.fragment_patch_browser_rv_patches))
                .findViewHolderForAdapterPosition(0).itemView);
        assertEquals("Glass Pad", ((TextView) activity.findViewById(R.id.patchTextView)).getText().toString());

        // The downloaded files hold only their paths as text. So the c file's URI is registered
        // with Host.tone(200, 0), the c button is pressed, and the test waits on sound 0 and
        // expects a peak above 0.
        Host.registerSound(Uri.fromFile(new File(file.getParent(), "factoryexpansion01_glasspad_c.ogg")), Host.tone(200, 0));
        activity.findViewById(R.id.cButton).performClick();
        shadowOf(getMainLooper()).idle();
        PlaybackTest.awaitSound(0);
        assertTrue(PlaybackTest.peak(0) > 0);
    }

    @Test
    public void missingFileOnTheServerEndsTheDownloadWithAnError() {
        // Only the darkdrone e file returns 404. The run must then leave the item Downloadable and
        // the bank not installed.
        missing = "factoryexpansion01_darkdrone_e.ogg";
        openShop();
        Intent intent = tapDownloadable();
        Robolectric.buildIntentService(DownloadIntentService.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        assertEquals(ShopItem.ShopItemState.Downloadable, soundbankItem().getState());
        assertFalse(Util.isSoundBankInstalled(app, "factoryexpansion01"));
    }

    @Test
    public void downloadEndingWhileTheAppIsPausedShowsOnReturn() {
        openShopOverTheBrowser();
        Intent intent = tapDownloadable();
        // The service runs while the activity is paused. After resume, the shop and the browser
        // must show the result: the item recomputed from billing and two banks listed.
        controller.pause();
        Robolectric.buildIntentService(DownloadIntentService.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        controller.resume();
        assertEquals(ShopItem.ShopItemState.Purchasable, soundbankItem().getState());  // recomputed: unpaid
        activity.onBackPressed();
        Host.settle(activity);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.fragment_patch_browser_rv_banks)).getAdapter().getItemCount());
    }
}
