package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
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
    private Broadcasts broadcasts;
    private ShadowMediaPlayer lastPlayer;
    private int startId;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        broadcasts = new Broadcasts(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.POSITION_CHANGED",
                PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED", PREFIX + "broadcast.TRACK_CHANGED", PREFIX + "broadcast.ERROR");
        Intent bind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create().bind();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(bind);
        service = (AudioService) binder.serviceReference.get();
        assertSame(controller.get(), service);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio303779/playlist_786787_679314_303779";
        playlist = builder.addTracks(app, R.array.Audio303779_track_files, R.array.Audio303779_track_titles,
                R.array.Audio303779_track_descriptions, R.array.Audio303779_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastState() {
        Intent last = null;
        for (Intent intent : broadcasts.received) {
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                last = intent;
            }
        }
        return last.getStringExtra(PREFIX + "extra.STATE");
    }

    private void playAndWait(int index) {
        send(service.getPlayAction(), index);
        idle(50);
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void playByIndexGoesThroughPreparingToPlaying() {
        send(service.getPlayAction(), 1);
        assertEquals("Preparing", broadcasts.await(PREFIX + "broadcast.STATE_CHANGED", 1).getStringExtra(PREFIX + "extra.STATE"));
        assertEquals("Morning Light", broadcasts.await(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        broadcasts.await(PREFIX + "broadcast.TRACK_CHANGED");
        idle(50);
        Intent playing = broadcasts.await(PREFIX + "broadcast.STATE_CHANGED", 2);
        assertEquals("Playing", playing.getStringExtra(PREFIX + "extra.STATE"));
        AudioItem item = playing.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
        assertEquals("morning.ogg", item.uri);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, playlist.playerState);
        assertEquals(DURATION, service.getDuration());
        assertEquals("Morning Light", service.getNowPlayingText());
    }

    @Test
    public void pauseResumeAndStop() {
        playAndWait(0);
        idle(1000);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        int pausedAt = service.getCurrentPosition();
        idle(1000);
        assertEquals(pausedAt, service.getCurrentPosition());

        send(service.getPlayAction(), 0);
        assertEquals("Playing", lastState());
        assertEquals(pausedAt, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        playAndWait(0);
        send(service.getNextAction(), -1);
        idle(50);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());
        send(service.getPreviousAction(), -1);
        idle(50);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aTracksEndMovesOnAsTheRepeatModeSays() {
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        playAndWait(1);
        idle(DURATION + 50);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        playAndWait(2);
        idle(DURATION + 50);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());

        service.setRepeatMode(RepeatMode.OFF);
        idle(DURATION + 50);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        playAndWait(2);
        idle(DURATION + 50);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(RepeatMode.OFF, playlist.repeatMode);
    }

    @Test
    public void seekToMovesThePositionAndBroadcastsIt() {
        playAndWait(0);
        service.seekTo(1500);
        assertEquals(1500, broadcasts.await(PREFIX + "broadcast.POSITION_CHANGED", 1).getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
        idle(1000);
        int position = broadcasts.await(PREFIX + "broadcast.POSITION_CHANGED", 2).getIntExtra(PREFIX + "extra.SEEK_POSITION", -1);
        assertEquals(2500, position, 100);
    }

    @Test
    public void aTrackThatCannotPlayIsReportedAndStops() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio303779/playlist_786787_679314_303779";
        Playlist broken = builder.addTracks(new String[] {"missing.ogg", "river.ogg"}, new String[] {"Missing", "River"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        service.setPlaylist(broken);
        send(service.getPlayAction(), 0);
        assertEquals("Unable to play Missing",
                broadcasts.await(PREFIX + "broadcast.ERROR", 1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(PlaybackState.Stopped, service.getState());

        // A decoder error while playing is reported the same way.
        playAndWait(1);
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Unable to play River",
                broadcasts.await(PREFIX + "broadcast.ERROR", 2).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(PlaybackState.Stopped, service.getState());
    }
}
