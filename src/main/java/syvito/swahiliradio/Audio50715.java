/*
 * Runs an audio playlist screen. It builds a playlist from resource arrays, or gets one from the
 * Audio50715_PlaylistManager service, which loads, expands and saves a JSON file and replies with
 * local broadcasts. It shows the list in a RecyclerView and passes it to a bound AudioService,
 * which plays tracks in response to intents sent with startService. The activity and the service
 * each hold a Playlist, and playlist.matches decides whether the service is working on this
 * screen's list; that check gates the buttons, the broadcast handling and the progress display.
 * onStart binds the service and registers three local receivers, and onStop saves, unbinds and
 * unregisters them. Shuffle and repeat modes are kept in shared preferences and override the modes
 * stored in the playlist, while context-menu actions set sounds behind permission prompts, share
 * text, look up track info into dialogs and manage cached downloads.
 */
package syvito.swahiliradio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport and mode buttons. It is also the item-click and
 * context-menu listener for PlaylistAdapter, which refreshPlaylistView constructs with this
 * activity passed three times.
 */
public class Audio50715 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        ActivityCallbacks.ActivityResultCallback, ActivityCallbacks.ActivityCallbackListener {

   /**
    * Dialog ids for showDialog. PROGRESS_DIALOG is shown while a track-info lookup runs, and the
    * lookup's callback replaces it with ALBUM_INFO_DIALOG; onPrepareDialog fills or starts each
    * one every time it is shown.
    */
   private static final int ALBUM_INFO_DIALOG = 2,
                            PROGRESS_DIALOG = 3;

   /**
    * The first three codes do two jobs: they pick the sound type in setSoundWithPermission, and
    * they are the runtime permission request code, so onRequestPermissionsResult can tell the
    * types apart. REQUEST_WRITE_SETTINGS returns through onActivityResult from the system
    * write-settings screen.
    */
   private static final int REQUEST_PERMISSION_SET_RINGTONE = 1,
                            REQUEST_PERMISSION_SET_NOTIFICATION = 2,
                            REQUEST_PERMISSION_SET_ALARM = 3,
                            REQUEST_WRITE_SETTINGS = 50;

   private static boolean verbose = true;
   /**
    * One helper is shared by every instance; isParentReachable asks it whether the parent screen
    * can be navigated to.
    */
   private static AndromoActivity.ParentChecker navigationHelper =
           new AndromoActivity.ParentChecker();

   private int toolbarColor;
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   private CacheSyncTask cacheTask;
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog's text. It is read from the live ScrollView in
    * onSaveInstanceState, reset to 0 for each new lookup, and applied again by onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * Texts shown by the info dialog. onPrepareDialog hides the heading, divider line and text view
    * of each one that is null or empty, and all of them survive recreation through the saved
    * bundle.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
          trackInfoShoutcast, trackInfoDescription;
   /**
    * Track whose info is being looked up. It is non-null while a lookup is in flight, is parcelled
    * on save so onCreate treats the screen as restoring track info, and is cleared once a result
    * or a cancel arrives.
    */
   AudioItem pendingTrackItem;
   /**
    * The running lookup, kept so that cancelling the progress dialog or destroying the activity
    * can cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * isNewLastBadHtml compares this with a live item's uri; when they are equal the remote lookup
    * is skipped and empty info is shown. It is volatile, so a write made on another thread is seen
    * by the main thread.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resource arrays need expanding. The playlist then comes from
    * Audio50715_PlaylistManager broadcasts, is saved in onStop and is checked again in onRestart,
    * instead of being built once from resources.
    */
   private boolean expandablePlaylist;
   /**
    * Request to start track 0 once both the playlist and the service are present. Whichever of
    * onServiceConnected or refreshPlaylistView acts on it clears it.
    */
   private boolean autoPlayFirst;
   /**
    * Set when the system retains a non-configuration instance during a configuration change, and
    * cleared again in onPause.
    */
   private boolean configChanging;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Remembers a request for the refresh spinner made before the options menu existed.
    * onCreateOptionsMenu starts the spinner once it finds the refresh item, and the flag survives
    * recreation through the bundle.
    */
   private boolean progressPending;
   /**
    * Keeps the refresh item in the options menu; it is set only for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while the info dialog is up. Its OK button or a cancel clears it, and it is saved so
    * that a recreated activity passes max age 0 when it loads the playlist.
    */
   boolean showingTrackInfo;
   /**
    * This screen's list. It can be null until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
    * supplies one. After onServiceConnected it may be the very object the service holds, so
    * changes to one are seen by the other.
    */
   private Playlist playlist;
   private AudioCacheNotifier audioCacheHandle;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Index AppTheme uses for this screen; -1 means not yet resolved, and onCreate resolves it
    * once.
    */
   int activityIndex = -1;
   /**
    * A sound request waiting on a permission prompt or the settings screen: the request code here,
    * and the track position in pendingPermissionType. -1 in both means nothing is pending, and
    * every path that ends a request resets both.
    */
   private int pendingPermissionRequest = -1;
   private int pendingPermissionType = -1;
   /**
    * Read again from PodcastPreferences at every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   protected Toast toast = null;
   /**
    * Tint for the transport controls and the time text; applyColorTheme replaces this starting
    * value with the theme or swatch color.
    */
   private int primaryColor = -536870913;
   /**
    * Tint for the shuffle and repeat indicators when a mode is off; applyColorTheme derives it
    * from primaryColor.
    */
   private int secondaryColor = -536870913;
   /**
    * serviceBound follows the ServiceConnection callbacks. bindPending stops onStart and playTrack
    * from issuing another bind while one is outstanding, and onStop clears both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean bindPending = false;
   /**
    * Feature switches, all false at start. Each gates both its entry in onCreateContextMenu and
    * its branch in onContextItemSelected; shareActionAllowed gates the share item in the options
    * menu.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = false;
   private boolean shareActionAllowed = false;
   /**
    * Blink phase, read and then flipped on each BlinkTimer tick.
    */
   private boolean timeVisibleToggle = false;
   /**
    * Created along with the activity, so posted work runs on the main thread; lookup callbacks use
    * it to change dialogs.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation captured in onCreate; -1 until then.
    */
   private int rotation = -1;
   /**
    * Track to play, taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
    * used once and then reset to -1, so a rebind or a refresh does not start it again.
    */
   private int autoPlayTrack = -1;

