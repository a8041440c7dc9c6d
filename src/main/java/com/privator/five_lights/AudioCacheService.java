/*
 * Keeps the current audio cache map, a process-wide registry of maps by name, and the download,
 * save and load work around them. Requests come through start intents or bound calls; the work is
 * handed to the AudioCacheSaver, AudioCacheLoader, FileDownloader and AudioCacheUpdater services,
 * and their local broadcasts come back to four inner receivers that are registered in onCreate and
 * unregistered in onDestroy. Each started download raises activeDownloads and records its uri in
 * pendingDownloads while the service stays in the foreground; each finished, cancelled or failed
 * one lowers the count, and at zero the cache is saved if dirty and the notification is removed.
 * Saves and loads are keyed by cache name, and savingName and loadingName stop the same name from
 * being started twice while its request is in flight. Item status changes stamp lastChangeTime,
 * which isDirty compares against the start time of the last acknowledged save.
 */
package com.privator.five_lights;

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
 * Service that keeps the audio cache map, downloads files into the cache and saves and loads the map.
 * Activities bind to it for interaction.
 */
public class AudioCacheService extends Service implements ServiceHolder {
    /**
     * Cache maps registered by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The map for the cache named by currentName. It is non-null from construction until onDestroy
     * sets it to null, which is why the public accessors below check it before use. switchCache
     * and the merge branch of the loader receiver replace it.
     */
    AudioCacheMap cacheMap;

    /**
     * currentName is empty until selectFile picks a cache. It is also sent as AUDIO_CACHE_FILENAME
     * on downloader intents, and the download receiver compares that tag with it to decide whether
     * an event belongs to the current cache. pendingLoadName is only ever cleared in this class,
     * when a load of that name starts or completes.
     */
    private String currentName = "", pendingLoadName = "";
    /**
     * Name of the save in flight, or "" when none. startSave skips a second request for the same
     * name, and the saver receiver clears it on SAVED, CANCELLED or ERROR for a matching name,
     * which allows that name to be saved again.
     */
    private String savingName;
    /**
     * Name of the plain (non-merging) load in flight, or "" when none. startLoader skips a repeat
     * request for the same name until the loader receiver clears it.
     */
    private String loadingName;
    /**
     * Set to the current time on every item status change and after a load is applied; isDirty
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when a save is acknowledged, and then to that save's start time rather than to the
     * time of the acknowledgement.
     */
    private long lastSaveTime;
    /**
     * Recorded when a save request is sent and copied into lastSaveTime once the saver reports
     * SAVED for the same name.
     */
    private long saveStartTime;

