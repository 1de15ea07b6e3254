/*
 * Runs the audio screen: it shows a track list, binds to AudioService for playback, and mirrors
 * the service's state in the play/pause buttons, seek bar, times and title. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio303779_PlaylistManager. That manager reports back through broadcasts to
 * PlaylistManagerReceiver. Binding and receiver registration happen in onStart and are undone in
 * onStop, and the playlist is handed to the service on connect, load, expand and play. Shuffle and
 * repeat modes persist in shared preferences, and the context menu drives sound setting, sharing,
 * caching and a track-info lookup shown through dialogs 3 and 2.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.bradator.bharatanenenunewsongs.AudioService.PlaybackState;
import com.bradator.bharatanenenunewsongs.CacheItem.CacheItemState;
import com.bradator.bharatanenenunewsongs.Playlist.RepeatMode;
import com.bradator.bharatanenenunewsongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio303779 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener {
	/**
	 * Starts at -1 meaning unset; onCreate fills it from ThemeColors.getDefaultTint, and share
	 * text passes it to ThemeColors.getAppTitle when no track text is available.
	 */
	private int appNameRes = -1;
	/**
	 * Set only when onToolbarSwatchReady gets a swatch other than -1, and then painted as the
	 * background of the music_controls layout.
	 */
	private int toolbarColor;
	/**
	 * Both are -1 when no sound-setting request is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused by showToast, so successive shuffle or repeat
	 * messages update the same toast's text.
	 */
	private Toast toast = null;
	/**
	 * Starting colour until applyThemeColors replaces it; it tints play, pause, prev and next,
	 * colours the time and title text, and marks active shuffle or repeat indicators.
	 */
	private int themeColor = 0xdfffffff;
	/**
	 * Colour for inactive shuffle and repeat indicators; applyThemeColors sets it to themeColor or
	 * to the toolbar theme's secondary colour.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop; onStart and playTrackAt
	 * bind only when it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * True from bindService until onStop unbinds.
	 */
	private boolean serviceBinding = false;
	/**
	 * These four flags gate both adding the ringtone, notification, alarm and share entries to the
	 * context menu and acting on them in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Chosen in onCreateOptionsMenu: true pins the share action to the toolbar, false removes it
	 * from the menu.
	 */
	private boolean shareOptionVisible = true;
	private boolean cacheServiceBound;
	private AudioService audioService;
	/**
	 * Filled by cacheConnection. When it is null, the download and delete context actions fall
	 * back to starting AudioCacheService with an intent, while cancel does nothing.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it, onStop unregisters it and clears the field.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cached title view. onStop and playTrackAt null it so that updateSeekBar's null check
	 * re-reads the now-playing text from the service.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text given to setTrackTitle, kept even when the view is absent so onSaveInstanceState
	 * can store it and onCreate restore it.
	 */
	private String statusText;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The visibility the next blinker tick applies; it flips each tick, so the current time
	 * alternates between shown and hidden.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on that thread; track-info callbacks post
	 * dialog changes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Inflated in onCreateDialog for dialog 2 and read by updateTrackInfoViews and
	 * onSaveInstanceState for the scroll position.
	 */
	private View trackInfoView;
	/**
	 * These fields hold what dialog 2 displays; they survive recreation through the instance-state
	 * bundle and are refilled by each lookup path.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info lookup is pending. It is saved as a parcelable so a recreated
	 * activity reshows dialog 3 and restarts the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared when a result arrives.
	 */
	MetadataTask trackInfoTask;
	/**
	 * A URL that hasNewHtml treats as not worth fetching; it is saved under the key "LastBad7Html"
	 * and restored in onCreate.
	 */
	volatile String lastBadHtml;
	private CacheStateTask cacheStateTask;
	/**
	 * Decided in onCreate from Playlist.isExpandable; when true the list comes through the
	 * playlist manager, and onStop, onRestart and the refresh action act on it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears it;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation recorded in onCreate; stays -1 if no display is found.
	 */
	private int lastRotation = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action whose expanded action view serves as the busy spinner; null whenever the
	 * menu lacks a refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu exists; onCreateOptionsMenu then shows the
	 * spinner, and it is saved across recreation.
	 */
	private boolean progressStart;
	/**
	 * Keeps the refresh action in the options menu; set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is up; both its OK and cancel handlers clear it, and onCreate uses it to
	 * avoid the 24-hour load limit.
	 */
	boolean showingTrackInfo;
    /**
     * The activity's playlist. It is replaced by the service's instance when both describe the
     * same list, and by the manager's result after a load or expansion.
     */
    private Playlist playlist;
    /**
     * On connect the activity and service playlists are reconciled, the seek bar and indicators
     * are refreshed, and blinking resumes if playback is paused.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
	        // The binder carries a reference to the service object itself, so calls below go
	        // straight to the service instance.
	        audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
	        serviceBound = true;
	        updateSeekBar();
	        // A service that is already paused when this screen binds starts the blinking current
	        // time at once, without waiting for a state broadcast.
	        if (audioService.getState() == PlaybackState.Paused) {
		        if (blinker != null) {
			        blinker.start();
		        }
	        }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist; the start position of 0 and
                // disabled resume keep it from continuing an older position.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A play request waiting for the service is carried out now, starting at track 0.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
	        // The indicators are painted from the stored modes, not from the service, so they
	        // match the menu checks in onPrepareOptionsMenu.
	        updateShuffleIndicator(getPlaylistMode());
	        updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };
	/**
	 * Connection to the cache service; on connect it asks the service for this screen's named
	 * cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.requestCache("Audio303779_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// cacheStore is dropped with the connection so nothing keeps using a store from a gone
			// service.
			cacheStore = null;
		}
	};
	private AudioCacheStore cacheStore;

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// With blinkOn true the time is shown, otherwise hidden; flipping afterwards makes
				// each tick the opposite of the last.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Yields "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Static and shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached with the "material" argument.
	 */
	private static AndromoActivity.NavigationHelper themeChecker = new AndromoActivity.NavigationHelper();
	private static boolean sFirstLaunch = true;


	/**
	 * Inflates the controls stub, wires the buttons and list, restores saved state, then picks the
	 * playlist source. An expandable list is loaded through the manager, a fixed list is built
	 * here, and a busy manager is left to report back by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio303779_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With -1 the ViewStub does not overwrite the id, so the inflated root keeps the id
			// from its own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility later.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; the code dereferences it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) {
			appNameRes = ThemeColors.getDefaultTint(this);
		}

		// restoringTrackInfo becomes true if dialog 2 was showing or a lookup was pending; either
		// case later makes the playlist load ignore age.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// Each key read here must match the one written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
            progressStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared before the playlist decision so a stale request cannot start playback from this
		// onCreate.
		refreshPending = false;
		// Only when the manager is neither loading nor expanding does this screen start work;
		// otherwise a broadcast will deliver the result.
		if (!Audio303779_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio303779_track_types, R.array.Audio303779_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normal start allows a saved file up to 24 hours old (24 × 60 × 60 × 1000 =
				// 86,400,000 ms); restoring track info passes 0 instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// A fixed playlist is built straight from the four resource arrays, with the
				// stored shuffle and repeat modes, then shown through refreshList.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.storageKey = "Audio303779/playlist_786787_679314_303779";
				Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.addTracks(this, R.array.Audio303779_track_files, R.array.Audio303779_track_titles, R.array.Audio303779_track_descriptions, R.array.Audio303779_track_types);
				loadedBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				loadedBuilder.shuffleMode = getPlaylistMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, a fresh launch recomputes expandability; a restored
			// launch keeps the saved flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio303779_track_types, R.array.Audio303779_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If expansion is running, the spinner request is recorded now and shown once the menu
			// exists.
			if (Audio303779_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no palette swatch, so applyThemeColors falls back to the toolbar theme
		// attribute.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the collected track info; dialog 3 is an indeterminate progress dialog whose
	 * preparation starts the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup, clears the pending item, and
				// removes dialog 3 so the next show builds it fresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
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

	/**
	 * onPrepareDialog runs on every showDialog, so showing dialog 3 is what starts a lookup, and
	 * showing dialog 2 refreshes its views from the fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				updateTrackInfoViews();
			}
		} else if (id == 3) {
			AudioItem trackInfoItem = pendingTrackInfoItem;
			if (trackInfoItem != null) {
				// Live tracks fetch their info from the track URL with ArtworkLoadTask unless the
				// URL equals lastBadHtml; in that case info shows at once from an empty result.
				if (trackInfoItem.trackType.isLive()) {
					if (hasNewHtml(trackInfoItem.uri)) {
						pendingTrackInfoItem = trackInfoItem;
						Audio303779TrackDownloadListener listener = new Audio303779TrackDownloadListener(this, trackInfoItem);
						ArtworkLoadTask artworkTask = new ArtworkLoadTask(listener);
						trackInfoTask = artworkTask;
						artworkTask.execute(new String[]{trackInfoItem.uri});
					} else {
						showTrackInfo(trackInfoItem, DownloadResult.empty());
					}
				} else {
					pendingTrackInfoItem = trackInfoItem;
					Audio303779TrackInfoCallback callback = new Audio303779TrackInfoCallback(this, trackInfoItem);
					// Asset tracks read metadata from a descriptor into the app's assets, remote
					// tracks with RemoteInfoTask, and both report to the same callback.
					if (trackInfoItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String url = trackInfoItem.uri;
							// A non-empty folder is prefixed to the asset name; folder "music" and
							// uri "a.mp3" open "music/a.mp3".
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(url);
							assetTask.execute(new AssetFileDescriptor[]{descriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// The fallback is posted rather than run here, so dialog 3 is removed
							// and dialog 2 shown after the current showDialog call completes.
							if (handler != null) {
								handler.post(new Audio303779TrackFallbackTask(this, trackInfoItem));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{trackInfoItem.uri});
					}
				}
			} else {
				// With no pending item there is nothing to look up, so an error toast is posted
				// and dialog 3 is removed.
				if (handler != null) {
					handler.post(new Audio303779TrackErrorTask(this));
				}
			}
		}
	}

	/**
	 * Fills the open track-info dialog's views from the trackInfo fields.
	 */
	void updateTrackInfoViews() {
		// For each of artist, album, year, trackInfoShoutcast and description, the heading,
		// divider and text are shown only when the field is non-empty, and hidden otherwise.
		if (trackInfoView != null) {
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// A missing or empty title shows the track_has_no_title string instead of a blank
				// line.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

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

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Scrolling is posted so it applies after the new text is laid out;
						// ScrollView clamps scrollTo to the current content height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Ends the pending track-info lookup. The shown trackInfo fields are left as they are.
	 */
	void resetTrackInfoState() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * A lookup still running is cancelled so its callback does not act on this activity, and the
	 * service reference is dropped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// A paused track's blinking time stops with the screen.
		blinker.stop();
	}

	/**
	 * Only expandable playlists react here. An EXPANDED status re-runs expansion, SAVED reloads
	 * the file with the 24-hour limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio303779_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L); // 24 hours
			}
		}
	}

	/**
	 * Reads the player type, binds to the service, registers the three receivers if not already
	 * registered, and refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
        // Checking both flags keeps a second onStart from binding again while a bind is still in
        // flight.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the intent's action and
            // player type 0 go with the bind.
            Intent intent = new Intent("com.bradator.bharatanenenunewsongs.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.PLAYER_TYPE", 0);
	        bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

		// The receiver is registered for the service's state, text, position, track and error
		// actions; onStop unregisters it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradator.bharatanenenunewsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.bradator.bharatanenenunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bradator.bharatanenenunewsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.bradator.bharatanenenunewsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.bradator.bharatanenenunewsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradator.bharatanenenunewsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bradator.bharatanenenunewsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
		}

		// Before the connection arrives audioService may be null, and then the seek bar is only
		// disabled.
		updateSeekBar();
	}

	/**
	 * A toolbar swatch of -1 leaves the controls' background alone; the theme swatch goes to
	 * applyThemeColors, where -1 means use the theme attribute.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int themeSwatch) {
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(themeSwatch);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!(Audio303779_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylistFile();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
        // Unbinds a connected, pending or lost binding, and resets both flags so onStart binds
        // afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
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
		// Clearing these makes the next updateSeekBar find fresh views and re-read the title from
		// the service.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Writes the keys onCreate reads back. The scroll offset is taken live from dialog 2 only
	 * while it is showing; otherwise no offset is stored and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStart);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	/**
	 * Marks that a configuration change is retaining state; onPause clears the mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only a non-empty result whose first entry is granted applies the pending track's sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Request codes 1, 2 and 3 mean ringtone, notification and alarm, the same numbers as
			// the context-menu groups.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Both pending fields are reset after every result, including request codes passed to the
		// base class.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Checks the submenu entry that matches the stored mode, so the menu reflects preferences each
	 * time it opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// SEQUENTIAL checks "off"; any other shuffle mode checks "on".
				item = submenu.findItem(getPlaylistMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the menu, then decides whether the share and refresh actions stay, showing a
	 * spinner requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When shown, share is pinned to the toolbar with the share icon; otherwise the item is
		// removed.
		if (shareOptionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only while the action stays in the menu, so the spinner methods
		// fall back to progressStart when it is absent.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStart) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Returns true for handled items; anything not handled here, including the shuffle choices,
	 * also reaches the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The shuffle cases change the mode but leave handled false, so the result comes from
			// the base class.
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The list position is saved before expansion so the rebuilt list can scroll back to
			// it through refreshList.
			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Share text is the service's now-playing text, plus the URI when the item allows it,
			// or else the activity playlist's current item. The app title is the last fallback.
			case R.id.share:
				String text = "";
				// Text equal to the no_track string is skipped; with text "Song A" and a shareable
				// URI the result is the listening_to text for "Song A", a space, and the URI.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = getNowPlayingText(currentItem);
				}
				// Empty text means no track information was found, so the app's title is shared in
				// its place.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ThemeColors.getAppTitle(this, appNameRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			// Stop goes to the service as a start-service intent with its stop action, not as a
			// direct call.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
                }
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * List position, player state and current index are written on each pause, and the retaining
	 * flag is cleared.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio303779_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent reachability is delegated to the shared static helper.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    /**
     * A context item's id carries the track index and its group id carries the action; an id of -1
     * and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	    boolean handled = false;
	    int trackIndex = item.getItemId();
	    if (trackIndex != -1) {
		    switch (item.getGroupId()) {
			    case 1:
				    if (ringtoneMenuEnabled) {
					    // Setting a sound takes two stages: first the system write-settings
					    // permission, then storage permission in requestSoundPermission.
					    if (canWriteSettings()) {
						    requestSoundPermission(1, trackIndex);
					    } else {
						    requestSettingsPermission(1, trackIndex);
					    }
				    }
				    break;
			    case 2:
				    if (notificationMenuEnabled) {
					    if (canWriteSettings()) {
						    requestSoundPermission(2, trackIndex);
					    } else {
						    requestSettingsPermission(2, trackIndex);
					    }
				    }
				    break;
			    case 3:
				    if (alarmMenuEnabled) {
					    if (canWriteSettings()) {
						    requestSoundPermission(3, trackIndex);
					    } else {
						    requestSettingsPermission(3, trackIndex);
					    }
				    }
				    break;
		        // Shares text for the chosen row rather than for what is playing; a missing item
		        // or playlist shows an error toast.
		        case 4:
	                if (shareMenuEnabled) {
		                Intent intent;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String text = getNowPlayingText(selectedItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeColors.getAppTitle(this, appNameRes));
								}
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                        intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                        intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
	                }
	                break;
			    // Setting the pending item and showing dialog 3 starts the lookup from
			    // onPrepareDialog.
			    case 6:
				    if (playlist != null) {
					    AudioItem selectedItem = playlist.getItem(trackIndex);
					    if (selectedItem != null) {
						    selectedItem.trackType.isLive();
						    pendingTrackInfoItem = selectedItem;
						    showDialog(3);
					    }
				    }
				    break;
		        // Download with autoplay applies only to downloadable, non-live tracks, either
		        // through the bound cache service or through an intent whose AUTOPLAY extra
		        // matches.
		        case 11:
		            if (playlist != null) {
			            AudioItem selectedItem = playlist.getItem(trackIndex);
			            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLive()) {
				            if (audioCacheService != null) {
					            audioCacheService.download(selectedItem.uri, false, true);
				            } else {
					            Intent intent = new Intent("com.bradator.bharatanenenunewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", selectedItem.uri);
					            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.AUTOPLAY", true);
					            startService(intent);
				            }
				            getEventName();
				            getActivityTitleForAnalytics();
			            }
		            }
		            break;
		        case 12:
		            if (playlist != null) {
			            AudioItem selectedItem = playlist.getItem(trackIndex);
				        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLive()) {
					        if (audioCacheService != null) {
						        audioCacheService.download(selectedItem.uri, false, false);
					        } else {
						        Intent intent = new Intent("com.bradator.bharatanenenunewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", selectedItem.uri);
						        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.AUTOPLAY", false);
						        startService(intent);
					        }
				        }
		            }
		            break;
		        case 13:
		            // Cancelling needs the bound cache service; there is no intent fallback here.
		            if (playlist != null && audioCacheService != null) {
		                AudioItem selectedItem = playlist.getItem(trackIndex);
	                    if (selectedItem != null) {
	                        audioCacheService.cancelDownload(selectedItem.uri);
	                    }
		            }
		            break;
		        case 14:
			        playTrackAt(trackIndex);
			        getEventName();
			        getActivityTitleForAnalytics();
			        break;
		        case 15:
			        playTrackAt(trackIndex);
			        getEventName();
			        getActivityTitleForAnalytics();
			        break;
		        // Pause and stop act only when the service holds this playlist and the chosen row
		        // is its current track; other rows are ignored.
		        case 16:
			        if (audioService != null && playlist != null) {
				        boolean waiting = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
				        if (waiting) {
					        audioService.startPosition = 0;
					        audioService.setResumePlayback(false);
					        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					        startService(intent);
				        }
			        }
			        break;
		        case 17:
			        if (audioService != null && playlist != null) {
				        boolean waiting = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
				        if (waiting) {
					        audioService.startPosition = 0;
					        audioService.setResumePlayback(false);
					        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					        startService(intent);
				        }
			        }
			        break;
			    // For the current track the service seeks to 0 and the stored progress is cleared.
			    // For other tracks only the stored progress is cleared, which needs the bound
			    // cache service. The list redraws when either reset happened.
			    case 18:
				    if (audioService != null && playlist != null) {
					    boolean positionReset;
					    boolean waiting = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					    if (waiting) {
						    audioService.startPosition = 0;
						    audioService.setResumePlayback(false);
						    audioService.seekTo(0);
						    if (audioCacheService != null) {
							    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						    }
						    positionReset = true;
					    } else if (audioCacheService != null) {
						    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						    positionReset = true;
					    } else {
						    positionReset = false;
					    }
					    if (positionReset) {
						    RecyclerView.Adapter adapter = recyclerView.getAdapter();
						    if (adapter != null) {
							    adapter.notifyDataSetChanged();
						    }
					    }
				    }
				    break;
			    case 19:
				    if (playlist != null) {
					    AudioItem selectedItem = playlist.getItem(trackIndex);
					    if (selectedItem != null) {
						    if (audioCacheService != null) {
							    audioCacheService.deleteItem(selectedItem.uri);
						    } else {
							    Intent intent = new Intent("com.bradator.bharatanenenunewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							    intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", selectedItem.uri);
							    startService(intent);
						    }
					    }
				    }
				    break;
			    default:
				    return super.onContextItemSelected(item);
		    }
		    // Every matched group counts as handled, even when a guard skipped the action.
		    handled = true;
	    } else {
	        handled = super.onContextItemSelected(item);
        }
	    return handled;
    }

    /**
     * Play hands this playlist to the service and plays the current index; pause and stop send
     * service actions.
     */
    @Override
    public void onClick(View v) {
	    if (v != null) {
		    int id = v.getId();
		    if (id == R.id.play) {
			    if (audioService != null) {
				    audioService.setPlaylist(playlist);
				    audioService.startPosition = 0;
				    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				    intent.putExtra("com.bradator.bharatanenenunewsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bradator.bharatanenenunewsongs.extra.PLAYER_TYPE", 0);
				    startService(intent);
				    getEventName();
				    getActivityTitleForAnalytics();
			    }
		    } else if (id == R.id.pause) {
			    if (audioService != null) {
				    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				    startService(intent);
			    }
		    } else if (id == R.id.stop) {
			    if (audioService != null) {
				    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				    startService(intent);
			    }
		    } else if (id == R.id.prev) {
			    // Prev and next go to the service only when it is playing this playlist; otherwise
			    // they move the local selection and redraw the list.
			    if (isPlayingPlaylist()) {
				    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				    startService(intent);
			    } else {
				    if (playlist != null) {
					    playlist.previous();
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if (adapter != null) {
					    	adapter.notifyDataSetChanged();
					    }
				    } else {
					    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    }
			    }
		    } else if (id == R.id.next) {
			    if (isPlayingPlaylist()) {
				    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				    startService(intent);
			    } else {
				    if (playlist != null) {
					    playlist.advance(Playlist.PlaylistAdvance.MANUAL);
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if (adapter != null) {
					    	adapter.notifyDataSetChanged();
					    }
				    } else {
					    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    }
			    }
		    } else if (id == R.id.indicator_shuffle) {
			    // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			    ShuffleMode mode = getPlaylistMode();
					if (mode == ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
		    } else if (id == R.id.indicator_repeat) {
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
					// for each step.
					RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
		    }
	    }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
	    if (position >= 0) {
		    playTrackAt(position);
		    getEventName();
		    getActivityTitleForAnalytics();
	    }
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id, which is how
     * onContextItemSelected decodes it.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
	    if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
		    if (selectedItem != null) {
			    menu.setHeaderTitle(selectedItem.title);
		        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		    } else {
		    	menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }
		    // The ringtone entry appears only on devices that hasPhoneService accepts.
		    if (ringtoneMenuEnabled && hasPhoneService()) {
			    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		    }
			if (notificationMenuEnabled) {
			    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		    }
			if (alarmMenuEnabled) {
			    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		    }
			if (shareMenuEnabled) {
			    menu.add(4, position, 0, R.string.audio_context_menu_share);
		    }
	    }
    }

	/**
	 * Starts a manager expansion and shows the spinner; the result comes back as PLAYLIST_EXPANDED
	 * or an ERROR status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio303779_PlaylistManager.class);
		// The template playlist has no tracks added; it carries the storage key, modes and owner,
		// while the tracks come from the resource arrays passed as extras.
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.storageKey = "Audio303779/playlist_786787_679314_303779";
		playlistBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Audio303779_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303779_track_files);
		intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303779_track_titles);
		intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303779_track_descriptions);
		intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303779_track_types);
		intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", "Audio303779_playlist.json");
		// The manager is told to save after expanding, which is why the EXPANDED handler does not
		// save again.
		intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.action.LOAD", null, this, Audio303779_PlaylistManager.class);
		intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", "Audio303779_playlist.json");
		intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylistFile() {
		Intent intent = new Intent("com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.action.SAVE", null, this, Audio303779_PlaylistManager.class);
		intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", "Audio303779_playlist.json");
		// The playlist is placed in the manager's static slot before startService, so it is set
		// before the SAVE intent is handled.
		Audio303779_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, restores the saved scroll row, and
	 * starts a pending play.
	 */
	private void refreshList() {
	    if (recyclerView != null) {
	        if (recyclerView.getAdapter() == null) {
	            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio303779));
	        } else {
	            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.setPlaylist(playlist);
	            }
	        }
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	            // "listIndex" is the row savePreferences stored, defaulting to 0.
	            int listIndex = prefs.getInt("listIndex", 0);
	            if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
	        }
		    // A pending play starts track 0 when the service is stopped, or when it is paused on a
		    // different playlist; otherwise playback is left alone.
		    if (refreshPending && playlist != null && audioService != null) {
			    boolean newPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
			    if (audioService.isStopped() ||
					    (audioService.isPaused() && newPlaylist)) {
				    playTrackAt(0);
			    }
			    refreshPending = false;
		    }
	    }
	}

    /**
     * pendingPermissionRequest and pendingItemIndex stay set until the permission result, the
     * dialog choice or the immediate apply. Every exit resets both to -1.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = trackIndex;
        // Storage access is checked before a sound is written; a missing grant ends in
        // onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user confirms; OK
            // re-requests with the saved pendingPermissionRequest code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio303779.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: the sound is applied at once using the stored index.
            switch (requestCode) {
                case 1:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

	/**
	 * Checks mounted external storage, a playlist, a valid index, a non-live track, and phone
	 * support for ringtones, then asks SetRingtoneService to do the work.
	 */
	private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    // Live tracks cannot become sounds; the toast names the sound type through
                    // getSoundTypeName.
                    if (selectedItem.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
                        // actions.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bradator.bharatanenenunewsongs.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.bradator.bharatanenenunewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bradator.bharatanenenunewsongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                   Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Throws IllegalArgumentException for any type other than ringtone, notification or alarm; the
	 * callers pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeName;
    }

	/**
	 * Nothing is saved without a layout manager.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no fully visible row, for example an empty list, row 0 is stored.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
		}
	}

	/**
	 * Sets the index, then plays only if the adapter has an item at that index and the service
	 * reference exists.
	 */
	private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
	        audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateSeekBar re-read the now-playing title.
            titleView = null;
            // If the service is not bound, the play intent is also used to bind, and the
            // connection callback refreshes the UI; otherwise the seek bar refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
	            updateSeekBar();
            }
        }
    }

	/**
	 * Background pass that brings each track's cache entry in line with the disk and the playback
	 * service, and redraws the list if any entry changed.
	 */
	final class CacheStateTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be assigned before execute; doInBackground reads the playlist and services through
		 * it.
		 */
		Audio303779 activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean stateChanged;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// onWifi comes from NetworkUtils.isStreamingAllowed and allowCellDownloadsIfNoWifi
				// from NetworkUtils.isDownloadAllowed.
				boolean onWifi = NetworkUtils.isStreamingAllowed();
				boolean allowCellDownloadsIfNoWifi = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean forCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays a different playlist, an empty item stands in as its
					// current item, so no track matches.
					AudioItem playlistCurrentItem = forCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int total = activity.playlist.size();
					stateChanged = false;
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean isCurrentTrack = playlistItem.matches(playlistCurrentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// The downloaded flag is cleared unless onWifi holds and the file
								// exists. With onWifi false it is cleared even when the file is on
								// disk.
								if (cacheItem.downloaded && !(onWifi && activity.isCachedOnDisk(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									stateChanged = true;
								}
								CacheItemState state = cacheItem.state;
								// Queued entries start downloading when allowCellDownloadsIfNoWifi
								// is true and the track is downloadable and not live.
								if (allowCellDownloadsIfNoWifi && state == CacheItemState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.trackType.isLive()) {
										activity.audioCacheService.download(playlistItem.uri, false, false);
									}
								} else if ((state == CacheItemState.PLAYING || state == CacheItemState.STREAMING)
										&& (!forCurrentPlaylist || !isCurrentTrack)) {
									// The cache still reports this track as playing, but it is not the service's current track.
									activity.audioCacheService.setStatus(uri, CacheItemState.STOPPED);
									stateChanged = true;
								}
							}
							// If the service is currently playing/paused, set the cache state accordingly.
							if (forCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										// Streamed, not cached:
										activity.audioCacheService.setStatus(uri, CacheItemState.STREAMING);
										stateChanged = true;
									} else {
										// Playing from cache:
										activity.audioCacheService.setStatus(uri, CacheItemState.PLAYING);
										stateChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItemState.PAUSED);
									stateChanged = true;
								}
							}
						}
					}
				} else {
					// No audioService
					int total = activity.playlist.size();
					stateChanged = false;
					for (int i = 0; i < total && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							if (activity.audioCacheService.hasItem(uri) && activity.audioCacheService.getItem(uri).downloaded
									&& !(onWifi && activity.isCachedOnDisk(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								stateChanged = true;
							}
						}
					}
				}
			} else {
				stateChanged = false;
			}
			// True if any entry changed, which tells onPostExecute to redraw the list.
			return new Boolean(stateChanged);
		}

		/**
		 * A cancelled task or a gone list skips the redraw.
		 */
		@Override
		protected final void onPostExecute(Boolean stateChanged) {
			if (!isCancelled() && stateChanged && activity.recyclerView != null) {
			    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

    /**
     * Stores the text before touching the view so it survives when the title view is not yet
     * present.
     */
    private void setTrackTitle(String text) {
        statusText = text;
	    if (titleView == null) {
		    titleView = (TextView) findViewById(R.id.track_title);
	    }
	    if (titleView != null) {
		    titleView.setText(text);
	    }
    }

	/**
	 * Clears the pending lookup at once, then on the handler swaps dialog 3 for dialog 2 filled
	 * from the track and the result.
	 */
	void showTrackInfo(final AudioItem trackItem, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
	                removeDialog(3);
                    // The result is compared by reference with DownloadResult.empty(); only a
                    // different object supplies the song title and listener details.
                    if (result != null && result != DownloadResult.empty()) {
	                    String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // status 0 shows the offline string and any other value the online one,
                        // followed by listener counts and bitrate, one per line.
                        builder.append((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator);
                        builder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator);
                        builder.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator);
                        builder.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator);
                        builder.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * False for null or for the URL recorded in lastBadHtml; any other URL counts as new.
     */
    boolean hasNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty URI, and an existing file at the path the
     * cache service gives for it.
     */
    boolean isCachedOnDisk(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Most UI sync uses this check: the service must hold the same playlist as this screen.
     */
    private boolean isPlayingPlaylist() {
	    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Records the pending action, then asks the user to open the system write-settings screen; the
     * answer returns in onActivityResult with code 50.
     */
    private void requestSettingsPermission(final int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen is opened for this app's own package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bradator.bharatanenenunewsongs"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Broadcasts are ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
			if (isPlayingPlaylist()) {
	            if ("com.bradator.bharatanenenunewsongs.broadcast.STATE_CHANGED".equals(action)) {
	                String stateName = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.STATE");
					intent.getIntExtra("com.bradator.bharatanenenunewsongs.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws
					// otherwise.
					switch (PlaybackState.valueOf(stateName)) {
						case Preparing:
			                if (audioService != null) {
				                setTrackTitle(audioService.getNowPlayingText());
			                }
			                updatePlayPauseButtons(true);
			                if (blinker != null && currentTimeView != null) {
				                blinker.stop();
				                currentTimeView.setVisibility(View.VISIBLE);
			                }
			                if (seekBar != null) {
				                seekBar.setProgress(0);
			                }
							setCurrentTime("0:00");
							break;
						case Stopped:
			                if (seekBar == null) {
			                    seekBar = (SeekBar) findViewById(R.id.seekbar);
			                }
			                if (seekBar != null) {
			                    seekBar.setProgress(0);
			                }
			                setCurrentTime("0:00");
			                updatePlayPauseButtons(false);
			                if (blinker != null && currentTimeView != null) {
				                blinker.stop();
				                currentTimeView.setVisibility(View.VISIBLE);
			                }
							// A stop clears the title unless it already shows the no_track string.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			                    setTrackTitle("");
			                }
							break;
						case Playing:
							updateSeekBar();
			                updatePlayPauseButtons(true);
			                if (blinker != null && currentTimeView != null) {
				                blinker.stop();
				                currentTimeView.setVisibility(View.VISIBLE);
			                }
							break;
						case Paused:
			                updatePlayPauseButtons(false);
			                if (blinker != null) {
			                    blinker.start();
			                }
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	            } else if ("com.bradator.bharatanenenunewsongs.broadcast.POSITION_CHANGED".equals(action)) {
	                // Position updates move the seek bar and current time only while the seek bar
	                // is cached.
	                if (seekBar != null) {
			            int position = intent.getIntExtra("com.bradator.bharatanenenunewsongs.extra.SEEK_POSITION", 0);
			            seekBar.setProgress(position);
		                setCurrentTime(TimeFormatter.format(position));
			        }
	            } else if ("com.bradator.bharatanenenunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			        String text = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.NOW_PLAYING_TEXT");
			        // Empty text becomes no_track; while the service is stopped, non-empty text is
			        // blanked unless the title already reads no_track.
			        if (text == null || text.length() == 0) {
				        text = getString(R.string.no_track);
			        } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
				        text = "";
			        }
		            setTrackTitle(text);
	            } else if (!"com.bradator.bharatanenenunewsongs.broadcast.TRACK_CHANGED".equals(action)
			            && "com.bradator.bharatanenenunewsongs.broadcast.ERROR".equals(action)) {
			        String errorMessage = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.ERROR_MESSAGE");
			        if (errorMessage != null) {
				        setTrackTitle(errorMessage);
			        }
	            }
	        }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.bradator.bharatanenenunewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.bradator.bharatanenenunewsongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies loaded or expanded playlists, starts an expansion when nothing was loaded, and hides
	 * the spinner on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before the field is replaced, so it compares the
                // service's playlist with the previous activity playlist.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
				// The local variable shadows the field; the field is set through Audio303779.this.
				Playlist playlist = Audio303779_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio303779.this.playlist = playlist;
					Audio303779.this.playlist.repeatMode = repeatMode;
					Audio303779.this.playlist.shuffleMode = shuffleMode;
	                applyLoadedPlaylist(Audio303779.this.playlist);
	                refreshList();
		            updateShuffleIndicator(getPlaylistMode());
		            updateRepeatIndicator(getRepeatMode());
	                // A loaded playlist is saved again at once through savePlaylistFile.
	                savePlaylistFile();
	                if (updateService) {
		                audioService.setPlaylist(Audio303779.this.playlist);
		                audioService.startPosition = 0;
	                }
					updateSeekBar();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was usable, so the tracks are expanded from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Audio303779_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio303779.this.playlist = playlist;
					Audio303779.this.playlist.repeatMode = repeatMode;
					Audio303779.this.playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(Audio303779.this.playlist);
                    refreshList();
		            updateShuffleIndicator(getPlaylistMode());
		            updateRepeatIndicator(getRepeatMode());
		            if (updateService) {
		                audioService.setPlaylist(Audio303779.this.playlist);
	                    audioService.startPosition = 0;
		            }
				}
				hideRefreshSpinner();
			} else if (!"com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.bradator.bharatanenenunewsongs.Audio303779.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; valueOf throws otherwise.
				String statusString = intent.getStringExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    /**
     * Moves the service to a new playlist while keeping its current track. The new index is found
     * in the old list or by item or URI, and the service's state is copied into the new playlist.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkConsistency();
                // The playlist field already holds newPlaylist here, so this checks whether the
                // service's old list is identical to the new one.
                if (!oldPlaylist.isIdenticalTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the service's current item.
                    // Otherwise that item is searched in the new list by value, then by URI; an
                    // item at row 5 gives index 5.
                    int newCurrentIndex = oldPlaylist.getCurrentIndex();
                    if ((newCurrentIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem oldCurrentItem = audioService.getCurrentItem();
                        if (oldCurrentItem != null) {
                            newCurrentIndex = newPlaylist.indexOf(oldCurrentItem);
                            if (newCurrentIndex == -1) {
                                newCurrentIndex = newPlaylist.indexOf(oldCurrentItem.uri);
                            }
                        } else {
                            newCurrentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newCurrentIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }
                // The new playlist records the service's playback state before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

	/**
	 * OK and Cancel share one listener that tells them apart by the button argument; the cancel
	 * listener covers back and outside taps.
	 */
	void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Updates the activity's and the service's playlists, persists the mode under PLAYLIST_MODE,
     * and toasts the message if one is given.
     */
    void setPlaylistMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only if its order differs from the activity's, so
                // the same instance is not shuffled twice.
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Shuffle and repeat share one preferences file, read back by getPlaylistMode and
        // getRepeatMode.
        SharedPreferences prefs = getSharedPreferences("com.bradator.bharatanenenunewsongs.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

	/**
	 * The stored name defaults to SEQUENTIAL; valueOf returns a constant or throws, so the
	 * fallbacks below apply only when prefs is null.
	 */
	ShuffleMode getPlaylistMode() {
	    ShuffleMode mode = null;
	    SharedPreferences prefs = getSharedPreferences("com.bradator.bharatanenenunewsongs.AudioActivity", MODE_PRIVATE);
	    if (prefs != null) {
	        mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
	    }
	    if (mode == null) {
		    if (playlist != null) {
			    mode = playlist.shuffleMode;
		    } else {
	            mode = (audioService != null) ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
		    }
	    }
	    return mode;
	}

    /**
     * Updates the service and the playlist, then persists the mode under REPEAT_MODE in the shared
     * preferences file.
     */
    void setRepeatMode(RepeatMode mode, String toastMessage) {
	    if (audioService != null) {
            audioService.setRepeatMode(mode);
	    }
	    if (playlist != null) {
		    playlist.repeatMode = mode;
	    }
	    updateRepeatIndicator(mode);
	    SharedPreferences prefs = getSharedPreferences("com.bradator.bharatanenenunewsongs.AudioActivity", MODE_PRIVATE);
	    if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
			    editor.putString("REPEAT_MODE", mode.name());
			    editor.commit();
		    }
	    }
	    if (toastMessage != null && toastMessage.length() > 0) {
		    showToast(toastMessage);
	    }
    }

    /**
     * Defaults to OFF when nothing is stored; as with shuffle, the fallbacks apply only when prefs
     * is null.
     */
    RepeatMode getRepeatMode() {
	    RepeatMode mode = null;
	    SharedPreferences prefs = getSharedPreferences("com.bradator.bharatanenenunewsongs.AudioActivity", MODE_PRIVATE);
	    if (prefs != null) {
		    mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	    }
	    if (mode == null) {
		    if (playlist != null) {
			    mode = playlist.repeatMode;
		    } else {
	            mode = (audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF;
            }
	    }
	    return mode;
    }

	/**
	 * Empty or null messages are dropped.
	 */
	private void showToast(String message) {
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

    /**
     * Exactly one button is visible: pause while playing this playlist, play in every other case.
     */
    void updatePlayPauseButtons(boolean playing) {
	    boolean playingPlaylist = playing && isPlayingPlaylist();
	    if (playButton == null) {
		    playButton = (ImageButton) findViewById(R.id.play);
	    }
	    if (playButton != null) {
		    if (playingPlaylist) {
			    playButton.setVisibility(View.GONE);
		    } else {
			    playButton.setVisibility(View.VISIBLE);
		    }
	    }
	    if (pauseButton == null) {
		    pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
	    if (pauseButton != null) {
		    if (playingPlaylist) {
			    pauseButton.setVisibility(View.VISIBLE);
		    } else {
			    pauseButton.setVisibility(View.GONE);
		    }
	    }
    }

	/**
	 * SHUFFLE keeps the current drawable in themeColor; SEQUENTIAL and any other mode reset the
	 * icon in tintColor.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF uses tintColor; ONE_TRACK switches to the repeat-one icon; both ONE_TRACK and ALL_TRACKS
	 * use themeColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The next setColorFilter replaces this filter, so themeColor is what shows.
					repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Without a refresh item the request is kept in progressStart until onCreateOptionsMenu can
	 * show it.
	 */
	private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStart = false;
        } else {
            progressStart = true;
        }
	}

	/**
	 * Collapses the action view if present and always clears the deferred request.
	 */
	void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStart = false;
	}

	/**
	 * Sets themeColor from the swatch or the toolbar theme's primary colour, derives tintColor,
	 * and applies both to the controls.
	 */
	private void applyThemeColors(int themeSwatch) {
        if (themeSwatch == -1) {
	        // No theme swatch; check for the theme attribute:
            int themeRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.themeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemedContext(this, themeRes));
            }
        } else {
            this.themeColor = themeSwatch;
        }
        // tintColor equals themeColor unless the toolbar theme provides a secondary colour.
        tintColor = this.themeColor;
		int themeRes = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			tintColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemedContext(this, themeRes), this.themeColor);
		}

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
	    if (pause != null) {
		    pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	    }
        TextView track = (TextView) findViewById(R.id.track_title);
	    if (track != null) {
		    track.setTextColor(this.themeColor);
	    }
        TextView time = (TextView) findViewById(R.id.time_current);
	    if (time != null) {
		    time.setTextColor(this.themeColor);
	    }
	    ImageView prev = (ImageView) findViewById(R.id.prev);
	    if (prev != null) {
		    prev.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView next = (ImageView) findViewById(R.id.next);
	    if (next != null) {
		    next.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	    }
	    // Shuffle and repeat start in tintColor here; the update indicator methods recolour them
	    // per mode.
	    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (shuffle != null) {
		    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
	    if (repeat != null) {
		    repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	    }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
	    if (totalTime != null) {
		    totalTime.setTextColor(this.themeColor);
	    }
    }

    /**
     * Re-finds the seek bar on each call and enables it only while the service plays this
     * playlist.
     */
    private void updateSeekBar() {
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
	    if (seekBar != null) {
		    // When prepared, the maximum is the duration and the times are filled in; -1 from the
		    // service shows 0:00.
		    if (audioService != null && isPlayingPlaylist()) {
			    seekBar.setEnabled(true);
			    if (audioService.isPrepared()) {
				    seekBar.setMax(audioService.getDuration());
				    if (titleView == null) {
					    setTrackTitle(audioService.getNowPlayingText());
				    }
				    int position = audioService.getCurrentPosition();
				    if (position != -1) {
					    seekBar.setProgress(position);
					    setCurrentTime(TimeFormatter.format(position));
				    } else {
					    seekBar.setProgress(0);
					    setCurrentTime("0:00");
				    }
				    int duration = audioService.getDuration();
				    if (duration != -1) {
					    setTotalTime(TimeFormatter.format(duration));
				    } else {
					    setTotalTime("0:00");
				    }
				    // While playing, progressUpdater is scheduled to run after 1000 ms.
				    if (audioService.isPlaying()) {
					    seekBar.postDelayed(progressUpdater, 1000);
				    }
			    } else {
				    seekBar.setProgress(0);
			    }
			    // Only drags by the user seek, and only when the service still holds this
			    // playlist; service-driven changes just move the bar.
			    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				    @Override
				    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					    if (fromUser && audioService != null) {
						    if (isPlayingPlaylist()) {
							    audioService.seekTo(progress);
						    }
						    setCurrentTime(TimeFormatter.format(progress));
					    }
				    }

				    @Override
				    public void onStartTrackingTouch(SeekBar seekBar) {
				    }

				    @Override
				    public void onStopTrackingTouch(SeekBar seekBar) {
				    }
			    });

		        // The buttons follow the service's playing flag, filtered again by
		        // isPlayingPlaylist.
		        updatePlayPauseButtons(audioService.isPlaying());
		    } else {
			    seekBar.setEnabled(false);
		    }
        }
    }

    /**
     * Updates the seek bar and current time once, and reschedules itself every 1000 ms only while
     * the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
	    @Override
	    public void run() {
		    if (audioService != null) {
			    if (seekBar != null) {
				    int position = audioService.getCurrentPosition();
				    if (position != -1) {
					    seekBar.setProgress(position);
					    setCurrentTime(TimeFormatter.format(position));
				    } else {
					    seekBar.setProgress(position);
					    setCurrentTime("0:00");
				    }
				    // A paused or stopped service ends the chain; updateSeekBar starts it again.
				    if (audioService.isPlaying()) {
					    seekBar.postDelayed(progressUpdater, 1000);
				    }
			    }
		    }
	    }
    };

    /**
     * The view is found once and cached, and the blinker toggles the same cached view.
     */
    private void setCurrentTime(String timeString) {
	    if (currentTimeView == null) {
		    currentTimeView = (TextView) findViewById(R.id.time_current);
	    }
	    if (currentTimeView != null) {
		    currentTimeView.setText(timeString);
	    }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

	/**
	 * Code 50 returns from the write-settings screen; if permission now exists the storage stage
	 * continues, otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
					requestSoundPermission(pendingPermissionRequest, pendingItemIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds "title (album, year, artist)" with the absent parts left out, adds the URI when
	 * sharing allows, and wraps it in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem selectedItem) {
        String trackTitle;
        if (selectedItem != null) {
	        trackTitle = selectedItem.title;
	        if (trackTitle != null && trackTitle.length() > 0) {
		        String album = selectedItem.album;
		        String year = selectedItem.year;
		        String artist = selectedItem.artist;
		        boolean hasAlbum = (album != null) && album.length() > 0;
		        boolean hasYear = (year != null) && year.length() > 0;
		        boolean hasArtist = (artist != null) && artist.length() > 0;
		        // For example, title "T", album "A", year "Y" and artist "R" give "T (A, Y, R)";
		        // with only an artist it is "T (R)".
		        if (hasAlbum || hasYear || hasArtist) {
			        String optionalInfo = trackTitle + " (";
			        if (hasAlbum) {
				        optionalInfo += album;
				        if (hasYear) {
					        optionalInfo += ", " + year;
				        }
				        if (hasArtist) {
					        optionalInfo += ", " + artist;
				        }
			        } else if (hasYear) {
				        optionalInfo += year;
				        if (hasArtist) {
					        optionalInfo += ", " + artist;
				        }
			        } else if (hasArtist) {
				        optionalInfo += artist;
			        }
			        trackTitle = optionalInfo + ")";
		        }
		        if (selectedItem.shouldShareUri()) {
			        if (trackTitle.length() > 0) {
				        trackTitle += " ";
			        }
			        trackTitle += selectedItem.uri;
		        }
	        } else {
		        // With no title the URI stands alone, or an empty string if there is no URI.
		        String uri = selectedItem.uri;
		        trackTitle = (uri != null && uri.length() > 0) ? selectedItem.uri : "";
	        }
        } else {
	        trackTitle = "";
        }
		// Even an empty title passes through listening_to, so the result is that format's text.
		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

    /**
     * Fills the info fields from the metadata, falling back to the item's own fields, then swaps
     * dialog 3 for dialog 2 on the handler.
     */
    private class Audio303779TrackInfoCallback implements TrackInfoListener {
        Audio303779 activity;
        AudioItem trackItem;
        Audio303779TrackInfoCallback(Audio303779 owner, AudioItem trackInfoItem) {
            activity = owner;
            trackItem = trackInfoItem;
        }

	    @Override
	    public void onTrackInfo(TrackInfo info) {
		    // A null result keeps only the item's title and description.
		    if (info != null) {
			    if (info.title != null && info.title.length() > 0) {
				    trackInfoTitle = info.title;
			    } else {
				    trackInfoTitle = trackItem.title;
			    }
			    trackInfoArtist = info.artist;
			    trackInfoAlbum = info.album;
			    trackInfoYear = info.year;
			    trackInfoShoutcast = "";
			    // The item's own description wins over the description found in the metadata.
			    if (trackItem.description != null && trackItem.description.length() > 0) {
				    trackInfoDescription = trackItem.description;
			    } else {
				    trackInfoDescription = info.description;
			    }
		    } else {
			    trackInfoTitle = trackItem.title;
			    trackInfoArtist = "";
			    trackInfoAlbum = "";
			    trackInfoYear = "";
			    trackInfoShoutcast = "";
			    trackInfoDescription = trackItem.description;
		    }
		    trackInfoScrollY = 0;
		    trackInfoTask = null;
		    pendingTrackInfoItem = null;
		    // Dialog 3 is removed even when the activity is finishing; dialog 2 is shown only if
		    // it is not.
		    handler.post(new Runnable() {
			    @Override
			    public void run() {
				    removeDialog(3);
				    if (activity.isFinishing()) {
					    return;
				    }
				    showingTrackInfo = true;
				    activity.showDialog(2);
			    }
		    });
	    }
    }

    /**
     * Posted when no item is pending; removes the progress dialog and toasts an error unless the
     * activity is finishing.
     */
    private class Audio303779TrackErrorTask implements Runnable {
        Audio303779 activity;
        Audio303779TrackErrorTask(Audio303779 owner) {
            activity = owner;
        }

        @Override
        public void run() {
            removeDialog(3);
            if (activity.isFinishing()) {
                return;
            }
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted when an asset cannot be opened; shows dialog 2 with only the item's title and
     * description.
     */
    private class Audio303779TrackFallbackTask implements Runnable {
        Audio303779 activity;
        AudioItem trackItem;
        Audio303779TrackFallbackTask(Audio303779 owner, AudioItem item) {
            activity = owner;
	        trackItem = item;
        }

        @Override
        public void run() {
            removeDialog(3);
            if (activity.isFinishing()) {
                return;
            }
	        trackInfoTitle = trackItem.title;
	        trackInfoArtist = "";
	        trackInfoAlbum = "";
	        trackInfoYear = "";
	        trackInfoShoutcast = "";
	        trackInfoDescription = trackItem.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /**
     * Passes download results to showTrackInfo.
     */
    private class Audio303779TrackDownloadListener implements DownloadCallback {
        Audio303779 activity;
        AudioItem trackItem;
        Audio303779TrackDownloadListener(Audio303779 owner, AudioItem trackInfoItem) {
            activity = owner;
            trackItem = trackInfoItem;
        }

        @Override
        public void onResult(DownloadResult result) {
            activity.showTrackInfo(trackItem, result);
        }

        /**
         * Errors are passed on as an empty result, so showTrackInfo shows just the item's own
         * title and description.
         */
        @Override
        public void onError(String errorMessage, int code) {
            activity.showTrackInfo(trackItem, DownloadResult.empty());
        }
    }

    /**
     * Before Android M no write-settings grant exists, so this is true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device without a TelephonyManager counts as having phone service; PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }
}
