/*
 * Holds video recording settings. A Builder with public mutable fields fills them in, and they are
 * copied into an otherwise immutable config. Frame size and padding are the only mutable parts:
 * setFrameLayout sets them together after construction, and toVideoAttrs reads them when
 * describing the video. Until then the size is 0x0 with zero padding. getFrameInterval turns the
 * integer frame rate into the time between frames in any unit.
 */
package com.jalvibex.library;

import android.util.Size;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.data.VideoQuality;
import com.jalvibex.library.serverapi.data.VideoAttrs;

import java.util.concurrent.TimeUnit;

public class VideoConfig {
    /**
     * toString gives the name put into VideoAttrs.codec; for Mpeg4 that name differs in case from
     * the constant.
     */
    public enum Codec {
        H264("H264"),
        Mpeg4("mpeg4");

        private final String codecName;

        Codec(String codecName) {
            this.codecName = codecName;
        }

        @Override
        public String toString() {
            return codecName;
        }
    }

    private final int maxFragmentDurationSec;
    private final int maxFinalVideoDurationSec;
    private final String fileExtension;
    private final int keyFrameFrequency;
    private final int frameRate;
    private final int maxPeriodBetweenFramesMs;
    private final Codec codec;
    private final Orientation videoOrientation;
    private final InternalVideoMode videoMode;
    private final InternalVideoMode fallbackVideoMode;
    private final FrameRate frameRateType;
    private final float scaleFactor;
    /**
     * volatile, so a layout set on one thread is visible to readers on another. The three values
     * are written separately, though, so a reader in toVideoAttrs may see a new size with the old
     * padding.
     */
    private volatile Size frameSize;
    private volatile int verticalPadding, horizontalPadding;

    /**
     * Unset fields keep Java defaults (0, 0f, null) and reach VideoConfig as they are. build does
     * no validation, so for example a frame rate of 0 or a null codec is accepted here and only
     * matters when used later.
     */
    public static class Builder {
        public int maxFragmentDurationSec;
        public int maxFinalVideoDurationSec;
        public String fileExtension;
        public int keyFrameFrequency;
        public int frameRate;
        public int maxPeriodBetweenFramesMs;
        public Codec codec;
        public Orientation videoOrientation;
        public float scaleFactor;
        public FrameRate frameRateType;
        public VideoQuality videoQuality;
        public InternalVideoMode videoMode;
        public InternalVideoMode fallbackVideoMode;

        public Builder setFallbackVideoMode(InternalVideoMode fallbackVideoMode) {
            this.fallbackVideoMode = fallbackVideoMode;
            return this;
        }

        public Builder setScaleFactor(float scaleFactor) {
            this.scaleFactor = scaleFactor;
            return this;
        }

        public Builder setMaxFinalVideoDurationSec(int maxFinalVideoDurationSec) {
            this.maxFinalVideoDurationSec = maxFinalVideoDurationSec;
            return this;
        }

        public Builder setMaxFragmentDurationSec(int maxFragmentDurationSec) {
            this.maxFragmentDurationSec = maxFragmentDurationSec;
            return this;
        }

        public Builder setFileExtension(String fileExtension) {
            this.fileExtension = fileExtension;
            return this;
        }

        public Builder setKeyFrameFrequency(int keyFrameFrequency) {
            this.keyFrameFrequency = keyFrameFrequency;
            return this;
        }

        public Builder setFrameRate(int frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setMaxPeriodBetweenFramesMs(int maxPeriodBetweenFramesMs) {
            this.maxPeriodBetweenFramesMs = maxPeriodBetweenFramesMs;
            return this;
        }

        public Builder setCodec(Codec codec) {
            this.codec = codec;
            return this;
        }

        public Builder setOrientation(Orientation videoOrientation) {
            this.videoOrientation = videoOrientation;
            return this;
        }

        public Builder setVideoMode(InternalVideoMode videoMode) {
            this.videoMode = videoMode;
            return this;
        }

        public Builder setVideoQuality(VideoQuality videoQuality) {
            this.videoQuality = videoQuality;
            return this;
        }

        public Builder setFrameRateType(FrameRate frameRateType) {
            this.frameRateType = frameRateType;
            return this;
        }

        /**
         * Each call makes a new VideoConfig from the fields as they stand, so one builder can
         * produce several configs, and changing it afterwards does not affect configs already
         * built.
         */
        public VideoConfig build() {
            return new VideoConfig(this.maxFragmentDurationSec,
                    this.maxFinalVideoDurationSec,
                    this.fileExtension,
                    this.keyFrameFrequency,
                    this.frameRate,
                    this.maxPeriodBetweenFramesMs,
                    this.codec,
                    this.videoOrientation,
                    this.videoMode,
                    this.fallbackVideoMode,
                    this.frameRateType,
                    this.scaleFactor);
        }
    }

