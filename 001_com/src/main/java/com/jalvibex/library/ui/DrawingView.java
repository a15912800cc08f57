package com.jalvibex.library.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.GesturePath;
import com.jalvibex.library.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Committed strokes live in an offscreen bitmap. The stroke in progress is drawn on top each
 * frame.
 */
final class DrawingView extends View {
  private static final String TAG = "d";

  public interface OnStrokeListener {
    void onStrokeFinished();
  }

  private Path path;
  private Bitmap bitmap;
  private Canvas canvas;
  private Paint paint;
  private float touchTolerance;

  private float lastX;
  private float lastY;

  private ArrayList paths = new ArrayList();

  private Paint bitmapPaint;

  private GesturePath currentStroke;
  private OnStrokeListener listener;

  private boolean hasMoved;
  private boolean pendingRedraw;
  private ViewGroup container;
  private final Point containerOffset = new Point();
  /**
   * Coordinates arrive in container space and are shifted by containerOffset into this view's
   * space.
   */
  private final View.OnTouchListener touchListener =  new View.OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
      float motionX = motionEvent.getX();
      float motionY = motionEvent.getY();
      boolean isActionMove = motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE;

      // Leaving the bounds ends the stroke and clears hasMoved. Re-entering then starts a new
      // stroke on the first move.
      if (!isWithinBounds(motionX, motionY)) {
        handleActionMove(isActionMove);
        return true;
      }

      float x = motionX - containerOffset.x;
      float y = motionY - containerOffset.y;

      /*
       * A first ACTION_MOVE event in a sequence of events (no stroke in progress yet) starts a new stroke.
       * The hasMoved flag marks that a stroke has been started.
       */
      if (hasMoved || !isActionMove) {
        handleTouch(motionEvent.getActionMasked(), x, y);
      } else {
        startStroke(x, y);
        invalidate();
      }

