package com.jalvibex.library.shared.util;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Size;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.contracts.common.Predicate;
import com.jalvibex.library.shared.reflection.JalvibexReflectionProvider;
import com.jalvibex.library.shared.trackers.JalvibexTrackerDisplay;
import com.jalvibex.library.shared.types.ActivityThemeInfo;

import java.lang.reflect.Field;
import java.util.HashMap;

public final class UIUtils {
    /**
     * The order of these attributes is relied on: getThemeInfo reads index 0 as
     * windowIsTranslucent and index 1 as windowIsFloating.
     */
    private static final int[] themeAttrs = new int[] {
            android.R.attr.windowIsTranslucent,
            android.R.attr.windowIsFloating,
    };

    /**
     * X position location array index.
     */
    public static final int X_LOCATION_INDEX = 0;

    /**
     * Y position location array index.
     */
    public static final int Y_LOCATION_INDEX = 1;

    /**
     * Disables edge-to-edge for the provided container view by adding padding (Android 9+).
     * To do so, we attach the onApplyWindowInsetsListener to the container view and set the padding from the insets.
     */
    public static void revertEdgeToEdgeForContainerView(@Nullable View containerView) {
        boolean isAndroid9 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        if (containerView == null || !isAndroid9) {
            return;
        }

        // This replaces any insets listener already set on the view. The view's padding is
        // overwritten on every insets pass.
        containerView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    final Insets barsInsets = insets.getInsets(WindowInsets.Type.systemBars());
                    final Insets cutoutInsets = insets.getInsets(WindowInsets.Type.displayCutout());
                    // Side padding takes the larger of the bar and cutout insets, so content
                    // clears a side notch as well as the navigation bar. Top and bottom use the
                    // bar insets only.
                    v.setPadding(Math.max(barsInsets.left, cutoutInsets.left), barsInsets.top, Math.max(barsInsets.right, cutoutInsets.right), barsInsets.bottom);
                } else {
                    v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                }
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            }
        });
    }

    /**
     * Gets the height of the top safe area for the device screen.
     *
     * @return Height of the top safe area for the device screen, in pixels.
     */
    public static int getSafeAreaHeight(@NonNull Context context) {
        return getStatusBarHeight(context);
    }

    /**
     * Gets status bar height via WindowInsets API.
     *
     * @param decorView Activity's decor view used to get the root window insets.
     * @return The height of the status bar.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    private static int getStatusBarHeightFromInsets(View decorView) {
        // Root insets are null while the view is not attached, which yields 0.
        WindowInsets rootInsets = decorView.getRootWindowInsets();
        if (rootInsets == null) {
            return 0;
        }

        Insets statusBarInsets = rootInsets.getInsets(WindowInsets.Type.statusBars());
        if (statusBarInsets == null) {
            return 0;
        }

        return statusBarInsets.top;
    }

    /**
     * Gets the height of the status bar.
     *
     * @return Height of the status bar, in pixels.
     */
    public static int getStatusBarHeight(@NonNull View decorView) {
        boolean isAndroid11OrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

        if (isAndroid11OrGreater) {
            return getStatusBarHeightFromInsets(decorView);
        }

        // Below API 30 the height comes from the platform dimension resource, whether or not the
        // bar is currently shown.
        return getStatusBarHeight(decorView.getContext());
    }

    /**
     * Gets the height of the status bar from resources.
     *
     * @return Height of the status bar, in pixels.
     */
    public static int getStatusBarHeight(@NonNull Context context)  {
        Resources resources = context.getResources();
        if (resources == null) return 0;

        // getIdentifier() returns 0 when the resource does not exist, and that case yields 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }

        return 0;
    }

    /**
     * Calculates the visual bounds of the view on the screen, including its own and its parent's
     * translation offsets, and optionally the elevation offsets and the background padding.
     *
     * @param blurMaskView            View to measure. CANNOT BE NULL.
     * @param tempCoordContainer      Temp coordinates array to reuse in order to get the coordinates.
     *
     * @return Rectangle with the visual bounds of the view.
     */
    @NonNull
    public static Rect getVisualBoundsOnScreen(@NonNull View blurMaskView, @NonNull int[] tempCoordContainer, @Nullable Rect rectBuffer, boolean addElevationOffsets, boolean addPadding) {
        // When a buffer is passed in, that same object is filled and returned, so callers can
        // avoid allocating a new one per call.
        if (rectBuffer == null) {
            rectBuffer = new Rect();
        }

        // The coordinate array must hold at least two elements. Index 0 receives x and index 1
        // receives y.
        blurMaskView.getLocationOnScreen(tempCoordContainer);

        int viewLeft = tempCoordContainer[X_LOCATION_INDEX];
        int viewTop = tempCoordContainer[Y_LOCATION_INDEX];
        int viewRight = viewLeft + blurMaskView.getWidth();
        int viewBottom = viewTop + blurMaskView.getHeight();

        rectBuffer.set(viewLeft, viewTop, viewRight, viewBottom);

        // The measured bounds are saved because rectBuffer is overwritten with the visible display
        // frame below and has to be restored afterwards.
        int originalLeft = rectBuffer.left;
        int originalTop = rectBuffer.top;
        int originalRight = rectBuffer.right;
        int originalBottom = rectBuffer.bottom;

        // Only a base-application decor view gets the keyboard correction. Dialogs, overlays and
        // ordinary views skip it.
        if (isActivityDecorView(blurMaskView) && blurMaskView instanceof ViewGroup) {
            // When the IME (keyboard) is visible, the bounds are shifted by the visible frame offset.
            boolean isIMEVisible = false;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsets windowInsets = blurMaskView.getRootWindowInsets();
                    isIMEVisible = windowInsets != null
                            && windowInsets.isVisible(WindowInsets.Type.ime());
                } else {
                    // Below API 30 there is no IME inset query, so the keyboard counts as shown
                    // when the visible frame is more than 50 px shorter than the decor view. For
                    // example, with a 2400 px decor and a 1500 px visible frame the gap is 900, so
                    // the keyboard is treated as shown. rectBuffer is borrowed here as scratch
                    // space.
                    blurMaskView.getWindowVisibleDisplayFrame(rectBuffer);
                    if (isValidVisibleFrame(rectBuffer, blurMaskView)) {
                        isIMEVisible = blurMaskView.getHeight() - rectBuffer.height() > 50;
                    }
                    // Restores the measured bounds after the scratch use, whether or not the frame
                    // passed the sanity check.
                    rectBuffer.set(originalLeft, originalTop, originalRight, originalBottom);
                }

                if (isIMEVisible) {
                    blurMaskView.getWindowVisibleDisplayFrame(rectBuffer);
                    int imeOffset = 0;
                    if (isValidVisibleFrame(rectBuffer, blurMaskView)) {
                        int statusBarHeight = getStatusBarHeight(blurMaskView);
                        // The offset is how far the visible frame starts below the expected top,
                        // which is the decor top plus the status bar. For example, with decor top
                        // 0, a 63 px status bar and a visible frame top of 200, the offset is 137
                        // and the bounds move down by 137. With a frame top of 63 the offset is 0
                        // and nothing moves.
                        imeOffset = rectBuffer.top - (originalTop + statusBarHeight);
                    }
                    rectBuffer.set(originalLeft, originalTop, originalRight, originalBottom);
                    if (imeOffset != 0) {
                        // positive == move down
                        rectBuffer.offset(0, imeOffset);
                    }
                }
            } catch (Throwable ignored) {
                // Any failure while querying insets or frames leaves the unshifted on-screen
                // bounds.
                rectBuffer.set(originalLeft, originalTop, originalRight, originalBottom);
            }
        }
        
        // Translation is rounded to whole pixels and applied after the keyboard shift.
        float translationX = blurMaskView.getTranslationX();
        float translationY = blurMaskView.getTranslationY();
        if (translationX != 0 || translationY != 0) {
            rectBuffer.offset(Math.round(translationX), Math.round(translationY));
        }

        if (addElevationOffsets) {
            // A negative inset grows the rectangle outward by the offset on all four sides.
            int elevationOffset = getElevationOffset(blurMaskView);
            if (elevationOffset > 0) {
                rectBuffer.inset(-elevationOffset, -elevationOffset);
            }
        }

        if (addPadding) {
            Drawable background = blurMaskView.getBackground();
            if (background != null) {
                // getPadding() writes the padding into the rect, so the bounds are saved first.
                originalLeft = rectBuffer.left;
                originalTop = rectBuffer.top;
                originalRight = rectBuffer.right;
                originalBottom = rectBuffer.bottom;

                // getPadding() returns false when the background reports no padding. In that case
                // the saved bounds are restored unchanged.
                if (background.getPadding(rectBuffer)) {
                    int paddingLeft = rectBuffer.left;
                    int paddingTop = rectBuffer.top;
                    int paddingRight = rectBuffer.right;
                    int paddingBottom = rectBuffer.bottom;

                    rectBuffer.set(originalLeft, originalTop, originalRight, originalBottom);

                    // The background padding enlarges the bounds outward, the same way the
                    // elevation does.
                    rectBuffer.left -= paddingLeft;
                    rectBuffer.top -= paddingTop;
                    rectBuffer.right += paddingRight;
                    rectBuffer.bottom += paddingBottom;
                } else {
                    rectBuffer.set(originalLeft, originalTop, originalRight, originalBottom);
                }
            }
        }

        // Only the direct parent's translation is added here. Translations of higher ancestors are
        // not read.
        if (blurMaskView.getParent() instanceof View) {
            View parentView = (View) blurMaskView.getParent();

            float parentTranslationY = parentView.getTranslationY();
            float parentTranslationX = parentView.getTranslationX();

            if (parentTranslationY != 0f || parentTranslationX != 0f) {
                rectBuffer.offset(Math.round(parentTranslationX), Math.round(parentTranslationY));
            }
        }

        return rectBuffer;
    }

    /**
     * Rejects frames that are implausible. A frame fails if any edge is below -1000, if it is
     * empty or inverted, or if it is wider or taller than 10000 px.
     */
    private static boolean isValidVisibleFrame(Rect visibleFrame, View blurMaskView) {
        int sanePos = -1000;
        int saneSize = 10000;

        if (visibleFrame.left < sanePos || visibleFrame.top < sanePos
                || visibleFrame.right < sanePos || visibleFrame.bottom < sanePos) {
            return false;
        }

        if (visibleFrame.right <= visibleFrame.left
                || visibleFrame.bottom <= visibleFrame.top) {
            return false;
        }

        if (visibleFrame.width() > saneSize || visibleFrame.height() > saneSize) {
            return false;
        }

        return true;
    }
    /**
     * When the view has no elevation of its own, the elevation of its first child is used instead.
     * Other children are never checked.
     */
    private static int getElevationOffset(View view) {
        float elevation = view.getElevation();

        if (elevation <= 0 && view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            if (viewGroup.getChildCount() > 0) {
                View child = viewGroup.getChildAt(0);
                if (child != null) {
                    elevation = child.getElevation();
                }
            }
        }

        if (elevation <= 0) {
            return 0;
        }

        // The offset is twice the elevation, rounded. For example, an elevation of 4.5 px gives an
        // inset of 9 px on every side.
        return Math.round(elevation * 2);
    }

    /**
     * Checks if the view is visible and is attached to a real window.
     *
     * @param view View to check.
     * @return {@code true} if view is shown and attached to a window.
     */
    public static boolean isViewVisibleOnScreen(@Nullable View view) {
        if (view == null) {
            return false;
        }

        // A root view that is not VISIBLE or has zero alpha hides every view under it. A null root
        // view does not fail the check.
        return  view.getVisibility() == View.VISIBLE
                && view.isAttachedToWindow()
                && view.isLaidOut()
                && (view.getRootView() == null
                        || (view.getRootView().getVisibility() == View.VISIBLE && view.getRootView().getAlpha() != 0))
                && view.getAlpha() != 0
                && view.getWidth() > 0
                && view.getHeight() > 0;
    }

    /**
     * Converts dips (density-indepent pixels) to pixels.
     * @param context Context to get density.
     * @param dipValue Dip value.
     * @return Pixels.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static int dipsToPixels(@Nullable Context context, float dipValue) {
        // Without a context the density is treated as 1, so the dip value is only rounded.
        if (context == null) {
            return Math.round(dipValue);
        }

        // Activities use the density tracked for their own display rather than the resources
        // density.
        if (context instanceof Activity) {
            return dipsToPixels(DisplayUtils.getDisplayIdOrDefaultId((Activity) context), dipValue);
        }

        Display display = null;

        // Since API 30, getDisplay() throws for non-UI contexts, so on API 31+ it is only called
        // for UI contexts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !context.isUiContext()) {
            // Non-UI contexts fall back to the resources density.
        } else {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    display = context.getDisplay();
                }

                if (display != null) {
                    return dipsToPixels(display.getDisplayId(), dipValue);
                }
            } catch (Throwable t) {}
        }

        // Adding 0.5 before truncating rounds half up for non-negative values. For example, 10 dp
        // at density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Converts dips (density-indepent pixels) to pixels.
     * @param displayId targeted display id.
     * @param dipValue Dip value.
     * @return Pixels, or the rounded dip value if the display metrics are unknown.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static int dipsToPixels(int displayId, float dipValue) {
        // The metrics are null when the tracker has no record for this display id.
        JalvibexTrackerDisplay.DisplayMetrics displayMetrics = JalvibexTrackerDisplay.getInstance().getDisplayMetrics(displayId);

        if (displayMetrics == null) {
            return Math.round(dipValue);
        }
        // For example, 16 dp at density 3.0 gives 48.5, which truncates to 48 px.
        return (int) (dipValue * displayMetrics.getDensity() + 0.5f);
    }

    /**
     * Sets the text to the TextView.
     * @param textView TextView to set the text to.
     * @param text Text that must be set.
     */
    public static void setText(@Nullable TextView textView, @Nullable String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Gets the text from the TextView.
     * @param textView TextView to get the text from.
     * @return Text to get.
     */
    @Nullable
    public static String getText(@Nullable TextView textView) {
        return getText(textView, null);
    }

    /**
     * Gets the text from the TextView.
     * @param textView TextView to get the text from.
     * @param defaultValue Default value that should be returned in the case if there is no text.
     * @return Text to get.
     */
    @Nullable
    public static String getText(@Nullable TextView textView, @Nullable String defaultValue) {
        if (textView != null && textView.getText() != null) {
            return textView.getText().toString();
        }

        return defaultValue;
    }

    /**
     * Checks that the activity is neither finishing nor destroyed.
     * @param activity Activity to check
     * @return true if activity can be used, false otherwise.
     */
    public static boolean canBeUsed(@Nullable Activity activity) {
        if (activity == null) {
            return false;
        }

        if (activity.isFinishing()) {
            return false;
        }

        if (activity.isDestroyed()) {
            return false;
        }

        return true;
    }

    /**
     * Checks whether a software keyboard is currently visible within the given window bounds.
     * <p>
     * This method compares the full screen resolution with the current visible window region, assuming that a significant
     * difference in height indicates the presence of a keyboard.
     *
     * @param screenResolution The full screen resolution in pixels.
     * @param visibleRect      The currently visible portion of the window (excluding system UI and keyboard).
     * @return {@code true} if the software keyboard appears to be visible; {@code false} otherwise.
     */
    public static boolean isSoftKeyboardShown(@NonNull Size screenResolution, @NonNull Rect visibleRect) {
        // The keyboard counts as shown when the visible height falls short of the screen height by
        // more than 15 percent. For example, a 2400 px screen has a 360 px threshold, so a 1900 px
        // visible rect (a 500 px gap) counts as shown.
        return screenResolution.getHeight() - visibleRect.height() > screenResolution.getHeight() * 0.15f;
    }

    /**
     * Checks that view is laid out.
     * @param view View that must be checked.
     * @param defaultValue Default value that should be returned if view is {@code null}.
     * @return
     *  - {@code true} If view is laid out.
     *  - {@code false} otherwise.
     */
    public static boolean isLaidOutSafe(@Nullable View view, boolean defaultValue) {
        if (view == null) {
            return defaultValue;
        }

        return view.isLaidOut();
    }

    /**
     * Checks if point is located in the {@link View}
     * @param view View that must be checked.
     * @param locationPoint Point with X and Y data.
     * @return
     *  - {@code true} If point is located in the bounds of the required view
     *  - {@code false} otherwise.
     */
    public static boolean isPointInView(@NonNull View view, @NonNull float[] locationPoint) {
        return isPointInView(view, locationPoint[UIUtils.X_LOCATION_INDEX], locationPoint[UIUtils.Y_LOCATION_INDEX], 0);
    }

    /**
     * Checks if point is located in the {@link View}
     * @param view View that must be checked.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @return
     *  - {@code true} If point is located in the bounds of the required view
     *  - {@code false} otherwise.
     */
    public static boolean isPointInView(@NonNull View view, float x, float y) {
        return isPointInView(view, x, y, 0);
    }

    /**
     * Checks if point is located in the {@link View}
     * @param view View that must be checked.
     * @param x X coordinate.
     * @param y Y coordinate.
     * @return
     *  - {@code true} If point is located in the bounds of the required view
     *  - {@code false} otherwise.
     */
    public static boolean isPointInView(@NonNull View view, float x, float y, float touchSlop) {
        // Coordinates are local to the view, with the origin at its top-left corner. The touch
        // slop widens the area on every side, and the right and bottom edges are exclusive. For
        // example, a 100 px wide view with a slop of 8 accepts x from -8 up to, but not including,
        // 108.
        return x >= -touchSlop && y >= -touchSlop && x < ((view.getRight() - view.getLeft()) + touchSlop) && y < ((view.getBottom() - view.getTop()) + touchSlop);
    }

    /**
     * Checks that view is attached to a window as {@link View#isAttachedToWindow()} does.
     * This method has a backward compatibility, as {@link View#isAttachedToWindow()} is available from API 19 only.
     * @param view View that must be checked.
     * @return
     *  - {@code true} if view is attached to a window.
     *  - {@code false} otherwise.
     */
    public static boolean isAttachedToWindowSafe(@Nullable View view) {
        if (view == null) {
            return false;
        }

        return view.isAttachedToWindow();
    }

    /**
     * Checks if the given view has a solid (fully opaque) background.
     *
     * <p>The method inspects the view's background and returns {@code true}
     * only if the background is a {@link android.graphics.drawable.ColorDrawable}
     * with full opacity (alpha == 255). In other cases (transparent color,
     * semi-transparent color, image backgrounds, shapes, gradients, etc.)
     * a fallback value is returned.</p>
     *
     * @param view the view whose background should be checked
     * @param fallback the value to return when the background cannot be
     *                 reliably determined as solid
     * @return {@code true} if the background is fully opaque,
     *         otherwise the provided {@code fallback} value
     */
    public static boolean hasSolidBackground(@NonNull View view, boolean fallback) {
        final Drawable background = view.getBackground();

        // Not a solid color
        if (!(background instanceof ColorDrawable)) {
            // A null background also returns the fallback.
            return fallback;
        }

        // Solid color - check opacity
        return ((ColorDrawable) background).getAlpha() == 255;
    }

    /**
     * Attempts to retrieve the effective background color from a {@link RippleDrawable}.
     *
     * <p>On API 31+ the color is obtained via
     * {@link RippleDrawable#getEffectColor()}. Otherwise the passed
     * combined background color is returned.</p>
     *
     * @param rippleDrawable   drawable to inspect
     * @param combinedBgColor  combined background color that should be returned as default value.
     *
     * @return the resolved ripple color or {@code combinedBgColor} if
     *         it cannot be determined
     */
    @ColorInt
    public static int getBackgroundColor(@NonNull RippleDrawable rippleDrawable, @ColorInt int combinedBgColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ColorStateList effectColors = rippleDrawable.getEffectColor();
            if (effectColors != null) {
                // The ripple color is resolved for the drawable's current state, and the combined
                // color serves as the default for unmatched states.
                return effectColors.getColorForState(rippleDrawable.getState(), combinedBgColor);
            }
        }

        return combinedBgColor;
    }

    /**
     * Tries to obtain Activity instance by View.
     * @param activityDecorView Activity's decor view.
     * @return Activity instance if succeed and null otherwise.
     */
    @Nullable
    public static Activity findActivity(@Nullable View activityDecorView) {
        if (activityDecorView == null) {
            return null;
        }

        final Context context = activityDecorView.getContext();

        if (context != null) {
            // Walks the wrapper chain and returns the first Activity found.
            for (Context ctx = context; ctx instanceof ContextWrapper; ctx = ((ContextWrapper) ctx).getBaseContext()) {
                if (ctx instanceof Activity) {
                    return (Activity) ctx;
                }
            }

            if (context instanceof ContextThemeWrapper) {
                Context baseContext = ((ContextThemeWrapper) context).getBaseContext();
                if (baseContext instanceof Activity) {
                    return (Activity) baseContext;
                }
            }
        }

        // Only the first child is searched at each level. Because this returns for any non-empty
        // group, the reflection below runs only for leaf views and empty groups.
        if (activityDecorView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) activityDecorView;
            if (viewGroup.getChildCount() > 0) {
                return findActivity(viewGroup.getChildAt(0));
            }
        }

        // Reads the window held by the view through reflection. Any failure, or a value that is
        // not a Window with an Activity context, yields null.
        try {
            final Field windowField = WindowFieldFinder.findWindowField(activityDecorView);
            final Object window = windowField.get(activityDecorView);

            if (!(window instanceof Window)) {
                return null;
            }

            final Context windowContext = ((Window) window).getContext();

            if (!(windowContext instanceof Activity)) {
                return null;
            }

            return (Activity) windowContext;
        } catch (Throwable tt) {
            return null;
        }
    }

    /**
     * Tries to obtain decor view of the Activity.
     * @param activity Activity from which the decor view will be found.
     * @param shouldExplicitlyGetDecorViewFromWindow If true, will try to fetch it from window anyway.
     * @return Decor view.
     */
    @Nullable
    public static View getDecorView(@Nullable Activity activity, boolean shouldExplicitlyGetDecorViewFromWindow) {
        if (activity == null) {
            return null;
        }

        return getDecorView(activity.getWindow(), shouldExplicitlyGetDecorViewFromWindow);
    }

    /**
     * Tries to obtain decor view of the Activity window.
     * @param activityWindow Activity window to get decor view from.
     * @param shouldExplicitlyGetDecorViewFromWindow If true, will try to fetch it from window anyway.
     * @return Decor view.
     */
    @Nullable
    public static View getDecorView(@Nullable Window activityWindow, boolean shouldExplicitlyGetDecorViewFromWindow) {
        if (activityWindow == null) {
            return null;
        }

        // peekDecorView() never creates the decor view. getDecorView() may create it, which is why
        // that call is opt-in.
        View decorView = activityWindow.peekDecorView();
        if (decorView == null && shouldExplicitlyGetDecorViewFromWindow) {
            try {
                decorView = activityWindow.getDecorView();
            } catch (Throwable ignored) {}
        }

        return decorView;
    }

    /**
     * Checks that decor view is the decor view of the activity.
     * @param decorView decor view to check.
     * @return
     * - {@code true} if decor view is the decor view of the activity.
     * - {@code false} otherwise.
     */
    public static boolean isActivityDecorView(@Nullable View decorView) {
        if (decorView == null) {
            return false;
        }

        final ViewGroup.LayoutParams params = decorView.getLayoutParams();

        if (params instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams wLayoutParams = (WindowManager.LayoutParams) params;
            // Only the activity's main window type matches. Dialogs, sub-windows and overlays
            // return false.
            return wLayoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        }

        return false;
    }

    /**
     * Checks that decor view is the overlay decor view
     * @param decorView decor view to check.
     * @return
     * - {@code true} if decor view is the overlay decor view of the activity.
     * - {@code false} otherwise.
     */
    public static boolean isOverlayDecorView(@Nullable View decorView) {
        if (decorView == null) {
            return false;
        }

        final ViewGroup.LayoutParams params = decorView.getLayoutParams();

        boolean isAPI26OrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        // TYPE_APPLICATION_OVERLAY exists only from API 26, so earlier versions always return
        // false.
        if (isAPI26OrGreater && params instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams wLayoutParams = (WindowManager.LayoutParams) params;
            return wLayoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        return false;
    }

    /**
     * Checks that decor view is a nested window decor view.
     * @param decorView decor view to check.
     * @return
     * - {@code true} if decor view is a nested window decor view.
     * - {@code false} otherwise.
     */
    public static boolean isNestedWindowDecorView(@Nullable View decorView) {
        if (decorView == null) {
            return false;
        }

        ViewGroup.LayoutParams params = decorView.getLayoutParams();
        if (params instanceof WindowManager.LayoutParams) {
            WindowManager.LayoutParams windowParams = (WindowManager.LayoutParams) params;
            int type = windowParams.type;
            // Plain application windows and every type in the sub-window range count as nested.
            return type == WindowManager.LayoutParams.TYPE_APPLICATION ||
                    (type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW &&
                            type <= WindowManager.LayoutParams.LAST_SUB_WINDOW);
        }

        return false;
    }

    /**
     * Checks that decor view is a decor view of any window type.
     * @param decorView decor view to check.
     * @return
     * - {@code true} if decor view is a decor view of any window type.
     * - {@code false} otherwise.
     */
    public static boolean isWindowDecorView(@Nullable View decorView) {
        if (decorView == null) {
            return false;
        }

        final ViewGroup.LayoutParams params = decorView.getLayoutParams();

        return params instanceof WindowManager.LayoutParams;
    }

    /**
     * Extracts views from the view tree for the required condition.
     * @param root The root view from which the search of the required view begins.
     * @param viewPredicate A function that says what view is required.
     * @return The first found view if succeed. {@code null} otherwise.
     */
    @Nullable
    public static View getView(@Nullable View root, @NonNull Predicate<View> viewPredicate) {
        if (root == null) {
            return null;
        }

        // The search is depth-first and pre-order, so the root is tested before its children, and
        // the first match in child order wins.
        if (viewPredicate.test(root)) {
            return root;
        }

        if (!(root instanceof ViewGroup)) {
            return null;
        }

        ViewGroup rootViewGroup = (ViewGroup) root;
        for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
            View res = getView(rootViewGroup.getChildAt(i), viewPredicate);
            if (res != null) {
                return res;
            }
        }

        return null;
    }

    /**
     * Gets the first occurrence of a view of a certain class in the view tree.
     * @param root Root from which the search will be started.
     * @param clazz Class to search for.
     * @param <T> Type of the class.
     * @return
     * - {@code View} if one is found.
     * - {@code null} otherwise.
     */
    public static <T extends View> T getViewOfType(@Nullable View root, @NonNull Class<T> clazz) {
        if (root == null) {
            return null;
        }

        // The search is depth-first and pre-order, and it also matches subclasses of the requested
        // class.
        if (clazz.isInstance(root)) {
            return (T) root;
        }

        if (!(root instanceof ViewGroup)) {
            return null;
        }

        ViewGroup viewGroup = (ViewGroup) root;

        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View view = null;
            if ((view = getViewOfType(viewGroup.getChildAt(i), clazz)) != null) {
                return (T) view;
            }
        }

        return null;
    }

    /**
     * Gets the alive ViewTreeObserver of the Activity's decor view.
     * @param activity Activity whose decor view is used.
     * @return ViewTreeObserver if it is alive, {@code null} otherwise.
     */
    @Nullable
    public static ViewTreeObserver getViewTreeObserver(@Nullable Activity activity) {
        if (!canBeUsed(activity)) {
            return null;
        }

        return getViewTreeObserver(getDecorView(activity, false));
    }

    /**
     * Gets the alive ViewTreeObserver of the view.
     * @param decorView view to get the observer from.
     * @return ViewTreeObserver if it is alive, {@code null} otherwise.
     */
    @Nullable
    public static ViewTreeObserver getViewTreeObserver(@Nullable View decorView) {
        if (decorView == null) {
            return null;
        }

        ViewTreeObserver observer = decorView.getViewTreeObserver();

        // A ViewTreeObserver that is no longer alive throws when it is used, so only live
        // observers are returned.
        if (observer != null && observer.isAlive()) {
            return observer;
        }

        return null;
    }


    /**
     * Returns ancestor of passed view if such view exists and this ancestor is scrollable.
     *
     * @return instance of View widget that is ScrollView or null if ancestor does not exists.
     */
    @Nullable
    public static View getScrollableAncestor(@Nullable View view) {
        if (view == null) {
            return null;
        }

        ViewParent parent;
        // The view itself is never checked. The walk starts at its parent and returns the nearest
        // matching ancestor.
        while ((parent = view.getParent()) instanceof View) {
            view = (View) parent;

            if (view instanceof ScrollView) {
                return view;
            }

            // Matching is by class name, so no compile-time dependency on androidx is needed.
            if (SupportLibsHelper.IsNestedScrollViewClassLoaded && isNestedScrollView(view)) {
                return view;
            }
        }

        return null;
    }

    /**
     * Checks if a view is a nested scroll view.
     *
     * @param view The view to check.
     * @return true if the view is a nested scroll view, false otherwise.
     */
    public static boolean isNestedScrollView(@NonNull View view) {
        // Only the exact class name matches, so subclasses are not detected.
        return "androidx.core.widget.NestedScrollView".equals(view.getClass().getName());
    }

    /**
     * Checks if given view contains another view
     * @param view View to be checked if it is contained within parent
     * @param parent Parent to check if it is a parent of an other
     * @return true if parent contains the view, otherwise false
     */
    public static boolean isViewContainedWithin(@NonNull View view, @NonNull View parent) {
        // The view itself never counts as contained within itself.
        for (ViewParent p = view.getParent(); p instanceof View; view = (View) p, p = view.getParent()) {
            if (p == parent) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets total animation duration.
     * @param animator Animator instance.
     * @return Total animation duration even it is repeated.
     */
    @SuppressLint("NewApi")
    public static long getTotalAnimationDuration(@NonNull ValueAnimator animator) {
        // From API 24 the total includes the start delay and all repeats, and it is
        // DURATION_INFINITE for infinite repeats. Earlier versions return only a single cycle's
        // duration.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                animator.getTotalDuration() :
                animator.getDuration();
    }

    /**
     * Checks if activity was started or declared with the no-history flag.
     *
     * @param activity The activity to check
     * @return true if the no-history flag is set, false otherwise
     */
    public static boolean hasNoHistoryFlag(@Nullable Activity activity) {
        if (activity == null) return false;

        if (activity.getIntent() != null) {
            // Flag set on the launching intent.
            if ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
                return true;
            }
        }

        ActivityInfo manifestInfo;
        try {
            // Otherwise, the manifest declaration of the activity is checked.
            manifestInfo = activity
                    .getPackageManager()
                    .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            if (manifestInfo == null) return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return (manifestInfo.flags & ActivityInfo.FLAG_NO_HISTORY) != 0;
    }

    /**
     * Checks all possible causes that could lock the device rotation for specified activity.
     * @param activity Activity to check.
     * @return
     *  {@code true}: rotation is locked.
     *  {@code false}: rotation is not locked.
     */
    public static boolean isRotationLocked(@Nullable Activity activity) {
        if (!canBeUsed(activity)) {
            return false;
        }

        // The checks run in order: manifest, runtime request, then the system auto-rotate setting.
        // The first one that reports a lock wins.
        if (isManifestOrientationLocked(activity)) {
            return true;
        }

        if (isRequestedOrientationLocked(activity)) {
            return true;
        }

        if (isAutoRotateDisabled(activity)) {
            return true;
        }

        return false;
    }

    /**
     * Checks if manifest orientation for the Activity is specified restricting the orientation.
     * @param activity The activity to check
     * @return true if orientation is locked, false otherwise
     */
    private static boolean isManifestOrientationLocked(Activity activity) {

        int manifestOrientation;
        try {
             manifestOrientation = activity
                    .getPackageManager()
                    .getActivityInfo(activity.getComponentName(), 0).screenOrientation;
        } catch (Throwable t) {
            return false;
        }

        // Any orientation not listed here counts as locked. BEHIND is treated as unlocked only in
        // the manifest check.
        if (manifestOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                || manifestOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                || manifestOrientation == ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                || manifestOrientation == ActivityInfo.SCREEN_ORIENTATION_USER
                || manifestOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND
                || manifestOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            return false;
        }

        return true;
    }

    /**
     * Checks if requested orientation for the Activity is specified restricting the orientation.
     * @param activity The activity to check
     * @return true if orientation is locked, false otherwise
     */
    private static boolean isRequestedOrientationLocked(Activity activity) {

        int orientation = activity.getRequestedOrientation();

        if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR
            || orientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            || orientation == ActivityInfo.SCREEN_ORIENTATION_USER
            || orientation == ActivityInfo.SCREEN_ORIENTATION_FULL_USER) {
            return false;
        }

        return true;
    }

    /**
     * Checks the system settings to see if auto-rotation is disabled.
     * @param activity The activity to check
     * @return true if auto-rotation is disabled, false otherwise
     */
    private static boolean isAutoRotateDisabled(Activity activity) {
        try {
            // A value of 0 means auto-rotate is off. A missing setting or any error reports it as
            // not disabled.
            return Settings.System.getInt(
                    activity.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION) == 0;
        } catch (Throwable t) { return false; }
    }

    /**
     * Gets a theme info with theme relative struct.
     * @param context Application context.
     * @param theme theme to get theme from.
     * @return theme relative struct.
     */
    public static ActivityThemeInfo getThemeInfo(@NonNull Context context, @NonNull Resources.Theme theme) {
        // The TypedArray is always recycled in the finally block, even when reading fails.
        TypedArray themeTypedArray = theme.obtainStyledAttributes(themeAttrs);
        try {
            Context appContext = context.getApplicationContext();

            // Indices 0 and 1 follow the order of themeAttrs.
            boolean isTranslucent = getBooleanAttr(appContext, themeTypedArray, 0, false);
            boolean isFloating    = getBooleanAttr(appContext, themeTypedArray, 1, false);

            return new ActivityThemeInfo(isTranslucent, isFloating);
        } finally {
            if (themeTypedArray != null) {
                themeTypedArray.recycle();
            }
        }
    }

    private static Boolean getBooleanAttr(Context context, TypedArray themeTypedArray, int idx, boolean defaultValue) {
        Boolean result = readBooleanAttr(context, themeTypedArray, idx);
        return result != null ? result : defaultValue;
    }

    private static Boolean readBooleanAttr(Context context, TypedArray themeTypedArray, int idx) {
        if (!themeTypedArray.hasValue(idx)) {
            return null;
        }

        // When the attribute points to a boolean resource, it is resolved through the
        // application's resources. Otherwise the inline value is read.
        final int resourceId = themeTypedArray.getResourceId(idx, 0);
        return resourceId != 0
                ? context.getResources().getBoolean(resourceId)
                : themeTypedArray.getBoolean(idx, false);
    }

    private abstract static class WindowFieldFinder {
        /**
         * Fields are cached by view class name, so each class is looked up only once.
         */
        private static final HashMap fieldCache = new HashMap();

        private static String DecorViewClassName = "com.android.internal.policy.DecorView";

        public static Field findWindowField(View view) throws NoSuchFieldException {
            String className = view.getClass().getName();
            Field field = (Field) fieldCache.get(className);

            if (field != null) {
                return field;
            }

            // The platform decor view keeps its window in a declared field. Other views are
            // resolved through their outer-class instance.
            if (DecorViewClassName.equals(className)) {
                field = findDecorWindowField(view);
            } else {
                field = JalvibexReflectionProvider.getOuterClassInstanceField(view);
            }

            fieldCache.put(className, field);
            return field;
        }

        private static Field findDecorWindowField(View decorView) throws NoSuchFieldException {
            Field windowField = JalvibexReflectionProvider.getDeclaredField(decorView.getClass(), "mWindow");
            windowField.setAccessible(true);
            return windowField;
        }
    }

    public static String getResourceId(@NonNull View view) throws Resources.NotFoundException {
        // View.NO_ID raises NotFoundException. When the context has no resources, an empty string
        // is returned.
        int id = view.getId();
        if (id == View.NO_ID || isNonResourceId(id)) {
            throw new Resources.NotFoundException();
        }

        Resources resources = view.getContext().getResources();
        return resources != null ? resources.getResourceEntryName(id) : "" ;
    }

    // True for non-zero ids whose highest byte (the package byte) is zero.
    private static boolean isNonResourceId(int resId) {
        int highestByte = resId & 0xFF000000;
        return highestByte == 0 && (resId & 0x00FFFFFF) != 0;
    }
}
