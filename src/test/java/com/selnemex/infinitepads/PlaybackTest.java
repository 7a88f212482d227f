/*
 * Checks playback end to end: keys and arrows are pressed in the running app, and the audio the
 * streaming thread writes is read back through the Speaker shadow of AudioTrack. Requests to the
 * system volume panel are read back through the VolumePanel shadow of AudioManager. The streaming
 * thread runs by itself, so tests move the shadow clock in small steps and wait on Speaker's write
 * counter. Fades and filtering are judged by per-channel peaks of the last buffer, with key C
 * sounding only on the left and D only on the right. After each test, a permanent focus loss ends
 * any stream still running, so no thread carries over.
 */
package com.selnemex.infinitepads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.widget.TextView;

import com.selnemex.infinitepads.services.PlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackTest.Speaker.class, PlaybackTest.VolumePanel.class})
public class PlaybackTest {

    /** The device's speaker: keeps the last buffer PlayerManager writes, and takes a millisecond per write. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * These fields are volatile because the streaming thread writes them while the test thread
         * reads them.
         */
        static volatile short[] last;
        static volatile int writes;
        static volatile float volume = 1;
        static volatile AudioTrack track;
        @RealObject AudioTrack real;

        @Implementation
        protected int native_write_short(short[] data, int off, int n, int format, boolean blocking) {
            // Keeps the track so tests can read its play state.
            track = real;
            // The samples are copied, so later writes into the same buffer leave this snapshot
            // unchanged.
            last = java.util.Arrays.copyOfRange(data, off, off + n);
            writes++;
            // The 1 ms sleep paces the streaming thread. An interrupt makes the write report 0
            // samples.
            try { Thread.sleep(1); } catch (InterruptedException e) { return 0; }
            return n;
        }