      hasMoved = motionEvent.getActionMasked() != MotionEvent.ACTION_UP
        && motionEvent.getActionMasked() != MotionEvent.ACTION_CANCEL;
      return true;
    }
  };

  public static int getDefaultStrokeWidth(Context context) {
    return ViewUtils.dpToPx(context, 6.0f);
  }

  public static Paint createPaint(Context context) {
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setColor(0xFFFF0000);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeWidth(getDefaultStrokeWidth(context));

    return paint;
  }

  public DrawingView(Context context) {
    super(context);

    init();
  }

  //region Public API

  /**
   * Attach drawer to some view. This causes listening of touches on the container view, so you need to call {@link
   * #setContainer(android.view.ViewGroup)} with null parameter when the container goes out of screen and this view
   * will be released.
   */
  public void setContainer(ViewGroup container) {
    // Setting the same container again does nothing, so the listener is not attached twice.
    if (container == this.container) {
      return;
    }
    if (this.container != null) {
      this.container.setOnTouchListener(null);
    }
    this.container = container;
    if (container == null) {
      return;
    }
    this.container.setOnTouchListener(touchListener);
    // Before layout, onSizeChanged computes the offset instead.
    if (ViewUtils.isLaidOutOr(this, true)) {
      updateContainerOffset();
    }
  }

  public void setPaintColor(int color) {
    paint.setColor(color);
  }

  public void setListener(OnStrokeListener listener) {
    this.listener = listener;
  }

  /**
   * Returns the live list, not a copy.
   */
  public ArrayList getPaths() {
    return paths;
  }

  public void setPaths(ArrayList paths) {
    if (paths == null) {
      paths = new ArrayList();
    }
    this.paths = paths;
    // Until the first non-zero size creates the canvas, the redraw is deferred to onSizeChanged.
    if (canvas == null || paint == null) {
      pendingRedraw = true;
    } else {
      redraw(paths);
      invalidate();
    }
  }

  /**
   * Only committed strokes are cleared. A stroke in progress is kept.
   */
  public void clear() {
    paths.clear();
    if (canvas != null) {
      canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    } else {
      JalvibexLog.logWarning(TAG, "clear(): mCanvas is null");
    }

    invalidate();
  }

  //endregion

  //region Events override

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    if (bitmap != null) {
      canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
    }

    ViewUtils.drawPathOrPoint(path, currentStroke.points, canvas, paint);
  }

  /**
   * Handles touches directly only when no container is attached; otherwise touches come through the container's
   * touch listener.
   */
  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {
    // With a container attached, touches come only through its listener.
    if (container != null) {
      return super.onTouchEvent(motionEvent);
    }

    float x = motionEvent.getX();
    float y = motionEvent.getY();

    handleTouch(motionEvent.getActionMasked(), x, y);

    return true;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    // Zero sizes are skipped. A new blank bitmap replaces the old one, and the strokes are redrawn
    // into it.
    if (w > 0 && h > 0) {
      updateContainerOffset();

      bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      canvas = new Canvas(bitmap);

      redraw(paths);
      pendingRedraw = false;
    }
  }

  //endregion

  //region Private

  private void init() {
    // create paint
    paint = createPaint(getContext());

    // create current stroke
    currentStroke = new GesturePath();

    path = new Path();

    bitmapPaint = new Paint();
    bitmapPaint.setColor(0xFF00FF00);

    touchTolerance = ViewUtils.dpToPx(getContext(), 2.0f);
  }

  /**
   * Handles drawing events ACTION_DOWN, ACTION_MOVE, ACTION_UP and ACTION_CANCEL touch events.
   */
  private void handleTouch(int action, float x, float y) {
    switch (action) {
      // new stroke started
      case MotionEvent.ACTION_DOWN:
        startStroke(x, y);
        invalidate();
        break;

      // touch over screen
      case MotionEvent.ACTION_MOVE:
        extendStroke(x, y);
        invalidate();
        break;

      // touch released
      case MotionEvent.ACTION_UP:
        finishStroke();
        invalidate();
        break;

      // gesture canceled: the stroke in progress is dropped
      case MotionEvent.ACTION_CANCEL:
        path.reset();
        currentStroke = new GesturePath();
        invalidate();
        break;
    }
  }

  /**
   * Updates offset between this view and container.
   */
  private void updateContainerOffset() {
    if (container == null) {
      return;
    }

    containerOffset.set(0, 0);
    // Sums left/top offsets up the parent chain until the container. If a non-View parent is
    // reached first, the sum stops there.
    for (View current = this; current != container; current = (View) current.getParent()) {
      containerOffset.x += current.getLeft();
      containerOffset.y += current.getTop();

      if (!(current.getParent() instanceof View)) {
        break;
      }
    }
  }

  /**
   * Start another stroke.
   */
  private void startStroke(float x, float y) {
    path.moveTo(x, y);

    currentStroke.points.add(new PointF(x, y));
    currentStroke.setSize(getWidth(), getHeight());

    lastX = x;
    lastY = y;
  }

  /**
   * Extend the current stroke.
   */
  private void extendStroke(float x, float y) {
    float dx = Math.abs(x - lastX);
    float dy = Math.abs(y - lastY);

    // Moves under 2dp on both axes are ignored. The stored point is the midpoint, with the last
    // raw point as the curve control. For example, from (10,10) to (20,14) it adds (15,12).
    if (dx >= touchTolerance || dy >= touchTolerance) {
      float pointX = (x + lastX) / 2.f;
      float pointY = (y + lastY) / 2.f;

      path.quadTo(lastX, lastY, pointX, pointY);

      currentStroke.points.add(new PointF(pointX, pointY));

      lastX = x;
      lastY = y;
    }
  }

  /**
   * Finish the current stroke.
   */
  private void finishStroke() {
    // commit the path to our offscreen
    path.lineTo(lastX, lastY);

    // add end point
    if (currentStroke.points.size() == 0) {
      // just dot
      currentStroke.points.add(new PointF(lastX, lastY));
    } else {
      PointF point = (PointF) currentStroke.points.get(currentStroke.points.size() - 1);

      // The end point is added only if it differs from the last stored midpoint.
      if (point.x != lastX || point.y != lastY) {
        currentStroke.points.add(new PointF(lastX, lastY));
      }
    }

    ViewUtils.drawPathOrPoint(path, currentStroke.points, canvas, paint);

    // Stores the color in use now, so later color changes do not recolor this stroke.
    paths.add(new ColoredPath(currentStroke, paint.getColor()));

    if (listener != null) {
      listener.onStrokeFinished();
    }

    path.reset();
    // A fresh object is needed because the finished one is now held in paths.
    currentStroke = new GesturePath();
  }

  /**
   * Handles an ACTION_MOVE event outside of the view bounds.
   */
  private void handleActionMove(boolean isActionMove) {
    // finish the stroke manually if user action goes over the view boundaries
    if (isActionMove) {
      // The stroke is committed only if something was drawn.
      if (hasMoved && !path.isEmpty()) {
        finishStroke();
        invalidate();
      }

      hasMoved = false;
    }
  }

  /**
   * Redraws strokes on canvas.
   */
  private void redraw(List paths) {
    // Each path changes the paint color, and the snapshot restores the caller's settings
    // afterwards.
    final PaintSnapshot paintSnapshot = new PaintSnapshot(paint);
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

    for (final ColoredPath coloredPath : (List<ColoredPath>)paths) {
      paint.setColor(coloredPath.color);

      ViewUtils.drawPathOrPoint(coloredPath.path.getPath(getWidth()), coloredPath.path.points, canvas, paint);
    }

    paintSnapshot.restore();
  }

  private boolean isWithinBounds(float x, float y) {
    // Uses container coordinates. Left and top are inclusive, right and bottom exclusive.
    return x >= containerOffset.x &&
      x < containerOffset.x + getWidth() &&
      y >= containerOffset.y &&
      y < containerOffset.y + getHeight();
  }

  //endregion
}
