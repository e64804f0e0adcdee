/*
 * Paints its drawable attribute in four bands along the edges covered by the system window insets,
 * after the children are drawn. fitSystemWindows stores a copy of the insets, turns drawing on
 * only when a drawable exists and schedules a redraw. draw then paints full-width top and bottom
 * bands and, between them, left and right bands. The drawable's callback points at this view only
 * while it is attached.
 */
package syvito.swahiliradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws a foreground drawable over the system window insets it is given.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
  /** Vars */

  // For temporary use in drawing.
  private Rect scrimBounds = new Rect();
  /**
   * Null until fitSystemWindows runs, so draw paints no bands before the first insets arrive.
   */
  private Rect insets;
  /**
   * Null when the layout sets no attribute, which keeps drawing off and draw skips the bands.
   */
  private Drawable scrimDrawable;

  /** Consturctor */

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }

  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {

    TypedArray array =
        context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (array == null) {
      return;
    }

    // Index 0 is the first attribute of the ScrimInsetsFrameLayout styleable; the TypedArray is
    // recycled right after the read.
    scrimDrawable = array.getDrawable(0);
    array.recycle();

    // Drawing stays off until fitSystemWindows turns it on for a non-null drawable.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if ((insets != null) && (scrimDrawable != null)) {
      int sc = canvas.save();
      // Shifting by the scroll offset keeps the bands on the view's visible edges while content
      // scrolls.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      scrimBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Bottom
      scrimBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Left
      scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
      // The side bands run only between the top and bottom bands, so corners are painted once.
      // Example: 1080x1920 with insets top 63, bottom 126, left 0 gives a left band from y 63 to y
      // 1794 with zero width.
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Restoring undoes the translate, so later drawing uses the normal coordinates.
      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // Copied so that later changes to the passed Rect cannot alter the stored insets.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    // super is not called, so no padding is applied, and returning true reports the insets as
    // consumed.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // With the callback set, a drawable that changes state or animates can ask this view to
      // redraw; it is cleared on detach to drop the reference.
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
    // Stores the listener passed in; OnInsetsCallback declares no methods.
    this.insetsCallback = insetsCallback;
  }
}