    /**
     * Parameters are positional and several share a type (five ints, two InternalVideoMode), so
     * swapped arguments still compile; frameRateSetting is stored as frameRate.
     */
    public VideoConfig(int maxFragmentDurationSec,
                       int maxFinalVideoDurationSec,
                       String fileExtension,
                       int keyFrameFrequency,
                       int frameRateSetting,
                       int maxPeriodBetweenFramesMs,
                       Codec codec,
                       Orientation orientation,
                       InternalVideoMode videoMode,
                       InternalVideoMode fallbackVideoMode,
                       FrameRate frameRateType,
                       float scaleFactor
    ) {
        // Starts at 0x0 so that getFrameSize and toVideoAttrs have a non-null size before
        // setFrameLayout runs.
        frameSize = new Size(0, 0);
        this.maxFragmentDurationSec = maxFragmentDurationSec;
        this.maxFinalVideoDurationSec = maxFinalVideoDurationSec;
        this.fileExtension = fileExtension;
        this.keyFrameFrequency = keyFrameFrequency;
        this.frameRate = frameRateSetting;
        this.maxPeriodBetweenFramesMs = maxPeriodBetweenFramesMs;
        this.codec = codec;
        this.videoOrientation = orientation;
        this.videoMode = videoMode;
        this.fallbackVideoMode = fallbackVideoMode;
        this.frameRateType = frameRateType;
        this.scaleFactor = scaleFactor;
    }

    public InternalVideoMode getFallbackVideoMode() {
        return fallbackVideoMode;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public FrameRate getFrameRateType() {
        return frameRateType;
    }

    public InternalVideoMode getVideoMode() {
        return videoMode;
    }

    public Orientation getVideoOrientation() {
        return videoOrientation;
    }

    public int getMaxFragmentDurationSec() {
        return maxFragmentDurationSec;
    }

    public int getMaxFinalVideoDurationSec() {
        return maxFinalVideoDurationSec;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public int getKeyFrameFrequency() {
        return keyFrameFrequency;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getMaxPeriodBetweenFramesMs() {
        return maxPeriodBetweenFramesMs;
    }

    public Size getFrameSize() {
        return frameSize;
    }

    /**
     * vp and hp become the vpadding and hpadding reported by toVideoAttrs; frame must be non-null,
     * or toVideoAttrs will throw when it reads the width.
     */
    public void setFrameLayout(Size frame, int vp, int hp) {
        frameSize = frame;
        verticalPadding = vp;
        horizontalPadding = hp;
    }

    /**
     * Builds a new VideoAttrs on each call from the current layout; the reported frame rate is the
     * integer setting, not frameRateType.
     */
    public VideoAttrs toVideoAttrs() {
        VideoAttrs value = new VideoAttrs();

        value.format = fileExtension;
        // Throws NullPointerException if no codec was set in the builder.
        value.codec = this.codec.toString();
        value.frame_rate = frameRate;
        value.width = frameSize.getWidth();
        value.height = frameSize.getHeight();
        value.vpadding = verticalPadding;
        value.hpadding = horizontalPadding;

        return value;
    }

    /**
     * Computes microseconds per frame as ceil(1,000,000 / frameRate) in float arithmetic, then
     * converts to the requested unit, and TimeUnit.convert truncates. For example, 30 fps gives
     * ceil(33333.33) = 33334 µs, which becomes 33 in milliseconds. A frame rate of 0 yields float
     * infinity, which Math.round turns into Long.MAX_VALUE.
     */
    public long getFrameInterval(TimeUnit unit) {
        return unit.convert(Math.round(Math.ceil(1000.0f * 1000.0f / getFrameRate())), TimeUnit.MICROSECONDS);
    }
}
