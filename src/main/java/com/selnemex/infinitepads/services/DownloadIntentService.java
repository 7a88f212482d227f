package com.selnemex.infinitepads.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selnemex.infinitepads.BaseApp;
import com.selnemex.infinitepads.Key;
import com.selnemex.infinitepads.MainActivity;
import com.selnemex.infinitepads.R;
import com.selnemex.infinitepads.utils.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A service for running downloads
 */
public class DownloadIntentService extends IntentService {
    private static final String TAG = "DownloadIntentService";

    // Actions
    public static final String INTENT_ACTION_DOWNLOAD_UPDATE = "com.selnemex.infinitepads.INTENT_ACTION_DOWNLOAD_UPDATE";
    // Intent extras
    public static final String EXTRA_PRODUCT_ID = "product_id";
    public static final String EXTRA_SOUNDBANK_ID = "soundbank_id";
    public static final String EXTRA_PATCH_IDS = "patch_ids";
    public static final String EXTRA_UPDATE_CODE = "update_code";
    public static final String EXTRA_PROGRESS = "progress";
    // Intent extra fields
    public static final int UPDATE_CODE_UPDATE_PROGRESS = 0;
    public static final int UPDATE_CODE_DOWNLOAD_COMPLETE = 1;
    public static final int UPDATE_CODE_DOWNLOAD_ERROR = -1;

    private static final int NOTIFICATION_ID = 1;
    /**
     * Total bytes of this soundbank's files, used as the divisor for the progress percentage.
     */
    private static final long TOTAL_SIZE_SOUNDBANK_FACTORY_EXPANSION_01 = 14934390;

    private PowerManager.WakeLock mWakeLock;
    private LocalBroadcastManager mLocalBroadcastManager;
    private NotificationCompat.Builder mNotification;
    private NotificationManagerCompat mNotificationManager;
    private long mTotalDownloadSize; // obtained from corresponding constant - Factory Expansion 01's total download size is hardcoded.

