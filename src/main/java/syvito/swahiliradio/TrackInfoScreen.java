/*
 * Collects the outcome of a track lookup and shows it in an info dialog. showTrackInfo ends the
 * lookup on the calling thread, then posts the rest to the main thread: it drops the progress
 * dialog, fills the fields, resets the scroll offset and shows dialog 2. onPrepareDialog copies
 * those fields into the inflated view each time dialog 2 is shown. The showingTrackInfo flag links
 * the two: it is set just before showDialog, cleared by OK or cancel, and the view is filled only
 * while it is true. Cancelling progress dialog 3 cancels infoTask and clears the lookup state.
 */
package syvito.swahiliradio;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The track-info part of a station screen, for the stations whose screen class the app lacks
 * (Audio116543, Audio502154, Audio55625): the info fields, the steps that show, clear, refresh and
 * prepare them, the progress dialog (3) and the info dialog (2), as the other station screens have
 * them.
 */
public class TrackInfoScreen extends AppCompatActivity
{
    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog switches on them, so the two
     * values must differ.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    String lastBadHtml;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the view only
     * while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup, or null when none; the progress dialog's cancel stops it.
     */
    TrackInfoTask infoTask;
    AudioItem pendingTrackItem;
    /**
     * Offset the info dialog scrolls to after filling; refreshTrackInfoFields sets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated when dialog 2 is first created; while it is null, onPrepareDialog does nothing.
     */
    private View trackInfoView;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * posted runnables run on the main thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Shows a lookup's result: the station's status, listeners and bitrate for a live stream, or
     * the track's own title and description when nothing was found.
     */
    static void showTrackInfo(final TrackInfoScreen owner, final AudioItem item, final TrackInfo info)
    {
        // Runs before the post, on the caller's thread, so a progress cancel that comes afterwards
        // finds infoTask already null.
        clearTrackInfoState(owner);
        // The dialog work is posted because the result may be delivered off the main thread.
        owner.mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // removeDialog discards the progress dialog, so the next lookup creates a new one
                // instead of reusing this one.
                owner.removeDialog(DIALOG_GET_TRACK_INFO);
                String extra = "";
                owner.trackInfoTitle = item.title;
                // The comparison is by reference: the shared empty marker that readTags returns
                // counts as no info, just like null.
                if (info != null && info != TrackInfo.empty())
                {
                    String lineSeparator = System.getProperty("line.separator");
                    // With a song title, the title becomes the item title, a blank line and then
                    // the song, e.g. "Station", "", "Song" on three lines.
                    if (info.getSongTitle().length() > 0) owner.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    // Five lines joined by the platform separator; any non-zero online value picks
                    // the online status text.
                    extra = owner.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator + owner.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineSeparator + owner.getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineSeparator + owner.getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineSeparator + owner.getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Without info, extra stays "", so onPrepareDialog hides the whole shoutcast
                // section.
                owner.trackInfoShoutcast = extra;
                // Artist, album and year are blanked so values from an earlier track are not shown
                // and their rows are hidden.
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoDescription = item.description;
                refreshTrackInfoFields(owner);
                // Set before showDialog because showDialog calls onPrepareDialog, which skips
                // filling while the flag is false.
                owner.showingTrackInfo = true;
                owner.showDialog(DIALOG_SHOW_TRACK_INFO);
            }
        });
    }

    /** Ends the lookup once its result is in. */
    static void clearTrackInfoState(TrackInfoScreen owner)
    {
        owner.infoTask = null;
        owner.pendingTrackItem = null;
    }

    /** The info dialog shows new fields from their top. */
    static void refreshTrackInfoFields(TrackInfoScreen owner)
    {
        owner.trackInfoScrollY = 0;
    }

    /** The menu is rebuilt for the info now shown. */
    static void prepareTrackInfoDialog(TrackInfoScreen owner)
    {
        owner.invalidateOptionsMenu();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it; it is created once and reused
                // until the dialog is removed.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so a later showDialog fills the view
                        // only after a new result.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // cancel(true) may interrupt the worker; the state is then cleared and the
                        // dialog removed, so the next request builds a new progress dialog.
                        if (infoTask != null) infoTask.cancel(true);
                        clearTrackInfoState(TrackInfoScreen.this);
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills the info dialog: the title, then each field with its heading and rule, hidden when
     * empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Returns early for the progress dialog, when no result is pending, or before the view
        // exists.
        if (id != DIALOG_SHOW_TRACK_INFO || !showingTrackInfo || trackInfoView == null) return;
        ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        // values and views are parallel by index; each row lists a heading, a rule line and a text
        // view, with the text id at index 2.
        String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        int[][] views = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text},
        };
        for (int i = 0; i < values.length; i++)
        {
            // A null or empty value hides all three views of its row; the text is still set, to
            // nothing.
            int visibility = (values[i] != null && values[i].length() > 0 ? View.VISIBLE : View.GONE);
            for (int viewId : views[i]) trackInfoView.findViewById(viewId).setVisibility(visibility);
            ((TextView)trackInfoView.findViewById(views[i][2])).setText(values[i]);
        }
        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        // The scroll is posted so that it runs after the view has been laid out with the new text.
        scroller.post(new Runnable()
        {
            @Override
            public void run()
            {
                scroller.scrollTo(0, trackInfoScrollY);
            }
        });
    }
}
