/*
 * Runs each of the four audio screens through ScreenHarness, which starts the activity and its
 * services, and checks the jobs a user sees. These are the track list, the playback controls,
 * shuffle and repeat kept in preferences, setting a track as ringtone, notification or alarm
 * sound, sharing, and playback errors. A fresh harness is built before each test and closed after
 * it. Ringtone requests are read from the intents the harness's service host delivered, and a
 * counter makes each read return the next request not yet returned. Setting a sound passes the
 * storage-permission, write-settings and mounted-storage checks, and its result is read as rows of
 * a FakeMediaStore provider.
 */
package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import com.bradator.bharatanenenunewsongs.AudioService.PlaybackState;
import com.bradator.bharatanenenunewsongs.Playlist.RepeatMode;
import com.bradator.bharatanenenunewsongs.Playlist.ShuffleMode;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The jobs every audio screen has, each through the screen's own code as Android starts it: its
 * first two tracks are the bundled "By the River" and "Morning Light".
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Prefix of the extras that SetRingtoneService intents carry.
     */
    private static final String RINGTONE = "com.bradator.bharatanenenunewsongs.SetRingtoneService.";

    /**
     * Each run is named by the screen's simple class name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio303779.class.getSimpleName(), Audio303779.class},
            {Audio303790.class.getSimpleName(), Audio303790.class},
            {Audio303864.class.getSimpleName(), Audio303864.class},
            {Audio304047.class.getSimpleName(), Audio304047.class},
        });
    }

    private final Class<? extends Activity> screenClass;
    private ScreenHarness<? extends Activity> screen;
    /**
     * How many SetRingtoneService intents nextRingtoneRequest has already returned.
     */
    private int ringtoneRequests;

    /**
     * The name only labels the run.
     */
    public ScreenJobsTest(String name, Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        // The harness returns once the list has rows and the service has a playlist.
        screen = new ScreenHarness<>(screenClass);
    }

    @After
    public void tearDown() {
        // Pauses, stops and destroys the screen, then destroys every hosted service.
        screen.close();
    }

    @Test
    public void theListShowsTheTracks() {
        // Nothing plays yet, so row 0's state text is hidden and rowText gives null.
        assertEquals(3, screen.list().getAdapter().getItemCount());
        assertEquals("By the River", screen.rowText(0, R.id.row_title));
        assertEquals("A slow song sung on the river bank.", screen.rowText(0, R.id.row_description));
        assertEquals("Morning Light", screen.rowText(1, R.id.row_title));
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
        // The seek bar's maximum is the 3000 ms every track decodes as, shown as "0:03".
        assertEquals(ScreenHarness.DURATION, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", screen.text(R.id.time_total));
        assertEquals("Playing", screen.rowText(1, R.id.row_state));
        assertNull(screen.rowText(0, R.id.row_state));
        // One second of playback moves the current time to "0:01".
        screen.settle(1000);
        assertEquals("0:01", screen.text(R.id.time_current));
    }

    @Test
    public void pauseStopPreviousNextAndSeek() {
        screen.tap(0);
        AudioService service = screen.service();
        // One second of playback first, so that the paused position is past the start.
        screen.settle(1000);
        screen.click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        int pausedAt = service.getCurrentPosition();
        assertTrue(screen.visible(R.id.play));
        assertEquals("Paused", screen.rowText(0, R.id.row_state));
        // While paused the current time blinks.
        screen.settle(500);
        // Half a second hides it, and the next half second shows it again.
        assertFalse(screen.visible(R.id.time_current));
        screen.settle(500);
        assertTrue(screen.visible(R.id.time_current));
        screen.click(R.id.play);
        assertEquals(PlaybackState.Playing, service.getState());
        // Allows 200 ms because each click also runs 50 ms of looper time.
        assertEquals(pausedAt, service.getCurrentPosition(), 200);

        screen.click(R.id.next);
        assertEquals("morning.ogg", service.getCurrentItem().uri);
        assertEquals("Morning Light", screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals("river.ogg", service.getCurrentItem().uri);

        // Dragged as a user would, so the service lands on exactly 2000 ms and the label reads
        // "0:02".
        screen.seek(2000);
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", screen.text(R.id.time_current));

        // Stop is a menu item, not a button; the row keeps the track and shows "Stopped".
        screen.menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertTrue(screen.visible(R.id.play));
        assertEquals("Stopped", screen.rowText(0, R.id.row_state));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() {
        // Both modes are read from this preferences file, whichever screen is running.
        SharedPreferences prefs = screen.app.getSharedPreferences("com.bradator.bharatanenenunewsongs.AudioActivity", Context.MODE_PRIVATE);
        // The shuffle indicator toggles shuffle, stores "SHUFFLE" and sets the service's mode.
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", screen.toast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(ShuffleMode.SHUFFLE, screen.service().getShuffleMode());
        screen.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // The repeat indicator cycles from off to ONE_TRACK, then ALL_TRACKS, then off again, with
        // a toast at each step.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", screen.toast());
        assertEquals(RepeatMode.ONE_TRACK, screen.service().getRepeatMode());
        screen.click(R.id.indicator_repeat);
        assertEquals(RepeatMode.ALL_TRACKS, screen.service().getRepeatMode());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", screen.toast());
        // The menu sets ONE_TRACK directly and stores it.
        screen.menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(RepeatMode.ONE_TRACK, screen.service().getRepeatMode());

        // A screen opened later goes on from the kept mode.
        screen.close();
        // The new screen starts from the stored ONE_TRACK, so one click moves it to ALL_TRACKS.
        screen = new ScreenHarness<>(screenClass);
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", screen.toast());
    }

    /** The next intent the screen started SetRingtoneService with, or null. */
    private Intent nextRingtoneRequest() {
        // Settles first so that any intent the last step sent has been delivered.
        screen.settle(0);
        int seen = 0;
        // Counts SetRingtoneService intents in delivery order and returns the first one past those
        // already returned. For example, with ringtoneRequests at 1 it skips the first, returns
        // the second and sets the count to 2.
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
        // The storage check passes, and the FakeMediaStore created under "media" receives the
        // inserted rows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FakeMediaStore mediaStore = Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
        // Group 1 sets a ringtone. Without WRITE_EXTERNAL_STORAGE the screen asks for it with
        // request code 1 and sends no request yet.
        screen.choose(0, 1);
        assertEquals(1, shadowOf(screen.activity).getLastRequestedPermission().requestCode);
        assertNull(nextRingtoneRequest());

        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission and delivering the result lets the waiting row-0 request go
        // through.
        screen.activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent ringtone = nextRingtoneRequest();
        assertEquals("river.ogg", ((AudioItem) ringtone.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
        // The service's playlist folder is passed along so the service can find the track's file.
        assertEquals(screen.service().getPlaylist().folder, ringtone.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));

        // With the permission held, later choices go straight to the service: group 2 sets a
        // notification sound and group 3 an alarm.
        screen.choose(1, 2);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, nextRingtoneRequest().getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        screen.choose(1, 3);
        Intent alarm = nextRingtoneRequest();
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        assertEquals("morning.ogg", ((AudioItem) alarm.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
        // Waits until the service has made the alarm the default alarm sound.
        screen.host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_ALARM) != null);
        // Index 2 is the third insert: the alarm, after the ringtone and the notification.
        ContentValues row = mediaStore.rows.get(2);
        // The copy goes to the public Alarms directory under the track's file name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "morning.ogg");
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // The row is flagged as an alarm and not as a ringtone.
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertFalse(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void withoutWriteSettingsTheSoundWaitsForTheSettingsScreen() {
        // Storage is mounted and the permission is granted, so only the write-settings check can
        // stop the request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FakeMediaStore mediaStore = Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) screen.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies the app the write-settings operation.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.choose(1, 2);
        // A confirmation dialog shows before the settings screen opens.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.settle(0);
        // The settings screen is started for a result with request code 50.
        ShadowActivity.IntentForResult settings = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // Nothing is sent while the screen waits on the settings screen.
        assertNull(nextRingtoneRequest());

        // The operation is allowed and then the result is delivered; the screen sends the pending
        // notification request.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, nextRingtoneRequest().getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        // Waits for the service's single media row.
        screen.host.runUntil(() -> mediaStore.rows.size() == 1);
    }

    @Test
    public void noSoundIsSetWithoutExternalStorage() {
        // With storage removed, the permission alone is not enough: the screen shows a toast and
        // sends no request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.choose(0, 3);
        assertEquals("No external storage to save the alarm sound on", screen.toast());
        assertNull(nextRingtoneRequest());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        // With nothing playing, the menu shares the app name; a row shares its own title; after
        // row 1 plays, the menu shares the current track.
        screen.menu(R.id.share);
        assertEquals("Listening to Bharata Nenu New Songs", screen.sharedText());
        screen.choose(0, 4);
        assertEquals("Listening to By the River", screen.sharedText());
        screen.tap(1);
        screen.menu(R.id.share);
        assertEquals("Listening to Morning Light", screen.sharedText());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // No row has been tapped, so there is no current track.
        screen.menu(R.id.goto_current_track);
        assertEquals("No track is playing", screen.toast());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheErrorAsTheTitle() {
        // The decoder knows no track now.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // With no media info the player fails at once, the service stays stopped, and the title
        // shows the error.
        screen.tap(1);
        assertEquals(PlaybackState.Stopped, screen.service().getState());
        assertEquals("Unable to play Morning Light", screen.text(R.id.track_title));
        assertTrue(screen.visible(R.id.play));

        // A decoder error while playing is shown the same way.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(ScreenHarness.DURATION, 10);
        // The error is scheduled 500 ms into playback, so the one-second settle below runs past
        // it.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        screen.tap(0);
        assertEquals(PlaybackState.Playing, screen.service().getState());
        screen.settle(1000);
        assertEquals(PlaybackState.Stopped, screen.service().getState());
        assertEquals("Unable to play By the River", screen.text(R.id.track_title));
    }
}
