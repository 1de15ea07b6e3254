package com.bradator.bharatanenenunewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.bradator.bharatanenenunewsongs.Playlist.PlaylistBuilder;
import com.bradator.bharatanenenunewsongs.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio303864_PlaylistManager extends IntentService
{
	// Intent actions
	public static final String ACTION_LOAD = "com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.action.CANCEL";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.ERROR";

	// Intent data extra values
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This fits in int arithmetic before widening to
	 * long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; 
	
	private static final String PLAYLIST_PREFS_FILE = "com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager";
	private static final String PLAYLIST_PREFS_STATUS = "STATUS";
		
	/**
	 * Mirrors the value persisted by updateStatus. It is volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile PlaylistFile playlistStore;
	private volatile PlaylistBuilder playlistExpander;
	
	// Current playlist
	private static Playlist currentPlaylist;
	
	// Cancel request received
	private volatile boolean cancelled;

	/**
	 * Creates a new playlist manager instance.
	 */
	public Audio303864_PlaylistManager()
	{
		super("Audio303864_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Get the currently selected playlist.
	 * 
	 * @return Current playlist (or null if the playlist hasn't been loaded yet)
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Set the currently selected playlist.
	 * 
	 * @param playlist Playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Get playlist manager current status.
	 * 
	 * @param context Context wrapper
	 * @return Current playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read the persisted status value from preferences
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_FILE, Context.MODE_PRIVATE);
		// With no stored value the result stays UNKNOWN. A stored value must be a PlaylistStatus
		// name, or valueOf throws IllegalArgumentException.
		if ((prefs != null) && prefs.contains(PLAYLIST_PREFS_STATUS))
		{
			String statusName = prefs.getString(PLAYLIST_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * Check whether playlist expansion is in progress or not.
	 * 
	 * @return True if playlist expansion is in progress, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check whether playlist is loading or not.
	 * 
	 * @return True if the playlist is loading, false otherwise
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Check whether playlist is being saved or not.
	 * 
	 * @return True if the playlist is being saved, false otherwise
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving, since an expansion may end in a save
		// (EXTRA_SAVE_AFTER_EXPANDING).
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Cancel playlist store loading
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending()))
			{
				playlistStore.state = PlaylistFile.TaskState.CANCELLED;
			}
		}
		
		// Cancel playlist expansion
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel any ongoing playlist loading or expanding
		if (intent != null)
		{ 
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. Cancel therefore
			// acts at once instead of waiting behind queued LOAD/EXPAND work.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// Cancel playlist store loading
				if (playlistStore != null)
				{
					playlistStore.state = PlaylistFile.TaskState.CANCELLED;
				}
				
				// Cancel playlist expansion
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// CANCEL is also queued here and later ignored in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		boolean saveAfterExpanding = false;
		String outputFilename = null;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisted before the load starts so getStatus/isLoading in other components see
				// LOADING during it.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if ((filename != null) && !"".equals(filename))
				{
					// Load current playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Only report the result if nothing was cancelled
				    if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled()) && 
				    		((playlistExpander == null) || !playlistExpander.isCancelled()))
					{
						// Broadcast results
						if (playlist != null)
						{
							// Create intent with filename as data value
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set current playlist 
							if (playlist != null)
							{
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							}
							
							// Broadcast intent
							sendBroadcast(broadcastIntent);
						}
						else
						{
							// Create intent with filename as data value
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set by loadPlaylist (STALE, NOT_FOUND,
							// ERROR_LOADING). It stays LOADING if the store reported failure.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							// Broadcast intent
							sendBroadcast(broadcastIntent);						
						}
					}
					else
					{
						// A cancelled load is reported through the error broadcast, not
						// NOT_LOADED.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (playlist != null)
				{
					String playlistId = playlist.id;
					
					// All four ids are required. The default 0 makes getStringArray throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(outputFilename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Check if the manager is shutting down
					if (!cancelled)
					{
						// Check if the current playlist is present
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// Create playlist expander and expand playlist
								playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
								if (playlistExpander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									playlistExpander.description = playlist.description;
									playlistExpander.language = playlist.language;
									playlistExpander.author = playlist.author;
									playlistExpander.version = playlist.version;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					}
					
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							// Create intent with expanded playlist id as data value
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only by a successful expansion,
							// before listeners get the broadcast.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							// Broadcast intent
							sendBroadcast(broadcastIntent);
						}
						
						// Save playlist
						if (saveAfterExpanding)
						{
							// Runs after EXPANDED is broadcast, so listeners get two broadcasts
							// (expanded, then saved or error).
							savePlaylist(expandedPlaylist, outputFilename);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}			
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Ignore (handled with onStartCommand)
			}
		}
	}

	/**
	 * Load playlist from file.
	 * 
	 * @param filename Playlist filename
	 * @param maxAgeMillisecs Maximum age of the playlist file in milliseconds (zero or negative 
	 *        value for no age limit)
	 * @return Playlist loaded from the file (or null if loading failed or the file is too old)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Load playlist store from file
		Playlist playlist = null;
		playlistStore = new PlaylistFile();
		if (playlistStore != null)
		{
			// Captured before loading, so load time does not count toward the file's age.
			long currentTime = System.currentTimeMillis();
			
			try
			{
				playlistStore.load(this, filename);
				// Cancelled or failed loads return null without changing status from LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed())
				{
					playlist = null;
				}
				else
				{
					// Check that playlist isn't too old
					long timeSinceLastUpdate = currentTime - playlistStore.savedTimeMillis;
					// For example, maxAge 86,400,000 with savedTimeMillis one hour ago gives
					// 3,600,000, which is FRESH. A negative difference (savedTimeMillis in the future)
					// counts as STALE.
					if ((maxAgeMillisecs <= 0) || ((timeSinceLastUpdate >= 0) && (timeSinceLastUpdate <= maxAgeMillisecs)))
					{
						playlist = playlistStore.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
					else
					{
						updateStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Must stay ahead of the IOException catch because FileNotFoundException is its
				// subclass.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		
		return playlist;
	}
	
	/**
	 * Save playlist to file.
	 * 
	 * @param playlist Playlist to save 
	 * @param outputFilename Filename to save the playlist. 
	 */
	private void savePlaylist(Playlist playlist, String outputFilename)
	{
		boolean saved = false;
		if ((playlist != null) && (outputFilename != null) && !"".equals(outputFilename))
		{
			updateStatus(PlaylistStatus.SAVING);
			// Replacing the store here and setting SAVING above keeps onDestroy from cancelling
			// this save.
			playlistStore = new PlaylistFile(playlist);
			if (playlistStore == null)
			{
				return;
			}
			try
			{
				playlistStore.save(this, outputFilename);
				
				// Reached only if save returned without throwing.
				updateStatus(PlaylistStatus.SAVED);
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (saved)
		{
			// Communicate task completion to main activity
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, outputFilename);
			
			// Broadcast intent
			sendBroadcast(broadcastIntent);
		}
		else
		{
			// Also reached for a null playlist or a null/empty filename, with no save attempted.
			updateStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(outputFilename, null);
		}
	}
	
	/**
	 * Update playlist manager status.
	 * 
	 * @param newStatus New status value
	 */
	private void updateStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		
		// commit() writes synchronously, so a getStatus call right after sees the new value.
		// Blocking is acceptable on the worker thread.
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_PREFS_STATUS, this.status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error to the main activity.
	 * 
	 * @param filename Filename
	 * @param playlistId Playlist id
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Create intent with error status and playlist id as data values
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at call time, which tells receivers which step failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		// Broadcast intent
		sendBroadcast(broadcastIntent);				
	}
}
