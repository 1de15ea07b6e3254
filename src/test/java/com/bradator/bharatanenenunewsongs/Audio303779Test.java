/*
 * Robolectric tests for screen Audio303779's track-info dialog. The harness opens the screen
 * before each test and closes it after, tag gives the bundled file at that asset path the listed
 * tag values, and trackInfo opens the dialog for a list position. The dialog shows the file's own
 * tags when it has them, and the list's title otherwise.
 */
package com.bradator.bharatanenenunewsongs;

import static com.bradator.bharatanenenunewsongs.ScreenHarness.infoText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What only screen Audio303779 does: its track info takes the file's own title over the list's. */
@RunWith(RobolectricTestRunner.class)
public class Audio303779Test {
    /**
     * Tag keys passed to tag, paired in order with the values that follow them.
     */
    private static final int[] TAGS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
        MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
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
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // The tag title differs from the list title "By the River"-style entry name, so the first
        // assertion shows that the file's tag wins.
        screen.tag("Audio303779/playlist_786787_679314_303779/river.ogg", TAGS, "River (live take)", "Ravi Kumar", "Bharata Songs", "2018");
        Dialog info = screen.trackInfo(0);
        assertEquals("River (live take)", infoText(info, R.id.title_text));
        assertEquals("Ravi Kumar", infoText(info, R.id.artist_text));
        assertEquals("Bharata Songs", infoText(info, R.id.album_text));
        assertEquals("2018", infoText(info, R.id.year_text));
        assertEquals("A slow song sung on the river bank.", infoText(info, R.id.description_text));
        // The shoutcast field is expected to read null for a bundled file.
        assertNull(infoText(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoWithoutTagsShowsTheListsTitle() {
        // Track 1 has no tags given, so its title falls back to the list entry and its artist is
        // absent.
        Dialog info = screen.trackInfo(1);
        assertEquals("Morning Light", infoText(info, R.id.title_text));
        assertNull(infoText(info, R.id.artist_text));
        assertEquals("A song for the first light of the day.", infoText(info, R.id.description_text));
    }
}