        @Implementation
        protected void native_setVolume(float left, float right) {
            // Only the left gain is recorded.
            volume = left;
        }
    }

    /** The device's volume panel: records what is asked of it. */
    @Implements(AudioManager.class)
    public static class VolumePanel extends ShadowAudioManager {
        /**
         * Each entry is {stream, direction, flags}, in call order.
         */
        static final List<int[]> adjustments = new ArrayList<>();

        @Implementation
        protected void adjustStreamVolume(int stream, int direction, int flags) {
            adjustments.add(new int[]{stream, direction, flags});
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private MainActivity activity;

    @Before
    public void setUp() {
        // The static state is reset, because it outlives each test.
        Speaker.last = null;
        Speaker.writes = 0;
        Speaker.volume = 1;
        VolumePanel.adjustments.clear();
        // C plays on the left channel, D on the right
        Host.registerSound(new Patch(app, "factory_epicsaw").getUri(Key.C), Host.tone(200, 0));
        Host.registerSound(new Patch(app, "factory_epicsaw").getUri(Key.D), Host.tone(300, 1));
    }

    @After
    public void releasePlayer() {
        releasePlayer(am);
    }

    /** Ends any streaming thread a test started, as the system's permanent focus loss does. */
    static void releasePlayer(AudioManager am) {
        // A focus request exists only if a test pressed a key. AUDIOFOCUS_LOSS is the change that
        // ends the stream.
        if (shadowOf(am).getLastAudioFocusRequest() != null) {
            shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    private void launch() {
        activity = Host.launch().get();
        // The tutorial is skipped, so the tests start from the plain player.
        activity.findViewById(R.id.fragment_player_tv_skip_tutorial).performClick();
    }

    private void press(int buttonId) {
        activity.findViewById(buttonId).performClick();
        // Idling runs the main-thread work the click posted before the test looks at state.
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the streaming thread to write n more buffers; false if it has stopped. */
    static boolean awaitWrites(int n) {
        // The target is counted from the current total. The limit is 3 s of real time, not the
        // shadow clock.
        int target = Speaker.writes + n;
        long end = System.currentTimeMillis() + 3000;
        while (Speaker.writes < target) {
            // A timeout means the streaming thread has stopped writing.
            if (System.currentTimeMillis() > end) return false;
            Thread.yield();
        }
        return true;
    }

    /** Moves the clock in 50 ms steps, letting the streaming thread run a cycle after each, until it stops. */
    static void play(long ms) {
        // Example: play(6000) makes 120 steps of 50 ms, each waiting for two writes so the thread
        // has seen the new time. It returns early if the writes stop.
        for (long t = 0; t < ms; t += 50) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            if (!awaitWrites(2)) return;
        }
        // The final wait lets the effect of the last step reach Speaker.last.
        awaitWrites(2);
    }

    /** Moves the clock in small steps until the channel sounds: the voice is decoded and fading in. */
    static void awaitSound(int channel) {
        long end = System.currentTimeMillis() + 5000;
        // The loop stops at the first nonzero peak or after 5 s of real time. Small 5 ms steps
        // catch the sound early in its fade-in.
        while ((Speaker.last == null || peak(channel) == 0) && System.currentTimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            awaitWrites(2);
        }
    }

    /** The loudest sample of one channel (0 left, 1 right) in the last buffer written. */
    static int peak(int channel) {
        int peak = 0;
        // The volatile field is read once, so the loop scans a single buffer even if a new write
        // lands meanwhile.
        short[] last = Speaker.last;
        // The samples are interleaved: left at even indices, right at odd ones.
        for (int i = channel; i < last.length; i += 2) peak = Math.max(peak, Math.abs(last[i]));
        return peak;
    }

    private int textColor(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private String notificationText() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(PlaybackService.NOTIFICATION_ID_PLAYBACK);
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void keyPlaysTheFilteredSoundAndTheSameKeyFadesItOut() {
        launch();
        press(R.id.cButton);
        assertEquals(Key.C, Host.service.getCurrentKey().getValue());
        int active = activity.getResources().getColor(R.color.default_color_keyButton_active_text);
        // Only the pressed key shows the active text colour.
        assertEquals(active, textColor(R.id.cButton));
        assertNotEquals(active, textColor(R.id.dButton));
        assertEquals("C - Epic Saw", notificationText());
        awaitSound(0);
        play(6000);
        short[] first = Speaker.last;
        // The tone peaks at 8000, so above 4000 means the sound has faded in through the filter.
        assertTrue(peak(0) > 4000);
        // The right channel stays silent because the C tone exists only on the left.
        assertEquals(0, peak(1));
        // Two samples 200 apart differ, so the output is a moving waveform and not a held value.
        assertNotEquals(first[0], first[200]);

        // Pressing the current key again releases it and starts the fade-out.
        press(R.id.cButton);
        assertEquals(Key.NONE, Host.service.getCurrentKey().getValue());
        assertNotEquals(active, textColor(R.id.cButton));
        assertEquals("Tap a key to play a pad", notificationText());
        play(6000);
        assertTrue(peak(0) < 400);
        assertFalse("the stream ends once the sound has faded", awaitWrites(1));
    }

    @Test
    public void anotherKeyCrossfadesFromTheOldSound() {
        launch();
        press(R.id.cButton);
        awaitSound(0);
        play(6000);
        press(R.id.dButton);
        assertEquals(Key.D, Host.service.getCurrentKey().getValue());
        awaitSound(1);
        // Both channels sound at once while the old key fades and the new one rises.
        assertTrue("both sound while the old one fades", peak(0) > 1000 && peak(1) > 1000);
        play(6000);
        // Once the crossfade has finished, nothing is left of the old sound.
        assertEquals(0, peak(0));
        assertTrue(peak(1) > 4000);
    }

    @Test
    public void soundEditorLowpassSliderFiltersTheRunningSound() {
        launch();
        press(R.id.cButton);
        awaitSound(0);
        play(6000);
        assertTrue(peak(0) > 4000);
        press(R.id.fragment_player_ib_sound_editor);
        ((android.widget.SeekBar) activity.findViewById(R.id.fragment_sound_editor_sb_lowpass_cutoff)).setProgress(0);
        // 500 ms lets the new cutoff reach the written buffers.
        play(500);
        assertTrue("200 Hz through a 21 Hz lowpass", peak(0) < 1000);
    }

    @Test
    public void refusedFocusPlaysNothing() {
        launch();
        // The next focus request is refused, so the key is never set and no stream starts.
        shadowOf(am).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        press(R.id.cButton);
        assertEquals(Key.NONE, Host.service.getCurrentKey().getValue());
        assertFalse(awaitWrites(1));
    }

    @Test
    public void zeroCrossfadeStartsAtFullVolumeAndStopsInOneCycle() {
        // commit() writes synchronously, so the service already sees a zero crossfade when launch
        // creates it.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putFloat("crossfade_percent", 0f).commit();
        launch();
        press(R.id.cButton);
        long end = System.currentTimeMillis() + 3000;
        while ((Speaker.last == null || peak(0) < 4000) && System.currentTimeMillis() < end) awaitWrites(1);
        assertTrue("full volume without the clock moving", peak(0) > 4000);
        press(R.id.cButton);
        // A single 1 ms clock step is enough to finish the fade-out when the crossfade is zero.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        awaitWrites(3);
        assertFalse(awaitWrites(1));
    }

    @Test
    public void focusChangesDuckPauseResumeAndRelease() {
        launch();
        press(R.id.cButton);
        awaitSound(0);
        // This is the focus listener the player registered with its request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the track gain to 0.1.
        assertEquals(0.1f, Speaker.volume, 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, Speaker.volume, 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss pauses the track, and a gain resumes it.
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, Speaker.track.getPlayState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, Speaker.track.getPlayState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, Speaker.track.getPlayState());
        // The key is reset to NONE through main-thread work, so the looper is idled first.
        shadowOf(getMainLooper()).idle();
        assertEquals(Key.NONE, Host.service.getCurrentKey().getValue());
        assertFalse("the stream has ended", awaitWrites(1));

        press(R.id.cButton);  // the player is used again after a permanent loss
        awaitSound(0);
        assertTrue(peak(0) > 0);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, Speaker.track.getPlayState());
    }

    @Test
    public void destroyingTheServiceEndsTheStreamAndAbandonsFocus() {
        launch();
        press(R.id.cButton);
        awaitSound(0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        // onDestroy is called directly, without going through the service lifecycle.
        Host.service.onDestroy();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, Speaker.track.getPlayState());
        assertFalse(awaitWrites(1));
        // The listener abandoned on destroy is the one that requested focus.
        assertEquals(focus, shadowOf(am).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void removingTheTaskPausesAbandonsFocusAndStopsTheService() {
        launch();
        press(R.id.cButton);
        awaitSound(0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        // A null intent is passed because the code under test does not read it here.
        Host.service.onTaskRemoved(null);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, Speaker.track.getPlayState());
        assertEquals(focus, shadowOf(am).getLastAbandonedAudioFocusListener());
        assertTrue(shadowOf(Host.service).isStoppedBySelf());
    }

    @Test
    public void arrowsStepThroughTheBankAndANewServiceStartsWithTheChoice() {
        launch();
        TextView name = activity.findViewById(R.id.patchTextView);
        // Three presses of next wrap from Epic Saw back to Epic Saw, and previous from Epic Saw
        // gives the last patch, Warm Strings.
        press(R.id.nextPatchButton);
        assertEquals("Soft Pad", name.getText().toString());
        press(R.id.nextPatchButton);
        press(R.id.nextPatchButton);
        assertEquals("Epic Saw", name.getText().toString());
        press(R.id.prevPatchButton);
        assertEquals("Warm Strings", name.getText().toString());
        // A fresh service restores the last chosen patch from saved state.
        PlaybackService next = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("factory_warmstrings", next.getCurrentPatch().getValue().getId());
    }

    @Test
    public void savedPatchOfAMissingBankFallsBackToTheDefault() {
        // This saved id belongs to a bank that is neither bundled nor downloaded.
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("current_patch_id", "factoryexpansion01_glasspad").commit();
        PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("factory_epicsaw", service.getCurrentPatch().getValue().getId());
    }

    @Test
    public void volumeButtonAsksForTheSystemPanelOnlyWithAService() {
        launch();
        press(R.id.volumeButton);
        // ADJUST_SAME with FLAG_SHOW_UI shows the music volume panel without changing the level.
        assertEquals(1, VolumePanel.adjustments.size());
        assertTrue(java.util.Arrays.equals(new int[]{AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
                AudioManager.FLAG_SHOW_UI}, VolumePanel.adjustments.get(0)));

        VolumePanel.adjustments.clear();
        // With the service unbindable, the new activity never gets a service, so the volume button
        // must do nothing.
        shadowOf(app).declareComponentUnbindable(new android.content.ComponentName(app, PlaybackService.class));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        press(R.id.volumeButton);
        assertTrue(VolumePanel.adjustments.isEmpty());
    }
}
