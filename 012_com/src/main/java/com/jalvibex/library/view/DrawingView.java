/*
 * A view for drawing freehand strokes. Finished strokes are kept in an offscreen bitmap, and the
 * stroke in progress is kept in a Path that is drawn over it. Touches arrive through onTouchEvent,
 * or, after setTouchContainer, through a listener on an enclosing ViewGroup whose coordinates are
 * shifted by this view's offset. Each stroke runs startPath, extendPath and finishPath. finishPath
 * paints the stroke into the bitmap, stores it with its color in paths and notifies the
 * PathListener. onSizeChanged creates the bitmap and canvas.
 */
package com.jalvibex.library.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.util.gui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

import graphics.CanvasLayer;

import drawing.ColoredPath;

import drawing.PathData;

public class DrawingView extends View {

    private static final String TAG = "DrawingView";

    public interface PathListener {

        void onPathFinished();
    }

    private Bitmap bitmap;

    private Canvas canvas;

    private Path path;

    private Paint bitmapPaint;

    private Paint paint;

    private ArrayList<ColoredPath> paths = new ArrayList<>();

    private boolean pendingRedraw;

    private float lastX;

    private float lastY;

    private float touchSlop;

    private PathData currentPath;

    private final Point offset = new Point();

    private boolean moved;

    private PathListener listener;

    private ViewGroup touchContainer;

    /**
     * Coordinates here belong to the container. The first move inside the bounds starts a stroke
     * even without a down inside the view, so a finger sliding in begins drawing where it enters.
     * moved stays true until an up or a cancel.
     */
    private final OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            final float x = event.getX();
            final float y = event.getY();

            final boolean move = (event.getActionMasked() == MotionEvent.ACTION_MOVE);

            // Only a move outside the bounds can end a stroke. Other actions outside are consumed
            // and ignored.
            if (!isInsideView(x, y)) {
                finishMove(move);
                return true;
            }

            final float dX = x - offset.x;
            final float dY = y - offset.y;

