/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through broadcasts. A load reads a file through Playlist.PlaylistFile
 * and keeps the result only if it is no older than the requested max age. An expand rebuilds the
 * current playlist with tracks from four string-array resources through Playlist.PlaylistBuilder
 * and may then save it, while a save writes the current playlist to the named file. The static
 * currentPlaylist links these steps, so expand and save have nothing to work on until a load,
 * expand or setCurrentPlaylist has stored one. Progress is kept as a PlaylistStatus persisted in
 * private shared preferences for the static getStatus helpers, and a cancel intent is acted on in
 * onStartCommand by flagging the running file task and builder.
 */
package com.bradator.bharatanenenunewsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303790_PlaylistManager extends IntentService
{
	/**
	 * ACTION_CANCEL is acted on in onStartCommand; the other actions are handled in
	 * onHandleIntent.
	 */
	static final String ACTION_LOAD = "com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.action.LOAD";

	static final String ACTION_SAVE = "com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.action.SAVE";

	static final String ACTION_EXPAND = "com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.action.EXPAND";

	static final String ACTION_CANCEL = "com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts are sent with CATEGORY_DEFAULT; receivers read EXTRA_STATUS, EXTRA_FILENAME or
	 * EXTRA_PLAYLIST_ID from them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED = "com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_EXPANDED = "com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_ERROR = "com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME";

	static final String EXTRA_PLAYLIST_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_STATUS = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.STATUS";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Resource ids of the string arrays read by ACTION_EXPAND; each defaults to 0 when the extra
	 * is absent.
	 */
	static final String EXTRA_FILES_RES_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILES_RES_ID";
	
	static final String EXTRA_TITLES_RES_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TITLES_RES_ID";
	
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.bradator.bharatanenenunewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Private preferences file holding the last status name under PREFERENCES_STATUS_KEY, so
	 * getStatus can read it without a service instance.
	 */
	private static final String PREFERENCES_FILE_NAME = "com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager";
	
	private static final String PREFERENCES_STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives the service instance; written by a successful load or expand and by
	 * setCurrentPlaylist, and read by expand, save and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Task of the load or save in progress; volatile because onStartCommand and onDestroy flag it
	 * from another thread while the worker thread runs it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * Builder of the expand in progress, volatile for the same cross-thread cancelling as
	 * playlistFile.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set by a cancel intent and not reset anywhere in this class, so every later load or expand
	 * handled by the same instance counts as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns the status last persisted by setStatus, or UNKNOWN when none is stored; valueOf
	 * throws IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
			
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if(preferences != null && preferences.contains(PREFERENCES_STATUS_KEY))
		{
			String statusName = preferences.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());

			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Status of this instance, mirrored into preferences by setStatus and put into EXTRA_STATUS by
	 * error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio303790_PlaylistManager()
	{
		// The name given to IntentService names its worker thread.
		super("Audio303790_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * Called after the queue is drained or after stopSelf from a cancel; tasks still pending or
	 * running are flagged so they stop with the instance.
	 */
	@Override
	public void onDestroy()
	{
		//Do not cancel pending file work while a save is in progress
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
		{
			playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
		}

		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Each branch sets an in-progress status first so that getStatus reports it while the work
	 * runs on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The max age defaults to 86,400,000 ms, one day, when the extra is absent.
				final long playlistMaxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty file name skips loading and ends as ERROR_LOADING.
				if(playlistFileName != null && !"".equals(playlistFileName))
				{
					final Playlist newPlaylist = loadPlaylist(playlistFileName, playlistMaxAgeInMilliSecs);

					// A loaded result is discarded if a cancel arrived during the load, whether
					// seen through the flag, the file task or the builder.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						// In the stale, not-found and I/O-error cases loadPlaylist has already set
						// the status that the not-loaded broadcast carries.
						if(newPlaylist != null)
						{
							if(newPlaylist != null)
							{
								Intent broadcast = new Intent();
							    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current only here, so a stale, failed or
								// cancelled load keeps the previous one.
								currentPlaylist = newPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
							    sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
						    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				            broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
						    sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(playlistFileName, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(playlistFileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so the whole expand works on one playlist even if
				// setCurrentPlaylist replaces the static field meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				
				if(sourcePlaylist != null)
				{
					final String playlistId = sourcePlaylist.id;
					
					final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set and a name that is not empty; a null name passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFileName) 
						? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
						: false;
					
					//Instantiate and configure the builder
					final Playlist newPlaylist;

					// A cancel that arrived before this intent was handled stops the expand before
					// any builder is created.
					if(cancelled)
					{
						newPlaylist = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, sourcePlaylist.id);
					}
					else if(sourcePlaylist != null)
					{
						final Resources resources = getResources();
						
						if(resources != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while addTracks and build run.
							this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							
							if(expander != null)
							{
								String[] files = resources.getStringArray(playlistFilesResId);
								String[] titles = resources.getStringArray(playlistTitlesResId);
								String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Metadata is copied from the source so the expanded playlist
								// keeps its timestamps, version and source besides the id and
								// title.
								expander.lastModified = sourcePlaylist.lastModified;
								expander.version = sourcePlaylist.version;
								expander.expiresAt = sourcePlaylist.expiresAt;
								expander.source = sourcePlaylist.source;
								
								newPlaylist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
							}
							else
							{
								newPlaylist = null;
							}
						}
						else
						{
							newPlaylist = null;
						}				
					}
					else
					{
						newPlaylist = null;
					}
					
					// A builder cancelled during build takes priority over any playlist it
					// returned, so that result is not made current.
					if(expander != null && expander.isCancelled())
					{
						//Update state
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if(newPlaylist != null)
					{
						//Update state
						setStatus(PlaylistStatus.EXPANDED);
						
						if(newPlaylist != null)
						{
							Intent broadcast = new Intent();
						    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so receivers calling getCurrentPlaylist see
							// the expanded playlist.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						    sendBroadcast(broadcast);
						}
						
						//Save the expanded playlist to file
						if(saveAfterExpanding)
						{
							// savePlaylist moves the status on from EXPANDED to SAVING and then
							// SAVED or ERROR_SAVING, and sends its own broadcast.
							savePlaylist(newPlaylist, playlistFileName);
						}
					}
					else
					{
						//Update state
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				}
				else
				{
					//Update state
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// No playlist has been loaded yet, so there is neither a file name nor an id
					// to report.
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// With no current playlist or no file name, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				//Nothing to do here -- cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for every start request, before the intent is queued, which lets a
	 * cancel reach work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
				
				if(expander != null)
				{
					expander.cancel();
				}
				
				//When cancelling, stop ourselves right away
				stopSelf();
			}
		}

	    // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file loaded without cancel or failure and is fresh;
	 * otherwise returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at
	 * LOADING when the task was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String playlistFileName, long playlistMaxAgeInMilliSecs)
	{
		Playlist newPlaylist = null;
		
		playlistFile = new Playlist.PlaylistFile();
			
		if(playlistFile != null)
		{
			try
			{
				// Taken before the read, so the age is measured from when loading started.
				final long now = System.currentTimeMillis();
				
				playlistFile.load(this, playlistFileName);
			
				//Unless loading was stopped or failed, read the playlist if it is not stale
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					// Example: now at 100,000,000 and savedTimeMillis at 40,000,000 give an age of
					// 60,000,000, within a max of 86,400,000, so the playlist is read and the
					// status is FRESH.
					final long ageInMilliSecs = now - playlistFile.savedTimeMillis;

					// A max age of 0 or less turns off the staleness check. A negative age
					// (savedTimeMillis in the future) counts as stale. Example: with a max of
					// 86,400,000 and a file modified 90,000,000 ms ago, the status is STALE and
					// null is returned.
					if(playlistMaxAgeInMilliSecs <= 0 || ageInMilliSecs >= 0 && ageInMilliSecs <= playlistMaxAgeInMilliSecs)
					{
						newPlaylist = playlistFile.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Replaces playlistFile with a save task so cancel and onDestroy see it; a null playlist, a
	 * null or empty name, or an IOException all end as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFileName)
	{
		if(playlist != null && playlistFileName != null && !"".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
		
			if(playlistFile == null)
			{
				return;
			}

			try
			{
				playlistFile.save(this, playlistFileName);
				
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
			    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
			    sendBroadcast(broadcast);
			    
				// Returning here keeps the success path from reaching the error status below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(playlistFileName, null);
	}

	/**
	 * commit writes synchronously, so getStatus called elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(PREFERENCES_STATUS_KEY, status.name()).commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the failure status first; the file name and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String playlistFileName, String playlistId)
	{
		Intent broadcast = new Intent();
	    broadcast.setAction(BROADCAST_ERROR);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra(EXTRA_STATUS, status.name());
	    if(playlistFileName != null)
	    {
	    	broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
	    }
	    if(playlistId != null)
	    {
	    	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    sendBroadcast(broadcast);
	}
}
