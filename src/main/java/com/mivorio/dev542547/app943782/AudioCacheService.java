/*
 * Keeps a map from source URIs to local audio files, hands the real work to separate downloader,
 * saver, loader and updater services by intent, and listens for their local broadcasts. Each reply
 * updates the map and is passed on as this service's own AudioCache broadcast. The current map
 * belongs to currentFilename. Maps are also kept in a static registry keyed by map filename, and a
 * map is registered there before a save starts. A download counter keeps the service in the
 * foreground until every started download has reported back, and then any unsaved changes are
 * saved. onCreate must run before any command, because it creates broadcastManager and registers
 * the four receivers.
 */
package com.mivorio.dev542547.app943782;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lifecycle callbacks and LocalBroadcastManager receivers both run on the main thread. The
 * instance fields below are read and written by commands, receivers and public methods without
 * locking. Only the static registry uses a concurrent map.
 */
public class AudioCacheService extends Service implements AudioTaskHandle {

    /**
     * Name of the map file whose map is current. It is empty until switchCache or setCurrentCache
     * sets it, and the downloader's replies are compared against it.
     */
    private String currentFilename = "";
    /**
     * A filename to load once the save in flight finishes, is cancelled or fails. startLoader and
     * the LOADED handler clear it once that file is being loaded.
     */
    private String queuedFilename = "";

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File a save was started for. It blocks a second save of the same name until the saver
     * replies, and it is empty when no save is in flight.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File a load was started for. It blocks a repeat load of that name and is cleared by the
     * LOADED, CANCELLED, FILE_NOT_FOUND and ERROR replies for it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set only from savingStartedTime when a save succeeds, so it marks the moment the saved
     * snapshot began.
     */
    private long lastSavedTime;
    /**
     * Milliseconds from System.currentTimeMillis, stamped on every status change, on each load and
     * on each merge.
     */
    private long lastChangedTime;
    private long savingStartedTime;

    /**
     * URIs with a download started or reported DOWNLOADING. It is null rather than empty when no
     * URIs remain, and the set ignores duplicate adds.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts showForeground calls not yet matched by decrementActive, and is never left below
     * zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Package-private and set in onCreate. Every broadcast helper and receiver registration
     * depends on it.
     */
    LocalBroadcastManager broadcastManager;


    /**
     * Told of each status change after the STATUS_CHANGE broadcast, when it is non-null.
     */
    private StatusCallback clientListener;

