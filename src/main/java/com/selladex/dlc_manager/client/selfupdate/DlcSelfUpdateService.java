/*
 * Checks for a newer build of this mod and installs it over the running jar. checkForUpdate builds
 * a SelfUpdateResult that downloadUpdate, skipPromptForUpdate and isPromptSkippedForUpdate
 * consume. downloadUpdate fetches the file into a temporary "selfupdate" directory under the DLC
 * root, moves the running jar there as a timestamped ".bak", puts the new jar beside where the old
 * one was, and records a history file that rollbackToPrevious uses to undo the swap. Skip choices
 * live in the "self_update" section of DlcUpdateSkipStore. A separate marker file under the config
 * directory, written by savePendingUpdate, lets applyPendingUpdate finish a swap later.
 */
package com.selladex.dlc_manager.client.selfupdate;

import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateSkipStore;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcTmpPaths;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DlcSelfUpdateService {
    public static final String MOD_ID = "dlc_manager";
    /**
     * Passed to CurseForgeClient.fetchLatestFile together with the game version and loader name to
     * pick the newest matching file.
     */
    public static final String PROJECT_ID = "1424546";

    /**
     * Pretty-printing Gson used to map SelfUpdateHistory to and from JSON and handed to
     * Json5Util.migrateLegacy.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The three-part pattern is tried before the two-part one, so "1.2.3" is never shortened to
     * "1.2". Group 1 holds the version text.
     */
    private static final Pattern VERSION_PATTERN_3 = Pattern.compile("(\\d+\\.\\d+\\.\\d+)");
    private static final Pattern VERSION_PATTERN_2 = Pattern.compile("(\\d+\\.\\d+)");

    private DlcSelfUpdateService() {
    }

    /**
     * Returns a "none" result when the loader or game version is unknown, when no file or URL
     * comes back, or on any exception, so callers never see a failure from this method.
     */
    public static SelfUpdateResult checkForUpdate() {
        String loader = CrossPlatformRuntime.loaderName();
        String mcVersion = CrossPlatformRuntime.mcVersion();
        String currentVersion = CrossPlatformRuntime.modVersion(MOD_ID);
        if (loader == null || loader.isBlank() || mcVersion == null || mcVersion.isBlank()) {
            return SelfUpdateResult.none(currentVersion);
        }

        try {
            CurseForgeClient.CurseForgeFile file = CurseForgeClient.fetchLatestFile(PROJECT_ID, mcVersion, loader);
            if (file == null || file.url == null || file.url.isBlank()) {
                return SelfUpdateResult.none(currentVersion);
            }

            // latestVersion is null when neither name holds a dotted number. isUpdateAvailable
            // then falls back to comparing by substring.
            String latestVersion = extractVersion(file.displayName, file.fileName);
            boolean hasUpdate = isUpdateAvailable(currentVersion, latestVersion, file);

            SelfUpdateResult result = new SelfUpdateResult();
            // Null versions become "" so callers can use isBlank or equals without null checks.
            result.currentVersion = currentVersion == null ? "" : currentVersion;
            result.latestVersion = latestVersion == null ? "" : latestVersion;
            result.downloadUrl = file.url;
            result.fileName = file.fileName;
            result.fileId = file.id;
            result.displayName = file.displayName;
            result.fileDate = file.fileDate;
            result.hasUpdate = hasUpdate;
            return result;
        } catch (Exception ignored) {
            return SelfUpdateResult.none(currentVersion);
        }
    }

    /**
     * Returns a failed result whose reason is one of "no_update", "dlc_root_missing",
     * "download_failed" or "mod_file_missing", or success with the path of the installed jar.
     */
    public static DownloadResult downloadUpdate(SelfUpdateResult result) {
        if (result == null || !result.hasUpdate || result.downloadUrl == null || result.downloadUrl.isBlank()) {
            return DownloadResult.failed("no_update");
        }

        // The file name comes from the result first, then from the last part of the URL, and
        // finally falls back to "dlc_manager-update.jar".
        String fileName = result.fileName;
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(result.downloadUrl);
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = MOD_ID + "-update.jar";
        }

        Path dlcRoot = DlcPaths.dlcRoot();
        if (dlcRoot == null) {
            return DownloadResult.failed("dlc_root_missing");
        }
        // An error creating the root is ignored here. The download step below reports
        // "download_failed" if it still cannot write.
        try {
            if (!Files.exists(dlcRoot)) {
                Files.createDirectories(dlcRoot);
            }
        } catch (IOException ignored) {
        }
        Path updateDir = DlcTmpPaths.resolve(dlcRoot, "selfupdate");
        // The body is written to "<name>.part" and renamed only after the transfer completes, so a
        // partial download never sits under the real jar name. A stale ".part" left by an earlier
        // attempt is removed first.
        Path pending = updateDir.resolve(fileName + ".part");
        Path downloaded = updateDir.resolve(fileName);

        try {
            Files.createDirectories(updateDir);
            if (Files.exists(pending)) {
                Files.deleteIfExists(pending);
            }
            downloadToFile(result.downloadUrl, pending);
            Files.move(pending, downloaded, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            try {
                Files.deleteIfExists(pending);
            } catch (IOException ignored) {
            }
            return DownloadResult.failed("download_failed");
        }

        // The running jar's location decides both the install directory and what gets backed up.
        // Without it the downloaded jar is discarded.
        Path currentModFile = CrossPlatformRuntime.modFilePath(MOD_ID);
        if (currentModFile == null || !Files.exists(currentModFile) || Files.isDirectory(currentModFile)) {
            try {
                Files.deleteIfExists(downloaded);
            } catch (IOException ignored) {
            }
            return DownloadResult.failed("mod_file_missing");
        }

        Path modsDir = currentModFile.getParent();
        if (modsDir == null) {
            try {
                Files.deleteIfExists(downloaded);
            } catch (IOException ignored) {
            }
            return DownloadResult.failed("mod_file_missing");
        }

        // The new jar keeps its downloaded name in the mods directory, e.g.
        // "dlc_manager-1.4.0.jar". The old jar, whatever its name, is moved to the backup
        // directory.
        Path target = modsDir.resolve(downloaded.getFileName().toString());
        try {
            Path backup = replaceModFileNow(downloaded, target, currentModFile);
            // History is saved only when a backup was made, because rollback has nothing to
            // restore otherwise.
            if (backup != null) {
                saveHistory(
                    backup,
                    result.currentVersion,
                    result.latestVersion,
                    currentModFile.getFileName().toString(),
                    target.getFileName().toString()
                );
            }
        } catch (IOException ex) {
            try {
                Files.deleteIfExists(downloaded);
            } catch (IOException ignored) {
            }
            return DownloadResult.failed("download_failed");
        }
        // The skip entry is cleared so that the next newer release prompts again. The pending
        // marker is cleared because the swap has already happened.
        clearSkipPromptMarker();
        clearPendingMarker();
        return DownloadResult.success(target);
    }

    /**
     * Stores three identifiers of this update, with null stored as "". isPromptSkippedForUpdate
     * treats "" as absent. Errors are swallowed so skipping never fails the caller.
     */
    public static void skipPromptForUpdate(SelfUpdateResult result) {
        if (result == null || !result.hasUpdate) {
            return;
        }
        try {
            JsonObject obj = new JsonObject();
            obj.addProperty("fileId", result.fileId == null ? "" : result.fileId);
            obj.addProperty("latestVersion", result.latestVersion == null ? "" : result.latestVersion);
            obj.addProperty("fileName", result.fileName == null ? "" : result.fileName);
            obj.addProperty("skippedAt", Instant.now().toString());
            DlcUpdateSkipStore.writeSection("self_update", obj);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true if any one identifier is non-blank on both sides and equal, checked as fileId,
     * then latestVersion, then fileName. Example: a skipped latestVersion "1.4.0" still matches a
     * re-uploaded file with a new fileId but the same version.
     */
    public static boolean isPromptSkippedForUpdate(SelfUpdateResult result) {
        if (result == null || !result.hasUpdate) {
            return false;
        }
        JsonObject obj = DlcUpdateSkipStore.readSection("self_update");
        if (obj == null) {
            return false;
        }
        String skippedFileId = readString(obj, "fileId");
        String skippedLatest = readString(obj, "latestVersion");
        String skippedFileName = readString(obj, "fileName");

        if (!skippedFileId.isBlank() && result.fileId != null && !result.fileId.isBlank()
            && skippedFileId.equals(result.fileId)) {
            return true;
        }
        if (!skippedLatest.isBlank() && result.latestVersion != null && !result.latestVersion.isBlank()
            && skippedLatest.equals(result.latestVersion)) {
            return true;
        }
        return !skippedFileName.isBlank() && result.fileName != null && !result.fileName.isBlank()
            && skippedFileName.equals(result.fileName);
    }

    /**
     * Reads the marker's absolute "pendingFile" and "targetFile" paths, moves any existing target
     * to a timestamped ".bak", places the pending jar into the target's directory under its own
     * name, then deletes the marker. Any failure returns false.
     */
    public static boolean applyPendingUpdate() {
        Path marker = getMarkerPath();
        if (marker == null || !Files.exists(marker)) {
            return false;
        }
        JsonObject obj;
        try {
            obj = DcConfigIO.read(marker, DcConfigIO.Layout.GENERIC);
        } catch (Exception ex) {
            return false;
        }
        if (obj == null || !obj.has("pendingFile") || !obj.has("targetFile")) {
            return false;
        }
        Path pending = Path.of(obj.get("pendingFile").getAsString());
        Path target = Path.of(obj.get("targetFile").getAsString());
        // The pending jar must still exist. Otherwise the marker is left in place and nothing
        // moves.
        if (!Files.exists(pending) || target == null) {
            return false;
        }
        try {
            Path targetDir = target.getParent();
            if (targetDir == null) {
                return false;
            }
            Path dlcRoot = DlcPaths.dlcRoot();
            if (dlcRoot == null) {
                return false;
            }
            try {
                if (!Files.exists(dlcRoot)) {
                    Files.createDirectories(dlcRoot);
                }
            } catch (IOException ignored) {
            }
            Path backupDir = DlcTmpPaths.resolve(dlcRoot, "selfupdate");
            Files.createDirectories(backupDir);
            if (Files.exists(target)) {
                String backupName = target.getFileName().toString() + "." + System.currentTimeMillis() + ".bak";
                Files.move(target, backupDir.resolve(backupName), StandardCopyOption.REPLACE_EXISTING);
            }
            // When the pending jar already sits in the target directory, it is already installed
            // under its own name and no copy is needed.
            if (!pending.getParent().equals(targetDir)) {
                Path newTarget = targetDir.resolve(pending.getFileName().toString());
                Files.copy(pending, newTarget, StandardCopyOption.REPLACE_EXISTING);
                Files.deleteIfExists(pending);
            }
            // The marker is removed only after the file work succeeds, so a failed attempt can run
            // again on the next call.
            Files.deleteIfExists(marker);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Needs a history entry whose backup still exists and a current mod file. It deletes the jar
     * named in history, keeps the current jar as a fresh ".bak", moves the backup back under its
     * old name, and clears history.
     */
    public static boolean rollbackToPrevious() {
        SelfUpdateHistory history = loadHistory();
        if (history == null || history.backupFile == null || history.backupFile.isBlank()) {
            return false;
        }
        Path backup = Path.of(history.backupFile);
        if (!Files.exists(backup)) {
            return false;
        }
        Path current = CrossPlatformRuntime.modFilePath(MOD_ID);
        if (current == null || !Files.exists(current)) {
            return false;
        }
        Path dlcRoot = DlcPaths.dlcRoot();
        if (dlcRoot == null) {
            return false;
        }
        try {
            if (!Files.exists(dlcRoot)) {
                Files.createDirectories(dlcRoot);
            }
            Path backupDir = DlcTmpPaths.resolve(dlcRoot, "selfupdate");
            Files.createDirectories(backupDir);
            Path modsDir = current.getParent();
            if (modsDir == null) {
                return false;
            }
            // Removing the recorded new jar first means that if it is the current jar, the exists
            // check below skips the second backup.
            if (history.newFileName != null && !history.newFileName.isBlank()) {
                Path newFile = modsDir.resolve(history.newFileName);
                if (Files.exists(newFile)) {
                    Files.deleteIfExists(newFile);
                }
            }
            // The current jar is kept as its own timestamped backup instead of being deleted.
            if (Files.exists(current)) {
                String backupName = current.getFileName().toString() + "." + System.currentTimeMillis() + ".bak";
                Files.move(current, backupDir.resolve(backupName), StandardCopyOption.REPLACE_EXISTING);
            }
            String restoreName;
            if (history.oldFileName != null && !history.oldFileName.isBlank()) {
                restoreName = history.oldFileName;
            } else {
                // Strip the ".<timestamp>.bak" suffix to recover the original file name
                String backupName = backup.getFileName().toString();
                // Example: "dlc_manager-1.3.0.jar.12345.bak" loses ".bak", then the all-digit tail
                // "12345", giving "dlc_manager-1.3.0.jar". A non-numeric tail is kept and only
                // ".bak" is removed.
                if (backupName.endsWith(".bak")) {
                    backupName = backupName.substring(0, backupName.length() - 4);
                    int lastDot = backupName.lastIndexOf('.');
                    if (lastDot > 0) {
                        String tail = backupName.substring(lastDot + 1);
                        if (tail.chars().allMatch(Character::isDigit)) {
                            backupName = backupName.substring(0, lastDot);
                        }
                    }
                }
                restoreName = backupName;
            }
            Path target = modsDir.resolve(restoreName);
            Files.move(backup, target, StandardCopyOption.REPLACE_EXISTING);
            // History is cleared so a second rollback cannot point at a backup that has already
            // been moved away.
            clearHistory();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * saveHistory may store backupFile relative to the DLC root; here it is resolved back to an
     * absolute path, and absolute values stay as they are. Returns null when the file is missing
     * or any read or parse step throws.
     */
    public static SelfUpdateHistory loadHistory() {
        Path path = getHistoryPath();
        if (path == null || !Files.exists(path)) {
            return null;
        }
        try {
            JsonObject root = DcConfigIO.read(path, DcConfigIO.Layout.GENERIC);
            SelfUpdateHistory history = root == null ? null : GSON.fromJson(root, SelfUpdateHistory.class);
            if (history != null && history.backupFile != null && !history.backupFile.isBlank()) {
                Path dlcRoot = DlcPaths.dlcRoot();
                if (dlcRoot != null && !Path.of(history.backupFile).isAbsolute()) {
                    history.backupFile = dlcRoot.resolve(history.backupFile).toString();
                }
            }
            return history;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static void clearHistory() {
        Path path = getHistoryPath();
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }

    /**
     * Moves the current jar to a timestamped backup before copying the download into place. If the
     * copy fails, it deletes the partial target, moves the backup back, attaches any restore error
     * as suppressed, and rethrows. Returns the backup path, or null when there was no current jar.
     */
    private static Path replaceModFileNow(Path downloadedFile, Path finalFile, Path currentModFile) throws IOException {
        Path dlcRoot = DlcPaths.dlcRoot();
        if (dlcRoot == null) {
            throw new IOException("dlc_root_missing");
        }
        if (!Files.exists(dlcRoot)) {
            Files.createDirectories(dlcRoot);
        }
        Path backupDir = DlcTmpPaths.resolve(dlcRoot, "selfupdate");
        Files.createDirectories(backupDir);

        Path backupPath = null;
        if (Files.exists(currentModFile)) {
            String backupName = currentModFile.getFileName().toString() + "." + System.currentTimeMillis() + ".bak";
            backupPath = backupDir.resolve(backupName);
            Files.move(currentModFile, backupPath, StandardCopyOption.REPLACE_EXISTING);
        }

        // When the download already sits at the final path there is nothing to copy. Otherwise the
        // downloaded copy is deleted after a successful copy.
        if (!downloadedFile.equals(finalFile)) {
            try {
                Files.copy(downloadedFile, finalFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                if (backupPath != null) {
                    try {
                        Files.deleteIfExists(finalFile);
                        Files.move(backupPath, currentModFile, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException restoreEx) {
                        ex.addSuppressed(restoreEx);
                    }
                }
                throw ex;
            }
            Files.deleteIfExists(downloadedFile);
        }

        return backupPath;
    }

    /**
     * backupFile is stored relative to the DLC root when it lies under it, and as a bare file name
     * otherwise. The other nulls become "". appliedAt is an ISO-8601 instant. Write errors are
     * ignored.
     */
    private static void saveHistory(Path backupFile, String oldVersion, String newVersion, String oldFileName, String newFileName) {
        Path path = getHistoryPath();
        if (path == null) {
            return;
        }
        try {
            Files.createDirectories(path.getParent());
            SelfUpdateHistory history = new SelfUpdateHistory();
            history.oldVersion = oldVersion == null ? "" : oldVersion;
            history.newVersion = newVersion == null ? "" : newVersion;
            history.oldFileName = oldFileName == null ? "" : oldFileName;
            history.newFileName = newFileName == null ? "" : newFileName;
            Path dlcRoot = DlcPaths.dlcRoot();
            if (dlcRoot != null && backupFile.startsWith(dlcRoot)) {
                history.backupFile = dlcRoot.relativize(backupFile).toString();
            } else {
                history.backupFile = backupFile.getFileName().toString();
            }
            history.appliedAt = Instant.now().toString();
            JsonObject root = GSON.toJsonTree(history).getAsJsonObject();
            DcConfigIO.write(path, root, DcConfigIO.Layout.GENERIC);
        } catch (Exception ignored) {
        }
    }

    /**
     * The history file sits in the same temporary "selfupdate" directory as the backups. The
     * legacy ".json" name goes through Json5Util.migrateLegacy before the current config path is
     * resolved, and the result of migrateLegacy for that path is returned.
     */
    private static Path getHistoryPath() {
        Path dlcRoot = DlcPaths.dlcRoot();
        if (dlcRoot == null) {
            return null;
        }
        Path dir = DlcTmpPaths.resolve(dlcRoot, "selfupdate");
        Json5Util.migrateLegacy(dir.resolve("self_update_history.json"), GSON);
        Path path = Json5Util.resolveConfigPath(dir, "self_update_history");
        return Json5Util.migrateLegacy(path, GSON);
    }

    /**
     * Paths are stored as absolute so applyPendingUpdate can read them back no matter what the
     * working directory is when it runs.
     */
    private static SaveResult savePendingUpdate(Path pendingFile, Path targetFile, SelfUpdateResult result) {
        Path marker = getMarkerPath();
        if (marker == null) {
            return SaveResult.failed();
        }
        try {
            Files.createDirectories(marker.getParent());
            JsonObject obj = new JsonObject();
            obj.addProperty("pendingFile", pendingFile.toAbsolutePath().toString());
            obj.addProperty("targetFile", targetFile.toAbsolutePath().toString());
            obj.addProperty("currentVersion", result.currentVersion == null ? "" : result.currentVersion);
            obj.addProperty("latestVersion", result.latestVersion == null ? "" : result.latestVersion);
            obj.addProperty("updatedAt", Instant.now().toString());
            DcConfigIO.write(marker, obj, DcConfigIO.Layout.GENERIC);
            return SaveResult.success();
        } catch (IOException ignored) {
            return SaveResult.failed();
        }
    }

    private static void clearPendingMarker() {
        try {
            Files.deleteIfExists(getMarkerPath());
        } catch (IOException ignored) {
        }
    }

    /**
     * Removes the skip entry written by skipPromptForUpdate.
     */
    private static void clearSkipPromptMarker() {
        DlcUpdateSkipStore.removeSection("self_update");
    }

    /**
     * The marker lives under the config directory in "dlc_manager", not under the DLC root. It
     * uses the same legacy-name migration as the history file.
     */
    private static Path getMarkerPath() {
        Path configDir = CrossPlatformRuntime.configDir();
        if (configDir == null) {
            return null;
        }
        Path dir = configDir.resolve("dlc_manager");
        Json5Util.migrateLegacy(dir.resolve("self_update.json"), GSON);
        Path path = Json5Util.resolveConfigPath(dir, "self_update");
        return Json5Util.migrateLegacy(path, GSON);
    }

    /**
     * Returns "" for a null object, a blank key, a missing key, JSON null, or a value whose
     * getAsString throws, so callers can call isBlank directly.
     */
    private static String readString(JsonObject obj, String key) {
        if (obj == null || key == null || key.isBlank() || !obj.has(key) || obj.get(key).isJsonNull()) {
            return "";
        }
        try {
            String value = obj.get(key).getAsString();
            return value == null ? "" : value;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Follows redirects, allows 20 s to connect and 180 s per read, and turns any status of 400 or
     * above into IOException "http <code>". It streams in 8 KiB chunks, and Files.newOutputStream
     * truncates an existing target. The connection is closed in finally on every path.
     */
    private static void downloadToFile(String url, Path target) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(180_000);
            connection.setRequestProperty("User-Agent", "DLC-Manager");
            connection.connect();
            if (connection.getResponseCode() >= 400) {
                throw new IOException("http " + connection.getResponseCode());
            }
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = Files.newOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, len);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * An unknown current version always counts as an update. An equal version, ignoring case,
     * never does. Otherwise compareVersions decides. Only when no latest version was found, or the
     * compare throws, does the substring check run.
     */
    private static boolean isUpdateAvailable(String currentVersion, String latestVersion, CurseForgeClient.CurseForgeFile file) {
        if (currentVersion == null || currentVersion.isBlank()) {
            return true;
        }
        String current = currentVersion.trim();
        if (latestVersion != null && !latestVersion.isBlank()) {
            if (latestVersion.equalsIgnoreCase(current)) {
                return false;
            }
            try {
                return DlcUpdateService.compareVersions(current, latestVersion) < 0;
            } catch (Exception ignored) {
            }
        }
        String fileName = file.fileName == null ? "" : file.fileName;
        String display = file.displayName == null ? "" : file.displayName;
        // Example: current "1.2.0", no parsed latest version, file name "dlc_manager-1.2.0.jar".
        // The name contains "1.2.0", so there is no update.
        if (fileName.contains(current) || display.contains(current)) {
            return false;
        }
        return true;
    }

    /**
     * The file name is searched first and the display name only when the file name yields nothing.
     */
    private static String extractVersion(String displayName, String fileName) {
        String candidate = null;
        if (fileName != null) {
            candidate = matchVersion(fileName);
        }
        if ((candidate == null || candidate.isBlank()) && displayName != null) {
            candidate = matchVersion(displayName);
        }
        return candidate;
    }

    private static String matchVersion(String source) {
        String last = matchVersionByPattern(source, VERSION_PATTERN_3);
        if (last != null && !last.isBlank()) {
            return last;
        }
        return matchVersionByPattern(source, VERSION_PATTERN_2);
    }

    /**
     * Keeps the last match, not the first. In "dlc_manager-1.20.1-2.3.4.jar" the three-part
     * pattern finds "1.20.1" and then "2.3.4", and "2.3.4" is returned.
     */
    private static String matchVersionByPattern(String source, Pattern pattern) {
        if (source == null || source.isBlank()) {
            return null;
        }
        Matcher matcher = pattern.matcher(source);
        String last = null;
        while (matcher.find()) {
            last = matcher.group(1);
        }
        return last;
    }

    /**
     * Mutable carrier filled by checkForUpdate. none() sets only hasUpdate and currentVersion, and
     * the other strings stay null.
     */
    public static final class SelfUpdateResult {
        public boolean hasUpdate;
        public String currentVersion;
        public String latestVersion;
        public String fileId;
        public String fileName;
        public String displayName;
        public String fileDate;
        public String downloadUrl;

        public static SelfUpdateResult none(String currentVersion) {
            SelfUpdateResult result = new SelfUpdateResult();
            result.hasUpdate = false;
            result.currentVersion = currentVersion == null ? "" : currentVersion;
            return result;
        }
    }

    /**
     * On success reason is "" and file is the installed jar. On failure file is null and reason
     * names the failed step.
     */
    public static final class DownloadResult {
        public final boolean success;
        public final String reason;
        public final Path file;

        private DownloadResult(boolean success, String reason, Path file) {
            this.success = success;
            this.reason = reason;
            this.file = file;
        }

        public static DownloadResult success(Path file) {
            return new DownloadResult(true, "", file);
        }

        public static DownloadResult failed(String reason) {
            return new DownloadResult(false, reason, null);
        }
    }

    /**
     * Outcome of savePendingUpdate, either success or failed.
     */
    private static final class SaveResult {
        private final boolean success;

        private SaveResult(boolean success) {
            this.success = success;
        }

        private static SaveResult success() {
            return new SaveResult(true);
        }

        private static SaveResult failed() {
            return new SaveResult(false);
        }
    }

    /**
     * Gson-mapped history record. backupFile is relative or a bare name as written, and absolute
     * after loadHistory. oldFileName and newFileName are names inside the mods directory.
     */
    public static final class SelfUpdateHistory {
        public String oldVersion;
        public String newVersion;
        public String backupFile;
        public String oldFileName;
        public String newFileName;
        public String appliedAt;
    }
}
