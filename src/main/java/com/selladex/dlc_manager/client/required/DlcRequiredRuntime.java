/*
 * Decides which required DLC entries, described by config files in a required folder under the
 * first configured DLC root, still need a download or an apply step. Entries come from
 * DlcRequiredLoader and are widened through their listed dependencies. Each check then finds a
 * file name through a fallback chain, normalises it, and tests the required file and the applied
 * targets on disk. Most checks also write back: they cache the resolved name on the entry and can
 * add a file_name key to its config. A static session flag and the SKIP and FORCE marker files
 * decide whether the title-screen prompt appears.
 */
package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DcFormatUtil;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static state and helpers; the private constructor keeps it from being created.
 */
public final class DlcRequiredRuntime {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Lives only for the JVM's lifetime and is never written to disk, so each new session may
     * prompt again unless a SKIP file exists.
     */
    private static boolean promptedThisSession = false;

    private DlcRequiredRuntime() {
    }

    /**
     * Writes an empty SKIP file, so later sessions stop prompting. Nothing happens when a FORCE
     * file is present or no DLC root is configured, and any IO failure is swallowed.
     */
    public static void markSkipped() {
        if (hasForceMarker()) {
            return;
        }
        Path requiredDir = getRequiredDir();
        if (requiredDir == null) {
            return;
        }
        try {
            // The required folder may not exist yet, and writeString fails without it.
            Files.createDirectories(requiredDir);
            Files.writeString(requiredDir.resolve("SKIP"), "");
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the entries the title-screen prompt should offer, or an empty list if the prompt
     * already ran this session or SKIP applies. The flag is set only when something is missing, so
     * a poll that finds nothing lets a later poll try again.
     */
    public static List<DlcRequiredEntry> pollMissingDownloadsForTitlePrompt() {
        if (promptedThisSession || hasSkipMarker()) {
            return List.of();
        }
        List<DlcRequiredEntry> missing = collectMissingDownloadsForPrompt();
        if (!missing.isEmpty()) {
            promptedThisSession = true;
        }
        return missing;
    }

    public static void markPrompted() {
        promptedThisSession = true;
    }

    /**
     * A FORCE file overrides SKIP, so SKIP counts only when FORCE is absent.
     */
    public static boolean hasSkipMarker() {
        if (hasForceMarker()) {
            return false;
        }
        Path requiredDir = getRequiredDir();
        if (requiredDir == null) {
            return false;
        }
        return Files.exists(requiredDir.resolve("SKIP"));
    }

    public static boolean hasForceMarker() {
        Path requiredDir = getRequiredDir();
        if (requiredDir == null) {
            return false;
        }
        return Files.exists(requiredDir.resolve("FORCE"));
    }

    /**
     * True only when a FORCE file exists and its text contains "forcerestart" in any case. An
     * empty FORCE file makes hasForceMarker true but this method false.
     */
    public static boolean hasForceRestartMarker() {
        Path requiredDir = getRequiredDir();
        if (requiredDir == null) {
            return false;
        }
        Path marker = requiredDir.resolve("FORCE");
        if (!Files.exists(marker)) {
            return false;
        }
        try {
            String content = Files.readString(marker);
            return content != null && content.toLowerCase(Locale.ROOT).contains("forcerestart");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static List<DlcRequiredEntry> loadEntries() {
        // getDlcRoot gives null when no roots are configured, and the loader is called with that
        // null.
        return DlcRequiredLoader.load(getDlcRoot());
    }

    /**
     * Returns the loaded entries followed by dependency entries found breadth-first that are not
     * already present. A dependency is added only if it has an identifier and its entry is marked
     * in-list. Duplicate top-level ids stay in the list, but the first one claims the id.
     */
    public static List<DlcRequiredEntry> loadAllEntries() {
        List<DlcRequiredEntry> entries = new ArrayList<>(loadEntries());
        Map<String, DlcRequiredEntry> index = new HashMap<>();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            // The first entry with a given id wins, so a later duplicate cannot hide it from
            // dependency lookups.
            index.putIfAbsent(id, entry);
        }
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
                // Dependencies whose entry is missing or not in-list are left out, so they are
                // never checked for downloads.
                if (depEntry == null || !depEntry.isInList()) {
                    continue;
                }
                // The dependency entry takes the id under which it was referenced, so buildIndex
                // and collectDependencies later find it under that id.
                depEntry.setIdentifier(id);
                index.put(id, depEntry);
                entries.add(depEntry);
                // Queued so that its own dependencies are expanded too. The index check above
                // stops a cycle from looping forever.
                queue.add(depEntry);
            }
        }
        return entries;
    }

    private static Path getDlcRoot() {
        return DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
    }

    /**
     * All three marker files live here, as SKIP and FORCE.
     */
    private static Path getRequiredDir() {
        Path dlcRoot = getDlcRoot();
        if (dlcRoot == null) {
            return null;
        }
        return dlcRoot.resolve("required");
    }

    /**
     * Maps each non-blank identifier to its entry. Null entries and blank ids are skipped, and on
     * duplicate ids the first entry wins.
     */
    public static Map<String, DlcRequiredEntry> buildIndex(List<DlcRequiredEntry> entries) {
        Map<String, DlcRequiredEntry> map = new HashMap<>();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            map.putIfAbsent(id, entry);
        }
        return map;
    }