    public DownloadIntentService() {
        super("DownloadIntentService");
        // Following 1 line asks OS to restart the service if  it gets terminated while running a
        // download.  The restarted service will receive the original intent again.
        setIntentRedelivery(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Acquire a wakelock to ensure downloading continues when display is off
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadIntentService:Wakelock");
        // The lock is held until onDestroy, but for at most 10*60*1000 = 600000 ms.
        mWakeLock.acquire(10*60*1000L /*10 minutes*/);

        // Display a foreground notification signifying active downloads
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // setOnlyAlertOnce keeps each progress update from alerting again. The bar starts at 0 of
        // 100.
        mNotification = new NotificationCompat.Builder(this, BaseApp.CHANNEL_ID_ACTIVE_DOWNLOADS)
                .setContentTitle(getString(R.string.notification_title_active_download))
                .setContentText(getString(R.string.notification_text_active_download))
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setProgress(100, 0, false)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true);
        // Later notify calls use the same ID, so progress replaces this foreground notification
        // instead of adding a new one.
        startForeground(NOTIFICATION_ID, mNotification.build());
        mNotificationManager = NotificationManagerCompat.from(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Initialize variables & populate from extras in intent
        String productId = intent.getStringExtra(EXTRA_PRODUCT_ID);
        // The soundbank id and the patch ids are required, since both are used without null
        // checks.
        String soundBankId = intent.getStringExtra(EXTRA_SOUNDBANK_ID);
        String[] patchIds = intent.getStringArrayExtra(EXTRA_PATCH_IDS);
        mTotalDownloadSize = getTotalDownloadSize(soundBankId);

        // Bytes written so far across every file of this intent.
        long bytesDownloaded = 0;

        // Instantiate local directories
        File soundBankDirectory = new File(Util.getSoundBanksDir(this), soundBankId);

        // Download audio files per patch
        for (int i = 0; i < patchIds.length; i++) {
            // Instantiate local patch directory
            File patchDirectory = new File(soundBankDirectory, patchIds[i]);
            // The mkdirs result is unchecked. A failure shows up as an IOException when the output
            // file is opened.
            patchDirectory.mkdirs();

            // Download audio files per key
            for (int j = 0; j < 12; j++) {
                // Instantiate resources required to download & write file
                String keyName = Key.getString(j);
                // Twelve files per patch, one for each key index 0..11. Remote and local names
                // both follow patchId_keyName.ogg.
                String srcPath = System.getProperty("infinitepads.download.base", "https://assets.example/ipres/")
                        + "soundbanks/"
                        + soundBankId
                        + "/"
                        + patchIds[i]
                        + "/"
                        + patchIds[i]
                        + "_"
                        + keyName
                        + ".ogg"
                ;

                // An IOException on any file ends the whole intent: an error broadcast goes out
                // and the remaining files are not tried. Files already written stay on disk.
                try {
                    // Connect to server's file
                    URL url = new URL(srcPath);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // Get download progress and update relevant components at those points
                    int progress = (int) ((bytesDownloaded * 100) / mTotalDownloadSize);
                    // The percentage is computed just above in long arithmetic, multiplying before
                    // dividing. For example, 7467195 of 14934390 bytes gives 746719500 / 14934390
                    // = 50. It is sent before this file is read, so it counts finished files only.
                    mNotification.setProgress(100, progress, false);
                    mNotificationManager.notify(NOTIFICATION_ID, mNotification.build());
                    Intent updateIntent = new Intent(INTENT_ACTION_DOWNLOAD_UPDATE);
                    updateIntent.putExtra(EXTRA_UPDATE_CODE, UPDATE_CODE_UPDATE_PROGRESS);
                    updateIntent.putExtra(EXTRA_PRODUCT_ID, productId);
                    updateIntent.putExtra(EXTRA_PROGRESS, progress);
                    // Receivers tell these updates apart by EXTRA_UPDATE_CODE and
                    // EXTRA_PRODUCT_ID.
                    mLocalBroadcastManager.sendBroadcast(updateIntent);

                    // Open streams for reading and writing
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    OutputStream output = new FileOutputStream(new File(patchDirectory, patchIds[i] + "_" + keyName + ".ogg"));

                    // Download and save the file's bytes
                    byte data[] = new byte[1024];
                    int count;
                    // read returns -1 at the end of the stream, and count can be under 1024, so
                    // only count bytes are written.
                    while ((count = input.read(data)) != -1) {
                        // Update loop variable and write data to file
                        bytesDownloaded += count;
                        output.write(data, 0, count);
                    }

                    // Close streams to ensure file writing is done
                    output.flush();
                    output.close();
                    input.close();

                    // TEST - File downloaded successfully.
                    Log.d("AppFilter", "Downloaded file: " + srcPath);
                } catch (IOException e) {
                    // File download failed
                    Log.e("AppFilter", TAG + ": " + e);

                    // Notify broadcast receiver of download error
                    Intent updateIntent = new Intent(INTENT_ACTION_DOWNLOAD_UPDATE);
                    updateIntent.putExtra(EXTRA_UPDATE_CODE, UPDATE_CODE_DOWNLOAD_ERROR);
                    updateIntent.putExtra(EXTRA_PRODUCT_ID, productId);
                    mLocalBroadcastManager.sendBroadcast(updateIntent);
                    // Returning ends only this intent. IntentService stops itself once no intents
                    // remain queued.
                    return;
                }
            }
        }

        // Download complete
        mNotification.setContentTitle(getString(R.string.notification_text_download_complete))
                .setProgress(0, 0, false);
        // A progress of (0, 0) removes the bar from the notification.
        mNotificationManager.notify(NOTIFICATION_ID, mNotification.build());
        // Notify broadcast receiver the download is complete
        Intent updateIntent = new Intent(INTENT_ACTION_DOWNLOAD_UPDATE);
        updateIntent.putExtra(EXTRA_UPDATE_CODE, UPDATE_CODE_DOWNLOAD_COMPLETE);
        updateIntent.putExtra(EXTRA_PRODUCT_ID, productId);
        mLocalBroadcastManager.sendBroadcast(updateIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWakeLock.release();
    }

    private long getTotalDownloadSize(String soundBankId) {
        // Returns the size for the one soundbank with a known size and -1 for any other id. A null
        // id throws.
        if (soundBankId.equals(getResources().getString(R.string.soundbank_id_factoryexpansion01)))
            return TOTAL_SIZE_SOUNDBANK_FACTORY_EXPANSION_01;
        else
            return -1;
    }
}