            if (!moved && move) {
                startPath(dX, dY);
                invalidate();
            } else {
                dispatchTouchAction(event.getActionMasked(), dX, dY);
            }
            moved = event.getActionMasked() != MotionEvent.ACTION_UP
                    && event.getActionMasked() != MotionEvent.ACTION_CANCEL;
            return true;
        }
    };

    /**
     * 6 dp converted to pixels for the screen density.
     */
    public static int getDefaultStrokeWidth(Context context) {
        return ViewUtils.dipsToPixels(context, 6);
    }

    public static Paint createPaint(Context context) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(0xFFFF0000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(getDefaultStrokeWidth(context));
        return paint;
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawingView(Context context) {
        super(context);
        init();
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        paint = createPaint(getContext());
        currentPath = new PathData();

        path = new Path();
        bitmapPaint = new Paint();
        bitmapPaint.setColor(0xFF00FF00);

        // Moves shorter than 2 dp on both axes are not added to the stroke; see extendPath.
        touchSlop = ViewUtils.dipsToPixels(getContext(), 2);
    }

    private void dispatchTouchAction(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startPath(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                extendPath(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                finishPath();
                invalidate();
                break;
            // A cancel drops the stroke in progress without storing it.
            case MotionEvent.ACTION_CANCEL:
                path.reset();
                currentPath = new PathData();
                invalidate();
                break;
            default:

        }
    }

    /**
     * Adds up getLeft and getTop from this view through its parents until it reaches
     * touchContainer, which gives this view's origin in the container. For example, left 10 inside
     * a parent at left 30 within the container gives x 40. The walk stops early when a parent is
     * not a View.
     */
    private void updateOffset() {
        if (touchContainer == null) {
            return;
        }
        offset.set(0, 0);
        View view = DrawingView.this;
        while (view != touchContainer) {
            offset.x += view.getLeft();
            offset.y += view.getTop();
            if (!(view.getParent() instanceof View)) {
                break;
            }
            view = (View) view.getParent();
        }
    }

    /**
     * Stores the first point and the current view size in the stroke data, and keeps the point as
     * the anchor for the next segment.
     */
    private void startPath(float x, float y) {
        path.moveTo(x, y);
        currentPath.points.add(new PointF(x, y));
        currentPath.setViewSize(getWidth(), getHeight());
        lastX = x;
        lastY = y;
    }

    /**
     * Each accepted move adds a quadratic curve with the previous point as control and the
     * midpoint as end, which smooths the line. For example, last point (0,0), new point (10,4) and
     * a 3 px slop give a curve ending at (5,2). Small moves do not advance lastX and lastY, so
     * they add up until one passes the slop.
     */
    private void extendPath(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= touchSlop || dy >= touchSlop) {
            float midX = (x + lastX) / 2f;
            float midY = (y + lastY) / 2f;
            path.quadTo(lastX, lastY, midX, midY);
            currentPath.points.add(new PointF(midX, midY));
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Ends the Path at the last touch point and makes the point list end there without a
     * duplicate, so a tap keeps its single point. The stroke is then painted into the bitmap,
     * stored with the current paint color and reported, and fresh objects begin the next stroke.
     */
    private void finishPath() {
        path.lineTo(lastX, lastY);
        if (currentPath.points.size() == 0) {
            currentPath.points.add(new PointF(lastX, lastY));
        } else {
            PointF p = currentPath.points.get(currentPath.points.size() - 1);
            if (p.x != lastX || p.y != lastY) {
                currentPath.points.add(new PointF(lastX, lastY));
            }
        }
        ViewUtils.drawPath(path, currentPath.points, canvas, paint);
        paths.add(new ColoredPath(currentPath, paint.getColor()));
        if (listener != null) {
            listener.onPathFinished();
        }
        path.reset();
        currentPath = new PathData();
    }

    /**
     * Clears moved, so the next move back inside starts a new stroke.
     */
    private void finishMove(boolean move) {
        if (move) {
            if (moved && !path.isEmpty()) {
                finishPath();
                invalidate();
            }
            moved = false;
        }
    }

    /**
     * Clears the bitmap and repaints each stored stroke in its own color, rebuilding its Path from
     * the saved data.
     */
    private void redrawPaths(List<ColoredPath> paths) {
        CanvasLayer cl = new CanvasLayer(paint);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        for (ColoredPath p : paths) {
            paint.setColor(p.color);
            ViewUtils.drawPath(p.path.toPath(), p.path.points, canvas, paint);
        }
        cl.restore();
    }

    /**
     * Left and top edges count as inside; right and bottom edges do not.
     */
    private boolean isInsideView(float x, float y) {
        return x >= offset.x && x < offset.x + getWidth()
                && y >= offset.y && y < offset.y + getHeight();
    }

    /**
     * Moves the listener from the old container to the new one, and null hands input back to
     * onTouchEvent. The offset is computed now only if ViewUtils.isLaidOutSafe reports this view
     * as laid out; otherwise onSizeChanged computes it.
     */
    public void setTouchContainer(ViewGroup viewGroup) {
        if (viewGroup == touchContainer) {
            return;
        }
        if (touchContainer != null) {
            touchContainer.setOnTouchListener(null);
        }
        touchContainer = viewGroup;
        if (viewGroup == null) {
            return;
        }
        viewGroup.setOnTouchListener(touchListener);
        if (ViewUtils.isLaidOutSafe(this, true)) {
            updateOffset();
        }
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
    }

    public void setListener(PathListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the live list, so the caller's changes show up in the next redraw.
     */
    public ArrayList<ColoredPath> getPaths() {
        return paths;
    }

    /**
     * If there is no canvas yet, onSizeChanged later repaints whichever list is current.
     */
    public void setPaths(ArrayList<ColoredPath> paths) {
        if (paths == null) {
            paths = new ArrayList<>();
        }
        this.paths = paths;
        if (canvas != null && paint != null) {
            redrawPaths(paths);
            invalidate();
        } else {
            pendingRedraw = true;
        }
    }

    /**
     * A stroke in progress stays in path and is still drawn.
     */
    public void clear() {
        paths.clear();
        if (canvas != null) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        } else {
            Logger.warning(TAG, "clear(): mCanvas is null");
        }
        invalidate();
    }

    /**
     * Draws the stored bitmap first and the stroke in progress on top, so the live stroke shows
     * before it is stored.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        }

        ViewUtils.drawPath(path, currentPath.points, canvas, paint);
    }

    /**
     * Once a container is set, drawing input comes through touchListener instead.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchContainer != null) {
            return super.onTouchEvent(event);
        }

        float x = event.getX();
        float y = event.getY();
        dispatchTouchAction(event.getActionMasked(), x, y);
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A zero size is skipped. Each resize starts a blank bitmap, and stored paths are repainted
        // into it.
        if (w > 0 && h > 0) {
            // Runs on each resize, because the offset depends on layout positions.
            updateOffset();
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            redrawPaths(paths);
            pendingRedraw = false;
        }
    }
}
