/*
 * Finger-drawing view: touches build a smoothed Path for the stroke in progress, and on release
 * the stroke is painted into an off-screen bitmap and stored with its color in paths. Touches
 * arrive through onTouchEvent or, after setTouchContainer, through a listener on a container whose
 * coordinates are shifted by containerOffset into this view's space. draw() shows the
 * finished-stroke bitmap with the live stroke on top. The bitmap is made in onSizeChanged; until
 * then setPaths only defers, and redrawPaths repaints every stored stroke each time the bitmap is
 * rebuilt.
 */
package com.jalvibex.library.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.GesturePath;
import com.jalvibex.library.ViewUtils;
import com.jalvibex.library.ui.ColoredPath;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.gui.PaintState;

import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View {
    private static final String logTag = DrawingView.class.getSimpleName();

    private Paint strokePaint; // the path paint info
    private Bitmap bitmap; // off-screen bitmap with the finished paths
    private Canvas bitmapCanvas; // the bitmapCanvas to draw on the bitmap
    private Paint bitmapPaint;
    private Path currentPath; // the path for the currently traced
    private float touchTolerance; // the minimum distance to add the new path part

    private float lastX;
    private float lastY;

    private GesturePath pathInfo;
    private ArrayList<ColoredPath> paths = new ArrayList<>(); // list of the already traced paths
    private boolean needsRedraw; // set to true if path were changed while the view was invalid
    private PathListener listener;
    private ViewGroup touchContainer;
    private final Point containerOffset = new Point();
    private boolean isDrawing;

    public static int getStrokeWidthPx(Context context) {
        return ViewUtils.dpToPx(context, 6); // 6dp
    }

    public static Paint createStrokePaint(Context context) {
        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true); // enables anti-aliasing
        strokePaint.setDither(true); // enables dithering (smoother colors)
        strokePaint.setColor(Color.RED); // default color
        strokePaint.setStyle(Paint.Style.STROKE); // draw the shape as contour (strokes)
        strokePaint.setStrokeJoin(Paint.Join.ROUND); // rounds the corner when paths intercept
        strokePaint.setStrokeCap(Paint.Cap.ROUND); // draw the rounded dash at the ends of the path
        strokePaint.setStrokeWidth(getStrokeWidthPx(context)); // default stroke width
        return strokePaint;
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public DrawingView(Context context) {
        super(context);
        init();
    }

    /**
     * Shared by all constructors; creates the paint, an empty in-progress stroke and the 2dp move
     * tolerance.
     */
    private void init() {
        strokePaint = createStrokePaint(getContext());

        pathInfo = new GesturePath();
        currentPath = new Path();
        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.GREEN);
        touchTolerance = ViewUtils.dpToPx(getContext(), 2);
    }

    public void setTouchContainer(ViewGroup touchContainer) {
        // Setting the same container again does nothing; a previous container loses its touch
        // listener before the new one gets it.
        if (touchContainer == this.touchContainer) {
            return;
        }

        if (this.touchContainer != null) {
            this.touchContainer.setOnTouchListener(null);
        }

        this.touchContainer = touchContainer;
        if (this.touchContainer == null) {
            return;
        }

        this.touchContainer.setOnTouchListener(touchListener);
        // The offset needs laid-out positions; otherwise onSizeChanged computes it later.
        if (ViewUtils.isLaidOutOr(this, true)) {
            computeContainerOffset();
        }
    }

    public void setPaintColor(int color) {
        strokePaint.setColor(color);
    }

    public void setListener(PathListener listener) {
        this.listener = listener;
    }

    public ArrayList<ColoredPath> getPaths() {
        // Returns the live list, not a copy: later clear() calls or new strokes change what the
        // caller holds.
        return paths;
    }

    public void setPaths(ArrayList<ColoredPath> paths) {
        // Null becomes an empty list; a given list is kept and drawn from, not copied.
        this.paths = paths != null ? paths : new ArrayList<ColoredPath>();
        // Without a bitmap there is nowhere to paint yet; onSizeChanged repaints paths once the
        // size is known.
        if (bitmapCanvas == null || strokePaint == null) {
            needsRedraw = true;
            return;
        }

        redrawPaths(this.paths);
        invalidate();
    }

    public void clear() {
        // Empties the list in place, which also empties any list passed to setPaths or returned by
        // getPaths.
        paths.clear();
        if (bitmapCanvas != null) {
            bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else {
            Logger.d(logTag, "clear(): mCanvas is null");
        }
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The order sets the layers: background, then finished strokes from the bitmap, then the
        // live stroke on top.
        super.draw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }
        ViewUtils.drawPathOrPoint(currentPath, pathInfo.points, canvas, strokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a container attached, touches are handled by touchListener, so this view falls back
        // to default handling.
        if (touchContainer != null) {
            return super.onTouchEvent(event);
        }

        float currX = event.getX();
        float currY = event.getY();

        handleTouchAction(event.getActionMasked(), currX, currY);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero size keeps the old bitmap. Each new bitmap starts empty, and stored strokes are
        // repainted into it.
        if (w > 0 && h > 0) {
            computeContainerOffset();
            //your Canvas will draw onto the defined Bitmap
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);

            redrawPaths(paths);
            needsRedraw = false;
        }
    }

    private void handleTouchAction(int actionMasked, float eventX, float eventY) {
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN: {
                startPath(eventX, eventY);
                invalidate(); //redraw
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                continuePath(eventX, eventY);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                finishPath();
                invalidate();
                break;
            }

            // A cancel drops the current path without storing it.
            case MotionEvent.ACTION_CANCEL: {
                currentPath.reset();
                pathInfo = new GesturePath();
                invalidate();
                break;
            }
            default:
                // unexpected condition - ignore
                break;
        }
    }

    private void computeContainerOffset() {
        if (touchContainer == null) {
            return;
        }
        // Sums left and top from this view up through its parents until the container: this view
        // at left 10 inside a child at left 30 of the container gives x 40. If the container is
        // not an ancestor, the loop stops at the top of the hierarchy.
        containerOffset.set(0, 0);
        View currentChild = this;
        while (currentChild != touchContainer) {
            containerOffset.x += currentChild.getLeft();
            containerOffset.y += currentChild.getTop();
            if (!(currentChild.getParent() instanceof View)) {
                break;
            }
            currentChild = (View) currentChild.getParent();
        }
    }

    private void startPath(float x, float y) {
        // The first point is stored as given, and the view's size is passed to pathInfo.setSize.
        currentPath.moveTo(x, y);
        // save a valid coordinate
        pathInfo.points.add(new PointF(x, y));
        pathInfo.setSize(getWidth(), getHeight());
        lastX = x;
        lastY = y;
    }

    private void continuePath(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves under the tolerance on both axes are dropped. With tolerance 5 px, last (0,0) and
        // new (10,4): dx 10 ≥ 5, so a curve with control (0,0) ends at the midpoint (5,2), and
        // (5,2) is stored.
        if (dx >= touchTolerance || dy >= touchTolerance) {
            // Ending each curve at the midpoint, with the previous raw point as control, keeps the
            // line smooth through the touches.
            float midX = (x + lastX) / 2;
            float midY = (y + lastY) / 2;
            currentPath.quadTo(lastX, lastY, midX, midY);

            // save a valid coordinate
            pathInfo.points.add(new PointF(midX, midY));
            lastX = x;
            lastY = y;
        }
    }

    private void finishPath() {
        // Closes the stroke at the last accepted raw point, which the last curve stopped short of
        // at a midpoint.
        currentPath.lineTo(lastX, lastY);
        // An empty stroke still gets one point, and the end point is added only if it differs from
        // the last stored one, so a tap yields exactly one point and is drawn as a dot.
        if (pathInfo.points.size() == 0) {
            pathInfo.points.add(new PointF(lastX, lastY));
        } else {
            PointF lastPoint = (PointF) pathInfo.points.get(pathInfo.points.size() - 1);
            if (lastPoint.x != lastX || lastPoint.y != lastY) {
                pathInfo.points.add(new PointF(lastX, lastY));
            }
        }

        // commit the path to our off screen
        ViewUtils.drawPathOrPoint(currentPath, pathInfo.points, bitmapCanvas, strokePaint);
        // The stroke keeps this GesturePath. A new one is created below, so the stored stroke is not
        // changed later.
        paths.add(new ColoredPath(pathInfo, strokePaint.getColor()));
        if (listener != null) {
            listener.onPathAdded();
        }

        // kill this so we don't double draw
        currentPath.reset();
        pathInfo = new GesturePath();
    }

    private void finishPendingPath(boolean isDrawing) {
        // Only MOVE events outside the container pass true; then a stroke in progress is stored as
        // if released, and drawing stops until a move comes back inside.
        if (isDrawing) {
            if (this.isDrawing && !currentPath.isEmpty()) {
                finishPath();
                invalidate();
            }
            this.isDrawing = false;
        }
    }

    private void redrawPaths(List<ColoredPath> paths) {
        // Saves the paint so the per-stroke colors set below do not replace the color the user
        // picked.
        PaintState state = new PaintState(strokePaint);
        //erase the canvas on every redraw
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (ColoredPath path : paths) {
            strokePaint.setColor(path.color);
            ViewUtils.drawPathOrPoint(path.path.getPath(path.path.width), path.path.points, bitmapCanvas, strokePaint);
        }

        state.restore();
    }

    private boolean isInsideContainer(float x, float y) {
        // Half-open box in container coordinates: with offset (40, 0) and width 100, x from 40 up
        // to but not including 140 is inside.
        return x >= containerOffset.x && x < containerOffset.x + getWidth()
                && y >= containerOffset.y && y < containerOffset.y + getHeight();
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float eventX = event.getX();
            float eventY = event.getY();

            final boolean isMove = event.getActionMasked() == MotionEvent.ACTION_MOVE;
            // Outside this view's area the event is consumed without drawing.
            if (!isInsideContainer(eventX, eventY)) {
                finishPendingPath(isMove);
                return true;
            }

            // make event coordinates relative to this view before processing them further
            eventX -= containerOffset.x;
            eventY -= containerOffset.y;

            // the first move inside the view starts a new path
            if (!isDrawing && isMove) {
                startPath(eventX, eventY);
                invalidate();
            } else {
                handleTouchAction(event.getActionMasked(), eventX, eventY);
            }
            // Drawing continues after every event except UP and CANCEL, which end the stroke.
            isDrawing = event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL;
            return true;
        }
    };

    /**
     * Notified after each stroke is stored in paths.
     */
    public interface PathListener {
        void onPathAdded();
    }
}
