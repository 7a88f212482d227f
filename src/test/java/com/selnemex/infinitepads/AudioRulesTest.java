/*
 * Tests the audio building blocks on their own under Robolectric. They cover the equalizer-based
 * HighpassLowpassFilter against a shadow five-band device equalizer, and Voice looping over raw
 * samples and over samples decoded through Host's fake decoder. They also cover RBJFilter on a
 * constant signal, and Util's sample conversion, channel interleaving and percent-to-frequency
 * mapping.
 */
package com.selnemex.infinitepads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.net.Uri;

import com.selnemex.infinitepads.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * The Config installs DeviceEqualizer for every Equalizer created in these tests, including the
 * filter under test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioRulesTest.DeviceEqualizer.class)
public class AudioRulesTest {

    /** A device's five-band equalizer: bands in milliHertz, levels from -1500 to 1500 mB. */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * Each row is {lowest, highest} frequency of a band in milliHertz. The rows are contiguous
         * and ascending, which the PARAM_GET_BAND search depends on.
         */
        static final int[][] BANDS = {{30000, 120000}, {120001, 460000}, {460001, 1800000},
                {1800001, 7000000}, {7000001, 20000000}};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // duplicate() reads without moving the caller's position. Native order matches how the
            // parameter words are packed. Word 0 is the parameter id, and word 4 is a band index
            // or a frequency, depending on that id.
            ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
            // Eight bytes hold the largest answer, which is two ints for a band's frequency range.
            ByteBuffer out = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
            switch (p.getInt(0)) {
                case Equalizer.PARAM_NUM_BANDS: out.putShort((short) BANDS.length); break;
                case Equalizer.PARAM_LEVEL_RANGE: out.putShort((short) -1500).putShort((short) 1500); break;
                case Equalizer.PARAM_BAND_FREQ_RANGE: out.putInt(BANDS[p.getInt(4)][0]).putInt(BANDS[p.getInt(4)][1]); break;
                case Equalizer.PARAM_CENTER_FREQ: out.putInt((BANDS[p.getInt(4)][0] + BANDS[p.getInt(4)][1]) / 2); break;
                // Any band level read from these defaults is 0 mB, which is flat.
                case Equalizer.PARAM_BAND_LEVEL: out.putShort((short) 0); break;
                case Equalizer.PARAM_GET_BAND:
                    // Finds the first band whose upper edge is at or above the frequency; anything
                    // above 20 kHz lands in the last band. Example: 500000 is above 120000 and
                    // above 460000, then stops at band 2.
                    short band = 0;
                    while (band < BANDS.length - 1 && p.getInt(4) > BANDS[band][1]) band++;
                    out.putShort(band);
                    break;
                // Any parameter not listed falls back to the shadow's own defaults.
                default: return super.getDefaultParameter(parameter);
            }
            // flip() sets the limit to the bytes written and rewinds to 0 so the reader sees just
            // the answer.
            out.flip();
            return Optional.of(out);
        }
    }

    /**
     * levels() takes the filter directly because HighpassLowpassFilter is itself an Equalizer.
     */
    private static short[] levels(Equalizer eq) {
        short[] levels = new short[eq.getNumberOfBands()];
        for (short i = 0; i < levels.length; i++) levels[i] = eq.getBandLevel(i);
        return levels;
    }

    @Test
    public void equalizerCutoffsSetTheBandLevelsAndCrossingCutoffsMuteAll() {
        Context context = RuntimeEnvironment.getApplication();
        int session = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
        HighpassLowpassFilter filter = new HighpassLowpassFilter(0, session, 0.5f, 0f);
        assertArrayEquals(new short[]{0, 0, 0, 0, -1152}, levels(filter));
        filter.setHpCutoffFreqByPercent(0.2f);
        // Bands lying wholly below the new highpass cutoff sit at the -1500 mB floor, band 3 is
        // partly cut, and the top band keeps its level from before.
        assertArrayEquals(new short[]{-1500, -1500, -1500, -641, -1152}, levels(filter));
        filter.setHpCutoffFreqByPercent(0.4f);  // both cutoffs in the top band: the two levels add
        assertArrayEquals(new short[]{-1500, -1500, -1500, -1500, -1269}, levels(filter));
        filter.setLpCutoffFreqByPercent(0.1f);
        // Once the cutoffs cross, every band is held at the floor, so nothing passes.
        assertArrayEquals(new short[]{-1500, -1500, -1500, -1500, -1500}, levels(filter));
    }

    @Test
    public void voiceFromSamplesLoopsAtFullVolume() {
        // getData(offset, n) returns n samples starting at the offset, moves the offset on by n,
        // and wraps at the end of the data.
        Voice voice = new Voice(new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        assertArrayEquals(new short[]{0, 1, 2, 3}, voice.getData(voice.getOffset(), 4));
        assertArrayEquals(new short[]{4, 5, 6, 7}, voice.getData(voice.getOffset(), 4));
        assertEquals(8, voice.getOffset());
        // From offset 8 of 10 samples, the read takes 8 and 9 and then wraps to 0 and 1.
        assertArrayEquals(new short[]{8, 9, 0, 1}, voice.getData(voice.getOffset(), 4));
        assertEquals(1f, voice.getVolume(), 0f);
    }

    @Test
    public void decodedVoiceLoopsAroundToItsStart() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("android.resource://com.selnemex.infinitepads/raw/factory_softpad_e");
        short[] samples = new short[20];
        for (short i = 0; i < 20; i++) samples[i] = i;
        // Host makes this uri decode to the samples 0 to 19.
        Host.registerSound(uri, samples);
        Voice voice = new Voice(context, uri, 1f, Voice.STATE_NOT_FADING);
        voice.setOffset(16);
        short[] data = null;
        // Decoding runs in the background and getData returns null until it is done, so the loop
        // polls every 10 ms for up to 5 s.
        for (int i = 0; i < 500 && data == null; i++) {
            Thread.sleep(10);
            data = voice.getData(16, 8);
        }
        // Eight samples from offset 16 of 20 give 16 to 19 and then 0 to 3, which leaves the
        // offset at 4.
        assertArrayEquals(new short[]{16, 17, 18, 19, 0, 1, 2, 3}, data);
        assertEquals(4, voice.getOffset());
        assertArrayEquals(new short[]{4, 5}, voice.getData(voice.getOffset(), 2));
    }

    private static float[][] constant(float value) {
        // Two channels of one second at 44100 Hz, every sample holding the same value.
        float[][] channels = new float[2][44100];
        for (float[] channel : channels) java.util.Arrays.fill(channel, value);
        return channels;
    }

    @Test
    public void highpassRemovesAConstantAndLowpassPassesIt() {
        float[][] high = constant(0.5f);
        new RBJFilter(RBJFilter.FilterType.Highpass, 44100, 2, 100).process(high);
        // A constant has no content above 0 Hz, so the highpass output settles to zero. The
        // lowpass passes the constant unchanged. The last sample is checked so the start-up
        // transient has died out.
        assertEquals(0f, high[0][44099], 1e-4f);
        assertEquals(0f, high[1][44099], 1e-4f);
        float[][] low = constant(0.5f);
        new RBJFilter(RBJFilter.FilterType.Lowpass, 44100, 2, 1000).process(low);
        assertEquals(0.5f, low[0][44099], 1e-3f);
        assertEquals(0.5f, low[1][44099], 1e-3f);
    }

    @Test
    public void sampleConversionsAndInterleaving() {
        // The scale is 32767: 32767 maps to 1, and -16383 maps to about -0.49998, within the
        // tolerance.
        assertArrayEquals(new float[]{1f, 0f, -0.5f}, Util.shortToFloat(new short[]{32767, 0, -16383}), 1e-4f);
        // 0.5 times 32767 is 16383.5, and the fraction is dropped. -1 maps to -32767, not -32768.
        assertArrayEquals(new short[]{16383, -32767, 0}, Util.floatToShort(new float[]{0.5f, -1f, 0f}));
        // Five samples over two channels make two full frames, and the trailing 5 is dropped.
        float[][] channels = Util.deinterleave(new float[]{1, 2, 3, 4, 5}, 2);
        assertArrayEquals(new float[]{1, 3}, channels[0], 0f);
        assertArrayEquals(new float[]{2, 4}, channels[1], 0f);
        assertArrayEquals(new float[]{1, 2, 3, 4}, Util.interleave(channels), 0f);
        // 0 % maps to 21 Hz, which PlaybackTest relies on when it sets the lowpass slider to zero.
        assertEquals(21, Util.percentToFreq(0f));
        assertEquals(672, Util.percentToFreq(0.5f));
    }
}
