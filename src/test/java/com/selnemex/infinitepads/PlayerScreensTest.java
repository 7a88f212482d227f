/*
 * Robolectric tests for the screens that open over the player: the patch browser, the sound editor
 * and the tutorial bubbles. Each test launches MainActivity through Host, and most skip the
 * tutorial first. The tests then drive the screens by clicking views by id, settling the activity
 * after each click, and checking visibility, texts, list colours, saved preferences and the
 * service's current patch. The reopen helper closes a screen by its scrim and reopens it before
 * the close has settled, which exercises opening during a slide-out.
 */
package com.selnemex.infinitepads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The screens over the player: patch browser, sound editor and tutorial. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreensTest {
    /**
     * The activity under test, replaced by each launch; every helper below looks up views in it.
     */
    private MainActivity activity;

    /**
     * Starts the app and dismisses the tutorial, so its bubbles and scrim don't cover the controls
     * the test uses.
     */
    private void launchPastTutorial() {
        activity = Host.launch().get();
        click(R.id.fragment_player_tv_skip_tutorial);
    }

    private void click(int id) {
        // Each click is followed by Host.settle on the activity, so the checks that follow see the
        // click's outcome.
        activity.findViewById(id).performClick();
        Host.settle(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Finds the list item by adapter position, which needs that item to be laid out:
     * findViewHolderForAdapterPosition gives null otherwise, and the click then throws.
     */
    private void clickItem(int listId, int position) {
        ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.settle(activity);
    }

    /** The text colour of a list item (its only child is its TextView). */
    private int itemColor(int listId, int position) {
        // Like clickItem, this needs the item at that position to have a bound view holder.
        View item = ((RecyclerView) activity.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) ((ViewGroup) item).getChildAt(0)).getCurrentTextColor();
    }

    /** Closes a screen by its scrim and reopens it before its slide-out ends, then closes it again. */
    private void reopenWhileSlidingOut(int scrim, int opener, int content) {
        // This click skips Host.settle, so the screen is still closing when the opener is clicked
        // on the next line.
        activity.findViewById(scrim).performClick();
        click(opener);
        // Reopening during the slide-out is expected to keep the scrim shown and the content
        // attached; the final settled scrim click must then remove the content.
        assertEquals(View.VISIBLE, activity.findViewById(scrim).getVisibility());
        assertNotNull(activity.findViewById(content));
        click(scrim);
        assertNull(activity.findViewById(content));
    }

    @Test
    public void patchBrowserShowsTheBanksAndPatchesAndMakesATappedPatchCurrent() {
        // At start the Factory bank is open with three patches, and patch 0 is drawn in the
        // selected colour as the current one.
        launchPastTutorial();
        click(R.id.patchTextView);
        // Reference colour for the highlighted bank or patch, used with itemColor to tell which
        // row is marked current.
        int selected = activity.getResources().getColor(R.color.color_fragment_patch_browser_text_selected);
        assertEquals("Factory", text(R.id.fragment_patch_browser_tv_soundbank));
        RecyclerView banks = activity.findViewById(R.id.fragment_patch_browser_rv_banks);
        assertEquals(1, banks.getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.fragment_patch_browser_rv_patches)).getAdapter().getItemCount());
        assertEquals(selected, itemColor(R.id.fragment_patch_browser_rv_patches, 0));
        assertNotEquals(selected, itemColor(R.id.fragment_patch_browser_rv_patches, 1));

        // The soundbank tip shows on the first visit; its button hides it, and after the browser
        // is reopened it is still GONE.
        View tip = activity.findViewById(R.id.fragment_patch_browser_bubble_soundbank);
        assertEquals(View.VISIBLE, tip.getVisibility());
        tip.findViewById(R.id.view_tutorial_bubble_tv_button).performClick();
        Host.settle(activity);
        assertEquals(View.GONE, tip.getVisibility());

        // Back swaps the bank title for the bank list, with Factory highlighted; picking a bank
        // hides the list and shows its name again, and tapping the name reopens the list.
        click(R.id.fragment_patch_browser_ib_back);
        assertEquals(View.VISIBLE, banks.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_patch_browser_tv_soundbank).getVisibility());
        assertEquals(selected, itemColor(R.id.fragment_patch_browser_rv_banks, 0));
        clickItem(R.id.fragment_patch_browser_rv_banks, 0);
        assertEquals(View.GONE, banks.getVisibility());
        assertEquals("Factory", text(R.id.fragment_patch_browser_tv_soundbank));
        click(R.id.fragment_patch_browser_tv_soundbank);
        assertEquals(View.VISIBLE, banks.getVisibility());
        clickItem(R.id.fragment_patch_browser_rv_banks, 0);

        // Tapping patch 1 makes factory_softpad current, shows "Soft Pad" on the player, and
        // closes the browser: its views are detached and its scrim hidden.
        clickItem(R.id.fragment_patch_browser_rv_patches, 1);
        assertEquals("factory_softpad", Host.service.getCurrentPatch().getValue().getId());
        assertEquals("Soft Pad", text(R.id.patchTextView));
        assertNull(activity.findViewById(R.id.fragment_patch_browser_rv_banks));
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_player_v_patch_browser_scrim).getVisibility());

        click(R.id.patchTextView);
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_patch_browser_bubble_soundbank).getVisibility());
        // On reopening, the highlight has moved to patch 1, the new current patch.
        assertEquals(selected, itemColor(R.id.fragment_patch_browser_rv_patches, 1));
        click(R.id.fragment_player_v_patch_browser_scrim);
        assertNull(activity.findViewById(R.id.fragment_patch_browser_rv_banks));

        click(R.id.patchTextView);
        reopenWhileSlidingOut(R.id.fragment_player_v_patch_browser_scrim, R.id.patchTextView,
                R.id.fragment_patch_browser_rv_patches);
    }

    @Test
    public void patchBrowserShopButtonOpensTheShop() {
        launchPastTutorial();
        click(R.id.patchTextView);
        click(R.id.fragment_patch_browser_ib_shop);
        assertTrue(activity.findViewById(R.id.fragment_shop_toolbar).isShown());
    }

    @Test
    public void soundEditorRestoresSetsAndSavesItsValuesBehindTheLock() {
        launchPastTutorial();
        // The editor opens with the values it starts from: a crossfade of 5.0 s, a high-pass
        // cutoff of 21 Hz and a low-pass cutoff of 672 Hz. The unlock overlay and the unlock label
        // are shown over its controls.
        click(R.id.fragment_player_ib_sound_editor);
        assertEquals("5.0 s", text(R.id.fragment_sound_editor_tv_crossfade_value));
        assertEquals("21 Hz", text(R.id.fragment_sound_editor_tv_highpass_value));
        assertEquals("672 Hz", text(R.id.fragment_sound_editor_tv_lowpass_value));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_sound_editor_v_unlock_overlay).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_sound_editor_tv_unlock).getVisibility());

        SeekBar crossfade = activity.findViewById(R.id.fragment_sound_editor_sb_crossfade);
        // setProgress(25) is expected to read 2.5 s at once and to be stored as 0.25. A high-pass
        // progress of 10 is expected to read 42 Hz.
        crossfade.setProgress(25);
        assertEquals("2.5 s", text(R.id.fragment_sound_editor_tv_crossfade_value));
        // setProgress alone doesn't end a touch, so the stop-tracking callback is called by hand
        // through the shadow; the preference check below expects the value to be stored by then.
        shadowOf(crossfade).getOnSeekBarChangeListener().onStopTrackingTouch(crossfade);
        SeekBar highpass = activity.findViewById(R.id.fragment_sound_editor_sb_highpass_cutoff);
        highpass.setProgress(10);
        assertEquals("42 Hz", text(R.id.fragment_sound_editor_tv_highpass_value));
        shadowOf(highpass).getOnSeekBarChangeListener().onStopTrackingTouch(highpass);
        // The default of -1 makes a missing key fail. The delta of 0 demands exactly 0.25.
        assertEquals(0.25f, activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .getFloat(SoundEditorFragment.PREF_KEY_CROSSFADE_PERCENT, -1), 0f);

        // Closing by the scrim removes the editor's views; reopening must restore both texts and
        // the slider position from what was saved.
        click(R.id.fragment_player_v_sound_editor_scrim);
        assertNull(activity.findViewById(R.id.fragment_sound_editor_sb_crossfade));
        click(R.id.fragment_player_ib_sound_editor);
        assertEquals("2.5 s", text(R.id.fragment_sound_editor_tv_crossfade_value));
        assertEquals("42 Hz", text(R.id.fragment_sound_editor_tv_highpass_value));
        assertEquals(25, ((SeekBar) activity.findViewById(R.id.fragment_sound_editor_sb_crossfade)).getProgress());

        reopenWhileSlidingOut(R.id.fragment_player_v_sound_editor_scrim, R.id.fragment_player_ib_sound_editor,
                R.id.fragment_sound_editor_sb_crossfade);
    }

    @Test
    public void tutorialShowsItsTenBubblesInTurnOnceOnly() {
        // Launches without skipping, so the tutorial is shown from its first bubble.
        activity = Host.launch().get();
        int[] bubbles = {R.id.fragment_player_bubble_welcome, R.id.fragment_player_bubble_intro_1,
                R.id.fragment_player_bubble_intro_2, R.id.fragment_player_bubble_intro_3,
                R.id.fragment_player_bubble_patch_browser, R.id.fragment_player_bubble_key_button,
                R.id.fragment_player_bubble_sound_editor, R.id.fragment_player_bubble_arrows,
                R.id.fragment_player_bubble_menu, R.id.fragment_player_bubble_finished};
        // Bubble i reads "i+1 of 10", and the next bubble stays GONE until this one's button is
        // clicked. For example, the third pass checks intro_2 for "3 of 10" while intro_3 is
        // hidden.
        for (int i = 0; i < bubbles.length; i++) {
            View bubble = activity.findViewById(bubbles[i]);
            assertEquals(View.VISIBLE, bubble.getVisibility());
            assertEquals((i + 1) + " of 10", ((TextView) bubble.findViewById(R.id.view_tutorial_bubble_tv_count)).getText().toString());
            if (i + 1 < bubbles.length) assertEquals(View.GONE, activity.findViewById(bubbles[i + 1]).getVisibility());
            bubble.findViewById(R.id.view_tutorial_bubble_tv_button).performClick();
            Host.settle(activity);
            assertEquals(View.GONE, bubble.getVisibility());
        }
        // After the tenth bubble, the tutorial scrim and the skip link are hidden as well.
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_player_v_tutorial_scrim).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_player_tv_skip_tutorial).getVisibility());

        // A new activity, built straight from Robolectric rather than through Host, must not show
        // the welcome bubble again. This is how the test checks that the tutorial runs only once.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_player_bubble_welcome).getVisibility());
    }
}
