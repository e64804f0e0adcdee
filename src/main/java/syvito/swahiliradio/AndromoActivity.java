/*
 * Gives every screen one start-up sequence. onCreate sets the content through the subclass's
 * setContentView, wires the optional toolbar and up button, and tints the status bar. It then
 * posts the banner-ad load so it runs after creation, and onStart reports the screen to analytics.
 * Subclasses steer all of this through the boolean and string hooks, which default to off or
 * empty. Up navigation relies on ParentChecker, which matches the screen's class name against its
 * getParentClassNamesArray entries; onOptionsItemSelected then either just finishes the screen or
 * also brings that parent back to the top.
 */
package syvito.swahiliradio;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content and toolbar, offers up navigation to the parent
 * screen, loads the banner ad once the screen is up, and reports the screen to analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Finds the parent of a screen: the entry of its parent class names that its own class name
     * extends, as a podcast's episode screen extends the podcast's list screen.
     */
    public static class ParentChecker
    {
        /**
         * Ignores navigationStyle: a screen counts as reachable exactly when findParent finds a
         * parent for it.
         */
        public boolean isReachable(Activity activity, String navigationStyle)
        {
            return (findParent(activity) != null);
        }

        static String findParent(Activity activity)
        {
            // Only AndromoActivity subclasses carry a parent list, so any other activity has no
            // parent.
            if (!(activity instanceof AndromoActivity)) return null;
            String name = activity.getClass().getName();
            // Entries are tried in array order and the first match wins. With entries x.L and
            // x.List, screen x.ListDetail gets x.L, so more specific names must come first.
            for (String parent : ((AndromoActivity)activity).getParentClassNamesArray())
            {
                // A screen's own name is skipped so it never becomes its own parent. A prefix
                // match is enough, so x.List is the parent of x.ListDetail.
                if (!parent.equals(name) && name.startsWith(parent)) return parent;
            }
            return null;
        }
    }

    /** Calls setContentView with the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    /**
     * The toolbar's colours, -1 when there is no swatch: the screen keeps its own.
     */
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
    }

    /** Called once the screen is up, to load its banner ad. */
    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup below, since findViewById only finds views of the
        // layout set here.
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The up arrow shows only when the subclass says its parent is reachable. The
                // press itself is handled whenever findParent finds a parent.
                if (actionBar != null && isParentReachable()) actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Window.setStatusBarColor exists only from Lollipop (API 21), so older devices keep the
        // theme's status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        // Posting to the decor view defers the ad load to a later pass of the main thread's queue,
        // after onCreate has returned. A screen that finished in the meantime loads no ad.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Passing -1 for both colours tells the subclass there is no swatch, so it keeps its own
        // toolbar colours.
        if (isToolbarEnabled()) onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Runs on every start, including returns from other screens. With the default hooks the
        // label is the class's simple name, a colon and a space, then the title.
        Analytics.trackScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleResId)
    {
        setTitle(titleResId);
    }

    /**
     * Shows the screen's menu when asked to.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
    {
        // The menu is shown only when the base class would show it and the caller passes true. The
        // inflater is not used here.
        return (super.onCreateOptionsMenu(menu) && showMenu);
    }

    /**
     * The toolbar's up button goes back to the parent screen: a detail screen just closes, over the
     * list it was opened from; another screen brings its parent to the top.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The parent is looked up on every press. Without one, the up press falls through to the
        // base handling.
        String parent = ParentChecker.findParent(this);
        if (item.getItemId() == android.R.id.home && parent != null)
        {
            if (!isDetailActivity())
            {
                // CLEAR_TOP together with SINGLE_TOP brings an existing parent instance forward
                // and closes the screens above it, instead of stacking a new copy.
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            // Both branches finish this screen, so it never stays under its parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
