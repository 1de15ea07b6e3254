/*
 * Checks Playlist directly under Robolectric: how the index moves at both ends under each repeat
 * mode, how shuffling treats the current item, and how building expands an m3u list served over
 * local HTTP. threeTracks builds the same three-track playlist from one screen's resource arrays
 * on each call, so two calls give equal but separate playlists.
 */
package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.bradator.bharatanenenunewsongs.Playlist.PlaylistAdvance;
import com.bradator.bharatanenenunewsongs.Playlist.RepeatMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules that playback, the screens and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Uses the storage key that screen's template uses.
     */
    private Playlist threeTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio303779/playlist_786787_679314_303779";
        return builder.addTracks(app, R.array.Audio303779_track_files, R.array.Audio303779_track_titles,
                R.array.Audio303779_track_descriptions, R.array.Audio303779_track_types).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        // On a new playlist, the first manual advance succeeds and lands on index 0; previous()
        // from index 0 returns false.
        assertTrue(playlist.advance(PlaylistAdvance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());

        playlist.setCurrentIndex(2);
        // At the last index with repeat off, neither a manual nor an automatic advance moves, and
        // the index stays at 2.
        assertFalse(playlist.advance(PlaylistAdvance.MANUAL));
        assertFalse(playlist.advance(PlaylistAdvance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK lets an automatic advance replay the same index, while a manual advance still
        // stops at the end.
        assertTrue(playlist.advance(PlaylistAdvance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(PlaylistAdvance.MANUAL));

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: advancing goes from 2 to 0, and previous goes from 0 back to
        // 2.
        assertTrue(playlist.advance(PlaylistAdvance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        Playlist playlist = threeTracks();
        Playlist original = threeTracks();
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        // Twenty shuffles cover several random orders; each time the same AudioItem object stays
        // current.
        for (int i = 0; i < 20; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
        }
        // Shuffling reorders the tracks but leaves the same playlist as an unshuffled build.
        assertTrue(playlist.isSamePlaylist(original));
    }

    @Test
    public void buildExpandsM3uEntriesIntoTheirTracks() throws Exception {
        // Audio303790's arrays count as expandable and Audio303779's do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio303790_track_types, R.array.Audio303790_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio303779_track_types, R.array.Audio303779_track_files));
        try (TestHttpServer server = new TestHttpServer(0)) {
            // The list holds one entry with an #EXTINF title and an absolute address, then a bare
            // relative name that is resolved against the list's own URL.
            server.serve("/lists/mix.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\nother.ogg\n");
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("mix", "Mix");
            Playlist playlist = builder.addTracks(new String[] {server.url("/lists/mix.m3u")},
                    new String[] {"Mix list"}, new String[] {""}, new String[] {"playlist"}).build();
            // The single "playlist" entry is replaced by the two entries of its list.
            assertEquals(2, playlist.size());
            assertEquals("Radio", playlist.getItem(0).title);
            // The #EXTINF:-1 entry is typed LIVE, while the bare file below is REMOTE.
            assertEquals(TrackType.LIVE, playlist.getItem(0).trackType);
            assertEquals(server.url("/lists/other.ogg"), playlist.getUri(1));
            // The entry without #EXTINF takes the title of the list entry.
            assertEquals("Mix list", playlist.getItem(1).title);
            assertEquals(TrackType.REMOTE, playlist.getItem(1).trackType);
        }
    }
}
