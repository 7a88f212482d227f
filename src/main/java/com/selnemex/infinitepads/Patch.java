package com.selnemex.infinitepads;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.selnemex.infinitepads.utils.Util;

import java.io.File;

/**
 * A Patch is described only by its id. Its name and parent SoundBank come from the patch resource
 * arrays; its sound is a raw resource when its SoundBank is bundled, or a downloaded file if not.
 */
public class Patch {

    // vars
    private Context mContext;
    private String mId;
    private String mName;
    private String mSoundBankId;

    // Constructor
    public Patch(Context context, String id) {
        // initialize vars
        mContext = context;
        mId = id;
        mName = ""; // default value, will be updated below

        // find the name and the parent bank at the index of this Patch's id
        String[] ids = context.getResources().getStringArray(R.array.patch_keys);
        String[] names = context.getResources().getStringArray(R.array.patch_values_name);
        String[] parentBanks = context.getResources().getStringArray(R.array.patch_values_parent_bank);
        for (int i=0; i<ids.length; i++) {
            if (ids[i].equals(mId)) {
                mName = names[i];
                mSoundBankId = parentBanks[i];
                return;
            }
        }
        Log.e("JaradsFilter", "Patch() error: id not found");
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getSoundBankId() {
        return mSoundBankId;
    }

    // Get the Uri of this Patch's sound for a key
    public Uri getUri(Key key) {
        String fileName = mId + "_" + Key.getString(key);
        // bundled sounds are raw resources of the app
        if (new SoundBank(mContext, mSoundBankId).getIsBundled()) {
            return Uri.parse("android.resource://" + mContext.getPackageName() + "/raw/" + fileName);
        }
        // premium sounds are the files that DownloadIntentService writes
        File file = new File(Util.getSoundBanksDir(mContext), mSoundBankId + File.separator
                + mId + File.separator + fileName + ".ogg");
        return Uri.fromFile(file);
    }
}
