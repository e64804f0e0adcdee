/*
 * Dismisses dialog 3 and reports, in a long toast (duration 1), that track info could not be
 * obtained.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio55693$19
    implements Runnable
{

    Audio55693$19(Audio55693 activity)
    {
        this.outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio55693 outer;
}
