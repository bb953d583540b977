/*
 * Finds remote download configs under the DLC root's remote folder, turns each one into a
 * DlcRemoteEntry and writes it back to disk in a fixed layout. load walks the folder and keeps one
 * file per key from DcFormatUtil.stripConfigExtension. It reads each kept file through readEntry
 * and then links dependencies by identifier; loadSingle does the same read for a single path.
 * readEntry parses the file and passes it to normalizeRemoteObject, which recursively builds the
 * entry and an ordered JsonObject; that object is then written back as .dc. Before any lookup, a
 * legacy info/remote folder is merged into remote.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.core.DcFormatUtil;
import com.selladex.dlc_manager.core.DlcTooltipLoader;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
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
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class DlcRemoteLoader {
    /**
     * One shared Gson instance, used only by readConfigObject together with a lenient JsonReader.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Only static helpers; never instantiated.
     */
    private DlcRemoteLoader() {}

    /**
     * Returns an empty list for a null root or when remote is not a directory after the legacy
     * merge. Otherwise it returns one entry per selected file, minus files that fail to parse.
     * Reading may rewrite or convert files on disk, so this call has side effects.
     */
    public static List<DlcRemoteEntry> load(Path dlcRoot) {
        if (dlcRoot == null) {
            return List.of();
        }
        // Must run first: it merges info/remote into remote, so the directory check below sees the
        // merged result.
        Path remoteRoot = ensureRemoteRoot(dlcRoot);
        // Anything under remote/redirect is excluded from the walk below.
        Path redirectRoot = remoteRoot.resolve("redirect");
        if (!Files.isDirectory(remoteRoot)) {
            return List.of();
        }
        List<DlcRemoteEntry> entries = new ArrayList<>();
        // Maps each key to its winning file. LinkedHashMap keeps each key in the order it was
        // first seen, even when a later file replaces the value.
        Map<String, Path> selectedFiles = new LinkedHashMap<>();
        try (Stream<Path> stream = Files.walk(remoteRoot)) {
            stream.filter(Files::isRegularFile)
                    .filter(path -> isRemoteConfigName(path.getFileName().toString()))
                    .filter(path -> !path.normalize().startsWith(redirectRoot))
                    .filter(path -> !shouldSkipFile(path))
                    .forEach(path -> {
                        // Backslashes become '/', so the same relative path gives the same key
                        // whatever the platform's separator.
                        String rel = remoteRoot.relativize(path).toString().replace('\\', '/');
                        String key = DcFormatUtil.stripConfigExtension(rel);
                        Path current = selectedFiles.get(key);
                        // Files that share a key compete by extension: a .dc (3) beats a .json5
                        // (2), which beats a .json (1). The comparison is strict, so on a tie the
                        // file walked first stays.
                        if (current == null || configPriority(path) > configPriority(current)) {
                            selectedFiles.put(key, path);
                        }
                    });
        } catch (IOException ignored) {
        }
        // Only winners are parsed, so a losing file that shares a key is neither read nor
        // converted here.
        for (Path candidate : selectedFiles.values()) {
            DlcRemoteEntry entry = readEntry(candidate, dlcRoot, remoteRoot);
            if (entry != null) {
                entries.add(entry);
            }
        }
        // Runs after every entry exists, so dependencies given only by name can be matched against
        // the whole set.
        linkIdentifierDependencies(entries);
        return entries;
    }

    /**
     * Reads one config. Returns null for null inputs, a missing remote directory, a path that
     * cannot be resolved to an existing file, or a file that fails to parse. Like load it may
     * rewrite the file, but it does not link dependencies by identifier.
     */
    public static DlcRemoteEntry loadSingle(Path configPath, Path dlcRoot) {
        if (configPath == null || dlcRoot == null) {
            return null;
        }
        Path remoteRoot = ensureRemoteRoot(dlcRoot);
        // Callers may still hold a path inside the old info/remote folder, which ensureRemoteRoot
        // has just moved.
        Path legacyRoot = dlcRoot.resolve("info").resolve("remote");
        if (!Files.isDirectory(remoteRoot)) {
            return null;
        }
        Path resolved = configPath;
        if (!Files.exists(resolved)) {
            // A missing path is first tried against config-extension siblings; for example, a
            // requested foo.json that now exists only as foo.dc.
            Path alt = resolveConfigPathWithDc(resolved);
            if (alt != null && Files.exists(alt)) {
                resolved = alt;
            }
            try {
                // A path under info/remote is rebased onto remote with the same relative part,
                // e.g. info/remote/a/b.dc becomes remote/a/b.dc. Any exception here keeps the path
                // as it was, and the exists check below decides.
                Path normalized = resolved.normalize();
                if (normalized.startsWith(legacyRoot.normalize())) {
                    Path relative = legacyRoot.relativize(normalized);
                    resolved = remoteRoot.resolve(relative);
                }
            } catch (Exception ignored) {
            }
            if (!Files.exists(resolved)) {
                return null;
            }
        }
        // Even when the given path exists, an existing .dc sibling takes precedence, matching the
        // priority used by load.
        Path dcAlt = DcFormatUtil.toDcPath(resolved);
        if (dcAlt != null && Files.exists(dcAlt)) {
            resolved = dcAlt;
        }
        return readEntry(resolved, dlcRoot, remoteRoot);
    }

    /**
     * Adds, to each entry's remote dependencies, the loaded entries whose identifiers appear in
     * its dependency names. Example: A lists names [B, A] and B is loaded, so A gets [B]; the name
     * A is skipped because it points to A itself.
     */
    private static void linkIdentifierDependencies(List<DlcRemoteEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        Map<String, DlcRemoteEntry> index = new HashMap<>();
        for (DlcRemoteEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            String identifier = entry.getDlcIdentifier();
            if (identifier == null || identifier.isBlank()) {
                continue;
            }
            // When identifiers are duplicated, the entry seen first wins; later duplicates are
            // never linked by name.
            index.putIfAbsent(identifier, entry);
        }
        for (DlcRemoteEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            // Inline dependency entries come first, and their identifiers seed seen, so a
            // dependency given both inline and by name is not added twice.
            List<DlcRemoteEntry> linked = new ArrayList<>(entry.getRemoteDependencies());
            Set<String> seen = new HashSet<>();
            for (DlcRemoteEntry dep : linked) {
                if (dep != null && dep.getDlcIdentifier() != null) {
                    seen.add(dep.getDlcIdentifier());
                }
            }
            for (String depId : entry.getDependencyNames()) {
                if (depId == null || depId.isBlank() || seen.contains(depId)) {
                    continue;
                }
                DlcRemoteEntry depEntry = index.get(depId);
                // Names with no loaded entry are left out of the linked list but stay in the
                // dependency names.
                if (depEntry != null && depEntry != entry) {
                    linked.add(depEntry);
                    seen.add(depId);
                }
            }
            // Set even when nothing was added, so each entry ends up holding a new list copied
            // from its old one.
            entry.setRemoteDependencies(linked);
        }
    }

    /**
     * Returns null when the file cannot be parsed; otherwise returns the entry, with configPath
     * set to where the config lives after any migration.
     */
    private static DlcRemoteEntry readEntry(Path path, Path dlcRoot, Path remoteRoot) {
        JsonObject obj = readConfigObject(path);
        if (obj == null) {
            return null;
        }
        String fileName = DcFormatUtil.stripConfigExtension(path.getFileName().toString());
        Path relative = remoteRoot.relativize(path);
        // baseDir mirrors the config's folder under dlcRoot: remote/packs/a.dc gives
        // dlcRoot/packs. A file directly in remote gives dlcRoot itself, because resolving an
        // empty string returns the same path.
        Path baseDir = dlcRoot.resolve(relative.getParent() == null ? "" : relative.getParent().toString());
        NormalizedRemote normalized = normalizeRemoteObject(obj, fileName, dlcRoot, baseDir);
        if (normalized == null) {
            return null;
        }
        DlcRemoteEntry entry = normalized.entry;
        Path finalPath = path;
        // normalizeRemoteObject already fills the hint from file_name, the URL or the fallback;
        // this covers the case where all of those came out blank.
        if (entry.getFileNameHint() == null || entry.getFileNameHint().isBlank()) {
            entry.setFileNameHint(fileName);
        }
        boolean isDc = DcFormatUtil.isDcName(path.getFileName().toString());
        if (isDc) {
            // A .dc file is rewritten only when needsKeyMigration reports legacy key names or a
            // missing file_name or identifier.
            if (needsKeyMigration(obj)) {
                DcFormatUtil.write(path, normalized.ordered);
            }
        } else {
            // Any other format is converted: the normalized object is written as a .dc sibling.
            // Only when that write reports success is the source deleted and the entry pointed at
            // the .dc file. If the delete fails, both files remain, and the .dc wins by priority
            // on the next load.
            Path dcPath = DcFormatUtil.toDcPath(path);
            boolean migratedToDc = dcPath != null && DcFormatUtil.write(dcPath, normalized.ordered);
            if (migratedToDc) {
                finalPath = dcPath;
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            }
        }
        entry.setConfigPath(finalPath);
        return entry;
    }

    /**
     * Returns null for a null or rootless path, an I/O error or malformed JSON, and the caller
     * then skips the file. .dc files go through DcFormatUtil.read. Other files use Gson's lenient
     * mode, which also accepts relaxed syntax such as comments and unquoted names.
     */
    private static JsonObject readConfigObject(Path path) {
        if (path == null || path.getFileName() == null) {
            return null;
        }
        String name = path.getFileName().toString();
        if (DcFormatUtil.isDcName(name)) {
            return DcFormatUtil.read(path);
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonReader jsonReader = new JsonReader(reader);
            jsonReader.setLenient(true);
            return GSON.fromJson(jsonReader, JsonObject.class);
        } catch (IOException | JsonSyntaxException ignored) {
            return null;
        }
    }

    /**
     * A file counts as a config when Json5Util accepts it as JSON-like or DcFormatUtil accepts it
     * as a .dc name.
     */
    private static boolean isRemoteConfigName(String fileName) {
        return Json5Util.isJsonLikeName(fileName) || DcFormatUtil.isDcName(fileName);
    }

    /**
     * Null or rootless paths are skipped and .dc files never are; any other file defers to
     * Json5Util.shouldSkipLegacy.
     */
    private static boolean shouldSkipFile(Path path) {
        if (path == null || path.getFileName() == null) {
            return true;
        }
        String name = path.getFileName().toString();
        if (DcFormatUtil.isDcName(name)) {
            return false;
        }
        return Json5Util.shouldSkipLegacy(path);
    }

    /**
     * Ranks a file by its lower-cased extension, so FOO.JSON5 ranks 2 just like foo.json5; unknown
     * extensions and null paths rank 0.
     */
    private static int configPriority(Path path) {
        if (path == null || path.getFileName() == null) {
            return 0;
        }
        String name = path.getFileName().toString().toLowerCase();
        if (name.endsWith(".dc")) {
            return 3;
        }
        if (name.endsWith(".json5")) {
            return 2;
        }
        if (name.endsWith(".json")) {
            return 1;
        }
        return 0;
    }

    /**
     * For a name that already has a config extension, prefers an existing .dc sibling, then (for
     * JSON-like names) an existing .json5 sibling, else returns the path unchanged. A bare name
     * foo tries foo.dc, foo.json5 and foo.json in that order. If none of them exists it still
     * returns foo.dc, so callers must check existence. Returns null for a null path or a bare name
     * with no parent.
     */
    private static Path resolveConfigPathWithDc(Path path) {
        if (path == null) {
            return null;
        }
        if (path.getFileName() == null) {
            return path;
        }
        String name = path.getFileName().toString();
        if (DcFormatUtil.isDcName(name) || Json5Util.isJsonLikeName(name)) {
            Path dc = DcFormatUtil.toDcPath(path);
            if (dc != null && Files.exists(dc)) {
                return dc;
            }
            if (Json5Util.isJsonLikeName(name)) {
                Path json5 = Json5Util.toJson5Path(path);
                if (json5 != null && Files.exists(json5)) {
                    return json5;
                }
            }
            return path;
        }
        Path dir = path.getParent();
        String base = name;
        if (dir == null) {
            return null;
        }
        Path dc = dir.resolve(base + ".dc");
        if (Files.exists(dc)) {
            return dc;
        }
        Path json5 = dir.resolve(base + ".json5");
        if (Files.exists(json5)) {
            return json5;
        }
        Path json = dir.resolve(base + ".json");
        if (Files.exists(json)) {
            return json;
        }
        return dc;
    }

    /**
     * Whenever info/remote is a directory, its contents are merged into remote, whether or not
     * remote already exists. The remote path is returned even when it was never created.
     */
    private static Path ensureRemoteRoot(Path dlcRoot) {
        Path remoteRoot = dlcRoot.resolve("remote");
        Path legacyRoot = dlcRoot.resolve("info").resolve("remote");
        if (!Files.exists(remoteRoot) && Files.isDirectory(legacyRoot)) {
            moveLegacyRemote(legacyRoot, remoteRoot);
        } else if (Files.isDirectory(legacyRoot)) {
            moveLegacyRemote(legacyRoot, remoteRoot);
        }
        return remoteRoot;
    }

    /**
     * Files already present in remote win: the legacy copy is deleted instead of moved. Emptied
     * subfolders are removed after their contents, and the legacy root is removed last. Any I/O
     * error stops the merge silently, and a later call walks the remaining tree again.
     */
    private static void moveLegacyRemote(Path legacyRoot, Path remoteRoot) {
        try {
            // If remote cannot be created, nothing is moved.
            Files.createDirectories(remoteRoot);
        } catch (IOException ignored) {
            return;
        }
        try {
            Files.walkFileTree(legacyRoot, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path relative = legacyRoot.relativize(file);
                    Path target = remoteRoot.resolve(relative);
                    if (!Files.exists(target)) {
                        // The target's parent folders are created per file, since nested folders
                        // under remote may not exist yet.
                        Files.createDirectories(target.getParent());
                        Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.deleteIfExists(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // The legacy root is skipped here and deleted once the walk has returned.
                    if (!dir.equals(legacyRoot)) {
                        Files.deleteIfExists(dir);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            Files.deleteIfExists(legacyRoot);
        } catch (IOException ignored) {
        }
    }

    /**
     * Builds the runtime entry and the ordered JsonObject that is written back; returns null only
     * for a null object. fallbackName is the file name for top-level configs, the map key for
     * keyed nested dependencies, and null for other nested ones.
     */
    private static NormalizedRemote normalizeRemoteObject(JsonObject obj, String fallbackName, Path dlcRoot, Path baseDir) {
        if (obj == null) {
            return null;
        }
        List<String> directUrls = getDirectUrls(obj);
        // The first URL of the list becomes directUrl. When the list is empty, the plain string
        // value is tried instead.
        String directUrl = directUrls.isEmpty() ? getString(obj, "directUrl") : directUrls.get(0);
        String projectId = getString(obj, "modrinth_projectid");
        String versionId = getString(obj, "modrinth_versionid");
        String curseProjectId = getString(obj, "curseforge_projectid");
        String curseFileId = getString(obj, "curseforge_fileid");
        String priority = getString(obj, "priority");
        String identifier = null;
        String fileName = getString(obj, "file_name");
        String appliedTarget = getString(obj, "appliedTarget");
        if (appliedTarget != null) {
            appliedTarget = appliedTarget.trim();
        }
        boolean fileNameExplicit = fileName != null && !fileName.isBlank();
        // With no fallbackName, the name comes from the URL, then the Modrinth project id, then
        // the CurseForge project id. For example, a directUrl ending in mods/x.jar yields x.jar
        // via extractFileName.
        String nameFallback = fallbackName;
        if (nameFallback == null || nameFallback.isBlank()) {
            if (directUrl != null && !directUrl.isBlank()) {
                nameFallback = extractFileName(directUrl);
            } else if (projectId != null && !projectId.isBlank()) {
                nameFallback = projectId;
            } else if (curseProjectId != null && !curseProjectId.isBlank()) {
                nameFallback = curseProjectId;
            }
        }
        // Looks up identifier, dlc_identifier, file_name, dlc_name and name in that order, before
        // falling back to nameFallback.
        identifier = resolveIdentifier(obj, nameFallback);
        // A missing file_name is taken from the URL's last segment, or else from the fallback
        // name.
        if (fileName == null || fileName.isBlank()) {
            if (directUrl != null && !directUrl.isBlank()) {
                fileName = extractFileName(directUrl);
            }
            if (fileName == null || fileName.isBlank()) {
                fileName = nameFallback;
            }
        }
        // Only string-like values under usable language keys survive. If none survive, en_us is
        // set to the fallback name or to an empty string.
        JsonObject displayObj = sanitizeLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName"));
        if (displayObj.entrySet().isEmpty()) {
            displayObj = new JsonObject();
            displayObj.addProperty("en_us", nameFallback == null ? "" : nameFallback);
        }
        // Makes identifier non-null before it is written and read back with getAsString below.
        if (identifier == null || identifier.isBlank()) {
            identifier = nameFallback == null ? "" : nameFallback;
        }
        // tip is kept as found, or replaced by an empty object when absent; only readLocalized
        // filters it, for the entry.
        JsonObject tipObj = JsonCaseUtil.getObjectIgnoreCase(obj, "tip");
        if (tipObj == null) {
            tipObj = new JsonObject();
        }
        // An unparsable or missing type defaults to MOD.
        DlcType type = DlcTooltipLoader.parseTypeString(getString(obj, "type"));
        if (type == null) {
            type = DlcType.MOD;
        }
        // isInList falls back to the older isShownInList key, which itself defaults to true; the
        // older key is dropped from the written object below.
        boolean legacyShown = getBoolean(obj, "isShownInList", true);
        boolean inList = getBoolean(obj, "isInList", legacyShown);
        boolean hidden = getBoolean(obj, "isHidden", false);
        boolean allowEnableByAll = getBoolean(obj, "AllowEnableByAll", true);
        boolean alarm = getBoolean(obj, "alarm", false);
        // An UNKNOWN type with no applied target is kept out of the list, whatever isInList said.
        if (type == DlcType.UNKNOWN && (appliedTarget == null || appliedTarget.isBlank())) {
            inList = false;
        }
        DependencyResult deps = normalizeDependencies(JsonCaseUtil.getIgnoreCase(obj, "dependencies"), dlcRoot, baseDir);
        DependencyResult conflicts = normalizeConflicts(JsonCaseUtil.getIgnoreCase(obj, "conflicts"));
        // Canonical keys are written first, in this fixed order, with empty strings for missing
        // ids, so every written config has the same key layout.
        JsonObject ordered = new JsonObject();
        ordered.addProperty("curseforge_projectid", curseProjectId == null ? "" : curseProjectId);
        ordered.addProperty("curseforge_fileid", curseFileId == null ? "" : curseFileId);
        ordered.addProperty("modrinth_projectid", projectId == null ? "" : projectId);
        ordered.addProperty("modrinth_versionid", versionId == null ? "" : versionId);
        // Several URLs stay an array, while one URL or none becomes a string; a one-element source
        // array is therefore written back as a plain string.
        if (directUrls.size() > 1) {
            JsonArray urls = new JsonArray();
            for (String url : directUrls) {
                urls.add(url);
            }
            ordered.add("directUrl", urls);
        } else {
            ordered.addProperty("directUrl", directUrl == null ? "" : directUrl);
        }
        // A missing or blank priority defaults to curseforge.
        ordered.addProperty("priority", priority == null || priority.isBlank() ? "curseforge" : priority);
        ordered.addProperty("identifier", identifier);
        ordered.addProperty("type", DlcTooltipLoader.toTypeString(type));
        // appliedTarget and file_name are written only when non-blank; the other canonical keys
        // are written every time.
        if (appliedTarget != null && !appliedTarget.isBlank()) {
            ordered.addProperty("appliedTarget", appliedTarget);
        }
        if (fileName != null && !fileName.isBlank()) {
            ordered.addProperty("file_name", fileName);
        }
        ordered.addProperty("isInList", inList);
        ordered.addProperty("isHidden", hidden);
        ordered.addProperty("AllowEnableByAll", allowEnableByAll);
        ordered.add("dependencies", deps.element);
        ordered.add("conflicts", conflicts.element);
        ordered.add("DisplayName", displayObj);
        ordered.addProperty("alarm", alarm);
        ordered.add("tip", tipObj);
        // Remaining source keys are carried over after the canonical ones. Keys already written
        // are not overwritten, and the listed legacy and alias keys are dropped.
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (key == null || ordered.has(key)) {
                continue;
            }
            if ("platform".equalsIgnoreCase(key) || "projectid".equalsIgnoreCase(key) || "version".equalsIgnoreCase(key)
                    || "modid".equalsIgnoreCase(key) || "dlc_name".equalsIgnoreCase(key) || "dlc_identifier".equalsIgnoreCase(key)
                    || "identifier".equalsIgnoreCase(key) || "isShownInList".equalsIgnoreCase(key)) {
                continue;
            }
            ordered.add(key, entry.getValue());
        }
        // The entry is filled from ordered rather than from the source, so it sees the same
        // defaults that are written to disk, e.g. an empty-string id or the curseforge priority.
        DlcRemoteEntry entry = new DlcRemoteEntry(null, dlcRoot, baseDir, nameFallback);
        // Array items are filtered for blanks again before being handed to the entry.
        if (ordered.get("directUrl") != null && ordered.get("directUrl").isJsonArray()) {
            List<String> urls = new ArrayList<>();
            ordered.getAsJsonArray("directUrl").forEach(el -> {
                if (el != null && el.isJsonPrimitive()) {
                    String url = el.getAsString();
                    if (url != null && !url.isBlank()) {
                        urls.add(url);
                    }
                }
            });
            entry.setDirectUrls(urls);
        } else {
            entry.setDirectUrl(ordered.get("directUrl").getAsString());
        }
        entry.setModrinthProjectId(ordered.get("modrinth_projectid").getAsString());
        entry.setModrinthVersionId(ordered.get("modrinth_versionid").getAsString());
        entry.setCurseforgeProjectId(ordered.get("curseforge_projectid").getAsString());
        entry.setCurseforgeFileId(ordered.get("curseforge_fileid").getAsString());
        entry.setDownloadPriority(ordered.get("priority").getAsString());
        entry.setDlcIdentifier(ordered.get("identifier").getAsString());
        String resolvedFileName = fileName;
        if (resolvedFileName == null || resolvedFileName.isBlank()) {
            resolvedFileName = nameFallback;
        }
        entry.setFileNameHint(resolvedFileName);
        entry.setFileNameExplicit(fileNameExplicit);
        entry.setType(type);
        entry.setAppliedTargetRaw(appliedTarget);
        entry.setInList(inList);
        entry.setHidden(hidden);
        entry.setAllowEnableByAll(allowEnableByAll);
        // The names cover every form a dependency can take; entries holds only dependencies given
        // inline as full configs. linkIdentifierDependencies later adds loaded entries for the
        // remaining names.
        entry.setDependencyNames(deps.names);
        entry.setConflictNames(conflicts.names);
        entry.setRemoteDependencies(deps.entries);
        entry.setDisplayNames(readLocalized(displayObj));
        entry.setTips(readLocalized(tipObj));
        entry.setAlarm(alarm);
        return new NormalizedRemote(entry, ordered);
    }

    /**
     * Accepts a string, an array, or an object in several shapes. Returns the element to write
     * back, every dependency name found, and the nested entries built from inline configs. A
     * missing or null value becomes an empty string with no names.
     */
    private static DependencyResult normalizeDependencies(JsonElement element, Path dlcRoot, Path baseDir) {
        DependencyResult result = new DependencyResult();
        if (element == null || element.isJsonNull()) {
            result.element = new JsonPrimitive("");
            return result;
        }
        // A string is written back as it is but split into names; "a, b" gives names [a, b].
        if (element.isJsonPrimitive()) {
            String raw = element.getAsString();
            result.element = new JsonPrimitive(raw);
            result.names.addAll(splitNames(raw));
            return result;
        }
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                // Null array items are dropped from the written array.
                if (child == null || child.isJsonNull()) {
                    continue;
                }
                if (child.isJsonPrimitive()) {
                    String raw = child.getAsString();
                    array.add(new JsonPrimitive(raw));
                    result.names.addAll(splitNames(raw));
                    continue;
                }
                // Non-primitive items recurse, so arrays of objects or nested arrays are handled
                // the same way.
                DependencyResult childResult = normalizeDependencies(child, dlcRoot, baseDir);
                array.add(childResult.element);
                result.names.addAll(childResult.names);
                result.entries.addAll(childResult.entries);
            }
            result.element = array;
            return result;
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            // Checked before isRemoteConfigObject, because identifier and file_name also mark a
            // full config. An object such as {identifier: x} therefore stays a bare reference
            // instead of becoming a nested entry.
            if (isIdentifierOnlyObject(obj)) {
                String identifier = resolveIdentifier(obj, null);
                JsonObject ordered = new JsonObject();
                ordered.addProperty("identifier", identifier == null ? "" : identifier);
                result.element = ordered;
                if (identifier != null && !identifier.isBlank()) {
                    result.names.add(identifier);
                }
                return result;
            }
            // An inline config becomes a nested entry with no fallback name; its baseDir is the
            // parent's.
            if (isRemoteConfigObject(obj)) {
                NormalizedRemote normalized = normalizeRemoteObject(obj, null, dlcRoot, baseDir);
                if (normalized != null) {
                    result.element = normalized.ordered;
                    result.entries.add(normalized.entry);
                    String identifier = normalized.entry.getDlcIdentifier();
                    if (identifier != null && !identifier.isBlank()) {
                        result.names.add(identifier);
                    }
                } else {
                    result.element = new JsonPrimitive("");
                }
                return result;
            }
            // Any other object is read as a map from key to dependency. Null values and blank
            // strings are dropped.
            JsonObject ordered = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                if (value == null || value.isJsonNull()) {
                    continue;
                }
                if (value.isJsonPrimitive()) {
                    if (value.getAsJsonPrimitive().isString()) {
                        String raw = value.getAsString();
                        if (raw.isBlank()) {
                            continue;
                        }
                        // A string value becomes a reference object: {libA: "lib-a"} is written as
                        // {libA: {identifier: lib-a}} and adds the name lib-a.
                        JsonObject childOrdered = new JsonObject();
                        childOrdered.addProperty("identifier", raw);
                        ordered.add(key, childOrdered);
                        result.names.add(raw);
                        continue;
                    }
                    ordered.add(key, value);
                    continue;
                }
                if (value.isJsonObject()) {
                    JsonObject childObj = value.getAsJsonObject();
                    if (isIdentifierOnlyObject(childObj)) {
                        // For an identifier-only value, the key serves as the fallback identifier.
                        String identifier = resolveIdentifier(childObj, key);
                        JsonObject childOrdered = new JsonObject();
                        childOrdered.addProperty("identifier", identifier == null ? "" : identifier);
                        ordered.add(key, childOrdered);
                        if (identifier != null && !identifier.isBlank()) {
                            result.names.add(identifier);
                        }
                        continue;
                    }
                    // Other object values become nested entries with the key as fallback name, so
                    // {libB: {directUrl: ...}} with no identifier gets the identifier libB.
                    NormalizedRemote normalized = normalizeRemoteObject(childObj, key, dlcRoot, baseDir);
                    if (normalized != null) {
                        ordered.add(key, normalized.ordered);
                        result.entries.add(normalized.entry);
                        String identifier = normalized.entry.getDlcIdentifier();
                        if (identifier != null && !identifier.isBlank()) {
                            result.names.add(identifier);
                        }
                        continue;
                    }
                    ordered.add(key, value);
                    continue;
                }
                // Array values recurse, and their names and entries are merged in.
                if (value.isJsonArray()) {
                    DependencyResult childResult = normalizeDependencies(value, dlcRoot, baseDir);
                    ordered.add(key, childResult.element);
                    result.names.addAll(childResult.names);
                    result.entries.addAll(childResult.entries);
                    continue;
                }
                ordered.add(key, value);
            }
            result.element = ordered;
            return result;
        }
        result.element = new JsonPrimitive("");
        return result;
    }

    /**
     * Works like normalizeDependencies but collects names only, never entries. An object is
     * reduced to its identifier string, so conflicts are written as strings or arrays of them.
     * Null array items become empty strings.
     */
    private static DependencyResult normalizeConflicts(JsonElement element) {
        DependencyResult result = new DependencyResult();
        if (element == null || element.isJsonNull()) {
            result.element = new JsonPrimitive("");
            return result;
        }
        if (element.isJsonPrimitive()) {
            String raw = element.getAsString();
            result.element = new JsonPrimitive(raw);
            result.names.addAll(splitNames(raw));
            return result;
        }
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                DependencyResult childResult = normalizeConflicts(child);
                array.add(childResult.element);
                result.names.addAll(childResult.names);
            }
            result.element = array;
            return result;
        }
        if (element.isJsonObject()) {
            // resolveIdentifier has no fallback here, so an object without identifier keys becomes
            // an empty string and adds no name. The identifier is split too, so "a,b" gives two
            // names.
            String name = resolveIdentifier(element.getAsJsonObject(), null);
            result.element = new JsonPrimitive(name == null ? "" : name);
            result.names.addAll(splitNames(name));
            return result;
        }
        result.element = new JsonPrimitive("");
        return result;
    }

    /**
     * Splits on runs of commas, CRs and newlines, trims each part and drops empties. "a, b\n\nc"
     * gives [a, b, c], while "a b" stays a single name.
     */
    private static List<String> splitNames(String raw) {
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (String part : raw.split("[\\n\\r,]+")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                names.add(trimmed);
            }
        }
        return names;
    }

    /**
     * Returns trimmed, non-blank URLs from a string or an array; non-primitive array items are
     * skipped. A missing or object value gives an empty list.
     */
    private static List<String> getDirectUrls(JsonObject obj) {
        if (obj == null) {
            return List.of();
        }
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, "directUrl");
        if (element == null) {
            return List.of();
        }
        List<String> urls = new ArrayList<>();
        if (element.isJsonPrimitive()) {
            String url = element.getAsString();
            if (url != null && !url.isBlank()) {
                urls.add(url.trim());
            }
            return urls;
        }
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(item -> {
                if (item == null || !item.isJsonPrimitive()) {
                    return;
                }
                String url = item.getAsString();
                if (url != null && !url.isBlank()) {
                    urls.add(url.trim());
                }
            });
        }
        return urls;
    }

    /**
     * Takes the text after the last '/' of the URL with its query stripped, and decodes it as a
     * path segment. If stripping leaves nothing, the raw URL is used. With no slash or a trailing
     * slash, e.g. "a/b/", the whole cleaned string is returned undecoded.
     */
    private static String extractFileName(String url) {
        if (url == null) {
            return null;
        }
        String cleaned = DlcDownloadUtil.stripQuery(url);
        if (cleaned == null || cleaned.isBlank()) {
            cleaned = url;
        }
        int idx = cleaned.lastIndexOf('/');
        if (idx >= 0 && idx + 1 < cleaned.length()) {
            return DlcDownloadUtil.decodeUrlPathSegment(cleaned.substring(idx + 1));
        }
        return cleaned;
    }

    /**
     * True only when the object has at least one of the five identifier keys and no other key;
     * {identifier: x, type: mod} is false.
     */
    private static boolean isIdentifierOnlyObject(JsonObject obj) {
        if (obj == null) {
            return false;
        }
        boolean hasIdentifier = JsonCaseUtil.hasIgnoreCase(obj, "identifier")
                || JsonCaseUtil.hasIgnoreCase(obj, "dlc_identifier")
                || JsonCaseUtil.hasIgnoreCase(obj, "file_name")
                || JsonCaseUtil.hasIgnoreCase(obj, "dlc_name")
                || JsonCaseUtil.hasIgnoreCase(obj, "name");
        if (!hasIdentifier) {
            return false;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if ("identifier".equalsIgnoreCase(key) || "dlc_identifier".equalsIgnoreCase(key)
                    || "file_name".equalsIgnoreCase(key) || "dlc_name".equalsIgnoreCase(key)
                    || "name".equalsIgnoreCase(key)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the first non-blank value among the five keys, else the fallback, which may be null.
     */
    private static String resolveIdentifier(JsonObject obj, String fallback) {
        if (obj == null) {
            return fallback;
        }
        String identifier = getString(obj, "identifier");
        if (identifier == null || identifier.isBlank()) {
            identifier = getString(obj, "dlc_identifier");
        }
        if (identifier == null || identifier.isBlank()) {
            identifier = getString(obj, "file_name");
        }
        if (identifier == null || identifier.isBlank()) {
            identifier = getString(obj, "dlc_name");
        }
        if (identifier == null || identifier.isBlank()) {
            identifier = getString(obj, "name");
        }
        if (identifier == null || identifier.isBlank()) {
            identifier = fallback;
        }
        return identifier;
    }

    /**
     * Any one of these keys marks an object as a full config; an empty object has none, so it is
     * not one.
     */
    private static boolean isRemoteConfigObject(JsonObject obj) {
        if (obj == null) {
            return false;
        }
        return JsonCaseUtil.hasIgnoreCase(obj, "directUrl")
                || JsonCaseUtil.hasIgnoreCase(obj, "modrinth_projectid")
                || JsonCaseUtil.hasIgnoreCase(obj, "modrinth_versionid")
                || JsonCaseUtil.hasIgnoreCase(obj, "curseforge_projectid")
                || JsonCaseUtil.hasIgnoreCase(obj, "curseforge_fileid")
                || JsonCaseUtil.hasIgnoreCase(obj, "identifier")
                || JsonCaseUtil.hasIgnoreCase(obj, "dlc_identifier")
                || JsonCaseUtil.hasIgnoreCase(obj, "file_name")
                || JsonCaseUtil.hasIgnoreCase(obj, "type")
                || JsonCaseUtil.hasIgnoreCase(obj, "appliedTarget")
                || JsonCaseUtil.hasIgnoreCase(obj, "DisplayName")
                || JsonCaseUtil.hasIgnoreCase(obj, "tip")
                || JsonCaseUtil.hasIgnoreCase(obj, "isInList")
                || JsonCaseUtil.hasIgnoreCase(obj, "isHidden")
                || JsonCaseUtil.hasIgnoreCase(obj, "AllowEnableByAll")
                || JsonCaseUtil.hasIgnoreCase(obj, "dependencies")
                || JsonCaseUtil.hasIgnoreCase(obj, "conflicts")
                || JsonCaseUtil.hasIgnoreCase(obj, "alarm");
    }

    /**
     * True when a legacy dlc_name or dlc_identifier key is present, or when file_name or
     * identifier is missing. A .dc file that has identifier but no file_name is therefore
     * rewritten on each load.
     */
    private static boolean needsKeyMigration(JsonObject obj) {
        if (obj == null) {
            return false;
        }
        if (JsonCaseUtil.hasIgnoreCase(obj, "dlc_name") || JsonCaseUtil.hasIgnoreCase(obj, "dlc_identifier")) {
            return true;
        }
        return !JsonCaseUtil.hasIgnoreCase(obj, "file_name") || !JsonCaseUtil.hasIgnoreCase(obj, "identifier");
    }

    private static String getString(JsonObject obj, String key) {
        return JsonCaseUtil.getStringIgnoreCase(obj, key);
    }

    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        return JsonCaseUtil.getBooleanIgnoreCase(obj, key, fallback);
    }

    /**
     * Keeps only primitive values, re-keyed by JsonCaseUtil.normalizeLangKey and dropping keys it
     * maps to null. When two keys normalize alike, the later one replaces the earlier.
     */
    private static JsonObject sanitizeLocalized(JsonObject obj) {
        JsonObject result = new JsonObject();
        if (obj == null) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (!entry.getValue().isJsonPrimitive()) {
                continue;
            }
            String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
            if (key == null) {
                continue;
            }
            result.addProperty(key, entry.getValue().getAsString());
        }
        return result;
    }

    /**
     * Same filtering as sanitizeLocalized, but into a map for the entry instead of a JsonObject
     * for writing.
     */
    private static Map<String, String> readLocalized(JsonObject obj) {
        Map<String, String> values = new HashMap<>();
        if (obj == null) {
            return values;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (!entry.getValue().isJsonPrimitive()) {
                continue;
            }
            String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
            if (key == null) {
                continue;
            }
            values.put(key, entry.getValue().getAsString());
        }
        return values;
    }

    /**
     * Result of normalizing dependencies or conflicts: the element to write, the names in the
     * order found (duplicates possible) and any inline entries.
     */
    private static final class DependencyResult {
        /**
         * Starts as an empty string, so a result that is never assigned still writes a value.
         */
        JsonElement element = new JsonPrimitive("");
        final List<String> names = new ArrayList<>();
        final List<DlcRemoteEntry> entries = new ArrayList<>();
    }

    /**
     * Pairs a built entry with the ordered object that readEntry writes back to disk.
     */
    private static final class NormalizedRemote {
        final DlcRemoteEntry entry;
        final JsonObject ordered;

        private NormalizedRemote(DlcRemoteEntry entry, JsonObject ordered) {
            this.entry = entry;
            this.ordered = ordered;
        }
    }
}
