/*
 * Robolectric tests that build each custom widget outside any inflated layout and drive it through
 * the calls a layout would make: measure, layout, window insets, draw, focus changes or binding.
 * Then they assert the result: size, drawn rectangles, span count, focus or line limit. Custom
 * attributes come from Robolectric.buildAttributeSet, so each widget reads them as it would from
 * XML. Tests that need a window start an Activity and idle the main looper, so the pending layout
 * pass runs before anything is asserted.
 */
package syvito.swahiliradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** The custom widgets, each used as a layout would use it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
    @Test
    public void aspectRatioImageViewTakesItsHeightFromItsWidthAndDrawable()
    {
        // The attribute set holds only fitTo=width, so the width is the side taken as given and
        // the height is expected to follow from it.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitTo, "width").build());
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // EXACTLY pins the width at 300, while AT_MOST leaves the height free up to 1000. The
        // asserted height therefore comes from the drawable's ratio: 300 × 50 / 100 = 150.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithNoMatchingAncestorKeepsItsSize()
    {
        // setup() takes the activity through create, start and resume, so setContentView attaches
        // the view to a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // parentViewId names @id/recycler, but the view sits straight in the content with no such
        // ancestor, so the widthRatio of 0.5 is expected to change nothing.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.parentViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 150));
        // Without idling, no traversal has run and getMeasuredWidth would still be 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, view.getMeasuredWidth());
    }

    @Test
    public void scrimInsetsLayoutsTakeTheInsetsAndDrawTheirScrimOverThem()
    {
        View[] layouts = {
            new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), scrim()),
            new ScrimInsetsLinearLayout(RuntimeEnvironment.getApplication(), scrim()),
            new ScrimInsetsRelativeLayout(RuntimeEnvironment.getApplication(), scrim()),
        };
        for (View layout : layouts)
        {
            // The layouts start out not drawing and must switch on drawing once insets arrive, or
            // the scrim would never be painted.
            assertTrue(layout.willNotDraw());
            // The bounds must be set before insets and draw, because the scrim bands are worked
            // out from the 200×400 size.
            layout.layout(0, 0, 200, 400);
            // With top 24 and bottom 48, the expected bands are 0..24 and 400 − 48 = 352..400,
            // both the full 200 wide.
            WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build();
            // isConsumed shows the layout keeps the insets instead of passing them on to children.
            assertTrue(layout.dispatchApplyWindowInsets(insets).isConsumed());
            assertFalse(layout.willNotDraw());
            RecordingCanvas canvas = new RecordingCanvas();
            layout.draw(canvas);
            // RectF.equals compares all four coordinates, so the bands must match exactly.
            assertTrue(canvas.rects.contains(new RectF(0, 0, 200, 24)));
            assertTrue(canvas.rects.contains(new RectF(0, 352, 200, 400)));
        }
    }

    /**
     * Each call builds a new AttributeSet holding only insetForeground, so no two layouts share
     * one.
     */
    private static android.util.AttributeSet scrim()
    {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build();
    }

    /** Keeps the rectangles that the scrim's ColorDrawable fills. */
    private static final class RecordingCanvas extends Canvas
    {
        /**
         * Rectangles are kept in drawing order, and duplicates are kept too.
         */
        final List<RectF> rects = new ArrayList<>();

        RecordingCanvas()
        {
            // The canvas has the same 200×400 size as the layouts under test, so no band is
            // clipped.
            super(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888));
        }

        /**
         * Both drawRect overloads are overridden so the test doesn't depend on which one the
         * drawable calls. Neither calls super, so nothing reaches the bitmap.
         */
        @Override
        public void drawRect(Rect r, Paint paint)
        {
            rects.add(new RectF(r));
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint)
        {
            rects.add(new RectF(left, top, right, bottom));
        }
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    public void columnGridLayoutManagerWidensItsSpanCountToTheWidth()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        // Idling runs the first layout pass, in which the manager can widen its count to fit the
        // 800dp width.
        shadowOf(Looper.getMainLooper()).idle();
        // 400dp wide in portrait holds 2 columns of 200dp; 800dp holds 4 of them.
        assertEquals(4, manager.getSpanCount());

        // Attached again, the count is worked out from the 2 columns asked for, not from the 4.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        // A count based on the widened 4 would give 8 here (4 columns × 800 / 400), so getting 4
        // again shows the base stays at 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeFocused()
    {
        ScrollingTextView view = new ScrollingTextView(RuntimeEnvironment.getApplication());
        // A TextView marquee scrolls only while the view is focused or selected. Losing window
        // focus and clearFocus are the two ways focus would normally go, so the test tries both.
        view.onWindowFocusChanged(false);
        view.clearFocus();
        assertTrue(view.isFocused());
    }

    @Test
    public void customCheckboxPreferenceLetsItsTitleWrap()
    {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        // The row stands in for a preference layout, with just a title TextView under
        // android.R.id.title, the id a Preference row's title carries.
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        title.setId(android.R.id.title);
        // Setting the title to a single line first gives it a limit of 1, so the final assertion
        // shows that binding lifted it.
        title.setSingleLine(true);
        row.addView(title);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        // A limit of Integer.MAX_VALUE lets the title take as many lines as its text needs.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
