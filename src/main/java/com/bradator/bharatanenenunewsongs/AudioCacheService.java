/*
 * Runs as an Android service that keeps a per-URI audio cache. It downloads, deletes, saves and
 * loads that cache by starting the FileDownloader, AudioCacheSaver and AudioCacheLoader services
 * with intents. Three inner receivers take the broadcasts those services send back, update item
 * status in the shared cache field, and re-send the results as AudioCache broadcasts. The
 * savingFile, loadingFile, loadedFile and pendingFile fields link the steps: requestCache saves
 * the current file first, and the saver receiver then loads the pending one. onCreate must
 * register the receivers before any results arrive, and onDestroy unregisters them, saves the
 * loaded file and clears the cache.
 */
package com.bradator.bharatanenenunewsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.bradator.bharatanenenunewsongs.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore mostly by passing each call to the inner cache object, with empty
 * defaults once the cache is gone.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    private boolean saving;
    private boolean loading;
    /**
     * Name of the cache file whose contents now fill the cache; empty until a load succeeds.
     * onDestroy and requestCache read it to save the current cache.
     */
    private String loadedFile = "";
    /**
     * File an AudioCacheLoader request is running for; loader results for any other file are
     * ignored.
     */
    private String loadingFile;
    private String savingFile;
    /**
     * File that requestCache wants loaded once saving the current cache has finished; empty when
     * nothing is waiting.
     */
    private String pendingFile = "";
    private final Handler handler = new Handler();
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Replaced as a whole when a load succeeds, and set to null in onDestroy; that is why every
     * method below checks it for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    @Override
    public IBinder onBind(Intent intent) {
        // Hands bound clients a ServiceBinder built around this instance, so they can call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a missing cache or the shared AudioCacheMap.EMPTY instance, so the listener
        // below is never set on a shared object.
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change in the cache is sent out as a STATUS_CHANGE broadcast and also
        // passed to the client listener, if one is set. The loader receiver installs the same
        // wrapper again when it swaps in a loaded cache.
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheItemState status) {
                broadcastStatus(uri, status);
                if (null != listener)
                    listener.onStatusChanged(uri, status);
            }
        });

        // Each receiver is registered only while its field is null, so the same receiver is not
        // registered twice.
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.bradator.bharatanenenunewsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bradator.bharatanenenunewsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bradator.bharatanenenunewsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bradator.bharatanenenunewsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver)
                registerLocalReceiver(downloaderReceiver, filter);
        }
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.bradator.bharatanenenunewsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bradator.bharatanenenunewsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bradator.bharatanenenunewsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                registerLocalReceiver(saverReceiver, filter);
                // Starts the save state clean so the first saveCache call is not blocked by the
                // savingFile check.
                saving = false;
                savingFile = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.bradator.bharatanenenunewsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bradator.bharatanenenunewsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bradator.bharatanenenunewsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                registerLocalReceiver(loaderReceiver, filter);
                // Starts the load state clean so the first loadCache call is not blocked by the
                // loadingFile check.
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (TIRAMISU) a runtime receiver must state whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps these receivers from getting broadcasts sent by other apps.
        // Older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the cache is nulled, so no late broadcast reaches a
        // receiver that reads the cache field after it is null.
        if (null != downloaderReceiver) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFile here keeps the duplicate check in saveCache from skipping the
            // final save of loadedFile.
            savingFile = "";
        }
        if (null != loaderReceiver) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // If no file was ever loaded, loadedFile is empty and saveCache does nothing. The saver
        // receiver is already unregistered at this point, so this service does not see the outcome
        // of this save.
        saveCache(loadedFile);

        // The cache's listener is detached before the field is dropped, so no status broadcast
        // comes from a cache that outlives the service.
        if (null != cache)
            cache.setListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // Each command is chosen by its action string; the START and SET_ITEM branches do nothing
        // here.
        if (action.equals("com.bradator.bharatanenenunewsongs.AudioCache.action.START")) {

        } else if (action.equals("com.bradator.bharatanenenunewsongs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file name; the
            // same rule applies to LOAD_CACHE below.
            if (null == fileName || fileName.length() == 0) {
                fileName = "com.bradator.bharatanenenunewsongs_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.bradator.bharatanenenunewsongs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FILENAME");
            if (null == fileName || fileName.length() == 0) {
                fileName = "com.bradator.bharatanenenunewsongs_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.bradator.bharatanenenunewsongs.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.bradator.bharatanenenunewsongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI");
            // OVERWRITE makes download skip its reuse of a cached file; both flags default to
            // false when the extra is missing.
            boolean overWrite = intent.getBooleanExtra("com.bradator.bharatanenenunewsongs.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.bradator.bharatanenenunewsongs.extra.AUTOPLAY", false);
            download(fromUri, overWrite, autoPlay);
        } else if (action.equals("com.bradator.bharatanenenunewsongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the system kills the service, it does not recreate it unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    private void saveCache(String file) {
        // Skips the save when the name is empty, the service is already destroyed, or a save of
        // the same file is running. For example, a second SAVE_CACHE for the same file is dropped
        // until the saver receiver clears savingFile.
        if (null != file && file.length() > 0 && null != cache && !file.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cache travels to the saver as a parcelable extra, so it must be an AudioCacheMap
            // or this cast throws.
            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FILENAME", file);
            saving = true;
            savingFile = file;
            startService(intent);
        }
    }

    /**
     * Loading is asynchronous: the new cache only replaces the current one when
     * AudioCacheLoaderReceiver gets a LOADED broadcast whose file matches loadingFile.
     */
    final void loadCache(String file) {
        if (null != file && file.length() > 0 && null != cache && !file.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FILENAME", file);
            loading = true;
            loadingFile = file;
            startService(intent);
            // Once the pending file's load has started, it no longer waits, so the saver receiver
            // will not load it a second time.
            if (file.equals(pendingFile))
                pendingFile = "";
        }
    }

    @Override
    public final CacheItem getItem(String uri) {
        // After onDestroy nulls the cache, these read methods return empty defaults
        // (CacheItem.empty(), NONE, false, "") instead of failing.
        return (null != cache) ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        return null != cache && cache.hasItem(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return null != cache && cache.isCached(uri);
    }

    @Override
    public final CacheItemState getStatus(String uri) {
        return (null != cache) ? cache.getStatus(uri) : CacheItemState.NONE;
    }

    @Override
    public final String getPath(String uri) {
        return (null != cache) ? cache.getPath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return (null != cache) ? cache.getFileName(uri) : "";
    }

    @Override
    public final String createPath(String uri) {
        return (null != cache) ? cache.createPath(uri) : "";
    }

    @Override
    public final String getCachePath() {
        return (null != cache) ? cache.getCachePath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        // The client listener is kept in this service, not in the cache. The wrapper installed on
        // each cache forwards to it, so it survives a cache being replaced by a load.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (null != cache) cache.setProgress(uri, progress);
    }

    @Override
    public final void setItemProgress(String uri, int progress, CacheItemState status) {
        if (null != cache) cache.setItemProgress(uri, progress, status);
    }

    @Override
    public final void setStatus(String uri, CacheItemState status) {
        if (null != cache) cache.setStatus(uri, status);
    }

    @Override
    public final void setPath(String uri, String path) {
        if (null != cache) cache.setPath(uri, path);
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (null != cache) cache.setDownloaded(uri, downloaded);
    }

    public final void cancelDownload(String uri) {
        // Does nothing when the cache is gone or the URI is empty.
        if (null != cache && null != uri && uri.length() > 0) {
            CacheItemState status = cache.getStatus(uri);
            // Only a DOWNLOADING item causes a CANCEL intent to be sent to FileDownloader; an item
            // in QUEUED or any other state is left as it is.
            if (status == CacheItemState.QUEUED) {
            } else if (status == CacheItemState.DOWNLOADING) {
                // The downloader's reply comes back as a CANCELLED broadcast, which
                // FileDownloaderReceiver turns into the CANCELLED status.
                final Intent intent = new Intent("com.bradator.bharatanenenunewsongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    public final boolean deleteItem(final String uri) {
        // Returns false, with no change, unless the cache exists, the URI is non-empty, the
        // network is available and the item is cached. Otherwise it returns true even though a
        // file deletion may still be running.
        if (null == cache || null == uri || uri.length() <= 0 || !NetworkUtils.isAvailable() || !cache.isCached(uri)) {
            return false;
        }

        final String path = cache.getPath(uri);
        // A cached item with an empty path is accepted (returns true) but left unchanged.
        if (null != path && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                // The callback reports the outcome later: on success the item becomes not
                // downloaded and READY and a DELETED broadcast carries the URI and path; on
                // failure an ERROR broadcast carries a message with the path.
                DeleteFileTask.DeleteCallback callback = new DeleteFileTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            // The service's setters, as the cache is null once the service is destroyed.
                            setDownloaded(uri, false);
                            setStatus(uri, CacheItemState.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                };
                DeleteFileTask task = new DeleteFileTask(callback);
                task.execute(path);
            } else {
                // The file is already gone from disk, so the item is reset to not downloaded and
                // READY at once, without a broadcast.
                cache.setDownloaded(uri, false);
                cache.setStatus(uri, CacheItemState.READY);
            }
        }
        return true;
    }

    public final boolean download(String uri, boolean overwrite, boolean autoPlay) {
        // Returns false when the cache is gone, the URI is empty, or the network is unavailable,
        // unless a cached copy can be reused.
        if (null != cache && null != uri && uri.length() > 0) {
            // A cached file that still exists on disk is reused unless an overwrite is requested
            if (!overwrite && cache.isCached(uri)) {
                final String path = cache.getPath(uri);
                final File file = new File(path);
                // Example: overwrite false, item cached, file present gives status READY, an
                // ALREADY_IN_CACHE broadcast with the autoPlay flag, and true without any network
                // check. If the cached file is missing from disk, the code falls through to a new
                // download.
                if (file.exists()) {
                    cache.setStatus(uri, CacheItemState.READY);
                    broadcastAlreadyInCache(uri, path, autoPlay);
                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {
                // QUEUED is set before the downloader starts, so listeners see the item queued
                // before any DOWNLOADING broadcast arrives.
                cache.setStatus(uri, CacheItemState.QUEUED);

                final File dir = new File(cache.getCachePath());
                // Makes sure the cache directory exists before the target path is created inside
                // it; the result of mkdirs is not checked.
                dir.mkdirs();

                final String path = cache.createPath(uri);
                // The new path is stored in the cache first, and TO_PATH then reads it back from
                // the cache, so the downloader and later getPath calls use the same value.
                cache.setPath(uri, path);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", uri);
                intent.putExtra("com.bradator.bharatanenenunewsongs.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.bradator.bharatanenenunewsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bradator.bharatanenenunewsongs.extra.AUTOPLAY", autoPlay);
                // The downloader always gets OVERWRITE false, whatever overwrite was passed to
                // this method.
                intent.putExtra("com.bradator.bharatanenenunewsongs.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.bradator.bharatanenenunewsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    private void broadcastDeleted(String from, String to) {
        // Each outgoing broadcast is an implicit intent with CATEGORY_DEFAULT, which matches
        // receivers that filter on these AudioCache actions.
        Intent intent = new Intent();
        intent.setAction("com.bradator.bharatanenenunewsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", from);
        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.TO_PATH", to);
        sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from, String to, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.bharatanenenunewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", from);
        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.TO_PATH", to);
        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastError(String from, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.bharatanenenunewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FILE", from);
        sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE. The saver and loader error paths
     * use it, and so do downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bradator.bharatanenenunewsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.bharatanenenunewsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastStatus(String uri, CacheItem.CacheItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.bradator.bharatanenenunewsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name string, not as a serialized enum.
        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.STATUS", status.name());
        intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Turns FileDownloader results into cache status changes. It only acts for URIs the cache
     * already holds (hasItem), so results for unknown or empty URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The DOWNLOADING test is a separate if, not part of the else chain below; each action
            // still matches only one branch.
            if ("com.bradator.bharatanenenunewsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI");
                if (null != uri && uri.length() > 0 && cache.hasItem(uri)) {
                    final String path = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.TO_PATH");
                    cache.setStatus(uri, CacheItemState.DOWNLOADING);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.bradator.bharatanenenunewsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI");
                if (null != uri && uri.length() > 0 && cache.hasItem(uri)) {
                    final String path = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.TO_PATH");
                    // The item is marked downloaded before its status becomes DOWNLOADED, so the
                    // flag is already set when that status change is reported.
                    cache.setDownloaded(uri, true);
                    cache.setStatus(uri, CacheItemState.DOWNLOADED);
                    final boolean autoPlay = intent.getBooleanExtra("com.bradator.bharatanenenunewsongs.extra.AUTOPLAY", false);
                    broadcastDownloaded(uri, path, autoPlay);
                }
            } else if ("com.bradator.bharatanenenunewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI");

                if (null != uri && uri.length() > 0 && cache.hasItem(uri)) {
                    cache.setStatus(uri, CacheItemState.CANCELLED);
                }
            } else if ("com.bradator.bharatanenenunewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI");
                if (null != uri && uri.length() > 0 && cache.hasItem(uri)) {
                    cache.setStatus(uri, CacheItemState.ERROR);
                    final String error = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.ERROR_MESSAGE");
                    // The downloader's message is forwarded with the URI when there is one;
                    // otherwise the generic error without a message is sent.
                    if (null != error && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.bradator.bharatanenenunewsongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.bradator.bharatanenenunewsongs.extra.FILE", uri);
                        sendBroadcast(errorIntent);
                    } else
                        AudioCacheService.this.broadcastError();
                }
            }
        }

        private void broadcastDownloading(String from, String to) {
            Intent intent = new Intent();
            intent.setAction("com.bradator.bharatanenenunewsongs.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", from);
            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.TO_PATH", to);
            sendBroadcast(intent);
        }

        private void broadcastDownloaded(String from, String to, boolean autoPlay) {
            Intent intent = new Intent();
            intent.setAction("com.bradator.bharatanenenunewsongs.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FROM_URI", from);
            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.TO_PATH", to);
            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.AUTOPLAY", autoPlay);
            sendBroadcast(intent);
        }
    }

    /**
     * Takes AudioCacheSaver results, but only for the file now in savingFile; results for other
     * files are ignored. Saved, cancelled and error outcomes all clear the save state and then
     * load any pending file, so a cache switch from requestCache goes ahead even if the save
     * failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bradator.bharatanenenunewsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FILENAME");
                if (null != file && file.equals(savingFile)) {
                    broadcastSaved(file);
                    saving = false;
                    savingFile = "";
                    if (null != pendingFile && pendingFile.length() > 0) {
                        // loadCache already clears pendingFile when it starts this file; clearing
                        // it again also covers the case where loadCache skipped the load.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.bradator.bharatanenenunewsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FILENAME");
                if (null != file && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFile = "";
                    if (null != pendingFile && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.bradator.bharatanenenunewsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FILENAME");
                if (null != file && file.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (null != pendingFile && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

        private void broadcastSaved(String file) {
            Intent intent = new Intent();
            intent.setAction("com.bradator.bharatanenenunewsongs.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FILENAME", file);
            sendBroadcast(intent);
        }
    }


    /**
     * Takes AudioCacheLoader results, but only for the file now in loadingFile. Only LOADED
     * changes the cache; cancelled and error outcomes keep the current cache and loadedFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bradator.bharatanenenunewsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FILENAME");
                if (null != file && file.equals(loadingFile)) {
                    loadedFile = file;
                    // The whole cache object is replaced by the one carried in the broadcast, so
                    // items held before are dropped, not merged.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.bradator.bharatanenenunewsongs.extra.AUDIO_CACHE");
                    if (file.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // The newly loaded object has no listener yet, so the forwarding wrapper is
                    // installed again; without it, status broadcasts and client callbacks would
                    // stop.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.CacheItemState status) {
                            broadcastStatus(uri, status);
                            if (null != listener)
                                listener.onStatusChanged(uri, status);
                        }
                    });
                    broadcastLoaded(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.bradator.bharatanenenunewsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FILENAME");
                if (null != file && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.bradator.bharatanenenunewsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.FILENAME");
                if (null != file && file.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }

        private void broadcastLoaded(String file) {
            Intent intent = new Intent();
            intent.setAction("com.bradator.bharatanenenunewsongs.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.bradator.bharatanenenunewsongs.extra.FILENAME", file);
            sendBroadcast(intent);
        }
    }

    // Loads the given cache file; a different, already loaded cache is saved first
    // and the requested file is loaded once saving has finished.
    public final void requestCache(String file) {
        // Example: loadedFile "" gives an immediate load. loadedFile "a.dat" with a request for
        // "b.dat" sets pendingFile to "b.dat" and saves "a.dat", and the saver receiver then loads
        // "b.dat". A request for "a.dat" again only clears any pending file.
        if (file.length() > 0) {
            if (null == loadedFile || loadedFile.length() == 0) {
                loadCache(file);
            } else if (!file.equals(loadedFile)) {
                pendingFile = file;
                saveCache(loadedFile);
            } else {
                pendingFile = "";
            }
        }
    }
}
