/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio50715$19 implements Runnable
{
	final Audio50715 this$0;

	Audio50715$19(Audio50715 audio50715)
	{
		this.this$0 = audio50715;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// The literal 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
