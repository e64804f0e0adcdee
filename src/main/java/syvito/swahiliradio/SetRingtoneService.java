/*
 * The IntentService handles one request at a time on its worker thread. It copies the track,
 * inserts a media store row with the flag for the requested type, and sets that row as the default
 * for the type. The outcome is always reported as a local broadcast. Any IOException or
 * RuntimeException from these steps becomes an ERROR broadcast that carries the exception message.
 */
package syvito.swahiliradio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the phone's ringtone, notification or alarm sound (AUDIO_ITEM, its
 * AUDIO_FOLDER in the assets, and the RingtoneManager RINGTONE_TYPE): copies it to the matching
 * public folder, adds it to the media store and makes it the default, then broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "syvito.swahiliradio.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is missing, the request is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try
        {
            File file = copy(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one of the three flags is true for the three known types. Any other type
            // leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null insert result is turned into an IOException, so it takes the same ERROR path
            // as a failed copy.
            if (uri == null) throw new IOException(getString(R.string.unable_to_save_file, file.getName()));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        }
        catch (IOException | RuntimeException e)
        {
            result = new Intent(PREFIX + "ERROR").putExtra("syvito.swahiliradio.extra.ERROR_MESSAGE", e.getMessage());
        }
        // IntentFilter matching needs every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException
    {
        // Alarm goes to the public Alarms folder, notification to Notifications, and any other
        // type to Ringtones.
        String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        // The file name is the last path segment of the uri: "tones/drum.mp3" gives "drum.mp3",
        // and a uri with no slash is used whole. A file with the same name is overwritten.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), item.uri.substring(item.uri.lastIndexOf('/') + 1));
        // The result of mkdirs is not checked. A missing folder shows up as the exception from
        // FileOutputStream.
        target.getParentFile().mkdirs();
        InputStream in;
        // Asset paths are prefixed with the folder when one is given: folder "tones" and uri
        // "drum.mp3" open "tones/drum.mp3".
        if (item.isAsset()) in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        else if (item.isLocal()) in = new FileInputStream(item.uri);
        else in = new URL(item.uri).openStream();
        // The target is opened only after the source has opened, so a missing source leaves no
        // empty file behind.
        OutputStream out = new FileOutputStream(target);
        try
        {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        finally
        {
            in.close();
            out.close();
        }
        return target;
    }
}
