package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Process;
import android.provider.Settings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import com.bradator.bharatanenenunewsongs.AudioService.PlaybackState;
import com.bradator.bharatanenenunewsongs.Playlist.RepeatMode;
import com.bradator.bharatanenenunewsongs.Playlist.ShuffleMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The jobs of screen Audio303779, through the screen as Android starts it and the services it uses. */
@RunWith(RobolectricTestRunner.class)
public class Audio303779Test {
    private static final String RINGTONE = "com.bradator.bharatanenenunewsongs.SetRingtoneService.";
    private ScreenHarness<Audio303779> screen;

    @Before
    public void setUp() {
        screen = new ScreenHarness<>(Audio303779.class);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void theListShowsTheTracks() {
        assertEquals(3, screen.list().getAdapter().getItemCount());
        assertEquals("By the River", screen.rowText(0, R.id.row_title));
        assertEquals("A song for the first light of the day.", screen.rowText(1, R.id.row_description));
        assertEquals("Festival Night", screen.rowText(2, R.id.row_title));
        assertNull(screen.rowText(0, R.id.row_state));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() {
        screen.tap(1);
        AudioService service = screen.service();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("morning.ogg", service.getCurrentItem().uri);
        assertEquals("Morning Light", screen.text(R.id.track_title));
        assertFalse(screen.visible(R.id.play));
        assertTrue(screen.visible(R.id.pause));
        assertEquals(ScreenHarness.DURATION, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", screen.text(R.id.time_total));
        assertEquals("Playing", screen.rowText(1, R.id.row_state));
        assertNull(screen.rowText(0, R.id.row_state));

        screen.settle(1000);
        assertEquals("0:01", screen.text(R.id.time_current));
    }

    @Test
    public void pauseStopPreviousNextAndSeek() {
        screen.tap(0);
        AudioService service = screen.service();
        screen.click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertTrue(screen.visible(R.id.play));
        assertEquals("Paused", screen.rowText(0, R.id.row_state));
        screen.click(R.id.play);
        assertEquals(PlaybackState.Playing, service.getState());

        screen.click(R.id.next);
        assertEquals("morning.ogg", service.getCurrentItem().uri);
        assertEquals("Morning Light", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals("river.ogg", service.getCurrentItem().uri);

        screen.seek(2000);
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", screen.text(R.id.time_current));

        screen.menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertTrue(screen.visible(R.id.play));
        assertEquals("Stopped", screen.rowText(0, R.id.row_state));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() {
        android.content.SharedPreferences prefs = screen.app.getSharedPreferences(
                "com.bradator.bharatanenenunewsongs.AudioActivity", Context.MODE_PRIVATE);
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", screen.toast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(ShuffleMode.SHUFFLE, screen.service().getShuffleMode());
        screen.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", screen.toast());
        assertEquals(RepeatMode.ONE_TRACK, screen.service().getRepeatMode());
        screen.click(R.id.indicator_repeat);
        assertEquals(RepeatMode.ALL_TRACKS, screen.service().getRepeatMode());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", screen.toast());
        screen.menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(RepeatMode.ONE_TRACK, screen.service().getRepeatMode());

        // A screen opened later starts with the kept modes.
        screen.close();
        screen = new ScreenHarness<>(Audio303779.class);
        assertEquals(RepeatMode.ONE_TRACK, screen.activity.getRepeatMode());
        assertEquals(ShuffleMode.SEQUENTIAL, screen.activity.getPlaylistMode());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        AssetFileDescriptor river = screen.app.getAssets().openFd("Audio303779/playlist_786787_679314_303779/river.ogg");
        DataSource source = DataSource.toDataSource(river.getFileDescriptor(), river.getStartOffset(), river.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ravi Kumar");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bharata Songs");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");

        screen.choose(0, 6);
        screen.host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("By the River", text(info, R.id.title_text));
        assertEquals("Ravi Kumar", text(info, R.id.artist_text));
        assertEquals("Bharata Songs", text(info, R.id.album_text));
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals("A slow song sung on the river bank.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    private static String text(Dialog dialog, int id) {
        android.widget.TextView view = (android.widget.TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private int ringtoneRequests;

    /** The next intent the screen started SetRingtoneService with, or null. */
    private Intent nextRingtoneRequest() {
        screen.settle(0);
        int seen = 0;
        for (Intent intent : screen.host.delivered) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName()) && ++seen > ringtoneRequests) {
                ringtoneRequests++;
                return intent;
            }
        }
        return null;
    }

    @Test
    public void eachSoundIsSetOnceStorageMayBeWritten() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FakeMediaStore mediaStore = Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
        screen.choose(2, 1);
        assertEquals(1, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        assertNull(nextRingtoneRequest());

        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent ringtone = nextRingtoneRequest();
        AudioItem item = ringtone.getParcelableExtra(RINGTONE + "AUDIO_ITEM");
        assertEquals("festival.ogg", item.uri);
        assertEquals("Audio303779/playlist_786787_679314_303779", ringtone.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));

        screen.choose(0, 2);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, nextRingtoneRequest().getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        screen.choose(1, 3);
        Intent alarm = nextRingtoneRequest();
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        assertEquals("morning.ogg", ((AudioItem) alarm.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
        screen.host.runUntil(() -> mediaStore.rows.size() == 3);
    }

    @Test
    public void noSoundIsSetWithoutExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.choose(0, 3);
        assertEquals("No external storage to save the alarm sound on", screen.toast());
        assertNull(nextRingtoneRequest());
    }

    @Test
    public void withoutWriteSettingsTheSoundWaitsForTheSettingsScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) screen.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.choose(1, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.settle(0);
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        assertNull(nextRingtoneRequest());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, nextRingtoneRequest().getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
    }

    @Test
    public void aTrackThatCannotPlayShowsTheErrorAsTheTitle() {
        // The decoder knows no track now.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        screen.tap(2);
        assertEquals(PlaybackState.Stopped, screen.service().getState());
        assertEquals("Unable to play Festival Night", screen.text(R.id.track_title));
        assertTrue(screen.visible(R.id.play));
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        screen.menu(R.id.share);
        assertEquals("Listening to Bharata Nenu New Songs", screen.sharedText());
        screen.choose(2, 4);
        assertEquals("Listening to Festival Night", screen.sharedText());
        screen.tap(1);
        screen.menu(R.id.share);
        assertEquals("Listening to Morning Light", screen.sharedText());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        screen.menu(R.id.goto_current_track);
        assertEquals("No track is playing", screen.toast());
    }
}
