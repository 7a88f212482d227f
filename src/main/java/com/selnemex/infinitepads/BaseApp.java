/*
 * Registers two low-importance notification channels when the application process starts, one for
 * active downloads and one for playback, so that notifications posted with these IDs have a
 * channel on Android 8.0 and later. On older versions nothing is created.
 */
package com.selnemex.infinitepads;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class BaseApp extends Application {
    /**
     * The system keys a channel's user settings by this ID, so changing it registers a new channel
     * on devices that already created the old one.
     */
    public static final String CHANNEL_ID_ACTIVE_DOWNLOADS = "channel_active_downloads";
    public static final String CHANNEL_ID_PLAYBACK = "channel_playback";
    @Override
    public void onCreate() {
        super.onCreate();

        // Application.onCreate runs before any activity or service of the app, so the channels
        // exist before any notification can be posted.
        createNotificationChannels();
    }

    /* Create Notification channels for Android version .OREO or later
     */
    private void createNotificationChannels() {
        // NotificationChannel and createNotificationChannel only exist from API 26, so the whole
        // body is skipped on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channelActiveDownloads = new NotificationChannel(
                    CHANNEL_ID_ACTIVE_DOWNLOADS,
                    getString(R.string.channel_name_active_downloads),
                    NotificationManager.IMPORTANCE_LOW
            );
            channelActiveDownloads.setDescription(getString(R.string.channel_description_active_downloads));
            NotificationChannel channelPlayback = new NotificationChannel(
                    CHANNEL_ID_PLAYBACK,
                    getString(R.string.channel_name_playback),
                    NotificationManager.IMPORTANCE_LOW
            );
            channelPlayback.setDescription(getString(R.string.channel_description_playback));
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Running this on every launch is allowed: creating an ID that already exists only
            // updates its name and description and keeps the importance the user chose.
            notificationManager.createNotificationChannel(channelActiveDownloads);
            notificationManager.createNotificationChannel(channelPlayback);
        }
    }
}
