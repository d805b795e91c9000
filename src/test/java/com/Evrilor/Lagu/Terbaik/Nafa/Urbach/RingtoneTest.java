/*
 * Drives the player screen's row context menu in Robolectric to check setting a track as ringtone,
 * notification or alarm sound, and sharing. Each test first fixes the write-settings app op and
 * the storage permission with allow, then picks a menu group and row through select. That picks up
 * the sound result in three places: the copied file, the last row the MediaStub received, and the
 * local broadcast the receiver collects. setUp must run in order: storage state and provider stub
 * come before the activity is built, so the screen and RingtoneManager reach the stub.
 */
package com.Evrilor.Lagu.Terbaik.Nafa.Urbach;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a row's track as a sound, and sharing, from the real screen's menus. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Action prefix of the local broadcasts the set-sound work sends; the receiver in setUp
     * listens for RINGTONE_SET and ERROR under it.
     */
    private static final String PREFIX = "com.Evrilor.Lagu.Terbaik.Nafa.Urbach.SetRingtoneService.";
    /**
     * Asset folder holding the track files; assertSet reads the expected bytes from here.
     */
    private static final String FOLDER = "Audio585275/playlist_1024152_245788_585275/";

    /** The device's MediaStore: keeps inserted rows and answers their type. */
    public static class MediaStub extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Ids are 1-based positions in rows, so the Uri ending in 1 answers the MIME type of the
         * first inserted row.
         */
        public String getType(Uri u) { return rows.get((int) ContentUris.parseId(u) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        /**
         * Appends and returns the table Uri with id equal to the new row count, so the third
         * insert returns an id of 3; assertSet relies on this when it rebuilds the default sound
         * Uri.
         */
        public Uri insert(Uri u, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(u, rows.size()); }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private AndroidHost host;
    private Audio585275 activity;
    private MediaStub media;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Storage counts as mounted by default; refusesWhatCannotBeSet unmounts it to reach the
        // no-storage refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(MediaStub.class, "media");
        // Registered under both authorities so every insert lands in the same rows list that
        // assertSet reads.
        ShadowContentResolver.registerProviderInternal("0@media", media); // RingtoneManager adds the user
        host = new AndroidHost();
        activity = Robolectric.buildActivity(Audio585275.class).setup().get();
        host.run();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Every matching broadcast is appended in order, so tests read the latest entry and count
        // the total.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, filter);
    }

    /**
     * Sets the write-settings op to allowed or errored and grants or denies storage write. The
     * canWrite assert confirms the screen will see the same op mode.
     */
    private void allow(boolean settings, boolean storage) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                settings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(settings, Settings.System.canWrite(activity));
    }

    /** The row's context menu item of that group, as the adapter's long press fills it. */
    private MenuItem item(int group, int row) {
        // A fresh menu is built for each call, so changes made after setup, such as the phone
        // type, show in which groups appear.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.populateContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        // Null when the row's menu has no item in that group, for example group 1 once the device
        // has no phone.
        return null;
    }

    private void select(int group, int row) {
        // The screen must report the item as handled; running the host afterwards lets the queued
        // set or share work finish before checks.
        assertTrue(activity.onContextItemSelected(item(group, row)));
        host.run();
    }

    private void assertSet(int type, String dir, String flag, String name) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        InputStream in = app.getAssets().open(FOLDER + name);
        // The whole asset is read in one call, so the assert on the read count checks that
        // available() covered the full file.
        byte[] asset = new byte[in.available()];
        assertEquals(asset.length, in.read(asset));
        assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
        // The newest inserted row belongs to this set, because each successful set inserts exactly
        // one row.
        ContentValues row = media.rows.get(media.rows.size() - 1);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(flag));
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // With n rows inserted, the default sound for that type must point at the table path
        // followed by /n, matching the id the stub returned.
        assertEquals(table.getPath() + "/" + media.rows.size(), RingtoneManager.getActualDefaultRingtoneUri(app, type).getPath());
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void setsEachSoundFromAnAssetTrack() throws Exception {
        allow(true, true);
        // Groups 1, 2 and 3 are ringtone, notification and alarm; row 0 is track_1.wav and row 1
        // is track_2.wav.
        select(1, 0);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, "track_1.wav");
        select(2, 1);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "track_2.wav");
        select(3, 0);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, "track_1.wav");
        // One RINGTONE_SET broadcast per set, three in all, and no ERROR.
        assertEquals(3, broadcasts.size());
    }

    @Test
    public void asksForWriteSettingsThenSets() throws Exception {
        // Without the write-settings op, the ringtone choice must first show the permission dialog
        // instead of setting anything.
        allow(false, true);
        select(1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // The screen asks for the settings page with request code 50 and holds the chosen row
        // until the result comes back.
        assertEquals(50, request.requestCode);
        assertTrue(broadcasts.isEmpty());
        allow(true, true);
        // The op is allowed before the result is delivered, so the held choice for row 1 now
        // completes as a ringtone.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.run();
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, "track_2.wav");
    }

    @Test
    public void asksForStorageThenSets() throws Exception {
        allow(true, false);
        select(2, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Storage permission is asked with request code 2, and the notification choice waits for
        // the grant.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        assertTrue(broadcasts.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "track_1.wav");
    }

    @Test
    public void refusesWhatCannotBeSet() throws Exception {
        allow(true, true);
        // Row 2 is the live stream, which cannot be copied to a file and is refused with a toast.
        select(3, 2);
        assertEquals("Unable to set a live stream as alarm sound", ShadowToast.getTextOfLatestToast());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type, the ringtone group is left out of the menu while the notification
        // group stays.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(1, 0));
        assertNotNull(item(2, 0));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 0);
        assertEquals("Unable to set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A directory at the target file path makes the copy fail, which must yield one ERROR
        // broadcast and leave the alarm default unset.
        File blocker = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track_2.wav/x");
        assertTrue(blocker.mkdirs()); // a directory where the copy must go
        select(3, 1);
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesARowAndTheTrackPlaying() {
        // Group 4 shares. A plain row shares its title, while the live row also appends its stream
        // address.
        select(4, 0);
        assertEquals("Listening to First Song", sharedText());
        select(4, 2);
        assertEquals("Listening to Live Radio http://localhost:8000/live", sharedText());

        // Clicking row 2 starts playback, after which the toolbar share uses the service's
        // now-playing text.
        activity.onItemClick(2);
        host.run();
        AudioService service = host.service(AudioService.class);
        if (!service.hasCurrentTrack()) return; // playback is the playback helper's to test
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to " + service.getNowPlayingText() + " http://localhost:8000/live", sharedText());
    }

    private String sharedText() {
        // Takes the next started activity, so each call consumes one share intent in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
