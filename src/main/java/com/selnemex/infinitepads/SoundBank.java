package com.selnemex.infinitepads;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A SoundBank is described only by its id. Whether it is bundled or premium decides which resource
 * arrays hold its name.
 */
public class SoundBank {

    // vars
    private Context mContext;
    private String mId;
    private boolean mIsBundled;

    // Constructor
    public SoundBank(Context context, String id) {
        // initialize vars
        mContext = context;
        mId = id;
        mIsBundled = false; // default value, will be updated below

        // determine mIsBundled
        String[] bundledIds = context.getResources().getStringArray(R.array.bundled_soundbank_keys);
        for (String bundledId : bundledIds) {
            if (bundledId.equals(mId)) {
                mIsBundled = true;
                break;
            }
        }
    }

    public String getId() {
        return mId;
    }

    public boolean getIsBundled() {
        return mIsBundled;
    }

    // Get the name/title of a SoundBank
    public String getName() {
        // initialize a string array for reference, and a string array to function as the return value
        // if SoundBank is bundled, use the bundled array resources; if not, use the premium ones
        int keysId = mIsBundled ? R.array.bundled_soundbank_keys : R.array.premium_soundbank_keys;
        int valuesId = mIsBundled ? R.array.bundled_soundbank_values_name : R.array.premium_soundbank_values_name;
        // initialize vars
        String[] ids = mContext.getResources().getStringArray(keysId);
        String[] names = mContext.getResources().getStringArray(valuesId);
        // find the index of SoundBank.mId
        int index;
        for (index=0; index<ids.length; index++) {
            if (ids[index].equals(mId)) break;
        }
        // check for errors, return if no error
        if (index == ids.length) {
            Log.e("JaradsFilter", "SoundBank.getName() error: id not found");
            return "";
        } else {
            return names[index];
        }
    }

    // return a List of Patches that have this SoundBank set as their parent
    public List<Patch> listPatches() {
        List<Patch> patches = new ArrayList<Patch>(); // the arraylist to return
        String[] ids = mContext.getResources().getStringArray(R.array.patch_keys);
        String[] parentBanks = mContext.getResources().getStringArray(R.array.patch_values_parent_bank);
        // for each Patch, if its parent bank is this SoundBank, add it to the List
        boolean endLoop = false; // for optimization
        for (int i=0; i<parentBanks.length; i++) {
            if (parentBanks[i].equals(mId)) {
                // add it to the list
                Patch patch = new Patch(mContext, ids[i]);
                patches.add(patch);
                // in case of optimization: set endLoop = true
                endLoop = true;
            } else {
                if (endLoop) {
                    // optimization: if everything equal to SoundBank Id is in a row, exit early
                    break;
                }
            }
        }
        // return the List of Patches
        return patches;
    }

    // returns the previous Patch in SoundBank
    // if patch is the first in the list, returns the last one
    public Patch getPreviousPatch(Patch patch) {

        // get a list of all Patches in this SoundBank
        List<Patch> patches = listPatches();
        // find the index of Patch to return in Patches list
        int index = -1; // default value, will be changed below
        for (int i=0; i<patches.size(); i++) {
            if (patches.get(i).getId().equals(patch.getId())) {
                index = i;
                break;
            }
        }
        // Null is returned for a patch from another bank or when the bank has no patches, so
        // callers must handle null.
        if (index == -1) {
            // SoundBank does not contain a Patch w/ this id
            Log.e("JaradsFilter", "SoundBank.getPreviousPatch() error: id not found in list of Patches");
            return null;
        } else {
            // decrement index to get the previous one's index - if this is < 0,
            // switch around to the last index
            index--;
            // The index wraps around. With 3 patches, the patch before index 0 is index 2.
            if (index < 0) index = patches.size() - 1;
            // return the previous Patch
            return patches.get(index);
        }
    }

    // returns the next Patch in SoundBank
    // if patch is the last in the list, returns the first one
    public Patch getNextPatch(Patch patch) {

        // get a list of all Patches in this SoundBank
        List<Patch> patches = listPatches();
        // find the index of Patch to return in Patches list
        int index = -1; // default value, will be changed below
        for (int i=0; i<patches.size(); i++) {
            if (patches.get(i).getId().equals(patch.getId())) {
                index = i;
                break;
            }
        }
        // As in getPreviousPatch, an unknown patch or an empty bank yields null.
        if (index == -1) {
            // SoundBank does not contain a Patch w/ this id
            Log.e("JaradsFilter", "SoundBank.getNextPatch() error: id not found in list of Patches");
            return null;
        } else {
            // increment index to get the next one's index - if this is >= patches.size(), switch around to 0
            index++;
            // The index wraps around. With 3 patches, the patch after index 2 is index 0.
            if (index >= patches.size()) index = 0;
            // return the next Patch
            return patches.get(index);
        }
    }
}
