/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * fetched.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {
		
		final Audio116771 activity;
		
		ErrorToastTask(Audio116771 activity) {
			this.activity = activity;
		}
		
		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
