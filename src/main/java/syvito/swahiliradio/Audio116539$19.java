/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio116539$19 implements Runnable
{
	Audio116539$19(Audio116539 thisParam)
	{
		owner = thisParam;
	}

	final Audio116539 owner;

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
