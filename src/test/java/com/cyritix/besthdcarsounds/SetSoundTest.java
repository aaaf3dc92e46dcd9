/*
 * Drives each context-menu action that sets a sound or shares a track, from the screen through
 * SetRingtoneService to a fake media store. setUp marks external storage mounted, sets a GSM phone
 * type and installs MediaProvider under the media store authority. Each test starts a screen with
 * start, picks a menu entry with pick and then checks the result. The service's answers reach the
 * shared broadcasts list through the local receiver that start registers. assertDefault reads the
 * first answer, compares the default sound's bytes with the asset and checks the inserted row's
 * columns.
 */
package com.cyritix.besthdcarsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Setting a track as ringtone, notification or alarm sound, and sharing it, from a screen's
 * context menu: the screen's permission flow, SetRingtoneService and the device's media store.
 */
@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    /**
     * Action of the service's success answer; assertDefault requires it to be the first broadcast
     * received, while start's filter also takes BROADCAST_ERROR so failures land in the same list.
     */
    private static final String SET = SetRingtoneService.BROADCAST_RINGTONE_SET;

    private Application app;
    /**
     * Created per test and closed in tearDown; the tests poll conditions with its await and call
     * deliver before checking that nothing happened.
     */
    private AndroidHost host;
    /**
     * Fake store installed in setUp; assertions read its rows list directly to see what the
     * service inserted or deleted.
     */
    private MediaProvider media;
    /**
     * Every intent the local receiver got, in arrival order, so index 0 is the service's first
     * answer; it is never cleared within a test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Registered under MediaStore.AUTHORITY so content resolver calls on media store URIs
        // reach this provider, including the reads that assertDefault makes through the default
        // ringtone URI.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds the screen through setup, waits until its list holds at least two rows, then
     * registers the answer receiver and returns the activity.
     */
    private Activity start(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // pick reads row index 1, so at least two rows must be laid out before a test continues.
        assertTrue(host.await(() -> list.getChildCount() > 1));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(SET) {{
            addAction(SetRingtoneService.BROADCAST_ERROR);
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
        return activity;
    }

    /** Long-presses the track's row and picks the entry of the group from the menu it shows. */
    private static void pick(Activity activity, int track, int group) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(track).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        // The group number indexes this table: 1 ringtone, 2 notification, 3 alarm, 4 Share.
        String[] labels = {"", "ringtone", "notification", "alarm", "Share"};
        for (int i = 0; i < list.getCount(); i++) {
            // Matching by substring finds "Set as notification sound" through "notification"; the
            // first entry that matches wins.
            if (String.valueOf(list.getItemAtPosition(i)).contains(labels[group])) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no menu entry for group " + group);
    }

    /**
     * Copies chunks of up to 8192 bytes until read returns -1; closing the stream is left to the
     * caller's try-with-resources.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Awaits the service's answer, then the default of the type must be the track's sound, filed as that kind. */
    private void assertDefault(int type, String asset, String folder, String kind) throws IOException {
        // Only the first answer is checked, so an error arriving after a success would not fail
        // here.
        assertTrue(host.await(() -> !broadcasts.isEmpty()));
        assertEquals(SET, broadcasts.get(0).getAction());
        // The default points at the row the service inserted, so opening it goes through
        // MediaProvider.openFile.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream in = app.getContentResolver().openInputStream(uri);
             InputStream expected = app.getAssets().open(asset)) {
            // Byte-for-byte equality with the packaged asset shows that the whole sound was
            // copied.
            assertArrayEquals(readAll(expected), readAll(in));
        }
        // MediaProvider hands out ids as list position plus one, so a URI ending in /1 is
        // rows.get(0).
        ContentValues row = media.rows.get((int) ContentUris.parseId(uri) - 1);
        // The relative path must be the standard directory name followed by a slash, for example
        // the alarms folder plus "/".
        assertEquals(folder + "/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // kind names the IS_RINGTONE, IS_NOTIFICATION or IS_ALARM column; if the column is
        // missing, getAsBoolean gives null, which throws on unboxing instead of failing the
        // assertion.
        assertTrue(row.getAsBoolean(kind));
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid; MODE_ERRORED plays a refused grant.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Confirms the screen's dialog asking for the write-settings grant; the settings screen opens. */
    private static void openWriteSettings(Activity activity) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the start of the settings screen is recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The intent must carry a package: URI for this app, so the settings screen opens on it.
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // The screen must start the settings screen with request code 50; receiveResult hands the
        // result back to the activity for that same intent.
        assertEquals(50, settings.requestCode);
        // RESULT_OK is sent whatever the user chose; the app op set beforehand decides whether the
        // grant exists.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    }

    /** Answers the storage permission request that the screen made. */
    private static void answerStorage(Activity activity, int result) {
        // Fails with a NullPointerException if the screen made no request at all.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Answers through the activity's own callback with the screen's request code, as the
        // system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    @Test
    public void ringtoneFromEngineScreen() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Second row, group 1: its track must become the ringtone, which assertDefault checks
        // against engine_idle.wav.
        pick(start(Audio40018.class), 1, 1);
        assertDefault(RingtoneManager.TYPE_RINGTONE, "engine_idle.wav", Environment.DIRECTORY_RINGTONES,
                      MediaStore.Audio.Media.IS_RINGTONE);
    }

    @Test
    public void notificationFromCarScreen() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Second row, group 2: car_door.wav must become the notification sound.
        pick(start(Audio39635.class), 1, 2);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "car_door.wav", Environment.DIRECTORY_NOTIFICATIONS,
                      MediaStore.Audio.Media.IS_NOTIFICATION);
    }

    /** A new user grants the settings write, then storage, when the screen asks. */
    @Test
    public void alarmAfterNewUserGrantsSettingsAndStorage() throws IOException {
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = start(Audio40018.class);
        // With both grants refused, choosing the alarm entry makes the screen ask for the settings
        // grant first.
        pick(activity, 0, 3);
        // Turned on before the settings screen returns, so the screen finds the grant when the
        // result comes back.
        allowWriteSettings(true);
        openWriteSettings(activity);
        // Granted before the answer is delivered, so a later check of the permission agrees with
        // the answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStorage(activity, PackageManager.PERMISSION_GRANTED);
        assertDefault(RingtoneManager.TYPE_ALARM, "engine_start.wav", Environment.DIRECTORY_ALARMS,
                      MediaStore.Audio.Media.IS_ALARM);
    }

    /** Settings write refused on the settings screen, then storage refused: nothing is started or written. */
    @Test
    public void refusedPermissionsWriteNothing() {
        allowWriteSettings(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = start(Audio39635.class);
        pick(activity, 0, 3);
        // The settings result comes back while the app op is still refused.
        openWriteSettings(activity);
        // Without the settings grant, the screen must not go on to ask for storage.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        allowWriteSettings(true);
        // A second pick, with settings now allowed, reaches the storage request.
        pick(activity, 0, 3);
        answerStorage(activity, PackageManager.PERMISSION_DENIED);
        // Lets pending work run, so anything started after the refusal would be recorded before
        // the checks below.
        host.deliver();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = start(Audio40018.class);
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(1).trackType = AudioItem.TrackType.STREAM;
        pick(activity, 1, 2);
        // The message ends with the text of the notification_sound string resource.
        assertEquals("A live stream cannot be set as your " + app.getString(R.string.notification_sound),
                     ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(media.rows.isEmpty());
    }

    /** A track whose sound cannot be read: ERROR with a message, and neither a default nor a media entry is left. */
    @Test
    public void unreadableTrackAnswersErrorAndLeavesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = start(Audio40018.class);
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(0).url = "missing.wav";
        pick(activity, 0, 2);
        assertTrue(host.await(() -> !broadcasts.isEmpty()));
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // delete leaves null in a row's slot, so all slots being null covers both cases: no
        // insert, and an insert that was later removed.
        assertTrue(media.rows.stream().allMatch(Objects::isNull));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void shareSendsListeningToText() {
        // Each pair is a screen class and the title of its second row, which the shared text must
        // name.
        Object[][] screens = {{Audio39635.class, "Car Door (330 Hz tone)"}, {Audio40018.class, "Engine Idle (110 Hz tone)"}};
        for (Object[] screen : screens) {
            Activity activity = start((Class<? extends Activity>) screen[0]);
            pick(activity, 1, 4);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("text/plain", sent.getType());
            assertEquals("Listening to " + screen[1], sent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /** The device's media store as far as the app uses it: rows, each with a file for its sound. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows in insert order; a row's id is its index plus one, and delete leaves a null in its
         * slot so later ids keep pointing at the same rows.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Keeps the values object as given; tests read it back through rows.
            rows.add(values);
            // After the first insert the list size is 1, so the returned URI ends in /1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Answers the MIME type stored with the row; a deleted row's null slot throws here.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each row's file lives in the app's private "media" directory, named by the URI's
            // last segment, so row 1 uses media/1; a write mode such as "w" creates the file.
            File file = new File(getContext().getDir("media", 0), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // No queries are answered; callers get null.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates are ignored and report zero rows changed.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nulls the slot instead of removing it, so later rows keep valid ids.
            rows.set((int) ContentUris.parseId(uri) - 1, null);
            return 1;
        }
    }
}
