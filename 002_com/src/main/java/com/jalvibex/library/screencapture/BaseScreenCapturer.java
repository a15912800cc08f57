/*
 * Shared base for capturers that draw views into an ARGB_8888 bitmap. It holds the bitmap, its
 * canvas, a direct pixel buffer and a FrameConverter, plus rectangles, throttles and timestamp
 * lists for subclasses. prepareBitmap rebuilds the bitmap and everything derived from it only when
 * the adjusted capture size changes. updateScale records the ratio between the device's longer
 * side and that capture width. View screen bounds are cached per view in a weak map, and a shared
 * layout listener evicts an entry whenever its view lays out, so the next getViewBounds call
 * measures again.
 */
package com.jalvibex.library.screencapture;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.WindowManager;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.ScreenOrientation;
import com.jalvibex.library.throttle.RateLimiter;
import com.jalvibex.library.shared.types.ActivityThemeInfo;
import com.jalvibex.library.screencapture.frame.FrameConverter;
import com.jalvibex.library.screencapture.frame.FrameGate;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.ScreenSize;
import com.jalvibex.library.util.gui.ActivityUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Contains common functionality for different implementations
 * of screen frames capturing.
 */
abstract class BaseScreenCapturer extends CaptureBase
{
    protected final Handler handler;
    protected final ScreenCaptureController captureState;

    protected final Paint paint = new Paint();
    protected final Rect clipRect = new Rect();
    protected final Rect contentRect = new Rect();
    protected final Rect letterboxRect = new Rect();

    /**
     * Three throttles shared with subclasses, with periods of 500, 100 and 250 in RateLimiter's
     * own units.
     */
    protected final RateLimiter slowThrottle = new RateLimiter(500, RateLimiter.Mode.Both);
    protected final RateLimiter fastThrottle = new RateLimiter(100, RateLimiter.Mode.Both);
    protected final RateLimiter mediumThrottle = new RateLimiter(250, RateLimiter.Mode.Both);

    /**
     * LruCache counts each entry as one by default, so at most 10 themes stay cached and the least
     * recently used is evicted first.
     */
    private final LruCache<String, ActivityThemeInfo> themeCache = new LruCache<>(10);

    /**
     * These three fields are volatile, so a value written by updateScale or prepareBitmap on one
     * thread is visible to readers on another.
     */
    protected volatile Bitmap bitmap;
    protected volatile float scaleFactor;
    protected volatile ScreenSize screenSize;

    protected Integer rotation;
    protected Canvas canvas;
    protected FrameConverter frameConverter;
    protected ByteBuffer pixelBuffer;
    protected final FrameGate sync = new FrameGate();
    protected PaintFlagsDrawFilter drawFilter;

    protected int currentRotation = -1;
    protected Long lastFrameTime;

    protected boolean active;
    protected ScreenOrientation sessionState;
    protected final ArrayList<Long> timestamps = new ArrayList<>();

    /**
     * Weak keys let a detached view be garbage collected without an explicit removeViewBounds
     * call.
     */
    private final WeakHashMap<View, Rect> viewBounds = new WeakHashMap<>();

    protected final ArrayList<Map.Entry<String, Long>> namedTimestamps = new ArrayList<>();

    /**
     * getViewBounds fills this scratch array while holding the viewBounds lock.
     */
    protected final int[] locationBuffer = new int[2];

    protected BaseScreenCapturer(
            @NonNull CaptureContext captureContext,
            Handler handler,
            ScreenCaptureController captureState) {
        super(captureContext);
        this.handler = handler;
        this.captureState = captureState;
    }

    protected void updateScale(CaptureSettings captureSettings) {
        DeviceInfoProvider deviceInfo = JalvibexCore.getInstance().getDeviceInfo();
        Application app = JalvibexCore.getInstance().getApplication();
        ScreenSize adjustedSizes = deviceInfo.getAdjustedScreenSize(app, captureSettings);
        DisplayMetrics displayMetrics = deviceInfo.getDisplayMetrics(app);

        int deviceWidth = displayMetrics.widthPixels;
        int deviceHeight = displayMetrics.heightPixels;

        // The float cast makes this a floating-point division. For example, a 1080×1920 display
        // with an adjusted width of 540 gives 1920 / 540 ≈ 3.56. The longer side is used whatever
        // the orientation. A zero width yields Infinity rather than an exception.
        scaleFactor = (float)Math.max(deviceWidth, deviceHeight) / adjustedSizes.getWidth();
        screenSize = new ScreenSize(deviceWidth, deviceHeight);
    }

    /**
     * Returns true only when the window type is TYPE_BASE_APPLICATION. The view's layout params
     * must be WindowManager.LayoutParams, or the cast throws ClassCastException.
     */
    protected static boolean isOverlay(View view) {
        // check for base application windows
        WindowManager.LayoutParams params = (WindowManager.LayoutParams)view.getLayoutParams();
        return (params.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
    }

    /**
     * Linear, case-insensitive search in which the first match wins when names repeat. It returns
     * null when nothing matches, and name must not be null.
     */
    protected static Long findTimestamp(ArrayList<Map.Entry<String, Long>> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            Map.Entry<String, Long> e = list.get(i);
            if (name.equalsIgnoreCase(e.getKey()))
                return e.getValue();
        }

        return null;
    }

