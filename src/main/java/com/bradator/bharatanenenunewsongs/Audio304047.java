/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService. The
 * screen has a control bar with play/pause, previous/next, shuffle, repeat and a seek bar. When
 * the playlist is expandable, Audio304047_PlaylistManager loads or expands it in the background
 * and reports back by broadcast. Each result replaces the `playlist` field, goes to the adapter,
 * and is handed to the service when the service was on the old list. Otherwise the playlist is
 * built directly from resource arrays. onStart binds the service and registers the receivers, and
 * onStop saves the list, unbinds and unregisters, so these run once per visible period. Shuffle
 * and repeat modes live in shared preferences and are pushed onto both the local and the service
 * playlist. Track context menus set tracks as ringtones after a write-settings step and a
 * storage-permission step, share text, or open a track-info dialog filled by background lookups.
 */
package com.bradator.bharatanenenunewsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own selection and
 * context-menu listener for the track rows, so every control and row callback arrives in the
 * methods below.
 */
public class Audio304047 extends AndromoActivity implements View.OnClickListener,
		TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Returns "audio_event", built from the literal "Audio" in lower case plus a suffix; the call
	 * sites discard the value.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The track whose info dialog is being prepared. onContextItemSelected sets it,
	 * onPrepareDialog reads it to start the lookup, and showTrackInfo or a cancel clears it. It is
	 * saved in the bundle so a lookup interrupted by recreation can be shown again.
	 */
	AudioItem pendingTrackItem;

	/** Request code for setting a track as ringtone. */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;

	/** Request code for setting a track as notification sound. */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;

	/** Request code for setting a track as alarm sound. */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult matches it. It is kept apart from the permission codes 1 to 3, which share
	 * the pending request fields.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	// ringtone types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * These type values go to SetRingtoneService as the RINGTONE_TYPE extra. getRingtoneTypeName
	 * accepts exactly these three values and throws on any other.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the max age passed to loadPlaylist by
	 * onCreate and onRestart; onCreate passes 0 instead while track-info state is being restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Intent extra holding the playlist position to play; onClick sends the playlist's current
	 * index and playTrackAt sends the tapped row.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.bradator.bharatanenenunewsongs.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.bradator.bharatanenenunewsongs.extra.PLAYER_TYPE";

	/**
	 * File names this screen hands to the playlist manager and to the cache service, so this
	 * screen's saved list and cache stay separate from other screens.
	 */
	private static final String PLAYLIST_FILENAME = "Audio304047_playlist.json";
	private static final String CACHE_FILENAME = "Audio304047_cache.dat";

	/**
	 * Preference file for the shuffle and repeat modes under the keys PLAYLIST_MODE and
	 * REPEAT_MODE. It is separate from the activity preferences that saveListState uses for scroll
	 * position.
	 */
	private static final String PREFS_NAME = "com.bradator.bharatanenenunewsongs.AudioActivity";

	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate; a key renamed in one place
	 * but not the other silently restores defaults.
	 */
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_ITEM = "GettingTrackInfo";

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";

	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/**
	 * Stores progressWhenReady, so a refresh spinner requested before recreation is shown again
	 * once the new menu exists.
	 */
	private static final String KEY_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when a spinner was requested before refreshMenuItem existed; onCreateOptionsMenu then
	 * starts it. Both startRefreshSpinner with a menu item and stopRefreshSpinner clear it.
	 */
	private boolean progressWhenReady;
	/**
	 * The refresh action item, or null before the menu is built or when the menu has no refresh
	 * item.
	 */
	private MenuItem refreshMenuItem;

	// pending permission request and the track it applies to
	private int pendingRequestCode = -1;
	/**
	 * The playlist position of the track. It is -1 when nothing is pending. It is reset together
	 * with pendingRequestCode on every outcome.
	 */
	private int pendingItemIndex = -1;

	/**
	 * The list shown on screen. It is null until built in onCreate or delivered by a
	 * playlist-manager broadcast. The service may hold the same instance or a different one, and
	 * isSamePlaylist is how the two are compared.
	 */
	private Playlist playlist;

	/**
	 * Whether the options menu keeps its refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or track-list refresh starts track 0 and then clears
	 * it. onCreate resets it to false.
	 */
	private boolean seekToStartPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * -1 means no theme color yet; onCreate replaces it with the default tint. The share fallback
	 * text uses it to look up the app title.
	 */
	int themeColor = -1;

	/**
	 * Gate which context-menu entries are added and acted on. The ringtone entry also needs voice
	 * telephony.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Whether the share item stays in the options menu and is shown as an action.
	 */
	private boolean shareOptionEnabled = true;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * The content view of the track-info dialog, inflated in onCreateDialog. It stays null until
	 * that dialog is first created, so code that fills it checks for null.
	 */
	private View trackInfoView;
	private TextView trackTitleView;

	/**
	 * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and applied
	 * again by updateTrackInfoViews after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Text shown by the info dialog. showTrackInfo sets the title, the stream-status text and the
	 * description, and blanks artist, album and year. All six survive recreation through the
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Ids for the activity's managed dialogs. The same dialog object is reused, and
	 * onPrepareDialog runs on each showDialog call.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int METADATA_DIALOG_ID = 3;

	/**
	 * True from showTrackInfo until the info dialog's OK button or a cancel. It decides whether
	 * the dialog's scroll position is saved and whether onCreate treats the info state as needing
	 * restoration.
	 */
	boolean showingTrackInfo;

	/**
	 * The running metadata lookup, if any. It is cancelled with interruption on destroy or when
	 * the progress dialog is cancelled.
	 */
	MetadataTask trackInfoTask;

	/**
	 * URI of the last live stream whose status lookup returned no data. isNewErrorHtml compares
	 * against it, so reopening info for that same stream skips the network lookup and shows the
	 * plain info.
	 */
	volatile String lastBadHtml;

	/**
	 * Set while the cache service connection is up; cacheConnection updates it.
	 */
	private boolean cacheBound;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The last text given to setTrackTitleText. It is saved across recreation, and the state
	 * handlers compare it with the no-track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Loaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Last toolbar swatch color, also applied as the music bar background.
	 */
	private int swatchColor;

	/**
	 * Defaults until applyThemeColors runs at the end of onCreate. activeColor tints play/pause
	 * and text; inactiveColor tints shuffle and repeat when off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound is true only between connect and disconnect callbacks. bindRequested stops a
	 * second bindService while a bind is outstanding. onStop unbinds when either is set and clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Null until audioConnection connects and after onDestroy; nearly every use checks for null
	 * first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheStore cacheStore;

	/**
	 * Syncs the screen with the service once the bind completes; this is the first moment the
	 * service state can be read.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be the app's ServiceBinder; the service is taken from its
			// serviceReference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// update the UI from the service
			refreshSeekBar();
			// A paused service makes the current time blink, matching what the STATE_CHANGED
			// Paused case does later.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Reconciles playlists. If the service has none or an empty one, it gets ours with no
			// resume. If it holds the same playlist, we adopt the service's instance, which
			// carries its current index and state, and the adapter switches to it. A different
			// playlist on the service is left untouched.
			if (playlist != null && audioService != null) {
				Playlist newerPlaylist = audioService.getPlaylist();
				if (newerPlaylist == null || newerPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(newerPlaylist)) {
					playlist = newerPlaylist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newerPlaylist);
					}
				}
				// A deferred start of track 0 runs only here, once the service exists, and only
				// when a playlist is present.
				if (seekToStartPending) {
					playTrackAt(0);
					seekToStartPending = false;
				}
			}

			// The indicators reflect the stored preferences, not the service's list, so they are
			// correct even when the service plays another playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connects to the audio cache service and asks it to load this screen's cache file as soon as
	 * it is bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Same binder contract as audioConnection: the service comes from the ServiceBinder's
			// reference.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// load this activity's cache file
			audioCacheService.requestCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The store is only meaningful while the cache service is connected.
			cacheStore = null;
		}
	};

	/**
	 * Which visibility the next blink tick applies; the blinker flips it on every tick.
	 */
	private boolean blinkVisible = false;

	// blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each BlinkTimer tick alternates the current-time label between visible and
			// invisible; stopBlinking forces it visible again.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with no looper argument during construction, so it posts to the main thread;
	 * showTrackInfo uses it to do dialog work there.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 means it was not read.
	 */
	private int displayRotation = -1;

	/**
	 * Advances the seek bar and time label once a second from the service position. It reschedules
	 * itself only while the service reports playing, so the loop ends by itself on pause or stop.
	 * A position of -1 is shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// No service or no seek bar (nulled in onStop) ends the loop without reposting.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// neither result needs handling here
			if ("com.bradator.bharatanenenunewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bradator.bharatanenenunewsongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives results from Audio304047_PlaylistManager: loaded, not loaded, expanded, saved and
	 * error. Loaded and expanded both swap in the manager's current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced. It is true when the service has no
				// playlist or is on the one being replaced, and only then is the new list pushed
				// to the service below. A null service leaves it false, so the service calls are
				// skipped.
				boolean serviceOnOldPlaylist = false;
				if (audioService != null) {
					serviceOnOldPlaylist = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist);
				}

				// Read before the swap because the stored modes override whatever modes the loaded
				// playlist carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the playlist over through a static holder instead of the
				// broadcast intent; a null result leaves the current list as it is.
				Playlist newPlaylist = Audio304047_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode; // repeat is stored in its own preference
					playlist.shuffleMode = shuffleMode; // likewise for shuffle

					// Maps the service's current track onto the new list; at this point `playlist`
					// already refers to newPlaylist.
					transferPlaybackPosition(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved back to disk here; after expansion the
					// manager already saves because expandPlaylist asks it to.
					savePlaylistToDisk();
					if (serviceOnOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshSeekBar();

					// Blinking resumes for a paused service only when it plays this screen's list.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}

			} else if ("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so it is rebuilt from its sources; the expand result
				// returns as PLAYLIST_EXPANDED.
				expandPlaylist();

			} else if ("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceOnOldPlaylist = false;
				if (audioService != null) {
					serviceOnOldPlaylist = audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio304047_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode; // repeat is stored in its own preference
					playlist.shuffleMode = shuffleMode; // likewise for shuffle

					transferPlaybackPosition(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceOnOldPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshSpinner();

			} else if ("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do

			} else if ("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is an enum name. valueOf throws IllegalArgumentException for a
				// name that is not a PlaylistStatus.
				String statusName = intent.getStringExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						// Only expansion failures stop the spinner; loading never starts it.
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							// do nothing
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the control bar and the track rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored while the service is unbound or plays a different
			// playlist, so another list's playback never changes this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.bradator.bharatanenenunewsongs.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// The STATE extra must name a PlaybackState; a missing or unknown name makes
				// valueOf throw.
				switch (AudioService.PlaybackState.valueOf(name)) {
					// A new track is starting: show its now-playing text, switch to the pause
					// button, and reset time and progress to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop blanks the title unless it currently shows the no-track message,
						// which stays. A null statusText also leaves the title as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					case Playing:
						refreshSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Rows are redrawn so per-row playing or paused markers follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.bradator.bharatanenenunewsongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.bradator.bharatanenenunewsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}

			} else if ("com.bradator.bharatanenenunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.NOW_PLAYING_TEXT");
				// An empty or missing title shows the no-track string. A non-empty title is
				// blanked when the service is stopped, unless the no-track message is showing.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitleText(title);

			} else if ("com.bradator.bharatanenenunewsongs.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do

			} else if ("com.bradator.bharatanenenunewsongs.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, meaning no row, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info)
		// and the item id carries the playlist position; onContextItemSelected decodes both. An
		// invalid position adds nothing.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null)  {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only on devices with voice telephony; setTrackAs checks this
			// again.
			if (ringtoneMenuEnabled && hasVoiceTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position assigned in onCreateTrackContextMenu.
		int position = item.getItemId();

		// A -1 item id is passed straight to super.
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
						// Each set-as action checks the write-settings permission first, which is
						// always true below API 23. With it, applyWithStoragePermission handles
						// storage access. Without it, requestWriteSettings opens the settings
						// screen, and onActivityResult resumes with the stored code and position.
						if (canWriteSettings()) {
							applyWithStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
						} else {
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
						}
					}
					// The case returns true even when the action is disabled, so super never sees
					// these groups.
					return true;

				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							applyWithStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, position);
						}
					}
					return true;

				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							applyWithStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
						} else {
							requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, position);
						}
					}
					return true;

				// Sharing builds its text from the row's item. The app-title fallback is used only
				// when the built text is empty. Missing playlist or item shows a toast and sends
				// nothing.
				case 4:
					if (shareMenuEnabled) {
						Intent sendIntent = null;

						String descriptionText;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(position);
							if (shareItem != null) {
								descriptionText = buildListeningText(shareItem);
								if (descriptionText.length() == 0) {
									descriptionText = (getString(R.string.listening_to,
											ThemeColors.getAppTitle(this, themeColor)));
								}
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, descriptionText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					return true;

				// Only stores the item and opens the progress dialog; onPrepareDialog starts the
				// actual lookup.
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							trackItem.trackType.isLive();
							pendingTrackItem = trackItem;
							showDialog(METADATA_DIALOG_ID);
						}
					}
					return true;

				// Queues a download of a non-live, downloadable item. With the cache service bound
				// the call is direct. Otherwise a DOWNLOAD intent with FROM_URI and AUTOPLAY
				// extras starts the service. The last argument true here and false in case 12
				// mirrors the AUTOPLAY extra of the fallback intent.
				case 11:
					if (playlist != null) {
						AudioItem streamItem = playlist.getItem(position);
						if (streamItem != null && streamItem.isDownloadable()) {
							boolean isStreamCacheItem = streamItem.trackType.isLive();
							if (!isStreamCacheItem) {
								if (audioCacheService != null) {
									audioCacheService.download(streamItem.uri,
											false, true);
								} else {
									Intent intent = new Intent(
											"com.bradator.bharatanenenunewsongs.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", streamItem.uri);
									intent.putExtra("com.bradator.bharatanenenunewsongs.extra.AUTOPLAY",
											true);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					return true;

				// Same as case 11 but without autoplay and without the analytics calls.
				case 12:
					if (playlist != null) {
						AudioItem streamItem = playlist.getItem(position);
						if (streamItem != null && streamItem.isDownloadable()) {
							boolean isStreamCacheItem = streamItem.trackType.isLive();
							if (!isStreamCacheItem) {
								if (audioCacheService != null) {
									audioCacheService.download(streamItem.uri,
											false, false);
								} else {
									Intent intent = new Intent(
											"com.bradator.bharatanenenunewsongs.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", streamItem.uri);
									intent.putExtra("com.bradator.bharatanenenunewsongs.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					return true;

				// Cancelling needs a bound cache service; otherwise nothing happens.
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem cacheItem = playlist.getItem(position);
							if (cacheItem != null) {
								audioCacheService.cancelDownload(cacheItem.uri);
							}
						}
					}
					return true;

				// Both groups play the row at the given position.
				case 14:
				case 15:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause applies only when the service plays this playlist and the row is its
				// current track; other rows are ignored.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setResumePlayback(false);
								startService(new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass()));
							}
						}
					}
					return true;

				// Same guard as the pause case, but it sends the stop action.
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setResumePlayback(false);
								startService(new Intent(audioService.getStopAction(), null, this,
										audioService.getClass()));
							}
						}
					}
					return true;

				// Resets the stored playback progress of a row to 0. If the row is the service's
				// current track on this list, playback also seeks to 0. Rows redraw only when
				// something was actually reset.
				case 18:
					if (audioService != null && playlist != null) {
						boolean doUpdateProgress = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							doUpdateProgress = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								doUpdateProgress = true;
							}
						}
						if (doUpdateProgress) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;

				// Deletes the row's cached file, directly when the cache service is bound or
				// through a DELETE intent otherwise.
				case 19:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(cacheItem.uri);
							} else {
								Intent intent = new Intent(
										"com.bradator.bharatanenenunewsongs.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", cacheItem.uri);
								startService(intent);
							}
						}
					}
					return true;

				default:
					// do nothing
					break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// pendingItemIndex was stored by applyWithStoragePermission before asking. An empty result
		// array, or any result other than granted, counts as a denial and does nothing.
		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingItemIndex, RINGTONE_TYPE_ALARM);
				}
				break;
			default:
				// unexpected
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// clear request
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only state that the bundle restores in onCreate is written here. The scroll offset is
		// captured live, and only while the info dialog is showing with its scroll view present.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable(KEY_GETTING_TRACK_ITEM, pendingTrackItem);
		}
		outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read into trackInfoScrollY as well as the bundle, so the field
		// matches what was saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
			}
		}

		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(KEY_REFRESH_IN_PROGRESS, progressWhenReady);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running lookup so its callback cannot show a dialog for a destroyed
		// activity, then stops the blinker.
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		// A paused track's blinking time stops with the screen.
		blinker.stop();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls are inflated and wired first, then the list, then the saved
		// state, and only then is the playlist source chosen, because that step may call
		// refreshTrackList, which needs recyclerView and layoutManager.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio304047_activity_title);

		// inflate the music controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking a new one.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Cached button fields are reused when already set; updatePlayPauseButtons looks them up
		// the same way.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means unset; the default tint is used for the share fallback title.
		if (themeColor == -1)
		{
			themeColor = ThemeColors.getDefaultTint(this);
		}

		boolean trackInfoNeedsRefresh = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_ITEM);
			// The info dialog or its lookup was open before recreation, so a fresh load is
			// requested with max age 0 instead of a day.
			trackInfoNeedsRefresh = pendingTrackItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_POSITION, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// A restored status line is shown at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(KEY_REFRESH_IN_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(
					KEY_PLAYLIST_IS_EXPANDABLE);
		}
		seekToStartPending = false;

		// A new load or build starts only when the manager is idle. While it is busy, its pending
		// broadcast delivers the list to playlistManagerReceiver.
		if (!Audio304047_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio304047_track_types,
					R.array.Audio304047_track_files);
			if (playlistExpandable) {
				// Expandable lists get the refresh action and are loaded asynchronously.
				needRefreshAction = true;
				// the result arrives in playlistManagerReceiver
				loadPlaylist(!showingTrackInfo && !trackInfoNeedsRefresh ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				// Non-expandable lists are built synchronously from the four resource arrays,
				// using the stored shuffle and repeat modes and this class as owner, and are shown
				// at once.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.storageKey = "Audio304047/playlist_786787_679314_304047";
				Playlist.PlaylistBuilder trackExpander = expander.addTracks(this, R.array.Audio304047_track_files,
						R.array.Audio304047_track_titles,
						R.array.Audio304047_track_descriptions,
						R.array.Audio304047_track_types);
				trackExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on a fresh start; after
			// recreation the restored bundle values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio304047_track_types,
						R.array.Audio304047_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the menu does not exist yet, startRefreshSpinner defers the spinner through
			// progressWhenReady.
			if (Audio304047_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// hardware volume keys control music playback
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads a banner into the layout's ad container.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch color, so the colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the first visible row and the current track so refreshTrackList can scroll back to
		// it.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// The menu is inflated first, and items are then removed or adjusted according to the
		// feature flags.
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept and remembered only for expandable lists; a spinner deferred
		// earlier starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio item matching the stored shuffle mode: SEQUENTIAL maps to off and
		// anything else to on.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int checkedShuffleItemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					checkedShuffleItemId = R.id.shuffle_mode_off;
				}
				MenuItem checkedShuffleItem = shuffleSubMenu.findItem(checkedShuffleItemId);
				if (checkedShuffleItem != null) {
					checkedShuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Every branch below overwrites the initial 0, and unknown modes fall back to the
				// off item.
				int checkedRepeatItemId = 0;
				switch (repeatMode) {
					case OFF:
						checkedRepeatItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedRepeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedRepeatItemId = R.id.repeat_mode_all;
						break;
					default:
						// unknown
						checkedRepeatItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedRepeatItemId);
				if (checkedRepeatItem != null) {
					checkedRepeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle cases leave handled false, so those items also go to
		// super.onOptionsItemSelected. The repeat cases count as handled only when a playlist
		// exists.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.stop:
				// stop if we can
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before re-expansion, so refreshTrackList can
				// restore it when the new list arrives.
				saveListState();
				expandPlaylist();
				handled = true;

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				// This item always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Share text comes from the service's now-playing text when the service is prepared,
			// plus the item URI when the item allows sharing it. Without a prepared service it
			// comes from the playlist's current item. If still empty, it says the user is
			// listening to the app.
			case R.id.share:
				String trackText = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri()) {
						if (trackText.length() > 0) {
							trackText += " ";
						}
						trackText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackText = buildListeningText(playlist.getCurrentItem());
				}
				String descriptionText = trackText;
				if (descriptionText.length() == 0) {
					descriptionText = (getString(R.string.listening_to,
							ThemeColors.getAppTitle(this, themeColor)));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, descriptionText);
				startActivity(sendIntent);
				handled = true;
				break;

			default:
				// this returns false
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on restart. An EXPANDED status triggers a fresh
		// expansion, a SAVED status a load of the saved file with the one-day max age, and any
		// other status nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio304047_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					// launch an audio intent
					if (audioService != null) {
						// Play always hands this screen's playlist to the service and asks for its
						// current index. The index is 0 without a playlist, and may be -1 if the
						// playlist has no current track.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = 0;
						if (playlist != null) {
							trackIndex = playlist.getCurrentIndex();
						}
						intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
						intent.putExtra(EXTRA_PLAYER_TYPE, 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					// pause if we can
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;

				case R.id.stop:
					// stop if we can
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;

				case R.id.prev:
					// When the service plays this list, it does the skipping. Otherwise only the
					// local cursor moves and the rows redraw, with no playback.
					if (isPlayingCurrentPlaylist()) {
						// tell audioService to skip to previous
						Intent prevIntent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
						startService(prevIntent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						// tell audioService to skip to next
						Intent nextIntent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(nextIntent);
					} else if (playlist != null) {
						playlist.advance(Playlist.PlaylistAdvance.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;

				// Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
					// for each step.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;

				default:
					// do nothing
					break;
			}
		}
	}

	/**
	 * Reconciles the cache service's per-track entries with the files on disk and with the
	 * service's playback state, off the UI thread. It reads the host's fields from the worker
	 * thread, so host must be set before execute. It returns whether any entry changed, so
	 * onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio304047 host;

		@Override
		protected final Object doInBackground(Object[] args) {
			if (host.playlist == null || host.audioCacheService == null) {
				// Without a playlist or a bound cache service there is nothing to reconcile.
				return new Boolean(false);
			}

			boolean doUpdate = false;
			boolean streamingAllowed = NetworkUtils.isStreamingAllowed();
			boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
			if (host.audioService != null) {
				boolean isPlaylistService = false;
				AudioItem currentItem = null;
				isPlaylistService = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
				if (isPlaylistService) {
					currentItem = host.audioService.getCurrentItem();
				} else {
					// The empty placeholder makes matches() false for every row when the service
					// plays another list, so no row counts as currently playing.
					currentItem = AudioItem.empty();
				}
				int size = host.playlist.size();
				// The loop checks isCancelled each step so onStop's cancel ends it early.
				for (int i = 0; i < size && !isCancelled(); ++i) {
					AudioItem nextItem = host.playlist.getItem(i);
					if (nextItem == null) {
						continue;
					}
					String nextUrl = nextItem.uri;
					boolean currentlyPlaying = nextItem.matches(currentItem);

					if (host.audioCacheService.hasItem(nextUrl)) {
						// clear the downloaded flag if the cached file is unusable
						CacheItem nextCacheItem = host.audioCacheService.getItem(nextUrl);
						// A downloaded flag is cleared when streaming is not allowed or the cached
						// file is gone.
						if (nextCacheItem.downloaded) {
							if (!streamingAllowed || !host.cachedFileExists(nextUrl)) {
								host.audioCacheService.setDownloaded(nextUrl, false);
								doUpdate = true;
							}
						}

						// A queued entry is downloaded only when downloads are allowed and the
						// item is downloadable and not live. Otherwise, a PLAYING or STREAMING
						// entry whose track is not the service's current one on this list is reset
						// to STOPPED.
						CacheItem.CacheItemState cacheItemState = nextCacheItem.state;

						// check requests for QUEUED items
						if (downloadAllowed && cacheItemState == CacheItem.CacheItemState.QUEUED) {
							if (nextItem.isDownloadable() && !nextItem.trackType.isLive()) {
								host.audioCacheService.download(nextItem.uri, false, false);
							}
						} else {
							// check active item states
							if (cacheItemState == CacheItem.CacheItemState.PLAYING
									|| cacheItemState == CacheItem.CacheItemState.STREAMING) {

								// force reset if apparently stopped
								if (!isPlaylistService || (!currentlyPlaying)) {
									host.audioCacheService.setStatus(nextUrl, CacheItem.CacheItemState.STOPPED);
									doUpdate = true;
								}
							}
						}
					}

					// check if service is running our track
					if (isPlaylistService && currentlyPlaying) {
						// The row the service is on gets STREAMING or PLAYING while playing and
						// PAUSED while paused. A stopped service leaves the entry as it is.
						if (host.audioService.isPlaying()) {
							if (host.audioService.isStreaming()) {
								host.audioCacheService.setStatus(nextUrl, CacheItem.CacheItemState.STREAMING);
								doUpdate = true;
							} else {
								host.audioCacheService.setStatus(nextUrl, CacheItem.CacheItemState.PLAYING);
								doUpdate = true;
							}
						} else if (host.audioService.isPaused()){
							// service is paused
							host.audioCacheService.setStatus(nextUrl, CacheItem.CacheItemState.PAUSED);
							doUpdate = true;
						}
					}
				}
			} else {
				// no service, only check the downloaded states
				int size = host.playlist.size();
				// Without the audio service only the downloaded flags are checked, with the same
				// rule as above.
				for (int i = 0; i < size && !isCancelled(); ++i) {
					AudioItem nextItem = host.playlist.getItem(i);
					if (nextItem == null) {
						continue;
					}
					String nextUrl = nextItem.uri;
					if (host.audioCacheService.hasItem(nextUrl)) {
						if (host.audioCacheService.getItem(nextUrl).downloaded) {
							if (!streamingAllowed || !host.cachedFileExists(nextUrl)) {
								host.audioCacheService.setDownloaded(nextUrl, false);
								doUpdate = true;
							}
						}
					}
				}
			}

			return new Boolean(doUpdate);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean result = (Boolean) obj;
			// Redraws only when the task was not cancelled and reported a change.
			if (!isCancelled() && result) {
				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Player type is reloaded on every start, so a change made on another screen applies here.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested is set before binding, so a second onStart or playTrackAt does not bind
		// again while the connection is pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.bradator.bharatanenenunewsongs.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
			// audioConnection.
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start, guarded by its null field; onStop
		// unregisters it and nulls the field.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.bradator.bharatanenenunewsongs.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.bradator.bharatanenenunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.bradator.bharatanenenunewsongs.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.bradator.bharatanenenunewsongs.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.bradator.bharatanenenunewsongs.broadcast.ERROR");
			// Every filter also carries the default category.
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.bradator.bharatanenenunewsongs.SetRingtoneService.RINGTONE_SET");
			audioFilter.addAction("com.bradator.bharatanenenunewsongs.SetRingtoneService.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, audioFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.PLAYLIST_LOADED");
			audioFilter.addAction("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			audioFilter.addAction("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.PLAYLIST_SAVED");
			audioFilter.addAction("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			audioFilter.addAction("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, audioFilter);
			}
		}

		// Until the service connects, this just finds the seek bar and disables it.
		refreshSeekBar();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding and will
		// write the file itself.
		if (playlistExpandable &&
				!Audio304047_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToDisk();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A pending bind is undone too, so a connection finishing after stop does not leak.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again on the next start; progressUpdater
		// stops rescheduling without a seek bar.
		trackTitleView = null;
		seekBar = null;

		// A running spinner is collapsed, and no deferred spinner survives the stop.
		stopRefreshSpinner();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int returnColor, int swatchActionBarColor) {

		// music controls
		if (returnColor != -1) {
			// A returnColor of -1 means no swatch, and the music bar keeps its background.
			swatchColor = returnColor;
			LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
			if (musicBar != null) {
				musicBar.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(swatchActionBarColor);
	}

	private void applyWithStoragePermission(int requestCode, int position) {
		// The request is recorded first because the permission answer arrives later in
		// onRequestPermissionsResult or the rationale dialog listener.
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, a confirm dialog explains the need
			// first. OK requests the permission with the stored code, and Cancel or dismissal
			// clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio304047.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With permission already granted, the action runs at once and the pending request is
			// cleared, since no callback will follow.
			switch (requestCode) {
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
					setTrackAs(position, RINGTONE_TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
					setTrackAs(position, RINGTONE_TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
					setTrackAs(position, RINGTONE_TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void refreshSeekBar() {
		// The seek bar is looked up again on each call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this screen's playlist; otherwise it
			// is disabled and left unchanged.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The max is the track duration in the same units as getCurrentPosition, so
					// progress and seeking use the service's position scale.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second updater only while playing; paused or
					// prepared-but-idle tracks need no ticking.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seeks only on user drags; programmatic setProgress calls arrive with fromTouch
				// false and are ignored. Dragging while another list plays only updates the label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
						if (fromTouch && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				// The play/pause buttons follow the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void resetSeekBar() {
		// Resets progress and label to zero, finding the seek bar again if onStop cleared it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// The label is made visible again because the blinker may have stopped while it was
		// hidden. Without the label view nothing is stopped.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean cachedFileExists(String url) {
		// False when the cache service is not bound or the URL is null or empty; otherwise it
		// checks the path the cache service maps the URL to.
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The check uses the "material" navigation style.
		return Audio304047.navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio304047_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// The layout must contain the recycler, the music_controls stub and the ad container, all
		// of which onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	private void saveListState() {
		// Stores the first fully visible row, with -1 (no row) stored as 0, plus the playlist's
		// player state and current track. commit writes synchronously, so the values exist before
		// the activity can be killed.
		if (layoutManager != null) {
			int itemIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == -1) {
				itemIndex = 0;
			}

			SharedPreferences listState = getPreferences(MODE_PRIVATE);
			if (listState != null) {
				SharedPreferences.Editor editor = listState.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the write-settings screen returns, the permission is checked again. If it is
		// granted and a request is pending, the storage step resumes with the stored code and
		// position; if refused, the pending request is dropped.
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					applyWithStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the share line. With a title it gives the title, then any of artist, album and year
	 * in parentheses, then the URI when the item allows sharing it; for example title "Song",
	 * artist "A", album "B" gives "Song (A, B)". Without a title it uses the URI alone. A null
	 * item gives an empty body.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String audioText = "";
		if (audioItem != null) {
			audioText = audioItem.title;
			if (audioText == null || audioText.length() <= 0) {
				audioText = "";
				String filepath = audioItem.uri;
				if (filepath != null && filepath.length() > 0) {
					audioText = audioItem.uri;
				}
			} else {
				String trimmedArtistString = audioItem.artist;
				String trimmedAlbumString = audioItem.album;
				String trimmedYearString = audioItem.year;
				boolean hasArtist = trimmedArtistString != null && trimmedArtistString.length() > 0;
				boolean hasAlbum = trimmedAlbumString != null && trimmedAlbumString.length() > 0;
				boolean hasYear = trimmedYearString != null && trimmedYearString.length() > 0;
				// Parentheses appear only when at least one of artist, album or year is present,
				// and the present parts are comma-separated in that order.
				if (hasArtist || hasAlbum || hasYear) {
					audioText += " (";
					if (hasArtist) {
						audioText += trimmedArtistString;
						if (hasAlbum) {
							audioText += ", " + trimmedAlbumString;
						}
						if (hasYear) {
							audioText += ", " + trimmedYearString;
						}
					} else if (hasAlbum) {
						audioText += trimmedAlbumString;
						if (hasYear) {
							audioText += ", " + trimmedYearString;
						}
					} else if (hasYear) {
						audioText += trimmedYearString;
					}
					audioText += ")";
				}
				if (audioItem.shouldShareUri()) {
					if (audioText.length() > 0) {
						audioText += " ";
					}
					audioText += audioItem.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format, so the callers' length checks
		// see the formatted text.
		return getString(R.string.listening_to, audioText);
	}

	private boolean isPlayingCurrentPlaylist() {
		// This is the guard most service actions use: the service is bound and holds the same
		// playlist as this screen.
		return audioService != null && (playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	// carry the service's current track over to the new playlist and hand it to the service
	private void transferPlaybackPosition(Playlist newPlaylist) {
		// At the call sites `playlist` already refers to newPlaylist, so the isIdenticalTo check
		// compares the service's list with the new one. If the service plays an unrelated list,
		// the method returns without touching it. If the service has no list, it still gets the
		// new one.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkConsistency();
				if (!oldPlaylist.isIdenticalTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old current index is kept when the item there still matches the
					// service's current item. Otherwise the service item is searched in the new
					// list, first as an item and then by URI. An index the new list cannot hold is
					// not applied.
					int currentAudioItemIndex = oldPlaylist.getCurrentIndex();
					// find the current item in the new playlist
					if (currentAudioItemIndex == -1 || !AudioItem.areSame(
							oldPlaylist.getItem(currentAudioItemIndex), audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							currentAudioItemIndex = newPlaylist.indexOf(currentAudioItem);
							if (currentAudioItemIndex == -1) {
								currentAudioItemIndex = newPlaylist.indexOf(currentAudioItem.uri);
							}
						} else {
							currentAudioItemIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentAudioItemIndex)) {
						newPlaylist.setCurrentIndex(currentAudioItemIndex);
					}
				}
				// The player state is copied so the new list's rows show the same playing or
				// paused state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	void showTrackInfo(final AudioItem trackItem, final DownloadResult shoutCastResult) {
		// Called from lookup callbacks. The pending lookup ends at once, and the dialog work is
		// posted to the main-thread handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the progress dialog so the next lookup creates a fresh one.
					removeDialog(METADATA_DIALOG_ID);
					// The shared empty() result, compared by reference, means there is no stream
					// data.
					if (shoutCastResult != null &&
							shoutCastResult != DownloadResult.empty()) {
						String separator = System.getProperty("line.separator");

						// add shoutcast data to title and shoutcast fields
						String titleString = "";
						String shoutcastString = "";
						// A song title from the stream goes under the track title after a blank
						// line, for example "Radio X", two separators, then "Song Y".
						if (shoutCastResult.getSongTitle().length() > 0) {
							titleString += trackItem.title +
									separator + separator +
									shoutCastResult.getSongTitle();
						} else {
							titleString = trackItem.title;
						}
						trackInfoTitle = titleString;

						String status;
						// A status of 0 shows offline, and anything else shows online.
						if (shoutCastResult.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}

						// Builds the stream-status text: an online/offline line, then current,
						// peak and max listeners and the bitrate, one per line.
						shoutcastString += status + separator +
								getString(R.string.metadata_current_listeners,
										shoutCastResult.currentListeners,
										shoutCastResult.uniqueListeners) + separator +
								getString(R.string.metadata_peak_listeners,
										shoutCastResult.peakListeners) + separator +
								getString(R.string.metadata_max_listeners,
										shoutCastResult.maxListeners) + separator +
								getString(R.string.metadata_bitrate,
										shoutCastResult.bitrate);
						trackInfoShoutcast = shoutcastString;
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;

					// Each new dialog starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// show track info
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewErrorHtml(trackItem.uri);
				}
			});
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local list is reshuffled on each switch to SHUFFLE. The service's list is reshuffled
		// only when its order differs from ours, or when we have no list. Both lists get the mode,
		// and the mode is persisted so getShuffleMode returns it.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist newPlaylist = audioService.getPlaylist();
			if (newPlaylist != null) {
				newPlaylist.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					if (playlist != null) {
						if (!newPlaylist.hasSameOrder(playlist)) {
							newPlaylist.shuffle();
						}
					} else {
						newPlaylist.shuffle();
					}
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// The toast is shown only for button toggles; menu selections pass null.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference wins, defaulting to SEQUENTIAL. The fallbacks run only if the
		// preference file is unavailable. A stored name that is not a ShuffleMode makes valueOf
		// throw.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The repeat mode goes to the service and the local list, then the indicator, then
		// preferences, so the next getRepeatMode sees it.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same lookup as getShuffleMode: the stored preference first, defaulting to OFF, and the
		// fallbacks only without a preference file.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE only changes the tint; SEQUENTIAL also restores the shuffle icon before
			// tinting it inactive.
			switch (shuffleMode) {
				case SHUFFLE:
					imageButton.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK switches to the repeat-one icon, and the other modes use the plain repeat
			// icon, tinted active for ALL_TRACKS and inactive for OFF.
			switch (repeatMode) {
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttributes.getColor(this,
							R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setTrackTitleText(String title) {
		// The text is recorded even when the view is missing, so it still reaches the bundle and
		// the no-track checks.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void applyThemeColors(int swatchActionBarColor) {
		// The active color comes from the swatch when one is given, otherwise from the toolbar
		// theme's primary color. The inactive color is derived from the theme's secondary color
		// and equals the active one when the theme has no toolbar theme.
		if (swatchActionBarColor == -1) {
			int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = swatchActionBarColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemedContext(this, toolbarTheme),
					activeColor);
		}

		// Play, pause, previous, next and the time labels use the active color. Shuffle and repeat
		// start inactive until their update methods run.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
		if (totalTimeLabel != null) {
			totalTimeLabel.setTextColor(activeColor);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog call, not only the first, so the metadata lookup restarts each
		// time the progress dialog opens.
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				updateTrackInfoViews();
			}
		} else if (id == METADATA_DIALOG_ID) {
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {

				// Live streams query their status page unless this URI was the last one to return
				// nothing. Assets are read from the bundled file, and anything else is looked up
				// remotely. Every path ends in showTrackInfo, which closes the progress dialog.
				final boolean isStreamCacheItem = trackItem.trackType.isLive();

				if (isStreamCacheItem) {
					if (isNewErrorHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						ArtworkLoadTask shoutcastTask = new ArtworkLoadTask(new DownloadCallback() {
							@Override
							public void onResult(DownloadResult result) {
								// remember a stream whose status page gave nothing
								if (result == null || result == DownloadResult.empty()) {
									// Remembers a stream that returned nothing, so isNewErrorHtml
									// skips the lookup for it next time.
									lastBadHtml = trackItem.uri;
								}
								showTrackInfo(trackItem, result);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{trackItem.uri});
					} else {
						showTrackInfo(trackItem, DownloadResult.empty());
					}
				} else {

					pendingTrackItem = trackItem;

					// The fetched TrackInfo is not copied into the fields; showTrackInfo runs with
					// an empty result.
					TrackInfoListener infoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							showTrackInfo(trackItem, DownloadResult.empty());
						}
					};

					final boolean isAssetItem = trackItem.isAsset();

					if (isAssetItem) {
						// read the metadata of the bundled asset
						AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetInfoTask;
						try {
							String filename = trackItem.uri;
							// A playlist folder becomes a prefix: folder "audio" and uri "a.mp3"
							// open "audio/a.mp3".
							String audioFolder = playlist.folder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								filename = audioFolder + "/" + filename;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(trackItem, DownloadResult.empty());
									}
								});
							}
						}
					} else {
						// get online track info
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{trackItem.uri});
					}
				}

			} else {
				// With no pending item the progress dialog is removed on the next main-loop pass,
				// after this preparation has finished.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(METADATA_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	/**
	 * Fills the open track-info dialog's views from the trackInfo fields.
	 */
	void updateTrackInfoViews() {
		// Each section is shown only when its field is non-empty, and its heading, divider and
		// text are hidden otherwise; the title alone falls back to a no-title string.
		if (trackInfoView != null) {
			// set title
			TextView trackNameText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (trackNameText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					trackNameText.setText(trackInfoTitle);
				} else {
					trackNameText.setText(getString(R.string.track_has_no_title));
				}
			}

			// set artist
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			// set album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			// set year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			// set shoutcast
			View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutHeading != null) {
					shoutHeading.setVisibility(View.VISIBLE);
				}
				if (shoutLine != null) {
					shoutLine.setVisibility(View.VISIBLE);
				}
				if (shoutText != null) {
					shoutText.setText(trackInfoShoutcast);
					shoutText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutHeading != null) {
					shoutHeading.setVisibility(View.GONE);
				}
				if (shoutLine != null) {
					shoutLine.setVisibility(View.GONE);
				}
				if (shoutText != null) {
					shoutText.setVisibility(View.GONE);
				}
			}

			// set description
			View descHeading = trackInfoView.findViewById(R.id.description_heading);
			View descLine = trackInfoView.findViewById(R.id.description_line);
			TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descHeading != null) {
					descHeading.setVisibility(View.VISIBLE);
				}
				if (descLine != null) {
					descLine.setVisibility(View.VISIBLE);
				}
				if (descText != null) {
					descText.setText(trackInfoDescription);
					descText.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout, when the scroll view knows
						// its content height.
						scrollView.post(new Runnable() {
							@Override
							public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
						});
					}
				}
			} else {
				if (descHeading != null) {
					descHeading.setVisibility(View.GONE);
				}
				if (descLine != null) {
					descLine.setVisibility(View.GONE);
				}
				if (descText != null) {
					descText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Ends the pending track-info lookup. The shown trackInfo fields are left as they are.
	 */
	void resetTrackInfoState() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and then reused; removeDialog discards one so
		// the next showDialog creates it again.
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Inflated here so updateTrackInfoViews and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int buttonId) {
								// OK and cancel both end the info state, so it is not restored
								// after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case METADATA_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog interrupts the lookup, clears its state
						// and discards the dialog, so a late callback has nothing to show.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(METADATA_DIALOG_ID);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private boolean isNewErrorHtml(String html) {
		// Null counts as not new, and any URI other than the last failed one counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	private void showToast(String message) {
		// Empty messages are ignored; the Toast is created lazily and reused afterwards.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackAs(int position, int type) {
		// External storage must be mounted, the position valid and the item not a live stream. A
		// ringtone also needs voice telephony, while notification and alarm sounds do not. The
		// item, the playlist folder and the type then go to SetRingtoneService, whose result
		// broadcasts reach SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (hasVoiceTelephony() || type != RINGTONE_TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.bradator.bharatanenenunewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.bradator.bharatanenenunewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.bradator.bharatanenenunewsongs.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}  else {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		String title;
		// Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
		switch (type) {
			case RINGTONE_TYPE_RINGTONE:
				title = getString(R.string.ringtone);
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				title = getString(R.string.notification_sound);
				break;
			case RINGTONE_TYPE_ALARM:
				title = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return title;
	}

	private boolean canWriteSettings() {
		// Below API 23 (M) writing system settings needs no runtime grant, so this returns true.
		boolean success = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				success = false;
			}
		}
		return success;
	}

	private void requestWriteSettings(int requestCode, final int position) {
		// The pending request is stored before the dialog so onActivityResult can resume it. OK
		// opens the system write-settings screen for this package, and Cancel or dismissal clears
		// the request.
		pendingRequestCode = requestCode;
		pendingItemIndex = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent manageIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is pointed at this app with a package: URI.
								manageIntent.setData(Uri.parse("package:" +
										"com.bradator.bharatanenenunewsongs"));
								startActivityForResult(manageIntent, REQUEST_MANAGE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	private boolean hasVoiceTelephony() {
		// The answer defaults to true and is false only when the telephony manager reports
		// PHONE_TYPE_NONE.
		boolean hasVoice = true;
		TelephonyManager manager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// may be null on devices without telephony
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasVoice = false;
		}
		return hasVoice;
	}

	private void savePlaylistToDisk() {
		// The intent carries only the file name; the playlist itself goes through the manager's
		// static holder, set just before the service starts.
		Intent saveIntent = new Intent("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.action.SAVE",
				null, this, Audio304047_PlaylistManager.class);
		saveIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio304047_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the `which` argument;
		// dismissal goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown while playing and play otherwise. Playing counts only when the service
		// plays this screen's list.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startRefreshSpinner() {
		// Without the refresh item the spinner is deferred through progressWhenReady until
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	void stopRefreshSpinner() {
		// Collapses the refresh action when it exists and always clears any deferred request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void loadPlaylist(long maxAgeMilliseconds) {

		// request playlist load
		Intent loadIntent = new Intent(
				"com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.action.LOAD",
				null, this,
				Audio304047_PlaylistManager.class);
		// The manager loads the named file with the given max age and answers with
		// PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
		loadIntent.putExtra(
				"com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		loadIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadIntent);
	}

	private void expandPlaylist() {
		Intent expandIntent =
				new Intent("com.bradator.bharatanenenunewsongs.Audio304047.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Audio304047_PlaylistManager.class);
		// The manager's current playlist is set to one built with this screen's storage key, modes
		// and owner but no addTracks call. The resource ids in the intent tell the manager which
		// tracks to expand, and the result is saved and reported as PLAYLIST_EXPANDED.
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.storageKey = "Audio304047/playlist_786787_679314_304047";
		expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio304047_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio304047_track_files);
		expandIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio304047_track_titles);
		expandIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio304047_track_descriptions);
		expandIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio304047_track_types);
		expandIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshSpinner();
	}

	private void refreshTrackList() {
		// The adapter is created on first use and later only gets the new playlist, so rows keep
		// their views.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				TrackListAdapter adapter =
						new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio304047);
				recyclerView.setAdapter(adapter);
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences listState = getPreferences(MODE_PRIVATE);
			if (listState != null) {
				// Scrolls back to the row saved by saveListState, or row 0 when none was saved.
				int listIndex = listState.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A deferred start plays track 0 when the service is stopped, or paused on a different
			// list. The flag stays set while the playlist or service is missing, so
			// onServiceConnected can still act on it.
			if (seekToStartPending) {
				if (playlist != null && audioService != null) {
					boolean serviceOnNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused()
							&& !serviceOnNewPlaylist)) {
						playTrackAt(0);
					}
					seekToStartPending = false;
				}
			}
		}
	}

	private void playTrackAt(int position) {

		// The index is set even without a service, so the row is marked current either way.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem trackItem = null;
		// The item is taken from the adapter; a position it cannot resolve leaves trackItem null
		// and nothing plays.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			trackItem = (AudioItem) adapter.getItem(position);
		}

		if (trackItem != null) {
			// launch an audio intent
			if (audioService != null) {
				// The service gets this playlist and starts fresh at the tapped position, with no
				// resume.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, position);
				startService(intent);
				// The cached title view is dropped so the next title update looks the view up
				// again.
				trackTitleView = null;
				// Binding with the play intent covers a service that is not bound yet; once bound,
				// the seek bar is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
	}
}
