/*
 * Test helpers that do the device's part. launch registers a live PlaybackService as the binder
 * for MainActivity's bindService, then sets up the activity and runs the main looper. The other
 * helpers drive frames while drawing, feed chosen PCM samples through Robolectric's media
 * extractor and codec shadows, build stereo test tones, and collect visible text from a view tree.
 */
package com.selnemex.infinitepads;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnemex.infinitepads.services.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;

/** Does the system's part of starting the app: Robolectric does not create bound services. */
public class Host {
    /**
     * Holds the service from the most recent launch; each call to launch replaces it.
     */
    public static PlaybackService service;

    public static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, PlaybackService.class);
        // create() runs only onCreate; onStartCommand is not called here.
        service = Robolectric.buildService(PlaybackService.class, intent).create().get();
        // This must happen before the activity is set up, so that MainActivity's bindService
        // connects to this exact instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.onBind(intent));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs the posted main-thread work, including delivery of onServiceConnected.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    /** Runs a second of frames, drawing the screen as the device's renderer would. */
    public static void settle(android.app.Activity activity) {
        // The root must already be laid out with a nonzero size, because createBitmap rejects zero
        // dimensions.
        View root = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // 50 steps of 20 ms make one second; drawing on every step lets animations that advance on
        // draw move on.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    /** The device's decoder: the uri decodes to these 16-bit stereo samples. */
    public static void registerSound(Uri uri, short[] samples) {
        // Two bytes per sample, little-endian, which is the 16-bit PCM layout.
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) bytes.putShort(sample);
        // The decoder copies its input straight to its output, so the bytes registered below come
        // out as the PCM samples.
        ShadowMediaCodec.addDecoder("audio/vorbis", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // The track claims 44100 Hz stereo, so the samples are read as interleaved left, right
        // pairs.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri, null),
                MediaFormat.createAudioFormat("audio/vorbis", 44100, 2), bytes.array());
    }

    /** One second of a sine tone on one channel (0 left, 1 right) of a stereo sound. */
    public static short[] tone(double freq, int channel) {
        // The samples are interleaved, and the channel not chosen stays at 0.
        short[] samples = new short[2 * 44100];
        for (int frame = 0; frame < 44100; frame++) {
            // Amplitude 8000 out of 32767. Example: a 200 Hz tone repeats every 220.5 frames.
            samples[2 * frame + channel] = (short) (8000 * Math.sin(2 * Math.PI * freq * frame / 44100));
        }
        return samples;
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    public static void visibleTexts(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree. TextViews with empty text are
        // skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