   /**
    * Binding callbacks for AudioService. On connect they reconcile the service's playlist with
    * this screen's, then carry out any pending auto-play.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder is a ServiceBinder whose serviceRef yields the service; the steps below
         // still test audioService for null.
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         serviceBound = true;

         // Runs before the playlist reconciliation, so the controls first show whatever the
         // service is already doing.
         updateProgressUi();

         // If the service is paused on this screen's list, the time display starts blinking again.
         if ((audioService != null) && isPlayingCurrentPlaylist() &&
                 (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            startTimeBlink();
         }

         if ((playlist != null) && (audioService != null)) {
            // There are three outcomes. If the service has a non-empty list matching ours, ours is
            // replaced by the service's object and the adapter switched to it, so both share one
            // current index and order. If the service has no list or an empty one, ours is handed
            // over. If the service holds another non-empty list, neither side changes.
            Playlist svcPlaylist = audioService.getPlaylist();
            if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
               if (playlist.matches(svcPlaylist)) {
                  playlist = svcPlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter audioAdapter =
                          (PlaylistAdapter)recyclerView.getAdapter();
                  if (audioAdapter != null) {
                     audioAdapter.setPlaylist(svcPlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // An explicit track index wins over autoPlayFirst, and both requests are consumed here
            // so a later reconnect does not play again. Neither runs while playlist is null;
            // refreshPlaylistView then handles them.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayFirst = false;
            } else if (autoPlayFirst) {
               playTrack(0);
               autoPlayFirst = false;
            }
         }

         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; the audioService reference stays until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Binding callbacks for AudioCacheService. On connect they first select the shared cache file
    * and then merge this screen's own cache file, in that order.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         cacheBound = true;
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Audio50715_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // The cache handle is dropped together with the binding.
         audioCacheHandle = null;
      }
   };

   // Toggles the current time on and off while playback is paused.
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // Each tick shows or hides the time according to the phase, then flips the phase.
         // Starting from false, the first tick hides the text and the second shows it;
         // stopTimeBlink forces it visible again.
         if (currentTimeView != null) {
            if (timeVisibleToggle) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeVisibleToggle = !timeVisibleToggle;
         }
      }
   });

   // Updates the progress bar once a second while playing.
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               // getPosition returns -1 when there is no position; the bar then receives -1 and
               // the label reads 0:00.
               int progress = audioService.getPosition();

               if (progress != -1) {
                  seekBar.setProgress(progress);
                  setCurrentTimeText(TimeFormatter.format(progress));
               } else {
                  seekBar.setProgress(progress);
                  setCurrentTimeText("0:00");
               }

               // Reschedules itself every 1000 ms only while the service is playing, so the loop
               // ends on pause or stop until updateProgressUi starts it again.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds share text from a track: the title with any album, artist and year in parentheses,
    * plus the uri when it is shareable, all wrapped in R.string.listening_to.
    */
   private String getNowPlayingText(AudioItem track) {
      String nowPlayingText = "";

      if (track != null) {
         String title = track.title;
         if ((title != null) && (title.length() > 0)) {
            String album = track.album,
                    artist = track.artist,
                    year = track.year;
            boolean hasAlbum = ((album != null) && (album.length() > 0)),
                    hasArtist = ((artist != null) && (artist.length() > 0)),
                    hasYear = ((year != null) && (year.length() > 0));

            // Details are joined with a comma and a space in album, artist, year order, skipping
            // empty parts. For example, title Song with no album, artist Band and year 1999 gives
            // Song (Band, 1999), and a year alone gives Song (1999).
            if (hasAlbum || hasArtist || hasYear) {
               String details = title + " (";

               if (hasAlbum) {
                  details += album;
                  if (hasArtist) {
                     details += (", " + artist);
                  }
                  if (hasYear) {
                     details += (", " + year);
                  }
               } else if (hasArtist) {
                  details += artist;
                  if (hasYear) {
                     details += (", " + year);
                  }
               } else if (hasYear) {
                  details += year;
               }
               title = details + ")";
            }

            // A shareable uri is appended after a space. An item with no title falls back to its
            // uri alone, and a null track leaves the text empty before formatting.
            if (track.hasShareableUri()) {
               nowPlayingText = ((title.length() > 0) ? (title + " ") : title) + track.uri;
            } else {
               nowPlayingText = title;
            }

         } else if ((track.uri != null) && (track.uri.length() > 0)) {
            nowPlayingText = track.uri;
         }
      }

      return getString(R.string.listening_to, nowPlayingText);
   }