    /**
     * Static, so it outlives a single service instance. It is created lazily by registerMap and
     * keyed by map filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheMap currentMap;


    /**
     * Instance field initializers run before a constructor body, so mapDeleteListener already
     * exists here. The size passed is the same 1024 that defaultCacheSize returns.
     */
    public AudioCacheService() {
        currentMap = new AudioCacheMap(1024, mapDeleteListener);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind, wrapping this instance so bound clients call its public
        // methods directly.
        return new ServiceBinder<>(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and up, notifications need the "audio_cache" channel, and the builder uses the
        // same id. The channel has low importance, is hidden on the lock screen, and shows no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map made in the constructor is kept. It is replaced only when it is missing or is
        // the shared EMPTY instance.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
        }
        // Attaching the listener makes every status change stamp lastChangedTime and send a
        // STATUS_CHANGE broadcast.
        currentMap.statusListener = mapStatusListener;


        // Each receiver is registered once per instance. onDestroy unregisters it and sets it back
        // to null, which keeps each registration paired with one unregistration.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app943782.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev542547.app943782.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev542547.app943782.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev542547.app943782.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542547.app943782.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app943782.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev542547.app943782.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542547.app943782.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Resetting here means no stale name can block the first startSaver call.
                savingFilename = "";
            }
        }


        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app943782.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev542547.app943782.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev542547.app943782.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542547.app943782.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev542547.app943782.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev542547.app943782.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev542547.app943782.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up so its receivers exist, and does no other work.
        if (action.equals("com.mivorio.dev542547.app943782.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }

        if (action.equals("com.mivorio.dev542547.app943782.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file. If both are empty,
            // startSaver ignores the call.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless lastChangedTime is later than
            // lastSavedTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev542547.app943782.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev542547.app943782.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // startLoader ignores an empty name and a name already being loaded.
            startLoader(filename);
        }
        else if (action.equals("com.mivorio.dev542547.app943782.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra is passed as force, so an already cached file is downloaded
            // again.
            downloadFile(intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev542547.app943782.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY",false),
                    intent.<PendingIntent>getParcelableExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev542547.app943782.AudioCache.action.DELETE")) {
            // Deletes the downloaded file for the URI named in FROM_URI from the current map.
            deleteCache(intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FROM_URI"));
        }
        // Not sticky, so the system does not restart the service by itself after killing it.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public void onDestroy() {
        // The receivers go first, so the saver's reply to the save below never reaches this
        // instance and savingFilename is not updated by it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before currentMap is set to null, because the save needs the map.
        saveIfChanged();

        // The current map and older ones may still be held in the static registry after this
        // service is gone. Detaching the listeners stops them calling back into a destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        // After this, the accessors return their empty defaults and the download, cancel and
        // delete calls do nothing.
        currentMap = null;
        super.onDestroy();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    private void showForeground(Notification notification) {
        // Every call must later be matched by one decrementActive, or the service stays in the
        // foreground.
        ++activeDownloads;
        // The same notification id is used on each call, so one notification is updated rather
        // than several being stacked.
        startForeground(R.id.audio_download_notification, notification);
    }


    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves under currentFilename, so nothing happens while no file is current.
            startSaver(currentFilename, currentMap);
        }
    }


    private void saveCache(String filename) {
        startSaver(filename, currentMap);
    }


    private void startSaver(String filename, AudioCacheMap map) {
        // A second request for the file already being saved is dropped until the saver replies.
        if (filename != null
                && filename.length() > 0
                && map != null
                && !filename.equals(savingFilename)) {

            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            // Registering first means findMap(filename) returns this map while the save runs.
            registerMap(filename, map);

            saveIntent.putExtra("com.mivorio.dev542547.app943782.extra.FILENAME", filename);
            savingFilename = filename;
            // This becomes lastSavedTime on SAVED, so changes made during the save still count as
            // unsaved. For example, a save starts at 1000 and a change lands at 1500. After SAVED,
            // lastSavedTime is 1000, which is less than 1500, so the map still counts as changed.
            savingStartedTime = System.currentTimeMillis();
            // Started as a foreground service, as required for background starts on API 26 and up.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }


    final void startLoader(String filename) {
        if (filename != null
                && filename.length() > 0
                && !filename.equals(loadingFilename)) {

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev542547.app943782.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loadIntent);

            // Loading the queued file directly means the saver replies need not start it again.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }


    /**
     * An empty key is ignored, and a null map removes the entry. It is static so code outside this
     * instance can register maps.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map == null) {
            cacheMaps.remove(key);
        } else {
            cacheMaps.put(key, map);
        }
    }


    public static AudioCacheMap findMap(String key) {
        // Returns null for an empty key or when nothing has been registered yet.
        return key != null && key.length() > 0 && cacheMaps != null ? cacheMaps.get(key) : null;
    }


    /**
     * Asks the loader to read another map file with MERGE_AND_DELETE set. The LOADED reply then
     * goes through mergeAndDelete. Files already marked not found are skipped, and so is the
     * current file.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev542547.app943782.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev542547.app943782.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }


    public final void switchCache(String filename) {
        // There are four cases. Switching to the current file does nothing. With no current name,
        // setCurrentCache is called with the merge flag, so the unnamed map's entries carry over.
        // With another file current, that file is saved and kept registered first. With no map at
        // all, the switch goes straight through without merging.
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    /* no-op */
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }
                saveAndReload();
            }
            setCurrentCache(filename, false);
        }
    }


    private void saveAndReload() {
        // Keeping the old map registered lets a later switch back find it in the registry instead
        // of loading it again.
        registerMap(currentFilename, currentMap);
        saveCache(currentFilename);
    }


    /**
     * With no map registered for the file, an empty one becomes current at once and a load is
     * started; with the merge flag the previous map stays current instead. The LOADED broadcast
     * later calls back here with the merge flag. The previous map is merged in only when requested
     * and when it is a different object.
     */
    private void setCurrentCache(String filename, boolean mergeAndDestroyPrevious) {
        // If the loader has already registered a map under this name, it is used instead of
        // starting a load.
        AudioCacheMap map = findMap(filename);
        if (map == null) {
            // Without the merge flag, current entries are dropped for a fresh map. With it, the
            // existing map stays current, under the new name, until the load replies.
            if (!mergeAndDestroyPrevious || currentMap == null)
                currentMap = new AudioCacheMap(defaultCacheSize(), mapDeleteListener);
            currentMap.statusListener = mapStatusListener;
            registerMap(filename, currentMap);
            // The LOADED reply for this name comes back here with the merge flag set.
            startLoader(filename);
        } else {
            // The listeners are attached again because onDestroy detaches them from every
            // registered map.
            map.deleteListener = mapDeleteListener;
            map.statusListener = mapStatusListener;

            // Trace: the unnamed current map is switched to "a", the loader registers a new map
            // under "a" and replies LOADED. This call then finds that map, merges the old map into
            // it, and makes it current.
            if (mergeAndDestroyPrevious && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }
        // Set last, because the LOADED handler accepts replies only for the current name.
        currentFilename = filename;
    }


    /**
     * Both times start at zero, so a fresh service reports no changes. lastChangedTime moves on
     * every status change, load and merge. lastSavedTime moves only when the saver reports SAVED
     * for the file in flight, to the time that save started.
     */
    private boolean hasUnsavedChanges() {
        return lastChangedTime > lastSavedTime;
    }


    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            // Created on first use, because removePending drops the set when it empties.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }


    final boolean isPending(String fromUri) {
        // False for null input and while no download is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }


    public final boolean enqueueDownload(String fromUri) {
        // A plain queued download with no overwrite and no autoplay.
        return downloadFile(fromUri, false, false, null);
    }


    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. The download start and progress updates both change its text and
        // progress, so each build shows the values set last.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    public final boolean downloadFile(String fromUri, boolean force, boolean autoPlay, PendingIntent autoPlayIntent) {

        // Returning here, before showForeground, keeps a repeated request for a URI already in
        // flight from raising activeDownloads a second time. The other early returns come before
        // it too, since no broadcast would lower the count for them.
        if (isPending(fromUri)) {
            /* Download already requested */
            return true;
        }

        // Returns false without touching the counter, because no broadcast will follow.
        if (currentMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A downloaded entry whose file still exists is reported as READY with ALREADY_IN_CACHE
        // and no new download. If the file has gone, the code falls through and downloads it
        // again.
        if (!force && currentMap.isDownloaded(fromUri)) {
            String toPath = currentMap.getPath(fromUri);
            if (new File(toPath).exists()) {
                currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyCached(fromUri, toPath);
                return true;
            }
        }

        if (!CacheSettings.isStorageAvailable()) {
            return false;
        }
        // The content text is cleared because the shared builder may still hold the previous
        // file's name.
        showForeground(getNotificationBuilder()
                .setContentText("")
                .build());
        currentMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Creates the cache directory if it is missing, and ignores the result.
        new File(currentMap.getDirectory()).mkdirs();

        // A new path is assigned on every download, including a forced one.
        String downloadPath = currentMap.newPath(fromUri);
        currentMap.setPath(fromUri, downloadPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.mivorio.dev542547.app943782.extra.TO_PATH", currentMap.getPath(fromUri));
        downloadIntent.putExtra("com.mivorio.dev542547.app943782.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY", autoPlay);
        // Tags the request with its map file, so the reply can tell whether that map is still
        // current. If it is not, the updater writes the result into that file.
        downloadIntent.putExtra("com.mivorio.dev542547.app943782.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.mivorio.dev542547.app943782.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            downloadIntent.putExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        downloadIntent.putExtra("com.mivorio.dev542547.app943782.extra.OVERWRITE", false);
        // The downloader is given text/html as a MIME type not to accept.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev542547.app943782.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(downloadIntent);

        // Marked after the start. The DOWNLOADING reply marks it again, which the set ignores.
        markPending(fromUri);
        return true;
    }


    public final void cancelDownload(String fromUri) {
        if (currentMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = currentMap.getStatus(fromUri);
        // Only queued or running downloads are cancelled. The counter is lowered by the
        // downloader's CANCELLED reply, not here.
        if (state == CacheItem.CacheState.QUEUED
                || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev542547.app943782.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev542547.app943782.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev542547.app943782.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }


    public final boolean deleteCache(final String fromUri) {
        // Returns false when there is no map, no URI, no storage or no downloaded entry. Otherwise
        // it returns true before the asynchronous delete has finished.
        if (currentMap == null || fromUri == null || fromUri.length() <= 0 || !CacheSettings.isStorageAvailable()) {
            return false;
        }
        if (!currentMap.isDownloaded(fromUri)) {
            return false;
        }
        final String path = currentMap.getPath(fromUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {
                    @Override
                    public void onComplete(boolean success) {
                        // The listener runs when the task ends and acts on whatever map is current
                        // then. On success it clears the flag, sets READY and broadcasts DELETED.
                        // On failure it broadcasts an error naming the path.
                        if (success) {
                            currentMap.setDownloaded(fromUri, false);
                            currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(new String[] {path});
            } else {
                // A file already gone needs no task, and the entry is just reset without a
                // broadcast.
                currentMap.setDownloaded(fromUri, false);
                currentMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }


    public final String getCurrentFilename() {
        // Empty once onDestroy has cleared the map.
        return currentMap != null ? currentFilename : "";
    }


    public final CacheItem getItem(String fromUri) {
        // With no map, callers get CacheItem.empty() rather than null.
        return currentMap != null ? currentMap.getItem(fromUri) : CacheItem.empty();
    }


    public final boolean hasEntry(String fromUri) {
        return currentMap != null && currentMap.hasEntry(fromUri);
    }


    public final boolean isCached(String fromUri) {
        return currentMap != null && currentMap.isDownloaded(fromUri);
    }


    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(fromUri, downloaded);
        }
    }


    public final void setProgress(String fromUri, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUri, progress);
        }
    }


    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setStatus(fromUri, status);
        }
    }


    public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setProgressAndStatus(fromUri, progress, status);
        }
    }


    public final String getFilePath(String fromUri) {
        return currentMap != null ? currentMap.getPath(fromUri) : "";
    }


    public final String getFileName(String fromUri) {
        return currentMap != null ? currentMap.getFileName(fromUri) : "";
    }


    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            // The set becomes null when emptied, which isPending and markPending both handle.
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }


    private void decrementActive() {
        // Example: two downloads raise the count to 2. The first reply brings it to 1 and the
        // service stays in the foreground. The second brings it to 0, which saves a changed map
        // and removes the notification. Extra replies are clamped to 0.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }


    private void startUpdater(String filename, String fromUri, String toPath, Intent originalIntent) {
        // All three values must be non-empty. The request records the URI as downloaded to the
        // path in a map file that is not current.
        if (filename != null && !filename.isEmpty()) {
            if (fromUri != null && !fromUri.isEmpty()) {
                if (toPath != null && !toPath.isEmpty()) {
                    Intent updateIntent = new Intent("com.mivorio.dev542547.app943782.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (originalIntent != null) {
                        // The download reply's extras, such as AUTOPLAY and AUTOPLAY_INTENT,
                        // travel with the update request. The three puts below then override their
                        // own keys.
                        updateIntent.putExtras(originalIntent.getExtras());
                    }
                    updateIntent.putExtra("com.mivorio.dev542547.app943782.extra.AUDIO_CACHE_FILENAME", filename);
                    updateIntent.putExtra("com.mivorio.dev542547.app943782.extra.KEY", fromUri);
                    updateIntent.putExtra("com.mivorio.dev542547.app943782.extra.PATH", toPath);
                    ContextCompat.startForegroundService(this, updateIntent);
                }
            }
        }
    }


    private static String fileNameOf(String path) {
        // Returns the text after the last '/', or after the last backslash when there is no '/'.
        // For example, "/a/b/c.mp3" gives "c.mp3" and "dir\x.ogg" gives "x.ogg". A string with no
        // separator is returned unchanged, and null gives "".
        if (path == null) {
            return "";
        }
        int sepIndex = path.lastIndexOf('/');
        if (sepIndex < 0) {
            sepIndex = path.lastIndexOf('\\');
        }

        if (sepIndex < 0) {
            return path;
        } else {
            return path.substring(sepIndex + 1);
        }
    }


    // region Callbacks

    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        // Turns the map's delete results into a DELETED broadcast or an error naming the path.
        @Override
        public void onDeleted(String fromUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };


    private StatusCallback mapStatusListener = new StatusCallback() {
        // Each change stamps lastChangedTime, so hasUnsavedChanges becomes true. It then
        // broadcasts STATUS_CHANGE with the state's enum name, and then tells clientListener.
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev542547.app943782.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev542547.app943782.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev542547.app943782.extra.FILE", fromUri);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);

            if (clientListener != null) {
                clientListener.onStatusChanged(fromUri, status);
            }
        }
    };


    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.AUDIO_CACHE_FILENAME");
            // A reply is handled when it is tagged with the current map file or when the current
            // map already has the URI.
            boolean isCurrentFilename = filename != null && filename.equals(currentFilename);

            // The other branches return at their end. This one does not, but the later action
            // checks cannot match it.
            if ("com.mivorio.dev542547.app943782.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentFilename || currentMap.hasEntry(sourceUri)) {
                        String destinationPath = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.TO_PATH");

                        currentMap.setStatus(sourceUri, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI pending even when this instance did not start the
                        // download, so its later reply lowers the counter.
                        markPending(sourceUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev542547.app943782.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", sourceUri);
                        broadcastIntent.putExtra("com.mivorio.dev542547.app943782.extra.TO_PATH", destinationPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.mivorio.dev542547.app943782.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentFilename || currentMap.hasEntry(sourceUri)) {
                        String destinationPath = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.TO_PATH");
                        currentMap.setDownloaded(sourceUri, true);
                        currentMap.setStatus(sourceUri, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay PendingIntent is sent only when AUTOPLAY is set. If it has
                        // been cancelled, the download still counts as finished.
                        if (intent.getBooleanExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY",false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    /* Auto-play if we can; do nothing if we can't */
                                }
                            }
                        }

                        // Read before removePending clears the URI. The counter drops only for a
                        // download this instance was tracking.
                        boolean wasPending = isCurrentFilename || isPending(sourceUri);
                        removePending(sourceUri);
                        broadcastDownloaded(sourceUri, destinationPath);
                        if (wasPending) {
                            decrementActive();
                        }
                    }
                    // A reply tagged with another map file goes to the updater for that file as
                    // well. A null tag ends in startUpdater, which ignores it.
                    if (!isCurrentFilename) {
                        String destinationPath = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.TO_PATH");
                        startUpdater(filename, sourceUri, destinationPath, intent);
                    }
                }
                return;
            }

            if ("com.mivorio.dev542547.app943782.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentFilename || currentMap.hasEntry(sourceUri)) {
                        // Both byte counts are cast to int for the progress bar. The notification
                        // is reposted under the foreground id, which replaces the one
                        // showForeground posted.
                        long progress = intent.getLongExtra("com.mivorio.dev542547.app943782.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.mivorio.dev542547.app943782.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.TO_PATH");
                        String fileName = filePath != null ? fileNameOf(filePath) : "";

                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.mivorio.dev542547.app943782.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentFilename || currentMap.hasEntry(sourceUri)) {
                        // Marked CANCELLED, and the counter drops only for a tracked download.
                        currentMap.setStatus(sourceUri, CacheItem.CacheState.CANCELLED);

                        if (isCurrentFilename || isPending(sourceUri)) {
                            removePending(sourceUri);
                            decrementActive();
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev542547.app943782.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0) {
                    if (isCurrentFilename || currentMap.hasEntry(sourceUri)) {
                        currentMap.setStatus(sourceUri, CacheItem.CacheState.ERROR);

                        // A non-empty message is forwarded with the URI. Otherwise a generic ERROR
                        // with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev542547.app943782.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", sourceUri);
                            errorIntent.putExtra("com.mivorio.dev542547.app943782.extra.ERROR_MESSAGE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFilename || isPending(sourceUri)) {
                            removePending(sourceUri);
                            decrementActive();
                        }
                    }
                }
            }
        }
    }


    final void broadcastDownloaded(String sourceUri, String destinationPath) {
        // Sent both for downloads into the current map and for updates of another map file.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app943782.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev542547.app943782.extra.TO_PATH", destinationPath);
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastAlreadyCached(String sourceUri, String destinationPath) {
        // Tells listeners no download will follow because the file is already cached.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app943782.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev542547.app943782.extra.TO_PATH", destinationPath);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Replies are matched against savingFilename, and replies for any other name are ignored. All
     * three outcomes free the slot and start any queued load, and only SAVED moves lastSavedTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542547.app943782.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The start time is used, not the reply time, so edits made during the save
                    // stay unsaved.
                    lastSavedTime = savingStartedTime;

                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.mivorio.dev542547.app943782.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.mivorio.dev542547.app943782.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saveIntent);

                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev542547.app943782.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev542547.app943782.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }


    /**
     * LOADED with MERGE_AND_DELETE merges a side file into the current map. A plain LOADED is
     * accepted only for the current file, and it swaps in the loaded map through setCurrentCache.
     * The other replies matter only for the file in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542547.app943782.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev542547.app943782.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFilename)) {
                            // With the merge flag, the registered map becomes current and absorbs
                            // any entries added while loading.
                            setCurrentCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev542547.app943782.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.mivorio.dev542547.app943782.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FILENAME");

                // A missing side file is recorded so mergeCache will not ask for it again. Errors
                // in merge loads are ignored below.
                if (intent.getBooleanExtra("com.mivorio.dev542547.app943782.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev542547.app943782.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev542547.app943782.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Stored in the private "AudioCacheService" preferences under "notfound_" plus the filename.
     * apply writes in the background, and nothing here clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * False for an empty name or a name never marked.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }


    @SuppressWarnings("RedundantIfStatement")
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
            return false;
        }

        AudioCacheMap map = findMap(filename);
        if (map != null) {
            if (map != null) {
                map.deleteListener = mapDeleteListener;
                map.statusListener = mapStatusListener;

                if (map != currentMap && currentMap != null) {
                    map.merge(currentMap);
                }
                currentMap = map;
                // The merged map takes over the current name in the registry, while
                // currentFilename stays the same.
                registerMap(currentFilename, currentMap);
            }

            // The file is resolved in the app's private files directory. The delete result is
            // ignored, since the not-found mark below stops further merges either way.
            File mapFile = getFileStreamPath(filename);
            final String path = mapFile.getAbsolutePath();
            if (mapFile.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {
                    @Override
                    public void onComplete(boolean success) {
                    }
                });
                task.execute(new String[] {path});
            }

            markNotFound(this, filename);
            if (filename != null && filename.length() > 0) {
                if (cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Handles replies for downloads recorded in a map file that is not current. SAVED may autoplay
     * and always broadcasts DOWNLOADED. All three outcomes lower the counter only for URIs still
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev542547.app943782.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    String destinationPath = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.PATH");

                    if (intent.getBooleanExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev542547.app943782.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                /* Auto-play if we can; do nothing if we can't */
                            }
                        }
                    }

                    // Pending means this instance counted the download, so it is released here
                    // exactly once.
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, destinationPath);
                        decrementActive();
                    } else {
                        broadcastDownloaded(fromUri, destinationPath);
                    }
                }
                return;
            }
            if ("com.mivorio.dev542547.app943782.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
                return;
            }
            if ("com.mivorio.dev542547.app943782.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev542547.app943782.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePending(fromUri);
                        decrementActive();
                    }
                }
            }
        }
    }


    final void broadcastLoaded(String filename) {
        // Sent after a map loads or a side file is merged in.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app943782.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app943782.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastCancelled(String filename) {
        // Tells listeners a save or load for this map file was cancelled.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app943782.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app943782.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastDeleted(String fromUri, String filePath) {
        // Carries the URI and the path of the deleted file.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app943782.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app943782.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev542547.app943782.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastError() {
        // FILE is always empty here, so listeners cannot tell which item failed.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app943782.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app943782.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastErrorMessage(String fromUri, String message) {
        // The URI goes under FILE here. The downloader-error broadcast carries it under FROM_URI
        // instead.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev542547.app943782.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev542547.app943782.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev542547.app943782.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }


    // endregion


    static int defaultCacheSize() {
        // The same size the constructor passes, used for each fresh map made after construction.
        return 1024;
    }

}