    /**
     * Builds the reverse dependency map from each dependency id to the ids of the entries that
     * list it. For example, if A needs B and C and D needs B, the result is B to {A, D} and C to
     * {A}. Entries without an id contribute nothing.
     */
    public static Map<String, Set<String>> buildDependents(List<DlcRequiredEntry> entries) {
        Map<String, Set<String>> dependents = new HashMap<>();
        Map<String, DlcRequiredEntry> index = buildIndex(entries);
        for (DlcRequiredEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            for (DlcRequiredDependency dep : entry.getDependencies()) {
                String depId = dep == null ? null : dep.getIdentifier();
                if (depId == null || depId.isBlank()) {
                    continue;
                }
                if (!index.containsKey(depId) && dep != null && dep.getEntry() != null) {
                    index.put(depId, dep.getEntry());
                }
                dependents.computeIfAbsent(depId, k -> new HashSet<>()).add(id);
            }
        }
        return dependents;
    }

    /**
     * Walks breadth-first from the given roots through every dependency and returns each reachable
     * entry once, roots included, in visit order. Lookups use the full expanded entry list, so the
     * returned objects are the loaded instances where one exists.
     */
    public static List<DlcRequiredEntry> collectDependencies(List<DlcRequiredEntry> roots) {
        List<DlcRequiredEntry> result = new ArrayList<>();
        if (roots == null || roots.isEmpty()) {
            return result;
        }
        List<DlcRequiredEntry> all = loadAllEntries();
        Map<String, DlcRequiredEntry> index = buildIndex(all);
        ArrayDeque<DlcRequiredEntry> queue = new ArrayDeque<>(roots);
        Set<String> seen = new HashSet<>();
        while (!queue.isEmpty()) {
            DlcRequiredEntry entry = queue.poll();
            if (entry == null) {
                continue;
            }
            String id = entry.getIdentifier();
            if (id == null || id.isBlank()) {
                continue;
            }
            // The seen set stops cycles and repeats. A dependency shared by two roots appears only
            // once, at its first visit.
            if (!seen.add(id)) {
                continue;
            }
            // Swaps a caller's copy for the loaded entry with the same id, so dependencies are
            // read from the current config.
            DlcRequiredEntry resolved = index.getOrDefault(id, entry);
            result.add(resolved);
            for (DlcRequiredDependency dep : resolved.getDependencies()) {
                String depId = dep == null ? null : dep.getIdentifier();
                if (depId == null || depId.isBlank()) {
                    continue;
                }
                DlcRequiredEntry depEntry = index.get(depId);
                if (depEntry != null) {
                    queue.add(depEntry);
                } else if (dep != null && dep.getEntry() != null) {
                    queue.add(dep.getEntry());
                }
            }
        }
        return result;
    }