   /**
    * Stores the request first, so the dialog callbacks, onActivityResult and
    * onRequestPermissionsResult can find it. Without storage permission it either explains and
    * then asks, or asks directly, and the answer arrives in onRequestPermissionsResult. With
    * permission already granted it sets the sound at once and clears the request.
    */
   private void setSoundWithPermission(int requestCode, int position) {
      pendingPermissionRequest = requestCode;
      pendingPermissionType = position;

      if (ContextCompat.checkSelfPermission(this,
              "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 "android.permission.WRITE_EXTERNAL_STORAGE")) {

            // Explain why the permission is needed before asking for it.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(DialogInterface dialog, int which) {
                          // OK asks the system, using the stored request code. Cancel, any other
                          // button and dismissal all discard the pending request.
                          switch (which) {
                             case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                             }
                             case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio50715.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                return;
                             default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                return;
                             }
                          }
                       }
                    },
                    new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialog) {
                          pendingPermissionRequest = -1;
                          pendingPermissionType = -1;
                       }
                    }
            );
            return;
         }

         // No explanation is needed, so the system prompt appears straight away; the pending
         // values stay set for onRequestPermissionsResult.
         ActivityCompat.requestPermissions(this,
                 new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         return;
      }

      // Permission has already been granted
      switch (requestCode) {
         // The request code chooses the RingtoneManager type. An unknown code sets nothing but
         // still clears the pending request.
         case REQUEST_PERMISSION_SET_RINGTONE:
            setSoundForTrack(position, RingtoneManager.TYPE_RINGTONE);
            break;
         case REQUEST_PERMISSION_SET_NOTIFICATION:
            setSoundForTrack(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case REQUEST_PERMISSION_SET_ALARM:
            setSoundForTrack(position, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionType = -1;
   }

   /**
    * Asks the playlist manager to load the saved JSON list no older than the given age. The reply
    * comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylistService(long maxCacheAgeMilliSecs) {
      Intent loadIntent = new Intent("syvito.swahiliradio.Audio50715.PlaylistManager.action.LOAD", null,
              this, Audio50715_PlaylistManager.class);
      loadIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio50715_playlist.json");
      loadIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMilliSecs);
      startService(loadIntent);
   }

   /**
    * One listener serves both buttons and tells them apart by its which argument (BUTTON_POSITIVE
    * or BUTTON_NEGATIVE); back or a tap outside goes to onCancelListener.
    */
   private void showConfirmDialog(String message,
           DialogInterface.OnClickListener listener,
           DialogInterface.OnCancelListener onCancelListener) {
      new AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(onCancelListener)
              .create().show();
   }

   /**
    * Fills the info fields for a live stream. Artist, album and year are emptied so their rows
    * hide, and the description comes from the item.
    */
   private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
      String infoText;

      // A null info, or the instance returned by TrackInfo.empty() (compared by reference), leaves
      // only the item's title and no stream text.
      if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
         String delim = System.getProperty("line.separator");

         // A non-empty song title goes under the item title after a blank line: item Radio One
         // with song Tune gives Radio One, two line separators, then Tune.
         trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                 ? (item.title + delim + delim + trackInfo.getSongTitle()) :
                 item.title;

         // Five lines joined by the platform line separator, each built from its own string
         // resource: online or offline status, current and unique listeners, peak listeners,
         // maximum listeners, and bitrate.
         infoText = getString((trackInfo.online != 0) ?
                 R.string.metadata_status_online : R.string.metadata_status_offline) + delim +
                 getString(R.string.metadata_current_listeners,
                         trackInfo.currentListeners, trackInfo.uniqueListeners) + delim +
                 getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + delim +
                 getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + delim +
                 getString(R.string.metadata_bitrate, trackInfo.bitrate);
      } else {
         trackInfoTitle = item.title;
         infoText = "";
      }

      trackInfoShoutcast = infoText;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Called from lookup callbacks. The task state is cleared at once, while the dialog work is
    * posted to the main thread: remove the spinner, fill the fields, reset the scroll and show the
    * info dialog.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
      trackInfoTask = null;
      pendingTrackItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(PROGRESS_DIALOG);
               fillTrackInfo(item, trackInfo);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(ALBUM_INFO_DIALOG);
               isNewLastBadHtml(item.uri);
            }
         });
      }
   }

   /** Ends the lookup once its result is in. */
   void removeProgressView() {
      trackInfoTask = null;
      pendingTrackItem = null;
   }

   /** The info dialog shows new fields from their top. */
   void adjustTrackInfoFields() {
      trackInfoScrollY = 0;
   }

   /** The menu is rebuilt for the info now shown. */
   void resetTrackInfoDialog() {
      invalidateOptionsMenu();
   }

   /**
    * Tints the shuffle button for the given mode. SEQUENTIAL resets the icon and uses the
    * secondary color, SHUFFLE keeps the current icon and uses the primary color, and any other
    * mode resets the icon with the secondary color; a missing view is skipped.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (indicator == null) {
         return;
      }

      int color;
      switch (shuffleMode) {
         case SEQUENTIAL:
            indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
            color = secondaryColor;
            break;
         case SHUFFLE:
            color = primaryColor;
            break;
         default:
            indicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Sets the mode on this screen's list and on the service's list, updates the button, stores the
    * name under PLAYLIST_MODE (which getCurrentShuffleMode prefers from then on), and shows the
    * optional message.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;

         // Only turning shuffle on reorders the list; switching to SEQUENTIAL just changes the
         // field.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist mediaList = null;
      if (audioService != null) {
         mediaList = audioService.getPlaylist();
      }

      if (mediaList != null) {
         mediaList.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // The service's list is reshuffled only when its play order differs from the activity's
            // list, which has just been shuffled.
            if ((playlist == null) || ! mediaList.hasSameOrder(playlist)) {
               mediaList.shuffle();
            }
         }
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editPrefs = prefs.edit();
         if (editPrefs != null) {
            editPrefs.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so the saved mode is in place before the next read.
            editPrefs.commit();
         }
      }

      if ((message != null) && (message.length() > 0)) {
         showToast(message);
      }
   }

   /**
    * Picks the icon and tint for the repeat mode. OFF gets the plain icon in the secondary color,
    * ONE_TRACK the repeat-one icon in the primary color, and ALL_TRACKS the plain icon in the
    * primary color; other values use the secondary color, and a missing view is skipped.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

      if (repeatIcon == null) {
         return;
      }

      int color;
      switch (mode) {
         case OFF:
            repeatIcon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
            color = secondaryColor;
            break;
         case ONE_TRACK:
            repeatIcon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
            color = primaryColor;
            break;
         case ALL_TRACKS:
            repeatIcon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = primaryColor;
            break;
         default:
            repeatIcon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
      }
      repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Applies the mode to the service and to this screen's list, redraws the indicator, saves the
    * name under REPEAT_MODE and shows the optional message. Menu items pass null when no message
    * is wanted.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null) {
         SharedPreferences.Editor editPrefs = prefs.edit();
         if (editPrefs != null) {
            editPrefs.putString("REPEAT_MODE", repeatMode.name());
            editPrefs.commit();
         }
      }

      if ((toastMsg != null) && (toastMsg.length() > 0)) {
         showToast(toastMsg);
      }
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only while playing and while the
    * service holds this screen's list, so playback of another list still shows play here. Both
    * views are looked up once and then cached.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      boolean isPlayingCurrent = (isPlaying && isPlayingCurrentPlaylist());

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlayingCurrent) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlayingCurrent) {
            pauseButton.setVisibility(View.VISIBLE);
            return;
         }
         pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
    */
   private boolean isNewLastBadHtml(String uri) {
      return ((uri != null) &&
              !uri.equals(lastBadHtml));
   }

   /**
    * True only when the cache service is present, the name is non-empty, and a file of that name
    * exists in the cache directory.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
              new File(audioCacheService.getCacheDirectory(), fileName).exists();
   }

   /**
    * Explains the need, then opens the system write-settings screen for this package. The pending
    * code and position are kept so onActivityResult can resume through setSoundWithPermission,
    * which may still ask for storage permission.
    */
   private void requestWriteSettingsPermission(int requestCode, int position) {
      pendingPermissionRequest = requestCode;
      pendingPermissionType = position;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
              new DialogInterface.OnClickListener() {
                 @Override
                 public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                       case DialogInterface.BUTTON_NEGATIVE: {
                          pendingPermissionRequest = -1;
                          pendingPermissionType = -1;
                          return;
                       }
                       case DialogInterface.BUTTON_POSITIVE: {
                          Intent writeIntent =
                                  new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                          writeIntent.setData(Uri.parse("package:syvito.swahiliradio"));
                          startActivityForResult(writeIntent, REQUEST_WRITE_SETTINGS);
                          return;
                       }
                       default: {
                          pendingPermissionRequest = -1;
                          pendingPermissionType = -1;
                          return;
                       }
                    }
                 }
              },
              new DialogInterface.OnCancelListener() {
                 @Override
                 public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                 }
              }
      );
   }

   /**
    * Empty or null messages are ignored. One Toast is created on first use and reused, with its
    * text replaced each time.
    */
   private void showToast(String message) {
      if ((message != null) && (message.length() > 0)) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   // Hands the newly loaded playlist to the service, keeping the service's
   // current track selected when both lists hold the same tracks.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Needs both a service and a new list; a service that holds no list just receives the new
      // one.
      if ((audioService != null) && (newPlaylist != null)) {
         Playlist svcPlaylist = audioService.getPlaylist();
         if (svcPlaylist != null) {
            Playlist.prepare();
            // If the service already holds this screen's old list (by equals), the new list keeps
            // its own index. Otherwise the lists must match, or the method returns early and the
            // service keeps its own list.
            if (! svcPlaylist.equals(playlist)) {
               if (! svcPlaylist.matches(newPlaylist)) {
                  return;
               }
               // The service's index is kept if it still points at the service's current item.
               // Otherwise the current item is looked up in the new list, first as an item, then
               // by uri: a track found at index 5 gives 5, and a missing one gives -1, which
               // isValidIndex rejects.
               int index = svcPlaylist.getCurrentIndex();
               if ((index == -1) ||
                       ! AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.indexOf(current);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes the service's playback state before it replaces the service's
            // list, and startIndex is reset to 0.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Sets the control tints. A color of -1 means the primary color is derived from the toolbar
    * theme, and if that theme is unresolved the earlier primaryColor stays. Play, pause, prev,
    * next, the title and both times take the primary color; the two mode indicators take the
    * secondary one.
    */
   private void applyColorTheme(int color) {
      if (color == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            this.primaryColor = color;
         }
      } else {
         this.primaryColor = color;
      }

      // The secondary color is a shade of the primary one taken from the toolbar theme.
      this.secondaryColor = this.primaryColor;
      // Without a toolbar theme the secondary color equals the primary.
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryColor(
                 ThemeUtils.resolveTheme(this, toolbarTheme), this.primaryColor);
      }

      ImageView playView = (ImageView)findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView)findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(this.primaryColor);
      }
      TextView currentTime = (TextView)findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(this.primaryColor);
      }
      ImageView prevView = (ImageView)findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextView = (ImageView)findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView)findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(this.primaryColor);
      }
   }

   /**
    * Checks, in order: mounted external storage, a playlist, an item at the position, a non-live
    * item, and for ringtones a phone radio. Each failure shows a toast naming the error or the
    * sound type. If all pass, SetRingtoneService receives the item, its folder and the type, and
    * replies by broadcast.
    */
   private void setSoundForTrack(int position, int type) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem audio = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

            if (audio != null) {
               if (audio.type.isLive()) {
                  Toast.makeText(this,
                          getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                          Toast.LENGTH_LONG).show();
                  return;
               }
               if (! hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                          Toast.LENGTH_LONG).show();
                  return;
               }
               Intent ringIntent = new Intent(this, SetRingtoneService.class);
               ringIntent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_ITEM", audio);
               ringIntent.putExtra("syvito.swahiliradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               ringIntent.putExtra("syvito.swahiliradio.SetRingtoneService.RINGTONE_TYPE", type);
               startService(ringIntent);
               return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
         }
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
   }

   private void setTotalTimeText(String timeText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(timeText);
      }
   }

   /**
    * Marks the track as current in this screen's list, reads it through the adapter, hands the
    * list to the service and sends its play action with TRACK_INDEX. Nothing is sent without an
    * item or a service.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }

      PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audio = (listAdapter != null) ? (AudioItem)listAdapter.getItem(position) : null;

      if ((audio != null) && (audioService != null)) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent setIntent = new Intent(audioService.getPlayAction(),
                 null, this, audioService.getClass());
         setIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", position);
         startService(setIntent);
         // Dropping the cached title view makes updateProgressUi show the service's now-playing
         // text, because it replaces the title whenever that view is null.
         trackTitleView = null;

         // Without a binding, the same intent is also used to bind, and updateProgressUi waits for
         // onServiceConnected.
         if (! serviceBound) {
            bindPending = true;
            bindService(setIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         updateProgressUi();
      }
   }

   private void setCurrentTimeText(String timeText) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   /**
    * Lower-cases Audio and appends _event, giving audio_event.
    */
   private static String getEventKey() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its display name. Any other value throws
    * IllegalArgumentException, so callers pass only the three sound types.
    */
   private String getSoundTypeName(int type) {
      int stringId;

      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return getString(stringId);
   }

   /**
    * statusText keeps the text even when the view is absent; it is saved across recreation and
    * compared with no_track elsewhere.
    */
   private void setTrackTitleText(String text) {
      statusText = text;

      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   /**
    * Rebuilds the list from the resource arrays through the manager. An empty playlist with the
    * current modes and this class as owner is set as the manager's current playlist before the
    * EXPAND intent goes out. The manager saves the result to the JSON file and broadcasts
    * PLAYLIST_EXPANDED, whose handler stops the spinner started here.
    */
   protected void expandPlaylist() {
      Intent expandIntent = new Intent("syvito.swahiliradio.Audio50715.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Audio50715_PlaylistManager.class);

      Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
      playlistBuilder.path = "Audio50715/playlist_4";
      playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      playlistBuilder.shuffleMode = getCurrentShuffleMode();
      playlistBuilder.repeatMode = getCurrentRepeatMode();
      playlistBuilder.ownerClassName = getClass().getName();
      Audio50715_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

      expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Audio50715_track_files);
      expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Audio50715_track_titles);
      expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio50715_track_descriptions);
      expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio50715_track_types);
      expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio50715_playlist.json");
      expandIntent.putExtra("syvito.swahiliradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);

      startRefreshAnimation();
   }

   /**
    * Creates the adapter on the first call and swaps its list on later calls. It then restores the
    * saved scroll position and, when both a list and a service exist, runs any pending auto-play.
    */
   private void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                 R.layout.audio_list_row_audio50715));
      } else {
         PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (listAdapter != null) {
            listAdapter.setPlaylist(playlist);
         }
      }

      restoreListPosition();

      if ((playlist != null) && (audioService != null)) {
         // A pending auto-play starts only if the service is stopped, or is paused on a
         // different playlist. Anything the service is playing is not interrupted.
         if (autoPlayTrack >= 0) {
            boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && ! sameAsServicePlaylist)) {
               playTrack(autoPlayTrack);
            }

            // The request is consumed even when the service was busy and nothing played.
            autoPlayTrack = -1;

         } else {
            if (! autoPlayFirst) {
               return;
            }
            boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() ||
                    (audioService.isPaused() && ! sameAsServicePlaylist)) {
               playTrack(0);
            }
         }

         // Reached only when a list and a service exist, and autoPlayFirst is cleared here.
         autoPlayFirst = false;
      }
   }

   /**
    * Shuffle and repeat modes are stored in this fixed-name preferences file, not in the
    * per-activity preferences; the list scroll position uses getPreferences instead.
    */
   private SharedPreferences getAudioPreferences() {
      return getSharedPreferences("syvito.swahiliradio.AudioActivity",
              Context.MODE_PRIVATE);
   }

   /**
    * getSavedRepeatMode falls back to OFF when the key is absent, so the playlist and service
    * fallbacks here run only when no preferences object is returned.
    */
   private Playlist.RepeatMode getCurrentRepeatMode() {
      Playlist.RepeatMode currentMode = getSavedRepeatMode();

      if (currentMode == null) {
         if (playlist != null) {
            currentMode = playlist.repeatMode;
         } else if (audioService != null) {
            currentMode = audioService.getRepeatMode();
         } else {
            currentMode = Playlist.RepeatMode.OFF;
         }
      }

      return currentMode;
   }

   /**
    * Works like the repeat lookup: the saved value decides, defaulting to SEQUENTIAL, and the
    * list, the service and SEQUENTIAL serve only when no preferences object exists.
    */
   private Playlist.ShuffleMode getCurrentShuffleMode() {
      Playlist.ShuffleMode currentMode = getSavedShuffleMode();

      if (currentMode == null) {
         if (playlist != null) {
            currentMode = playlist.shuffleMode;
         } else if (audioService != null) {
            currentMode = audioService.getShuffleMode();
         } else {
            currentMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return currentMode;
   }

   /**
    * valueOf needs an exact constant name; the default is OFF's name, so a missing key gives OFF.
    */
   private Playlist.RepeatMode getSavedRepeatMode() {
      SharedPreferences prefs = getAudioPreferences();
      return (prefs != null) ? Playlist.RepeatMode.valueOf(
              prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   private Playlist.ShuffleMode getSavedShuffleMode() {
      SharedPreferences prefs = getAudioPreferences();
      return (prefs != null) ? Playlist.ShuffleMode.valueOf(
              prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * Scrolls to the top row saved by saveListState, or to row 0 if none was saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Saves the first fully visible row to this activity's private preferences, using 0 when none
    * is fully visible (which gives -1). It also saves the list's playback state and current index.
    */
   private void saveListState() {
      if (layoutManager != null) {
         int topRowIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (topRowIndex == -1) {
            topRowIndex = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
               editPrefs.putInt("listIndex", topRowIndex);
               if (playlist != null) {
                  editPrefs.putString("playerState", playlist.playbackState.name());
                  editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editPrefs.commit();
            }
         }
      }
   }

   /**
    * Sets the bar and the time label to zero, looking the bar up again if onStop dropped it.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * True whenever the service holds a list matching this screen's, whatever its playback state;
    * most reactions to the service depend on it.
    */
   private boolean isPlayingCurrentPlaylist() {
      return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
   }

   /**
    * Before API 23, changing system settings needed no runtime grant, so true is returned.
    */
   private boolean canWriteSettings() {
      return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
   }

   /**
    * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none,
    * which blocks both the ringtone entry and the ringtone action.
    */
   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return ((tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private void startTimeBlink() {
      if (timeBlinker != null) {
         timeBlinker.start();
      }
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Shows the spinner in the refresh item if the menu exists; otherwise it sets progressPending
    * so onCreateOptionsMenu starts it.
    */
   private void startRefreshAnimation() {
      boolean pending;
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         pending = false;
      } else {
         pending = true;
      }
      progressPending = pending;
   }

   /**
    * Clears the refresh item's action view and any pending spinner request.
    */
   private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, (View)null);
      }
      progressPending = false;
   }

   /**
    * Refreshes the seek bar, times, title and buttons from the service. The bar is looked up again
    * on every call because onStop drops it.
    */
   private void updateProgressUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null) {
         // Enabled path, taken when the service holds this list. With a track loaded, the bar's
         // maximum is the duration and the title is filled only when none or no_track is showing.
         // The position sets the bar and, through TimeFormatter, the label; a position of -1 gives
         // 0 and 0:00.
         if ((audioService != null) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());

               if ((trackTitleView == null) || (statusText == null)
                       || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitleText(audioService.getNowPlayingText());
               }

               int progress = audioService.getPosition();
               String text;

               if (progress != -1) {
                  seekBar.setProgress(progress);
                  text = TimeFormatter.format(progress);
               } else {
                  seekBar.setProgress(0);
                  text = "0:00";
               }
               setCurrentTimeText(text);

               int totalTime = audioService.getDuration();
               setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

               // Starts the once-a-second progressUpdater loop while playing.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }

            } else {
               seekBar.setProgress(0);
            }

            // The listener is replaced on every call, and only drags made by the user are acted
            // on.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only handle changes made by the user.
                  if (fromUser && (audioService != null)) {
                     // A user drag always updates the label, but it seeks only if the service
                     // still holds this list.
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });

            // The buttons follow the service's playing state whether or not a track is loaded.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }

         // Disabled path, taken with no service or when the service holds another list: the
         // controls reset to 0:00 and no_track, blinking stops and the rows redraw.
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitleText(getString(R.string.no_track));
         stopTimeBlink();

         RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
         if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Passes the list to the static setCurrentPlaylist before sending SAVE, so the manager has it
    * when it writes the JSON file.
    */
   protected void savePlaylist() {
      Intent intent = new Intent("syvito.swahiliradio.Audio50715.PlaylistManager.action.SAVE", null,
              this, Audio50715_PlaylistManager.class);
      intent.putExtra("syvito.swahiliradio.PlaylistManager.extra.FILENAME", "Audio50715_playlist.json");
      Audio50715_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void updateModeIndicators() {
      updateShuffleIndicator(getCurrentShuffleMode());
      updateRepeatIndicator(getCurrentRepeatMode());
   }

   /**
    * Leaves the time visible, so stopping in the middle of a blink never leaves it hidden; nothing
    * happens until the time view has been found.
    */
   private void stopTimeBlink() {
      if ((timeBlinker != null) && (currentTimeView != null)) {
         timeBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Called when the user selects an item that we should start playing.
    *
    * @param position    the zero-based position of the track to play
    */
   @Override
   public final void onItemClick(int position) {
      if (position < 0) {
         return;
      }

      // Plays the tapped row and records a Play analytics event.
      playTrack(position);
      getEventKey();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Audio", "Play", "Audio50715");
   }

   /**
    * Builds the long-press menu. The group id names the action and the item id carries the row
    * position, which onContextItemSelected decodes. Track info is offered only for an existing
    * item, and the ringtone entry also needs a phone radio.
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position) {
      if ((playlist != null) && playlist.isValidIndex(position)) {
         AudioItem audio = playlist.getItem(position);
         if (audio != null) {
            menu.setHeaderTitle(audio.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio50715_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * On return from the write-settings screen: if writing is now allowed and a request is pending,
    * it resumes through setSoundWithPermission, which may still ask for storage permission.
    * Otherwise the request is dropped. Every result is also passed to super.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == REQUEST_WRITE_SETTINGS) {
         if (canWriteSettings()) {
            if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
               setSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
            }
         } else {
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }

      int viewId = view.getId();

      if (viewId == R.id.play) {
         // Play hands this list to the service and plays its current index, or 0 without a list.
         // Pause and stop only send intents, and need a service.
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio50715");
         }

      } else if (viewId == R.id.pause) {
         if (audioService != null) {
            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
         }

      } else if (viewId == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
         }

      } else if (viewId == R.id.prev) {
         // When the service holds this list, it changes tracks itself. Otherwise prev and next
         // only move this list's current index and redraw the rows, without starting playback.
         if (isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass()));
         } else if (playlist != null) {
            playlist.previous();

            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
               listAdapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

      } else if (viewId == R.id.next) {
         if (isPlayingCurrentPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass()));
         } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
               listAdapter.notifyDataSetChanged();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

      } else if (viewId == R.id.indicator_shuffle) {
         // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles
         // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
         if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }

      } else if (viewId == R.id.indicator_repeat) {
         Playlist.RepeatMode currentMode = getCurrentRepeatMode();

         switch (currentMode) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * Dispatches on the group id; the item id is the row position, and -1 goes to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }

      AudioItem audio;

      switch (item.getGroupId()) {
         case 6: {
            // Starts an info lookup: the item becomes pending, and showing PROGRESS_DIALOG makes
            // onPrepareDialog run the lookup.
            if (playlist != null) {
               audio = playlist.getItem(position);
               if (audio != null) {
                  pendingTrackItem = audio;
                  showDialog(PROGRESS_DIALOG);
               }
            }
            break;
         }

         case 1: {
            // Sound entries need write-settings permission first, then storage permission.
            if (ringtoneAllowed) {
               if (canWriteSettings()) {
                  setSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
               } else {
                  requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
               }
            }
            break;
         }

         case 2: {
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  setSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
               } else {
                  requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION, position);
               }
            }
            break;
         }

         case 3: {
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  setSoundWithPermission(REQUEST_PERMISSION_SET_ALARM, position);
               } else {
                  requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM, position);
               }
            }
            break;
         }

         case 4: {
            // Shares the row's text as text/plain. With no playlist or no item, a toast explains
            // and nothing is sent.
            if (shareAllowed) {
               Intent shareIntent = null;

               if (playlist != null) {
                  audio = playlist.getItem(position);
                  if (audio != null) {
                     String selText = getNowPlayingText(audio);
                     if (selText.length() == 0) {
                        selText = getString(R.string.listening_to,
                                AppTheme.getAppName(this, activityIndex));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, selText);

                  } else {
                     Toast.makeText(this,
                             R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;
         }

         // Download and play the track once it is cached.
         case 11: {
            // Download and play. A PendingIntent for the service's play action carries the index,
            // the playlist id, the manager prefix, the title and a second PendingIntent that
            // reloads the list, and it is handed to the download. Each PendingIntent gets a fresh
            // request code from RequestCodes.next().
            if (playlist != null) {
               audio = playlist.getItem(position);
               if ((audio != null) && audio.isDownloadable() && ! audio.type.isLive()) {
                  int rqCode = RequestCodes.next();
                  Playlist playlistCopy = playlist;
                  String dlTitle = audio.title;

                  Intent autoPlayIntent = new Intent("syvito.swahiliradio.audio.action.PLAY",
                          null, this, AudioService.class);
                  autoPlayIntent.putExtra("syvito.swahiliradio.extra.TRACK_INDEX", position);
                  autoPlayIntent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
                  if (playlistCopy != null) {
                     autoPlayIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_ID",
                             playlistCopy.id);
                  }
                  autoPlayIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_MANAGER_PREFIX",
                          Audio50715_PlaylistManager.getActionPrefix());
                  if ((dlTitle != null) && ! dlTitle.isEmpty()) {
                     autoPlayIntent.putExtra("syvito.swahiliradio.extra.TITLE", dlTitle);
                  }
                  Intent loadIntent = Audio50715_PlaylistManager.createLoadIntent(this,
                          "Audio50715_playlist.json");
                  autoPlayIntent.putExtra("syvito.swahiliradio.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent pAutoPlayIntent = PendingIntent.getService(this, rqCode, autoPlayIntent, 0);

                  // With a bound cache service the download starts directly; otherwise a DOWNLOAD
                  // intent carrying the uri and the autoplay intent starts the service.
                  if (pAutoPlayIntent != null) {
                     if (audioCacheService != null) {
                        audioCacheService.startDownload(audio.uri, false, true, pAutoPlayIntent);
                     } else {
                        Intent downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", audio.uri);
                        downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY_INTENT", pAutoPlayIntent);
                        startService(downloadIntent);
                     }
                     getEventKey();
                     getActivityTitleForAnalytics();
                     Analytics.logEvent("Audio", "Play", "Audio50715");
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }

         case 12: {
            // Download only, for downloadable non-live tracks, either directly or through a
            // DOWNLOAD intent with AUTOPLAY false.
            if (playlist != null) {
               audio = playlist.getItem(position);
               if ((audio != null) && audio.isDownloadable() && ! audio.type.isLive()) {
                  if (audioCacheService == null) {
                     Intent downloadIntent = new Intent("syvito.swahiliradio.AudioCache.action.DOWNLOAD",
                             null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", audio.uri);
                     downloadIntent.putExtra("syvito.swahiliradio.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  } else {
                     audioCacheService.downloadFile(audio.uri, false);
                  }
               }
            }
            break;
         }

         case 13: {
            // Cancelling needs the bound cache service; without it nothing happens.
            if ((playlist != null) && (audioCacheService != null)) {
               audio = playlist.getItem(position);
               if (audio != null) {
                  audioCacheService.cancelDownload(audio.uri);
               }
            }
            break;
         }

         case 14:
         case 15: {
            // Both groups play the row, the same as a tap.
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Play", "Audio50715");
            break;
         }

         case 16: {
            // Pause and stop are sent only when the service holds this playlist and the track is
            // its current one.
            if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null,
                       this, audioService.getClass()));
            }
            break;
         }

         case 17: {
            if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null,
                       this, audioService.getClass()));
            }
            break;
         }

         // Rewind the track to its beginning.
         case 18: {
            // If the row is the service's current track, it seeks to 0 and resets its saved cache
            // progress. Otherwise only the saved progress is reset, which needs the cache service.
            // The rows redraw only when something changed.
            if ((audioService != null) && (playlist != null)) {
               boolean invalidated = false;
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(position), 0);
                  }
                  invalidated = true;

               } else if (audioCacheService != null) {
                  audioCacheService.setProgress(playlist.getUri(position), 0);
                  invalidated = true;
               }

               if (invalidated) {
                  RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                  if (listAdapter != null) {
                     listAdapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }

         case 19: {
            // Deletes the cached file, through the bound service or with a DELETE intent.
            if (playlist != null) {
               audio = playlist.getItem(position);
               if (audio != null) {
                  if (audioCacheService == null) {
                     Intent deleteIntent = new Intent("syvito.swahiliradio.AudioCache.action.DELETE",
                             null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("syvito.swahiliradio.extra.FROM_URI", audio.uri);
                     startService(deleteIntent);
                  } else {
                     audioCacheService.deleteFile(audio.uri);
                  }
               }
            }
            break;
         }

         default:
            return super.onContextItemSelected(item);
      }
      // Groups handled above report true.
      return true;
   }

   /**
    * Sets up the controls, the list, the saved state and the playlist source. A static list is
    * built here; an expandable one is requested from the manager and arrives later by broadcast.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio50715_activity_title);

      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated layout keeps its own root id.
         stub.setInflatedId(-1);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // recyclerView is used without null checks elsewhere, so the layout must supply it.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (activityIndex == -1) {
         activityIndex = AppTheme.getActivityIndex(this);
      }

      boolean restoringTrackInfo;
      // Restores the info dialog state. A parcelled pending item means a lookup was under way,
      // which also counts as restoring track info.
      if (savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = restoringTrackInfo;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) {
            restoringTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // A restored title is written back, so it shows before the service connects.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitleText(statusText);
         }
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         expandablePlaylist = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent thisIntent = getIntent();
      if (thisIntent != null) {
         // AutoPlayTrack names a track to start once the playlist and the service are both ready.
         autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
         thisIntent.getBooleanExtra("fromNotification", false);
      }
      autoPlayFirst = false;

      // When the manager is not busy, expandability is decided from the resource arrays. While it
      // is saving or expanding, no new load starts and the list arrives by broadcast.
      if (! Audio50715_PlaylistManager.isSavingOrExpanding(this)) {
         expandablePlaylist = Playlist.isExpandable(this,
                 R.array.Audio50715_track_types, R.array.Audio50715_track_files);

         if (expandablePlaylist) {
            needRefreshAction = true;
            // A normal start accepts a saved list up to 86400000 ms (24 hours) old; with the info
            // dialog showing or being restored, 0 is passed.
            loadPlaylistService((! showingTrackInfo && ! restoringTrackInfo) ? 86400000L : 0L);
         } else {
            // This activity has a static playlist
            Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
            playlistBuilder.path = "Audio50715/playlist_4";

            Playlist.PlaylistExpander trackBuilder = playlistBuilder.fromResources(this,
                    R.array.Audio50715_track_files,
                    R.array.Audio50715_track_titles,
                    R.array.Audio50715_track_descriptions,
                    R.array.Audio50715_track_types);
            trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            trackBuilder.shuffleMode = getCurrentShuffleMode();
            trackBuilder.repeatMode = getCurrentRepeatMode();
            trackBuilder.ownerClassName = getClass().getName();

            // Built synchronously, so refreshPlaylistView can show it at once; auto-play still
            // waits for the service connection.
            playlist = trackBuilder.build();
            refreshPlaylistView();
         }
      } else {
         if (savedInstanceState == null) {
            // On a fresh start while the manager is busy, both flags come from the arrays; on
            // recreation the saved values stand.
            needRefreshAction = expandablePlaylist = Playlist.isExpandable(this,
                    R.array.Audio50715_track_types, R.array.Audio50715_track_files);
         }

         if (Audio50715_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      applyColorTheme(-1);
   }

   /**
    * Managed dialogs are created once per id until removeDialog is called; onPrepareDialog fills
    * in their contents.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
         case ALBUM_INFO_DIALOG: {
            // The inflated view is kept for onPrepareDialog and for saving the scroll position; OK
            // and cancel both clear showingTrackInfo.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(DialogInterface dialogInterface, int which) {
                          showingTrackInfo = false;
                       }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialogInterface) {
                          showingTrackInfo = false;
                       }
                    })
                    .create();
            break;
         }

         case PROGRESS_DIALOG: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the spinner cancels a running lookup and removes the dialog, so it is
            // rebuilt the next time it is shown.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(PROGRESS_DIALOG);
                  }
               }
            });
            break;
         }

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * The share item stays only when shareActionAllowed, pinned as an action with the share icon.
    * The refresh item stays only when needRefreshAction; it is kept in refreshMenuItem and starts
    * spinning if a request came before the menu existed.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater mi = getMenuInflater();
      mi.inflate(R.menu.audio_list_options_menu, menu);

      if (shareActionAllowed) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            startRefreshAnimation();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(mi, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy() {
      // Cancels any running lookup and drops the service reference.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;
      audioService = null;
      super.onDestroy();
   }

   /**
    * Handles the options items; unhandled ones go on to super.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;

      switch (item.getItemId()) {
         case R.id.goto_current_track: {
            // Only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }

         case R.id.refresh: {
            // Saves the scroll row, then rebuilds the list through the manager.
            saveListState();
            expandPlaylist();
            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Audio", "Refresh", "Audio50715");
            handled = true;
            break;
         }

         case R.id.repeat_mode_all: {
            // The repeat choices need a playlist; without one the item falls through to super.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         }

         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         }

         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         }

         case R.id.share: {
            String shareText = "";

            // Share text comes from the service when it has a track: listening_to with the
            // now-playing title (unless that equals no_track), then the uri after a space if it is
            // shareable. Otherwise it comes from the list's current item through
            // getNowPlayingText, and with nothing at all it names the app.
            if ((audioService != null) && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if ((title != null) && (title.length() > 0) &&
                       ! title.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, title);
               }

               AudioItem currentItem = audioService.getCurrentItem();
               if ((currentItem != null) && currentItem.hasShareableUri()) {
                  if (shareText.length() > 0) {
                     shareText += " ";
                  }
                  shareText += currentItem.uri;
               }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               shareText = getNowPlayingText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
               shareText = getString(R.string.listening_to, AppTheme.getAppName(this, activityIndex));
            }

            Intent shareInt = new Intent(Intent.ACTION_SEND);
            shareInt.setType("text/plain");
            shareInt.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareInt);

            handled = true;
            break;
         }

         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         }

         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }

         // Stop is reported as handled even without a service.
         case R.id.stop: {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null,
                       this, audioService.getClass()));
            }
            handled = true;
            break;
         }

         default:
            handled = false;
            break;
      }

      return (handled || super.onOptionsItemSelected(item));
   }

   /**
    * Saves the scroll row on every pause so restoreListPosition can use it.
    */
   @Override
   public void onPause() {
      super.onPause();

      saveListState();
      configChanging = false;
   }

   /**
    * Runs before each showing. For the info dialog it fills the title and five optional sections;
    * for the progress dialog it starts the lookup for pendingTrackItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == ALBUM_INFO_DIALOG) {
         // Nothing is filled unless the info is meant to show and the view exists.
         if (! showingTrackInfo || (trackInfoView == null)) {
            return;
         }

         TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
         if (titleText != null) {
            // An empty or null title shows track_has_no_title instead.
            titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
         }

         View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
              artistLine = trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

         // The artist, album, year, stream and description sections each show their heading, line
         // and text only for non-empty text, and are hidden otherwise.
         if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
               artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
               artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
               artistText.setText(trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         } else {
            if (artistHeading != null) {
               artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
               artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
               artistText.setVisibility(View.GONE);
            }
         }

         View albumHeading = trackInfoView.findViewById(R.id.album_heading),
              albumLine = trackInfoView.findViewById(R.id.album_line);
         TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

         if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
               albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
               albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
               albumText.setText(trackInfoAlbum);
               albumText.setVisibility(View.VISIBLE);
            }
         } else {
            if (albumHeading != null) {
               albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
               albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
               albumText.setVisibility(View.GONE);
            }
         }

         View yearHeading = trackInfoView.findViewById(R.id.year_heading),
              yearLine = trackInfoView.findViewById(R.id.year_line);
         TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

         if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
               yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
               yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
               yearText.setText(trackInfoYear);
               yearText.setVisibility(View.VISIBLE);
            }
         } else {
            if (yearHeading != null) {
               yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
               yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
               yearText.setVisibility(View.GONE);
            }
         }

         View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
              shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
         TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

         if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
               shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
               shoutcastText.setText(trackInfoShoutcast);
               shoutcastText.setVisibility(View.VISIBLE);
            }
         } else {
            if (shoutcastHeading != null) {
               shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
               shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
               shoutcastText.setVisibility(View.GONE);
            }
         }

         View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
              descriptionLine = trackInfoView.findViewById(R.id.description_line);
         TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

         if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
               descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
               descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
               descriptionText.setText(trackInfoDescription);
               descriptionText.setVisibility(View.VISIBLE);

               // The scroll is restored in a posted task, so it runs after the new text has been
               // laid out.
               final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         } else {
            if (descriptionHeading != null) {
               descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
               descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
               descriptionText.setVisibility(View.GONE);
            }
         }

      } else if (id == PROGRESS_DIALOG) {
         final AudioItem item = pendingTrackItem;
         if (item != null) {
            // Live streams use RemoteInfoTask unless the uri equals lastBadHtml; in that case
            // empty info is shown at once, without a request.
            if (item.type.isLive()) {
               if (isNewLastBadHtml(item.uri)) {
                  pendingTrackItem = item;
                  RemoteInfoTask remoteTask = new RemoteInfoTask(new TrackInfoTask.Callback() {
                     @Override
                     public void onTrackInfoReady(TrackInfo info) {
                        showTrackInfo(item, info);
                     }
                  });
                  trackInfoTask = remoteTask;
                  remoteTask.execute(new String[]{item.uri});
                  return;
               }
               showTrackInfo(item, TrackInfo.empty());
               return;
            }

            pendingTrackItem = item;
            // Result for non-live tracks: the metadata title if it is non-empty, otherwise the
            // item's; album, artist and year come from the metadata, with no stream text.
            InfoCallback metadataListener = new InfoCallback() {
               @Override
               public void onTrackDetails(TrackDetails metadata) {
                  pendingTrackItem = null;
                  trackInfoTask = null;
                  removeDialog(PROGRESS_DIALOG);

                  trackInfoTitle = ((metadata.title != null) && (metadata.title.length() > 0)) ?
                          metadata.title : item.title;
                  trackInfoAlbum = metadata.album;
                  trackInfoArtist = metadata.artist;
                  trackInfoYear = metadata.year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(ALBUM_INFO_DIALOG);
               }
            };

            // Assets are opened by path, with a non-empty playlist folder as prefix: folder music
            // and uri a.mp3 give music/a.mp3.
            if (item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
               trackInfoTask = assetTask;
               try {
                  String fileName = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  String assetPath = ((folder != null) && ! "".equals(folder)) ?
                          (folder + "/" + fileName) : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                  return;
               } catch (IOException ex) {
                  // If the asset cannot be opened, the lookup ends and empty info is shown.
                  ex.printStackTrace();
                  trackInfoTask = null;
                  pendingTrackItem = null;

                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           removeDialog(PROGRESS_DIALOG);
                           showTrackInfo(item, TrackInfo.empty());
                        }
                     });
                  }
                  return;
               }
            }

            // Other items are read from their uri by UrlInfoTask.
            UrlInfoTask urlTask = new UrlInfoTask(metadataListener);
            trackInfoTask = urlTask;
            urlTask.execute(new String[]{item.uri});
            return;
         }

         // With no pending item, as after a cancel, the spinner is simply removed.
         if (handler != null) {
            handler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(PROGRESS_DIALOG);
               }
            });
         }
      }
   }

   /**
    * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
    * other than ONE_TRACK or ALL_TRACKS checks the off entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
      if (shuffleMode != null) {
         SubMenu subMenu = shuffleMode.getSubMenu();
         if (subMenu != null) {
            MenuItem shuffleModeItem = subMenu.findItem(
                    (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleModeItem != null) {
               shuffleModeItem.setChecked(true);
            }
         }
      }

      MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
      if (repeatMode != null) {
         SubMenu subMenu = repeatMode.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getCurrentRepeatMode();
            int itemId = R.id.repeat_mode_off;

            switch (mode) {
               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }

            MenuItem repeatModeItem = subMenu.findItem(itemId);
            if (repeatModeItem != null) {
               repeatModeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * A grant applies to the stored track position. An empty result array, as for an interrupted
    * request, sets nothing, and the pending values are cleared after any result.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case REQUEST_PERMISSION_SET_RINGTONE:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setSoundForTrack(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case REQUEST_PERMISSION_SET_NOTIFICATION:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setSoundForTrack(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case REQUEST_PERMISSION_SET_ALARM:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setSoundForTrack(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Clear the pending request.
      pendingPermissionRequest = -1;
      pendingPermissionType = -1;
   }

   /**
    * For expandable lists, acts on the manager's status: EXPANDED rebuilds the list, SAVED reloads
    * it with the 24-hour age, and other statuses leave it alone.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (expandablePlaylist) {
         AdManager.refresh();
         PlaylistStatus status = Audio50715_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylistService(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Flags a configuration change; onPause clears the flag.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the info dialog state, the refresh flags and the title. The scroll offset is written
    * only while the dialog is showing and its view exists, so otherwise onCreate reads 0.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      if (pendingTrackItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

      if (showingTrackInfo && (trackInfoView != null)) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", expandablePlaylist);
      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   public void onStart() {
      super.onStart();

      // The play mode is read again on every start.
      playerType = PodcastPreferences.getPlayMode(this);

      // Bind to the service.
      if ((! serviceBound) && ! bindPending) {
         bindPending = true;
         Intent intent = new Intent("syvito.swahiliradio.audio.action.START", null,
                                    this, AudioService.class);
         // Binds with the START action so the service is created if needed; the connection
         // callback then reconciles the playlists.
         intent.putExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      // Register our audio service receiver.
      if (audioServiceReceiver == null) {
         // State, now-playing text, position, track and error broadcasts all reach
         // AudioServiceReceiver through the local broadcast manager.
         IntentFilter mediaStateFilter =
                 new IntentFilter("syvito.swahiliradio.broadcast.STATE_CHANGED");
         mediaStateFilter.addAction("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         mediaStateFilter.addAction("syvito.swahiliradio.broadcast.POSITION_CHANGED");
         mediaStateFilter.addAction("syvito.swahiliradio.broadcast.TRACK_CHANGED");
         mediaStateFilter.addAction("syvito.swahiliradio.broadcast.ERROR");
         mediaStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, mediaStateFilter);
         }
      }

      // Register our ringtone receiver.
      if (setRingtoneReceiver == null) {
         // Results from SetRingtoneService.
         IntentFilter ringtoneFilter =
                 new IntentFilter("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("syvito.swahiliradio.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
         }
      }

      // Register our playlist manager receiver.
      if (playlistManagerReceiver == null) {
         // Loaded, not loaded, saved, expanded and error results from the playlist manager.
         IntentFilter playlistFilter = new IntentFilter(
                 "syvito.swahiliradio.Audio50715.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("syvito.swahiliradio.Audio50715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("syvito.swahiliradio.Audio50715.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("syvito.swahiliradio.Audio50715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("syvito.swahiliradio.Audio50715.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
         }
      }

      // The service may not be connected yet, so this can show the stopped state until
      // onServiceConnected runs it again.
      updateProgressUi();
   }

   /**
    * Undoes onStart. It saves an expandable list unless the manager is loading or expanding,
    * cancels the cache task, unbinds, unregisters the three receivers, drops the cached views and
    * stops the refresh spinner. Setting the receivers to null lets onStart register them again.
    */
   @Override
   public void onStop() {
      super.onStop();

      if (expandablePlaylist && ! Audio50715_PlaylistManager.isLoadingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindPending = false;
      }

      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;
      stopRefreshAnimation();
   }

   /**
    * Paints the control strip with the toolbar swatch color when one is given (-1 means none). It
    * then tints the controls from the text color, and a -1 there makes applyColorTheme derive the
    * color from the theme.
    */
   @Override
   protected void onToolbarSwatchReady(int color, int textColor) {
      if (color != -1) {
         toolbarColor = color;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      applyColorTheme(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Neither result needs any handling here.
         if ("syvito.swahiliradio.SetRingtoneService.RINGTONE_SET".equals(action)) {

         } else if ("syvito.swahiliradio.SetRingtoneService.ERROR".equals(action)) {

         }
      }
   }

   /**
    * Applies the playlist manager's results to this screen.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("syvito.swahiliradio.Audio50715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Decided before the swap: the service takes the new list afterwards only if it exists
            // and either holds no list or holds one matching the old list.
            boolean playNewPlaylist = true;
            if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                     ! audioService.getPlaylist().matches(playlist))) {
               playNewPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
            Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
            Playlist newPlaylist = Audio50715_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
               // The new list takes the saved modes, is synced to the service, shown and saved
               // back; the progress display and the blink then follow the service.
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateModeIndicators();
               savePlaylist();

               if (playNewPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateProgressUi();

               if ((audioService != null) && isPlayingCurrentPlaylist() &&
                       (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                  startTimeBlink();
               }
            }
            return;
         }

         if ("syvito.swahiliradio.Audio50715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list exists, so the list is built from the resource arrays.
            expandPlaylist();
            return;
         }

         if ("syvito.swahiliradio.Audio50715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Same handover as for PLAYLIST_LOADED, except that the list is not saved here, and
            // the spinner stops even when no playlist came back.
            boolean playNewPlaylist = true;
            if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) &&
                     ! audioService.getPlaylist().matches(playlist))) {
               playNewPlaylist = false;
            }

            Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
            Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
            Playlist newPlaylist = Audio50715_PlaylistManager.getCurrentPlaylist();

            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistView();
               updateModeIndicators();

               if (playNewPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            stopRefreshAnimation();
            return;
         }

         // Only an ERROR broadcast whose status is ERROR_EXPANDING stops the spinner;
         // PLAYLIST_SAVED needs no action.
         if (! "syvito.swahiliradio.Audio50715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                 && "syvito.swahiliradio.Audio50715.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("syvito.swahiliradio.PlaylistManager.extra.STATUS");

            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Mirrors the service's broadcasts in the controls, but only while the service holds this
    * screen's list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Since we can get other services' broadcast actions here, make sure
         // it's our playlist we're dealing with before processing the intent.
         if (! isPlayingCurrentPlaylist()) {
            return;
         }

         if ("syvito.swahiliradio.broadcast.STATE_CHANGED".equals(action)) {
            String extra = intent.getStringExtra("syvito.swahiliradio.extra.STATE");
            intent.getIntExtra("syvito.swahiliradio.extra.PLAYER_TYPE", 0);

            // Preparing shows pause, the title and a zeroed position. Stopped resets everything
            // and blanks any title other than no_track. Playing refreshes the progress display,
            // which restarts the loop. Paused shows play and blinks the time.
            switch (AudioService.PlaybackState.valueOf(extra)) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitleText(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               case Stopped:
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                     setTrackTitleText("");
                  }
                  break;

               case Playing:
                  updateProgressUi();
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  startTimeBlink();
                  break;

               default:
                  break;
            }

            // Every state change redraws the rows.
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
               listAdapter.notifyDataSetChanged();
            }
            return;
         }

         if ("syvito.swahiliradio.broadcast.POSITION_CHANGED".equals(action)) {
            // A seek position from the service moves the bar and the label.
            if (seekBar != null) {
               int position = intent.getIntExtra("syvito.swahiliradio.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            return;
         }

         if ("syvito.swahiliradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty text shows no_track. Non-empty text is blanked when the service is stopped and
            // a title other than no_track is showing.
            String nowPlayingText = intent.getStringExtra("syvito.swahiliradio.extra.NOW_PLAYING_TEXT");
            if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
               if ((audioService != null)
                       && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                       && (statusText != null)
                       && ! statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            } else {
               nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitleText(nowPlayingText);
            return;
         }

         // TRACK_CHANGED needs no action here; an ERROR carrying a message shows it in the title
         // slot.
         if (! "syvito.swahiliradio.broadcast.TRACK_CHANGED".equals(action)
                 && "syvito.swahiliradio.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("syvito.swahiliradio.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitleText(errorMessage);
            }
         }
      }
   }

   // Brings the cache state of every playlist track in line with the files
   // on disk and with what the audio service is currently doing.
   final class CacheSyncTask extends AsyncTask {
      /**
       * The activity whose fields the task reads and updates.
       */
      Audio50715 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         // Runs on a background thread, reading the activity's list and services, and returns
         // whether any cache entry changed.
         Playlist currentPlaylist = activity.playlist;
         boolean dataChanged = false;

         if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
            // Two rules come from NetworkPolicy: whether cached files count at all, and whether
            // queued downloads may start.
            boolean mobileAllowed = NetworkPolicy.isCacheAllowed();
            boolean wifiConnected = NetworkPolicy.isDownloadAllowed();

            if (activity.audioService != null) {
               boolean sameAsServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               // When the service is playing another list, an empty item stands in as the current
               // one, and each row is compared against it.
               AudioItem current = sameAsServicePlaylist ?
                       activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               dataChanged = false;

               for (int i = 0; (i < count) && ! isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }

                  String uri = item.uri;
                  boolean selected = item.isSameAs(current);

                  if (activity.audioCacheService.hasItem(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                     // A downloaded item is marked not downloaded unless the cache is allowed and
                     // its file exists.
                     if (cacheItem.downloaded) {
                        // An entry flagged downloaded whose file is missing, or whose caching is
                        // not allowed, is set to not downloaded. An entry in DOWNLOADED state but
                        // not flagged becomes downloaded if its file exists, and otherwise goes to
                        // NONE.
                        if (! (mobileAllowed && activity.isCachedFileAvailable(cacheItem.fileName))) {
                           activity.audioCacheService.setItemDownloaded(uri, false);
                           dataChanged = true;
                        }
                     } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (mobileAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                           activity.audioCacheService.setItemDownloaded(uri, true);
                        } else {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        dataChanged = true;
                     }

                     CacheItem.CacheState status = cacheItem.state;
                     // Queued downloads start only when downloads are allowed, and only for
                     // downloadable, non-live tracks.
                     if (wifiConnected && (status == CacheItem.CacheState.QUEUED)) {
                        if (item.isDownloadable() && ! item.type.isLive()) {
                           activity.audioCacheService.downloadFile(item.uri, false);
                        }
                     } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                             && (! sameAsServicePlaylist || ! selected)) {
                        // A PLAYING or STREAMING state on a row that is not the service's current
                        // track becomes STOPPED.
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                        dataChanged = true;
                     }
                  }

                  // The service's current row gets STREAMING or PLAYING while playing and PAUSED
                  // when paused; in any other state it is left alone.
                  if (sameAsServicePlaylist && selected) {
                     CacheItem.CacheState newState;
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           newState = CacheItem.CacheState.STREAMING;
                        } else {
                           newState = CacheItem.CacheState.PLAYING;
                        }
                     } else {
                        if (! activity.audioService.isPaused()) {
                           continue;
                        }
                        newState = CacheItem.CacheState.PAUSED;
                     }
                     activity.audioCacheService.setItemStatus(uri, newState);
                     dataChanged = true;
                  }
               }

            } else {
               // Without a service, only the downloaded flags are reconciled, by the same rules.
               int count = activity.playlist.size();
               dataChanged = false;

               for (int i = 0; (i < count) && ! isCancelled(); i++) {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null) {
                     continue;
                  }

                  String uri = item.uri;
                  if (activity.audioCacheService.hasItem(uri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                     if (cacheItem.downloaded) {
                        if (mobileAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                           continue;
                        }
                        activity.audioCacheService.setItemDownloaded(uri, false);
                     } else {
                        if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                           continue;
                        }
                        if (mobileAllowed && activity.isCachedFileAvailable(cacheItem.fileName)) {
                           activity.audioCacheService.setItemDownloaded(uri, true);
                        } else {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                     }
                     dataChanged = true;
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
         }

         return dataChanged;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Redraws the rows when the run changed something and was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean dataChanged = (Boolean)result;

         if (! isCancelled() && dataChanged && (activity.recyclerView != null)) {
            RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
            if (listAdapter != null) {
               listAdapter.notifyDataSetChanged();
            }
         }
      }
   }
}
