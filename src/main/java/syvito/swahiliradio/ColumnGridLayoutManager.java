/*
 * Provides a GridLayoutManager that can raise its column count to suit the RecyclerView's actual
 * width. On attach it computes a span count from the stored base count. If the view has not been
 * laid out yet (width 0), it registers a one-shot global layout listener that recomputes once a
 * width exists. Computed counts go to super.setSpanCount, so the base count stays unchanged.
 */
package syvito.swahiliradio;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; onDetachedFromWindow resets it to
     * an empty reference.
     */
    protected WeakReference<RecyclerView> attachedView = new WeakReference<RecyclerView>(null);
    /**
     * Base column count, written only by setSpanCount. Computed counts bypass the override and
     * never overwrite it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {


        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires once. The JELLY_BEAN check picks the
            // removal method each API level provides.
            final RecyclerView view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Recomputes from the outer base count. If the width is still 0, computeSpanCount
            // registers another listener.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Tries counts from the base count up to base + 8 and keeps the one whose column width (view
     * width / count) is closest to reference width / base count. Example: reference 1200 and base
     * 2 give an ideal of 600. With a view width of 1800, count 2 gives 900 (difference 300), count
     * 3 gives 600 (difference 0), and count 4 gives 450 (difference 150, larger than the previous
     * 0), so the loop stops and 3 is chosen.
     */
    protected final int computeSpanCount(int spanCount) {
        int calculatedSpanCount = spanCount;

        final RecyclerView recyclerView = attachedView.get();
        if (recyclerView == null) {
            calculatedSpanCount = spanCount;
        } else {
            if (recyclerView.getWidth() == 0) {
                ViewTreeObserver vto = recyclerView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
                calculatedSpanCount = spanCount;
            } else {
                final Context context = recyclerView.getContext();
                if (ThemeUtils.shouldAdaptColumns(context)) {
                    final int idealWidth = (ThemeUtils.getReferenceWidth(context) / spanCount);
                    int smallestDifference = Integer.MAX_VALUE;
                    int chosenCount = spanCount;
                    int lastDifference = Integer.MAX_VALUE;
                    // Try up to 9 larger column counts and keep the one whose column width is closest to the ideal width
                    for (int i = 0; i < 9; i += 1) {
                        int columnCount = spanCount + i;
                        int width = recyclerView.getWidth();
                        int difference = Math.abs((width / columnCount) - idealWidth);
                        if (difference < smallestDifference) {
                            smallestDifference = difference;
                            chosenCount = columnCount;
                        } else if (difference > lastDifference) {
                            break;
                        }
                        lastDifference = difference;
                    }
                    calculatedSpanCount = chosenCount;
                } else {
                    calculatedSpanCount = spanCount;
                }
            }
        }

        return calculatedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        attachedView = new WeakReference<RecyclerView>(recyclerView);

        // Applied through super so the stored base count is kept for later recomputation.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        attachedView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Storing the new count makes it the base count for later computations.
        this.spanCount = spanCount;
    }
}