    /**
     * True as soon as one in-list entry has no usable file name or no file in the required folder.
     * The name is tried from the config's file_name, then from the direct URL, then from a
     * matching file already in the required folder. A .part name counts as missing. Entries
     * checked before the first miss may get their file_name key written.
     */
    public static boolean hasMissingDownloads() {
        List<DlcRequiredEntry> entries = loadAllEntries();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null || !entry.isInList()) {
                continue;
            }
            String fileName = normalizeFileName(entry.getRequiredFileName());
            if (fileName == null) {
                fileName = normalizeFileName(resolveFileNameLocal(entry));
            }
            if (fileName == null) {
                fileName = normalizeFileName(resolveExistingRequiredFile(entry));
            }
            // A .part file is a download left unfinished, so it must not count as present.
            if (isTempFileName(fileName)) {
                fileName = null;
            }
            entry.setResolvedFileName(fileName);
            if (fileName == null) {
                return true;
            }
            Path required = entry.resolveRequiredPath(fileName);
            if (required == null || !Files.exists(required)) {
                return true;
            }
            // Saves the name that was found, so the next run gets it from step one without
            // guessing or scanning.
            ensureFileNameKey(entry, fileName);
        }
        return false;
    }

    /**
     * Like hasMissingDownloads, but it skips entries the user removed and also reports an entry
     * whose file is present yet missing from an applied target. Here the resolved name is recorded
     * before the .part check, so a .part name stays cached on the entry.
     */
    public static boolean hasMissingDownloadsForPrompt() {
        List<DlcRequiredEntry> entries = loadAllEntries();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null || !entry.isInList() || entry.isUserRemoved()) {
                continue;
            }
            String fileName = normalizeFileName(entry.getRequiredFileName());
            if (fileName == null) {
                fileName = normalizeFileName(resolveFileNameLocal(entry));
            }
            if (fileName == null) {
                fileName = normalizeFileName(resolveExistingRequiredFile(entry));
            }
            entry.setResolvedFileName(fileName);
            if (isTempFileName(fileName)) {
                fileName = null;
            }
            if (fileName == null) {
                return true;
            }
            Path required = entry.resolveRequiredPath(fileName);
            if (required == null || !Files.exists(required)) {
                return true;
            }
            // Runs only after the required file is confirmed, so it checks the applied copies
            // rather than the download itself.
            if (entryNeedsApply(entry)) {
                return true;
            }
            ensureFileNameKey(entry, fileName);
        }
        return false;
    }

    /**
     * Skips the required-folder scan and the .part check. An entry is therefore missing when
     * neither file_name nor the direct URL gives a name, and a .part name is accepted if that file
     * exists. User-removed entries are still checked.
     */
    public static boolean hasMissingOrApply() {
        List<DlcRequiredEntry> entries = loadAllEntries();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null || !entry.isInList()) {
                continue;
            }
            String fileName = normalizeFileName(entry.getRequiredFileName());
            if (fileName == null) {
                fileName = normalizeFileName(resolveFileNameLocal(entry));
            }
            entry.setResolvedFileName(fileName);
            if (fileName == null) {
                return true;
            }
            Path required = entry.resolveRequiredPath(fileName);
            if (required == null || !Files.exists(required)) {
                return true;
            }
            ensureFileNameKey(entry, fileName);
            if (entryNeedsApply(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns every in-list entry that needs downloading, using the same name chain and .part rule
     * as hasMissingDownloads. Each entry whose file is present gets its file_name key saved.
     */
    public static List<DlcRequiredEntry> collectMissingDownloads() {
        List<DlcRequiredEntry> missing = new ArrayList<>();
        List<DlcRequiredEntry> entries = loadAllEntries();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null || !entry.isInList()) {
                continue;
            }
            String fileName = normalizeFileName(entry.getRequiredFileName());
            if (fileName == null) {
                fileName = normalizeFileName(resolveFileNameLocal(entry));
            }
            if (fileName == null) {
                fileName = normalizeFileName(resolveExistingRequiredFile(entry));
            }
            entry.setResolvedFileName(fileName);
            if (isTempFileName(fileName)) {
                fileName = null;
            }
            if (fileName == null) {
                missing.add(entry);
                continue;
            }
            Path required = entry.resolveRequiredPath(fileName);
            if (required == null || !Files.exists(required)) {
                missing.add(entry);
            } else {
                ensureFileNameKey(entry, fileName);
            }
        }
        return missing;
    }

    /**
     * Builds the list the title prompt shows: in-list entries the user has not removed that lack a
     * file or are not fully applied.
     */
    public static List<DlcRequiredEntry> collectMissingDownloadsForPrompt() {
        List<DlcRequiredEntry> missing = new ArrayList<>();
        List<DlcRequiredEntry> entries = loadAllEntries();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null || !entry.isInList() || entry.isUserRemoved()) {
                continue;
            }
            String fileName = normalizeFileName(entry.getRequiredFileName());
            if (fileName == null) {
                fileName = normalizeFileName(resolveFileNameLocal(entry));
            }
            if (fileName == null) {
                fileName = normalizeFileName(resolveExistingRequiredFile(entry));
            }
            entry.setResolvedFileName(fileName);
            if (isTempFileName(fileName)) {
                fileName = null;
            }
            if (fileName == null) {
                missing.add(entry);
                continue;
            }
            Path required = entry.resolveRequiredPath(fileName);
            // entryNeedsApply runs only when the file exists, because the || stops early.
            if (required == null || !Files.exists(required) || entryNeedsApply(entry)) {
                missing.add(entry);
            } else {
                ensureFileNameKey(entry, fileName);
            }
        }
        return missing;
    }

    /**
     * Like the prompt list, but it keeps user-removed entries and does not scan the required
     * folder for a name.
     */
    public static List<DlcRequiredEntry> collectMissingOrApply() {
        List<DlcRequiredEntry> list = new ArrayList<>();
        List<DlcRequiredEntry> entries = loadAllEntries();
        for (DlcRequiredEntry entry : entries) {
            if (entry == null || !entry.isInList()) {
                continue;
            }
            String fileName = normalizeFileName(entry.getRequiredFileName());
            if (fileName == null) {
                fileName = normalizeFileName(resolveFileNameLocal(entry));
            }
            entry.setResolvedFileName(fileName);
            if (isTempFileName(fileName)) {
                fileName = null;
            }
            if (fileName == null) {
                list.add(entry);
                continue;
            }
            Path required = entry.resolveRequiredPath(fileName);
            if (required == null || !Files.exists(required) || entryNeedsApply(entry)) {
                list.add(entry);
            } else {
                ensureFileNameKey(entry, fileName);
            }
        }
        return list;
    }

    /**
     * Checks only the directly loaded entries, so dependencies added by loadAllEntries are not
     * examined here.
     */
    public static boolean hasMissingAppliedTargets() {
        List<DlcRequiredEntry> entries = loadEntries();
        for (DlcRequiredEntry entry : entries) {
            if (entryNeedsApply(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when an in-list entry's file is missing from any of its applied targets. The name comes
     * from the cached resolved name, then the direct URL, then a Modrinth version lookup over the
     * network. The result is cached on the entry, even if it is null. With no applied targets the
     * loop does nothing and the result is false.
     */
    public static boolean entryNeedsApply(DlcRequiredEntry entry) {
        if (entry == null || !entry.isInList()) {
            return false;
        }
        String fileName = normalizeFileName(entry.getResolvedFileName());
        if (fileName == null || fileName.isBlank()) {
            fileName = normalizeFileName(guessFileName(entry));
            if (fileName == null) {
                String versionId = entry.getModrinthVersionId();
                if (versionId != null && !versionId.isBlank()) {
                    try {
                        ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersion(versionId);
                        if (version != null && version.fileName != null && !version.fileName.isBlank()) {
                            fileName = normalizeFileName(version.fileName);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            entry.setResolvedFileName(fileName);
        }
        // A cached .part name is dropped, so the next call resolves the name again rather than
        // trusting a partial download.
        if (isTempFileName(fileName)) {
            entry.setResolvedFileName(null);
            return true;
        }
        if (fileName == null) {
            return true;
        }
        // Every target must hold the file. For example, targets mods and extra with name foo.jar
        // need mods/foo.jar and extra/foo.jar.
        for (Path target : entry.resolveAppliedTargets()) {
            Path targetFile = resolveTarget(target, fileName);
            if (!Files.exists(targetFile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the last part of the entry's direct URL and accepts it only if DlcDownloadUtil thinks
     * it looks like a file name. Returns null otherwise, and never goes to the network.
     */
    public static String guessFileName(DlcRequiredEntry entry) {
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

    private static String resolveFileName(DlcRequiredEntry entry) {
        String versionId = entry == null ? null : entry.getModrinthVersionId();
        if (versionId != null && !versionId.isBlank()) {
            try {
                ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersion(versionId);
                if (version != null && version.fileName != null && !version.fileName.isBlank()) {
                    return version.fileName;
                }
            } catch (Exception ignored) {
            }
        }
        String fileName = guessFileName(entry);
        if (fileName != null && !fileName.isBlank()) {
            return fileName;
        }
        return null;
    }

    /**
     * The offline step of the name chain, which turns a blank guess into null.
     */
    private static String resolveFileNameLocal(DlcRequiredEntry entry) {
        String fileName = guessFileName(entry);
        if (fileName == null || fileName.isBlank()) {
            return null;
        }
        return fileName;
    }

    /**
     * Looks in the entry's required folder for a file named after the base name with any
     * extension. For example, base foo matches foo.jar, and also foo.v2.zip. JSON-like config
     * files and .part files are skipped. The first match in directory order wins, and any IO
     * error, such as a missing folder, gives null.
     */
    private static String resolveExistingRequiredFile(DlcRequiredEntry entry) {
        if (entry == null) {
            return null;
        }
        String base = entry.getBaseName();
        if (entry.getRequiredDir() == null || base == null || base.isBlank()) {
            return null;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(entry.getRequiredDir(), base + ".*")) {
            for (Path path : stream) {
                String name = path.getFileName() == null ? "" : path.getFileName().toString();
                if (Json5Util.isJsonLikeName(name)) {
                    continue;
                }
                if (name.endsWith(".part")) {
                    continue;
                }
                return name;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static void ensureFileNameKey(DlcRequiredEntry entry, String fileName) {
        if (entry == null) {
            return;
        }
        fileName = normalizeFileName(fileName);
        if (fileName == null) {
            return;
        }
        // Only fills in a missing key. An existing file_name is never replaced here;
        // updateFileNameKey does that.
        if (normalizeFileName(entry.getRequiredFileName()) != null) {
            return;
        }
        Path config = entry.getConfigPath();
        if (config == null || !Files.exists(config)) {
            return;
        }
        try {
            // The whole config is read and written back in the canonical key order, so adding this
            // one key can also rename, reorder or default other keys.
            JsonObject obj = DcConfigIO.read(config, DcConfigIO.Layout.DLC_STRUCTURED);
            if (obj == null) {
                return;
            }
            JsonObject reordered = reorderRequiredJson(obj, fileName);
            writeRequiredConfig(config, reordered);
            entry.setRequiredFileName(fileName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Like ensureFileNameKey, but it replaces any stored file_name. It still needs the config file
     * to exist.
     */
    public static void updateFileNameKey(DlcRequiredEntry entry, String fileName) {
        if (entry == null) {
            return;
        }
        fileName = normalizeFileName(fileName);
        if (fileName == null) {
            return;
        }
        Path config = entry.getConfigPath();
        if (config == null || !Files.exists(config)) {
            return;
        }
        try {
            JsonObject obj = DcConfigIO.read(config, DcConfigIO.Layout.DLC_STRUCTURED);
            if (obj == null) {
                return;
            }
            JsonObject reordered = reorderRequiredJson(obj, fileName);
            writeRequiredConfig(config, reordered);
            entry.setRequiredFileName(fileName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets or clears the user-removed flag in both the config and the entry. Clearing removes both
     * spellings of the key. Setting it always writes the capitalised one.
     */
    public static void updateUserRemoved(DlcRequiredEntry entry, boolean userRemoved) {
        if (entry == null) {
            return;
        }
        Path config = entry.getConfigPath();
        if (config == null || !Files.exists(config)) {
            return;
        }
        try {
            JsonObject obj = DcConfigIO.read(config, DcConfigIO.Layout.DLC_STRUCTURED);
            if (obj == null) {
                return;
            }
            if (userRemoved) {
                obj.addProperty("UserRemoved", true);
            } else {
                obj.remove("UserRemoved");
                obj.remove("userRemoved");
            }
            // Passes the entry's current name so rewriting the file keeps file_name. A blank name
            // falls back to the value already stored.
            JsonObject reordered = reorderRequiredJson(obj, entry.getRequiredFileName());
            writeRequiredConfig(config, reordered);
            entry.setUserRemoved(userRemoved);
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes to the path Json5Util gives for the DC format. If that differs from the source, the
     * source is deleted, which moves the config to the new format. A failed write returns null and
     * leaves the source in place.
     */
    private static Path writeRequiredConfig(Path config, JsonObject ordered) {
        if (config == null || ordered == null) {
            return null;
        }
        Path target = Json5Util.toDcPath(config);
        if (target == null) {
            return null;
        }
        if (!DcFormatUtil.write(target, ordered)) {
            return null;
        }
        // Deleting only after a successful write to a different path means a failed migration
        // never loses the config.
        if (!target.equals(config)) {
            try {
                Files.deleteIfExists(config);
            } catch (Exception ignored) {
            }
        }
        return target;
    }

    /**
     * Rebuilds the config with known keys first, in a fixed order, and fills defaults. Missing
     * strings become empty, priority becomes modrinth, isInList becomes true, isHidden becomes
     * false, dependencies becomes an empty string, DisplayName gets an empty en_us, and tip
     * becomes an empty object. file_name is left out when neither the override nor the stored
     * value is non-blank.
     */
    private static JsonObject reorderRequiredJson(JsonObject obj, String fileNameOverride) {
        JsonObject ordered = new JsonObject();
        ordered.addProperty("modrinth_projectid", getString(obj, "modrinth_projectid"));
        ordered.addProperty("modrinth_versionid", getString(obj, "modrinth_versionid"));
        JsonElement directUrl = obj.get("directUrl");
        if (directUrl == null || directUrl.isJsonNull()) {
            ordered.addProperty("directUrl", "");
        } else {
            ordered.add("directUrl", directUrl);
        }
        String priority = getString(obj, "priority");
        if (priority == null || priority.isBlank()) {
            priority = "modrinth";
        }
        ordered.addProperty("priority", priority);
        ordered.addProperty("identifier", getString(obj, "identifier"));
        String fileName = fileNameOverride;
        if (fileName == null || fileName.isBlank()) {
            fileName = getString(obj, "file_name");
        }
        if (fileName != null && !fileName.isBlank()) {
            ordered.addProperty("file_name", fileName);
        }
        String applied = getString(obj, "appliedTarget");
        ordered.addProperty("appliedTarget", applied == null ? "" : applied);
        ordered.addProperty("isInList", getBoolean(obj, "isInList", true));
        ordered.addProperty("isHidden", getBoolean(obj, "isHidden", false));
        boolean userRemoved = getBoolean(obj, "UserRemoved", false) || getBoolean(obj, "userRemoved", false);
        if (userRemoved) {
            ordered.addProperty("UserRemoved", true);
        }
        JsonElement deps = obj.get("dependencies");
        // The absent key is written as an empty string rather than an empty array.
        ordered.add("dependencies", deps == null ? new JsonPrimitive("") : deps);
        JsonObject display = null;
        if (obj.has("DisplayName") && obj.get("DisplayName").isJsonObject()) {
            display = obj.getAsJsonObject("DisplayName");
        } else if (obj.has("displayName") && obj.get("displayName").isJsonObject()) {
            display = obj.getAsJsonObject("displayName");
        }
        if (display == null) {
            display = new JsonObject();
            display.addProperty("en_us", "");
        }
        ordered.add("DisplayName", display);
        JsonObject tip = (obj.has("tip") && obj.get("tip").isJsonObject())
                ? obj.getAsJsonObject("tip")
                : new JsonObject();
        ordered.add("tip", tip);
        // Unknown keys are copied after the known ones in their original order. Keys already
        // written are skipped, so known keys take the canonical values above.
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            if (ordered.has(key)) {
                continue;
            }
            if ("displayName".equals(key) || "UserRemoved".equals(key) || "userRemoved".equals(key)) {
                continue;
            }
            ordered.add(key, entry.getValue());
        }
        return ordered;
    }

    /**
     * Returns "" rather than null for a missing, null or non-primitive value, so reordered configs
     * always carry the string keys.
     */
    private static String getString(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return "";
        }
        return obj.get(key).getAsString();
    }

    /**
     * Keeps the fallback whenever the value is missing, not a primitive, or fails to convert.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            return obj.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A target whose own name ends in .jar or .zip is taken as the file itself. For example,
     * mods/foo.jar stays as it is, while the folder mods becomes mods/<fileName>.
     */
    private static Path resolveTarget(Path targetDir, String fileName) {
        if (targetDir == null || fileName == null || fileName.isBlank()) {
            return null;
        }
        String name = targetDir.getFileName() == null ? "" : targetDir.getFileName().toString();
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return targetDir;
        }
        return targetDir.resolve(fileName);
    }

    /**
     * Strips any URL query, trims the name, and rejects empty or JSON-like names by returning
     * null. Characters that are illegal in Windows file names become underscores, so after the
     * query strip a/b.jar becomes a_b.jar. Every caller compares names only after this step.
     */
    private static String normalizeFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String trimmed = DlcDownloadUtil.stripQuery(fileName);
        if (trimmed == null) {
            return null;
        }
        trimmed = trimmed.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (Json5Util.isJsonLikeName(trimmed)) {
            return null;
        }
        return trimmed.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Matches any case, so Mod.JAR.PART counts as unfinished. A null name is not treated as
     * temporary.
     */
    private static boolean isTempFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        return fileName.toLowerCase(Locale.ROOT).endsWith(".part");
    }
}
