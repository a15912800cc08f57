package com.jalvibex.library;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.jalvibex.library.contracts.common.Predicate;
import com.jalvibex.library.shared.types.ActivityThemeInfo;
import com.jalvibex.library.shared.util.UIUtils;

import java.util.List;

/**
 * View helpers of the report and capture code. Most are UIUtils' under the names these callers
 * use.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    public static int dpToPx(@Nullable Context context, float dp) {
        return UIUtils.dipsToPixels(context, dp);
    }

    @NonNull
    public static String getTextOrEmpty(@Nullable TextView view) {
        return UIUtils.getText(view, "");
    }

    @Nullable
    public static String getTextOrDefault(@Nullable TextView view, @Nullable String defaultValue) {
        return UIUtils.getText(view, defaultValue);
    }

    public static void setImageAlpha(@NonNull ImageView view, int alpha) {
        view.setImageAlpha(alpha);
    }

    public static boolean isLaidOutOr(@Nullable View view, boolean defaultValue) {
        return UIUtils.isLaidOutSafe(view, defaultValue);
    }

    public static boolean isActivityAlive(@Nullable Activity activity) {
        return UIUtils.canBeUsed(activity);
    }

    @Nullable
    public static Activity findActivity(@Nullable View view) {
        return UIUtils.findActivity(view);
    }

    @Nullable
    public static View getActivityDecorView(@Nullable Activity activity, boolean fromWindow) {
        return UIUtils.getDecorView(activity, fromWindow);
    }

    public static long getAnimationDuration(@NonNull ValueAnimator animator) {
        return UIUtils.getTotalAnimationDuration(animator);
    }

    public static boolean hasOpaqueBackground(@NonNull View view, boolean defaultValue) {
        return UIUtils.hasSolidBackground(view, defaultValue);
    }

    public static boolean isAttached(@Nullable View view) {
        return UIUtils.isAttachedToWindowSafe(view);
    }

    /**
     * @param checkAlpha when true a fully transparent view counts as not visible
     */
    public static boolean isVisible(@Nullable View view, boolean checkAlpha) {
        return view != null && view.getVisibility() == View.VISIBLE && (!checkAlpha || view.getAlpha() > 0f);
    }

    @Nullable
    public static <T extends View> T findViewOfType(@Nullable View root, @NonNull Class<T> type) {
        return UIUtils.getViewOfType(root, type);
    }

    @Nullable
    public static View findView(@Nullable View root, @NonNull Predicate<View> selector) {
        return UIUtils.getView(root, selector);
    }

    public static ActivityThemeInfo readThemeInfo(@NonNull Context context, @NonNull Resources.Theme theme) {
        return UIUtils.getThemeInfo(context, theme);
    }

    public static boolean isKeyboardShown(@NonNull Size screenSize, @NonNull Rect visibleFrame) {
        return UIUtils.isSoftKeyboardShown(screenSize, visibleFrame);
    }

    /**
     * Pads the view by the system bars and the keyboard, on top of its own padding, so its content
     * stays clear of them when the window is drawn edge to edge.
     */
    public static void applyWindowInsetsPadding(@Nullable View view) {
        if (view == null) {
            return;
        }
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * A path of one point draws nothing, so a single point is drawn as a dot.
     */
    public static void drawPathOrPoint(@NonNull Path path, @NonNull List<?> points, @NonNull Canvas canvas, @NonNull Paint paint) {
        if (points.size() == 1) {
            final PointF point = (PointF) points.get(0);
            canvas.drawPoint(point.x, point.y, paint);
        } else {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Draws a recorded stroke scaled to an image of the given width.
     */
    public static void drawSegmentsOrPoint(@NonNull GesturePath stroke, int imageWidth, @NonNull Canvas canvas, @NonNull Paint paint) {
        if (stroke.points.size() == 1) {
            final PointF point = stroke.getPoint(0, imageWidth);
            canvas.drawPoint(point.x, point.y, paint);
        } else {
            canvas.drawPath(stroke.getPath(imageWidth), paint);
        }
    }
}
