package com.jalvibex.library;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Options of a handled exception report (Jalvibex.logException): its domain, labels, whether the
 * video goes with it, and the rules for merging reports of the same exception.
 */
public class ExceptionLoggingOptions {
    @Nullable
    private String exceptionDomain;
    @Nullable
    private ArrayList<String> labels;
    private boolean includeVideo = true;

    public final MergingRules Rules = new MergingRules();

    @Nullable
    public String getExceptionDomain() {
        return exceptionDomain;
    }

    public void setExceptionDomain(@Nullable String exceptionDomain) {
        this.exceptionDomain = exceptionDomain;
    }

    @Nullable
    public ArrayList<String> getLabels() {
        return labels;
    }

    public void setLabels(@Nullable ArrayList<String> labels) {
        this.labels = labels;
    }

    public boolean getIncludeVideo() {
        return includeVideo;
    }

    public void setIncludeVideo(boolean includeVideo) {
        this.includeVideo = includeVideo;
    }

    /**
     * Rules of the report signature; with none set the whole stack trace makes the signature.
     */
    public static class MergingRules {
        private static final String SKIP_FRAMES = "skipFrames";

        @Nullable
        private HashMap<String, Object> rules;

        /**
         * Leaves out this many top frames of the stack trace from the signature.
         */
        public void setSkipFrames(int count) {
            setCustomOption(SKIP_FRAMES, count);
        }

        public int getSkipFrames() {
            final Object value = rules == null ? null : rules.get(SKIP_FRAMES);
            return value instanceof Number ? ((Number) value).intValue() : 0;
        }

        public void setCustomOption(String name, Object value) {
            if (rules == null) {
                rules = new HashMap<>();
            }
            rules.put(name, value);
        }

        @Nullable
        public HashMap<String, Object> getRules() {
            return rules;
        }
    }
}
