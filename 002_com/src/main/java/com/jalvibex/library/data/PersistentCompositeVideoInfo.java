/*
 * A CompositeVideoInfo mirrored into JalvibexPreferences. The constructor loads the saved info.
 * Each mutating override runs the base change and then writes the whole object back, so the stored
 * copy follows every edit.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.resourcestore.JalvibexPreferences;

import java.util.Map;

public class PersistentCompositeVideoInfo extends CompositeVideoInfo {
    private JalvibexPreferences mPreferences;

    public PersistentCompositeVideoInfo(JalvibexPreferences preferences) {
        super();

        mPreferences = preferences;

        CompositeVideoInfo compositeVideoInfo = mPreferences.getCurrentVideoInfo();

        // With nothing saved, the object starts empty.
        if (compositeVideoInfo != null) {
            // The base setters and put are called, not the overrides, so loading does not write
            // back to preferences once per field and entry.
            super.setBundleId(compositeVideoInfo.getBundleId());
            super.setScreenDensity(compositeVideoInfo.getScreenDensity());
            super.setPixelStride(compositeVideoInfo.getPixelStride());

            for (Map.Entry<String, VideoInfoItem> entry : compositeVideoInfo.getEntries()) {
                super.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public synchronized void setBundleId(String bundleId) {
        super.setBundleId(bundleId);
        // The write happens after the change, so the stored copy includes it. Because the method
        // is synchronized, the change and its save cannot interleave with another mutator on this
        // instance.
        mPreferences.setCurrentVideoInfo(this);
    }

    @Override
    public synchronized void setPixelStride(int pixelStride) {
        super.setPixelStride(pixelStride);
        mPreferences.setCurrentVideoInfo(this);
    }

    @Override
    public synchronized void put(String fragmentFileName, VideoInfoItem item) {
        super.put(fragmentFileName, item);
        mPreferences.setCurrentVideoInfo(this);
    }

    @Override
    public synchronized void remove(String fragmentFileName) {
        super.remove(fragmentFileName);
        mPreferences.setCurrentVideoInfo(this);
    }

    @Override
    public synchronized void clear() {
        super.clear();
        mPreferences.setCurrentVideoInfo(this);
    }

    @Override
    public synchronized void setScreenDensity(Float screenDensity) {
        super.setScreenDensity(screenDensity);
        mPreferences.setCurrentVideoInfo(this);
    }
}
