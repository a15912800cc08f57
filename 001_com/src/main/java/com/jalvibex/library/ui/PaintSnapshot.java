/*
 * Captures a Paint's color, style and stroke width when built so restore() can reset those three
 * after temporary changes; other Paint settings are not saved.
 */
package com.jalvibex.library.ui;

import android.graphics.Paint;

final class PaintSnapshot {
  private final Paint paint;
  private final int originalColor;
  private final Paint.Style originalStyle;
  private final float originalStrokeWidth;

  public PaintSnapshot(Paint paint) {
    this.paint = paint;
    originalColor = paint.getColor();
    originalStyle = paint.getStyle();
    originalStrokeWidth = paint.getStrokeWidth();
  }

  public void restore() {
    paint.setColor(originalColor);
    paint.setStyle(originalStyle);
    paint.setStrokeWidth(originalStrokeWidth);
  }
}
