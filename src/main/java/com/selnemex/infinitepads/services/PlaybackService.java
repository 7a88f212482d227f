/*
 * Plays the pad audio as both a started and a bound service. It wraps a PlayerManager and keeps
 * the current key, patch and soundbank in LiveData. Clients bind through PlaybackBinder to call
 * the public methods and to observe the key and patch. Toggling a key first requests audio focus,
 * and the system's focus changes then pause, duck, resume or release the player. Each change of
 * the current key rebuilds the foreground notification through an observer set up in onCreate. The
 * starting patch comes from shared preferences, with a fallback to a default patch when that
 * patch's soundbank is not installed.
 */
package com.selnemex.infinitepads.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.selnemex.infinitepads.BaseApp;
import com.selnemex.infinitepads.Key;
import com.selnemex.infinitepads.MainActivity;
import com.selnemex.infinitepads.Patch;
import com.selnemex.infinitepads.PlayerManager;
import com.selnemex.infinitepads.R;
import com.selnemex.infinitepads.SoundBank;
import com.selnemex.infinitepads.utils.Util;

/**
 * A service for playing back audio
 */
public class PlaybackService extends LifecycleService {
    private static final String TAG = "PlaybackService";

    /**
     * Created once per service instance, so every client that binds gets the same binder and
     * therefore the same service.
     */
    private final IBinder mBinder = new PlaybackBinder();
    private PlayerManager mPlayerManager;
    private AudioManager mAudioManager;
    private NotificationManagerCompat mNotificationManager;

    /**
     * Starts at Key.NONE rather than null, so getPlaybackNotification can call equals on it even
     * before any key is toggled.
     */
    private MutableLiveData<Key> mCurrentKey = new MutableLiveData<>(Key.NONE);
    public LiveData<Key> getCurrentKey() {
        return mCurrentKey;
    }

    private MutableLiveData<Patch> mCurrentPatch = new MutableLiveData<>();
    public LiveData<Patch> getCurrentPatch() {
        return mCurrentPatch;
    }

    /**
     * Kept private and always replaced together with mCurrentPatch, so patch navigation works
     * inside the bank the current patch belongs to.
     */
    private MutableLiveData<SoundBank> mCurrentSoundBank = new MutableLiveData<>();

    /**
     * The same id is used for startForeground and for the observer's notify calls, so each update
     * replaces the foreground notification instead of adding a second one.
     */
    public static final int NOTIFICATION_ID_PLAYBACK = 266;

    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;

    @Override
    public void onCreate() {
        super.onCreate();

        mPlayerManager = new PlayerManager(this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Registered with every focus request. Codes other than the four handled here are ignored.
        mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_GAIN");
                        mPlayerManager.audioFocus_Gain();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS");
                        // A permanent loss frees the player and clears the key, so the observer
                        // switches the notification to its not-playing text.
                        mPlayerManager.release();
                        mCurrentKey.postValue(Key.NONE);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT");
                        mPlayerManager.pause();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        Log.d(TAG, "onAudioFocusChange: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        mPlayerManager.duckAudio();
                        break;
                }
            }
        };

        mNotificationManager = NotificationManagerCompat.from(this);
        // Observed against the service's own lifecycle (this is a LifecycleService), so the
        // observer is removed when the service is destroyed.
        mCurrentKey.observe(this, new Observer<Key>() {
            @Override
            public void onChanged(Key key) {
                mNotificationManager.notify(NOTIFICATION_ID_PLAYBACK, getPlaybackNotification());
            }
        });

        // Initialize mCurrentPatch and mCurrentSoundBank live data fields from shared prefs if present
        SharedPreferences sharedPreferences = getSharedPreferences("prefs",Context.MODE_PRIVATE);
        String epicSawId = getResources().getString(R.string.patch_id_factory_epicsaw);
        // Example: with no saved id, the default patch id is loaded. With a saved id whose
        // soundbank folder is missing, the next check replaces it with the default patch.
        String loadedPatchId = sharedPreferences.getString("current_patch_id", epicSawId);
        Patch loadedPatch = new Patch(this, loadedPatchId);
        if (!Util.isSoundBankInstalled(this, loadedPatch.getSoundBankId())) { // Current soundbank is not yet installed
            loadedPatch = new Patch(this, epicSawId); // revert to default patch
        }
        // postValue hands the value to the main thread later, so getValue can still return null
        // right after onCreate until that dispatch runs.
        mCurrentPatch.postValue(loadedPatch);
        SoundBank loadedSoundBank = new SoundBank(this, loadedPatch.getSoundBankId());
        mCurrentSoundBank.postValue(loadedSoundBank);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Promotes the service to the foreground using whatever key state is current; the observer
        // keeps this notification up to date afterwards.
        startForeground(NOTIFICATION_ID_PLAYBACK, getPlaybackNotification());

