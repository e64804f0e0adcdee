/*
 * Same scrim painting as the frame and linear variants, applied to a RelativeLayout, and reading
 * the shared ScrimInsetsFrameLayout styleable. Each fitSystemWindows call copies the insets, turns
 * drawing on if a drawable exists and posts a redraw on the next animation frame. draw then covers
 * the four inset strips with the drawable above the children. Only while attached does the
 * drawable use this view as its callback.
 */
package syvito.swahiliradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that draws a foreground drawable over the system window insets it is given.
 */

public class ScrimInsetsRelativeLayout extends RelativeLayout {
  /** Vars */

  // For temporary use in drawing.
  private Rect scrimBounds = new Rect();
  /**
   * Set only by fitSystemWindows; before then draw paints children but no bands.
   */
  private Rect insets;
  /**
   * Null when the layout gives no drawable, which leaves drawing off.
   */
  private Drawable scrimDrawable;

  /** Consturctor */

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(context, attrs, 0);
  }

  public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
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

    // Drawing starts off and is turned on by fitSystemWindows when a drawable exists.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    final int width = getWidth();
    final int height = getHeight();
    if ((insets != null) && (scrimDrawable != null)) {

      final int sc = canvas.save();
      // The scroll offset is added so the bands stay fixed on screen as content scrolls.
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
      // Side bands fill only the height between the top and bottom bands. For width 1080 and right
      // inset 42, the right band starts at x 1038.
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right
      scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Returns the canvas to the state saved before the translate.
      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // The insets are copied rather than referenced, so later changes to the argument do not reach
    // them.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
    // super is skipped, so no padding is applied; true marks the insets as consumed.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // The drawable can then invalidate this view; the callback is cleared again on detach.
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
    // Stores the listener; OnInsetsCallback declares no methods.
    this.insetsCallback = insetsCallback;
  }
}
