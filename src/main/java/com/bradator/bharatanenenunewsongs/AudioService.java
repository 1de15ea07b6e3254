/*
 * One MediaPlayer at a time plays the current playlist item, and every state change goes through
 * setState, which mirrors it into the playlist, broadcasts it and starts or stops the position
 * updates. Requests arrive as start intents in onStartCommand or as calls from bound screens.
 * play, start, pause and stop move the state, and the player's onPrepared, onCompletion and
 * onError move it on as a track loads, ends or fails. start first releases the old player, so the
 * old player and its timer stop before a new track loads.
 */
package com.bradator.bharatanenenunewsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the playlist a screen hands over with setPlaylist, with MediaPlayer. The screens bind with
 * the START action and drive it with the play, pause, stop, previous and next actions. It reports
 * back by broadcast: STATE_CHANGED, POSITION_CHANGED (every second while playing),
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into playlist.playerState on each change.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.bradator.bharatanenenunewsongs.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** Where the next track starts, in milliseconds. It is used once, then reset to 0. */
    int startPosition;

    /**
     * Read only by setPlaylist.
     */
    private boolean resumePlayback;
    /**
     * Kept from the last bind or start intent that carried the extra, and sent with every
     * STATE_CHANGED.
     */
    private int playerType;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Tied to the main looper, so position updates run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater stops re-posting itself once the state leaves Playing.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                        .putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Without the extra, the earlier player type stays.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (action.equals(ACTION_PLAY)) {
                // -1 when the intent has no index; play turns it into the current index.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (action.equals(ACTION_PAUSE)) {
                pause();
            } else if (action.equals(ACTION_STOP)) {
                stop();
            } else if (action.equals(ACTION_PREVIOUS)) {
                // When previous returns false, nothing is started.
                if (playlist != null && playlist.previous()) {
                    start(playlist.getCurrentIndex());
                }
            } else if (action.equals(ACTION_NEXT)) {
                if (playlist != null && playlist.advance(Playlist.PlaylistAdvance.MANUAL)) {
                    start(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** With resume playback on, a stopped service starts the new playlist's current track. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A playing or paused service keeps its current track; only the playlist that next and
        // previous move through changes.
        if (resumePlayback && playlist != null && state == PlaybackState.Stopped) {
            play(playlist.getCurrentIndex());
        }
    }

    void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** A track is loaded in the player: playing or paused. */
    boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current track plays from its URL rather than from a bundled file. */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, its uri when it has none, or the no_track text. */
    String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty title counts as none: an empty title and uri a.mp3 give a.mp3.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** In milliseconds; -1 when no track is loaded. */
    int getDuration() {
        // Preparing counts as not loaded, though a player exists then.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 when no track is loaded. */
    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    void seekTo(int position) {
        // Seeks outside Playing and Paused are dropped; the broadcast carries the requested
        // position at once.
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Resumes the paused track when asked for it again; otherwise plays the item at the index. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // A current index below 0 gives 0, so play(-1) then starts the first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Paused on track 3, play(3) or play(-1) resumes where it paused, while play(4) loads
        // track 4 afresh.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            start(index);
        }
    }

    /** Loads the item at the index: a bundled file from assets, anything else from its URL. */
    private void start(int index) {
        release();
        // The index is stored before the broadcasts, so receivers that ask for the playlist
        // already see the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // Folder songs and uri a.mp3 open songs/a.mp3 from the assets.
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player holds its own reference once setDataSource returns, so the descriptor
                // is closed here.
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Set before prepareAsync, so Preparing is broadcast before onPrepared can move to
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // A missing asset or an unusable data source stops playback and broadcasts ERROR.
            fail();
        }
    }

    private void pause() {
        // Only a playing track pauses; a preparing one goes on loading.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // currentItem stays, so the now playing text still names the last track.
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The current track cannot play: playback stops, then the screens show the message. */
    private void fail() {
        // STATE_CHANGED with Stopped goes out before ERROR.
        stop();
        // currentItem is set here, since fail only follows start.
        String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, name)));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
        // Clearing first keeps at most one update pending; the first comes a second after playback
        // starts.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MILLIS);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers in this app get the broadcast.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A start position is used for one track only; 0 or less starts at the beginning.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on as the repeat mode says: ONE_TRACK plays it again, ALL_TRACKS wraps, OFF stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.PlaylistAdvance.AUTOMATIC)) {
            start(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // True tells MediaPlayer the error is handled, so onCompletion is not called as well.
        return true;
    }
}
