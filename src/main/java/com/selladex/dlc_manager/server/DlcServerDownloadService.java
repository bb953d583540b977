/*
 * Downloads DLC content for a server in two families: "remote" entries are fetched straight to
 * their install path, and an info file is written for each; "required" entries are fetched into a
 * required folder and then copied ("applied") into every target they list. Each family runs either
 * as a blocking call (downloadMissingRemote, downloadAndApplyRequired) or as a background session.
 * At most one session of each family runs at a time; it is held in a static field under its own
 * lock, and callers poll it for a status snapshot. Candidate URLs come from direct URLs and
 * Modrinth or CurseForge lookups, in the entry's priority order. Each candidate is retried and
 * then checked by hash or size. After a download, the entry's JSON config is rewritten in a fixed
 * key order with the final file name.
 */
package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteLoader;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.client.required.DlcRequiredDependency;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredLoader;
import com.selladex.dlc_manager.client.server.DlcServerRemoteItem;
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus;
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredProgressItem;
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcTooltipLoader;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class DlcServerDownloadService {
    /**
     * Shared by legacy-config migration and by readConfigObject; pretty printing only affects what
     * this instance writes.
     */
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

    private DlcServerDownloadService() {
    }

    /**
     * Result of the blocking download paths. Those paths set success to false and fill error on
     * the first failed download and return at once. success with both counts at zero means nothing
     * was missing.
     */
    public static final class DownloadResult {
        public boolean success;
        public int downloadedCount;
        public int appliedCount;
        public String error;

        /**
         * True when at least one file was downloaded or at least one copy was made into a target.
         * Callers can use it to tell a real change from a run that found everything in place.
         */
        public boolean didWork() {
            return downloadedCount > 0 || appliedCount > 0;
        }
    }

    /**
     * Receives the cumulative byte count and the total reported by the downloader. The session
     * handlers only use a total when it is positive, so a zero or negative total leaves the item's
     * size unknown.
     */
    private interface ProgressListener {
        void onProgress(long downloaded, long total);
    }

    /**
     * REMOTE_LOCK serialises creating, replacing and reading remoteSession. A new session only
     * replaces the old one once the old one has stopped running.
     */
    private static final Object REMOTE_LOCK = new Object();
    private static RemoteDownloadSession remoteSession;
    /**
     * REQUIRED_LOCK guards requiredSession in the same way. requiredCancelRequested is a
     * class-wide cancel flag that is read outside the lock by checkRequiredCanceled and by the
     * downloader's cancel callback. Because of that it also stops required downloads started by
     * downloadAndApplyRequired, not only those in a session.
     */
    private static final Object REQUIRED_LOCK = new Object();
    private static RequiredDownloadSession requiredSession;
    private static volatile boolean requiredCancelRequested;

    private static void consoleInfo(String message) {
        System.out.println(message);
    }

    /**
     * Warnings are printed to standard output like info lines. Only the message text tells them
     * apart.
     */
    private static void consoleWarn(String message) {
        System.out.println(message);
    }

    /**
     * Progress of one remote entry in a session. A pool worker writes it, and status polling from
     * other threads reads it, hence the atomic and volatile fields. totalBytes stays -1 until a
     * positive total is reported. markDone sets done, success and error together.
     */
    private static final class RemoteItemState {
        private final DlcRemoteEntry entry;
        private final String key;
        private final String name;
        private final AtomicLong downloaded = new AtomicLong(0);
        private volatile long totalBytes = -1L;
        private volatile boolean done;
        private volatile boolean success;
        private volatile String error;

        private RemoteItemState(DlcRemoteEntry entry, String key, String name) {
            this.entry = entry;
            this.key = key;
            this.name = name;
        }
    }

    /**
     * Progress of one required entry. It adds lastLogAt and lastLogPercent to throttle console
     * progress lines. lastLogAt starts at 0, so the first progress report always passes the
     * five-second test and gets logged.
     */
    private static final class RequiredItemState {
        private final DlcRequiredEntry entry;
        private final String id;
        private final String name;
        private final AtomicLong downloaded = new AtomicLong(0);
        private volatile long totalBytes = -1L;
        private volatile boolean done;
        private volatile boolean success;
        private volatile String error;
        private volatile long lastLogAt;
        private volatile int lastLogPercent = -1;

        private RequiredItemState(DlcRequiredEntry entry, String id, String name) {
            this.entry = entry;
            this.id = id;
            this.name = name;
        }
    }

    /**
     * One batch of remote downloads. running is set by start and cleared by the watcher thread
     * once the pool has terminated, after which finished is set. success starts true and any
     * failing item clears it. error keeps the message of whichever failure was recorded last.
     * totalBytes and downloadedBytes are sums kept in step by updateProgress.
     */
    private static final class RemoteDownloadSession {
        private final List<RemoteItemState> items;
        private final AtomicBoolean running = new AtomicBoolean(false);
        private final AtomicBoolean finished = new AtomicBoolean(false);
        private final AtomicBoolean success = new AtomicBoolean(true);
        private final AtomicInteger completed = new AtomicInteger(0);
        private final AtomicLong totalBytes = new AtomicLong(0);
        private final AtomicLong downloadedBytes = new AtomicLong(0);
        private final Map<String, RemoteItemState> itemByKey = new ConcurrentHashMap<>();
        private volatile String error;

        private RemoteDownloadSession(List<RemoteItemState> items) {
            this.items = items;
            for (RemoteItemState item : items) {
                itemByKey.put(item.key, item);
            }
        }

        /**
         * compareAndSet makes a second start a no-op. Every item is queued on a fixed pool, and
         * shutdown lets the queued tasks finish while refusing new ones. A separate thread polls
         * every 100 ms for termination, then clears running before setting finished. Because of
         * that order, a poller that sees finished true also sees running false.
         */
        private void start(Path dlcRoot) {
            if (!running.compareAndSet(false, true)) {
                return;
            }
            // A configured value of zero or less still gives one worker; for example, 0 becomes
            // max(1, 0) = 1 thread.
            int maxConcurrent = Math.max(1, DlcPathConfig.getMaxConcurrentDownloads());
            ExecutorService executor = Executors.newFixedThreadPool(maxConcurrent);
            for (RemoteItemState item : items) {
                executor.submit(() -> {
                    if (!running.get()) {
                        return;
                    }
                    downloadOne(dlcRoot, item);
                });
            }
            executor.shutdown();
            // An interrupt ends the wait early and still marks the session finished and not
            // running.
            new Thread(() -> {
                while (!executor.isTerminated()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
                running.set(false);
                finished.set(true);
            }, "dlc-server-remote-finish").start();
        }

        /**
         * A null entry is marked failed as "invalid entry". On success the config's file_name is
         * rewritten and the info file is written before the item counts as done, so a poller never
         * sees done before those writes. Any exception fails the item and the session, and its
         * message becomes the session error.
         */
        private void downloadOne(Path dlcRoot, RemoteItemState item) {
            if (item == null || item.entry == null) {
                markDone(item, false, "invalid entry");
                return;
            }
            try {
                // The listener forwards the downloader's cumulative counts into updateProgress,
                // which turns them into per-item and session totals.
                String fileName = downloadRemoteEntryWithProgress(item.entry, item, (downloaded, total) -> updateProgress(item, downloaded, total));
                if (fileName != null) {
                    updateRemoteFileNameKey(item.entry, fileName);
                    writeInfoFile(dlcRoot, item.entry, fileName);
                }
                markDone(item, true, null);
            } catch (Exception ex) {
                markDone(item, false, ex.getMessage());
                success.set(false);
                error = ex.getMessage();
            }
        }

        /**
         * getAndSet returns the previous cumulative value, so only the difference is added to the
         * session sum, which keeps it equal to the sum of the items. For example, reports of 0,
         * 400 and 1000 add 0, 400 and 600. A first positive total is added whole, and a later
         * different total adds only the change, so 1000 followed by 1200 adds 200.
         */
        private void updateProgress(RemoteItemState item, long current, long total) {
            if (item == null) {
                return;
            }
            long prev = item.downloaded.getAndSet(current);
            long delta = current - prev;
            if (delta != 0L) {
                downloadedBytes.addAndGet(delta);
            }
            if (total > 0 && item.totalBytes != total) {
                long oldTotal = item.totalBytes;
                item.totalBytes = total;
                if (oldTotal > 0) {
                    totalBytes.addAndGet(total - oldTotal);
                } else {
                    totalBytes.addAndGet(total);
                }
            }
        }

        /**
         * completed counts every finished item, failures included. completedCount reaching
         * totalCount therefore means every item ended, not that all of them succeeded.
         */
        private void markDone(RemoteItemState item, boolean ok, String err) {
            if (item == null) {
                return;
            }
            item.done = true;
            item.success = ok;
            item.error = err;
            completed.incrementAndGet();
        }

        /**
         * Builds a fresh snapshot for pollers. Each field is read on its own, so values can come
         * from slightly different moments. Display names are resolved again on every call for the
         * requested language, which may read the entry's config file when the entry carries no
         * names itself.
         */
        private DlcServerRemoteStatus toStatus(String lang) {
            DlcServerRemoteStatus status = new DlcServerRemoteStatus();
            status.running = running.get();
            status.finished = finished.get();
            status.success = success.get();
            status.totalCount = items.size();
            status.completedCount = completed.get();
            status.totalBytes = totalBytes.get();
            status.downloadedBytes = downloadedBytes.get();
            status.error = error;
            for (RemoteItemState item : items) {
                DlcServerRemoteItem view = new DlcServerRemoteItem();
                view.key = item.key;
                view.name = resolveDisplayName(item.entry, lang);
                view.displayNames = resolveDisplayNames(item.entry, view.name);
                view.totalBytes = item.totalBytes;
                view.downloadedBytes = item.downloaded.get();
                view.done = item.done;
                view.success = item.success;
                view.error = item.error;
                status.items.add(view);
            }
            return status;
        }
    }

    /**
     * One batch of required downloads. It behaves like the remote session but can be cancelled:
     * requestCancel sets cancelRequested. Queued tasks then return early, and running transfers
     * stop through checkRequiredCanceled and the downloader's cancel callback, both of which read
     * this flag through isRequiredCanceled. Each item also writes progress lines to the console.
     */
    private static final class RequiredDownloadSession {
        private final List<RequiredItemState> items;
        private final AtomicBoolean running = new AtomicBoolean(false);
        private final AtomicBoolean finished = new AtomicBoolean(false);
        private final AtomicBoolean success = new AtomicBoolean(true);
        private final AtomicInteger completed = new AtomicInteger(0);
        private final AtomicLong totalBytes = new AtomicLong(0);
        private final AtomicLong downloadedBytes = new AtomicLong(0);
        private final Map<String, RequiredItemState> itemById = new ConcurrentHashMap<>();
        private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
        private volatile String error;

        private RequiredDownloadSession(List<RequiredItemState> items) {
            this.items = items;
            for (RequiredItemState item : items) {
                itemById.put(item.id, item);
            }
        }

        /**
         * cancelRequested is cleared before any task is queued, so a flag left from an earlier run
         * cannot skip this one. Tasks that see a cancel before they begin return without markDone.
         * completedCount can then stay below totalCount, and finished is what marks the end of the
         * batch.
         */
        private void start(Path dlcRoot) {
            if (!running.compareAndSet(false, true)) {
                return;
            }
            cancelRequested.set(false);
            int maxConcurrent = Math.max(1, DlcPathConfig.getMaxConcurrentDownloads());
            ExecutorService executor = Executors.newFixedThreadPool(maxConcurrent);
            for (RequiredItemState item : items) {
                executor.submit(() -> {
                    if (!running.get() || cancelRequested.get()) {
                        return;
                    }
                    downloadOne(dlcRoot, item);
                });
            }
            executor.shutdown();
            new Thread(() -> {
                while (!executor.isTerminated()) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                        break;
                    }
                }
                running.set(false);
                finished.set(true);
            }, "dlc-server-required-finish").start();
        }

        /**
         * An entry whose file is already in the required folder is not downloaded again; it is
         * only applied to targets that lack it. Otherwise the file is downloaded, its name is
         * written to the config, UserRemoved is cleared, and it is applied. In both paths a failed
         * apply is detected by asking entryNeedsApply again afterwards: if a target still lacks
         * the file, the item fails as apply_failed.
         */
        private void downloadOne(Path dlcRoot, RequiredItemState item) {
            if (item == null || item.entry == null) {
                markDone(item, false, "invalid entry");
                return;
            }
            try {
                consoleInfo("[dlc-manager] server required download start: " + item.name + " (" + safeId(item.entry) + ")");
                // Checked after the start log line so that a cancel arriving between queueing and
                // running still counts this item as finished and failed.
                if (cancelRequested.get()) {
                    markDone(item, false, "canceled");
                    success.set(false);
                    error = "canceled";
                    return;
                }
                String existingName = resolveExistingFileName(item.entry);
                // A name ending in .part is a partial download and counts as absent, so that
                // download starts over.
                if (existingName != null && !existingName.isBlank() && !isTempFileName(existingName)) {
            item.entry.setResolvedFileName(existingName);
            if (entryNeedsApply(item.entry)) {
                applyRequiredEntry(item.entry);
                if (entryNeedsApply(item.entry)) {
                    String err = "apply_failed:" + safeId(item.entry);
                    markDone(item, false, err);
                    success.set(false);
                    error = err;
                    consoleWarn("[dlc-manager] server required apply failed: " + safeId(item.entry));
                    return;
                }
            }
            // Reports one of one byte so the item shows as complete without a transfer. This adds
            // 1 to the session's downloaded and total byte sums.
            updateProgress(item, 1L, 1L);
            markDone(item, true, null);
            return;
        }
                // Throws DownloadCanceledException on cancel and the last IOException when every
                // candidate fails. A null or blank name is handled below as a failed download.
                String fileName = downloadRequiredEntryWithProgress(item.entry, (downloaded, total) -> updateProgress(item, downloaded, total));
                if (fileName == null || fileName.isBlank()) {
                    String err = "download_failed:" + safeId(item.entry);
                    markDone(item, false, err);
                    success.set(false);
                    error = err;
                    consoleWarn("[dlc-manager] server required download failed: " + safeId(item.entry));
                    return;
                }
                item.entry.setResolvedFileName(fileName);
                // The file name is stored in the config before UserRemoved is cleared. Clearing
                // UserRemoved lets a fresh download undo an earlier uninstallRequired.
                updateRequiredFileNameKey(item.entry, fileName);
                updateRequiredUserRemoved(item.entry, false);
                if (entryNeedsApply(item.entry)) {
                    applyRequiredEntry(item.entry);
                    if (entryNeedsApply(item.entry)) {
                        String err = "apply_failed:" + safeId(item.entry);
                        markDone(item, false, err);
                        success.set(false);
                        error = err;
                        consoleWarn("[dlc-manager] server required apply failed: " + safeId(item.entry));
                        return;
                    }
                }
                markDone(item, true, null);
            } catch (DownloadCanceledException ex) {
                markDone(item, false, "canceled");
                success.set(false);
                error = "canceled";
            } catch (Exception ex) {
                // A missing or blank exception message is replaced with error:<id>, so the item
                // and session error always carry some text.
                String err = ex.getMessage();
                if (err == null || err.isBlank()) {
                    err = "error:" + safeId(item.entry);
                }
                markDone(item, false, err);
                success.set(false);
                error = err;
                consoleWarn("[dlc-manager] server required download failed: " + safeId(item.entry) + " " + ex.getMessage());
            }
        }

        /**
         * Keeps the same delta bookkeeping as the remote session and adds throttled console
         * output. A line is logged when the percentage has risen by at least ten points since the
         * last line, or five seconds have passed.
         */
        private void updateProgress(RequiredItemState item, long current, long total) {
            if (item == null) {
                return;
            }
            long prev = item.downloaded.getAndSet(current);
            long delta = current - prev;
            if (delta != 0L) {
                downloadedBytes.addAndGet(delta);
            }
            if (total > 0 && item.totalBytes != total) {
                long oldTotal = item.totalBytes;
                item.totalBytes = total;
                if (oldTotal > 0) {
                    totalBytes.addAndGet(total - oldTotal);
                } else {
                    totalBytes.addAndGet(total);
                }
            }
            if (total > 0) {
                // The percentage is current*100/total, capped at 100. For example, 500 of 2000
                // bytes gives 25, and the 1-of-1 report for an existing file gives 100. Math.max
                // keeps the divisor at least 1.
                int percent = (int) Math.min(100L, (current * 100L) / Math.max(1L, total));
                long now = System.currentTimeMillis();
                if (percent >= 0 && (percent - item.lastLogPercent >= 10 || now - item.lastLogAt >= 5000L)) {
                    item.lastLogAt = now;
                    item.lastLogPercent = percent;
                    // The label prefers the name chosen for this download, then the configured
                    // required file name, then the entry id.
                    String fileName = item.entry.getResolvedFileName();
                    if (fileName == null || fileName.isBlank()) {
                        fileName = item.entry.getRequiredFileName();
                    }
                    if (fileName == null || fileName.isBlank()) {
                        fileName = safeId(item.entry);
                    }
                    consoleInfo("[dlc-manager] server required downloading: "
                            + item.name
                            + " ("
                            + fileName
                            + ") "
                            + percent
                            + "%");
                }
            }
        }

        /**
         * Records the outcome and logs it. Failures are printed with their error text when there
         * is any. Like the remote version, every call counts toward completed.
         */
        private void markDone(RequiredItemState item, boolean ok, String err) {
            if (item == null) {
                return;
            }
            item.done = true;
            item.success = ok;
            item.error = err;
            completed.incrementAndGet();
            if (ok) {
                consoleInfo("[dlc-manager] server required download done: " + item.name + " (" + safeId(item.entry) + ")");
            } else if (err != null && !err.isBlank()) {
                consoleWarn("[dlc-manager] server required download failed: " + item.name + " (" + safeId(item.entry) + ") " + err);
            } else {
                consoleWarn("[dlc-manager] server required download failed: " + item.name + " (" + safeId(item.entry) + ")");
            }
        }

        /**
         * Same snapshot as the remote status. Required items carry only a resolved name, without
         * the per-language map.
         */
        private DlcServerRequiredStatus toStatus(String lang) {
            DlcServerRequiredStatus status = new DlcServerRequiredStatus();
            status.running = running.get();
            status.finished = finished.get();
            status.success = success.get();
            status.totalCount = items.size();
            status.completedCount = completed.get();
            status.totalBytes = totalBytes.get();
            status.downloadedBytes = downloadedBytes.get();
            status.error = error;
            for (RequiredItemState item : items) {
                DlcServerRequiredProgressItem view = new DlcServerRequiredProgressItem();
                view.id = item.id;
                view.name = resolveRequiredDisplayName(item.entry, lang);
                view.totalBytes = item.totalBytes;
                view.downloadedBytes = item.downloaded.get();
                view.done = item.done;
                view.success = item.success;
                view.error = item.error;
                status.items.add(view);
            }
            return status;
        }

        /**
         * Marks the session failed and canceled at once, before any worker has stopped, so the
         * next status poll already reports it.
         */
        private void requestCancel() {
            cancelRequested.set(true);
            success.set(false);
            error = "canceled";
        }
    }

    /**
     * A null language falls back to the runtime language in normalizeLang.
     */
    public static List<DlcServerRemoteItem> collectMissingRemoteItems(Path dlcRoot) {
        return collectMissingRemoteItems(dlcRoot, null);
    }

    /**
     * Lists the entries that startRemoteDownload would fetch when given no keys. Each item's key
     * is the selectionKey that the caller sends back to choose entries.
     */
    public static List<DlcServerRemoteItem> collectMissingRemoteItems(Path dlcRoot, String lang) {
        List<DlcServerRemoteItem> list = new ArrayList<>();
        for (DlcRemoteEntry entry : collectMissingRemote(dlcRoot)) {
            DlcServerRemoteItem item = new DlcServerRemoteItem();
            item.key = selectionKey(entry);
            item.name = resolveDisplayName(entry, lang);
            item.displayNames = resolveDisplayNames(entry, item.name);
            list.add(item);
        }
        return list;
    }

    public static List<DlcServerRequiredItem> collectRequiredItems(Path dlcRoot) {
        return collectRequiredItems(dlcRoot, null);
    }

    /**
     * Lists the required entries for display, including dependency entries added by
     * loadAllRequiredEntries. Listed entries that are hidden or removed by the user are left out.
     * The resolved file name is stored on each entry as a side effect. entryNeedsApply may replace
     * it with a name guessed from the URL.
     */
    public static List<DlcServerRequiredItem> collectRequiredItems(Path dlcRoot, String lang) {
        List<DlcServerRequiredItem> items = new ArrayList<>();
        List<DlcRequiredEntry> entries = loadAllRequiredEntries(dlcRoot);
        for (DlcRequiredEntry entry : entries) {
            if (entry == null || !entry.isInList() || entry.isHidden()) {
                continue;
            }
            if (entry.isUserRemoved()) {
                continue;
            }
            String fileName = resolveExistingFileName(entry);
            entry.setResolvedFileName(fileName);
            // resolveRequiredPath is called twice; the first call only guards against a null path
            // before the existence check.
            boolean hasFile = fileName != null && entry.resolveRequiredPath(fileName) != null
                    && Files.exists(entry.resolveRequiredPath(fileName)) && !isTempFileName(fileName);
            boolean needsApply = entryNeedsApply(entry);
            DlcServerRequiredItem item = new DlcServerRequiredItem();
            item.id = safeId(entry);
            item.identifier = entry.getIdentifier();
            item.name = resolveRequiredDisplayName(entry, lang);
            item.displayNames.putAll(entry.getDisplayNames());
            item.tips.putAll(entry.getTips());
            // Only dependencies that have a non-blank identifier are reported, as identifier
            // strings.
            for (DlcRequiredDependency dep : entry.getDependencies()) {
                if (dep == null || dep.getIdentifier() == null || dep.getIdentifier().isBlank()) {
                    continue;
                }
                item.dependencies.add(dep.getIdentifier());
            }
            item.inList = entry.isInList();
            item.hidden = entry.isHidden();
            item.userRemoved = entry.isUserRemoved();
            item.hasFile = hasFile;
            item.needsApply = needsApply;
            // An entry counts as applied only when its file exists and every target already has a
            // copy.
            item.applied = hasFile && !needsApply;
            item.fileName = fileName;
            items.add(item);
        }
        return items;
    }

    public static DlcServerRemoteStatus startRemoteDownload(Path dlcRoot, List<String> keys) {
        return startRemoteDownload(dlcRoot, keys, null);
    }

    /**
     * While a session runs, its status is returned and the new keys are ignored. Otherwise null or
     * empty keys select every missing entry, and any previous finished session is replaced by the
     * new one. Session creation and start happen under the lock, so two callers cannot start two
     * sessions.
     */
    public static DlcServerRemoteStatus startRemoteDownload(Path dlcRoot, List<String> keys, String lang) {
        synchronized (REMOTE_LOCK) {
            if (remoteSession != null && remoteSession.running.get()) {
                return remoteSession.toStatus(lang);
            }
            List<DlcRemoteEntry> missing;
            if (keys == null || keys.isEmpty()) {
                missing = collectMissingRemote(dlcRoot);
            } else {
                missing = collectMissingRemoteByKeys(dlcRoot, keys);
            }
            List<RemoteItemState> items = new ArrayList<>();
            for (DlcRemoteEntry entry : missing) {
                String key = selectionKey(entry);
                String name = resolveDisplayName(entry, lang);
                items.add(new RemoteItemState(entry, key, name));
            }
            remoteSession = new RemoteDownloadSession(items);
            remoteSession.start(dlcRoot);
            return remoteSession.toStatus(lang);
        }
    }

    /**
     * Only top-level entries whose selectionKey is in keys are taken, each together with its
     * missing dependencies. A selected entry still has to be listed or hidden to be included,
     * because it is passed with forceInclude false.
     */
    private static List<DlcRemoteEntry> collectMissingRemoteByKeys(Path dlcRoot, List<String> keys) {
        List<DlcRemoteEntry> missing = new ArrayList<>();
        if (dlcRoot == null || keys == null || keys.isEmpty()) {
            return missing;
        }
        List<DlcRemoteEntry> entries = DlcRemoteLoader.load(dlcRoot);
        Set<String> seen = new HashSet<>();
        for (DlcRemoteEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            String key = selectionKey(entry);
            if (keys.contains(key)) {
                addMissingRemote(entry, missing, seen, false);
            }
        }
        return missing;
    }

    public static DlcServerRequiredStatus startRequiredDownload(Path dlcRoot, List<String> ids) {
        return startRequiredDownload(dlcRoot, ids, null);
    }

    /**
     * Runs under REQUIRED_LOCK, like the remote start. With ids, the targets are those entries
     * plus everything they depend on, found through the index; without ids, every loaded entry is
     * a target. Entries that are unlisted, hidden or removed by the user are dropped even when a
     * dependency chain named them.
     */
    public static DlcServerRequiredStatus startRequiredDownload(Path dlcRoot, List<String> ids, String lang) {
        synchronized (REQUIRED_LOCK) {
            if (requiredSession != null && requiredSession.running.get()) {
                return requiredSession.toStatus(lang);
            }
            // Clears the class-wide flag so that a cancel from an earlier run does not abort this
            // one at its first checkRequiredCanceled.
            requiredCancelRequested = false;
            List<DlcRequiredEntry> entries = loadAllRequiredEntries(dlcRoot);
            Map<String, DlcRequiredEntry> index = buildRequiredIndex(entries);
            List<DlcRequiredEntry> targets = entries;
            if (ids != null && !ids.isEmpty()) {
                targets = collectRequiredDependencies(ids, index);
            }
            List<RequiredItemState> items = new ArrayList<>();
            for (DlcRequiredEntry entry : targets) {
                if (entry == null || !entry.isInList() || entry.isHidden() || entry.isUserRemoved()) {
                    continue;
                }
                String id = safeId(entry);
                String name = resolveRequiredDisplayName(entry, lang);
                items.add(new RequiredItemState(entry, id, name));
            }
            requiredSession = new RequiredDownloadSession(items);
            requiredSession.start(dlcRoot);
            return requiredSession.toStatus(lang);
        }
    }

    /**
     * Returns false when no session is running. Otherwise it sets both the class-wide flag and the
     * session flag. The class-wide flag stays set until the next startRequiredDownload, or a
     * downloadAndApplyRequired call made while no session runs, clears it.
     */
    public static boolean cancelRequiredDownload() {
        synchronized (REQUIRED_LOCK) {
            if (requiredSession == null || !requiredSession.running.get()) {
                return false;
            }
            requiredCancelRequested = true;
            requiredSession.requestCancel();
            return true;
        }
    }

    public static DlcServerRequiredStatus getRequiredDownloadStatus() {
        return getRequiredDownloadStatus(null);
    }

    /**
     * When no session has ever started, a finished, successful and empty status is returned, so
     * pollers need no null handling.
     */
    public static DlcServerRequiredStatus getRequiredDownloadStatus(String lang) {
        synchronized (REQUIRED_LOCK) {
            if (requiredSession == null) {
                DlcServerRequiredStatus status = new DlcServerRequiredStatus();
                status.running = false;
                status.finished = true;
                status.success = true;
                status.totalCount = 0;
                status.completedCount = 0;
                return status;
            }
            return requiredSession.toStatus(lang);
        }
    }

    public static DlcServerRemoteStatus getRemoteDownloadStatus() {
        return getRemoteDownloadStatus(null);
    }

    public static DlcServerRemoteStatus getRemoteDownloadStatus(String lang) {
        synchronized (REMOTE_LOCK) {
            if (remoteSession == null) {
                DlcServerRemoteStatus status = new DlcServerRemoteStatus();
                status.running = false;
                status.finished = true;
                status.success = true;
                status.totalCount = 0;
                status.completedCount = 0;
                return status;
            }
            return remoteSession.toStatus(lang);
        }
    }

    /**
     * Walks every loaded remote entry and its dependency tree, visiting each selection key once,
     * and returns those whose install file is absent.
     */
    public static List<DlcRemoteEntry> collectMissingRemote(Path dlcRoot) {
        List<DlcRemoteEntry> missing = new ArrayList<>();
        if (dlcRoot == null) {
            return missing;
        }
        List<DlcRemoteEntry> entries = DlcRemoteLoader.load(dlcRoot);
        Set<String> seen = new HashSet<>();
        for (DlcRemoteEntry entry : entries) {
            addMissingRemote(entry, missing, seen, false);
        }
        return missing;
    }

    /**
     * seen is filled before the missing test, so an entry that is already installed still blocks
     * repeat visits, and dependency cycles end. A dependant comes before its dependencies in the
     * list; for example, A depending on B gives [A, B] when both are absent. Entries whose key
     * falls back to "unknown" collapse into one visit.
     */
    private static void addMissingRemote(DlcRemoteEntry entry,
                                         List<DlcRemoteEntry> missing,
                                         Set<String> seen,
                                         boolean forceInclude) {
        if (entry == null) {
            return;
        }
        String key = selectionKey(entry);
        if (!seen.add(key)) {
            return;
        }
        // Dependencies are passed with forceInclude true, so they are fetched even when they are
        // not listed and not hidden.
        if (isRemoteMissing(entry, forceInclude)) {
            missing.add(entry);
        }
        List<DlcRemoteEntry> deps = entry.getRemoteDependencies();
        if (deps == null || deps.isEmpty()) {
            return;
        }
        for (DlcRemoteEntry dep : deps) {
            addMissingRemote(dep, missing, seen, true);
        }
    }

    /**
     * Without forceInclude, an entry must be listed or hidden to count. It is missing when it has
     * no target path or nothing exists at that path.
     */
    private static boolean isRemoteMissing(DlcRemoteEntry entry, boolean forceInclude) {
        if (entry == null) {
            return false;
        }
        if (!forceInclude && (!entry.isInList() && !entry.isHidden())) {
            return false;
        }
        Path target = entry.getTargetPath();
        return target == null || !Files.exists(target);
    }

    /**
     * The key falls back from the identifier to the config file's name, then to the file-name
     * hint, then to "unknown". It is used for de-duplication and to match keys sent by the caller.
     */
    private static String selectionKey(DlcRemoteEntry entry) {
        if (entry == null) {
            return "unknown";
        }
        String key = entry.getDlcIdentifier();
        if (key == null || key.isBlank()) {
            Path configPath = entry.getConfigPath();
            if (configPath != null && configPath.getFileName() != null) {
                key = configPath.getFileName().toString();
            }
        }
        if (key == null || key.isBlank()) {
            key = entry.getFileNameHint();
        }
        return key == null || key.isBlank() ? "unknown" : key;
    }

    private static String resolveDisplayName(DlcRemoteEntry entry) {
        return resolveDisplayName(entry, null);
    }

    /**
     * Tries the requested language, then en_us, then any remaining value. resolveDisplayNames
     * returns a HashMap, so that last choice follows hash order, not file order. When every step
     * is blank, the selection key is used.
     */
    private static String resolveDisplayName(DlcRemoteEntry entry, String langOverride) {
        if (entry == null) {
            return "";
        }
        String fallback = selectionKey(entry);
        Map<String, String> displayNames = resolveDisplayNames(entry, fallback);
        if (displayNames != null && !displayNames.isEmpty()) {
            String lang = normalizeLang(langOverride);
            String name = displayNames.get(lang);
            if (name == null || name.isBlank()) {
                name = displayNames.get("en_us");
            }
            if (name == null || name.isBlank()) {
                name = displayNames.values().stream().findFirst().orElse(fallback);
            }
            return name == null ? "" : name;
        }
        return fallback == null ? "" : fallback;
    }

    /**
     * The fallback chain is base name, then identifier, then the literal "required". Language
     * selection matches the remote version, and the last-resort name follows the iteration order
     * of the entry's own map.
     */
    private static String resolveRequiredDisplayName(DlcRequiredEntry entry, String langOverride) {
        if (entry == null) {
            return "";
        }
        String fallback = entry.getBaseName();
        if (fallback == null || fallback.isBlank()) {
            fallback = entry.getIdentifier();
        }
        if (fallback == null || fallback.isBlank()) {
            fallback = "required";
        }
        Map<String, String> displayNames = entry.getDisplayNames();
        if (displayNames != null && !displayNames.isEmpty()) {
            String lang = normalizeLang(langOverride);
            String name = displayNames.get(lang);
            if (name == null || name.isBlank()) {
                name = displayNames.get("en_us");
            }
            if (name == null || name.isBlank()) {
                name = displayNames.values().stream().findFirst().orElse(fallback);
            }
            return name == null ? "" : name;
        }
        return fallback;
    }

    /**
     * A blank override means the runtime's current language. The key is normalised so it matches
     * the normalised keys read from configs.
     */
    private static String normalizeLang(String langOverride) {
        String lang = langOverride;
        if (lang == null || lang.isBlank()) {
            lang = CrossPlatformRuntime.languageCode();
        }
        return JsonCaseUtil.normalizeLangKey(lang);
    }

    /**
     * Uses loadRequiredEntries without dependency expansion. Unlike collectRequiredItems, hidden
     * entries are kept. An entry is missing when it has no real file (absent or .part) or when
     * some target still lacks its copy.
     */
    public static List<DlcRequiredEntry> collectMissingRequired(Path dlcRoot) {
        List<DlcRequiredEntry> missing = new ArrayList<>();
        if (dlcRoot == null) {
            return missing;
        }
        List<DlcRequiredEntry> entries = loadRequiredEntries(dlcRoot);
        for (DlcRequiredEntry entry : entries) {
            if (entry == null || !entry.isInList()) {
                continue;
            }
            if (entry.isUserRemoved()) {
                continue;
            }
            String fileName = resolveExistingFileName(entry);
            entry.setResolvedFileName(fileName);
            boolean hasFile = fileName != null && entry.resolveRequiredPath(fileName) != null
                    && Files.exists(entry.resolveRequiredPath(fileName)) && !isTempFileName(fileName);
            if (hasFile && !entryNeedsApply(entry)) {
                continue;
            }
            missing.add(entry);
        }
        return missing;
    }

    /**
     * True when the loader, or the fallback scan of the required folder, yields any entry; the
     * listed, hidden and removed flags are not consulted.
     */
    public static boolean hasRequiredEntries(Path dlcRoot) {
        if (dlcRoot == null) {
            return false;
        }
        return !loadRequiredEntries(dlcRoot).isEmpty();
    }

    /**
     * Downloads missing remote entries one after another on the calling thread. It stops at the
     * first failure, so later entries stay untouched and success is false. An empty list counts as
     * success.
     */
    public static DownloadResult downloadMissingRemote(Path dlcRoot) {
        DownloadResult result = new DownloadResult();
        List<DlcRemoteEntry> missing = collectMissingRemote(dlcRoot);
        if (missing.isEmpty()) {
            result.success = true;
            return result;
        }
        for (DlcRemoteEntry entry : missing) {
            try {
                String fileName = downloadRemoteEntry(entry);
                if (fileName != null) {
                    result.downloadedCount++;
                    // The config's file_name and the info file are updated right after each
                    // success, so a later failure in the loop does not lose this entry's record.
                    updateRemoteFileNameKey(entry, fileName);
                    writeInfoFile(dlcRoot, entry, fileName);
                }
            } catch (Exception ex) {
                result.success = false;
                result.error = ex.getMessage();
                consoleWarn("[dlc-manager] server remote download failed: " + ex.getMessage());
                return result;
            }
        }
        result.success = true;
        return result;
    }

    /**
     * Blocking counterpart of the required session. It uses the loader only, with no fallback scan
     * and no dependency expansion, and hidden entries are included. Every entry without a real
     * file is downloaded first. The first failure returns before anything is applied. Only after
     * all downloads does applyRequired copy files into the targets.
     */
    public static DownloadResult downloadAndApplyRequired(Path dlcRoot) {
        DownloadResult result = new DownloadResult();
        if (dlcRoot == null) {
            result.success = true;
            return result;
        }
        try {
            // A failure to create the root is ignored; the loader then decides whether anything
            // can be read.
            Files.createDirectories(dlcRoot);
        } catch (IOException ignored) {
        }
        List<DlcRequiredEntry> entries = DlcRequiredLoader.load(dlcRoot);
        if (entries == null || entries.isEmpty()) {
            result.success = true;
            return result;
        }
        // The reset happens only when no session runs, so a cancel aimed at a running session is
        // not wiped out by this call.
        synchronized (REQUIRED_LOCK) {
            if (requiredSession == null || !requiredSession.running.get()) {
                requiredCancelRequested = false;
            }
        }
        for (DlcRequiredEntry entry : entries) {
            if (entry == null || !entry.isInList() || entry.isUserRemoved()) {
                continue;
            }
            String fileName = resolveExistingFileName(entry);
            if (fileName == null || fileName.isBlank() || isTempFileName(fileName)) {
                try {
                    String id = safeId(entry);
                    String name = entry.resolveDisplayName();
                    consoleInfo("[dlc-manager] server required download start: " + name + " (" + id + ")");
                    // Single-element arrays let the progress lambda keep its throttle state
                    // between calls.
                    long[] lastLogAt = new long[]{0L};
                    int[] lastPercent = new int[]{-1};
                    fileName = downloadRequiredEntryWithProgress(entry, (downloaded, total) -> {
                        if (total <= 0) {
                            return;
                        }
                        int percent = (int) Math.min(100L, (downloaded * 100L) / Math.max(1L, total));
                        long now = System.currentTimeMillis();
                        if (percent < 0) {
                            return;
                        }
                        // Skipped unless the percentage has advanced ten points or five seconds
                        // have passed. The first report passes because the last log time starts at
                        // 0.
                        if (percent - lastPercent[0] < 10 && now - lastLogAt[0] < 5000L) {
                            return;
                        }
                        lastPercent[0] = percent;
                        lastLogAt[0] = now;
                        String label = entry.getRequiredFileName();
                        if (label == null || label.isBlank()) {
                            label = id;
                        }
                        consoleInfo("[dlc-manager] server required downloading: " + name + " (" + label + ") " + percent + "%");
                    });
                    // A blank name is not counted, and the entry keeps no resolved name, so
                    // applyRequired skips it later.
                    if (fileName != null && !fileName.isBlank()) {
                        entry.setResolvedFileName(fileName);
                        result.downloadedCount++;
                        updateRequiredFileNameKey(entry, fileName);
                        consoleInfo("[dlc-manager] server required download done: " + name + " (" + id + ")");
                    }
                } catch (Exception ex) {
                    result.success = false;
                    result.error = ex.getMessage();
                    consoleWarn("[dlc-manager] server required download failed: " + ex.getMessage());
                    return result;
                }
            } else {
                // Records the existing file so that applyRequired can find its source.
                entry.setResolvedFileName(fileName);
            }
        }
        int applied = applyRequired(entries);
        result.appliedCount = applied;
        result.success = true;
        return result;
    }

    /**
     * Deletes the applied copies of each named entry and writes UserRemoved into its config. The
     * downloaded file in the required folder is left in place. Ids are matched through
     * buildRequiredIndex, and unknown or blank ids are skipped. The count includes every matched
     * entry, even one with no copy to delete.
     */
    public static int uninstallRequired(Path dlcRoot, List<String> ids) {
        if (dlcRoot == null || ids == null || ids.isEmpty()) {
            return 0;
        }
        List<DlcRequiredEntry> entries = loadAllRequiredEntries(dlcRoot);
        Map<String, DlcRequiredEntry> index = buildRequiredIndex(entries);
        int removed = 0;
        for (String id : ids) {
            if (id == null || id.isBlank()) {
                continue;
            }
            DlcRequiredEntry entry = index.get(id);
            if (entry == null) {
                continue;
            }
            removeEntryFiles(entry);
            updateRequiredUserRemoved(entry, true);
            removed++;
        }
        return removed;
    }

    /**
     * Copies each named entry's file into targets that lack it. An entry counts, and has
     * UserRemoved cleared, only when at least one new copy was made. An entry whose targets
     * already hold the file therefore returns 0 for that id.
     */
    public static int applyRequiredByIds(Path dlcRoot, List<String> ids) {
        if (dlcRoot == null || ids == null || ids.isEmpty()) {
            return 0;
        }
        List<DlcRequiredEntry> entries = loadAllRequiredEntries(dlcRoot);
        Map<String, DlcRequiredEntry> index = buildRequiredIndex(entries);
        int applied = 0;
        for (String id : ids) {
            if (id == null || id.isBlank()) {
                continue;
            }
            DlcRequiredEntry entry = index.get(id);
            if (entry == null) {
                continue;
            }
            String fileName = resolveExistingFileName(entry);
            if (fileName != null) {
                entry.setResolvedFileName(fileName);
            }
            if (applyRequiredEntry(entry)) {
                updateRequiredUserRemoved(entry, false);
                applied++;
            }
        }
        return applied;
    }

    /**
     * The id falls back from the identifier to the entry's display name, then to "required". It is
     * used in logs, error strings, status ids and the index.
     */
    private static String safeId(DlcRequiredEntry entry) {
        if (entry == null) {
            return "unknown";
        }
        String id = entry.getIdentifier();
        if (id == null || id.isBlank()) {
            id = entry.resolveDisplayName();
        }
        if (id == null || id.isBlank()) {
            id = "required";
        }
        return id;
    }

    /**
     * Counts individual copies, so one entry with three targets that lack the file adds 3. Targets
     * that already hold a file are never overwritten. An I/O error skips that target only.
     */
    private static int applyRequired(List<DlcRequiredEntry> entries) {
        int applied = 0;
        if (entries == null || entries.isEmpty()) {
            return applied;
        }
        for (DlcRequiredEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            String fileName = entry.getResolvedFileName();
            if (fileName == null || fileName.isBlank()) {
                continue;
            }
            Path source = entry.resolveRequiredPath(fileName);
            if (source == null || !Files.exists(source)) {
                continue;
            }
            for (Path targetDir : entry.resolveAppliedTargets()) {
                Path target = resolveTargetPath(targetDir, fileName);
                if (target == null) {
                    continue;
                }
                try {
                    Files.createDirectories(target.getParent());
                    if (Files.exists(target)) {
                        continue;
                    }
                    // The existence check runs first, so REPLACE_EXISTING only matters if the file
                    // appears between the check and the copy.
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                    applied++;
                } catch (IOException ignored) {
                }
            }
        }
        return applied;
    }

    /**
     * Same copy rule as applyRequired for one entry. It returns true when at least one new copy
     * was made, not when every target ends up filled.
     */
    private static boolean applyRequiredEntry(DlcRequiredEntry entry) {
        if (entry == null) {
            return false;
        }
        String fileName = entry.getResolvedFileName();
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        Path source = entry.resolveRequiredPath(fileName);
        if (source == null || !Files.exists(source)) {
            return false;
        }
        boolean applied = false;
        for (Path targetDir : entry.resolveAppliedTargets()) {
            Path target = resolveTargetPath(targetDir, fileName);
            if (target == null) {
                continue;
            }
            try {
                Files.createDirectories(target.getParent());
                if (Files.exists(target)) {
                    continue;
                }
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                applied = true;
            } catch (IOException ignored) {
            }
        }
        return applied;
    }

    /**
     * Returns true when there is no usable file name, when the name is a .part file (the resolved
     * name is then cleared), or when any target lacks the file. A missing resolved name is first
     * guessed from the direct URL and stored on the entry. An entry with no applied targets never
     * needs applying.
     */
    private static boolean entryNeedsApply(DlcRequiredEntry entry) {
        if (entry == null) {
            return false;
        }
        String fileName = normalizeFileName(entry.getResolvedFileName());
        if (fileName == null || fileName.isBlank()) {
            fileName = normalizeFileName(guessFileName(entry));
            entry.setResolvedFileName(fileName);
        }
        if (isTempFileName(fileName)) {
            entry.setResolvedFileName(null);
            return true;
        }
        if (fileName == null) {
            return true;
        }
        // A target whose own name ends in .jar or .zip is the file itself, so only that path is
        // checked, whatever the file name.
        for (Path target : entry.resolveAppliedTargets()) {
            Path targetFile = resolveTargetPath(target, fileName);
            if (targetFile != null && !Files.exists(targetFile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first expansion: dependencies that are not yet indexed and carry a listed entry are
     * appended, each under the dependency's identifier, which is also written onto that entry. The
     * loaded entries are indexed first, so a dependency that names one of them adds nothing, and
     * each new id is added once.
     */
    private static List<DlcRequiredEntry> loadAllRequiredEntries(Path dlcRoot) {
        List<DlcRequiredEntry> entries = new ArrayList<>(loadRequiredEntries(dlcRoot));
        Map<String, DlcRequiredEntry> index = buildRequiredIndex(entries);
        ArrayDeque<DlcRequiredEntry> queue = new ArrayDeque<>(entries);
        while (!queue.isEmpty()) {
            DlcRequiredEntry entry = queue.poll();
            if (entry == null) {
                continue;
            }
            for (DlcRequiredDependency dep : entry.getDependencies()) {
                if (dep == null) {
                    continue;
                }
                String id = dep.getIdentifier();
                if (id == null || id.isBlank() || index.containsKey(id)) {
                    continue;
                }
                DlcRequiredEntry depEntry = dep.getEntry();
                if (depEntry != null && depEntry.isInList()) {
                    depEntry.setIdentifier(id);
                    index.put(id, depEntry);
                    entries.add(depEntry);
                    queue.add(depEntry);
                }
            }
        }
        return entries;
    }

    /**
     * Entries are keyed by identifier and by safeId, with putIfAbsent, so the first entry wins a
     * clash. safeId returns the identifier when one is set, so the second put then adds nothing.
     * Entries without an identifier are keyed by display name or by "required".
     */
    private static Map<String, DlcRequiredEntry> buildRequiredIndex(List<DlcRequiredEntry> entries) {
        Map<String, DlcRequiredEntry> map = new HashMap<>();
        if (entries == null) {
            return map;
        }
        for (DlcRequiredEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                String safe = safeId(entry);
                if (safe != null && !safe.isBlank()) {
                    map.putIfAbsent(safe, entry);
                }
                continue;
            }
            map.putIfAbsent(id, entry);
            String safe = safeId(entry);
            if (safe != null && !safe.isBlank()) {
                map.putIfAbsent(safe, entry);
            }
        }
        return map;
    }

    /**
     * Breadth-first from the requested ids. seen stops cycles and duplicates, and unknown ids are
     * skipped without following anything. For example, ids [A] with A depending on B and B on C
     * gives [A, B, C].
     */
    private static List<DlcRequiredEntry> collectRequiredDependencies(List<String> ids, Map<String, DlcRequiredEntry> index) {
        List<DlcRequiredEntry> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        ArrayDeque<String> queue = new ArrayDeque<>(ids);
        Set<String> seen = new HashSet<>();
        while (!queue.isEmpty()) {
            String id = queue.poll();
            if (id == null || id.isBlank() || !seen.add(id)) {
                continue;
            }
            DlcRequiredEntry entry = index.get(id);
            if (entry == null) {
                continue;
            }
            result.add(entry);
            for (DlcRequiredDependency dep : entry.getDependencies()) {
                String depId = dep == null ? null : dep.getIdentifier();
                if (depId == null || depId.isBlank()) {
                    continue;
                }
                queue.add(depId);
            }
        }
        return result;
    }

    /**
     * A target ending in .jar or .zip is deleted as the file itself. For a directory target, the
     * file name found by resolveAppliedFileName is deleted inside it. With no file name found,
     * those directory targets are skipped.
     */
    private static void removeEntryFiles(DlcRequiredEntry entry) {
        if (entry == null) {
            return;
        }
        List<Path> targets = entry.resolveAppliedTargets();
        if (targets.isEmpty()) {
            return;
        }
        String fileName = resolveAppliedFileName(entry, targets);
        for (Path target : targets) {
            if (target == null) {
                continue;
            }
            String name = target.getFileName() == null ? "" : target.getFileName().toString();
            Path targetFile = name.endsWith(".jar") || name.endsWith(".zip") ? target : resolveTargetPath(target, fileName);
            if (targetFile == null) {
                continue;
            }
            try {
                Files.deleteIfExists(targetFile);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Tries the resolved name first, then the name of a target that is itself a .jar or .zip path.
     * Last, it scans the target directories for base.* and takes the first match that is not
     * JSON-like. That match follows the directory listing order.
     */
    private static String resolveAppliedFileName(DlcRequiredEntry entry, List<Path> targets) {
        if (entry == null) {
            return null;
        }
        String fileName = entry.getResolvedFileName();
        if (fileName != null && !fileName.isBlank()) {
            return fileName;
        }
        if (targets != null) {
            for (Path target : targets) {
                if (target == null) {
                    continue;
                }
                String name = target.getFileName() == null ? "" : target.getFileName().toString();
                if (name.endsWith(".jar") || name.endsWith(".zip")) {
                    return name;
                }
            }
        }
        String base = entry.getBaseName();
        if (base == null || base.isBlank()) {
            return null;
        }
        if (targets == null) {
            return null;
        }
        for (Path target : targets) {
            if (target == null || !Files.isDirectory(target)) {
                continue;
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(target, base + ".*")) {
                for (Path path : stream) {
                    String name = path.getFileName() == null ? "" : path.getFileName().toString();
                    if (Json5Util.isJsonLikeName(name)) {
                        continue;
                    }
                    return name;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * The loader is tried first. When it yields nothing, the required folder is scanned for
     * JSON-like configs, skipping those marked as legacy and the notice file. Each config is
     * migrated, then loaded on its own. An I/O error during the scan returns whatever was gathered
     * so far.
     */
    private static List<DlcRequiredEntry> loadRequiredEntries(Path dlcRoot) {
        List<DlcRequiredEntry> entries = DlcRequiredLoader.load(dlcRoot);
        if (entries != null && !entries.isEmpty()) {
            return entries;
        }
        List<DlcRequiredEntry> fallback = new ArrayList<>();
        if (dlcRoot == null) {
            return fallback;
        }
        Path requiredDir = dlcRoot.resolve("required");
        if (!Files.isDirectory(requiredDir)) {
            return fallback;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(requiredDir)) {
            for (Path path : stream) {
                if (path.getFileName() == null) {
                    continue;
                }
                String fileName = path.getFileName().toString();
                if (!Json5Util.isJsonLikeName(fileName) || Json5Util.shouldSkipLegacy(path)) {
                    continue;
                }
                if (isNoticeConfig(fileName)) {
                    continue;
                }
                Path migrated = Json5Util.migrateLegacy(path, PRETTY_GSON);
                DlcRequiredEntry entry = DlcRequiredLoader.loadSingle(migrated, dlcRoot);
                if (entry != null) {
                    fallback.add(entry);
                }
            }
        } catch (IOException ignored) {
            return fallback;
        }
        return fallback;
    }

    /**
     * Trims surrounding whitespace; a null or all-blank name becomes null, so callers test for
     * null only.
     */
    private static String normalizeFileName(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed;
    }

    /**
     * Only the direct URL's last path segment is used, and only when it looks like a file name.
     */
    private static String guessFileName(DlcRequiredEntry entry) {
        if (entry == null) {
            return null;
        }
        String directUrl = entry.getDirectUrl();
        if (directUrl != null && !directUrl.isBlank()) {
            String name = DlcDownloadUtil.extractFileNameFromUrl(directUrl);
            if (DlcDownloadUtil.isLikelyFileName(name)) {
                return name;
            }
        }
        return null;
    }

    /**
     * For example, targetDir mods with a.jar gives mods/a.jar, while targetDir mods/b.jar gives
     * mods/b.jar, whatever file name is passed. A blank file name still gives null, even for a
     * file target.
     */
    private static Path resolveTargetPath(Path targetDir, String fileName) {
        if (targetDir == null || fileName == null || fileName.isBlank()) {
            return null;
        }
        String name = targetDir.getFileName() == null ? "" : targetDir.getFileName().toString();
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return targetDir.normalize();
        }
        return targetDir.resolve(fileName).normalize();
    }

    /**
     * The recorded name is kept only when it is not JSON-like, not .part, exists in the required
     * folder and is not the entry's own config. Otherwise the required folder is scanned for
     * base.*, skipping the config and .part files, and the first match in listing order is
     * returned. An I/O error, such as a missing folder, gives null.
     */
    private static String resolveExistingFileName(DlcRequiredEntry entry) {
        if (entry == null) {
            return null;
        }
        String fileName = entry.getResolvedFileName();
        if (isConfigFileName(fileName) || isTempFileName(fileName)) {
            fileName = null;
        }
        if (fileName != null && !fileName.isBlank()) {
            Path target = entry.resolveRequiredPath(fileName);
            if (target != null && Files.exists(target) && !isConfigFile(entry, target)) {
                return fileName;
            }
            fileName = null;
        }
        String base = entry.getBaseName();
        // Without a required folder or base name there is nothing to scan, and the
        // already-rejected name is returned as it stands.
        if (entry.getRequiredDir() == null || base == null || base.isBlank()) {
            return fileName;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(entry.getRequiredDir(), base + ".*")) {
            for (Path path : stream) {
                if (isConfigFile(entry, path)) {
                    continue;
                }
                String name = path.getFileName() == null ? "" : path.getFileName().toString();
                if (isTempFileName(name)) {
                    continue;
                }
                return name;
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    private static boolean isConfigFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        return Json5Util.isJsonLikeName(fileName);
    }

    /**
     * A .part suffix marks a transfer in progress; such a name is never treated as an installed
     * file.
     */
    private static boolean isTempFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        return fileName.endsWith(".part");
    }

    /**
     * Compares the actual files rather than path strings, so different spellings of the same path
     * still match. Any I/O error, including a missing file, means not the config.
     */
    private static boolean isConfigFile(DlcRequiredEntry entry, Path file) {
        if (entry == null || file == null) {
            return false;
        }
        Path config = entry.getConfigPath();
        if (config == null) {
            return false;
        }
        try {
            return Files.isSameFile(config, file);
        } catch (IOException ignored) {
            return false;
        }
    }

    private static String downloadRequiredEntry(DlcRequiredEntry entry) throws IOException, InterruptedException {
        return downloadRequiredEntryWithProgress(entry, null);
    }

    /**
     * Cancellation is checked before the candidates are built and before each attempt. Each
     * candidate gets up to getMaxRetryCount attempts; an IOException retries, then moves on to the
     * next candidate, and the last error is rethrown at the end. With no candidates, or a retry
     * count below one, the call ends with "missing download url".
     */
    private static String downloadRequiredEntryWithProgress(DlcRequiredEntry entry, ProgressListener listener) throws IOException, InterruptedException {
        if (entry == null) {
            return null;
        }
        checkRequiredCanceled();
        List<DownloadCandidate> candidates = buildRequiredCandidates(entry);
        IOException lastError = null;
        for (DownloadCandidate candidate : candidates) {
            for (int attempt = 1; attempt <= DlcPathConfig.getMaxRetryCount(); attempt++) {
                try {
                    checkRequiredCanceled();
                    // The name comes from the service's metadata, then the configured required
                    // name. When neither looks like a file name, the URL's suggestion is used.
                    // finalizeFileName then sanitises it or falls back further.
                    String fileName = candidate.fileNameOverride;
                    if (fileName == null || fileName.isBlank()) {
                        fileName = entry.getRequiredFileName();
                    }
                    if (!DlcDownloadUtil.isLikelyFileName(fileName)) {
                        try {
                            String suggested = DlcDownloadService.suggestFileName(candidate.url);
                            if (suggested != null && !suggested.isBlank()) {
                                fileName = suggested;
                            }
                        } catch (IOException ignored) {
                        }
                    }
                    fileName = finalizeFileName(fileName, entry, candidate.url);
                    Path target = entry.resolveRequiredPath(fileName);
                    if (target == null) {
                        throw new IOException("invalid target path");
                    }
                    Files.createDirectories(target.getParent());
                    // An existing file is returned as it is, without downloading it again or
                    // checking its hash.
                    if (Files.exists(target)) {
                        return fileName;
                    }
                    Path downloaded = DlcDownloadService.download(
                            candidate.url,
                            target.getParent(),
                            fileName,
                            (downloadedBytes, totalBytes) -> {
                                if (listener != null) {
                                    listener.onProgress(downloadedBytes, totalBytes);
                                }
                            },
                            () -> requiredCancelRequested || isRequiredCanceled()
                    );
                    // A cancel that arrives just as the transfer ends still throws here, before
                    // the file is verified or reported.
                    checkRequiredCanceled();
                    verifyDownloadedFile(downloaded, candidate);
                    return downloaded.getFileName() == null ? fileName : downloaded.getFileName().toString();
                } catch (DlcDownloadService.DownloadCanceledException ex) {
                    throw new DownloadCanceledException("canceled");
                } catch (DownloadCanceledException ex) {
                    throw ex;
                } catch (IOException ex) {
                    lastError = ex;
                    if (attempt >= DlcPathConfig.getMaxRetryCount()) {
                        break;
                    }
                }
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        throw new IOException("missing download url");
    }

    /**
     * Metadata lookups that fail are treated as absent; an interrupt restores the thread's flag.
     * Hashes prefer SHA-1 over MD5 for CurseForge and SHA-1 over SHA-512 for Modrinth. Direct URLs
     * have no hash or size. Candidates follow the entry's priority list, and source names other
     * than the three known ones add nothing.
     */
    private static List<DownloadCandidate> buildRequiredCandidates(DlcRequiredEntry entry) throws IOException, InterruptedException {
        List<DownloadCandidate> candidates = new ArrayList<>();
        if (entry == null) {
            return candidates;
        }
        ModrinthClient.ModrinthVersion version = null;
        String versionId = entry.getModrinthVersionId();
        if (versionId != null && !versionId.isBlank()) {
            try {
                version = ModrinthClient.fetchVersionByIdOrVersion(
                        entry.getModrinthProjectId(),
                        versionId,
                        CrossPlatformRuntime.mcVersion(),
                        CrossPlatformRuntime.loaderName()
                );
            } catch (InterruptedException ex) {
                // Restoring the interrupt lets later blocking calls on this thread see it, while
                // this lookup simply yields no version.
                Thread.currentThread().interrupt();
            } catch (IOException ignored) {
            }
        }
        CurseForgeClient.CurseForgeFile curseFile = null;
        String curseFileId = entry.getCurseforgeFileId();
        if (curseFileId != null && !curseFileId.isBlank()) {
            try {
                curseFile = CurseForgeClient.fetchFileByIdOrVersion(
                        entry.getCurseforgeProjectId(),
                        curseFileId,
                        CrossPlatformRuntime.mcVersion(),
                        CrossPlatformRuntime.loaderName()
                );
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (IOException ignored) {
            }
        }
        List<String> directUrls = new ArrayList<>(entry.getDirectUrls());
        if (directUrls.isEmpty() && entry.getDirectUrl() != null && !entry.getDirectUrl().isBlank()) {
            directUrls.add(entry.getDirectUrl());
        }
        String curseHashType = null;
        String curseHashValue = null;
        long curseSize = -1L;
        if (curseFile != null) {
            if (curseFile.sha1 != null && !curseFile.sha1.isBlank()) {
                curseHashType = "sha1";
                curseHashValue = curseFile.sha1;
            } else if (curseFile.md5 != null && !curseFile.md5.isBlank()) {
                curseHashType = "md5";
                curseHashValue = curseFile.md5;
            }
            curseSize = curseFile.size;
        }
        String modrinthHashType = null;
        String modrinthHashValue = null;
        long modrinthSize = -1L;
        if (version != null) {
            if (version.sha1 != null && !version.sha1.isBlank()) {
                modrinthHashType = "sha1";
                modrinthHashValue = version.sha1;
            } else if (version.sha512 != null && !version.sha512.isBlank()) {
                modrinthHashType = "sha512";
                modrinthHashValue = version.sha512;
            }
            modrinthSize = version.size;
        }
        // For example, the order [modrinth, directurl] with a found version and two URLs gives
        // [version.url, url1, url2].
        List<String> order = entry.getDownloadPriorityList();
        for (String source : order) {
            if ("directurl".equals(source)) {
                for (String url : directUrls) {
                    candidates.add(new DownloadCandidate(url, true, null, null, null, -1L));
                }
            } else if ("curseforge".equals(source)) {
                if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                    candidates.add(new DownloadCandidate(curseFile.url, false, curseFile.fileName, curseHashType, curseHashValue, curseSize));
                }
            } else if ("modrinth".equals(source)) {
                if (version != null && version.url != null && !version.url.isBlank()) {
                    candidates.add(new DownloadCandidate(version.url, false, version.fileName, modrinthHashType, modrinthHashValue, modrinthSize));
                }
            }
        }
        return candidates;
    }

    private static String downloadRemoteEntry(DlcRemoteEntry entry) throws IOException, InterruptedException {
        return downloadRemoteEntryWithProgress(entry, null, null);
    }

    /**
     * Same retry and candidate loop as the required download, with no cancellation. The file is
     * placed at the entry's install path, and the actual file name is written back to the entry's
     * hint.
     */
    private static String downloadRemoteEntryWithProgress(DlcRemoteEntry entry, RemoteItemState state, ProgressListener listener) throws IOException, InterruptedException {
        if (entry == null) {
            return null;
        }
        List<DownloadCandidate> candidates = buildRemoteCandidates(entry);
        IOException lastError = null;
        for (DownloadCandidate candidate : candidates) {
            for (int attempt = 1; attempt <= DlcPathConfig.getMaxRetryCount(); attempt++) {
                try {
                    String fileName = candidate.fileNameOverride;
                    // Counts as explicit only when the entry says so and the candidate carries its
                    // own name. Direct candidates carry none, so for them the name is never
                    // explicit.
                    boolean fileNameExplicit = entry.isFileNameExplicit() && fileName != null && !fileName.isBlank();
                    if (fileName == null || fileName.isBlank()) {
                        fileName = entry.getFileNameHint();
                    }
                    String suggestedName = null;
                    try {
                        // Consulted on every attempt; an IOException only means there is no
                        // suggestion.
                        suggestedName = DlcDownloadService.suggestFileName(candidate.url);
                    } catch (IOException ignored) {
                    }
                    // For direct URLs the URL's suggestion beats the hint. For service candidates
                    // the suggestion is used only when the current name does not look like a file
                    // name.
                    if (!fileNameExplicit) {
                        if (candidate.direct && suggestedName != null && !suggestedName.isBlank()) {
                            fileName = suggestedName;
                        } else if (!DlcDownloadUtil.isLikelyFileName(fileName) && suggestedName != null && !suggestedName.isBlank()) {
                            fileName = suggestedName;
                        }
                    }
                    fileName = finalizeFileName(fileName, entry, candidate.url);
                    Path target = entry.resolveTargetPath(fileName);
                    if (target == null) {
                        throw new IOException("invalid target path");
                    }
                    Files.createDirectories(target.getParent());
                    if (Files.exists(target)) {
                        return fileName;
                    }
                    Path downloaded = DlcDownloadService.download(
                            candidate.url,
                            target.getParent(),
                            fileName,
                            (downloadedBytes, totalBytes) -> {
                                if (listener != null) {
                                    listener.onProgress(downloadedBytes, totalBytes);
                                }
                            },
                            null
                    );
                    verifyDownloadedFile(downloaded, candidate);
                    String actualName = downloaded.getFileName() == null ? fileName : downloaded.getFileName().toString();
                    // Updating the hint lets later fallbacks and the config rewrite see the name
                    // actually saved.
                    entry.setFileNameHint(actualName);
                    return actualName;
                } catch (IOException ex) {
                    lastError = ex;
                    if (attempt >= DlcPathConfig.getMaxRetryCount()) {
                        break;
                    }
                }
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        throw new IOException("missing download url");
    }

    /**
     * Built like the required candidates, except that blank direct URLs are dropped before they
     * become candidates.
     */
    private static List<DownloadCandidate> buildRemoteCandidates(DlcRemoteEntry entry) throws IOException, InterruptedException {
        List<DownloadCandidate> candidates = new ArrayList<>();
        if (entry == null) {
            return candidates;
        }
        ModrinthClient.ModrinthVersion version = null;
        String versionId = entry.getModrinthVersionId();
        if (versionId != null && !versionId.isBlank()) {
            try {
                version = ModrinthClient.fetchVersionByIdOrVersion(
                        entry.getModrinthProjectId(),
                        versionId,
                        CrossPlatformRuntime.mcVersion(),
                        CrossPlatformRuntime.loaderName()
                );
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (IOException ignored) {
            }
        }
        CurseForgeClient.CurseForgeFile curseFile = null;
        String curseFileId = entry.getCurseforgeFileId();
        if (curseFileId != null && !curseFileId.isBlank()) {
            try {
                curseFile = CurseForgeClient.fetchFileByIdOrVersion(
                        entry.getCurseforgeProjectId(),
                        curseFileId,
                        CrossPlatformRuntime.mcVersion(),
                        CrossPlatformRuntime.loaderName()
                );
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (IOException ignored) {
            }
        }
        List<String> directUrls = new ArrayList<>();
        for (String url : entry.getDirectUrls()) {
            if (url != null && !url.isBlank()) {
                directUrls.add(url);
            }
        }
        if (directUrls.isEmpty() && entry.getDirectUrl() != null && !entry.getDirectUrl().isBlank()) {
            directUrls.add(entry.getDirectUrl());
        }
        String curseHashType = null;
        String curseHashValue = null;
        long curseSize = -1L;
        if (curseFile != null) {
            if (curseFile.sha1 != null && !curseFile.sha1.isBlank()) {
                curseHashType = "sha1";
                curseHashValue = curseFile.sha1;
            } else if (curseFile.md5 != null && !curseFile.md5.isBlank()) {
                curseHashType = "md5";
                curseHashValue = curseFile.md5;
            }
            curseSize = curseFile.size;
        }
        String modrinthHashType = null;
        String modrinthHashValue = null;
        long modrinthSize = -1L;
        if (version != null) {
            if (version.sha1 != null && !version.sha1.isBlank()) {
                modrinthHashType = "sha1";
                modrinthHashValue = version.sha1;
            } else if (version.sha512 != null && !version.sha512.isBlank()) {
                modrinthHashType = "sha512";
                modrinthHashValue = version.sha512;
            }
            modrinthSize = version.size;
        }
        List<String> order = entry.getDownloadPriorityList();
        for (String source : order) {
            if ("directurl".equals(source)) {
                for (String url : directUrls) {
                    candidates.add(new DownloadCandidate(url, true, null, null, null, -1L));
                }
            } else if ("curseforge".equals(source)) {
                if (curseFile != null && curseFile.url != null && !curseFile.url.isBlank()) {
                    candidates.add(new DownloadCandidate(curseFile.url, false, curseFile.fileName, curseHashType, curseHashValue, curseSize));
                }
            } else if ("modrinth".equals(source)) {
                if (version != null && version.url != null && !version.url.isBlank()) {
                    candidates.add(new DownloadCandidate(version.url, false, version.fileName, modrinthHashType, modrinthHashValue, modrinthSize));
                }
            }
        }
        return candidates;
    }

    /**
     * Extends IOException so it passes through the methods' IOException signatures; every catch
     * clause must take it before a plain IOException handler.
     */
    private static final class DownloadCanceledException extends IOException {
        private DownloadCanceledException(String message) {
            super(message);
        }
    }

    private static void checkRequiredCanceled() throws DownloadCanceledException {
        if (requiredCancelRequested || isRequiredCanceled()) {
            throw new DownloadCanceledException("canceled");
        }
    }

    /**
     * The field is read once into a local. The session flag counts only while that session is
     * running.
     */
    private static boolean isRequiredCanceled() {
        RequiredDownloadSession session = requiredSession;
        return session != null && session.running.get() && session.cancelRequested.get();
    }

    /**
     * A hash, when present, takes precedence, and the size is checked only without one. A mismatch
     * deletes the file and throws an IOException, which the caller's loop treats like any failed
     * attempt. Hex digests are compared case-insensitively after normalizeHash.
     */
    private static void verifyDownloadedFile(Path downloadedFile, DownloadCandidate candidate) throws IOException {
        String hashType = candidate == null ? null : candidate.hashType;
        String hashValue = candidate == null ? null : candidate.hashValue;
        if (hashType != null && hashValue != null && !hashValue.isBlank()) {
            String algorithm = mapHashAlgorithm(hashType);
            String actual = DlcDownloadUtil.computeHashHex(downloadedFile, algorithm);
            if (actual == null || !actual.equalsIgnoreCase(DlcDownloadUtil.normalizeHash(hashValue))) {
                Files.deleteIfExists(downloadedFile);
                throw new IOException("hash mismatch");
            }
            return;
        }
        long expectedSize = candidate == null ? -1L : candidate.expectedSize;
        if (expectedSize > 0L) {
            long size = Files.size(downloadedFile);
            if (size != expectedSize) {
                Files.deleteIfExists(downloadedFile);
                throw new IOException("size mismatch");
            }
        }
    }

    /**
     * Maps lower-cased spellings such as sha1 or sha-1 to the names used for digest lookup;
     * unknown names pass through unchanged.
     */
    private static String mapHashAlgorithm(String hashType) {
        if (hashType == null) {
            return null;
        }
        return switch (hashType.toLowerCase(Locale.ROOT)) {
            case "sha1", "sha-1" -> "SHA-1";
            case "sha256", "sha-256" -> "SHA-256";
            case "sha512", "sha-512" -> "SHA-512";
            case "md5" -> "MD5";
            default -> hashType;
        };
    }

    /**
     * Falls back from the sanitised name to the URL's last segment, then to the entry's hint, then
     * to a default by type: download.jar for mods and download.zip for every other type.
     */
    private static String finalizeFileName(String fileName, DlcRemoteEntry entry, String url) {
        String cleaned = DlcDownloadUtil.sanitizeFileName(fileName);
        if (cleaned != null && !cleaned.isBlank()) {
            return cleaned;
        }
        String urlName = DlcDownloadUtil.extractFileNameFromUrl(url);
        cleaned = DlcDownloadUtil.sanitizeFileName(urlName);
        if (cleaned != null && !cleaned.isBlank()) {
            return cleaned;
        }
        String fallback = entry == null ? null : entry.getFileNameHint();
        cleaned = DlcDownloadUtil.sanitizeFileName(fallback);
        if (cleaned != null && !cleaned.isBlank()) {
            return cleaned;
        }
        if (entry != null) {
            return switch (entry.getType()) {
                case MOD -> "download.jar";
                case RESOURCE_PACK, DATA_PACK, TACZ_PACK, UNKNOWN -> "download.zip";
            };
        }
        return "download.zip";
    }

    /**
     * Falls back from the sanitised name to the URL's last segment, then to the base name plus
     * .jar; for example, base name foo gives foo.jar. The last resort is download.jar.
     */
    private static String finalizeFileName(String fileName, DlcRequiredEntry entry, String url) {
        String cleaned = DlcDownloadUtil.sanitizeFileName(fileName);
        if (cleaned != null && !cleaned.isBlank()) {
            return cleaned;
        }
        String urlName = DlcDownloadUtil.extractFileNameFromUrl(url);
        cleaned = DlcDownloadUtil.sanitizeFileName(urlName);
        if (cleaned != null && !cleaned.isBlank()) {
            return cleaned;
        }
        if (entry != null) {
            String fallback = entry.getBaseName();
            if (fallback != null && !fallback.isBlank()) {
                return fallback + ".jar";
            }
        }
        return "download.jar";
    }

    /**
     * Rewrites the config after a legacy migration, through the structured layout. Keys not named
     * in reorderRemoteJson are not carried over into the rewritten file. The in-memory hint is
     * updated only when the write path was reached.
     */
    private static void updateRemoteFileNameKey(DlcRemoteEntry entry, String fileName) {
        if (entry == null) {
            return;
        }
        String normalized = DlcDownloadUtil.sanitizeFileName(fileName);
        if (normalized == null) {
            return;
        }
        Path config = entry.getConfigPath();
        if (config == null || !Files.exists(config)) {
            return;
        }
        Path migrated = Json5Util.migrateLegacy(config, PRETTY_GSON);
        JsonObject obj = DcConfigIO.read(migrated, DcConfigIO.Layout.DLC_STRUCTURED);
        if (obj == null) {
            return;
        }
        JsonObject reordered = reorderRemoteJson(obj, normalized);
        DcConfigIO.write(migrated, reordered, DcConfigIO.Layout.DLC_STRUCTURED);
        entry.setFileNameHint(normalized);
    }

    /**
     * Emits a fixed key order. Absent strings become "" and absent flags get their defaults;
     * identifier falls back to dlc_identifier. Relations are normalised and DisplayName and tip
     * are read case-insensitively. An object keeps only its primitive values, and a bare string is
     * stored under en_us.
     */
    private static JsonObject reorderRemoteJson(JsonObject obj, String fileNameOverride) {
        JsonObject ordered = new JsonObject();
        ordered.addProperty("curseforge_projectid", getString(obj, "curseforge_projectid"));
        ordered.addProperty("curseforge_fileid", getString(obj, "curseforge_fileid"));
        ordered.addProperty("modrinth_projectid", getString(obj, "modrinth_projectid"));
        ordered.addProperty("modrinth_versionid", getString(obj, "modrinth_versionid"));
        JsonElement directUrl = obj.get("directUrl");
        if (directUrl != null && !directUrl.isJsonNull()) {
            ordered.add("directUrl", directUrl);
        } else {
            ordered.addProperty("directUrl", "");
        }
        ordered.addProperty("priority", getString(obj, "priority"));
        ordered.addProperty("identifier", getIdentifier(obj));
        ordered.addProperty("type", getString(obj, "type"));
        String fileName = fileNameOverride;
        if (fileName == null || fileName.isBlank()) {
            fileName = getString(obj, "file_name");
        }
        if (fileName != null) {
            ordered.addProperty("file_name", fileName);
        } else {
            ordered.addProperty("file_name", "");
        }
        ordered.addProperty("isInList", getBoolean(obj, "isInList", true));
        ordered.addProperty("isHidden", getBoolean(obj, "isHidden", false));
        ordered.addProperty("AllowEnableByAll", getBoolean(obj, "AllowEnableByAll", true));
        JsonElement deps = JsonCaseUtil.getIgnoreCase(obj, "dependencies");
        if (deps != null && !deps.isJsonNull()) {
            ordered.add("dependencies", normalizeRelationElement(deps));
        } else {
            ordered.addProperty("dependencies", "");
        }
        JsonElement conflicts = JsonCaseUtil.getIgnoreCase(obj, "conflicts");
        if (conflicts != null && !conflicts.isJsonNull()) {
            ordered.add("conflicts", normalizeRelationElement(conflicts));
        } else {
            ordered.addProperty("conflicts", "");
        }
        JsonObject display = new JsonObject();
        JsonElement displayObj = JsonCaseUtil.getIgnoreCase(obj, "DisplayName");
        if (displayObj != null) {
            if (displayObj.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : displayObj.getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        display.addProperty(e.getKey(), e.getValue().getAsString());
                    }
                }
            } else if (displayObj.isJsonPrimitive()) {
                display.addProperty("en_us", displayObj.getAsString());
            }
        }
        ordered.add("DisplayName", display);
        ordered.addProperty("alarm", getBoolean(obj, "alarm", false));
        JsonObject tipObj = new JsonObject();
        JsonElement tip = JsonCaseUtil.getIgnoreCase(obj, "tip");
        if (tip != null) {
            if (tip.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : tip.getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        tipObj.addProperty(e.getKey(), e.getValue().getAsString());
                    }
                }
            } else if (tip.isJsonPrimitive()) {
                tipObj.addProperty("en_us", tip.getAsString());
            }
        }
        ordered.add("tip", tipObj);
        return ordered;
    }

    /**
     * Rewrites the config with the new file name. Unlike the remote version, the in-memory entry
     * is not changed here.
     */
    private static void updateRequiredFileNameKey(DlcRequiredEntry entry, String fileName) {
        if (entry == null) {
            return;
        }
        String normalized = DlcDownloadUtil.sanitizeFileName(fileName);
        if (normalized == null) {
            return;
        }
        Path config = entry.getConfigPath();
        if (config == null || !Files.exists(config)) {
            return;
        }
        Path migrated = Json5Util.migrateLegacy(config, PRETTY_GSON);
        JsonObject obj = DcConfigIO.read(migrated, DcConfigIO.Layout.DLC_STRUCTURED);
        if (obj == null) {
            return;
        }
        JsonObject ordered = reorderRequiredJson(obj, normalized);
        DcConfigIO.write(migrated, ordered, DcConfigIO.Layout.DLC_STRUCTURED);
    }

    /**
     * When setting the flag, the capitalised key is written. When clearing, both spellings are
     * removed before the rewrite. The entry's in-memory flag changes only after the file is
     * written, so an entry without a config file keeps its old flag.
     */
    private static void updateRequiredUserRemoved(DlcRequiredEntry entry, boolean userRemoved) {
        if (entry == null) {
            return;
        }
        Path config = entry.getConfigPath();
        if (config == null || !Files.exists(config)) {
            return;
        }
        Path migrated = Json5Util.migrateLegacy(config, PRETTY_GSON);
        JsonObject obj = DcConfigIO.read(migrated, DcConfigIO.Layout.DLC_STRUCTURED);
        if (obj == null) {
            return;
        }
        if (userRemoved) {
            obj.addProperty("UserRemoved", Boolean.valueOf(true));
        } else {
            obj.remove("UserRemoved");
            obj.remove("userRemoved");
        }
        JsonObject ordered = reorderRequiredJson(obj, entry.getRequiredFileName());
        DcConfigIO.write(migrated, ordered, DcConfigIO.Layout.DLC_STRUCTURED);
        entry.setUserRemoved(userRemoved);
    }

    /**
     * Keeps appliedTarget and copies dependencies unchanged. DisplayName and tip are read with
     * exact key names, and only their object form is kept. UserRemoved is written only when it is
     * true, so clearing it removes the key entirely.
     */
    private static JsonObject reorderRequiredJson(JsonObject obj, String fileNameOverride) {
        JsonObject ordered = new JsonObject();
        ordered.addProperty("curseforge_projectid", getString(obj, "curseforge_projectid"));
        ordered.addProperty("curseforge_fileid", getString(obj, "curseforge_fileid"));
        ordered.addProperty("modrinth_projectid", getString(obj, "modrinth_projectid"));
        ordered.addProperty("modrinth_versionid", getString(obj, "modrinth_versionid"));
        JsonElement directUrl = obj.get("directUrl");
        if (directUrl != null && !directUrl.isJsonNull()) {
            ordered.add("directUrl", directUrl);
        } else {
            ordered.addProperty("directUrl", "");
        }
        ordered.addProperty("priority", getString(obj, "priority"));
        ordered.addProperty("identifier", getString(obj, "identifier"));
        String fileName = fileNameOverride;
        if (fileName == null || fileName.isBlank()) {
            fileName = getString(obj, "file_name");
        }
        if (fileName != null) {
            ordered.addProperty("file_name", fileName);
        } else {
            ordered.addProperty("file_name", "");
        }
        ordered.addProperty("appliedTarget", getString(obj, "appliedTarget"));
        ordered.addProperty("isInList", getBoolean(obj, "isInList", true));
        ordered.addProperty("isHidden", getBoolean(obj, "isHidden", false));
        // Either spelling counts as set, and the output always uses UserRemoved.
        boolean userRemoved = getBoolean(obj, "UserRemoved", false) || getBoolean(obj, "userRemoved", false);
        if (userRemoved) {
            ordered.addProperty("UserRemoved", Boolean.valueOf(true));
        }
        JsonElement dependencies = obj.get("dependencies");
        ordered.add("dependencies", dependencies == null ? new JsonPrimitive("") : dependencies);
        JsonObject display = new JsonObject();
        JsonElement displayObj = obj.get("DisplayName");
        if (displayObj != null && displayObj.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : displayObj.getAsJsonObject().entrySet()) {
                display.addProperty(e.getKey(), e.getValue().getAsString());
            }
        }
        ordered.add("DisplayName", display);
        JsonObject tipObj = new JsonObject();
        JsonElement tip = obj.get("tip");
        if (tip != null && tip.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : tip.getAsJsonObject().entrySet()) {
                tipObj.addProperty(e.getKey(), e.getValue().getAsString());
            }
        }
        ordered.add("tip", tipObj);
        return ordered;
    }

    /**
     * An absent or JSON-null value becomes "", so callers never receive null from here.
     */
    private static String getString(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return "";
        }
        JsonElement element = obj.get(key);
        if (element == null || element.isJsonNull()) {
            return "";
        }
        return element.getAsString();
    }

    /**
     * Older configs that use dlc_identifier still yield an identifier.
     */
    private static String getIdentifier(JsonObject obj) {
        String identifier = getString(obj, "identifier");
        if (identifier == null || identifier.isBlank()) {
            identifier = getString(obj, "dlc_identifier");
        }
        return identifier;
    }

    /**
     * Copies nested arrays and objects recursively. Keys dlc_identifier and dlc_name become
     * identifier and file_name, matched in any case. The first key that maps to a target name
     * wins; for example, dlc_identifier a followed by identifier b gives identifier a.
     */
    private static JsonElement normalizeRelationElement(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return new JsonPrimitive("");
        }
        if (element.isJsonPrimitive()) {
            return element.deepCopy();
        }
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                array.add(normalizeRelationElement(child));
            }
            return array;
        }
        JsonObject obj = element.getAsJsonObject();
        JsonObject normalized = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            String targetKey = key;
            if ("dlc_identifier".equalsIgnoreCase(key)) {
                targetKey = "identifier";
            } else if ("dlc_name".equalsIgnoreCase(key)) {
                targetKey = "file_name";
            }
            if (normalized.has(targetKey)) {
                continue;
            }
            normalized.add(targetKey, normalizeRelationElement(entry.getValue()));
        }
        return normalized;
    }

    /**
     * An absent or JSON-null value gives the fallback; any other value goes through Gson's
     * getAsBoolean.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        if (obj == null || key == null) {
            return fallback;
        }
        JsonElement element = obj.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        return element.getAsBoolean();
    }

    /**
     * Lenient parsing accepts relaxed syntax such as comments. A missing file, an I/O error or bad
     * syntax all give null.
     */
    private static JsonObject readConfigObject(Path path) {
        if (path == null || !Files.exists(path)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonReader jsonReader = new JsonReader(reader);
            jsonReader.setLenient(true);
            return PRETTY_GSON.fromJson(jsonReader, JsonObject.class);
        } catch (IOException | JsonSyntaxException ignored) {
            return null;
        }
    }

    /**
     * Language keys are normalised, non-primitive values are skipped, and keys that normalise to
     * null are dropped.
     */
    private static Map<String, String> readLocalizedMap(JsonObject obj) {
        Map<String, String> values = new HashMap<>();
        if (obj == null) {
            return values;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (!entry.getValue().isJsonPrimitive()) {
                continue;
            }
            String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
            if (key != null) {
                values.put(key, entry.getValue().getAsString());
            }
        }
        return values;
    }

    /**
     * Tries the entry's own names first, then the config's DisplayName object, then a DisplayName
     * string stored under en_us, then the fallback name under en_us. A fresh map is returned each
     * time.
     */
    private static Map<String, String> resolveDisplayNames(DlcRemoteEntry entry, String fallbackName) {
        Map<String, String> values = new HashMap<>();
        if (entry != null && entry.getDisplayNames() != null) {
            values.putAll(entry.getDisplayNames());
        }
        if (!values.isEmpty()) {
            return values;
        }
        JsonObject obj = entry == null ? null : readConfigObject(entry.getConfigPath());
        if (obj != null) {
            JsonObject displayObj = JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName");
            values.putAll(readLocalizedMap(displayObj));
            if (values.isEmpty()) {
                String display = JsonCaseUtil.getStringIgnoreCase(obj, "DisplayName");
                if (display != null && !display.isBlank()) {
                    values.put("en_us", display);
                }
            }
        }
        if (values.isEmpty() && fallbackName != null && !fallbackName.isBlank()) {
            values.put("en_us", fallbackName);
        }
        return values;
    }

    /**
     * Same lookup order as resolveDisplayNames, with no final fallback, so the result can be
     * empty.
     */
    private static Map<String, String> resolveTips(DlcRemoteEntry entry) {
        Map<String, String> values = new HashMap<>();
        if (entry != null && entry.getTips() != null) {
            values.putAll(entry.getTips());
        }
        if (!values.isEmpty()) {
            return values;
        }
        JsonObject obj = entry == null ? null : readConfigObject(entry.getConfigPath());
        if (obj != null) {
            JsonObject tipObj = JsonCaseUtil.getObjectIgnoreCase(obj, "tip");
            values.putAll(readLocalizedMap(tipObj));
            if (values.isEmpty()) {
                String tip = JsonCaseUtil.getStringIgnoreCase(obj, "tip");
                if (tip != null && !tip.isBlank()) {
                    values.put("en_us", tip);
                }
            }
        }
        return values;
    }

    /**
     * Writes an info record named after the downloaded file into dlcRoot/info. Fields come from
     * the entry's config first and from the entry's values otherwise. If the directory cannot be
     * created, the record is skipped.
     */
    private static void writeInfoFile(Path dlcRoot, DlcRemoteEntry entry, String fileName) {
        if (dlcRoot == null || entry == null || fileName == null || fileName.isBlank()) {
            return;
        }
        Path infoDir = dlcRoot.resolve("info");
        try {
            Files.createDirectories(infoDir);
        } catch (IOException ignored) {
            return;
        }
        JsonObject configObj = readConfigObject(entry.getConfigPath());
        JsonObject info = new JsonObject();
        info.addProperty("file_name", fileName);
        // The identifier falls back through identifier, dlc_identifier, file_name, dlc_name and
        // name in the config, all matched in any case, then to the entry's identifier, then to the
        // file name.
        String identifier = null;
        if (configObj != null) {
            identifier = JsonCaseUtil.getStringIgnoreCase(configObj, "identifier");
            if (identifier == null || identifier.isBlank()) {
                identifier = JsonCaseUtil.getStringIgnoreCase(configObj, "dlc_identifier");
            }
            if (identifier == null || identifier.isBlank()) {
                identifier = JsonCaseUtil.getStringIgnoreCase(configObj, "file_name");
            }
            if (identifier == null || identifier.isBlank()) {
                identifier = JsonCaseUtil.getStringIgnoreCase(configObj, "dlc_name");
            }
            if (identifier == null || identifier.isBlank()) {
                identifier = JsonCaseUtil.getStringIgnoreCase(configObj, "name");
            }
        }
        if (identifier == null || identifier.isBlank()) {
            identifier = entry.getDlcIdentifier();
        }
        if (identifier == null || identifier.isBlank()) {
            identifier = fileName;
        }
        info.addProperty("identifier", identifier);
        Map<String, String> displayNames = new HashMap<>();
        if (configObj != null) {
            JsonObject displayObj = JsonCaseUtil.getObjectIgnoreCase(configObj, "DisplayName");
            displayNames.putAll(readLocalizedMap(displayObj));
            if (displayNames.isEmpty()) {
                String display = JsonCaseUtil.getStringIgnoreCase(configObj, "DisplayName");
                if (display != null && !display.isBlank()) {
                    displayNames.put("en_us", display);
                }
            }
        }
        if (displayNames.isEmpty()) {
            displayNames.putAll(resolveDisplayNames(entry, fileName));
        }
        JsonObject displayObj = new JsonObject();
        for (Map.Entry<String, String> e : displayNames.entrySet()) {
            displayObj.addProperty(e.getKey(), e.getValue());
        }
        info.add("DisplayName", displayObj);
        DlcType type = entry.getType();
        if (type == null) {
            type = DlcType.UNKNOWN;
        }
        info.addProperty("type", DlcTooltipLoader.toTypeString(type));
        // appliedTarget is only written for UNKNOWN, where the type alone does not say where the
        // file belongs.
        if (type == DlcType.UNKNOWN) {
            String appliedTarget = entry.getAppliedTargetRaw();
            if (appliedTarget != null && !appliedTarget.isBlank()) {
                info.addProperty("appliedTarget", appliedTarget);
            }
        }
        info.addProperty("isInList", entry.isInList());
        info.addProperty("isHidden", entry.isHidden());
        info.addProperty("AllowEnableByAll", entry.isAllowEnableByAll());
        JsonElement deps = configObj == null ? null : JsonCaseUtil.getIgnoreCase(configObj, "dependencies");
        if (deps != null && !deps.isJsonNull()) {
            info.add("dependencies", normalizeRelationElement(deps));
        } else {
            // Without relations in the config, the entry's resolved names are joined with commas,
            // for example "a,b".
            info.addProperty("dependencies", String.join(",", entry.getResolvedDependencyNames()));
        }
        JsonElement conflicts = configObj == null ? null : JsonCaseUtil.getIgnoreCase(configObj, "conflicts");
        if (conflicts != null && !conflicts.isJsonNull()) {
            info.add("conflicts", normalizeRelationElement(conflicts));
        } else {
            info.addProperty("conflicts", String.join(",", entry.getConflictNames()));
        }
        boolean alarm = entry.isAlarm();
        // An alarm key in the config, in any case, overrides the entry's own value.
        if (configObj != null && JsonCaseUtil.hasIgnoreCase(configObj, "alarm")) {
            alarm = JsonCaseUtil.getBooleanIgnoreCase(configObj, "alarm", alarm);
        }
        info.addProperty("alarm", alarm);
        Map<String, String> tips = new HashMap<>();
        if (configObj != null) {
            JsonObject tipObj = JsonCaseUtil.getObjectIgnoreCase(configObj, "tip");
            tips.putAll(readLocalizedMap(tipObj));
            if (tips.isEmpty()) {
                String tip = JsonCaseUtil.getStringIgnoreCase(configObj, "tip");
                if (tip != null && !tip.isBlank()) {
                    tips.put("en_us", tip);
                }
            }
        }
        if (tips.isEmpty()) {
            tips.putAll(resolveTips(entry));
        }
        JsonObject tipObj = new JsonObject();
        for (Map.Entry<String, String> e : tips.entrySet()) {
            tipObj.addProperty(e.getKey(), e.getValue());
        }
        info.add("tip", tipObj);
        // Any legacy info file named fileName.json is passed through migrateLegacy before the
        // output path is resolved and written.
        Path legacy = infoDir.resolve(fileName + ".json");
        Json5Util.migrateLegacy(legacy, PRETTY_GSON);
        Path out = Json5Util.resolveConfigPath(infoDir, fileName);
        DcConfigIO.write(out, info, DcConfigIO.Layout.DLC_STRUCTURED);
    }

    /**
     * True for a file whose name, once its JSON extension is stripped, equals notice in any case.
     */
    private static boolean isNoticeConfig(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            return false;
        }
        return "notice".equalsIgnoreCase(Json5Util.stripJsonExtension(fileName));
    }

    /**
     * One way to fetch a file. direct marks URLs taken from the config. fileNameOverride and the
     * hash come from service metadata. expectedSize is -1 when unknown, which turns the size check
     * off.
     */
    private static final class DownloadCandidate {
        private final String url;
        private final boolean direct;
        private final String fileNameOverride;
        private final String hashType;
        private final String hashValue;
        private final long expectedSize;

        private DownloadCandidate(String url,
                                  boolean direct,
                                  String fileNameOverride,
                                  String hashType,
                                  String hashValue,
                                  long expectedSize) {
            this.url = url;
            this.direct = direct;
            this.fileNameOverride = fileNameOverride;
            this.hashType = hashType;
            this.hashValue = hashValue;
            this.expectedSize = expectedSize;
        }
    }
}
