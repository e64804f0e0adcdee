/*
 * Launches one screen, optionally follows the activity its first row starts, and records what is
 * visible as console lines and a PNG. The name, screen, decor view and list variables are
 * reassigned when a new activity opens, so the final print and picture describe that second
 * screen, while the first one is printed just before the switch. Layout is forced to the display
 * size given by the config qualifiers before rows are read: at w360dp-h640dp and xhdpi, which is
 * density 2, that is 720 by 1280 pixels.
 */
package syvito.swahiliradio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: starts the stand-in station host, launches the launcher
 * screen named by -Dscreen (Audio116539 when none is named) with the app's services, lets its
 * playlist load, taps its first row (a station plays it, a podcast opens the episode's screen),
 * prints what the screen shows and saves a picture of it as target/screen-NAME.png.
 * Run it with: mvn -q test -Dtest=StartScreen -Dscreen=Audio116539
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen
{
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception
    {
        // The value must name a class in the app package.
        String name = System.getProperty("screen", "Audio116539");
        AppHarness harness = new AppHarness();
        Activity screen = harness.launch((Class<Activity>)Class.forName("syvito.swahiliradio." + name));
        View content = screen.getWindow().getDecorView();
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        layOut(content);
        // A screen with no recycler or an empty list skips the tap and is printed and drawn as
        // launched.
        if (list != null && list.getAdapter().getItemCount() > 0)
        {
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            harness.run();
            Intent opened = shadowOf(screen).getNextStartedActivity();
            // When no activity was started, opened is null and the same screen is laid out again
            // and printed once.
            if (opened != null)
            {
                printScreen(name, screen, list, harness);
                screen = Robolectric.buildActivity((Class<Activity>)Class.forName(opened.getComponent().getClassName()), opened).setup().get();
                harness.run();
                name = screen.getClass().getSimpleName();
                content = screen.getWindow().getDecorView();
                // The new screen may have no recycler, so list can become null here, and
                // printScreen then prints its texts instead of rows.
                list = (RecyclerView)screen.findViewById(R.id.recycler);
            }
            layOut(content);
        }
        printScreen(name, screen, list, harness);
        // The bitmap takes its size from the last layout; a zero width or height would make
        // createBitmap throw, which is why layOut always runs first.
        Bitmap picture = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(picture));
        File file = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getPath());
    }

    private static void printScreen(String name, Activity screen, RecyclerView list, AppHarness harness)
    {
        System.out.println("Screen: " + name + " \"" + screen.getTitle() + "\"");
        // Every adapter position is read, so all rows must fit the laid-out height, or
        // findViewHolderForAdapterPosition returns null for the rest.
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++)
        {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            System.out.println("  row " + i + ": " + ((TextView)row.findViewById(R.id.row_title)).getText()
                    + " | " + ((TextView)row.findViewById(R.id.row_description)).getText());
        }
        TextView nowPlaying = (TextView)screen.findViewById(R.id.track_title);
        if (nowPlaying != null) System.out.println("Now playing: " + nowPlaying.getText() + " (" + harness.audio.getPlaybackState() + ")");
        if (list == null) printTexts(screen.findViewById(android.R.id.content));
    }

    /** The texts a screen without a list shows, in layout order. */
    private static void printTexts(View view)
    {
        // An invisible or gone view is skipped together with its whole subtree, and empty texts
        // are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView)view).getText().length() > 0) System.out.println("  " + ((TextView)view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++) printTexts(((ViewGroup)view).getChildAt(i));
    }

    private static void layOut(View content)
    {
        // The display size comes from the qualifiers in the class's Config.
        int width = content.getResources().getDisplayMetrics().widthPixels;
        int height = content.getResources().getDisplayMetrics().heightPixels;
        content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, width, height);
    }
}
