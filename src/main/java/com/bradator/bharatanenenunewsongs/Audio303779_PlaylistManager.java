/*
 * IntentService that loads a playlist from a file, expands a template playlist with tracks from
 * string-array resources, and saves a playlist, all on its worker thread. Each step persists a
 * PlaylistStatus in SharedPreferences, so other components can query progress through the static
 * helpers, and each step reports its outcome by broadcast. The static currentPlaylist links the
 * actions: LOAD and EXPAND replace it, EXPAND uses it as its template, and SAVE writes it out. A
 * CANCEL intent is acted on in onStartCommand on the main thread, which is why the fields shared
 * with the worker thread are volatile.
 */
package com.bradator.bharatanenenunewsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303779_PlaylistManager extends IntentService {

	/**
	 * The preferences file name is shared by setStatus and readStatus; the status is kept under
	 * the key PREFS_STATUS.
	 */
	private static final String PREFS_PLAYLIST_MANAGER = "com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast carries CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry the status name in
	 * EXTRA_STATUS.
	 */
	private static final String INTENT_ACTION_PLAYLIST_SAVED = "com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String INTENT_ACTION_ERROR = "com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.ERROR";
	private static final String INTENT_ACTION_PLAYLIST_LOADED = "com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_NOT_LOADED = "com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String INTENT_ACTION_PLAYLIST_EXPANDED = "com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This field is static, so the playlist outlives any one service instance and is shared with
	 * callers of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The flag is set only by a CANCEL intent in onStartCommand and is read by onHandleIntent on
	 * the worker thread.
	 */
	private volatile boolean cancelRequested;
	/**
	 * The file and builder in flight are kept in fields so that onStartCommand and onDestroy can
	 * cancel them from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * This is the in-memory copy of the persisted status; broadcastError reads this field rather
	 * than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio303779_PlaylistManager() {
		super("Audio303779_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only if the load was neither cancelled nor failed and the file is young
	 * enough. Otherwise it returns null and sets the status to STALE, NOT_FOUND or ERROR_LOADING,
	 * or leaves it unchanged when the load reports cancellation or failure without throwing.
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAgeInMillisecs) {
		Playlist retVal = null;
		// The new file is stored in the field before loading, so a CANCEL or onDestroy during the
		// load can reach it.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so the time spent reading does not add to the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long playlistAge = currentTime - playlistFile.savedTimeMillis;
					// With a maxAge of 86,400,000 ms and a file saved two days ago, the age is
					// 172,800,000 ms, so the file is STALE; a negative age (saved time in the
					// future) is also stale, and a maxAge of 0 or less turns the check off.
					if (maxAgeInMillisecs > 0 && (playlistAge < 0
						|| playlistAge > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retVal = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}
	
	/**
	 * Reads a persisted {@link PlaylistStatus}
	 * 
	 * @see PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		// This must use the same preferences name and MODE_PRIVATE as setStatus.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException for an unknown name, so the stored string
			// must be a PlaylistStatus name, as setStatus writes it.
			retVal = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The save needs a non-null playlist and a non-empty file name; on success the status becomes
	 * SAVED and PLAYLIST_SAVED is broadcast with the file name, and any other path ends in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced while the status is SAVING, and onDestroy leaves a file in
			// that state uncancelled.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// Prepare broadcast
					Intent intent = new Intent();
					intent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					// Send broadcast
					sendBroadcast(intent);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Persists a {@link PlaylistStatus}
	 * 
	 * @see PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first so that broadcastError reports the same value; commit() writes
		// synchronously, so readStatus in other components sees the new status once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error that occurred while attempting to save, expand, or
	 * load a playlist.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Prepare broadcast
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Send broadcast
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the persisted status rather than a live instance, so any ContextWrapper
	 * can call them without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
			}
		}
		// Unlike the file, a running or pending builder is cancelled whatever the status is.
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The playlist stays null unless a LOAD or EXPAND produces one, which is what the result
		// branches test.
		Playlist playlist = null;
		boolean saveAfterExpanding;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the name is checked, so a missing name moves the
				// status from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24); // Default is one day
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylistFile(fileName, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back. playlistBuilder may still
					// hold the builder from an EXPAND handled earlier by this instance, and its
					// cancelled state counts here too.
					if (cancelRequested
							|| playlistFile != null && playlistFile.isCancelled()
							|| playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Prepare broadcast
							Intent resultIntent = new Intent();
							resultIntent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, fileName);
							// Send broadcast
							sendBroadcast(resultIntent);
						}
					} else {
						// Prepare broadcast
						Intent resultIntent = new Intent();
						// A null result that was not cancelled arrives here with the status STALE,
						// NOT_FOUND, ERROR_LOADING, or still LOADING.
						resultIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, fileName);
						// Send broadcast
						sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the whole expansion works on one template even
				// if setCurrentPlaylist is called meanwhile.
				final Playlist currentTemplatePlaylist = currentPlaylist;
				if (currentTemplatePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String currentTemplatePlaylistId = currentTemplatePlaylist.id;
					// The resource ids default to 0, which is never a valid resource, so
					// getStringArray throws Resources.NotFoundException unless the caller supplies
					// all four ids.
					final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test, so a save can be requested
					// without a name; savePlaylist then ends in ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentTemplatePlaylist.id);
					} else if (currentTemplatePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the template's id and title and copies its
							// description, version, author and imageUrl; its tracks come from the
							// four parallel resource arrays.
							playlistBuilder = new Playlist.PlaylistBuilder(
								currentTemplatePlaylist.id, currentTemplatePlaylist.title);
							if (playlistBuilder != null) {
								final String[] fileNames =
									resources.getStringArray(fileNamesResId);
								final String[] titles =
									resources.getStringArray(titlesResId);
								final String[] descriptions =
									resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
									resources.getStringArray(trackTypesResId);
								playlistBuilder.description = currentTemplatePlaylist.description;
								playlistBuilder.version = currentTemplatePlaylist.version;
								playlistBuilder.author = currentTemplatePlaylist.author;
								playlistBuilder.imageUrl = currentTemplatePlaylist.imageUrl;
								playlist = playlistBuilder.addTracks(fileNames, titles,
									descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled during the build overrides any playlist it returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentTemplatePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Prepare broadcast
							Intent resultIntent = new Intent();
							resultIntent.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers see
							// the expanded playlist under the id carried in EXTRA_PLAYLIST_ID.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Send broadcast
							sendBroadcast(resultIntent);
						}
						// The save runs only after EXPANDED has been broadcast, so the status then
						// moves on to SAVING and ends in SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentTemplatePlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A SAVE with no current playlist fails the check in savePlaylist and ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread, not behind the queued intents, so cancellation
				// reaches work that is already in progress. The intent is still handed to super,
				// so it is queued and reaches onHandleIntent, where it does nothing.
				cancelRequested = true;
				// Stop actions in progress immediately.
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				if (playlistBuilder != null) playlistBuilder.cancel();
				// stopSelf() ends the service, which then runs onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
