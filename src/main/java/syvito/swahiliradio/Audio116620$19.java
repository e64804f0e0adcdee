/*
 * Removes one owner dialog and shows a toast saying the track info could not be fetched.
 */
package syvito.swahiliradio;

import android.widget.Toast;

final class Audio116620$19 implements Runnable {
  final Audio116620 owner;

  Audio116620$19(Audio116620 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