    /**
     * Number of downloads started here that have not yet ended. Each decrement clamps it at zero,
     * so extra end events cannot push it below zero.
     */
    private int activeDownloads;
    /**
     * Uris whose downloads are in flight. The set is created lazily by addPending and set back to
     * null whenever it becomes empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private ServiceHolder.StatusListener listener;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Assigned in onCreate. Every broadcast this service sends or receives goes through it, so all
     * of them stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Turns the map's report of a file deletion into a DELETED broadcast on success, or an ERROR
     * broadcast whose message names the file on failure.
     */
    private AudioCacheMap.MapDeleteCallback deleteListener = new AudioCacheMap.MapDeleteCallback() {
        @Override
        public void onDeleted(String key, String file, boolean result) {
            if (result) {
                broadcastDeleted(key, file);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Every status change counts as an unsaved change, because it stamps lastChangeTime before
     * broadcasting STATUS_CHANGE with the state's enum name and the item key; a bound listener, if
     * one is set, is then told as well.
     */
    private ServiceHolder.StatusListener statusListener = new ServiceHolder.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.privator.five_lights.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.privator.five_lights.extra.STATUS", state.name());
            intent.putExtra("com.privator.five_lights.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Creating the map here means cacheMap is non-null before onCreate runs; onCreate attaches the
     * status listener to it.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(deleteListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // used in getNotificationBuilder. The channel is low importance, is hidden on the lock
        // screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY instance is replaced with a fresh one, so later calls
        // never attach listeners to or write into EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Without this listener, status changes from the map would produce no STATUS_CHANGE
        // broadcast and would never mark the cache dirty.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only when its field is null, and onDestroy sets the field
        // back to null, so one service instance never registers a receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.privator.five_lights.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.privator.five_lights.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.privator.five_lights.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.privator.five_lights.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.privator.five_lights.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }

        if (saverReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.privator.five_lights.AudioCacheSaver.broadcast.SAVED");
            cacheFilter.addAction("com.privator.five_lights.AudioCacheSaver.broadcast.CANCELLED");
            cacheFilter.addAction("com.privator.five_lights.AudioCacheSaver.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, cacheFilter);
            // Starts with no save in flight, so the first startSave call for any name goes
            // through.
            savingName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.privator.five_lights.AudioCacheLoader.broadcast.LOADED");
            cacheFilter.addAction("com.privator.five_lights.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheFilter.addAction("com.privator.five_lights.AudioCacheLoader.broadcast.CANCELLED");
            cacheFilter.addAction("com.privator.five_lights.AudioCacheLoader.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, cacheFilter);
            // Starts with no load in flight, so the first startLoader call for any name goes
            // through.
            loadingName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.privator.five_lights.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.privator.five_lights.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.privator.five_lights.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updateFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent must carry an action, because equals is called on it directly. Unknown
        // actions, START and SET_ITEM do nothing.
        String action = intent.getAction();
        if (action.equals("com.privator.five_lights.AudioCache.action.START")) {
            // Not used presently
        } else if (action.equals("com.privator.five_lights.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.privator.five_lights.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name. If both are empty,
            // startSave ignores the request.
            if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0) {
                name = currentName;
            }

            // With ONLY_IF_CHANGED absent or false the save always runs; with it true, the save
            // runs only while isDirty is true.
            if (!intent.getBooleanExtra("com.privator.five_lights.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                save(name);
            }
        } else if (action.equals("com.privator.five_lights.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.privator.five_lights.extra.FILENAME");
            if ((name == null || name.length() == 0) && currentName != null && currentName.length() > 0) {
                name = currentName;
            }

            // startLoader does nothing for an empty name or for the name that is already loading.
            startLoader(name);
        } else if (action.equals("com.privator.five_lights.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.privator.five_lights.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.privator.five_lights.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false, and AUTOPLAY_INTENT may be absent (null).
            startDownload(uri, intent.getBooleanExtra("com.privator.five_lights.extra.OVERWRITE",false), intent.getBooleanExtra("com.privator.five_lights.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.privator.five_lights.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.privator.five_lights.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.privator.five_lights.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY: if the system kills the process, the service is not recreated unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Saves under currentName only when isDirty is true. With no current name, startSave drops the
     * request.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSave(currentName, cacheMap);
        }
    }

    private void save(String name) {
        startSave(name, cacheMap);
    }

    /**
     * The map is put into the static registry under the name before the saver service starts, so
     * it can be reached by that name through getCacheMap while the save runs. saveStartTime is
     * recorded for the SAVED acknowledgement to copy into lastSaveTime.
     */
    private void startSave(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0 && map != null) {
            // A save already running for this name blocks a second one. A save for a different
            // name replaces savingName, so acknowledgements from the earlier save are then
            // ignored.
            if (!name.equals(savingName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerMap(name, map);
                intent.putExtra("com.privator.five_lights.extra.FILENAME", name);
                savingName = name;
                saveStartTime = System.currentTimeMillis();
                // The saver is started as a foreground service, unlike the loader, which is
                // started with plain startService.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Sends a load request without the MERGE_AND_DELETE flag, so the loader receiver treats the
     * result as a swap-in of the current cache rather than a merge.
     */
    final void startLoader(String name) {
        if (name != null && name.length() > 0) {
            if (!name.equals(loadingName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.privator.five_lights.extra.FILENAME", name);
                loadingName = name;
                startService(intent);

                // Starting the load that was waiting clears the wait, so the saver receiver does
                // not start it a second time.
                if (name.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Registers a map under the given name. A null map unregisters the name.
     */
    public static void registerMap(String name, AudioCacheMap map) {
        if (name != null && name.length() > 0) {
            // Created lazily and held in a static field, so the registry is shared by every
            // instance of this service and outlives any one of them within the process.
            // ConcurrentHashMap accepts neither null keys nor null values, which the name and map
            // checks guard against.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(name, map);
            } else {
                cacheMaps.remove(name);
            }
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name has no entry.
     */
    public static AudioCacheMap getCacheMap(String name) {
        AudioCacheMap map = null;
        if (name != null && name.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(name);
        }
        return map;
    }

    /**
     * Loads the cache with the given name to merge it into the current one, unless it was marked as not found.
     */
    public final void load(String name) {
        // Skip caches already marked as not found.
        if (name.length() > 0) {
            // The name must be non-null because length is called on it. The flag read here is
            // written by markNotFound under the key "notfound_" plus the name.
            boolean notfound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean("notfound_" + name, false);
            }
            // Loading the current cache into itself is skipped. MERGE_AND_DELETE routes the result
            // to the merge branch of the loader receiver. This request does not set loadingName,
            // so it is never blocked by, and never blocks, a plain load.
            if (!notfound && !name.equals(currentName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.privator.five_lights.extra.FILENAME", name);
                intent.putExtra("com.privator.five_lights.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes the named cache current, creating and loading a new one when none is registered.
     * @param mergeWithCurrent When true we bring any existing cache into the registered one
     */
    private void switchCache(String name, boolean mergeWithCurrent) {
        // With no registered map, an empty map becomes current at once and a load is started to
        // fill it; the LOADED broadcast for this name later returns here with merging on. With a
        // registered map, that map is adopted after its callbacks are pointed at this service.
        AudioCacheMap newCache = getCacheMap(name);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerMap(name, cacheMap);
            startLoader(name);
        } else {
            newCache.deleteCallback = deleteListener;
            newCache.statusListener = statusListener;
            if (mergeWithCurrent) {
                // Merging is skipped when the registered map is the current map itself, so a map
                // is never merged into itself.
                if (cacheMap != null && newCache != cacheMap) {
                    newCache.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCache;
        }

        // Update our reference
        currentName = name;
    }

    /**
     * The key must be non-null because length is called on it; an empty key is ignored.
     */
    public final void selectFile(String key) {
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (key.equals(currentName)) {
                    // Do nothing, we're already selecting this key.
                } else {
                    // With no cache named yet, the switch merges, so entries collected in the
                    // unnamed map before any selection (for example downloads started first) are
                    // carried into the named cache.
                    if (currentName == null || currentName.length() <= 0) {
                        switchCache(key, true);
                    } else {
                        // Otherwise the outgoing map stays registered under its own name and is
                        // saved, and the switch does not merge, which keeps the two caches
                        // separate. Example: with "a" current, selecting "b" saves "a", then
                        // adopts the registered "b" map or starts loading "b".
                        registerMap(currentName, cacheMap);
                        save(currentName);
                        switchCache(key, false);
                    }
                }
            } else {
                // Create a new map for your key
                switchCache(key, false);
            }
        }
    }

    private boolean isDirty() {
        // Dirty means an item changed after the start of the last acknowledged save. Example: a
        // change at 1000 ms, a save started at 1200 ms and acknowledged at 1500 ms give clean, and
        // another change at 1300 ms, while that save ran, gives dirty.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet keeps small sets compact; adding a uri already present leaves the set unchanged.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null uri or while no downloads are pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts a download of the given uri without overwriting and without autoplay.
     */
    public final boolean download(String key) {
        // Returns true when the uri is already downloading, already cached with its file on disk,
        // or newly started; false otherwise.
        return startDownload(key, false, false, null);
    }

    /**
     * One builder is kept and reused, so the text and progress set by each PROGRESS event remain
     * on it for the next notification built. It is ongoing and alerts only once, so repeated
     * updates do not re-alert.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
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

    /**
     * Returns true when the download is in flight, already satisfied from the cache, or started.
     * It returns false when there is no map, the uri is null or empty, or caching is disabled.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // A repeated request for an in-flight uri starts nothing new and does not raise
        // activeDownloads.
        if (isPending(fromUri)) {
            // Return true to notify that this download is in transit.
            return true;
        }

        // The notification is built before any checks, clearing the content text left by earlier
        // progress updates.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Without overwrite, a cached entry whose file still exists is reported as READY
                // with an ALREADY_IN_CACHE broadcast carrying the stored path. If the file is
                // gone, the code falls through and downloads it again.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    if (new File(path).exists()) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        Intent downloaded = new Intent();
                        downloaded.setAction("com.privator.five_lights.AudioCache.broadcast.ALREADY_IN_CACHE");
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra("com.privator.five_lights.extra.FROM_URI", fromUri);
                        downloaded.putExtra("com.privator.five_lights.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(downloaded);
                        return true;
                    }
                }

                if (CacheSettings.isCacheEnabled()) {
                    // Every download started raises the download count and keeps the service in
                    // the foreground. The count comes down on DOWNLOADED, CANCELLED or ERROR for
                    // pending or current-cache uris, and the notification is removed once it
                    // reaches zero.
                    activeDownloads++;
                    // Every download uses the same notification id, so all of them share one
                    // foreground notification.
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                    // The cache directory is created if missing; the result of mkdirs is not
                    // checked.
                    File parentDir = new File(cacheMap.getDirectory());
                    parentDir.mkdirs();

                    // A fresh path is created and stored before the request is sent, and TO_PATH
                    // is read back from the map after being stored.
                    String path = cacheMap.createPath(fromUri);
                    cacheMap.setPath(fromUri, path);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.privator.five_lights.extra.FROM_URI", fromUri);
                    intent.putExtra("com.privator.five_lights.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.privator.five_lights.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.privator.five_lights.extra.AUTOPLAY", autoplay);
                    // The current cache name goes along as a tag. If the user switches caches
                    // before the download ends, the receiver sees a different tag and hands the
                    // result to AudioCacheUpdater for the cache named by the tag.
                    intent.putExtra("com.privator.five_lights.extra.AUDIO_CACHE_FILENAME", currentName);
                    intent.putExtra("com.privator.five_lights.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.privator.five_lights.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // We already run checks to determine whether to consider overwriting.
                    intent.putExtra("com.privator.five_lights.extra.OVERWRITE", false);
                    ArrayList<String> mimeList = new ArrayList<>();
                    mimeList.add("text/html");
                    intent.putStringArrayListExtra("com.privator.five_lights.extra.UNACCEPTABLE_MIME_TYPES", mimeList);
                    startService(intent);

                    // The uri is marked pending only after the request is sent. The DOWNLOADING
                    // event adds it again, which leaves the set unchanged.
                    addPending(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The count and pending set are updated
     * later, when FileDownloader reports CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(fromUri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.privator.five_lights.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.privator.five_lights.extra.FROM_URI", fromUri);
                    intent.putExtra("com.privator.five_lights.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.privator.five_lights.extra.AUDIO_CACHE_FILENAME", currentName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the uri is cached and caching is enabled, even when the path is empty
     * or the deletion is still running. The outcome of the deletion arrives later as a DELETED or
     * ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0 && CacheSettings.isCacheEnabled() && cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    // A file already missing from disk is handled at once: the item is unpinned
                    // and set READY, and no DELETED broadcast is sent.
                    boolean exists = new File(path).exists();
                    if (exists) {
                        // The deletion runs as a FileDeleteTask. Its callback reads the cacheMap
                        // field when it finishes, so it updates whichever map is current at that
                        // time.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onFinished(boolean result) {
                                // After onDestroy there is no map to update.
                                if (cacheMap == null) {
                                    return;
                                }
                                if (result) {
                                    // Unpinning comes before the READY state, so listeners told of
                                    // the state change see the item already unpinned.
                                    cacheMap.setPinned(fromUri, false);
                                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cacheMap.setPinned(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map, an empty item is returned instead of null.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final void setPinned(String fromUri, boolean isPinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(fromUri, isPinned);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setState(String fromUri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    /**
     * With no map, "" is returned.
     */
    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * The file on disk for an entry's stored path: an absolute path as it is, a bare file name
     * inside the cache folder. "" when there is no map or no path.
     */
    public final String getFilePath(String path) {
        if (cacheMap == null || path == null || path.length() == 0) {
            return "";
        }
        if (new File(path).isAbsolute()) {
            return path;
        }
        // Example: with cache directory D, the stored path "track.mp3" gives D/track.mp3, while
        // "/sdcard/x.mp3" is returned unchanged.
        return new File(cacheMap.getDirectory(), path).getPath();
    }

    /**
     * Receivers are unregistered first, so no broadcast can reach cacheMap while it is being
     * detached and set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs before cacheMap is set to null, because startSave needs the map; it also
        // registers the map under its name, so the map stays reachable in the static registry
        // after the service is gone.
        saveIfChanged();

        // Detach listeners
        if (cacheMap != null) {
            // The map may outlive the service in the static registry, so its callbacks into this
            // service are removed.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that gives the caller this service through the
        // ServiceHolder interface.
        return new ServiceBinder<ServiceHolder>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // We must have this return true or else we will not receive an onReBind() callback when re-registering
        return true;
    }

    /**
     * Used by the updater receiver to report a download saved into a cache under its key and path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.privator.five_lights.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.privator.five_lights.extra.FROM_URI", fromUri);
        downloaded.putExtra("com.privator.five_lights.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(downloaded);
    }

    final void broadcastLoaded(String name) {
        Intent loaded = new Intent();
        loaded.setAction("com.privator.five_lights.AudioCache.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra("com.privator.five_lights.extra.FILENAME", name);

        broadcastManager.sendBroadcast(loaded);
    }

    final void broadcastCancelled(String name) {
        Intent canceled = new Intent();
        canceled.setAction("com.privator.five_lights.AudioCache.broadcast.CANCELLED");
        canceled.addCategory(Intent.CATEGORY_DEFAULT);
        canceled.putExtra("com.privator.five_lights.extra.FILENAME", name);

        broadcastManager.sendBroadcast(canceled);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deleted = new Intent();
        deleted.setAction("com.privator.five_lights.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.privator.five_lights.extra.FROM_URI", fromUri);
        deleted.putExtra("com.privator.five_lights.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(deleted);
    }

    /**
     * The no-argument error carries an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.privator.five_lights.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.privator.five_lights.extra.FILE", "");

        broadcastManager.sendBroadcast(error);
    }

    final void broadcastError(String fromUri, String err) {
        Intent error = new Intent();
        error.setAction("com.privator.five_lights.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.privator.five_lights.extra.ERROR_MESSAGE", err);
        error.putExtra("com.privator.five_lights.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(error);
    }

    /**
     * Static so it can take any Context; it writes the flag that load() checks. apply writes
     * asynchronously, and nothing in this class clears the flag, so from then on load() skips that
     * name.
     */
    private static void markNotFound(Context context, String name) {
        if (name != null && name.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. Each event is acted on only if it is tagged with the current
     * cache name or its uri is tracked in the current map. This receiver is unregistered in
     * onDestroy before cacheMap is set to null, so cacheMap is non-null whenever it runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The cache name the download was started under, from AUDIO_CACHE_FILENAME; null when
            // the event carries none.
            String tag = intent.getStringExtra("com.privator.five_lights.extra.AUDIO_CACHE_FILENAME");
            // Whether the event belongs to the current cache
            boolean isCurrentCache = tag != null && tag.equals(currentName);

            if ("com.privator.five_lights.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.privator.five_lights.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // This check ensures it was initiated by the manager and or is explicitly tracked
                    if (isCurrentCache || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.privator.five_lights.extra.TO_PATH");

                        // The uri is added to the pending set here too, so a tracked download
                        // started elsewhere also goes through the pending-removal and count path
                        // when it ends. The clamp at zero keeps that count from going negative.
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);

                        Intent downloading = new Intent();
                        downloading.setAction("com.privator.five_lights.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.privator.five_lights.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.privator.five_lights.extra.TO_PATH", toPath);

                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            // A finished download is pinned, marked DOWNLOADED and rebroadcast as the AudioCache
            // DOWNLOADED action. A pending autoplay intent is sent, and a cancelled one is
            // ignored.
            if ("com.privator.five_lights.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privator.five_lights.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.privator.five_lights.extra.TO_PATH");
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.privator.five_lights.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.privator.five_lights.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException cancel) {

                                }
                            }
                        }

                        // Make sure we clean up our pending downloads list
                        boolean updateState = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // Dispose of the set once it is empty.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        Intent downloaded = new Intent();
                        downloaded.setAction("com.privator.five_lights.AudioCache.broadcast.DOWNLOADED");
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra("com.privator.five_lights.extra.FROM_URI", fromUri);
                        downloaded.putExtra("com.privator.five_lights.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloaded);

                        // Example: with two downloads active the count is 2; the first completion
                        // leaves 1 and the service stays in the foreground; the second leaves 0,
                        // which saves the cache if dirty and removes the notification.
                        if (updateState) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even if the block above already handled the event. A download
                    // tagged with another cache's name, where the tag, uri and path are all
                    // non-empty, is forwarded to AudioCacheUpdater with its original extras, and
                    // the updater receiver finishes it when the updater reports back.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.privator.five_lights.extra.TO_PATH");
                        if (tag != null && tag.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            // Insert this download into the tracked map for this name.
                            Intent downloaded = new Intent("com.privator.five_lights.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            downloaded.putExtras(intent.getExtras());
                            downloaded.putExtra("com.privator.five_lights.extra.AUDIO_CACHE_FILENAME", tag);
                            downloaded.putExtra("com.privator.five_lights.extra.KEY", fromUri);
                            downloaded.putExtra("com.privator.five_lights.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloaded);
                        }
                    }
                }
            }

            // Progress only updates the shared notification. Item state and the count are left
            // unchanged.
            if ("com.privator.five_lights.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.privator.five_lights.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isTracked(fromUri)) {
                        long progress = intent.getLongExtra("com.privator.five_lights.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.privator.five_lights.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.privator.five_lights.extra.TO_PATH");
                        if (path == null) {
                            path = "";
                        } else {
                            // Only the file name is shown. Example: "/data/files/cache/abc.mp3"
                            // gives "abc.mp3"; a backslash is looked for only when there is no
                            // forward slash.
                            int slashIdx = path.lastIndexOf('/');
                            if (slashIdx < 0) {
                                slashIdx = path.lastIndexOf('\\');
                            }
                            if (slashIdx >= 0) {
                                path = path.substring(slashIdx + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Notifying under the foreground notification's id replaces that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.privator.five_lights.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.privator.five_lights.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isTracked(fromUri)) {
                        // The state becomes CANCELLED for any handled event, but the pending set
                        // and the count change only for current-cache or pending uris.
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.privator.five_lights.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.privator.five_lights.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.isTracked(fromUri)) {
                        // A non-empty message from the downloader is sent in the FILE extra of the
                        // AudioCache ERROR broadcast; without one, the generic error with an empty
                        // FILE is sent.
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        String error = intent.getStringExtra("com.privator.five_lights.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent curError = new Intent();
                            curError.setAction("com.privator.five_lights.AudioCache.broadcast.ERROR");
                            curError.addCategory(Intent.CATEGORY_DEFAULT);
                            curError.putExtra("com.privator.five_lights.extra.FILE", error);
                            broadcastManager.sendBroadcast(curError);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads forwarded to another cache. Here
     * whether a reply counts against activeDownloads depends only on whether the key is pending,
     * not on any cache tag.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED sends autoplay and a DOWNLOADED broadcast for any non-empty key, whether
            // pending or not.
            if ("com.privator.five_lights.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.privator.five_lights.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.privator.five_lights.extra.PATH");
                    if (intent.getBooleanExtra("com.privator.five_lights.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.privator.five_lights.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException cancel) {

                            }
                        }
                    }

                    // Make sure we clean up our pending downloads list
                    boolean updateState = isPending(key);
                    if (updateState) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // Dispose of the set once it is empty.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    broadcastDownloaded(key, path);

                    if (updateState) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.privator.five_lights.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.privator.five_lights.extra.KEY");
                // A cancelled or failed update ends a pending download without any broadcast. Keys
                // that are not pending are ignored.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.privator.five_lights.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.privator.five_lights.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Results for any name other than savingName are ignored, so replies from a save that has
     * since been replaced by a save under another name change nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privator.five_lights.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra("com.privator.five_lights.extra.FILENAME");
                if (name != null && name.equals(savingName)) {
                    // The acknowledged save's start time is what makes isDirty false, so changes
                    // made while it ran still count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent saved = new Intent();
                    saved.setAction("com.privator.five_lights.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.privator.five_lights.extra.FILENAME", name);
                    broadcastManager.sendBroadcast(saved);

                    // Clearing savingName lets the same name be saved again. A load waiting on
                    // this save, if any, is started next.
                    savingName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.privator.five_lights.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.privator.five_lights.extra.FILENAME");
                if (name != null && name.equals(savingName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so isDirty still reports the
                    // changes as unsaved.
                    broadcastCancelled(name);

                    savingName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.privator.five_lights.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.privator.five_lights.extra.FILENAME");
                if (name != null && name.equals(savingName)) {
                    // A failed save also leaves lastSaveTime unchanged, so the cache stays dirty.
                    broadcastError();

                    savingName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Merge loads (MERGE_AND_DELETE) fold another cache into the
     * current one; plain loads swap in the cache that was loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privator.five_lights.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.privator.five_lights.extra.FILENAME");
                if (name != null && name.length() > 0) {
                    // Example: with "b" current, load("a") brings in the map registered as "a",
                    // merges b's entries into it, makes it current, and registers it under "b". It
                    // then deletes a's stored file, marks "a" as not found and drops its registry
                    // entry.
                    if (intent.getBooleanExtra("com.privator.five_lights.extra.MERGE_AND_DELETE", false)) {
                        if (!name.equals(currentName)) {
                            // If nothing is registered under the loaded name, the merge branch
                            // does nothing, not even a broadcast.
                            AudioCacheMap cachedMap = getCacheMap(name);
                            if (cachedMap != null) {
                                cachedMap.deleteCallback = deleteListener;
                                cachedMap.statusListener = statusListener;
                                if (cachedMap != cacheMap && cacheMap != null) {
                                    cachedMap.mergeFrom(cacheMap);
                                }

                                cacheMap = cachedMap;
                                // registerMap ignores an empty name, so with no current cache the
                                // merged map is current but not registered.
                                registerMap(currentName, cacheMap);

                                // Delete original
                                File file = getFileStreamPath(name);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }

                                markNotFound(AudioCacheService.this, name);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(name);
                                }

                                // Stamping the change time makes the cache dirty, so the next save
                                // writes out the merged entries.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(name);
                            }
                        }
                    } else {
                        // Swap in the cache based on the name here
                        if (name.equals(currentName)) {
                            // A plain load is applied only while its name is still current; a
                            // result for a name that is no longer current is dropped.
                            switchCache(name, true);

                            if (name.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }

                            // Marking the cache dirty after the swap means the next
                            // save-if-changed writes it out.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(name);

                            loadingName = "";
                        }
                    }

                }
            } else if ("com.privator.five_lights.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.privator.five_lights.extra.FILENAME");
                // Only the load in flight is reported as cancelled; other names are ignored.
                if (name != null && name.equals(loadingName)) {
                    broadcastCancelled(name);

                    loadingName = "";
                }
            } else if ("com.privator.five_lights.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String name = intent.getStringExtra("com.privator.five_lights.extra.FILENAME");
                // A missing file for a merge load just sets the not-found flag, so load() asks for
                // it no more. For a plain load in flight, a generic error is broadcast and
                // loadingName is cleared.
                if (intent.getBooleanExtra("com.privator.five_lights.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, name);
                } else if (name != null && name.equals(loadingName)) {
                    broadcastError();

                    loadingName = "";
                }
            } else if ("com.privator.five_lights.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.privator.five_lights.extra.FILENAME");
                // Errors in merge loads produce no broadcast; only the plain load in flight
                // reports an error and frees loadingName.
                if (!intent.getBooleanExtra("com.privator.five_lights.extra.MERGE_AND_DELETE", false) && name != null && name.equals(loadingName)) {
                    broadcastError();

                    loadingName = "";
                }
            }
        }
    }
}
