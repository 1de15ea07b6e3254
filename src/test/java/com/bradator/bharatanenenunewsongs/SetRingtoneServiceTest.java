/*
 * Starts SetRingtoneService the way a screen does, with a playlist item, its folder and a ringtone
 * type as extras, then drives it through ServiceHost until a result broadcast arrives. setUp
 * mounts external storage, registers FakeMediaStore as the "media" provider, creates a Broadcasts
 * for the service's two action names and builds the playlist from the app's resource arrays. The
 * single test picks item 2 and expects an error broadcast, an empty media store and no default
 * ringtone.
 */
package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** SetRingtoneService started with a track, as a screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and action name here is this prefix plus a suffix, so it has to match the
     * strings the service uses or nothing is found.
     */
    private static final String PREFIX = "com.bradator.bharatanenenunewsongs.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private Broadcasts broadcasts;
    private FakeMediaStore mediaStore;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Created under the authority "media", the one MediaStore URIs use, so the service's
        // inserts land in this fake's rows.
        mediaStore = Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
        broadcasts = new Broadcasts(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio304047/playlist_786787_679314_304047";
        playlist = builder.addTracks(app, R.array.Audio304047_track_files, R.array.Audio304047_track_titles,
                R.array.Audio304047_track_descriptions, R.array.Audio304047_track_types).build();
    }

    /**
     * startService under Robolectric only records the intent; the service does not run until the
     * host delivers it.
     */
    private void set(int index, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        app.startService(intent);
    }

    @Test
    public void aLiveStreamIsRefused() {
        set(2, RingtoneManager.TYPE_RINGTONE);
        // Each round delivers recorded intents and idles the main looper; it returns once at least
        // one ERROR broadcast is seen, or fails after ten seconds.
        host.runUntil(() -> !broadcasts.of(PREFIX + "ERROR").isEmpty());
        assertTrue(mediaStore.rows.isEmpty());
        // Null means no default ringtone was written for TYPE_RINGTONE.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
