package com.bradator.bharatanenenunewsongs;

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
 * Acts as click listener for the playback buttons wired in onCreate and as the track list's select
 * and context-menu listener, so a chosen row reaches onTrackSelected and a row's menu is built in
 * onCreateTrackContextMenu.
 */
public class Audio303790 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener {
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio303790.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio303790_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Theme id used only to look up the app title for share text; -1 marks it as not yet resolved,
     * and onCreate fills it from ThemeColors.getDefaultTint only while it still holds -1.
     */
    int themeId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // Do this first
        this.setToolbarTitle(R.string.Audio303790_activity_title);

        // The playback bar comes from a ViewStub that is pointed at R.layout.music_controls and
        // inflated here; when inflation returns nothing the stub is hidden rather than left as an
        // empty slot.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);

        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps whatever id its own layout gives it instead
            // of taking the stub's id; onToolbarSwatchReady later looks the bar up again by
            // R.id.music_controls.
            vs.setInflatedId(View.NO_ID);
            View inflatedView = vs.inflate();

            if (inflatedView == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
        // visibility on each state change; the other buttons only need their click listener. Each
        // lookup is guarded, so a layout without one of these buttons is tolerated.
        if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(R.id.play);

        if (this.playButton != null) this.playButton.setOnClickListener(this);

        if (this.pauseButton == null) this.pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The recycler view is not null-checked, so the layout has to contain R.id.recycler. The
        // layout manager is kept in a field because savePreferences reads the first fully visible
        // row from it and updateAdapter scrolls it back to the saved listIndex.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeId == -1) this.themeId = ThemeColors.getDefaultTint(this);

        boolean needLoad = false;

        // The keys read here must match those written in onSaveInstanceState. A restored
        // pendingTrackItem means a track-info lookup was still running when the activity went
        // away; needLoad then sets the age limit for the saved playlist below to 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingTrackItem != null) needLoad = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes the text back into statusText as well as showing it, so the
            // restored title is saved again on the next onSaveInstanceState.
            if (this.statusText != null) this.setTrackTitle(this.statusText);
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // pendingRefresh is cleared on every creation, so neither updateAdapter nor
        // onServiceConnected starts track 0 until something sets it again.
        this.pendingRefresh = false;

        // Only when the manager is idle does this activity decide where its list comes from. An
        // expandable list is requested from the saved JSON file through loadPlaylist and arrives
        // later through PlaylistManagerReceiver, leaving playlist null until then; otherwise the
        // list is built synchronously from the four resource arrays.
        if (!Audio303790_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio303790_track_types, R.array.Audio303790_track_files);

            if (this.playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu, and only
                // expandable lists set it.
                this.needRefreshAction = true;
                // 24 × 60 × 60 × 1000 gives 86,400,000 ms, the same limit onRestart passes when
                // the manager reports SAVED.
                long maxAge = 24L * 60L * 60L * 1000L; // 24 hours

                if (this.showingTrackInfo || needLoad) maxAge = 0L; // no age limit if we were showing item info when the activity was killed

                this.loadPlaylist(maxAge);
            } else {
                // The storage key, expand mode and owner class set here match those set in
                // requestPlaylistExpand. Shuffle and repeat come from preferences, not from any
                // earlier list.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = "Audio303790/playlist_786787_679314_303790";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio303790_track_files, R.array.Audio303790_track_titles, R.array.Audio303790_track_descriptions, R.array.Audio303790_track_types);
                playlistBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                // On this first call updateAdapter creates the list adapter and scrolls to the
                // saved row.
                this.updateAdapter();
            }
        } else {
            if (savedInstanceState == null) { // still loading a playlist we started loading before the activity was destroyed
                // Without saved state the flags normally restored above are missing, so they are
                // recomputed from the resource arrays; with saved state the restored values are
                // kept.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio303790_track_types, R.array.Audio303790_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // refreshMenuItem is still null in a new instance, so startRefreshAnimation only
            // records progressWhenReady here and onCreateOptionsMenu starts the spinner once the
            // refresh item exists.
            if (Audio303790_PlaylistManager.isExpanding(this)) this.startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        if (display != null) this.lastRotation = display.getRotation();

        // -1 tells applyToolbarTheme to take the icon colour from the toolbar theme;
        // onToolbarSwatchReady may call it again with a real colour.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService because onServiceConnected arrives
        // asynchronously; together with serviceBound it keeps onStart and playTrack from binding
        // twice. onStop unbinds when either flag is set, since the connection is registered from
        // the moment bindService is called.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.bradator.bharatanenenunewsongs.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop unregisters it and resets
        // the field, so a stop followed by a start registers a fresh receiver.
        if (this.audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver tells apart; an action left out
            // of the filter never reaches it.
            IntentFilter intentFilter = new IntentFilter("com.bradator.bharatanenenunewsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bradator.bharatanenenunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bradator.bharatanenenunewsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bradator.bharatanenenunewsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bradator.bharatanenenunewsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) this.registerReceiver(this.audioServiceReceiver, intentFilter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.bradator.bharatanenenunewsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bradator.bharatanenenunewsongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
        }

        if (this.playlistReceiver == null) {
            // The manager's loaded, not-loaded, saved, expanded and error results reach
            // PlaylistManagerReceiver through these actions.
            IntentFilter playlistFilter = new IntentFilter("com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) this.registerReceiver(this.playlistReceiver, playlistFilter);
        }

        // While audioService is still null this only disables the seek bar; onServiceConnected
        // repeats the call once the service arrives.
        this.updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause records the scroll row, player state and current track even when
        // the activity is then killed without reaching onStop.
        this.savePreferences();
        this.retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are reconsidered when the activity comes back from the stopped
        // state: a manager status of EXPANDED triggers a fresh expand and SAVED a reload within
        // the 24-hour limit; any other status leaves the current list alone.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio303790_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) this.requestPlaylistExpand();
            else if (playlistStatus == PlaylistStatus.SAVED) this.loadPlaylist(24L * 60L * 60L * 1000L); // 24 hours
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is handed to the manager for saving unless the manager already reports saving
        // or expanding.
        if (this.playlistExpandable && !Audio303790_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }

        // Both flags are cleared so the next onStart binds again. audioService itself is kept
        // until onDestroy, so code running between stop and restart still sees the old reference.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and updateSeekBar look them up again; a
        // null seekBar also ends the progressUpdater chain on its next tick.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The metadata lookup is left running through onStop and cancelled only here, together
        // with clearing pendingTrackItem.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        // A paused track's blinking time stops with the screen.
        this.blinkTimer.stop();
    }

    /**
     * Managed dialogs: each id is built once here and reused until removeDialog, while
     * onPrepareDialog runs on every showDialog. The track-info view is inflated here and kept in
     * trackInfoView so updateTrackInfoViews and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                    // capturing the scroll position and onPrepareDialog stops refilling the views.
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Audio303790.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio303790.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the running lookup and removes the dialog so the next
                // showDialog builds a new one; when no task is stored nothing else happens and the
                // dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio303790.this.metadataTask != null) {
                            Audio303790.this.metadataTask.cancel(true);
                            Audio303790.this.metadataTask = null;
                            Audio303790.this.pendingTrackItem = null;
                            Audio303790.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The lookup starts when the progress dialog is prepared rather than in the menu handler, so
     * any showDialog(DIALOG_GETTING_TRACK_INFO) with pendingTrackItem set begins one. Each path
     * below ends either with a running task stored in metadataTask or with a result, fallback or
     * error runnable posted to the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The views are refilled only while showingTrackInfo is true, which showTrackInfo sets
            // just before showDialog.
            if (this.showingTrackInfo) if (this.trackInfoView != null) {
                this.updateTrackInfoViews();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingTrackItem;

            if (item != null) {
                // Live items are looked up through ArtworkLoadTask with the item's uri. If that
                // uri equals lastBadHtml the request is skipped and showTrackInfo gets
                // DownloadResult.empty(), which it renders as the title alone with an empty status
                // block.
                if (item.trackType.isLive()) {
                    String htmlUrl = item.uri;

                    if (this.isDifferentFromLastHtml(htmlUrl)) {
                        this.pendingTrackItem = item;
                        Audio303790TrackDownloadListener callback = new Audio303790TrackDownloadListener(this, item);
                        ArtworkLoadTask task = new ArtworkLoadTask(callback);
                        this.metadataTask = task;
                        task.execute(htmlUrl);
                    } else {
                        this.showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    String url = item.uri;
                    this.pendingTrackItem = item;
                    Audio303790TrackInfoCallback callback = new Audio303790TrackInfoCallback(this, item);

                    // Asset items are opened from the app's assets; a playlist folder is put in
                    // front of the name, so folder "music" and uri "a.mp3" open "music/a.mp3",
                    // while a null or empty folder leaves the uri as it is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.metadataTask = assetTask;
                        AssetFileDescriptor afd;

                        try {
                            String folderName = this.playlist.folder;

                            if (folderName != null && !"".equals(folderName)) url = folderName + "/" + url;

                            afd = this.getAssets().openFd(url);
                        } catch (IOException e) {
                            e.printStackTrace();
                            afd = null;
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            final Handler handler = this.handler;

                            if (handler != null) handler.post(new Audio303790TrackFallbackTask(this, item));
                        }

                        if (afd != null) {
                            assetTask.execute(afd);
                        }
                    } else {
                        // Items that are neither live nor assets go through RemoteInfoTask with
                        // their uri.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.metadataTask = task;
                        task.execute(url);
                    }
                }
            } else {
                // With no pending item there is nothing to look up, and Audio303790TrackErrorTask
                // is posted instead.
                final Handler handler = this.handler;
                if (handler != null) this.handler.post(new Audio303790TrackErrorTask(this));
            }
        }
    }

    /**
     * Fills the open track-info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        if (this.trackInfoView != null) {
            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

            if (titleView != null) {
                // A missing or empty title falls back to the track_has_no_title string rather than
                // hiding the row.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleView.setText(this.trackInfoTitle);
                } else {
                    titleView.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

            // Each optional field follows the same rule: a non-empty value shows its heading, line
            // view and text, while null or empty hides all three with GONE so no blank section
            // remains. showTrackInfo sets artist, album and year to empty, so those rows are
            // hidden after a lookup.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(this.trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumView != null) {
                    albumView.setText(this.trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumView != null) albumView.setVisibility(View.GONE);
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearView != null) {
                    yearView.setText(this.trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearView != null) yearView.setVisibility(View.GONE);
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastView != null) {
                    shoutcastView.setText(this.trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    // The scroll offset is posted to the scroll view rather than applied at once,
                    // so it takes effect after the new text is laid out; trackInfoScrollY is 0
                    // after a fresh lookup and the saved offset after recreation.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, Audio303790.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionView != null) descriptionView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ends the pending track-info lookup. The shown trackInfo fields are left as they are.
     */
    void resetTrackInfoState() {
        this.metadataTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * Keys here must match the reads in onCreate. pendingTrackItem is written only when non-null,
     * so the restore reads null otherwise. The scroll offset is captured only while the info
     * dialog is showing; otherwise no TrackInfoScrollY is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo) {
            View trackInfoView = this.trackInfoView;

            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState); // Always call the superclass so it can restore the view hierarchy
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Menu checks are rebuilt from preferences on each prepare, so they also reflect changes made
     * through the on-screen indicator buttons. Any shuffle mode other than SEQUENTIAL ticks the on
     * item, and a repeat mode outside the three cases leaves the off item ticked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleModeItem != null) shuffleModeItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(repeatItemId);

                if (repeatModeItem != null) repeatModeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is pinned to the toolbar when shareMenuEnabled and removed otherwise. The
     * refresh item stays only when needRefreshAction is set; its reference is kept so the refresh
     * animation methods can expand or collapse it, and an expand that began before the menu
     * existed (progressWhenReady) is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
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

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) this.startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text prefers what the service reports: its now-playing text, unless empty or the
     * no_track placeholder, formatted with listening_to, then the item's uri after a space when
     * shouldShareUri allows. Without a prepared service the current playlist item is described by
     * buildNowPlayingText, and if nothing produced text the app title is shared instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share: {
                String title = "";

                if (this.audioService != null && this.audioService.isPrepared()) {
                    String url;
                    String nowPlaying = this.audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        title = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.shouldShareUri()) {
                        url = currentItem.uri;
                        if (title.length() > 0) title += " ";
                        title += url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (title.length() == 0) title = this.getString(R.string.listening_to, ThemeColors.getAppTitle(this, this.themeId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }

            // The repeat choices need a playlist to apply to; without one the item is passed to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop is delivered as a service start carrying the service's own stop action, the
            // same way the play, pause, previous and next controls reach AudioService.
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(svcIntent);
                }

                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the current scroll row first, then re-expands the list from the
            // resource arrays through the playlist manager.
            case R.id.refresh: {
                this.savePreferences();
                this.requestPlaylistExpand();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each entry's item id is the track index and its group id is the action, which is how
     * onContextItemSelected recovers both. Entries are added only for a valid index; the
     * track-info entry also needs a non-null item, and the ringtone entry also needs a phone
     * service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null) if (this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled) if (this.hasPhoneService()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(MENU_SHARE_URL, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no track index and goes straight to the superclass. A recognised
     * group reports handled even when its guard fails and nothing is done; an unknown group is
     * passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // The else belongs to the inner if: with ringtoneEnabled false nothing happens;
                // otherwise write-settings access decides whether to go straight to the storage
                // permission or first to the system settings screen, which resumes in
                // onActivityResult. The notification and alarm cases follow the same pattern.
                case MENU_RINGTONE: {
                    if (this.ringtoneEnabled) if (this.canWriteSettings()) {
                        this.requestStoragePermission(RINGTONE_PERMISSION, index);
                    } else {
                        this.requestWriteSettings(RINGTONE_PERMISSION, index);
                    }
                    break;
                }
                case MENU_NOTIFICATION_SOUND: {
                    if (this.notificationEnabled) if (this.canWriteSettings()) {
                        this.requestStoragePermission(NOTIFICATION_PERMISSION, index);
                    } else {
                        this.requestWriteSettings(NOTIFICATION_PERMISSION, index);
                    }
                    break;
                }
                case MENU_ALARM_SOUND: {
                    if (this.alarmEnabled) if (this.canWriteSettings()) {
                        this.requestStoragePermission(ALARM_PERMISSION, index);
                    } else {
                        this.requestWriteSettings(ALARM_PERMISSION, index);
                    }
                    break;
                }
                // Shares one track's description built by buildNowPlayingText; a missing playlist
                // or item shows an error toast and starts nothing.
                case MENU_SHARE_URL: {
                    if (this.shareEnabled) {
                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem playItem = this.playlist.getItem(index);

                            if (playItem != null) {
                                String message = this.buildNowPlayingText(playItem);
                                if (message.length() == 0) message = this.getString(R.string.listening_to, ThemeColors.getAppTitle(this, this.themeId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Only the pending item is stored here; showDialog leads to onPrepareDialog, which
                // starts the actual lookup.
                case MENU_TRACKINFO: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.trackType.isLive();
                            this.pendingTrackItem = audioItem;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Only downloadable, non-live items are cached. With a cache service the download
                // runs through it; otherwise AudioCacheService is started with the DOWNLOAD
                // action, the item uri and AUTOPLAY true, the same flag passed as the third
                // argument to download.
                case MENU_ADD_CACHE_AND_PLAY: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            if (this.cacheService != null) this.cacheService.download(audioItem.uri, false, true);
                            else {
                                Intent svcIntent = new Intent("com.bradator.bharatanenenunewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.AUTOPLAY", true);
                                this.startService(svcIntent);
                            }

                            eventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as the case above, with AUTOPLAY false.
                case MENU_ADD_CACHE: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            if (this.cacheService != null) this.cacheService.download(audioItem.uri, false, false);
                            else {
                                Intent svcIntent = new Intent("com.bradator.bharatanenenunewsongs.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", audioItem.uri);
                                svcIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.AUTOPLAY", false);
                                this.startService(svcIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the cache service; this case has no intent fallback.
                case MENU_DOWNLOAD_CANCEL: {
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(index);

                        if (cancelItem != null) {
                            this.cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                }
                // Play and resume both start the track at index from the beginning through
                // playTrack.
                case MENU_PLAY:
                case MENU_RESUME: {
                    this.playTrack(index);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case MENU_PAUSE: {
                    // Pause and stop act only when the service plays this list and the index is
                    // the current one. Both also clear the resume position.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        Intent svcIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(svcIntent);
                    }
                    break;
                }
                case MENU_STOP: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(svcIntent);
                    }
                    break;
                }
                // For the track the service is playing from this list, the service is rewound with
                // seekTo(0) and the cached progress reset; for any other track only the cached
                // progress is reset, which needs the cache service. The rows are redrawn only when
                // something changed.
                case MENU_RESET_PROGRESS: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;

                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);
                            this.audioService.seekTo(0);
                            updated = true;

                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletion goes through the cache service or, without one, an AudioCacheService
                // DELETE intent with the item uri.
                case MENU_DELETE_CACHE_ITEM: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);

                        if (audioItem != null) {
                            if (this.cacheService != null) this.cacheService.deleteItem(audioItem.uri);
                            else {
                                Intent svcIntent = new Intent("com.bradator.bharatanenenunewsongs.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", audioItem.uri);
                                this.startService(svcIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Returning from the system write-settings screen: if access is now granted and a request is
     * pending, the flow continues to the storage permission with the saved code and index; if not,
     * the pending request is dropped. The superclass is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 map to the ringtone, notification and alarm types, applied to
     * pendingItemIndex as stored by requestStoragePermission. Only a first result of
     * PERMISSION_GRANTED applies the sound, and the pending pair is reset to -1 afterwards in
     * every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Audio303790.RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case Audio303790.ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) this.setRingtoneFromItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Play hands this activity's list to the service and asks it to start at the list's current
     * index, or 0 when there is no list. Previous and next go to the service only when it is
     * playing this list; otherwise only the local list's cursor moves and the rows are redrawn,
     * without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    svcIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.PLAYER_TYPE", 0);
                    this.startService(svcIntent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent svcIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(svcIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(svcIntent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent svcIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(svcIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent svcIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(svcIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.PlaylistAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * -1 stands for no vibrant colour, in which case the controls bar keeps its background; the
     * icon colours are reapplied with the effective colour either way.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColorInt, int effectiveColorInt) {
        if (vibrantColorInt != -1) {
            this.toolbarColor = vibrantColorInt;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(this.toolbarColor);
        }

        this.applyToolbarTheme(effectiveColorInt);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs lists the playlist manager finishes loading or expanding and reacts to its
     * not-loaded and error results; a SAVED result does nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean fileUpdate = true;

            if ("com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist;

                // fileUpdate stays true only when the service is bound and either has no list or
                // holds the same list as the one about to be replaced; && binds tighter than ||.
                // For example, a service holding a different list gives false, so the setPlaylist
                // below leaves that list alone.
                if (Audio303790.this.audioService == null || Audio303790.this.audioService.getPlaylist() != null && !Audio303790.this.audioService.getPlaylist().isSamePlaylist(Audio303790.this.playlist)) {
                    fileUpdate = false;
                }

                // The modes are read from preferences before the swap and written onto the loaded
                // list, so the current choice overrides whatever the saved file held.
                Playlist.RepeatMode repeatMode = Audio303790.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio303790.this.getShuffleMode();
                loadedPlaylist = Audio303790_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The new list is stored in this.playlist before syncServicePlaylist runs.
                    // Inside that method the isIdenticalTo check therefore compares the service's list
                    // against the new list itself, not against the one being replaced.
                    Audio303790.this.playlist = loadedPlaylist;
                    Audio303790.this.playlist.repeatMode = repeatMode;
                    Audio303790.this.playlist.shuffleMode = shuffleMode;
                    Audio303790.this.syncServicePlaylist(Audio303790.this.playlist);
                    Audio303790.this.updateAdapter();
                    Audio303790.this.updateShuffleIndicator(Audio303790.this.getShuffleMode());
                    Audio303790.this.updateRepeatIndicator(Audio303790.this.getRepeatMode());
                    // The freshly loaded list is sent straight back through the manager;
                    // savePlaylist also makes it the manager's current playlist.
                    Audio303790.this.savePlaylist();

                    // Handing the list over again here also resets the start position to 0.
                    if (fileUpdate) {
                        Audio303790.this.audioService.setPlaylist(Audio303790.this.playlist);
                        Audio303790.this.audioService.startPosition = 0;
                    }

                    Audio303790.this.updateSeekBar();

                    // If the service is paused on this list, the elapsed time starts blinking, as
                    // it would after a Paused broadcast.
                    if (Audio303790.this.audioService != null && Audio303790.this.isPlayingCurrentPlaylist() && Audio303790.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio303790.this.startTimeBlink();
                    }
                }
            } else if ("com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved list could not be loaded, the list is rebuilt from the resource
                // arrays instead.
                Audio303790.this.requestPlaylistExpand();
            } else if ("com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist loadedPlaylist;

                if (Audio303790.this.audioService == null || Audio303790.this.audioService.getPlaylist() != null && !Audio303790.this.audioService.getPlaylist().isSamePlaylist(Audio303790.this.playlist)) {
                    fileUpdate = false;
                }

                Playlist.RepeatMode repeatMode = Audio303790.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio303790.this.getShuffleMode();
                loadedPlaylist = Audio303790_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Audio303790.this.playlist = loadedPlaylist;
                    Audio303790.this.playlist.repeatMode = repeatMode;
                    Audio303790.this.playlist.shuffleMode = shuffleMode;
                    Audio303790.this.syncServicePlaylist(Audio303790.this.playlist);
                    Audio303790.this.updateAdapter();
                    Audio303790.this.updateShuffleIndicator(Audio303790.this.getShuffleMode());
                    Audio303790.this.updateRepeatIndicator(Audio303790.this.getRepeatMode());

                    if (fileUpdate) {
                        Audio303790.this.audioService.setPlaylist(Audio303790.this.playlist);
                        Audio303790.this.audioService.startPosition = 0;
                    }
                }

                Audio303790.this.stopRefreshAnimation();
            } else if (!"com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Because of the first test, this branch runs only for the ERROR action. The
                // status extra has to be the name of a PlaylistStatus constant, as Enum.valueOf
                // throws IllegalArgumentException otherwise; only ERROR_EXPANDING has an effect,
                // stopping the refresh spinner.
                String statusString = intent.getStringExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio303790.this.stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the audio service is doing, then redraws the list if any record changed. There is no
     * constructor to set activity, so it has to be assigned before execute; each loop stops early
     * once the task is cancelled.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio303790 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // online decides whether a downloaded flag is kept, and checkWifi whether queued
                // downloads are started.
                boolean online = NetworkUtils.isStreamingAllowed();
                boolean checkWifi = NetworkUtils.isDownloadAllowed();

                if (this.activity.audioService != null) {
                    boolean playlistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // isCurrentTrack is only read together with playlistPlaying, so its value
                    // matters only while this list is the one playing.
                    AudioItem currentTrackItem = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = this.activity.playlist.size();

                    for (int i = 0; i < nItems && !this.isCancelled(); i++) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrentTrack = trackItem.matches(currentTrackItem);

                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                boolean downloaded = cacheItem.downloaded;

                                // A downloaded flag survives only when streaming is allowed and
                                // the cached file exists; for example, with streaming not allowed
                                // every downloaded entry is reset to not downloaded, even if its
                                // file is on disk.
                                if (downloaded) if (!(online && Audio303790.isCachedFile(this.activity, url))) {
                                    this.activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheItemState cacheItemState = cacheItem.state;

                                // Queued entries are started when downloads are allowed and the
                                // track is downloadable and not live; entries marked playing or
                                // streaming that are not the current track of this playing list
                                // are set back to STOPPED.
                                if (checkWifi && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.trackType.isLive()) {
                                        this.activity.cacheService.download(trackItem.uri, false, false);
                                    }
                                } else if (cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING) if (!playlistPlaying || !isCurrentTrack) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status is rewritten from the audio service on
                            // each pass: streaming, playing from file, or paused, while a stopped
                            // service leaves it untouched. changed is set on every such write, so
                            // a playing or paused current track always triggers a redraw.
                            if (playlistPlaying && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are checked.
                    int nItems = this.activity.playlist.size();

                    for (int i = 0; i < nItems && !this.isCancelled(); i++) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String url = trackItem.uri;

                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                boolean downloaded = cacheItem.downloaded;

                                if (downloaded) {
                                    if (!(online && Audio303790.isCachedFile(this.activity, url))) {
                                        this.activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!this.isCancelled() && changed) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Every broadcast is ignored unless the service is playing this activity's list, so another
     * list's playback never changes this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio303790.this.isPlayingCurrentPlaylist()) {
                if ("com.bradator.bharatanenenunewsongs.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.STATE");
                    intent.getIntExtra("com.bradator.bharatanenenunewsongs.extra.PLAYER_TYPE", 0);

                    // The state extra must be a PlaybackState constant name, since valueOf throws
                    // otherwise. Preparing shows the pause button and resets the time to 0:00;
                    // Stopped resets the bar and clears the title unless it is the no_track text;
                    // Playing restarts seek-bar updates; Paused starts the blinking time. The rows
                    // are redrawn for every state.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing: {
                            if (Audio303790.this.audioService != null) {
                                Audio303790.this.setTrackTitle(Audio303790.this.audioService.getNowPlayingText());
                            }

                            Audio303790.this.updatePlayPauseButtons(true);
                            Audio303790.this.stopTimeBlink();
                            if (Audio303790.this.seekBar != null) Audio303790.this.seekBar.setProgress(0);
                            Audio303790.this.setCurrentTimeText("0:00");
                            break;
                        }

                        case Stopped: {
                            Audio303790.this.resetSeekBar();
                            Audio303790.this.updatePlayPauseButtons(false);
                            Audio303790.this.stopTimeBlink();

                            if (Audio303790.this.statusText != null && !Audio303790.this.statusText.equals(Audio303790.this.getString(R.string.no_track))) {
                                Audio303790.this.setTrackTitle("");
                            }
                            break;
                        }

                        case Playing: {
                            Audio303790.this.updateSeekBar();
                            Audio303790.this.updatePlayPauseButtons(true);
                            Audio303790.this.stopTimeBlink();
                            break;
                        }

                        case Paused: {
                            Audio303790.this.updatePlayPauseButtons(false);
                            Audio303790.this.startTimeBlink();
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    RecyclerView.Adapter listAdapter = Audio303790.this.recyclerView.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.bradator.bharatanenenunewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio303790.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.bradator.bharatanenenunewsongs.extra.SEEK_POSITION", 0);
                        Audio303790.this.seekBar.setProgress(seekPosition);
                        Audio303790.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.bradator.bharatanenenunewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.NOW_PLAYING_TEXT");

                    if (text != null && text.length() != 0) {
                        if (Audio303790.this.audioService != null && Audio303790.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio303790.this.statusText != null && !Audio303790.this.statusText.equals(Audio303790.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio303790.this.getString(R.string.no_track);
                    }

                    Audio303790.this.setTrackTitle(text);
                } else if (!"com.bradator.bharatanenenunewsongs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.bradator.bharatanenenunewsongs.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED falls outside this branch and is ignored; an error message,
                    // when present, replaces the title.
                    String message = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.ERROR_MESSAGE");

                    if (message != null) {
                        Audio303790.this.setTrackTitle(message);
                    }
                }
            }
        }
    }



    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.bradator.bharatanenenunewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bradator.bharatanenenunewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Group ids for the track context menu, while the item id carries the track index.
     * onContextItemSelected switches on these values, so each has to stay distinct.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE_URL = 4;
    private static final int MENU_TRACKINFO = 6;
    private static final int MENU_ADD_CACHE_AND_PLAY = 11;
    private static final int MENU_ADD_CACHE = 12;
    private static final int MENU_DOWNLOAD_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_PROGRESS = 18;
    private static final int MENU_DELETE_CACHE_ITEM = 19;

    /**
     * Managed dialog ids passed to showDialog and received by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission a ringtone, notification sound or alarm needs.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private int lastRotation = -1;
    private int toolbarColor;

    /**
     * Builds the share line for one track: the title, then a bracketed list of artist, album and
     * year in that order, skipping empty ones, then the uri if shouldShareUri. For example title
     * Song, artist Ann and album Live give "Song (Ann, Live)". With no title only the uri is used.
     * The result always goes through listening_to, so even a null item yields formatted text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.shouldShareUri()) {
                    if (text.length() > 0) text += " ";

                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) text = item.uri;
                else text = "";
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The code and index are stored first because the answer can arrive later, through
     * onRequestPermissionsResult or the rationale dialog. When the permission is already held the
     * sound is applied at once and the pending pair cleared; if the user declined before, a
     * confirmation dialog explains the request and only OK asks the system, otherwise the system
     * is asked directly.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                 != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The dialog passes pendingRequestCode rather than the
                                        // method's parameter, so the stored value is the one that
                                        // reaches onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio303790.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio303790.this.pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        Audio303790.this.pendingRequestCode = -1;
                                        Audio303790.this.pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio303790.this.pendingRequestCode = -1;
                                Audio303790.this.pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
        } else {
            switch (requestCode) {
                case RINGTONE_PERMISSION: {
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_PERMISSION: {
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_PERMISSION: {
                    this.setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index with an item,
     * not a live stream, and for the ringtone type a phone service; the first failure shows its
     * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type and does the work itself.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        boolean sdCardAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (sdCardAvailable) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) item = this.playlist.getItem(index);

                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(Audio303790.this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio303790.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent svcIntent = new Intent(this, SetRingtoneService.class);
                        svcIntent.putExtra("com.bradator.bharatanenenunewsongs.SetRingtoneService.AUDIO_ITEM", item);
                        svcIntent.putExtra("com.bradator.bharatanenenunewsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        svcIntent.putExtra("com.bradator.bharatanenenunewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(svcIntent);
                    }
                } else {
                    Toast.makeText(Audio303790.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio303790.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio303790.this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used above have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    private static boolean sFirstLaunch = true;
    /**
     * One NavigationHelper shared by all instances, used by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * -1 in both fields means no request. They are set by requestStoragePermission and
     * requestWriteSettings, read by onActivityResult and onRequestPermissionsResult, and not kept
     * in the saved instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Start values only: applyToolbarTheme overwrites both in onCreate. defaultIconColor colours
     * the playback buttons, title and times; activeIconColor the shuffle and repeat indicators.
     */
    private int defaultIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;
    /**
     * Set in onServiceConnected and kept through onStop; only onDestroy clears it, so a non-null
     * value alone does not mean the service is still bound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Where cacheService is null, the cache actions fall back to starting AudioCacheService with
     * intents.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Switches for the optional context-menu entries; each is checked again in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private CacheStatusTask cacheStatusTask;
    private SeekBar seekBar;
    /**
     * True while the track-info dialog is open; saved with the instance state and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Track-info contents filled by showTrackInfo, drawn by updateTrackInfoViews and saved across
     * recreation so the dialog can be refilled without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean blinkOn = false;
    /**
     * Created along with the activity on the main thread, so runnables posted from lookup
     * callbacks run there.
     */
    private final Handler handler = new Handler();
    /**
     * Track whose info is being fetched. A non-null value is saved and restored, and
     * onPrepareDialog uses it to start the lookup.
     */
    AudioItem pendingTrackItem;
    MetadataTask metadataTask;
    /**
     * Uri for which a live lookup is skipped (see isDifferentFromLastHtml); volatile, so the next
     * check sees a write made from any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepted the resource arrays; it decides whether the manager
     * loads, saves and expands the list, and is kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the current menu, or null before the menu exists or when refresh is not
     * offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when an expand started before the refresh item existed, so onCreateOptionsMenu starts
     * the spinner; saved with the instance state.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick shows the time if it was hidden and hides it if shown, flipping blinkOn; the
        // tick rate comes from BlinkTimer. stopTimeBlink forces the view visible again.
        public void run() {
            if (Audio303790.this.currentTimeView != null) {
                if (Audio303790.this.blinkOn) {
                    Audio303790.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio303790.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio303790.this.blinkOn = !Audio303790.this.blinkOn;
            }
        }

    });

    /**
     * This activity's list. It is null until built in onCreate or delivered by the playlist
     * manager, and onServiceConnected may replace it with the service's own instance so both share
     * one object.
     */
    private Playlist playlist;
    private AudioCacheStore cacheStore;
    /**
     * On connect the cache service is taken from the binder and told to load this screen's cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio303790.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio303790.this.cacheBound = true;
            Audio303790.this.cacheService.loadCache("Audio303790_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio303790.this.cacheBound = false;
            Audio303790.this.cacheStore = null;
        }
    };

    /**
     * On connect the service reference is taken from the binder and the seek bar and blinking time
     * catch up with its state. A service without a list, or with an empty one, gets this
     * activity's list; a service already holding the same list lends its instance to the activity
     * and adapter, keeping its current track and order; a service playing a different list is left
     * alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio303790.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio303790.this.serviceBound = true;

            Audio303790.this.updateSeekBar();

            if (Audio303790.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio303790.this.startTimeBlink();
            }

            if (Audio303790.this.playlist != null && Audio303790.this.audioService != null) {
                Playlist servicePlaylist = Audio303790.this.audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio303790.this.audioService.setPlaylist(Audio303790.this.playlist);
                    Audio303790.this.audioService.startPosition = 0;
                    Audio303790.this.audioService.setResumePlayback(false);
                } else if (Audio303790.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio303790.this.playlist = servicePlaylist;
                    Audio303790.this.audioService.startPosition = 0;
                    Audio303790.this.audioService.setResumePlayback(false);
                    RecyclerView.Adapter adapter = Audio303790.this.recyclerView.getAdapter();

                    if (adapter != null) {
                        TrackListAdapter playlistAdapter = (TrackListAdapter) adapter;
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh starts track 0 once the service is available and is then
                // cleared.
                if (Audio303790.this.pendingRefresh) {
                    Audio303790.this.playTrack(0);
                    Audio303790.this.pendingRefresh = false;
                }

            }

            Audio303790.this.updateShuffleIndicator(Audio303790.this.getShuffleMode());
            Audio303790.this.updateRepeatIndicator(Audio303790.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps pointing at the old instance.
            Audio303790.this.serviceBound = false;
        }
    };

    /**
     * The seek bar is looked up again on every call, since onStop drops it, and it is enabled only
     * while the service plays this list. With a prepared player the bar's range is the duration
     * and its position the current time, with -1 from either read shown as 0:00; while the service
     * is playing, progressUpdater is scheduled to tick after 1000 ms.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) this.setTrackTitle(this.audioService.getNowPlayingText());
                    int timeElapsed = this.audioService.getCurrentPosition();
                    if (timeElapsed != -1) {
                        this.seekBar.setProgress(timeElapsed);
                        this.setCurrentTimeText(TimeFormatter.format(timeElapsed));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) this.seekBar.postDelayed(this.progressUpdater, 1000);
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags update the time text whenever a service is present, and seek the
                // player only when it is playing this list; changes not made by the user are
                // ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio303790.this.audioService != null) {
                            if (Audio303790.this.isPlayingCurrentPlaylist()) {
                                Audio303790.this.audioService.seekTo(progress);
                            }
                            Audio303790.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) this.seekBar.setProgress(0);
        this.setCurrentTimeText("0:00");
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing, so it stops on its own
     * at pause or stop and updateSeekBar starts it again. A null seekBar ends the chain too.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (Audio303790.this.audioService != null) {
                if (Audio303790.this.seekBar != null) {
                    int seekPosition = Audio303790.this.audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        Audio303790.this.seekBar.setProgress(seekPosition);
                        Audio303790.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Audio303790.this.seekBar.setProgress(seekPosition);
                        Audio303790.this.setCurrentTimeText("0:00");
                    }

                    if (Audio303790.this.audioService.isPlaying()) Audio303790.this.seekBar.postDelayed(Audio303790.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The manager is given the file name and the age limit; the result comes back as a broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent svcIntent = new Intent("com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.action.LOAD", null, this, Audio303790_PlaylistManager.class);
        svcIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", "Audio303790_playlist.json");
        svcIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(svcIntent);
    }

    /**
     * The list travels through the manager's static current-playlist slot, set just before the
     * SAVE intent, not inside the intent; the file name matches loadPlaylist and
     * requestPlaylistExpand.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.action.SAVE", null, this, Audio303790_PlaylistManager.class);
        svcIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", "Audio303790_playlist.json");
        Audio303790_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(svcIntent);
    }

    /**
     * Clears the lookup state at once so a recreation does not restart the lookup, then does the
     * UI work on the main thread through the handler, which also lets callbacks from other threads
     * call it.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.metadataTask = null;
        pendingTrackItem = null;
        final Handler handler = this.handler;
        if (handler != null) this.handler.post(new Runnable() {
            public void run() {
                Audio303790.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                String eolMarker = System.getProperty("line.separator");

                // Title: the item title, plus two line separators and the stream's song title when
                // the result has one; for example Radio and Tune give Radio, a blank line, then
                // Tune. The status block lists online state (status other than 0 means online),
                // current and unique listeners, peak, maximum and bitrate, one per line.
                if (result != null && result != DownloadResult.empty()) {
                    if (result.getSongTitle().length() > 0)
                        Audio303790.this.trackInfoTitle = item.title + eolMarker + eolMarker + result.getSongTitle();
                    else Audio303790.this.trackInfoTitle = item.title;
                    Audio303790.this.trackInfoShoutcast = (result.status != 0 ? Audio303790.this.getString(R.string.metadata_status_online) : Audio303790.this.getString(R.string.metadata_status_offline)) + eolMarker + Audio303790.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eolMarker + Audio303790.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + eolMarker + Audio303790.this.getString(R.string.metadata_max_listeners, result.maxListeners) + eolMarker + Audio303790.this.getString(R.string.metadata_bitrate, result.bitrate);
                } else {
                    Audio303790.this.trackInfoTitle = item.title;
                    Audio303790.this.trackInfoShoutcast = "";
                }

                // Artist, album and year are blanked so their rows hide, the description comes
                // from the playlist item and the scroll starts at the top. showDialog then reaches
                // onPrepareDialog with showingTrackInfo true, which fills the views.
                Audio303790.this.trackInfoArtist = "";
                Audio303790.this.trackInfoAlbum = "";
                Audio303790.this.trackInfoYear = "";
                Audio303790.this.trackInfoDescription = item.description;
                Audio303790.this.trackInfoScrollY = 0;
                Audio303790.this.showingTrackInfo = true;
                Audio303790.this.showDialog(DIALOG_TRACK_INFO);
                Audio303790.this.isDifferentFromLastHtml(item.uri);
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // When the service's list is identical to this.playlist, the new list as set by
                // the caller, the current track needs no recovery. A service playing a different
                // list keeps it, since the early return skips setPlaylist.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    // The index is used as is only if the service list's item there is the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by uri. Example: index -1 and the current
                    // item at position 5 of the new list give 5; an item found neither way gives
                    // -1, applied only if isValidIndex accepts it.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's playback state onto the new list. Code that reads
                // playerState, such as savePreferences, then sees the real state.
                newPlaylist.playerState = this.audioService.getState();
            }

            // A service without any list also receives the new one here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Applies the mode to both lists. The activity's list is reshuffled on each switch to SHUFFLE,
     * the service's list only when its order differs from the activity's. The choice is stored by
     * enum name under PREF_PLAYLIST_MODE, and a toast appears only for a non-empty message, which
     * the menu path passes as null.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) this.playlist.shuffle();
        }

        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(newMode);

        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) this.showToast(message);
    }

    /**
     * Preferences decide: the stored enum name, defaulting to SEQUENTIAL when absent. A stored
     * name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (this.playlist != null) mode = this.playlist.shuffleMode;
            else if (this.audioService != null) mode = this.audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * SEQUENTIAL uses the active colour, SHUFFLE the default colour, and any other value is drawn
     * like SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) switch (mode) {
            case SEQUENTIAL: {
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case SHUFFLE: {
                shuffleButton.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default: {
                shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Repeat is set on the service itself, then on the activity's list; the indicator and the
     * stored PREF_REPEAT_MODE name follow.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (this.audioService != null) this.audioService.setRepeatMode(newMode);
        if (this.playlist != null) this.playlist.repeatMode = newMode;
        this.updateRepeatIndicator(newMode);

        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) this.showToast(message);
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) mode = this.playlist.repeatMode;
            else if (this.audioService != null) mode = this.audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * OFF shows the plain repeat icon in the active colour; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the default colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when isPlaying is true and the service plays this list; play is shown in
     * every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();

        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);

        if (this.playButton != null) {
            if (showPause) this.playButton.setVisibility(View.GONE);
            else this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (this.pauseButton != null) {
            if (showPause) this.pauseButton.setVisibility(View.VISIBLE);
            else this.pauseButton.setVisibility(View.GONE);
        }
    }

    private TextView titleView;

    /**
     * statusText keeps the last title for the saved state; the view is cached until onStop or
     * playTrack drops it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.titleView == null) this.titleView = (TextView) this.findViewById(R.id.track_title);
        if (this.titleView != null) this.titleView.setText(title);
    }

    private TextView currentTimeView;

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (this.currentTimeView != null) this.currentTimeView.setText(time);
    }

    private TextView totalTimeView;

    private void setTotalTimeText(String time) {
        if (this.totalTimeView == null) this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (this.totalTimeView != null) this.totalTimeView.setText(time);
    }

    private void startTimeBlink() {
        if (this.blinkTimer != null) this.blinkTimer.start();
    }

    /**
     * Stopping the timer and forcing the time visible are both skipped when the time view has not
     * been looked up yet.
     */
    private void stopTimeBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The gate used throughout: true only when the service is known and holds the same list as
     * this activity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Moves this list's cursor to index and looks the item up through the adapter; nothing is sent
     * without both the item and the service. The service gets this list, start position 0 and no
     * resume, then a play intent with TRACK_INDEX. titleView is dropped so updateSeekBar sets the
     * title from the service; if the service is not bound, the same intent binds it.
     */
    private void playTrack(int index) {
        if (this.playlist != null) this.playlist.setCurrentIndex(index);
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) item = (AudioItem) adapter.getItem(index);

        if (item != null) if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            svcIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.TRACK_INDEX", index);
            this.startService(svcIntent);
            this.titleView = null;

            if (this.serviceBound) this.updateSeekBar();
            else {
                this.serviceBinding = true;
                this.bindService(svcIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the pending code and index, then asks the user; OK opens the system screen where this
     * app can be allowed to change system settings, and its return arrives in onActivityResult
     * with WRITE_SETTINGS_REQUEST_CODE. Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bradator.bharatanenenunewsongs"));
                                Audio303790.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio303790.this.pendingRequestCode = -1;
                                Audio303790.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio303790.this.pendingRequestCode = -1;
                        Audio303790.this.pendingItemIndex = -1;
                    }
                });
    }

    private String statusText;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            this.playTrack(position);
            eventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml; with lastBadHtml null, any
     * non-null uri counts as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text instead of queueing
     * separate toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Before API 23 there is no per-app write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device without a TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With -1 the default colour comes from the toolbar theme's primary colour, and keeps its
     * previous value when the theme attribute is 0; any other value is used as is. The active
     * colour is the theme's secondary colour with the default as fallback. Playback buttons, title
     * and times get the default colour, shuffle and repeat the active one until their update
     * methods recolour them by mode.
     */
    private void applyToolbarTheme(int toolbarIconColor) {
        if (toolbarIconColor == -1) {
            int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.defaultIconColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.defaultIconColor = toolbarIconColor;
        }

        this.activeIconColor = this.defaultIconColor;
        int toolbarThemeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            this.activeIconColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemedContext(this, toolbarThemeId), this.defaultIconColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) play.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) title.setTextColor(this.defaultIconColor);
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(this.defaultIconColor);
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) prev.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) next.setColorFilter(this.defaultIconColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(this.defaultIconColor);
    }

    /**
     * The manager's current-playlist slot is seeded with a list that gets no tracks here, only the
     * storage key, expand mode, modes and owner used in onCreate. The four resource array ids are
     * passed for the manager to fill it, and SAVE_AFTER_EXPANDING has it write the file
     * afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void requestPlaylistExpand() {
        Intent svcIntent = new Intent("com.bradator.bharatanenenunewsongs.Audio303790.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio303790_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.storageKey = "Audio303790/playlist_786787_679314_303790";
        playlistBuilder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio303790_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        svcIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303790_track_files);
        svcIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303790_track_titles);
        svcIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303790_track_descriptions);
        svcIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303790_track_types);
        svcIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.FILENAME", "Audio303790_playlist.json");
        svcIntent.putExtra("com.bradator.bharatanenenunewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(svcIntent);
        this.startRefreshAnimation();
    }

    /**
     * The first call creates the adapter, and later calls give it the current list. Either way the
     * list scrolls to the listIndex saved by savePreferences, 0 by default. A pending refresh with
     * a known service starts track 0 when the service is stopped or paused on another list, and is
     * cleared even when nothing starts.
     */
    private void updateAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio303790));
            } else {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                    TrackListAdapter playlistAdapter = (TrackListAdapter) adapter;
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int selectedPosition = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null) this.layoutManager.scrollToPosition(selectedPosition);
            }

            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) this.playTrack(0);
                this.pendingRefresh = false;
            }
        }
    }

    /**
     * Uses the activity's own preferences from getPreferences, a different file from PREFS_NAME. A
     * position of -1, when no row is fully visible, is stored as 0; playerState and currentTrack
     * are written only when there is a list.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) pos = 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Yields audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * When the refresh item already exists it is expanded at once; otherwise progressWhenReady
     * defers the start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady as well, so a menu built later does not start the spinner.
     */
    void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.progressWhenReady = false;
    }

    /**
     * True only with a cache service and a non-empty uri whose cache path exists on disk.
     */
    private static boolean isCachedFile(Audio303790 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists();
    }

    /**
     * Shared file for the shuffle and repeat choices; the scroll position and player state go to
     * getPreferences instead.
     */
    private static final String PREFS_NAME = "com.bradator.bharatanenenunewsongs.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
}
