/*
 * Same scrim painting as ScrimInsetsFrameLayout, applied to a LinearLayout. It reads the same
 * ScrimInsetsFrameLayout styleable, so one XML attribute works for both classes. Insets from
 * fitSystemWindows are copied and kept, drawing is turned on only when a drawable exists, and draw
 * paints top, bottom, left and right bands over the children. The drawable's callback is linked to
 * this view only while it is attached to a window.
 */
package syvito.swahiliradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that draws a foreground drawable over the system window insets it is given.
 */

public class ScrimInsetsLinearLayout extends LinearLayout {
  /** Vars */

  // For temporary use in drawing.
  private Rect scrimBounds = new Rect();
  /**
   * Null until the first fitSystemWindows call; draw skips the bands while it is null.
   */
  private Rect insets;
  /**
   * Stays null when no attribute is set, and then no bands are ever painted.
   */
  private Drawable scrimDrawable;

  /** Consturctor */

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {

    final TypedArray array =
        context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (array == null) {
      return;
    }

    scrimDrawable = array.getDrawable(0);
    array.recycle();

    // Drawing is re-enabled in fitSystemWindows only when a drawable was found.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    final int width = getWidth();
    final int height = getHeight();
    if ((insets != null) && (scrimDrawable != null)) {

      final int sc = canvas.save();
      // Translating by the scroll position pins the bands to the visible edges instead of the
      // scrolled content.
      canvas.translate(getScrollX(), getScrollY());

      // Top, order doesn't matter
      scrimBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Left
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      // Left and right bands span from insets.top to height minus insets.bottom. With height 1920,
      // top 63 and bottom 126, that is y 63 to 1794.
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Restores the canvas saved above, undoing the translate.
      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // A copy is kept so the caller's Rect can change without affecting the stored insets.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    // Without calling super no padding is added; true tells the framework the insets are consumed
    // here.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // Lets the drawable trigger redraws of this view; the link is removed on detach.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public interface OnInsetsCallback {
    }

  private OnInsetsCallback insetsCallback;

  public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
    // Keeps the given listener; the interface has no methods.
    this.insetsCallback = insetsCallback;
  }
}