        // START_NOT_STICKY: if the system kills the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // LifecycleService requires the super call so it can track the bind event in its
        // lifecycle.
        super.onBind(intent);

        return mBinder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Pause audio playback immediately when task is terminated
        mPlayerManager.pause();
        // Focus is given up here as well, so another app's audio is not blocked after the task is
        // swiped away.
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);

        // Ends the started state. The service stays alive while clients are still bound.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Ends the stream and gives up focus when the system destroys the service.
        mPlayerManager.release();
        // Abandoned after the release, so a focus callback cannot arrive for a player that is
        // already freed mid-teardown.
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        super.onDestroy();
    }

    /** Class used to provide access to public methods of the service. */
    public class PlaybackBinder extends Binder {
        public PlaybackService getService() {
            // Return this instance of the service so clients can call public methods
            return PlaybackService.this;
        }
    }

    public void addOnAudioStateChangedListener(PlayerManager.OnAudioStateChangedListener listener) {
        mPlayerManager.addOnAudioStateChangedListener(listener);
    }

    /** Starts or stops the current patch for the given key */
    public int startOrStopPatch(Key key) {
        // Nothing is toggled without focus. -1 tells the caller the request was refused, and the
        // current key is left unchanged.
        if (!requestAudioFocus()) {
            return -1;
        }

        // Uses the value last dispatched to the main thread; a patch posted through
        // setCurrentPatch takes effect only once that post has run.
        Uri uri = mCurrentPatch.getValue().getUri(key);
        int toggleResult = mPlayerManager.startOrStopPatch(uri);

        // A started result posts the given key and any other result posts Key.NONE; the observer then
        // refreshes the notification.
        if (toggleResult == PlayerManager.RESULT_PATCH_STARTED) { // patch started or stopped successfully
            mCurrentKey.postValue(key);
        } else { // issue occurred while starting or stopping patch
            mCurrentKey.postValue(Key.NONE);
        }
        return toggleResult;
    }

    /**
     * Sets the crossfade level of the player.
     *
     * @param percent crossfade amount passed on to the player manager
     */
    public void setCrossfadeByPercent(float percent) {
        mPlayerManager.setCrossfadeByPercent(percent);
    }

    public void setHighpassCutoffFrequency(int freq) {
        mPlayerManager.setHighpassCutoffFrequency(freq);
    }

    public void setLowpassCutoffFrequency(int freq) {
        mPlayerManager.setLowpassCutoffFrequency(freq);
    }

    /**
     * ADJUST_SAME leaves the level untouched, and FLAG_SHOW_UI only displays the system volume
     * panel.
     */
    public void showSystemVolume() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }

    public void selectPreviousPatch() {
        // Which patch counts as previous is decided by the soundbank, based on the current patch.
        Patch previousPatch = mCurrentSoundBank.getValue().getPreviousPatch(mCurrentPatch.getValue());
        setCurrentPatch(previousPatch);
    }

    public void selectNextPatch() {
        Patch nextPatch = mCurrentSoundBank.getValue().getNextPatch(mCurrentPatch.getValue());
        setCurrentPatch(nextPatch);
    }

    /**
     * Rebuilds the soundbank from the patch's own soundbank id, so choosing a patch from another
     * bank also switches the bank used for next and previous.
     */
    public void setCurrentPatch(Patch patch) {
        mCurrentPatch.postValue(patch);
        SoundBank loadedSoundBank = new SoundBank(this, patch.getSoundBankId());
        mCurrentSoundBank.postValue(loadedSoundBank);
    }

    /** Request audio focus. */
    @SuppressWarnings("deprecation")
    private boolean requestAudioFocus() {
        // Uses the older stream-based focus request, asking for lasting focus on the music stream.
        int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Only an immediate grant counts; any other result makes startOrStopPatch return -1.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private Notification getPlaybackNotification() {
        String contentTitle;
        String contentText;
        // When a key is playing, the text names that key and the current patch, so mCurrentPatch
        // must already hold a value at that point.
        if (mCurrentKey.getValue().equals(Key.NONE)) {
            contentTitle = getString(R.string.notification_title_playback_not_playing);
            contentText = getString(R.string.notification_text_playback_not_playing);
        } else {
            contentTitle = getString(R.string.notification_title_playback_playing);
            contentText = getString(R.string.notification_text_playback_playing,
                    Util.getKeyDisplayName(this, mCurrentKey.getValue()),
                    mCurrentPatch.getValue().getName());
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        return new NotificationCompat.Builder(this, BaseApp.CHANNEL_ID_PLAYBACK)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setColorized(true)
                .setColor(Color.parseColor("#8e60dd"))
                .build();
    }
}
