/*
 * Holds the shared state for frame capturers that draw screen content into an ARGB_8888 bitmap:
 * the bitmap and its canvas, a direct pixel buffer with its plane layout, scale values, throttling
 * flags and two caches. resizeBuffers sizes the bitmap, buffer and rects for a capture mode, and
 * it must run before anything draws on canvas or reads pixelBuffer. updateScale relates the
 * display size to the frame width. getDecorViewBounds caches each root view's on-screen rect,
 * padded for shadow elevation, and a layout change listener drops that entry so the next call
 * measures the view again.
 */
package com.jalvibex.library.screencapture;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.util.LruCache;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.CaptureMode;
import com.jalvibex.library.DiskStatus;
import com.jalvibex.library.ObjectUtils;
import com.jalvibex.library.Orientation;
import com.jalvibex.library.PlaneLayout;
import com.jalvibex.library.TimedFlag;
import com.jalvibex.library.ViewUtils;
import com.jalvibex.library.shared.types.ActivityThemeInfo;
import com.jalvibex.library.data.InternalVideoMode;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

abstract class BitmapFrameCapture extends FrameCaptureBase {

    protected final Paint paint = new Paint();

    protected final Rect contentRect = new Rect();
    protected final Rect headerRect = new Rect();

    protected final Rect bounds = new Rect();

    /**
     * Volatile so that other threads see the bitmap reference that resizeBuffers last assigned.
     */
    protected volatile Bitmap bitmap;

    /**
     * Written by updateScale and volatile, so that readers on other threads see the latest value.
     */
    protected volatile float scaleFactor;
    protected volatile Size scaledSize;

    protected Canvas canvas;
    protected PlaneLayout planeLayout;
    protected PaintFlagsDrawFilter drawFilter;
    protected Orientation lastFrameOrientation;

    /**
     * Direct buffer sized to row bytes × height of the current bitmap, and reused as long as that
     * size does not change.
     */
    protected ByteBuffer pixelBuffer;

    protected Long lastFrameTime;
    protected boolean flagged;
    protected int lastWindowCount;
    protected final TimedFlag throttleLong;
    protected final TimedFlag throttleShort;
    protected final TimedFlag throttleMedium;
    /**
     * Weak keys let the entries of collected root views disappear without being removed by hand.
     * Every access synchronizes on the map itself.
     */
    private final WeakHashMap<View, Rect> viewBoundsCache;
    /**
     * Holds at most 10 theme entries and evicts the least recently used one first.
     */
    private final LruCache<String, ActivityThemeInfo> themeInfoCache;

    {
        // The three flags share one trigger mode and differ only in the interval they are given.
        final TimedFlag.TriggerMode bothModes = TimedFlag.TriggerMode.Both;
        throttleLong = new TimedFlag(500, bothModes);
        throttleShort = new TimedFlag(100, bothModes);
        throttleMedium = new TimedFlag(250, bothModes);
        themeInfoCache = new LruCache<>(10);
        // Starts at -1 so that the first window count seen differs from it whenever that count is
        // non-negative.
        lastWindowCount = -1;
        viewBoundsCache = new WeakHashMap<>();
    }

    protected BitmapFrameCapture(ScreenCaptureEventListener listener, Handler handler, ScreenCapture screenCapture, InternalVideoMode videoMode, Display display) {
        super(listener, handler, screenCapture, videoMode, display);
    }

    protected Integer lastWindowSetHash = null;
    protected final DiskStatus diskStatus = new DiskStatus();

    protected final ArrayList<Map.Entry<String, Long>> pendingViews = new ArrayList<>();
    protected final ArrayList<Long> pendingItems = new ArrayList<>();