    /**
     * Memoizes theme info per theme instance key. Two threads that miss at the same time may both
     * compute it, and the later put replaces the earlier one.
     */
    protected ActivityThemeInfo getThemeInfo(Resources.Theme theme) {
        String key = ObjectUtils.getInstanceKey(theme);
        ActivityThemeInfo info = themeCache.get(key);

        if (info == null) {
            info = ActivityUtils.getThemeInfo(theme);
            themeCache.put(key, info);
        }

        return info;
    }

    /**
     * Returns true only when it reallocated. It returns false when the existing bitmap already has
     * the adjusted width and height, and in that case the rectangles and buffers are left
     * untouched.
     */
    protected boolean prepareBitmap(CaptureSettings captureSettings) {
        DeviceInfoProvider deviceInfo = JalvibexCore.getInstance().getDeviceInfo();
        Application app = JalvibexCore.getInstance().getApplication();
        ScreenSize adjustedSizes = deviceInfo.getAdjustedScreenSize(app, captureSettings);
        int saveLineY = deviceInfo.getSaveLineY(app, captureSettings);

        if (bitmap == null || bitmap.getWidth() != adjustedSizes.getWidth() || bitmap.getHeight() != adjustedSizes.getHeight()) {

            if (bitmap != null) {
                // The old bitmap is recycled before replacement, so anything still holding it must
                // not draw it afterward. The canvas is rebuilt right below for the same reason.
                bitmap.recycle();
            }

            bitmap =
                    Bitmap.createBitmap(
                            adjustedSizes.getWidth(),
                            adjustedSizes.getHeight(),
                            Bitmap.Config.ARGB_8888);

            canvas = new Canvas(bitmap);

            // contentRect spans the full width between saveLineY and height minus saveLineY, and
            // clipRect spans the full height between saveLineY and width minus saveLineY. For
            // example, with 540×960 and saveLineY 20, contentRect becomes (0,20,540,940) and
            // clipRect becomes (20,0,520,960). contentRect.left and clipRect.top are not assigned
            // here.
            contentRect.right = adjustedSizes.getWidth();
            contentRect.top = saveLineY;
            contentRect.bottom = adjustedSizes.getHeight() - saveLineY;

            clipRect.left = saveLineY;
            clipRect.right = adjustedSizes.getWidth() - saveLineY;
            clipRect.bottom = adjustedSizes.getHeight();

            // The size comes from getRowBytes rather than width times 4, so any row padding the
            // bitmap uses is included.
            int bufferSize = bitmap.getRowBytes() * bitmap.getHeight();

            // The direct buffer is reused when its capacity already equals the needed size. The
            // converter gets the same row stride and 4 bytes per pixel.
            if (pixelBuffer == null || pixelBuffer.capacity() != bufferSize)
                pixelBuffer = ByteBuffer.allocateDirect(bufferSize);

            frameConverter = new FrameConverter(bitmap.getRowBytes(), 4);

            return true;
        }

        return false;
    }

    /**
     * Bounds are cached under the map's lock, so lookups from different threads see one entry per
     * view. The cached value is the screen location plus size. The weak keys let
     * detached views be collected.
     */
    protected Rect getViewBounds(View view) {
        synchronized (viewBounds) {
            Rect viewRect = viewBounds.get(view);

            if (viewRect == null) {
                // getLocationOnScreen yields the top-left corner, and the width and height are
                // added to that corner to form the rectangle.
                view.getLocationOnScreen(locationBuffer);

                viewRect = new Rect(
                        locationBuffer[0],
                        locationBuffer[1],
                        locationBuffer[0] + view.getWidth(),
                        locationBuffer[1] + view.getHeight());

                viewBounds.put(view, viewRect);

                // listen for view bounds changed
                view.removeOnLayoutChangeListener(layoutListener);
                view.addOnLayoutChangeListener(layoutListener);
            }

            return viewRect;
        }
    }

    /**
     * Also called from layoutListener, which is why it takes the same lock as getViewBounds.
     */
    protected void removeViewBounds(View view) {
        synchronized (viewBounds) {
            viewBounds.remove(view);
        }
    }

    protected static boolean isExcludedActivity(Activity activity) {
        // getClass() must equal a listed class exactly, so subclasses of a listed activity are not
        // matched.
        return JalvibexCore.activityClasses.contains(activity.getClass());
    }

    /**
     * Compares sizes while allowing a 90-degree swap. For example, (1080,1920) against (1920,1080)
     * is true, but (1080,1920) against (1080,1080) is false.
     */
    protected static boolean isSameSizeRotated(int width1, int height1, int width2, int height2) {
        return (width1 == width2 && height1 == height2) ||
                (width1 == height2 && height1 == width2);
    }

    protected final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(
                View view,
                int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {

            // Old and new bounds are not compared; any reported layout evicts the entry. The
            // listener stays attached, so later layouts keep invalidating the cache.
            removeViewBounds(view);
        }
    };
}
