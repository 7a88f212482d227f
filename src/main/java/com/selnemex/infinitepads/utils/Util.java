/*
 * Static helpers with no shared state: a check that a sound bank's files exist under internal
 * storage, recursive delete and listing, a network check, key-name lookup, and conversions between
 * 16-bit and float audio and between interleaved and per-channel buffers. percentToFreq maps a 0–1
 * slider value onto 21·2^(10·percent), so 0 gives 21, 0.5 gives 672 and 1 gives 21504, spreading
 * the low frequencies out.
 */
package com.selnemex.infinitepads.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.selnemex.infinitepads.Key;
import com.selnemex.infinitepads.Patch;
import com.selnemex.infinitepads.R;
import com.selnemex.infinitepads.SoundBank;

import java.io.File;

public class Util
{

	/**
	 * Helper that checks whether all the required files of a SoundBank have been installed in internal storage.
	 * It is the caller's responsibility to put this method on another thread because this may take awhile.
	 */
	public static boolean isSoundBankInstalled(Context context, String soundBankId)
	{
		// Each key file path is built under the same soundbanks directory that getSoundBanksDir
		// returns, so installation and this check must agree on that location.
		String soundBanksDirPath = Util.getSoundBanksDir(context).getPath();
		SoundBank soundBank = new SoundBank(context, soundBankId);
		// bundled SoundBanks are always installed:
		if (soundBank.getIsBundled()) {
			return true;
		}
		// Every patch must have all 12 key files; the first missing one makes the result false
		// without checking the rest.
		for (Patch patch : soundBank.listPatches()) {
			String patchId = patch.getId();
			// make sure each key file of this Patch exists:
			for (int key = 0; key < 12; ++key) {
				// key filename format: "buchla-basic_0_C.ogg"
				String keyPath = soundBanksDirPath + File.separator
						+ soundBankId + File.separator
						+ patchId + File.separator
						+ patchId + "_"
						+ Key.getString(key) + ".ogg";
				File keyFile = new File(keyPath);
				if (!keyFile.exists()) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null active network (no connection at all) counts as unavailable, as does one that
		// exists but is not connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public static File getSoundBanksDir(Context context)
	{
		return new File(context.getFilesDir(), "soundbanks");
	}

	/**
	 * Helper that deletes the given internal file.
	 * If passed directory, will do it all recursively.
	 */
	public static void deleteInternalRecursive(File file)
	{
		if (file == null || !file.exists()) {
			Log.e("AppFilter", "Util.deleteInternalRecursive - " + "file is null or doesn't exist: " + file);
			return;
		}

		// Children are deleted first, because a directory can only be removed once it is empty.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (File f : children) {
				deleteInternalRecursive(f);
			}
		}

		// The boolean result of delete is ignored, so a failed deletion is not reported.
		file.delete();
	}

	/**
	 * @param percent 0-1
	 */
	public static int percentToFreq(float percent)
	{
		// expand lower frequencies off the slider, so they don't all crunch together on the end
		return (int) (21 * Math.pow(2, percent * 10));
	}

	public static String getKeyDisplayName(Context context, Key key)
	{
		String ret;
		// Maps each Key constant to its localized string resource; any constant not listed here
		// gives an empty string.
		switch (key) {
			case C: {
				ret = context.getString(R.string.key_c);
				break;
			}
			case CD: {
				ret = context.getString(R.string.key_cd);
				break;
			}
			case D: {
				ret = context.getString(R.string.key_d);
				break;
			}
			case DE: {
				ret = context.getString(R.string.key_de);
				break;
			}
			case E: {
				ret = context.getString(R.string.key_e);
				break;
			}
			case F: {
				ret = context.getString(R.string.key_f);
				break;
			}
			case FG: {
				ret = context.getString(R.string.key_fg);
				break;
			}
			case G: {
				ret = context.getString(R.string.key_g);
				break;
			}
			case GA: {
				ret = context.getString(R.string.key_ga);
				break;
			}
			case A: {
				ret = context.getString(R.string.key_a);
				break;
			}
			case AB: {
				ret = context.getString(R.string.key_ab);
				break;
			}
			case B: {
				ret = context.getString(R.string.key_b);
				break;
			}
			default: {
				ret = "";
				break;
			}
		}
		return ret;
	}

	// audio data conversion

	public static float[] shortToFloat(short[] sArray)
	{
		int N = sArray.length;
		float fArray[] = new float[N];

		for (int i = 0; i < N; i++) {
			// Dividing by 32767 maps 32767 to 1.0 and -32768 to about -1.00003.
			fArray[i] = (sArray[i] / 32767.0f);
		}

		return fArray;
	}

	public static short[] floatToShort(float fBuffer[])
	{
		short sBuffer[] = new short[fBuffer.length];
		for (int i = 0; i < fBuffer.length; ++i) {
			// Scales by 32767 and truncates toward zero, so 0.5 becomes 16383 (from 16383.5).
			sBuffer[i] = (short) (fBuffer[i] * Short.MAX_VALUE);
		}
		return sBuffer;
	}

	public static float[][] deinterleave(float[] interleavedBuffer, int numChannels)
	{
		// Integer division drops a trailing partial frame: 5 samples in 2 channels give 2 frames.
		int numFrames = interleavedBuffer.length / numChannels;
		float[][] deinterleavedBuffer = new float[numChannels][];
		for (int chan = 0; chan < numChannels; ++chan) {
			deinterleavedBuffer[chan] = new float[numFrames];
			for (int frame = 0; frame < numFrames; ++frame) {
				// Sample i of channel c sits at i·numChannels + c, so [L0,R0,L1,R1] becomes
				// [[L0,L1],[R0,R1]].
				deinterleavedBuffer[chan][frame] = interleavedBuffer[frame * numChannels + chan];
			}
		}
		return deinterleavedBuffer;
	}

	public static float[] interleave(float[][] deinterleavedBuffer)
	{
		int numChan = deinterleavedBuffer.length;
		// The frame count comes from channel 0, so every channel is expected to have the same
		// length.
		float[] interleavedBuffer = new float[deinterleavedBuffer[0].length * numChan];
		for (int chan = 0; chan < numChan; ++chan) {
			for (int frame = 0; frame < deinterleavedBuffer[0].length; ++frame) {
				interleavedBuffer[frame * numChan + chan] = deinterleavedBuffer[chan][frame];
			}
		}
		return interleavedBuffer;
	}

	public static void logFilesRecursive(File root)
	{
		// Depth-first walk: each path is logged before its directory contents are.
		File[] files = root.listFiles();
		for (File file : files) {
			Log.d("AppFilter", file.getPath());
			if (file.isDirectory()) {
				logFilesRecursive(file);
			}
		}
	}

}
