/*
 * AudioService runs under Robolectric's ServiceController: setUp creates and binds it with a START
 * intent and player type 0, takes the instance from the binder's reference, and gives it a
 * playlist built from the Audio303779 resource arrays. ShadowMediaPlayer reports every source as
 * DURATION milliseconds long, so idling the main looper past that ends a track. Commands go in
 * through onStartCommand with rising start ids, and the test checks which item plays after a track
 * ends under each RepeatMode.
 */
package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.bradator.bharatanenenunewsongs.AudioService.PlaybackState;
import com.bradator.bharatanenenunewsongs.Playlist.RepeatMode;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** AudioService as Android starts and binds it; ShadowMediaPlayer stands in for the decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String PREFIX = "com.bradator.bharatanenenunewsongs.";
    private static final int DURATION = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() {
        // Every source lasts 3000 ms and has a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
        Intent bind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create().bind();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(bind);
        service = (AudioService) binder.serviceReference.get();
        // The binder must hand back the controller's own instance, so calls made here act on the
        // same object the start commands reach.
        assertSame(controller.get(), service);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio303779/playlist_786787_679314_303779";
        playlist = builder.addTracks(app, R.array.Audio303779_track_files, R.array.Audio303779_track_titles,
                R.array.Audio303779_track_descriptions, R.array.Audio303779_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * A negative trackIndex sends the intent without a TRACK_INDEX extra.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        // Each command gets a new start id, as Android would give.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void playAndWait(int index) {
        send(service.getPlayAction(), index);
        // 50 ms is more than the 10 ms preparation delay, so by now the track is prepared and
        // playing.
        idle(50);
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void aTracksEndMovesOnAsTheRepeatModeSays() {
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        playAndWait(1);
        // DURATION + 50 ms runs past the end of the track; under ONE_TRACK the same item 1 plays
        // on.
        idle(DURATION + 50);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        playAndWait(2);
        idle(DURATION + 50);
        // Under ALL_TRACKS the end of item 2 wraps to item 0, so item 2 is the last track.
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());

        service.setRepeatMode(RepeatMode.OFF);
        // Under OFF, the end of item 0 still moves on to item 1.
        idle(DURATION + 50);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        playAndWait(2);
        idle(DURATION + 50);
        // Under OFF, the end of the last item stops playback, and the mode is kept on the playlist
        // itself.
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(RepeatMode.OFF, playlist.repeatMode);
    }
}
