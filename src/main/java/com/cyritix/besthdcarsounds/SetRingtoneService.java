/*
 * Handles each request on the IntentService's worker thread, one after another: onHandleIntent
 * reads the extras, picks the shared folder and media-store flags for the sound type, then writes
 * the sound by one of two paths depending on the Android version. From Android Q on, insert makes
 * the media-store row first and copy writes through it. Before Q, copy writes a plain file and
 * insert then registers it. Either way the new row becomes the default for the type, and exactly
 * one result broadcast is sent, built before the work and swapped for the error intent if anything
 * throws.
 */
package com.cyritix.besthdcarsounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies its sound into
 * the shared storage folder for that kind of sound, adds it to the media store as that kind and
 * makes it the default. Answers with the RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.cyritix.besthdcarsounds.SetRingtoneService.";

    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the request sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            // Any type other than alarm or notification falls through to the ringtones folder; for
            // example TYPE_ALARM gives DIRECTORY_ALARMS.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Only the last path segment is kept, so a url ending in "sounds/horn.MP3" gives the
            // file name "horn.MP3".
            String name = new File(item.url).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The text after the last dot, lowercased ("horn.MP3" gives "mp3"), picks the MIME
            // type. With no dot, lastIndexOf gives -1 and the whole lowercased name is looked up;
            // an unknown extension stores a null type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
            // Only the flag for the requested type is set, and IS_MUSIC is cleared, so the media
            // store lists the sound as that kind.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            ContentResolver resolver = getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            // From Q on, the row must exist first, because the stream is opened on the Uri the
            // insert returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder; the sound is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The media store places the file in the shared folder by this relative path, for
                // example "Ringtones/".
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = insert(resolver, contentUri, values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(item, folder, out);
                } catch (IOException | RuntimeException e) {
                    // A sound that could not be written is not left in the media store.
                    resolver.delete(uri, null, null);
                    // Rethrown so the outer catch sends the error broadcast.
                    throw e;
                }
            } else {
                // Before Q, the file is written directly into the public folder and the row is
                // added only after the copy has succeeded.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                // The folder is created when missing; failing that ends the request through the
                // error path.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(item, folder, out);
                } catch (IOException | RuntimeException e) {
                    // A partly written file is removed before the error is passed on.
                    file.delete();
                    throw e;
                }
                // An earlier entry for the same file is replaced.
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                                new String[] { file.getAbsolutePath() });
                // DATA ties the new row to the file just written, the same path the delete above
                // matched.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = insert(resolver, contentUri, values);
            }

            // The row's Uri from either branch becomes the default for the type; a
            // RuntimeException here also ends in the error broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
            // The success intent is replaced, not added to, so the caller hears exactly one
            // answer.
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // Receivers whose filters include CATEGORY_DEFAULT still match, because an intent's
        // categories must all be in the filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A null Uri from the resolver becomes an IOException, so it takes the same error path as a
     * failed write.
     */
    private static Uri insert(ContentResolver resolver, Uri contentUri, ContentValues values) throws IOException {
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + values);
        }
        return uri;
    }

    /** An asset is read from the playlist's folder in the assets, any other track from its url. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // The input stream is closed here, while the output stream stays open for the caller's
        // try-with-resources to close.
        try (InputStream in = item.isAsset() ? getAssets().open(AudioService.assetPath(folder, item.url))
                                             : new URL(item.url).openStream()) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the input.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
