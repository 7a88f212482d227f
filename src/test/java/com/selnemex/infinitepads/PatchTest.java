/*
 * Checks that the bundled factory bank lists its patches in resource order and wraps when stepping
 * through them. It also checks how a patch's sound uri is built: a raw resource for every key of a
 * bundled patch, or an .ogg path under the sound-bank directory for a premium bank.
 */
package com.selnemex.infinitepads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.net.Uri;

import com.selnemex.infinitepads.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bundledBankListsItsPatchesAndStepsThroughThemWrapping() {
        SoundBank bank = new SoundBank(context, "factory");
        List<Patch> patches = bank.listPatches();
        // The factory bank has three patches, in the order of the resource arrays.
        assertEquals(3, patches.size());
        Patch first = patches.get(0), last = patches.get(2);
        assertEquals("factory_epicsaw", first.getId());
        assertEquals("Epic Saw", first.getName());
        assertEquals("factory", first.getSoundBankId());
        assertEquals("factory_softpad", bank.getNextPatch(first).getId());
        // Stepping wraps both ways: next after the last gives the first, and previous before the
        // first gives the last.
        assertEquals(first.getId(), bank.getNextPatch(last).getId());
        assertEquals(last.getId(), bank.getPreviousPatch(first).getId());
        // A patch from another bank is not in this one, so both steps return null.
        assertNull(bank.getNextPatch(new Patch(context, "factoryexpansion01_glasspad")));
        assertNull(bank.getPreviousPatch(new Patch(context, "factoryexpansion01_glasspad")));
    }

    @Test
    public void bundledPatchPlaysARawResourceAndPremiumPatchADownloadedFile() {
        assertEquals(Uri.parse("android.resource://com.selnemex.infinitepads/raw/factory_epicsaw_cd"),
                new Patch(context, "factory_epicsaw").getUri(Key.CD));
        for (Patch patch : new SoundBank(context, "factory").listPatches()) {
            // Twelve keys per patch. getIdentifier returns 0 when a raw resource is missing, so
            // each patch must ship a sound for every key.
            for (int key = 0; key < 12; key++) {
                assertNotEquals(0, context.getResources().getIdentifier(
                        patch.getId() + "_" + Key.getString(key), "raw", context.getPackageName()));
            }
        }
        Patch premium = new Patch(context, "factoryexpansion01_darkdrone");
        assertEquals("factoryexpansion01", premium.getSoundBankId());
        // The premium layout is bank/patch/patch_key.ogg under the sound-bank directory.
        File file = new File(Util.getSoundBanksDir(context),
                "factoryexpansion01/factoryexpansion01_darkdrone/factoryexpansion01_darkdrone_ga.ogg");
        assertEquals(Uri.fromFile(file), premium.getUri(Key.GA));
    }
}
