/*
 * Keeps one current AudioCacheMap of downloaded audio under a cache filename, and runs downloads,
 * saves and loads in other services: FileDownloader, AudioCacheSaver, AudioCacheLoader, and
 * AudioCacheUpdater for a cache that is no longer current. Their results come back as local
 * broadcasts to four inner receivers. These update item status, the pending downloads and the
 * in-flight save and load names, then rebroadcast under AudioCache actions. Each status change
 * stamps lastChangeTime, and a save is due when that is newer than the last save's start. Started
 * downloads keep the service in the foreground until their count returns to zero.
 */
package com.cyritix.besthdcarsounds;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheOperations {
    /**
     * Static, so the table outlives each service instance within the process; keyed by cache
     * filename and created lazily as a ConcurrentHashMap by the first registerCache call with a
     * non-empty name.
     */
    private static Map<String, AudioCacheMap> sharedCaches;

    /**
     * Capacity handed to every AudioCacheMap this class builds: at field initialisation, in
     * onCreate and in switchCache.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Name of the cache file that currentMap belongs to; it stays "" until setCurrentCache or
     * switchCache sets it, and while it is empty saves of the current cache do nothing because
     * startSaving needs a non-empty name.
     */
    private String currentFilename = "";
    /**
     * A load waiting for the running save to end; the saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadCache clears it once that name has started loading.
     */
    private String pendingLoadFilename = "";
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the save in flight, "" when none; startSaving ignores another save of the same name
     * until the saver reports back for it.
     */
    private String savingFilename;
    /**
     * Name of the plain load in flight, "" when none; loadCache ignores the same name again until
     * the loader receiver clears it.
     */
    private String loadingFilename;
    /**
     * Source URIs whose download has been started or reported as running; created on the first add
     * and set back to null when emptied, so null means empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads that went through showForegroundNotification and have not yet reached
     * finishDownload.
     */
    private int activeDownloads;

    /**
     * Set by every item status change and after a load or merge; hasChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Holds the start time of the last save that reported SAVED, not its end time.
     */
    private long lastSaveTime;
    /**
     * Taken when startSaving launches the saver, and copied into lastSaveTime when that save's
     * SAVED arrives.
     */
    private long saveStartTime;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for every download notification and progress
     * update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * Called by an AudioCacheMap after it tries to delete a file; the result becomes a DELETED
     * broadcast, or an ERROR broadcast with a readable message that names the full path, with
     * relativePath sent as the item.
     */
    private AudioCacheMap.DeleteResultListener fileRemovalListener = (relativePath, fullPath, succeeded) -> {
        if(succeeded) {
            broadcastDeleted(relativePath, fullPath);
        } else {
            broadcastErrorMessage(relativePath, getString(R.string.unable_to_delete_file, fullPath));
        }
    };
    /**
     * Built at construction, so a map exists before onCreate runs; onCreate still has to attach
     * itemStatusListener to it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCapacity(), fileRemovalListener);

    private StatusListener listener;

    /**
     * Installed as the status callback of whichever map is current. Stamping lastChangeTime here
     * is what makes hasChanges true, so each status change leads to a later save. The new status
     * goes out by its enum name in a STATUS_CHANGE broadcast, with the key under FILE.
     */
    private StatusListener itemStatusListener = (key, status) -> {
        // called from AudioCacheMap on status change
        lastChangeTime = System.currentTimeMillis();
        // broadcast this to interested listeners
        Intent intent = new Intent();
        intent.setAction("com.cyritix.besthdcarsounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.STATUS", status.name());
        intent.putExtra("com.cyritix.besthdcarsounds.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
        if(null != listener) {
            listener.onStatusChanged(key, status);
        }
    };

    /**
     * Each call counts one more active download. startForeground reuses one notification id, so
     * concurrent downloads share a single notification, which finishDownload removes when the
     * count is back to zero.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Adds or replaces the map stored under filename, or removes it when cache is null; a null or
     * empty filename changes nothing. A map registered here can be found through getCache by any
     * instance in the process.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if(null != filename && 0 < filename.length()) {
            if(null == sharedCaches) {
                sharedCaches = new ConcurrentHashMap<>();
            }
            if(null != sharedCaches) {
                if(null != cache) {
                    sharedCaches.put(filename, cache);
                } else {
                    sharedCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, and when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if(null != filename && 0 < filename.length() && null != sharedCaches) {
            return sharedCaches.get(filename);
        } else {
            return null;
        }
    }

    /**
     * A bind returns a ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in and out of this service goes through this in-process manager, so it
        // is fetched before any receiver is registered or any status broadcast is sent.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // isConnected needs the application context, also when no screen has run in this process.
        ConnectivityChecker.init(this);
        // From Android 8.0 a notification needs a channel; "audio_cache" is the id that
        // getNotificationBuilder posts to. It is set to low importance, hidden on the lock screen,
        // and has no badge, light or vibration.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map is replaced only when it is null or is the shared AudioCacheMap.EMPTY_MAP
        // instance, so the listener below is never attached to that shared instance.
        if(null == currentMap || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(defaultCapacity(), fileRemovalListener);
        }
        // Each receiver is registered only while its field is null, so a repeated onCreate does
        // not register it twice.
        currentMap.itemStatusListener = itemStatusListener;

        // The filter lists the five FileDownloader results that FileDownloaderReceiver handles.
        if(null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.cyritix.besthdcarsounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyritix.besthdcarsounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyritix.besthdcarsounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyritix.besthdcarsounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyritix.besthdcarsounds.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.cyritix.besthdcarsounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyritix.besthdcarsounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyritix.besthdcarsounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts empty so that no save looks in flight; startSaving compares each new name
                // against it.
                savingFilename = "";
            }
        }
        if(null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.cyritix.besthdcarsounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyritix.besthdcarsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyritix.besthdcarsounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyritix.besthdcarsounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts empty so that no load looks in flight; loadCache compares each new name
                // against it.
                loadingFilename = "";
            }
        }
        // Results from AudioCacheUpdater, which sendSetDownloaded starts for a download tagged
        // with a cache that is no longer current.
        if(null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.cyritix.besthdcarsounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyritix.besthdcarsounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyritix.besthdcarsounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before currentMap is set to null below, because they use
        // currentMap without a null check.
        if(null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Any unsaved changes are handed to AudioCacheSaver, which runs as its own service;
        // startSaving also registers the map, so it stays reachable by name after this instance is
        // gone.
        saveIfChanged();
        // The callbacks are detached because the map may stay in sharedCaches and must no longer
        // call into this destroyed instance.
        if(null != currentMap) {
            currentMap.itemStatusListener = null;
            currentMap.fileRemovalListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.cyritix.besthdcarsounds.AudioCache.action.START")) {
        } else if(action.equals("com.cyritix.besthdcarsounds.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current cache's name is used; with ONLY_IF_CHANGED set,
            // the save is skipped while hasChanges is false.
            String filename = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FILENAME");
            if((null == filename || 0 == filename.length()) && null != currentFilename && 0 < currentFilename.length()) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyritix.besthdcarsounds.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }
        } else if(action.equals("com.cyritix.besthdcarsounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FILENAME");
            // Same fallback as for saving; loadCache then ignores the request if the name is still
            // empty or that name is already loading.
            if((null == filename || 0 == filename.length()) && null != currentFilename && 0 < currentFilename.length()) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if(action.equals("com.cyritix.besthdcarsounds.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.cyritix.besthdcarsounds.AudioCache.action.DOWNLOAD")) {
            // The download parameters arrive as extras and go unchanged to downloadItem; if
            // FROM_URI is missing, downloadItem returns false and nothing starts.
            String fromUri = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyritix.besthdcarsounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyritix.besthdcarsounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyritix.besthdcarsounds.extra.AUTOPLAY_INTENT");

            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.cyritix.besthdcarsounds.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when a client binds
        // again after every client has unbound.
        return true;
    }

    /**
     * Saves under currentFilename only when a status has changed since the last save began;
     * startSaving also skips an empty name or a save of that name that is already running.
     */
    private void saveIfChanged() {
        if(hasChanges()) {
            startSaving(currentFilename, currentMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.besthdcarsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The map is registered under its name first, so a later switchCache back to this name finds
     * the same object instead of building a new map and loading it again.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, currentMap);
        saveCache(currentFilename);
    }

    /**
     * Example: a save starts at 1000 ms and its SAVED arrives at 2000 ms, so lastSaveTime becomes
     * 1000. A status change at 1500 ms gives 1500 > 1000, so that change still counts as unsaved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is shared, so each caller sets its own content text before build.
     * setOnlyAlertOnce stops each progress update from alerting again, and setOngoing keeps the
     * notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Drops the set once it is empty, matching the lazy creation in addPendingDownload, so
     * isPending treats null as empty.
     */
    private void removePendingDownload(String fromUri) {
        if(null != pendingDownloads) {
            pendingDownloads.remove(fromUri);
            if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Called once for each counted download that finishes, is cancelled or fails. The count is
     * clamped at zero; on reaching zero, unsaved changes are saved and the foreground notification
     * is removed.
     */
    private void finishDownload() {
        activeDownloads--;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last '/', or after the last backslash when the path has no '/'.
     * For example, "a/b/c.mp3" gives "c.mp3", "x\y.ogg" gives "y.ogg", "c.mp3" stays as it is, and
     * null gives "".
     */
    private static String getFileName(String fullPath) {
        if(null == fullPath) {
            return "";
        } else {
            int idx = fullPath.lastIndexOf('/');
            if(0 > idx) {
                idx = fullPath.lastIndexOf('\\');
            }
            if(0 <= idx) {
                fullPath = fullPath.substring(idx+1);
            }

            return fullPath;
        }
    }

    /**
     * Always saves currentMap under the given name, whichever map that name was registered with
     * before.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * A URI that is already present keeps a single entry, so a DOWNLOADING broadcast after
     * downloadItem's own add does not list it twice.
     */
    private void addPendingDownload(String fromUri) {
        if(null == pendingDownloads) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Starts AudioCacheLoader for filename unless the name is empty or that same name is already
     * loading. loadingFilename stays set until the loader receiver hears LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR for it.
     */
    final void loadCache(String filename) {
        if (null != filename && 0 < filename.length() && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cyritix.besthdcarsounds.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // A waiting load for this name is now running, so it is no longer waiting.
            if(filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
        }
    }

    /**
     * These setters pass straight through to currentMap, where status changes reach
     * itemStatusListener; once onDestroy has cleared currentMap they do nothing.
     */
    @Override
    public final void setItemProgress(String key, int progress) {
        if(null != currentMap) {
            currentMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemStatusAndProgress(String key, int progress, CacheItem.CacheItemStatus status) {
        if(null != currentMap) {
            currentMap.setStatusAndProgress(key, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if(null != currentMap) {
            currentMap.setStatus(key, status);
        }
    }

    /**
     * Sent when a download lands, both from FileDownloaderReceiver and from
     * AudioCacheUpdaterReceiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.besthdcarsounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemPersisted(String key, boolean persisted) {
        if(null != currentMap) {
            currentMap.setPersisted(key, persisted);
        }
    }

    @Override
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPending(fromUri)) {
            // already pending; nothing to do
            return true;
        } else {
            if (null != currentMap && null != fromUri && 0 < fromUri.length()) {
                // Skipping this check is all that overwrite does here; the downloader itself is
                // always sent OVERWRITE false below.
                if (!overwrite && currentMap.isCached(fromUri)) {
                    String path = currentMap.getPath(fromUri);
                    // if the file exists, don't need to download it again
                    if(new File(path).exists()) {
                        // Setting READY and broadcasting ALREADY_IN_CACHE lets listeners treat the
                        // request as finished; no foreground count is taken on this path, so no
                        // finishDownload is owed.
                        currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        // "Download and play" of a cached track plays it now.
                        if (autoplay && null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                        return true;
                    }
                }
                // With no connection the method falls through and returns false.
                if (ConnectivityChecker.isConnected()) {
                    // Counted only for a download that really starts.
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    // QUEUED is set before FileDownloader starts, so cancelDownload can already
                    // send a cancel for this item.
                    currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                    String appDirectory = currentMap.getDirectory();
                    // mkdirs creates any missing parent directories and does nothing when the
                    // directory already exists.
                    new File(appDirectory).mkdirs();
                    String tempFileName = currentMap.createTempPath(fromUri);
                    // The temporary path is stored on the item, where getItemTempPath can read it
                    // back.
                    currentMap.setTempPath(fromUri, tempFileName);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.cyritix.besthdcarsounds.extra.FROM_URI", fromUri);
                    intent.putExtra("com.cyritix.besthdcarsounds.extra.TO_PATH", currentMap.getPath(fromUri));
                    intent.putExtra("com.cyritix.besthdcarsounds.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.cyritix.besthdcarsounds.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache that is current now. If the user switches
                    // caches before the download ends, FileDownloaderReceiver sees a different
                    // name and hands the result to AudioCacheUpdater.
                    intent.putExtra("com.cyritix.besthdcarsounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.cyritix.besthdcarsounds.extra.TIMESTAMP", System.currentTimeMillis());
                    if(null != autoplayIntent) {
                        intent.putExtra("com.cyritix.besthdcarsounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.cyritix.besthdcarsounds.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.cyritix.besthdcarsounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(intent);
                    // Pending is recorded after the start, so a repeated request for the same URI
                    // returns true at the top without starting another download or taking another
                    // count.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
            return false;
        }
    }


    @Override
    public final String getCacheDirectory() {
        // Returns "" once onDestroy has cleared the map.
        return null != currentMap ? currentMap.getDirectory() : "";
    }


    final boolean isPending(String fromUri) {
        // False for a null URI and whenever the set is null, which is how the set represents being
        // empty.
        return null != pendingDownloads
                && null != fromUri
                && pendingDownloads.contains(fromUri);
    }

    @Override
    public final boolean download(String fromUri) {
        // A plain download, with no overwrite and no autoplay.
        return downloadItem(fromUri, false, false, null);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.besthdcarsounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items get a CANCEL request; the downloader's CANCELLED
        // broadcast then sets the status and releases the count through finishDownload.
        if(null != currentMap && null != fromUri && 0 < fromUri.length()) {
            CacheItem.CacheItemStatus status = currentMap.getStatus(fromUri);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                // should make a Cancel request
                Intent intent = new Intent("com.cyritix.besthdcarsounds.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.cyritix.besthdcarsounds.extra.FROM_URI", fromUri);
                intent.putExtra("com.cyritix.besthdcarsounds.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.cyritix.besthdcarsounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, for failures that have no readable
     * text; broadcastErrorMessage sends the same action with both filled in.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.besthdcarsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final boolean deleteItem(String key) {
        if(null != currentMap && null != key && 0 < key.length()) {

            if(ConnectivityChecker.isConnected()) {
                if(currentMap.isCached(key)) {
                    String path = currentMap.getPath(key);
                    if(null != path && 0 < path.length()) {
                        if(new File(path).exists()) {
                            // The map is kept here, as onDestroy may clear currentMap first.
                            final AudioCacheMap map = currentMap;
                            // On success the item stays in the map but is marked as not persisted
                            // and READY, and DELETED names both the key and the path.
                            new AsyncFileDeleter(success -> {
                                if(success) {
                                    map.setPersisted(key, false);
                                    map.setStatus(key, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }).execute(path);
                        } else {
                            currentMap.setPersisted(key, false);
                            currentMap.setStatus(key, CacheItem.CacheItemStatus.READY);
                        }
                    }
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() once onDestroy has cleared the map.
        if(null != currentMap) {
            return currentMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean containsItem(String key) {
        if(null != currentMap) {
            return currentMap.contains(key);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String key) {
        if(null != currentMap) {
            return currentMap.isCached(key);
        } else {
            return false;
        }
    }

    @Override
    public final String getItemPath(String key) {
        if(null != currentMap) {
            return currentMap.getPath(key);
        } else {
            return "";
        }
    }

    @Override
    public final String getItemTempPath(String key) {
        if(null != currentMap) {
            return currentMap.getTempPath(key);
        } else {
            return "";
        }
    }

    /**
     * Sent after a plain load has been applied and after a successful merge, with the loaded
     * file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.besthdcarsounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load another cache file so it can be merged into the current one.
     * Empty names, the current cache's own name and names flagged by markNotFound are skipped, so
     * a file that is missing or already merged is not requested again. The merge itself runs in
     * mergeAndDeleteCache when LOADED returns with MERGE_AND_DELETE.
     */
    public final void loadAndMerge(String filename) {
        if(0 < filename.length() && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cyritix.besthdcarsounds.extra.FILENAME", filename);
            intent.putExtra("com.cyritix.besthdcarsounds.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        // Does nothing for an empty name, a null map or a name whose save is already running. The
        // map is registered first so getCache finds it by this name while the save runs, and the
        // start time is kept for hasChanges. ContextCompat.startForegroundService calls
        // startForegroundService on Android 8.0 and later and startService before that.
        if (null != filename && 0 < filename.length() && null != cache && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.cyritix.besthdcarsounds.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The flags live in private SharedPreferences named after this class, under the key
     * "notfound_" plus the filename; apply writes them in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename && 0 < filename.length()) {
            String baseName = AudioCacheService.class.getSimpleName();
            SharedPreferences sharedPref = context.getSharedPreferences(baseName, MODE_PRIVATE);
            if (null != sharedPref) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for any name that has never been flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (null != filename && 0 < filename.length()) {
            String baseName = AudioCacheService.class.getSimpleName();
            SharedPreferences sharedPref = context.getSharedPreferences(baseName, MODE_PRIVATE);
            if (null != sharedPref) {
                notFound = sharedPref.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    @SuppressWarnings("Convert2Lambda")
    private boolean mergeAndDeleteCache(String filename) {
        if (null == filename || 0 >= filename.length() || filename.equals(currentFilename)) {
            // can't merge
            return false;
        } else {
            AudioCacheMap other = getCache(filename);
            if (null == other) {
                // nothing was merged
                return false;
            } else {
                if (null != other) {
                    // The callbacks are attached first, so later status changes and deletions in
                    // this map reach this service.
                    other.fileRemovalListener = fileRemovalListener;
                    other.itemStatusListener = itemStatusListener;
                    if (other != currentMap && null != currentMap) {
                        other.mergeFrom(currentMap);
                    }
                    // From here on the loaded map is the current one but keeps the current cache's
                    // name, so the next save writes the merged items under currentFilename.
                    currentMap = other;
                    registerCache(currentFilename, currentMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                File f = getFileStreamPath(filename);
                String fullPath = f.getAbsolutePath();
                if (f.exists()) {
                    AsyncFileDeleter task = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {

                        }
                    });
                    task.execute(fullPath);
                }
                // Flagging the name stops loadAndMerge from requesting this file again.
                markNotFound(this, filename);

                if (null != filename && 0 < filename.length() && null != sharedCaches) {
                    // remove from cache
                    sharedCaches.remove(filename);
                }

                return true;
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater runs, each keyed by the download's source URI under
     * KEY.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.cyritix.besthdcarsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // the download was stored in the other cache
                String key = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.KEY");
                if(null != key && 0 < key.length()) {
                    String toPath = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.PATH");
                    // Autoplay is honoured here because the download that finished belonged to a
                    // cache that is no longer current.
                    if(intent.getBooleanExtra("com.cyritix.besthdcarsounds.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyritix.besthdcarsounds.extra.AUTOPLAY_INTENT");
                        if(null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a download that this instance still holds as pending releases a
                    // foreground count; DOWNLOADED is broadcast either way.
                    if(isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if("com.cyritix.besthdcarsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // update was cancelled
                String key = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.KEY");
                // A cancelled or failed update only releases the pending entry and its count; no
                // status is set because the item belongs to another cache.
                if (null != key && 0 < key.length() && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            } else if("com.cyritix.besthdcarsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // update had an error
                String key = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.KEY");
                if (null != key && 0 < key.length() && isPending(key)) {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Each report is matched against savingFilename, so a report for another name is ignored.
     * Whatever the outcome, the in-flight name is cleared and a waiting load is started, because
     * loads wait for the running save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.cyritix.besthdcarsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // saving the cache completed
                String filename = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    // The time the save started, so changes made while the save ran still count
                    // as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // if there's a pending loading operation, start that now
                    if(null != pendingLoadFilename && 0 < pendingLoadFilename.length()) {
                        // loadCache already clears pendingLoadFilename when the names match; the
                        // assignment after it also covers a name that loadCache skipped.
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if("com.cyritix.besthdcarsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // saving was cancelled
                String filename = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // if there's a pending loading operation, start that now
                    if(null != pendingLoadFilename && 0 < pendingLoadFilename.length()) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if("com.cyritix.besthdcarsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // there was an error saving the cache
                String filename = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    // broadcastError posts a broadcast containing "" as the file
                    broadcastError();
                    savingFilename = "";
                    // if there's a pending loading operation, start that now
                    if(null != pendingLoadFilename && 0 < pendingLoadFilename.length()) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Used for both cancelled saves and cancelled loads, with the file's name under FILENAME.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.besthdcarsounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.besthdcarsounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the loader's results. A merge load never set loadingFilename, so merge results are
     * told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.cyritix.besthdcarsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // the cache was loaded
                String filename = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FILENAME");
                if(null != filename && 0 < filename.length()) {
                    boolean merging = intent.getBooleanExtra("com.cyritix.besthdcarsounds.extra.MERGE_AND_DELETE", false);
                    if (merging) {
                        // lastChangeTime is stamped only when a merge happened, so the merged map
                        // counts as unsaved and is written out later.
                        if(mergeAndDeleteCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A plain load is applied only when it is still the current cache; a load that
                    // finishes after the user switched caches is dropped, and only its
                    // loadingFilename is cleared.
                    if (filename.equals(currentFilename)) {
                        // switchCache with copyCurrent merges the working items into the map
                        // registered under this name. loadingFilename is cleared only after that
                        // call, so if no map is registered the loadCache inside switchCache still
                        // sees this name as loading and does not start another load.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
                        // Stamped so the merged result counts as unsaved and is saved later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if("com.cyritix.besthdcarsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // the load was cancelled
                String filename = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FILENAME");
                if(null != filename && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.cyritix.besthdcarsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // the file wasn't found
                String filename = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.cyritix.besthdcarsounds.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only flagged, so loadAndMerge stops requesting
                // it; for a plain load, only the name currently loading reports ERROR.
                if (merging) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (null != filename && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if("com.cyritix.besthdcarsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // there was an error loading the cache
                String filename = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.cyritix.besthdcarsounds.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!merging && null != filename && filename.equals(loadingFilename)) {
                    // broadcastError posts a broadcast containing "" as the file
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Makes the map registered under filename current, or a new map when none is registered, and
     * sets currentFilename last. With copyCurrent, the present items are merged into the target
     * unless the target already is currentMap. A registered map gets both callbacks again, since
     * onDestroy may have removed them.
     */
    private void switchCache(String filename, boolean copyCurrent) {
        // is there already a cache registered?
        AudioCacheMap cache = getCache(filename);
        // Without a registered map a fresh one is made current (with the working items when
        // copyCurrent) and the load is started; the file's items join when the loader's LOADED
        // broadcast comes back for this filename.
        if (null == cache) {
            // Start a new cache
            cache = new AudioCacheMap(defaultCapacity(), fileRemovalListener);
            if (copyCurrent && null != currentMap) {
                cache.mergeFrom(currentMap);
            }
            currentMap = cache;
            // The constructor takes only the removal listener, so the status listener is set
            // separately here.
            currentMap.itemStatusListener = itemStatusListener;
            registerCache(filename, currentMap);
            // loadCache runs before currentFilename is set at the end of this method; the loader's
            // LOADED arrives later as a broadcast, by which time its name matches currentFilename.
            loadCache(filename);
        } else {
            cache.fileRemovalListener = fileRemovalListener;
            cache.itemStatusListener = itemStatusListener;
            if (copyCurrent && null != currentMap && cache != currentMap) {
                cache.mergeFrom(currentMap);
            }
            currentMap = cache;
        }
        currentFilename = filename;
    }

    /**
     * Handles FileDownloader's results. A result counts as current when its AUDIO_CACHE_FILENAME
     * tag matches currentFilename, or when the current map already holds the URI. Otherwise it is
     * ignored, except that DOWNLOADED for another cache is passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (null != audioCacheFilename && audioCacheFilename.equals(currentFilename));

            if ("com.cyritix.besthdcarsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FROM_URI");
                if (null != fromUri && 0 < fromUri.length() && (isCurrentCache || currentMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Adding a URI that downloadItem already added is harmless, since the set
                    // holds each URI once.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            } else if ("com.cyritix.besthdcarsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // the file has been downloaded
                String fromUri = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FROM_URI");
                if (null != fromUri && 0 < fromUri.length() && (isCurrentCache || currentMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.TO_PATH");
                    currentMap.setPersisted(fromUri, true);
                    currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                    if (intent.getBooleanExtra("com.cyritix.besthdcarsounds.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyritix.besthdcarsounds.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // pending is read before removePendingDownload clears it; a download tagged
                    // with the current cache always releases one foreground count.
                    boolean pending = isCurrentCache || isPending(fromUri);

                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (pending) {
                        finishDownload();
                    }
                }
                // This runs even when the URI check above failed, so a download for another cache
                // still reaches AudioCacheUpdater; sendSetDownloaded returns early if the cache
                // name, URI or path is missing.
                if(!isCurrentCache) {
                    // This isn't the current cache, so the download is handed to AudioCacheUpdater
                    // to update the other cache.

                    String toPath = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.TO_PATH");
                    sendSetDownloaded(audioCacheFilename, fromUri, toPath, intent);
                }
            } else if ("com.cyritix.besthdcarsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update the notification
                String fromUri = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FROM_URI");
                if (null != fromUri && 0 < fromUri.length() && (isCurrentCache || currentMap.contains(fromUri))) {
                    // The byte counts are cast to int for setProgress, whose maximum is the total;
                    // notify reuses the foreground id, so the same notification entry is updated.
                    long progress = intent.getLongExtra("com.cyritix.besthdcarsounds.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.cyritix.besthdcarsounds.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.TO_PATH");
                    String fileName = null != toPath ? getFileName(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cyritix.besthdcarsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // download was cancelled

                String fromUri = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FROM_URI");
                if (null != fromUri && 0 < fromUri.length() && (isCurrentCache || currentMap.contains(fromUri))) {
                    // CANCELLED is set for any matched URI, but the count is released only for
                    // downloads that are current-cache or pending, as with DOWNLOADED.
                    currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    if (isCurrentCache || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.cyritix.besthdcarsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                // there was an error downloading a file
                String fromUri = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.FROM_URI");
                if (null != fromUri && 0 < fromUri.length() && (isCurrentCache || currentMap.contains(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.cyritix.besthdcarsounds.extra.ERROR_MESSAGE");
                    if (null != errorMessage && 0 < errorMessage.length()) {
                        // the error message in ERROR_MESSAGE, the URI in FILE
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        // broadcastError posts a broadcast containing "" as the file
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.besthdcarsounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but carries the message and names the item
     * under FILE.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cyritix.besthdcarsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setCurrentCache(String filename) {
        if (0 < filename.length()) {
            if(null != currentMap) {
                if(filename.equals(currentFilename)) {
                    // this is already the current cache
                    return;
                }
                if(null != currentFilename && 0 < currentFilename.length()) {
                    // The save must start before switchCache replaces currentMap, because
                    // saveCache always saves currentMap.
                    saveCurrentCache();
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Hands a finished download to AudioCacheUpdater for the cache it was tagged with. Every extra
     * of the downloader's intent is copied, so AUTOPLAY and AUTOPLAY_INTENT travel along; then the
     * cache name, KEY and PATH are written over them. Nothing is sent if the name, URI or path is
     * null or empty.
     */
    private void sendSetDownloaded(String audioFilename, String fromUri, String toPath, Intent originalIntent) {
        // this is for a download to the other cache, not the current one
        if(audioFilename == null || audioFilename.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) return;

        Intent intent = new Intent("com.cyritix.besthdcarsounds.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);
        if(originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.cyritix.besthdcarsounds.extra.AUDIO_CACHE_FILENAME", audioFilename);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.KEY", fromUri);
        intent.putExtra("com.cyritix.besthdcarsounds.extra.PATH", toPath);
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }
}
