/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio502152$19
    implements Runnable
{
    final Audio502152 owner;

    Audio502152$19(Audio502152 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
