/*
 * A TextView that hides itself with GONE whenever its text is null or empty and shows itself
 * otherwise. The check runs at construction and on every setText that reaches this override.
 */
package com.jalvibex.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TextViewWhichCanHideItself extends TextView {

  public TextViewWhichCanHideItself(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setVisibility(getText());
  }

  public TextViewWhichCanHideItself(Context context, AttributeSet attrs) {
    super(context, attrs);
    setVisibility(getText());
  }

  public TextViewWhichCanHideItself(Context context) {
    super(context);
    setVisibility(getText());
  }

  /**
   * Overloads View.setVisibility by argument type; the calls inside pass an int and reach the View
   * method.
   */
  private void setVisibility(CharSequence text) {
    if (text == null || text.length() == 0) {
      setVisibility(View.GONE);
    } else {
      setVisibility(View.VISIBLE);
    }
  }

  /**
   * For example, "" hides the view and "a" shows it.
   */
  @Override
  public void setText(CharSequence text, BufferType type) {
    super.setText(text, type);
    setVisibility(text);
  }
}
