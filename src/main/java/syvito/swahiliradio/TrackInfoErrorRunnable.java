/*
 * Posted when track info cannot be fetched: drops dialog 3 and shows a long toast with the failure
 * message.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio116772 activity;

	TrackInfoErrorRunnable(Audio116772 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
