/*
 * Describes one recording's encoder parameters, which are fixed at construction through
 * VideoSettingsBuilder, plus an output size and padding that setSizeAndPadding sets later.
 * toVideoAttrs copies the format, codec name, frame rate, size and padding into a VideoAttrs for
 * the server API. getFrameDuration turns the frame rate into the time between frames.
 */
package com.jalvibex.library;

import com.jalvibex.library.data.FrameRate;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.serverapi.data.VideoAttrs;
import com.jalvibex.library.util.ScreenSize;

import java.util.concurrent.TimeUnit;

public class VideoSettings {
    private final int bitRate;
    private final int keyFrameInterval;
    private final String format;
    private final int maxWidth;
    private final int frameRate;
    private final int maxHeight;
    private final VideoCodec codec;
    private final ScreenOrientation orientation;
    private final InternalVideoMode videoMode;
    private final InternalVideoMode fallbackVideoMode;
    private final FrameRate frameRateType;
    private final float scale;

    /**
     * Starts as 0 by 0, so getSize and toVideoAttrs give zeros rather than null until
     * setSizeAndPadding runs; volatile, so values written on one thread are seen by later reads on
     * any other.
     */
    private volatile ScreenSize size = new ScreenSize(0, 0);
    private volatile int verticalPadding;
    private volatile int horizontalPadding;

    public InternalVideoMode getFallbackVideoMode() {
        return fallbackVideoMode;
    }

    public float getScale() {
        return scale;
    }

    public FrameRate getFrameRateType() {
        return frameRateType;
    }

    /**
     * toString gives the name sent in VideoAttrs.codec: "H264" for H264 and "mpeg4" for Mpeg4, not
     * the enum constant name.
     */
    public enum VideoCodec {
        H264("H264"),
        Mpeg4("mpeg4");

        private final String value;

        VideoCodec(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public InternalVideoMode getVideoMode() {
        return videoMode;
    }

    public ScreenOrientation getOrientation() {
        return orientation;
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public String getFormat() {
        return format;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public ScreenSize getSize() {
        return size;
    }

    /**
     * Nothing is validated; passing a null size makes getSize return null and makes toVideoAttrs
     * throw when it reads the width.
     */
    public void setSizeAndPadding(ScreenSize size, int verticalPadding, int horizontalPadding) {
        this.size = size;
        this.verticalPadding = verticalPadding;
        this.horizontalPadding = horizontalPadding;
    }

    public VideoSettings(int bitRate, int keyFrameInterval, String format,
                         int maxWidth, int frameRate, int maxHeight, VideoCodec codec,
                         ScreenOrientation orientation, InternalVideoMode videoMode,
                         InternalVideoMode fallbackVideoMode, FrameRate frameRateType, float scale) {
        this.bitRate = bitRate;
        this.keyFrameInterval = keyFrameInterval;
        this.format = format;
        this.maxWidth = maxWidth;
        this.frameRate = frameRate;
        this.maxHeight = maxHeight;
        this.codec = codec;
        this.orientation = orientation;
        this.videoMode = videoMode;
        this.fallbackVideoMode = fallbackVideoMode;
        this.frameRateType = frameRateType;
        this.scale = scale;
    }

    /**
     * Builds a new VideoAttrs on each call from the current size and padding; a codec left null in
     * the builder makes codec.toString throw NullPointerException here.
     */
    public VideoAttrs toVideoAttrs() {
        VideoAttrs attrs = new VideoAttrs();

        attrs.format = format;
        attrs.codec = codec.toString();
        attrs.frame_rate = frameRate;
        attrs.width = size.getWidth();
        attrs.height = size.getHeight();
        attrs.vpadding = verticalPadding;
        attrs.hpadding = horizontalPadding;

        return attrs;
    }

    /**
     * Example at 30 fps: 1000000 / 30 is 33333.33 microseconds, ceil gives 33334, and converting
     * to MILLISECONDS truncates to 33. A frame rate of 0 divides to infinity, which rounds to
     * Long.MAX_VALUE.
     */
    public long getFrameDuration(TimeUnit timeUnit) {
        return timeUnit.convert(
                Math.round(Math.ceil(1000000.0f / this.getFrameRate())),
                TimeUnit.MICROSECONDS);
    }

    /**
     * Public fields start at Java defaults (0, 0f, null) and can be set directly or through the
     * chained setters; build does no checks, so unset values reach VideoSettings unchanged.
     */
    public static class VideoSettingsBuilder {
        public int bitRate;
        public int keyFrameInterval;
        public String format;
        public int maxWidth;
        public int frameRate;
        public int maxHeight;
        public VideoCodec codec;
        public ScreenOrientation orientation;
        public InternalVideoMode videoMode;
        public FrameRate frameRateType;
        public float scale;
        public InternalVideoMode fallbackVideoMode;

        public VideoSettingsBuilder setFallbackVideoMode(InternalVideoMode mode) {
            this.fallbackVideoMode = mode;
            return this;
        }

        public VideoSettingsBuilder setScale(float scale) {
            this.scale = scale;
            return this;
        }

        public VideoSettingsBuilder setKeyFrameInterval(int keyFrameInterval) {
            this.keyFrameInterval = keyFrameInterval;
            return this;
        }

        public VideoSettingsBuilder setBitRate(int bitRate){
            this.bitRate = bitRate;
            return this;
        }

        public VideoSettingsBuilder setFormat(String format){
            this.format = format;
            return this;
        }

        public VideoSettingsBuilder setMaxWidth(int maxWidth){
            this.maxWidth = maxWidth;
            return this;
        }

        public VideoSettingsBuilder setFrameRate(int frameRate){
            this.frameRate = frameRate;
            return this;
        }

        public VideoSettingsBuilder setMaxHeight(int maxHeight){
            this.maxHeight = maxHeight;
            return this;
        }

        public VideoSettingsBuilder setCodec(VideoCodec codec){
            this.codec = codec;
            return this;
        }

        public VideoSettingsBuilder setOrientation(ScreenOrientation orientation){
            this.orientation = orientation;
            return this;
        }

        public VideoSettingsBuilder setVideoMode(InternalVideoMode videoMode){
            this.videoMode = videoMode;
            return this;
        }

        public VideoSettingsBuilder setFrameRateType(FrameRate frameRateType){
            this.frameRateType = frameRateType;
            return this;
        }

        /**
         * Arguments follow the constructor's order, which differs from the builder's field order;
         * videoMode and fallbackVideoMode share a type, so swapping them would still compile.
         */
        public VideoSettings build(){
            return new VideoSettings(bitRate, keyFrameInterval, format, maxWidth, frameRate, maxHeight, codec, orientation, videoMode, fallbackVideoMode, frameRateType, scale);
        }
    }
}
