/*
 * Runs a music screen that shows a fixed list of tracks and controls their playback through a
 * bound audio service. onCreate either builds the playlist at once from resource arrays or asks a
 * playlist manager service to load or expand it, and the result comes back as broadcasts to
 * PlaylistManagerReceiver, which calls refreshList to hand the playlist to the track list adapter.
 * onStart binds the audio service and registers the receivers, playerConnection reconciles the
 * activity's playlist with the service's, and AudioServiceReceiver keeps the seek bar, title and
 * play/pause buttons in step with the service. Row context menus set a track as ringtone,
 * notification or alarm after a write-settings and storage-permission chain, share it, or show a
 * track info dialog filled by background lookups. Shuffle and repeat modes are kept in shared
 * preferences and read back by loadShuffleMode and loadRepeatMode.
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
 * Receives its own button clicks and the adapter's row-tap and row-context-menu callbacks, so
 * every user action on this screen passes through onClick, onTrackSelected,
 * onCreateTrackContextMenu or the menu handlers below.
 */
public class Audio303864 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener {
    /**
     * Context menu group ids: onCreateTrackContextMenu puts the action in the group id and the row
     * position in the item id, and onContextItemSelected switches on the group and reads the
     * position back from the item id.
     */
    private final static int MENU_IN_ALARMS = 3;
    private final static int MENU_IN_NOTIFICATIONS = 2;
    private final static int MENU_IN_RINGTONES = 1;
    private final static int MENU_IN_SHARE = 4;
    private final static int MENU_TRACK_INFO = 6;
    /**
     * Also matched as context menu group ids in onContextItemSelected, next to the MENU_ ids, so
     * each value must stay distinct from the MENU_ values for the switch cases to stay unique.
     */
    private final static int REQUEST_DOWNLOAD_QUEUE = 11;
    private final static int REQUEST_DOWNLOAD_LATER = 12;
    private final static int REQUEST_CANCEL_DOWNLOAD = 13;
    private final static int REQUEST_START_DOWNLOADED = 14;
    private final static int REQUEST_START_STREAMING = 15;
    private final static int REQUEST_PAUSE = 16;
    private final static int REQUEST_STOP = 17;
    private final static int REQUEST_MARK_AS_PLAYED = 18;
    private final static int REQUEST_DELETE_FILE = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and, when
     * writing is now allowed, resumes the pending storage step.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Runtime permission request codes; requestStoragePermissionFor sends one of them and
     * onRequestPermissionsResult maps each back to the matching RingtoneManager type.
     */
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Set from the error message of a failed status fetch and kept across recreation;
     * onPrepareDialog passes a live item's uri to isNewBadHtml and skips the network fetch when it
     * equals this value.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState reads it from the live scroll
     * view and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * dialog only while it is set, and it is saved so recreation shows the same info.
     */
    boolean showingTrackInfo;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Text for the track info dialog sections; a null or empty value hides that section's heading,
     * bar and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running track info lookup; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared whenever showTrackInfo runs.
     */
    MetadataTask trackInfoTask;
    /**
     * -1 means the tint has not been read yet; onCreate fills it once and it feeds the app title
     * used as fallback share text.
     */
    int defaultTint = -1;
    /**
     * The track whose info is being fetched; it must be set before
     * showDialog(DIALOG_TRACK_INFO_LOAD) because onPrepareDialog reads it to pick the lookup, and
     * it is parcelled into instance state so a rotation mid-lookup can restart it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Ids for the managed dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOAD = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    final private static String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    /**
     * File the playlist manager service loads, saves and expands into; the same name is sent with
     * every manager request.
     */
    private final static String PLAYLIST_FILENAME = "Audio303864_playlist.json";
    final private static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    final private static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    final private static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    final private static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    final private static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    final private static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    final private static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    final private static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    final private static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    final private static String STATUS_TEXT_KEY = "StatusText";
    final private static String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    final private static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    final private static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Action and row position that wait while the user answers a permission prompt or visits the
     * write-settings screen; -1 in either means nothing is pending, and every exit path resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestData = -1;
    private View trackInfoView;
    /**
     * The activity's playlist; when the service already holds an equal playlist the activity
     * adopts the service's object so both share one current index and state.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks stop a second registration of the same receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * bindRequested is set as soon as bindService is called, before any connection arrives, so
     * onStart does not bind twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * Feature switches that decide which context menu items are added and are checked again when
     * an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private SeekBar seekBar;
    /**
     * Created with the thread that constructs the activity, so posted runnables, such as the
     * dialog work in showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();
    private CacheStatusTask cacheStatusTask;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Colours for the media controls; applyToolbarColors replaces both, and the indicator update
     * methods read them to mark a mode as on (primary) or off (secondary).
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    final private static String EVENT_CATEGORY_NAME = "Audio";
    final private static String ACTIVITY_TYPE = "Audio";
    /**
     * True when the playlist must come from the playlist manager service; it gates the refresh
     * action, saving in onStop and reloading in onRestart, and survives recreation through
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears it;
     * onCreate always resets it to false.
     */
    private boolean awaitingPlaylistRefresh;
    /**
     * State the blinker applies on its next tick; it flips after each tick.
     */
    private boolean titleVisible = false;
    private boolean retainingInstance;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu starts
     * the refresh animation once the menu item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * shown again after recreation.
     */
    private String statusText;
    /**
     * Null until the options menu keeps a refresh item, and null again if the item is removed;
     * show and hide of the refresh animation check it first.
     */
    private MenuItem refreshMenuItem;
    private int lastRotation = -1;
    /**
     * On connect, takes the service instance from the binder and reconciles playlists: an empty
     * service list gets ours, an equal service list replaces ours so the adapter shows what the
     * service actually plays, and a different list is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference holds an AudioService, or
            // the casts throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs after audioService is set, because updateSeekBar reads the service to enable
            // the bar and fill the times.
            updateSeekBar();
            // A track paused before this screen appeared keeps blinking its time label, the same
            // as when the pause happens while the screen is up.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // playlist is null while the manager service is still loading it; in that case the
            // reconciliation waits for PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // With nothing loaded in the service, this screen's playlist becomes the service's
                // and starts from the beginning without resuming.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Adopting the service's object means index changes made by the service show
                    // up in this screen's list without copying.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A refresh that arrived before the service connected asked for playback; it
                // starts track 0 now that the service exists.
                if (awaitingPlaylistRefresh) {
                    playTrack(0);
                    awaitingPlaylistRefresh = false;
                }
            }
            // Indicators reflect the stored preferences rather than the service, since the
            // preference values are what the toggles read next.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    /**
     * On connect, loads this screen's cache file into the cache service. On disconnect, cacheStore
     * is dropped together with the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // cacheBound is set before the request so code reached during requestCache already
            // sees the service as bound.
            cacheService.requestCache("Audio303864_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };
    // Blinks the elapsed-time label while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable(

    ) {
        // Each tick applies titleVisible and then flips it, so the label alternates visible and
        // invisible on successive ticks while the blinker runs.
        public void run() {
            if (timeCurrentView != null) {
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Updates the bar and elapsed label, then posts itself again 1000 ms later while the service
     * is playing; the chain ends on the first tick after playback stops and updateSeekBar starts
     * it again.
     */
    private Runnable progressRunnable = new Runnable(

    ) {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position; the label then shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    // Rescheduling only while playing keeps a paused or stopped track from polling
                    // the service every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title, then artist, album and year in parentheses joined by ", ",
     * then the uri if the item allows sharing it. Example: title "Song", artist "A", no album,
     * year "2001" gives "Song (A, 2001)". Without a title the uri alone is used. The result is
     * always passed through the listening_to format, so a null item still yields that format with
     * an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // present, so "Song" with none of them stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    s = s + " (";
                    if (hasArtist) {
                        s = s + artist;
                        if (hasAlbum) {
                            s = s + ", " + album;
                        }
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasAlbum) {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (hasYear) {
                        s = s + year;
                    }
                    s = s + ")";
                }
                // The space is added only when text already exists, so a uri never starts with a
                // blank.
                if (item.shouldShareUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s = s + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                s = item.uri;
            } else {
                s = "";
            }
        }
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Stores the action and row first, because the dialog listener and the permission callback
     * read the pending fields rather than these parameters. If storage is already granted the
     * action runs at once; otherwise the system prompt, optionally preceded by an explanation
     * dialog, decides and onRequestPermissionsResult continues.
     */
    private void requestStoragePermissionFor(final int requestCode, final int data) {
        pendingRequestCode = requestCode;
        pendingRequestData = data;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio303864.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio303864.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            // Declining the explanation drops the pending action so a later
                            // permission result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestData = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code goes back out as the permission request code,
                                // so onRequestPermissionsResult can tell ringtone, notification
                                // and alarm apart.
                                ActivityCompat.requestPermissions(Audio303864.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestData = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestData = -1;
                    }
                });
            } else {
                // No explanation is needed, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(Audio303864.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The types passed are the setAudioAs types that getTypeName accepts. Any other
            // value throws in getTypeName. An unknown request code does nothing here, but the
            // pending fields are still cleared.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                    setAudioAs(data, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                    setAudioAs(data, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_FOR_ALARM:
                    setAudioAs(data, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestData = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the age limit in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver build the list again through expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.action.LOAD", null, Audio303864.this, Audio303864_PlaylistManager.class);
        intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * Ends the pending track-info lookup. The shown trackInfo fields are left as they are.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Ends the lookup and fills the track info fields from the item and the optional server
     * result, then shows the info dialog. The work is posted to the handler so it runs on the
     * handler's thread no matter which thread the lookup callback uses.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable(

            ) {
                public void run() {
                    // The progress dialog is removed first so the info dialog does not open on top
                    // of it.
                    removeDialog(DIALOG_TRACK_INFO_LOAD);
                    // Without a server result the dialog shows only the item title and its
                    // description.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // The song title from the server goes two line breaks below the item
                            // title; for item "Radio" and song "Tune" the heading reads "Radio", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Five lines follow: online or offline from a non-zero status, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate, each
                        // formatted from a string resource.
                        sb.append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new lookup always opens at the top of the dialog rather than at a saved
                    // scroll position.
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog returns early without
                    // filling the view while showingTrackInfo is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, shuffling each when
     * the mode is SHUFFLE, then updates the indicator, stores the mode and shows the message if
     * one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // When both references point to the same shuffled object, hasSameOrder holds and the
            // service list is not shuffled a second time; a separate or differently ordered list
            // gets its own shuffle.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = false;
                if (playlist == null) {
                    shuffle = true;
                } else if (!serviceList.hasSameOrder(playlist)) {
                    shuffle = true;
                }
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE, the key loadShuffleMode reads; commit writes synchronously,
        // so the next read already sees the new mode.
        SharedPreferences preferences = getSharedPreferences("com.bradator.bharatanenenunewsongs.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only tints the current drawable with the primary colour; every other mode resets the
     * shuffle icon and tints it with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
     * told apart by the secondary or primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service first so playback follows at once, then updates this screen's
     * playlist, the indicator and the stored REPEAT_MODE value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.bradator.bharatanenenunewsongs.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener handles OK and Cancel, so callers switch on whichButton; dismissing the
     * dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio303864.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing and its
     * playlist equals this screen's, play otherwise. Both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; a null value returns false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Keeps the action and row, then asks the user to open the system write-settings screen for
     * this app. The result returns to onActivityResult under REQUEST_WRITE_SETTINGS, which
     * continues to the storage permission step.
     */
    private void requestWriteSettingsFor(final int code, final int position) {
        pendingRequestCode = code;
        pendingRequestData = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestData = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bradator.bharatanenenunewsongs"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestData = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestData = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the position of the track that is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; when the service holds no playlist
        // the new one is handed over without any index work.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // When the service still holds this screen's old playlist object, the index does
                // not need to be recovered and only the player state is copied.
                if (!current.isIdenticalTo(playlist)) {
                    // A service busy with an unrelated playlist keeps it; this return skips the
                    // hand-over at the end.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only if its item is the one playing;
                    // otherwise the playing item is searched for in the new list, first as an item
                    // and then by uri. Example: the track plays at index 4 of the old list and
                    // sits at index 2 in the new one, so the new list's index becomes 2.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A track that cannot be found leaves -1, which fails isValidIndex, so the new
                    // list keeps its own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list rows show whether the current track is playing
                // or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio303864.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means take the primary colour from the toolbar theme; any other value is
     * used directly. The secondary colour is then derived from the theme for that primary, or
     * equals the primary when no toolbar theme exists. Play, pause, prev, next and the time and
     * title texts get the primary colour; the shuffle and repeat indicators get the secondary.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            int secondary = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemedContext(this, themeId), primaryColor);
            secondaryColor = secondary;
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView control = (ImageView) findViewById(R.id.prev);
        if (control != null) {
            control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.next);
        if (control != null) {
            control.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView) findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track is not live and, for ringtones, that the device has telephony; each failure shows its
     * own long toast. When all pass, SetRingtoneService receives the item, the playlist folder and
     * the type, and reports back by the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAudioAs(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLive()) {
                        // getTypeName throws for any type other than ringtone, notification or
                        // alarm, so only those three may reach this method.
                        Toast.makeText(Audio303864.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio303864.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio303864.this, SetRingtoneService.class);
                        intent.putExtra("com.bradator.bharatanenenunewsongs.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.bradator.bharatanenenunewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bradator.bharatanenenunewsongs.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio303864.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio303864.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio303864.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and caches it; if the layout has no such view the text is
     * dropped.
     */
    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Marks the row current, hands the playlist to the service and starts playback of that row by
     * intent. The item comes from the adapter, so a row with no adapter item leaves the service
     * untouched.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio303864.this, audioService.getClass());
            serviceIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached view makes updateSeekBar, which sets the title only when this is
            // null, load the service's now-playing text again.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind; the
            // connection callback then updates the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Lower-cases the category and appends "_event", giving "audio_event".
     */
    private static String getEventKey() {
        StringBuilder builder = new StringBuilder(EVENT_CATEGORY_NAME.toLowerCase());
        builder.append("_event");
        return builder.toString();
    }

    /**
     * Accepts only the ringtone, notification and alarm types, the same type values sent to
     * SetRingtoneService. Any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Publishes an empty playlist configuration (storage key, modes from preferences, owner class)
     * as the manager's current playlist, then sends the resource array ids so the service fills in
     * the tracks and saves them. The refresh animation runs until PLAYLIST_EXPANDED, an
     * ERROR_EXPANDING status or onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio303864_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(Audio303864.this);
        expander.storageKey = "Audio303864/playlist_786787_679314_303864";
        expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // Set before startService because the service reads the current playlist when it handles
        // the EXPAND intent.
        Audio303864_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303864_track_files);
        intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303864_track_titles);
        intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303864_track_descriptions);
        intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303864_track_types);
        intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * to the row saved by savePreferences. A pending refresh starts track 0 only when the service
     * is preparing, or paused on another playlist.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(Audio303864.this, Audio303864.this, Audio303864.this, playlist, R.layout.audio_list_row_audio303864));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Missing saved position defaults to the first row.
                int pos = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            if (awaitingPlaylistRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                // The flag is cleared even when no playback was started, so a later refresh does
                // not start one.
                awaitingPlaylistRefresh = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE value comes first, and a missing key gives OFF; valueOf throws
     * IllegalArgumentException if the stored text names no RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.bradator.bharatanenenunewsongs.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * The stored PLAYLIST_MODE value comes first, and a missing key gives SEQUENTIAL; valueOf
     * throws IllegalArgumentException if the stored text names no ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.bradator.bharatanenenunewsongs.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex for refreshList, plus the player state and
     * current track when a playlist exists. Nothing is written before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list; row 0 is stored
            // instead.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when there is no service or no playlist. Otherwise it depends on isSamePlaylist, not on
     * object identity.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 (M) there is no runtime write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio303864.this);
        }
        return result;
    }

    /**
     * A device without a TelephonyManager counts as having telephony; only PHONE_TYPE_NONE hides
     * the ringtone item and blocks the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view now if the menu exists, otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a menu built later does not start the animation.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the bar up again each time, then enables it only when the service plays this screen's
     * playlist. With a prepared track it sets the range to the duration, fills both time labels,
     * starts the one-second progress updates while playing, installs the seek listener and syncs
     * the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    int progress;
                    seekBar.setMax(duration);
                    // The title is loaded only when the cached view was cleared, as playTrack and
                    // onStop do, so normal refreshes keep the title that the broadcasts set.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    progress = audioService.getCurrentPosition();
                    // -1 from the service means no position; the bar and label then show zero.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; changes made by setProgress in code arrive
                        // with fromUser false and are ignored. The label follows the drag even if
                        // the service now plays another list, but seeking is skipped then.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the playlist as the manager's current one before starting the save, since the
     * service saves that playlist; the PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.action.SAVE", null, Audio303864.this, Audio303864_PlaylistManager.class);
        intent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio303864_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_IN_RINGTONES, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_IN_NOTIFICATIONS, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_IN_ALARMS, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_IN_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303864_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared helper for the "material" style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, the pending action continues only when writing is now
        // allowed and both pending values are set; otherwise it is dropped. super runs for every
        // request code.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestData != -1) {
                        requestStoragePermissionFor(pendingRequestCode, pendingRequestData);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestData = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's playlist to the service and starts its current index, or
            // index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio303864.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio303864.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio303864.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service;
                // otherwise only the local selection moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio303864.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio303864.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio303864.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.PlaylistAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio303864.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                String message;
                Playlist.ShuffleMode newMode;
                // Toggles between the two modes from the stored value; any mode other than
                // SEQUENTIAL turns shuffle off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newMode, message);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a message for each
                // step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The row position travels as the menu item id, set in onCreateTrackContextMenu; -1 sends
        // the item straight to super.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_IN_ALARMS:
                    if (alarmEnabled) {
                        // Write-settings permission is checked before storage permission; without
                        // it the user is first sent to the system screen and onActivityResult
                        // resumes the chain.
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_WRITE_STORAGE_FOR_ALARM, position);
                        } else {
                            requestWriteSettingsFor(REQUEST_WRITE_STORAGE_FOR_ALARM, position);
                        }
                    }
                    handled = true;
                    break;
                case MENU_IN_NOTIFICATIONS:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsFor(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, position);
                        }
                    }
                    handled = true;
                    break;
                case MENU_IN_RINGTONES:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsFor(REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                case MENU_IN_SHARE:
                    if (shareEnabled) {
                        // Share text comes from describeTrack; text stays null when the playlist
                        // or item is missing, so only the error toast appears and no share intent
                        // is sent.
                        String text = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ThemeColors.getAppTitle(this, defaultTint));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (text != null) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLive();
                            // Stored before showDialog because onPrepareDialog for
                            // DIALOG_TRACK_INFO_LOAD reads it to choose and start the lookup.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_TRACK_INFO_LOAD);
                        }
                    }
                    return true;
                case REQUEST_DOWNLOAD_QUEUE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only downloadable tracks that are not live are queued; the bound cache
                        // service is used when present, otherwise an intent starts
                        // AudioCacheService with the same uri.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.bradator.bharatanenenunewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case REQUEST_DOWNLOAD_LATER:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.bradator.bharatanenenunewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                case REQUEST_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    return true;

                case REQUEST_START_DOWNLOADED:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;
                case REQUEST_START_STREAMING:
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;
                case REQUEST_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing, so a menu on another row does nothing.
                        boolean pause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (pause) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent stopIntent = new Intent(audioService.getPauseAction(), null, Audio303864.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                case REQUEST_STOP:
                    if (audioService != null && playlist != null) {
                        boolean stop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (stop) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio303864.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                case REQUEST_MARK_AS_PLAYED:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // The playing track is also sought back to 0; in both branches the cache
                        // progress for the row's uri is set to 0, and the rows are redrawn only
                        // when something changed.
                        boolean stop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (stop) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                case REQUEST_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Deletes through the bound cache service, or by a DELETE intent to
                            // AudioCacheService when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.bradator.bharatanenenunewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio303864_activity_title);

        // inflate the media controls
        ViewStub stubMediaControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubMediaControls != null) {
            stubMediaControls.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stubMediaControls.setInflatedId(-1);
            View inflated = stubMediaControls.inflate();
            if (inflated == null) {
                stubMediaControls.setVisibility(View.GONE);
            }
        }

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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler view; later code calls recyclerView methods without
        // null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTint == -1) {
            defaultTint = ThemeColors.getDefaultTint(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A lookup that was pending or a dialog that was showing both count, and either one
            // makes the load below ignore any cached playlist.
            gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        // A new or recreated screen never starts playback just because a refresh finishes.
        awaitingPlaylistRefresh = false;

        // When the manager is already loading, its broadcast will deliver the playlist, so no
        // second request is sent.
        if (!Audio303864_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio303864_track_types,
                    R.array.Audio303864_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean ignoreCurrentPlaylist = (showingTrackInfo || gettingTrackInfo);
                // A max age of 0 while track info is involved, otherwise 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day.
                loadPlaylist(ignoreCurrentPlaylist ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(Audio303864.this);
                expander.storageKey = "Audio303864/playlist_786787_679314_303864";
                expander = expander.addTracks(this,
                        R.array.Audio303864_track_files,
                        R.array.Audio303864_track_titles,
                        R.array.Audio303864_track_descriptions,
                        R.array.Audio303864_track_types);
                expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                // The playlist is complete here, so the list can be filled without waiting for a
                // broadcast.
                refreshList();
            }
        } else {
            // On recreation the flag came from the bundle; only a fresh start computes it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio303864_track_types,
                        R.array.Audio303864_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio303864_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(Audio303864.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The current rotation is recorded as lastRotation.
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_TRACK_INFO_LOAD:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel tears down the lookup and removes the dialog only when a task
                        // exists; removeDialog discards the managed instance, so the next
                        // showDialog creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOAD);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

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
        titleBlinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled here, including both shuffle items, also reach
        // super.onOptionsItemSelected.
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can scroll back to
                // it when the new list arrives.
                savePreferences();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String message = "";
                // With a prepared track, the message uses the service's now-playing text unless it
                // is the no_track placeholder, then appends the uri if the item allows it;
                // otherwise describeTrack builds it from the current row. An empty result falls
                // back to the app title.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeColors.getAppTitle(this, defaultTint));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio303864.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showTrackInfo has run or the state was restored, and the
            // view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistBar = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistBar != null) {
                    artistBar.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistBar != null) {
                    artistBar.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumBar = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumBar != null) {
                    albumBar.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumBar != null) {
                    albumBar.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearBar = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearBar != null) {
                    yearBar.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearBar != null) {
                    yearBar.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastBar != null) {
                    shoutcastBar.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastBar != null) {
                    shoutcastBar.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            View heading = trackInfoView.findViewById(R.id.description_heading);
            View bar = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (bar != null) {
                    bar.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (bar != null) {
                    bar.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted because the description's new text is not laid out
                        // yet, and scrolling before layout would be limited by the old height.
                        scrollView.post(new Runnable(

                        ) {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_LOAD) {
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // Live streams fetch server status by uri, unless the uri equals lastBadHtml, in
                // which case the dialog opens at once with title and description only.
                if (item.trackType.isLive()) {
                    String html = item.uri;
                    boolean isNew = isNewBadHtml(html);
                    if (isNew) {
                        pendingTrackInfoItem = item;
                        DownloadCallback listener = new DownloadCallback() {
                            @Override
                            public void onResult(DownloadResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String message, int errorCode) {
                                // A stream without a status page is not asked again.
                                if (errorCode == ArtworkLoadTask.ERROR_BAD_PAGE
                                        || errorCode == ArtworkLoadTask.ERROR_CONNECTION) lastBadHtml = message;
                            }
                        };
                        ArtworkLoadTask task = new ArtworkLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    // Each non-live result, including the IOException path, ends in showTrackInfo
                    // with an empty result, so the dialog shows the item title and description.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetFileName = item.uri;
                            String folder = playlist.folder;
                            // Assets sit under the playlist folder when it is set: folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetFileName = folder + "/" + assetFileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // A missing asset ends the lookup and still opens the info dialog,
                            // posted so it runs after this prepare call returns.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable(

                                ) {
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // With no pending item there is nothing to fetch; the removal is posted so it
                    // runs after the dialog finishes being shown.
                    handler.post(new Runnable(


                    ) {
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_LOAD);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleModeMenu = shuffleMenu.getSubMenu();
            if (shuffleModeMenu != null) {
                int itemId;
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatModeMenu = repeatMenu.getSubMenu();
            if (repeatModeMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                }
                MenuItem item = repeatModeMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestData, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestData, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingRequestData, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestData = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio303864_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.bradator.bharatanenenunewsongs.audio.action.START", null, Audio303864.this, AudioService.class);
            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.bharatanenenunewsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bradator.bharatanenenunewsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio303864_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Bridge between the
     * {@link Audio303864_PlaylistManager Audio303864_PlaylistManager}
     * and the activity
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service adopts the loaded list only
                // if it exists and holds no playlist or one equal to the current one.
                boolean refreshAudio = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    refreshAudio = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio303864_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Loaded playlists take the stored repeat and shuffle modes, so a saved file
                    // cannot override the user's current choice.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded playlist is written back at once through the manager service.
                    savePlaylist();
                    if (refreshAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused track of this playlist starts the time label blinking again.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshAudio = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    refreshAudio = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio303864_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (refreshAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops even when the manager returns no playlist.
                hideRefreshAction();
            } else if ("com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bradator.bharatanenenunewsongs.Audio303864.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra names no
                    // PlaylistStatus; only ERROR_EXPANDING leads to an action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Bridge between the {@link AudioService AudioService}
     * and the activity UI
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist, so this screen
            // does not show that list's progress or title.
            if (isPlayingThisPlaylist()) {
                if ("com.bradator.bharatanenenunewsongs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.STATE");
                    intent.getIntExtra("com.bradator.bharatanenenunewsongs.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; Enum.valueOf throws
                    // NullPointerException for a missing extra and IllegalArgumentException for an
                    // unknown name.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                    switch (playerState) {
                        // Playing refreshes the bar, which also restarts the one-second progress
                        // updates, and stops the blinker with the label left visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null) {
                                if (timeCurrentView != null) {
                                    titleBlinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                            break;
                        // Stopped resets bar and label to zero and clears the title, except when
                        // it already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                if (timeCurrentView != null) {
                                    titleBlinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }

                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (titleBlinker != null) {
                                if (timeCurrentView != null) {
                                    titleBlinker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so the list shows the new playing
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bradator.bharatanenenunewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.bradator.bharatanenenunewsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else if ("com.bradator.bharatanenenunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; while stopped, other text is
                    // blanked unless the title currently shows the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.bradator.bharatanenenunewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.bradator.bharatanenenunewsongs.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Bridge between the {@link AudioCacheService AudioCacheService}
     * and the activity UI
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Bridge between the {@link SetRingtoneService SetRingtoneService}
     * and the activity UI
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bradator.bharatanenenunewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bradator.bharatanenenunewsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the playlist and the service. The
     * activity field must be set before execute, since every step reads through it. For each row
     * it clears the downloaded flag when the file is gone, starts queued downloads, and marks
     * which row is streaming, playing, paused or stopped; onPostExecute redraws the list when
     * anything changed.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio303864 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needsRefresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isWifiConnected = NetworkUtils.isStreamingAllowed();
                boolean isDownloadEnabled = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentPlaylistIsPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item is matched against
                    // instead of its current item.
                    AudioItem currentItem = currentPlaylistIsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    int i;
                    // isCancelled is checked on every row, so cancelling in onStop ends the loop
                    // early.
                    for (i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // When isStreamingAllowed is false the file counts as
                                    // unavailable without a disk check; otherwise it is available
                                    // only if its cache path exists.
                                    boolean fileAvailable = isWifiConnected;
                                    if (fileAvailable) {
                                        if (activity.cacheService != null) {
                                            String uri = url;
                                            if (uri != null && uri.length() > 0) {
                                                File file = new File(activity.cacheService.getPath(uri));
                                                fileAvailable = file.exists();
                                            } else {
                                                fileAvailable = false;
                                            }
                                        } else {
                                            fileAvailable = false;
                                        }
                                    }
                                    if (!fileAvailable) {
                                        activity.cacheService.setDownloaded(url, false);
                                        needsRefresh = true;
                                    }
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // A queued entry starts downloading only when downloads are
                                // allowed and the track is downloadable and not live; otherwise a
                                // playing or streaming entry that is no longer the service's
                                // current track is set to STOPPED.
                                if (isDownloadEnabled && state == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) {
                                        if (!currentPlaylistIsPlaylist || !isCurrentItem) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                            needsRefresh = true;
                                        }
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (currentPlaylistIsPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                                        needsRefresh = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                                        needsRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs; no play states are
                    // changed.
                    int len = activity.playlist.size();
                    int i;
                    for (i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = isWifiConnected;
                                    if (fileAvailable) {
                                        if (activity.cacheService != null) {
                                            String uri = url;
                                            if (uri != null && uri.length() > 0) {
                                                File file = new File(activity.cacheService.getPath(uri));
                                                fileAvailable = file.exists();
                                            } else {
                                                fileAvailable = false;
                                            }
                                        } else {
                                            fileAvailable = false;
                                        }
                                    }
                                    if (!fileAvailable) {
                                        activity.cacheService.setDownloaded(url, false);
                                        needsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw even if it found changes.
            boolean needsRefresh = (Boolean) result;
            if (!isCancelled()) {
                if (needsRefresh) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
