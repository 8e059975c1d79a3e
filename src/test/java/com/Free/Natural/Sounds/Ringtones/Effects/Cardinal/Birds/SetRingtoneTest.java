package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.os.Environment.DIRECTORY_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String SERVICE = SetRingtoneService.class.getName() + ".";
    private final MediaStoreStandIn media = new MediaStoreStandIn();
    private Host host;
    private ShadowActivity activity;

    @Before
    public void launch() {
        ShadowContentResolver.registerProviderInternal("media", media);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = Host.launch();
        activity = shadowOf(host.activity());
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void eachTypeLandsInItsOwnFolderAndDefault() throws Exception {
        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm"};
        String[] folders = {Environment.DIRECTORY_RINGTONES, DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            choose(i, entries[i]);
            String file = host.app.getResources().getStringArray(R.array.Audioplayer_1600124377_766916a3c2_track_files)[i];
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), file);
            assertArrayEquals(host.app.getAssets().open(file).readAllBytes(), Files.readAllBytes(copy.toPath()));
            ContentValues row = media.rows.get((int) ContentUris.parseId(defaultOf(types[i])) - 1);
            assertEquals(copy.getAbsolutePath(), row.getAsString(Media.DATA));
            for (int flag = 0; flag < 3; flag++) {
                assertEquals(flag == i, row.getAsBoolean(flags[flag]));
            }
        }
    }

    @Test
    public void writeSettingsAreAskedForOnTheSettingsScreen() {
        allowWriteSettings(false);
        for (boolean allowed : new boolean[]{false, true}) {
            choose(0, "Set as alarm");
            click(BUTTON_POSITIVE);
            Intent settings = activity.getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            allowWriteSettings(allowed);
            activity.receiveResult(settings, Activity.RESULT_OK, null);
            host.pump();
            assertEquals(allowed, defaultOf(TYPE_ALARM) != null);
        }
    }

    @Test
    public void storagePermissionIsAskedForFirst() {
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        choose(1, "Set as notification sound");
        answer(-1);
        assertNull(defaultOf(TYPE_NOTIFICATION));
        choose(1, "Set as notification sound");
        assertEquals(WRITE_EXTERNAL_STORAGE, activity.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(0);
        assertEquals(1, ContentUris.parseId(defaultOf(TYPE_NOTIFICATION)));

        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(2, "Set as alarm");
        click(BUTTON_NEGATIVE);
        assertEquals(2, activity.getLastRequestedPermission().requestCode);
        choose(2, "Set as alarm");
        click(BUTTON_POSITIVE);
        assertEquals(3, activity.getLastRequestedPermission().requestCode);
    }

    @Test
    public void theChecksAnswerWithTheirToasts() {
        receiveTracks(1, "live_stream", "https://example.org/live");
        choose(1, "Set as alarm");
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        // Ringtone needs a phone radio: not offered without one, refused from an older menu.
        ListView menu = menu(2);
        shadowOf((TelephonyManager) host.activity().getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, "Set as ringtone");
        assertEquals("This device has no phone: unable to set a ringtone.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, indexOf(menu(2), "Set as ringtone"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Set as notification sound");
        assertEquals("No external storage: unable to set the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackAndTheLinkOfARemoteTrack() {
        row(1).performClick();
        host.pump();
        activity.clickMenuItem(R.id.share);
        assertEquals("Listening to Middle tone", sharedText());

        receiveTracks(2, "remote", "https://example.org/high.mp3");
        choose(2, "Share");
        assertEquals("Listening to High tone https://example.org/high.mp3", sharedText());
    }

    @Test
    public void aRemoteTrackGivesErrorUntilItsDownloadIsCopied() throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        String remote = "https://example.org/low.mp3";
        receiveTracks(0, "remote", remote);
        choose(0, "Set as notification sound");
        assertEquals(SERVICE + "ERROR", broadcasts.get(0).getAction());
        assertEquals("Unable to copy Low tone.", broadcasts.get(0).getStringExtra(host.app.getPackageName() + ".extra.ERROR_MESSAGE"));

        File download = new File(host.app.getFilesDir(), "download.wav");
        Files.write(download.toPath(), new byte[]{1, 2, 3});
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.cacheSize(), null);
        cache.setFilePath(remote, download.getPath());
        cache.setCached(remote, true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        choose(0, "Set as notification sound");
        assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(1).getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(DIRECTORY_NOTIFICATIONS), download.getName());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copy.toPath()));
    }

    // Long-presses the row, as a user does, and gives the context menu shown.
    private ListView menu(int row) {
        row(row).performLongClick();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private View row(int position) {
        host.layOut();
        return ((RecyclerView) host.activity().findViewById(R.id.recycler)).getChildAt(position);
    }

    private static int indexOf(ListView menu, String entry) {
        for (int i = 0; i < menu.getCount(); i++) {
            if (entry.equals(menu.getItemAtPosition(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    private void pick(ListView menu, String entry) {
        menu.performItemClick(null, indexOf(menu, entry), 0);
        host.pump();
    }

    private void choose(int row, String entry) {
        pick(menu(row), entry);
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.pump();
    }

    // The system's permission screen answers: 0 granted, -1 denied.
    private void answer(int result) {
        Intent request = activity.getNextStartedActivityForResult().intent;
        activity.receiveResult(request, Activity.RESULT_OK,
            new Intent(request).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        host.pump();
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Uri defaultOf(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    private String sharedText() {
        Intent send = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    // The screen receives from the playlist manager the shipped tracks, one of them of another type.
    private void receiveTracks(int index, String type, String uri) {
        String[] files = host.app.getResources().getStringArray(R.array.Audioplayer_1600124377_766916a3c2_track_files);
        String[] types = {"asset", "asset", "asset"};
        files[index] = uri;
        types[index] = type;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "received";
        builder.setTracks(files, host.app.getResources().getStringArray(R.array.Audioplayer_1600124377_766916a3c2_track_titles),
            host.app.getResources().getStringArray(R.array.Audioplayer_1600124377_766916a3c2_track_descriptions), types);
        Audioplayer_1600124377_766916a3c2_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
            Audioplayer_1600124377_766916a3c2_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
        host.pump();
    }

    // The media store before scoped storage (the app targets SDK 28): keeps the rows by id.
    static class MediaStoreStandIn extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
