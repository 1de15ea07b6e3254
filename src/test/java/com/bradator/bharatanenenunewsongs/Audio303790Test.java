/*
 * Robolectric tests for the playlist flow of Audio303790 through Audio303790_PlaylistManager. They
 * read the intents that the harness host recorded to learn which manager actions the screen sent,
 * and read the manager's STATUS preference to wait until it has saved. A first open loads, expands
 * the M3U and saves Audio303790_playlist.json. A later open, or a return to the screen, loads that
 * file instead, and refresh expands again while the toolbar item's action view stays expanded. The
 * track-info test checks that this screen keeps the list's title over the tag title.
 */
package com.bradator.bharatanenenunewsongs;

import static com.bradator.bharatanenenunewsongs.ScreenHarness.infoText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What only screen Audio303790 does: its expandable playlist, through Audio303790_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio303790Test {
    /**
     * Prefix of the manager's actions; without its trailing dot it also names the manager's
     * preferences file.
     */
    private static final String MANAGER = "com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.";
    private ScreenHarness<Audio303790> screen;

    @Before
    public void setUp() {
        screen = new ScreenHarness<>(Audio303790.class);
    }

    @After
    public void tearDown() {
        screen.close();
    }

    /** The actions the screen has sent its playlist manager, in order. */
    private List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : screen.host.delivered) {
            if (Audio303790_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                // Strips the prefix and "action.", so MANAGER + "action.LOAD" becomes "LOAD".
                actions.add(intent.getAction().substring(MANAGER.length() + "action.".length()));
            }
        }
        return actions;
    }

    private String managerStatus() {
        // Null until the manager has written a STATUS.
        return screen.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void theFirstOpenExpandsTheM3uAndSavesTheResult() {
        // On a first open the screen sends LOAD and then EXPAND.
        assertEquals(List.of("LOAD", "EXPAND"), managerActions().subList(0, 2));
        // Waits for SAVED so that the saved file and the expanded rows exist before they are
        // checked.
        screen.host.runUntil(() -> "SAVED".equals(managerStatus()));
        assertTrue(new File(screen.app.getFilesDir(), "Audio303790_playlist.json").exists());
        assertEquals("Morning Light", screen.rowText(1, R.id.row_title));
        assertEquals("Festival Night", screen.rowText(2, R.id.row_title));
        assertEquals("Two songs for the evening.", screen.rowText(2, R.id.row_description));
    }

    @Test
    public void refreshExpandsAgainWhileItsSpinnerShows() {
        screen.host.runUntil(() -> "SAVED".equals(managerStatus()));
        MenuItem refresh = ((Toolbar) screen.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The action refresh triggers will sit at this index.
        int expands = managerActions().size();
        screen.activity.onOptionsItemSelected(refresh);
        // The action view stays expanded, showing the spinner, until the expansion ends.
        assertTrue(refresh.isActionViewExpanded());
        screen.host.runUntil(() -> !refresh.isActionViewExpanded());
        assertEquals("EXPAND", managerActions().get(expands));
        screen.host.runUntil(() -> "SAVED".equals(managerStatus()));
        // Re-expanding gives the same three tracks as the first expansion.
        assertEquals(3, screen.list().getAdapter().getItemCount());
    }

    @Test
    public void aLaterOpenLoadsTheSavedFile() {
        screen.host.runUntil(() -> "SAVED".equals(managerStatus()));
        screen.close();
        // A fresh harness reopens the screen with the file saved by the first open still in place.
        screen = new ScreenHarness<>(Audio303790.class);
        assertTrue(managerActions().contains("LOAD"));
        assertFalse(managerActions().contains("EXPAND"));
        assertEquals("Festival Night", screen.rowText(2, R.id.row_title));
    }

    @Test
    public void returningToTheScreenReloadsASavedPlaylist() {
        screen.host.runUntil(() -> "SAVED".equals(managerStatus()));
        int sent = managerActions().size();
        // Leaves the activity and returns through stop, restart, start and resume.
        screen.controller.stop().restart().start().resume();
        screen.settle(0);
        // The second action after the return is LOAD; the first is not checked.
        assertEquals("LOAD", managerActions().get(sent + 1));
    }

    @Test
    public void trackInfoShowsTheTagsUnderTheListsTitle() throws Exception {
        screen.tag(screen.service().getPlaylist().folder + "/river.ogg", new int[] {MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR}, "River (live take)", "Ravi Kumar", "2018");
        Dialog info = screen.trackInfo(0);
        assertEquals("By the River", infoText(info, R.id.title_text));
        assertEquals("Ravi Kumar", infoText(info, R.id.artist_text));
        assertEquals("2018", infoText(info, R.id.year_text));
        assertEquals("A slow song sung on the river bank.", infoText(info, R.id.description_text));
        // No album tag was given, so the album line is hidden rather than shown empty.
        assertFalse(info.findViewById(R.id.album_text).isShown());
    }
}
