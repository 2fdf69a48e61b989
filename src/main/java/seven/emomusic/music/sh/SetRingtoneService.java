package seven.emomusic.music.sh;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track (an asset
 * of the playlist's asset folder, or a file) is copied into the shared Ringtones, Notifications
 * or Alarms folder through the MediaStore and set with RingtoneManager, on a thread of its own.
 * The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends Service {

    /** Extra: the AudioItem to set */
    static final String EXTRA_AUDIO_ITEM = "seven.emomusic.music.sh.SetRingtoneService.AUDIO_ITEM";

    /** Extra: the playlist's asset folder, for an asset item */
    static final String EXTRA_AUDIO_FOLDER = "seven.emomusic.music.sh.SetRingtoneService.AUDIO_FOLDER";

    /** Extra: the RingtoneManager type (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM) */
    static final String EXTRA_RINGTONE_TYPE = "seven.emomusic.music.sh.SetRingtoneService.RINGTONE_TYPE";

    /** Broadcast when the sound was set */
    static final String ACTION_RINGTONE_SET = "seven.emomusic.music.sh.SetRingtoneService.RINGTONE_SET";

    /** Broadcast when the sound could not be set */
    static final String ACTION_ERROR = "seven.emomusic.music.sh.SetRingtoneService.ERROR";

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        new Thread() {
            @Override
            public void run() {
                Intent result = new Intent(setSound(item, folder, type) ? ACTION_RINGTONE_SET : ACTION_ERROR);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.setPackage(getPackageName());
                sendBroadcast(result);
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    /**
     * Copies the track into the shared folder of its type, adds it to the MediaStore and makes it
     * the default sound of that type. From Android 10 the MediaStore writes the shared folder
     * itself (RELATIVE_PATH); before that the file is written in
     * getExternalStoragePublicDirectory and registered by its path.
     *
     * @param item The track
     * @param folder The playlist's asset folder
     * @param type The RingtoneManager type
     * @return Whether the sound was set
     */
    private boolean setSound(final AudioItem item, final String folder, final int type) {
        String dirName = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            dirName = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            dirName = Environment.DIRECTORY_ALARMS;
        }
        String uri = item.getUri();
        String path = uri;
        if (item.isAsset() && folder != null && folder.length() > 0) {
            path = folder + "/" + uri;
        }
        String name = new File(uri).getName();

        /* A sound of the type only */
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        try (InputStream in = item.isAsset() ? getAssets().open(path) : new FileInputStream(path)) {
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null) {
                    return false;
                }
                try (OutputStream out = resolver.openOutputStream(soundUri)) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (soundUri == null) {
                    return false;
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            return true;
        } catch (IOException | RuntimeException ex) {
            // A missing source, no room or no permission to write the shared folder or the
            // settings.
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Copies a stream to another.
     *
     * @param in The source
     * @param out The destination
     * @throws IOException When either fails
     */
    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }
}