    /**
     * Casts without a check, so a root view whose layout params are not WindowManager.LayoutParams
     * throws ClassCastException.
     */
    protected static boolean isBaseApplicationWindow(View rootView) {
        return ((WindowManager.LayoutParams) rootView.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    @Nullable
    protected static Long findEntryValue(ArrayList<Map.Entry<String, Long>> entries, String keyToFind) {
        // Scans the list in order and compares keys without regard to case. With duplicate keys
        // the first match wins, and null is returned when nothing matches. An entry with a null
        // key never matches, while a null keyToFind throws.
        for (int i = 0; i < entries.size(); i++) {
            Map.Entry<String, Long> item = entries.get(i);
            if (keyToFind.equalsIgnoreCase(item.getKey())) {
                return item.getValue();
            }
        }

        return null;
    }

    /**
     * Estimates the shadow padding of a popup or application window from its elevation.
     *
     * @return padding before the view (left/top) in the high 32 bits and padding after it (right/bottom) in the low 32 bits
     */
    private static long getHorizontalVerticalPadding(View rootView) {
        long result = 0;

        final String viewClassName = rootView.getClass().getName();
        // Popup windows are recognized by the root view's class name. Their padding is twice the
        // elevation before and after the view, so an elevation of 8 gives 16 << 32 | 16.
        if (viewClassName.contains("PopupWindow")) {
            long layoutPadding = Math.round(rootView.getElevation());
            // A popup root with zero elevation falls back to the elevation of its first child.
            if (layoutPadding == 0 && rootView instanceof FrameLayout) {
                FrameLayout rootLayout = (FrameLayout) rootView;
                if (rootLayout.getChildCount() > 0) {
                    final View top = rootLayout.getChildAt(0);
                    layoutPadding = Math.round(top.getElevation());
                }
            }

            if (layoutPadding > 0) {
                final long pp = layoutPadding * 2;
                result = pp << 32 | pp;
            }
        } else {
            final ViewGroup.LayoutParams lp = rootView.getLayoutParams();
            if (lp instanceof WindowManager.LayoutParams) {
                // Application windows are padded only before the view: an elevation of 6 gives 12
                // << 32, so left and top grow by 12 while right and bottom grow by 0.
                if (((WindowManager.LayoutParams) lp).type == WindowManager.LayoutParams.TYPE_APPLICATION) {
                    long layoutPadding = Math.round(rootView.getElevation());
                    if (layoutPadding > 0) {
                        final long pp = layoutPadding * 2;
                        result = pp << 32;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Scratch array for getLocationOnScreen. getDecorViewBounds touches it only while holding the
     * viewBoundsCache lock.
     */
    protected final int[] xyLoc = new int[2];

    protected void updateScale(CaptureMode captureMode) {
        final DeviceInfoProvider deviceInfo = DeviceInfoProvider.getInstance();
        Size frameSize = deviceInfo.getFrameSize(captureMode);
        Size displaySize = deviceInfo.getDisplaySize();
        // Divides the longer display side by the frame width: a 1080×2400 display with a 720-wide
        // frame gives 2400 / 720 ≈ 3.33. scaledSize keeps the unscaled display size.
        scaleFactor = (float) Math.max(displaySize.getWidth(), displaySize.getHeight()) / frameSize.getWidth();
        scaledSize = new Size(displaySize.getWidth(), displaySize.getHeight());
    }

    protected ActivityThemeInfo getActivityThemeInfo(Context context, Resources.Theme viewRootTheme) {
        // Keyed by the identity name of the theme. On a cache miss the theme is read through
        // ViewUtils and the result is stored.
        String key = ObjectUtils.identityName(viewRootTheme);
        ActivityThemeInfo info = themeInfoCache.get(key);
        if (info == null) {
            info = ViewUtils.readThemeInfo(context, viewRootTheme);
            themeInfoCache.put(key, info);
        }

        return info;
    }

    protected void resizeBuffers(CaptureMode captureMode) {
        final DeviceInfoProvider deviceInfo = DeviceInfoProvider.getInstance();
        final Size frameSize = deviceInfo.getFrameSize(captureMode);
        final int systemHeaderHeight = deviceInfo.getHeaderHeight(captureMode);

        final boolean hasSize = this.bitmap != null;
        final boolean isSizeActual = hasSize
                && this.bitmap.getWidth() == frameSize.getWidth()
                && this.bitmap.getHeight() == frameSize.getHeight();

        // Reallocates only when there is no bitmap or its size differs from the frame size of the
        // mode. Otherwise the bitmap, buffer, layout and rects are all kept as they are.
        if (!hasSize || !isSizeActual) {
            if (this.bitmap != null) {
                // The old bitmap is recycled before it is replaced, so anything still holding it
                // or the old canvas must not draw with them afterwards.
                this.bitmap.recycle();
            }

            this.bitmap = Bitmap.createBitmap(frameSize.getWidth(), frameSize.getHeight(), Bitmap.Config.ARGB_8888);
            this.canvas = new Canvas(this.bitmap);

            // With a 720×1280 frame and a header height of 48, headerRect becomes (left, 48, 720,
            // 1184) and contentRect becomes (48, top, 624, 1280). The left of headerRect and the
            // top of contentRect are never set here, so they keep their earlier values, 0 at
            // first.
            this.headerRect.right = frameSize.getWidth();
            this.headerRect.top = systemHeaderHeight;
            this.headerRect.bottom = frameSize.getHeight() - (systemHeaderHeight * 2);

            this.contentRect.left = systemHeaderHeight;
            this.contentRect.right = frameSize.getWidth() - (systemHeaderHeight * 2);
            this.contentRect.bottom = frameSize.getHeight();

            // Uses row bytes rather than width × 4 because rows may be padded. A 720-wide frame
            // with 2880 row bytes and 1280 rows needs 3,686,400 bytes.
            int size = bitmap.getRowBytes() * bitmap.getHeight();
            if (pixelBuffer == null || pixelBuffer.capacity() != size) {
                pixelBuffer = ByteBuffer.allocateDirect(size);
            }

            // The pixel stride of 4 matches the four bytes per pixel of ARGB_8888.
            planeLayout = new PlaneLayout(bitmap.getRowBytes(), 4);
        }
    }

    @NonNull
    protected Rect getDecorViewBounds(View rootView, boolean includeElevation) {
        // The whole lookup, measure and store sequence runs under the map's lock, so the shared
        // xyLoc array and the cache are never used by two threads at once.
        synchronized (viewBoundsCache) {
            Rect viewPoint = viewBoundsCache.get(rootView);
            // A hit returns the cached Rect instance itself. includeElevation is not part of the
            // key, so the first call after an invalidation decides whether padding is included.
            if (viewPoint != null) {
                return viewPoint;
            }

            rootView.getLocationOnScreen(xyLoc);
            final long layoutPadding = includeElevation ? getHorizontalVerticalPadding(rootView) : 0;
            final int horizontal = (int) layoutPadding;
            // vertical is the high half, used for left and top, and horizontal is the low half,
            // used for right and bottom. A popup at (100, 200), 300×400, with elevation 8 yields
            // Rect(84, 184, 416, 616).
            final int vertical = (int) (layoutPadding >> 32);

            viewPoint = new Rect(
                    xyLoc[0] - vertical,
                    xyLoc[1] - vertical,
                    xyLoc[0] + rootView.getWidth() + horizontal,
                    xyLoc[1] + rootView.getHeight() + horizontal
            );

            viewBoundsCache.put(rootView, viewPoint);
            // Removing the listener before adding it keeps it registered only once per view,
            // however many times the bounds are recomputed.
            rootView.removeOnLayoutChangeListener(layoutChangeListener);
            rootView.addOnLayoutChangeListener(layoutChangeListener);
            return viewPoint;
        }
    }

    protected void invalidateViewBounds(View rootView) {
        synchronized (viewBoundsCache) {
            viewBoundsCache.remove(rootView);
        }
    }

    /**
     * Any layout change drops the view's cached bounds, so the next getDecorViewBounds call
     * measures the view again.
     */
    protected final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            invalidateViewBounds(v);
        }
    };
}
