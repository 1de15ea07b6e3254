package com.bradator.bharatanenenunewsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm. It copies the track (bundled,
 * or remote by URL) into the matching public folder of external storage, registers the copy with
 * MediaStore as that kind of sound and sets it as the default. It broadcasts RINGTONE_SET, or
 * ERROR when it cannot, such as for a live stream.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.bradator.bharatanenenunewsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Uri sound = null;
        if (item != null && !item.trackType.isLive()
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                sound = register(copy(item, folder, type), item, type);
            } catch (IOException | RuntimeException e) {
                // MediaStore refuses with a SecurityException or IllegalArgumentException.
                e.printStackTrace();
            }
        }
        if (sound != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }
        Intent broadcast = new Intent(PREFIX + (sound != null ? "RINGTONE_SET" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File target = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));
        try (InputStream in = Streams.open(this, folder, item.uri, !item.isAsset()); OutputStream out = new FileOutputStream(target)) {
            out.write(Streams.readAll(in));
        }
        return target;
    }

    /** The copy's MediaStore entry, marked as the one kind of sound; a stale entry for the path is replaced. */
    private Uri register(File file, AudioItem item, int type) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
        return resolver.insert(table, values);
    }
}
