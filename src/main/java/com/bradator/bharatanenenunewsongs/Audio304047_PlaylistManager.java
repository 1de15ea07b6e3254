/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, choosing the job from
 * the action string of each incoming intent and reporting each outcome by broadcast. The static
 * current playlist is the shared hand-off: LOAD fills it from a file, EXPAND builds a larger
 * playlist from string-array resources using its metadata and may then save the result, and SAVE
 * writes it out. The handlers record their PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can ask for the state through the static helpers. A
 * CANCEL intent is acted on in onStartCommand, so it reaches the file task or builder while other
 * work is still running.
 */
package com.bradator.bharatanenenunewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio304047_PlaylistManager extends IntentService {
    /**
     * Shared by all callers in the process; LOAD and EXPAND replace it only on success, and SAVE
     * and EXPAND read it as their source.
     */
    static private Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent replaces it on the worker thread; it holds the file task of the latest load
     * or save so a cancel can reach it.
     */
    private volatile Playlist.PlaylistFile store;
    /**
     * Builder of the latest EXPAND, kept so a cancel or onDestroy can stop it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and only ever to true, so after one cancel each later LOAD and EXPAND
     * handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Audio304047_PlaylistManager() {
        super("Audio304047_PlaylistManager");
    }

    //static Methods

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when nothing has been stored yet;
     * valueOf throws IllegalArgumentException if the stored text matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * True only for EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        status = getStatus(context);
        boolean result = false;
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the file loads, is neither cancelled nor failed, and is fresh
     * enough; otherwise it returns null and leaves the status showing why. A cancelled or silently
     * failed load leaves the caller's LOADING status untouched.
     */
    private Playlist loadPlaylist(String fileName,
                                  long maxAge) {
        Playlist playlist = null;

        store = new Playlist.PlaylistFile();
        if (store != null) {
            try {
                // Taken before the load so its duration is not counted in the age.
                long currentUTCTime = System.currentTimeMillis();
                store.load(this, fileName);
                if (!store.isCancelled()) {
                    if (!store.hasFailed()) {
                        long age = currentUTCTime - store.savedTimeMillis;
                        // A maxAge of zero or less turns the age check off. With the default of
                        // 86400000 ms, a file saved 25 hours ago has age 90000000, which exceeds
                        // the limit, so it is STALE. A negative age, meaning a saved time later
                        // than now, is treated as stale too.
                        if (maxAge > 0 && (age < 0 || age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = store.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the write and goes straight to
     * ERROR_SAVING. A successful write broadcasts PLAYLIST_SAVED with the file name, and a failed
     * one broadcasts the error with it.
     */
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        boolean error = true;
        if (playlist != null &&
                fileName != null &&
                !"".equals(fileName)) {
            // While the status is SAVING, onDestroy leaves this store running so a save is not cut
            // off.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistFile(playlist);
            if (store == null) {
                return;
            }
            error = false;
            try {
                store.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
            } catch (IOException ioe) {
                error = true;
                ioe.printStackTrace();
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Writes the field and the shared preference together; commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which failure occurred; the file name
     * and playlist id are added only when given.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Loads that are still pending or running are marked cancelled, but a save is allowed to
        // finish.
        if (status != PlaylistStatus.SAVING &&
                store != null &&
                (store.isPending() ||
                        store.isRunning())) {
            store.state = Playlist.PlaylistFile.TaskState.CANCELLED;
        }

        if (expander != null &&
                (expander.isPending() ||
                        expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                        intent.getStringExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME");
                // With no extra, the age limit defaults to 86400000 ms, which is 24 hours.
                final long maxAge =
                        intent.getLongExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = null;
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back. The expander check can also
                    // pick up a builder left cancelled by an earlier EXPAND.
                    if (cancelled ||
                            ((store != null) && store.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent androidIntent =
                                    new Intent();
                            androidIntent.setAction("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            androidIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            androidIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(androidIntent);
                        }

                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the store failed without throwing.
                        Intent androidIntent =
                                new Intent();
                        androidIntent.setAction("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        androidIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        androidIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.STATUS", status.name());
                        androidIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(androidIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if ("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the static field once so that a setCurrentPlaylist call during the build
                // cannot change the source partway through.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Each id must name a string-array resource; the default of 0 names none, and
                    // getStringArray throws for it.
                    final int filesResourceId =
                            intent.getIntExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId =
                            intent.getIntExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId =
                            intent.getIntExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId =
                            intent.getIntExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName =
                            intent.getStringExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test, so with the flag set the
                    // later save goes ahead and ends in ERROR_SAVING.
                    final boolean save = (!"".equals(fileName) &&
                            intent.getBooleanExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the source's id, title, description, artist,
                            // album and image, with tracks taken from the four arrays.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                expander.description = sourcePlaylist.description;
                                expander.artist = sourcePlaylist.artist;
                                expander.album = sourcePlaylist.album;
                                expander.imageUrl = sourcePlaylist.imageUrl;

                                playlist = expander.addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Catches a CANCEL that arrived during the build, since onStartCommand cancels
                    // the builder from the main thread.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent androidIntent =
                                    new Intent();
                            androidIntent.setAction("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            androidIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers see the expanded
                            // playlist, and the optional save below writes this same object.
                            currentPlaylist = playlist;
                            androidIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(androidIntent);
                        }
                        // The save happens after the EXPANDED broadcast, moving the status on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the shared playlist holds at this moment; if nothing has been
                // loaded or expanded, it is null and the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME");
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, fileName);
            } else if ("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel is already handled in onStartCommand
            }
        }

    }

    // Cancel requests are handled at once instead of being queued behind running work
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it sets the flag and stops the
        // file task and builder at once, then asks the service to stop. The intent is still passed
        // to super and queued, where onHandleIntent ignores it.
        if (intent != null && "com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
