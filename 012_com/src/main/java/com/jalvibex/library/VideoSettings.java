/*
 * Holds video capture limits and encoding choices that are fixed in the constructor, normally
 * built through the nested Builder. Only the frame size and its padding change after construction,
 * through setFrameSize. Until that is called, the size is 0 x 0 with zero padding. getVideoAttrs
 * copies the format, codec, frame rate, size and padding into a VideoAttrs for the server API.
 * getStandardFrameDuration derives the length of one frame from the frame rate.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.VideoAttrs;
import com.jalvibex.library.util.SizeCompat;

import java.util.concurrent.TimeUnit;

public class VideoSettings {
    private int mHorizontalPadding;
    private int mVerticalPadding;
    /**
     * Starts as 0 x 0 so getFrameSize and getVideoAttrs have a size to read before setFrameSize
     * runs.
     */
    private SizeCompat mFrameSize = new SizeCompat(0, 0);

    private final int mMaxFragmentDurationSec;

    private final int mMaxFinalVideoDurationSec;

    private final String mFileExtension;

    private final int mKeyFrameFrequency;
    private final int mFrameRate;
    private final int mMaxPeriodBetweenFramesMs;

    private final Codec mCodec;

    private final boolean mIsVideoRecordingPossible;

    public VideoSettings(int maxFragmentDurationSec, int maxFinalVideoDurationSec,
                         String fileExtension, int keyFrameFrequency, int frameRate,
                         int maxPeriodBetweenFramesMs, Codec codec, boolean isVideoRecordingPossible) {
        mMaxFragmentDurationSec = maxFragmentDurationSec;
        mMaxFinalVideoDurationSec = maxFinalVideoDurationSec;
        mFileExtension = fileExtension;
        mKeyFrameFrequency = keyFrameFrequency;
        mFrameRate = frameRate;
        mMaxPeriodBetweenFramesMs = maxPeriodBetweenFramesMs;
        mCodec = codec;
        mIsVideoRecordingPossible = isVideoRecordingPossible;
    }

    public int getMaxFragmentDurationSec() {
        return mMaxFragmentDurationSec;
    }

    public int getMaxFinalVideoDurationSec() {
        return mMaxFinalVideoDurationSec;
    }

    public String getFileExtension() {
        return mFileExtension;
    }

    public int getKeyFrameFrequency() {
        return mKeyFrameFrequency;
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public int getMaxPeriodBetweenFramesMs() {
        return mMaxPeriodBetweenFramesMs;
    }

    public SizeCompat getFrameSize() {
        return mFrameSize;
    }

    /**
     * The argument order is vertical padding first, then horizontal, which is the reverse of the
     * field declarations.
     */
    public void setFrameSize(SizeCompat size, int verticalPadding, int horizontalPadding) {
        mFrameSize = size;
        mVerticalPadding = verticalPadding;
        mHorizontalPadding = horizontalPadding;
    }

    public VideoAttrs getVideoAttrs() {
        VideoAttrs result = new VideoAttrs();

        result.format = mFileExtension;
        // Uses the codec's own string value, "H264" or "mpeg4", so mCodec must be non-null when
        // this runs.
        result.codec = mCodec.toString();
        result.frame_rate = mFrameRate;
        result.width = mFrameSize.getWidth();
        result.height = mFrameSize.getHeight();
        result.vpadding = mVerticalPadding;
        result.hpadding = mHorizontalPadding;

        return result;
    }

    /**
     * Rounds one frame up to whole microseconds and then converts it. At 30 fps, 1,000,000 / 30 =
     * 33333.33, ceil gives 33334 µs, and asking for MILLISECONDS returns 33 because
     * TimeUnit.convert truncates. A frame rate of 0 divides a float by zero, giving infinity,
     * which Math.round turns into Long.MAX_VALUE.
     */
    public long getStandardFrameDuration(TimeUnit targetTimeUnit) {
        return targetTimeUnit.convert(Math.round(Math.ceil((1000f * 1000f) / getFrameRate())), TimeUnit.MICROSECONDS);
    }

    public Codec getCodec() {
        return mCodec;
    }

    public boolean isVideoRecordingPossible() {
        return mIsVideoRecordingPossible;
    }

    /**
     * A mutable collector for the constructor arguments. Each with method returns the builder for
     * chaining. build() passes whatever has been set, so any field left unset reaches
     * VideoSettings as 0, null or false.
     */
    public static class Builder {
        public int MaxFragmentDurationSec;
        public int MaxFinalVideoDurationSec;
        public String FileExtension;
        public int KeyFrameFrequency;
        public int FrameRate;
        public int MaxPeriodBetweenFramesMs;
        public Codec Codec;
        public boolean IsVideoRecordingPossible;

        public Builder withMaxFinalVideoDurationSec(int maxFinalVideoDurationSec) {
            this.MaxFinalVideoDurationSec = maxFinalVideoDurationSec;
            return this;
        }

        public Builder withMaxFragmentDurationSec(int maxFragmentDurationSec) {
            this.MaxFragmentDurationSec = maxFragmentDurationSec;
            return this;
        }

        public Builder withFileExtension(String fileExtension) {
            this.FileExtension = fileExtension;
            return this;
        }

        public Builder withKeyFrameFrequency(int keyFrameFrequency) {
            this.KeyFrameFrequency = keyFrameFrequency;
            return this;
        }

        public Builder withFrameRate(int frameRate) {
            this.FrameRate = frameRate;
            return this;
        }

        public Builder withMaxPeriodBetweenFramesMs(int maxPeriodBetweenFramesMs) {
            this.MaxPeriodBetweenFramesMs = maxPeriodBetweenFramesMs;
            return this;
        }

        public Builder withCodec(Codec codec) {
            this.Codec = codec;
            return this;
        }

        public Builder withVideoRecordingPossible(boolean isVideoRecordingPossible) {
            this.IsVideoRecordingPossible = isVideoRecordingPossible;
            return this;
        }

        public VideoSettings build() {
            return new VideoSettings(MaxFragmentDurationSec, MaxFinalVideoDurationSec, FileExtension, KeyFrameFrequency,
                    FrameRate, MaxPeriodBetweenFramesMs, Codec, IsVideoRecordingPossible);
        }
    }

    /**
     * toString returns the stored string value, not the constant name, so "mpeg4" differs in case
     * from Mpeg4 and name() cannot stand in for it.
     */
    public enum Codec {
        H264("H264"),
        Mpeg4("mpeg4");

        private final String mStringValue;

        Codec(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }
}
