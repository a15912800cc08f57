/*
 * Sizes an image view from one fixed side and a width-to-height ratio: setLayoutParams records
 * which side is fixed, setRatio stores the ratio and requests layout, and onMeasure derives the
 * other side; a ratio of zero or less keeps normal measuring.
 */
package com.jalvibex.library.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

final class RatioImageView extends ImageView {
  private float ratio = 0;
  private int mode = -1;

  public RatioImageView(Context context) {
    super(context);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    if (ratio <= 0) { // 0 and negative ratio ignored
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else if (mode == 0) { // width defined
      // Example: width 300 and ratio 1.5 give height 200; the int cast truncates any fraction.
      height = width == 0 ? 0 : (int) (width / ratio);
      super.onMeasure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
      );
    } else if (mode == 1) { // height defined
      // Example: height 200 and ratio 1.5 give width 300; if only 250 is available, height becomes
      // round(250 / 1.5) = 167 and width stays 250.
      int scaledWidth = Math.round(height * ratio);

      // keep the available width if the scaled width is bigger than it.
      if (scaledWidth > width) {
        // use width to calculate the height
        height = Math.round(width / ratio);
      } else {
        width = scaledWidth;
      }

      super.onMeasure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
      );
    }
  }

  public void setRatio(float ratio) { // the mode is defined by setLayoutParams, call it once too.
    this.ratio = ratio;
    requestLayout();
  }

  @Override
  public void setLayoutParams(ViewGroup.LayoutParams params) {
    // The exact side is the one not set to WRAP_CONTENT: mode 0 fixes width, mode 1 fixes height,
    // and params where both or neither side wraps are rejected.
    if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
      this.mode = 0;
    } else if (params.height != ViewGroup.LayoutParams.WRAP_CONTENT && params.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
      this.mode = 1;
    } else {
      throw new IllegalArgumentException(
        "You must set a exact value to width/height, " +
        "and set WRAP_CONTENT to another"
      );
    }

    super.setLayoutParams(params);
  }
}
