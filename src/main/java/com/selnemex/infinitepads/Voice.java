package com.selnemex.infinitepads;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds 16-bit PCM samples and hands them out in fixed-length chunks that wrap to the start, which
 * makes the sound loop.
 */
public class Voice {
    // ==========
    // Constants
    // ==========
    public static final int STATE_NOT_FADING = 0;
    /**
     * This class only stores these fade states in mState and never acts on them.
     */
    public static final int STATE_FADING_IN = 1;
    public static final int STATE_FADING_OUT = 2;
    // ===============
    // Data Structures
    // ===============
    /**
     * Volatile, and replaced only by a filled array, because the decoder thread writes it while the
     * streaming thread reads it.
     */
    private volatile short[] mData;
    /**
     * Becomes true only after the decode loop ends. Until then, getData refuses reads that run
     * past the samples decoded so far.
     */
    private volatile boolean mIsFullyDecoded = false;
    // ==================
    // Instance Variables
    // ==================
    /** The amount by which this Voice's audio data should be multiplied by in order to have an
     * appropriate amount of gain.
     */
    private float mVolume;
    /** mOffset represents the position of the next audio sample in mData to be read. */
    private int mOffset;
    private int mState;

    /**
     * Decoding runs on a new thread, so the constructor returns before any samples exist. An
     * IOException is logged, and mIsFullyDecoded stays false.
     */
    public Voice(final Context context, final Uri patchUri, float volume, int state) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    decode(context, patchUri);
                } catch (IOException e) {
                    Log.e("PadsFilter", "Voice: " + e);
                }
            }
        }).start();

        mVolume = volume;
        mState = state;
        mOffset = 0;
    }

    /**
     * The given samples are complete, so reads wrap to the start, and the voice plays at full
     * volume.
     */
    public Voice(short[] data) {
        mData = data;
        mIsFullyDecoded = true;
        mVolume = 1f;
        mOffset = 0;
        mState = STATE_NOT_FADING;
    }

    public float getVolume() { return mVolume; }
    public void setVolume(float volume) {
        mVolume = volume;
    }

    public short[] getData() { return mData; }
    /**
     * Returns length samples starting at offset, wrapping to index 0, and moves mOffset to the
     * sample after the last one returned. Returns null when there is no data or not enough has
     * been decoded yet.
     */
    public short[] getData(int offset, int length) {
        if (mData == null || mData.length == 0) {
            return null;
        }
        if (!mIsFullyDecoded && mData.length < mOffset + length) {
            return null;
        }

        short[] dataOut;
        // mOffset represents the position of the next audio sample that has yet to be read.
        if (mData.length - offset <= length) {
            // If we requested more data than exists from mOffset to the end of mData, return the
            // requested length of samples, starting at mOffset and looping back to the beginning of
            // mData if necessary.
            dataOut = new short[length];
            // With 10 samples, offset 8 and length 4, this returns indexes 8, 9, 0, 1 and leaves
            // mOffset at 2. A read that ends exactly at the end also takes this branch, leaving
            // mOffset at 0.
            for (int i = 0; i < length; i++) {
                dataOut[i] = mData[offset++];
                if (offset >= mData.length) {
                    offset = 0;
                }
            }
            mOffset = offset;
        } else {
            // If we requested less than exists from mOffset to the end of mData, return just the
            // requested range.
            dataOut = Arrays.copyOfRange(mData, offset, offset + length);
            mOffset += length;
        }
        return dataOut;
    }

    public int getOffset() { return mOffset; }
    public void setOffset(int offset) {
        mOffset = offset;
    }

    public int getState() { return mState; }
    public void setState(int state) {
        mState = state;
    }

    //region - MediaExtractor / MediaCodec

    /**
     * Decodes the first track of the given audio file into mData as 16-bit samples.
     *
     * @param uri the SAF URI of the file to decode
     */
    private void decode(Context context, Uri uri) throws IOException {

        // Start with empty mData; it grows as samples are decoded.
        mData = new short[0];

        // Each dequeue waits at most 5 ms.
        final int TIMEOUT_USEC = 5000;
        // The format of the track to decode.
        MediaFormat format;

        final MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(context, uri, null);
        // Only track 0 is used. A non-audio file leaves mData empty and mIsFullyDecoded false.
        format = extractor.getTrackFormat(0);
        final String mime = format.getString(MediaFormat.KEY_MIME);
        if (!mime.startsWith("audio/")) {
            Log.e("PadsFilter", "decode(): not an audio file.");
            extractor.release();
            return;
        }
        final MediaCodec codec = MediaCodec.createDecoderByType(mime);
        codec.configure(format, null, null, 0);
        codec.start();
        ByteBuffer[] codecInputBuffers = null;
        ByteBuffer[] codecOutputBuffers = null;
        // Before API 21, buffers are reached through these arrays. From API 21 on, getInputBuffer
        // and getOutputBuffer are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Get legacy input buffers (go before any media)
            codecInputBuffers = codec.getInputBuffers();
            // Get legacy output buffers (get the decoded media)
            codecOutputBuffers = codec.getOutputBuffers();
        }

        final int inTrackIndex = 0;
        extractor.selectTrack(inTrackIndex);
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        int indexInputDstBuffer;
        int indexOutputSrcBuffer;
        int outputFrameCount = 0;
        // Decoding stops after 50 iterations in a row with no output data, roughly 500 ms at up to
        // two 5 ms waits each. The counter is reset whenever an output buffer holds data.
        int maxWaitInDecodeTimes = 50;
        while (!sawOutputEOS && maxWaitInDecodeTimes > 0) {
            maxWaitInDecodeTimes--;
            if (!sawInputEOS) {
                indexInputDstBuffer = codec.dequeueInputBuffer(TIMEOUT_USEC);
                if (indexInputDstBuffer >= 0) {
                    ByteBuffer inBuf;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        inBuf = codec.getInputBuffer(indexInputDstBuffer);
                    } else {
                        inBuf = codecInputBuffers[indexInputDstBuffer];
                    }
                    int readSampleSize = extractor.readSampleData(inBuf, 0);
                    long presentationTimeUs = 0;
                    // A negative size means the extractor is out of samples. An empty buffer
                    // carrying the end-of-stream flag is then queued, so the codec emits its
                    // remaining output.
                    if (readSampleSize < 0) {
                        Log.d("PadsFilter", "saw input EOS.");
                        sawInputEOS = true;
                        readSampleSize = 0;
                    } else {
                        presentationTimeUs = extractor.getSampleTime();
                    }

                    codec.queueInputBuffer(
                            indexInputDstBuffer,
                            0,
                            readSampleSize,
                            presentationTimeUs,
                            sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0
                    );
                    if (!sawInputEOS) {
                        extractor.advance();
                    }
                }
            }

            indexOutputSrcBuffer = codec.dequeueOutputBuffer(info, TIMEOUT_USEC);
            if (indexOutputSrcBuffer >= 0) {
                if (info.size > 0) {
                    maxWaitInDecodeTimes = 50;
                }
                ByteBuffer outputBuffer;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    outputBuffer = codec.getOutputBuffer(indexOutputSrcBuffer);
                } else {
                    outputBuffer = codecOutputBuffers[indexOutputSrcBuffer];
                }
                // Here we have decoded data available in outputBuffer.

                // Add the decoded data to this instance's mData. The grown copy is filled before
                // it replaces mData, so a reader never sees unfilled samples.
                short[] data = mData;
                if (outputFrameCount + (info.size / 2) >= data.length) {
                    // The array grows to exactly the size needed; at two bytes per sample, a
                    // 4096-byte output adds 2048 samples.
                    data = Arrays.copyOf(data, outputFrameCount + (info.size / 2));
                }
                // The valid data starts at info.offset in the buffer.
                for (int i = 0; i < info.size; i += 2) {
                    data[outputFrameCount++] = outputBuffer.getShort(info.offset + i);
                }
                mData = data;

                // Released only after copying, because the buffer must not be read once it is
                // returned to the codec.
                codec.releaseOutputBuffer(indexOutputSrcBuffer, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d("PadsFilter", "saw output EOS.");
                    sawOutputEOS = true;
                }
            } else if (indexOutputSrcBuffer == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = codec.getOutputBuffers();
                Log.d("PadsFilter", "output buffers have changed.");
            } else if (indexOutputSrcBuffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = codec.getOutputFormat();
                Log.d("PadsFilter", "output format has changed to " + newFormat);
            } else {
                Log.d("PadsFilter", "dequeueOutputBuffer returned " + indexOutputSrcBuffer);
            }
        }
        // This is also set when the loop stops on the wait limit, so partially decoded data is
        // then looped as if it were complete.
        mIsFullyDecoded = true;
        codec.stop();
        codec.release();
        extractor.release();
    }
    //endregion - MediaExtractor / MediaCodec
}
