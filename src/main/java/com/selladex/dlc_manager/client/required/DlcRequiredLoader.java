/*
 * Loads the configs of required downloads found under the "required" folder of a DLC root and
 * turns each into a DlcRequiredEntry. Each read also writes back a canonical, fixed-order
 * JsonObject in the dc format. readEntry reads one file as dc or JSON-like text.
 * normalizeRequiredObject then builds both the entry, through fromJsonObject, and the ordered
 * object, through normalizeDependencies. A JSON-like file that is converted to dc is deleted once
 * the dc copy is written. Dependencies can nest whole configs, which become their own entries by
 * recursion, and every key is looked up without regard to case through JsonCaseUtil.
 */
package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.core.DcFormatUtil;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static-only loader; the private constructor keeps it from being instantiated.
 */
public final class DlcRequiredLoader {
    /**
     * Passed to Json5Util.migrateLegacy on every load, so legacy files it rewrites come out
     * pretty-printed.
     */
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

    private DlcRequiredLoader() {}

    /**
     * Returns an empty, never null, list when dlcRoot is null or has no "required" folder. Only
     * entries whose isInList flag is true are kept. An IOException while listing is swallowed, so
     * the caller gets whatever entries were gathered before the failure. Each accepted file may be
     * rewritten or replaced on disk as a side effect of readEntry.
     */
    public static List<DlcRequiredEntry> load(Path dlcRoot) {
        List<DlcRequiredEntry> entries = new ArrayList<>();
        if (dlcRoot == null) return entries;
        Path requiredDir = dlcRoot.resolve("required");
        if (!Files.exists(requiredDir)) return entries;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(requiredDir)) {
            for (Path path : stream) {
                if (path.getFileName() == null) continue;
                String fileName = path.getFileName().toString();
                // Three filters run before any file is opened: the name must be JSON-like,
                // Json5Util must not ask for the file to be skipped, and the "notice" config is
                // left to other code.
                if (!Json5Util.isJsonLikeName(fileName)) continue;
                if (Json5Util.shouldSkipLegacy(path)) continue;
                if (isNoticeConfig(fileName)) continue;
                // readEntry gets the path that migrateLegacy returns rather than the listed one,
                // because migration can leave the data at a different path.
                Path migrated = Json5Util.migrateLegacy(path, PRETTY_GSON);
                DlcRequiredEntry entry = readEntry(migrated, requiredDir);
                if (entry != null && entry.isInList()) {
                    entries.add(entry);
                }
            }
        } catch (IOException ignored) {
        }
        return entries;
    }

    /**
     * Unlike load, this neither filters on isInList nor skips notice files. It returns null when
     * either argument is null, when the "required" folder is missing, or when no matching file
     * exists under any of the extensions that resolveExistingConfigPath tries.
     */
    public static DlcRequiredEntry loadSingle(Path configPath, Path dlcRoot) {
        if (configPath == null || dlcRoot == null) return null;
        Path requiredDir = dlcRoot.resolve("required");
        if (!Files.isDirectory(requiredDir)) return null;
        configPath = resolveExistingConfigPath(configPath);
        if (!Files.exists(configPath)) return null;
        Path migrated = Json5Util.migrateLegacy(configPath, PRETTY_GSON);
        return readEntry(migrated, requiredDir);
    }

    /**
     * Returns null when the file cannot be read as a JSON object. A file that is already dc is
     * rewritten in place only when it holds legacy keys or lacks the "[basic]" section. Any other
     * file is written out as dc next to itself and then deleted.
     */
    private static DlcRequiredEntry readEntry(Path path, Path requiredDir) {
        if (path == null) return null;
        JsonObject obj = readConfigObject(path);
        if (obj == null) return null;
        NormalizedRequired normalized = normalizeRequiredObject(obj, requiredDir, path, null);
        if (normalized == null) return null;
        if (path.getFileName() != null && DcFormatUtil.isDcName(path.getFileName().toString())) {
            if (needsKeyMigration(obj) || needsDcLayoutMigration(path)) {
                DcFormatUtil.write(path, normalized.ordered);
            }
        } else {
            // Once DcFormatUtil.write reports success for the dc copy, the original is deleted and
            // the entry is rebuilt so its config path points at the new dc file.
            Path dcPath = Json5Util.toDcPath(path);
            if (dcPath != null && DcFormatUtil.write(dcPath, normalized.ordered)) {
                try {
                    Files.deleteIfExists(path);
                    path = dcPath;
                    return fromJsonObject(obj, requiredDir, path, null);
                } catch (IOException ignored) {
                }
            }
        }
        return normalized.entry;
    }

    /**
     * The dc branch is chosen by file name alone. Other files go through Json5Util, and any
     * top-level value that is not an object, such as an array, yields null.
     */
    private static JsonObject readConfigObject(Path path) {
        if (path == null || path.getFileName() == null) return null;
        if (DcFormatUtil.isDcName(path.getFileName().toString())) {
            return DcFormatUtil.read(path);
        }
        JsonElement el = Json5Util.readElement(path);
        if (el != null && el.isJsonObject()) {
            return el.getAsJsonObject();
        }
        return null;
    }

    /**
     * Falls back to sibling files with the same base name, tried in order .dc, .json5, .json, so
     * an existing dc copy wins over the JSON source. For example, a missing "lib.json" resolves to
     * "lib.dc" if that exists. If nothing matches, the input path comes back unchanged, and the
     * caller's Files.exists check turns that into null.
     */
    private static Path resolveExistingConfigPath(Path configPath) {
        if (configPath == null || configPath.getFileName() == null) return configPath;
        if (Files.exists(configPath)) return configPath;
        String name = configPath.getFileName().toString();
        String base = Json5Util.stripJsonExtension(name);
        Path parent = configPath.getParent();
        if (parent == null) return configPath;
        Path dc = parent.resolve(base + ".dc");
        if (Files.exists(dc)) return dc;
        Path json5 = parent.resolve(base + ".json5");
        if (Files.exists(json5)) return json5;
        Path json = parent.resolve(base + ".json");
        if (Files.exists(json)) return json;
        return configPath;
    }

    /**
     * Matches "notice" with any casing once Json5Util has stripped the JSON extension.
     */
    private static boolean isNoticeConfig(String fileName) {
        if (fileName == null || fileName.isBlank()) return false;
        return "notice".equalsIgnoreCase(Json5Util.stripJsonExtension(fileName));
    }
    /**
     * Builds an entry from one config object. Each string field is set only when it is present and
     * non-blank, so the entry keeps its own defaults otherwise. defaultIdentifier is applied first
     * and is overridden by a non-blank "identifier" in the object, which is how a dependency keyed
     * by name inherits that name. Nested dependencies are parsed recursively through
     * parseDependencies, which calls back into this method.
     */
    public static DlcRequiredEntry fromJsonObject(JsonObject obj, Path requiredDir, Path configPath, String defaultIdentifier) {
        if (obj == null) return null;
        DlcRequiredEntry entry = new DlcRequiredEntry(configPath, requiredDir);
        if (defaultIdentifier != null && !defaultIdentifier.isBlank()) {
            entry.setIdentifier(defaultIdentifier);
        }
        String identifier = getString(obj, "identifier");
        if (identifier != null && !identifier.isBlank()) {
            entry.setIdentifier(identifier);
        }
        String fileName = getString(obj, "file_name");
        if (fileName != null && !fileName.isBlank()) {
            entry.setRequiredFileName(fileName);
        }
        // A directUrl given as an array or a string goes through getDirectUrls first. The
        // single-string setter is only reached when that list comes back empty.
        List<String> directUrls = getDirectUrls(obj);
        if (!directUrls.isEmpty()) {
            entry.setDirectUrls(directUrls);
        } else {
            String directUrl = getString(obj, "directUrl");
            if (directUrl != null && !directUrl.isBlank()) {
                entry.setDirectUrl(directUrl);
            }
        }
        String modrinthProjectId = getString(obj, "modrinth_projectid");
        if (modrinthProjectId != null && !modrinthProjectId.isBlank()) {
            entry.setModrinthProjectId(modrinthProjectId);
        }
        String modrinthVersionId = getString(obj, "modrinth_versionid");
        if (modrinthVersionId != null && !modrinthVersionId.isBlank()) {
            entry.setModrinthVersionId(modrinthVersionId);
        }
        String curseProjectId = getString(obj, "curseforge_projectid");
        if (curseProjectId != null && !curseProjectId.isBlank()) {
            entry.setCurseforgeProjectId(curseProjectId);
        }
        String curseFileId = getString(obj, "curseforge_fileid");
        if (curseFileId != null && !curseFileId.isBlank()) {
            entry.setCurseforgeFileId(curseFileId);
        }
        String priority = getString(obj, "priority");
        if (priority != null && !priority.isBlank()) {
            entry.setDownloadPriority(priority);
        }
        // The Boolean flags change the entry only when present, so a missing key leaves the
        // default from DlcRequiredEntry.
        Boolean inList = getBoolean(obj, "isInList");
        if (inList != null) {
            entry.setInList(inList);
        }
        Boolean hidden = getBoolean(obj, "isHidden");
        if (hidden != null) {
            entry.setHidden(hidden);
        }
        Boolean userRemoved = getBoolean(obj, "UserRemoved");
        if (userRemoved != null) {
            entry.setUserRemoved(userRemoved);
        }
        readDisplayNames(obj, entry);
        readTips(obj, entry);
        // Two spellings are accepted, and "appliedTaget" is read only when "appliedTarget" is
        // absent. The raw target is always set, as "" when neither key exists.
        String applied = getString(obj, "appliedTarget");
        if (applied == null) applied = getString(obj, "appliedTaget");
        entry.setAppliedTargetRaw(applied == null ? "" : applied);
        JsonElement depsEl = JsonCaseUtil.getIgnoreCase(obj, "dependencies");
        if (depsEl != null) {
            parseDependencies(depsEl, entry, requiredDir);
        }
        return entry;
    }

    /**
     * Copies localized display names after normalizing their language keys. Keys that normalize to
     * null and values that are not primitives are dropped. When there is no display object, or
     * nothing survives the filter, a single "en_us" name is added from the entry's base name, or
     * from its identifier when the base name is blank.
     */
    private static void readDisplayNames(JsonObject obj, DlcRequiredEntry entry) {
        if (obj == null || entry == null) return;
        JsonObject display = JsonCaseUtil.getObjectIgnoreCase(obj, "displayName");
        if (display == null) {
            display = JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName");
        }
        if (display == null) {
            String fallback = entry.getBaseName();
            if (fallback == null || fallback.isBlank()) {
                fallback = entry.getIdentifier();
            }
            entry.putDisplayName("en_us", fallback);
            return;
        }
        for (Map.Entry<String, JsonElement> e : display.entrySet()) {
            if (e.getValue() == null || !e.getValue().isJsonPrimitive()) continue;
            String key = JsonCaseUtil.normalizeLangKey(e.getKey());
            if (key == null) continue;
            entry.putDisplayName(key, e.getValue().getAsString());
        }
        if (entry.getDisplayNames().isEmpty()) {
            String fallback = entry.getBaseName();
            if (fallback == null || fallback.isBlank()) {
                fallback = entry.getIdentifier();
            }
            entry.putDisplayName("en_us", fallback);
        }
    }

    /**
     * Unlike display names, tips get no fallback, so an entry without a "tip" object simply has
     * none.
     */
    private static void readTips(JsonObject obj, DlcRequiredEntry entry) {
        if (obj == null || entry == null) return;
        JsonObject tipObj = JsonCaseUtil.getObjectIgnoreCase(obj, "tip");
        if (tipObj == null) return;
        for (Map.Entry<String, JsonElement> e : tipObj.entrySet()) {
            if (e.getValue() == null || !e.getValue().isJsonPrimitive()) continue;
            String key = JsonCaseUtil.normalizeLangKey(e.getKey());
            if (key == null) continue;
            entry.putTip(key, e.getValue().getAsString());
        }
    }

    /**
     * Accepts three shapes. A comma-separated string such as "a, b,,c" gives ids a, b and c with
     * no nested entry. An array has each element parsed with no key. An object has each member
     * parsed with its key as the fallback id.
     */
    private static void parseDependencies(JsonElement element, DlcRequiredEntry entry, Path requiredDir) {
        if (element == null || entry == null) return;
        if (element.isJsonPrimitive()) {
            String raw = element.getAsString();
            if (raw == null) return;
            for (String part : raw.split(",")) {
                String id = part == null ? "" : part.trim();
                if (id.isBlank()) continue;
                entry.addDependency(new DlcRequiredDependency(id, null));
            }
            return;
        }
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement value : array) {
                parseDependencyValue(null, value, entry, requiredDir);
            }
            return;
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                parseDependencyValue(e.getKey(), e.getValue(), entry, requiredDir);
            }
        }
    }

    /**
     * For a primitive value that is blank, the key becomes the id, so {"libA": ""} still adds a
     * dependency "libA". For an object value, the identifier comes from its own "identifier" or
     * else the key. A nested entry that is not in the list is dropped, but its id is still
     * recorded as a plain dependency. Arrays nested here are ignored.
     */
    private static void parseDependencyValue(String key, JsonElement value, DlcRequiredEntry owner, Path requiredDir) {
        if (value == null || owner == null) return;
        if (value.isJsonPrimitive()) {
            String raw = value.getAsString();
            if ((raw == null || raw.isBlank()) && key != null) {
                raw = key;
            }
            if (raw == null) return;
            for (String part : raw.split(",")) {
                String id = part == null ? "" : part.trim();
                if (id.isBlank()) continue;
                owner.addDependency(new DlcRequiredDependency(id, null));
            }
            return;
        }
        if (!value.isJsonObject()) return;
        JsonObject obj = value.getAsJsonObject();
        String identifier = key;
        String resolved = getString(obj, "identifier");
        if (resolved != null && !resolved.isBlank()) {
            identifier = resolved;
        }
        // A null config path marks this entry as embedded in its owner's file rather than backed
        // by a file of its own.
        DlcRequiredEntry depEntry = fromJsonObject(obj, requiredDir, null, identifier);
        if (depEntry != null && !depEntry.isInList()) {
            depEntry = null;
        }
        String depId = depEntry == null ? null : depEntry.getIdentifier();
        if (depId == null || depId.isBlank()) {
            depId = identifier;
        }
        owner.addDependency(new DlcRequiredDependency(depId, depEntry));
    }

    /**
     * Returns an immutable empty list when the key is absent, otherwise a mutable list of trimmed,
     * non-blank strings. Array items that are not primitives are skipped.
     */
    private static List<String> getDirectUrls(JsonObject obj) {
        if (obj == null) return List.of();
        JsonElement el = JsonCaseUtil.getIgnoreCase(obj, "directUrl");
        if (el == null) return List.of();
        List<String> urls = new ArrayList<>();
        if (el.isJsonPrimitive()) {
            String url = el.getAsString();
            if (url != null && !url.isBlank()) urls.add(url.trim());
            return urls;
        }
        if (el.isJsonArray()) {
            for (JsonElement item : el.getAsJsonArray()) {
                if (item == null || !item.isJsonPrimitive()) continue;
                String url = item.getAsString();
                if (url != null && !url.isBlank()) urls.add(url.trim());
            }
        }
        return urls;
    }

    /**
     * Produces the entry together with the canonical JSON used for writing back. Missing ids and
     * targets are written as "", and a blank priority defaults to "curseforge". file_name is
     * written only when non-blank and UserRemoved only when true. directUrl becomes an array only
     * when there is more than one URL. Dependencies are rebuilt by normalizeDependencies rather
     * than taken from the entry.
     */
    private static NormalizedRequired normalizeRequiredObject(JsonObject obj, Path requiredDir, Path configPath, String defaultIdentifier) {
        if (obj == null) return null;
        DlcRequiredEntry entry = fromJsonObject(obj, requiredDir, configPath, defaultIdentifier);
        if (entry == null) return null;

        String curseProjectId = entry.getCurseforgeProjectId();
        String curseFileId = entry.getCurseforgeFileId();
        String modrinthProjectId = entry.getModrinthProjectId();
        String modrinthVersionId = entry.getModrinthVersionId();
        List<String> directUrls = entry.getDirectUrls();
        String directUrl = directUrls.isEmpty() ? "" : directUrls.get(0);
        String priority = entry.getDownloadPriority();
        String identifier = entry.getIdentifier();
        String fileName = entry.getRequiredFileName();
        String appliedTarget = entry.getAppliedTargetRaw();

        DependencyResult deps = normalizeDependencies(JsonCaseUtil.getIgnoreCase(obj, "dependencies"), requiredDir);

        JsonObject display = new JsonObject();
        entry.getDisplayNames().forEach(display::addProperty);
        JsonObject tip = new JsonObject();
        entry.getTips().forEach(tip::addProperty);

        // Members are added in a fixed order, so every rewritten file has the same layout.
        JsonObject ordered = new JsonObject();
        ordered.addProperty("curseforge_projectid", curseProjectId == null ? "" : curseProjectId);
        ordered.addProperty("curseforge_fileid", curseFileId == null ? "" : curseFileId);
        ordered.addProperty("modrinth_projectid", modrinthProjectId == null ? "" : modrinthProjectId);
        ordered.addProperty("modrinth_versionid", modrinthVersionId == null ? "" : modrinthVersionId);
        if (directUrls.size() > 1) {
            JsonArray urls = new JsonArray();
            for (String url : directUrls) {
                urls.add(url);
            }
            ordered.add("directUrl", urls);
        } else {
            ordered.addProperty("directUrl", directUrl == null ? "" : directUrl);
        }
        ordered.addProperty("priority", priority == null || priority.isBlank() ? "curseforge" : priority);
        ordered.addProperty("identifier", identifier == null ? "" : identifier);
        if (fileName != null && !fileName.isBlank()) {
            ordered.addProperty("file_name", fileName);
        }
        ordered.addProperty("appliedTarget", appliedTarget == null ? "" : appliedTarget);
        ordered.addProperty("isInList", entry.isInList());
        ordered.addProperty("isHidden", entry.isHidden());
        if (entry.isUserRemoved()) {
            ordered.addProperty("UserRemoved", true);
        }
        ordered.add("dependencies", deps.element == null ? new JsonPrimitive("") : deps.element);
        ordered.add("DisplayName", display);
        ordered.add("tip", tip);
        // Unknown keys from the source are carried over after the fixed ones. has() is
        // case-sensitive, so display, tip and UserRemoved variants are excluded by name so they
        // cannot reappear beside the normalized copies.
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            String key = e.getKey();
            if (key == null) continue;
            if (ordered.has(key)) continue;
            if ("displayName".equalsIgnoreCase(key) || "DisplayName".equalsIgnoreCase(key) || "tip".equalsIgnoreCase(key) || "userRemoved".equalsIgnoreCase(key)) {
                continue;
            }
            ordered.add(key, e.getValue());
        }

        NormalizedRequired normalized = new NormalizedRequired();
        normalized.entry = entry;
        normalized.ordered = ordered;
        return normalized;
    }

    /**
     * Pairs the parsed entry with the ordered JSON written to disk. readEntry writes the JSON and
     * returns the entry.
     */
    private static final class NormalizedRequired {
        private DlcRequiredEntry entry;
        private JsonObject ordered;
    }

    /**
     * Holds the rebuilt dependency JSON, plus the dependency names and nested entries gathered
     * while rebuilding it.
     */
    private static final class DependencyResult {
        private JsonElement element;
        private final List<String> names = new ArrayList<>();
        private final List<DlcRequiredEntry> entries = new ArrayList<>();
    }

    /**
     * Recursively rewrites a dependency value into canonical JSON. Null becomes "", and a string
     * is kept verbatim while its comma-separated names are collected. In arrays and objects, an
     * object holding only an identifier shrinks to {"identifier": id}, and an object with any
     * config key is fully normalized. Anything else is recursed into.
     */
    private static DependencyResult normalizeDependencies(JsonElement element, Path requiredDir) {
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
                if (child == null || child.isJsonNull()) continue;
                if (child.isJsonPrimitive()) {
                    String raw = child.getAsString();
                    array.add(new JsonPrimitive(raw));
                    result.names.addAll(splitNames(raw));
                } else if (child.isJsonObject()) {
                    JsonObject obj = child.getAsJsonObject();
                    // This check must come before isRequiredConfigObject, because "identifier" is
                    // itself a config key; otherwise a bare reference would be expanded into a
                    // full config with empty fields.
                    if (isIdentifierOnlyObject(obj)) {
                        String identifier = resolveIdentifier(obj, null);
                        JsonObject ordered = new JsonObject();
                        ordered.addProperty("identifier", identifier == null ? "" : identifier);
                        array.add(ordered);
                        if (identifier != null && !identifier.isBlank()) {
                            result.names.add(identifier);
                        }
                    } else if (isRequiredConfigObject(obj)) {
                        NormalizedRequired normalized = normalizeRequiredObject(obj, requiredDir, null, null);
                        if (normalized != null) {
                            array.add(normalized.ordered);
                            result.entries.add(normalized.entry);
                            String identifier = normalized.entry.getIdentifier();
                            if (identifier != null && !identifier.isBlank()) {
                                result.names.add(identifier);
                            }
                        }
                    } else {
                        DependencyResult childResult = normalizeDependencies(child, requiredDir);
                        array.add(childResult.element == null ? new JsonPrimitive("") : childResult.element);
                        result.names.addAll(childResult.names);
                        result.entries.addAll(childResult.entries);
                    }
                } else {
                    DependencyResult childResult = normalizeDependencies(child, requiredDir);
                    array.add(childResult.element == null ? new JsonPrimitive("") : childResult.element);
                    result.names.addAll(childResult.names);
                    result.entries.addAll(childResult.entries);
                }
            }
            result.element = array;
            return result;
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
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
            if (isRequiredConfigObject(obj)) {
                NormalizedRequired normalized = normalizeRequiredObject(obj, requiredDir, null, null);
                if (normalized != null) {
                    result.element = normalized.ordered;
                    result.entries.add(normalized.entry);
                    String identifier = normalized.entry.getIdentifier();
                    if (identifier != null && !identifier.isBlank()) {
                        result.names.add(identifier);
                    }
                    return result;
                }
                // A config object that fails to normalize is written as an empty string, not
                // dropped.
                result.element = new JsonPrimitive("");
                return result;
            }
            // Any other object is read as a map from name to dependency. For example, {"libA":
            // "lib-a", "libB": {"modrinth_projectid": "x"}} becomes {"libA": {"identifier":
            // "lib-a"}, "libB": full config with identifier "libB"}.
            JsonObject ordered = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                if (value == null || value.isJsonNull()) continue;
                if (value.isJsonPrimitive()) {
                    if (value.getAsJsonPrimitive().isString()) {
                        String raw = value.getAsString();
                        // Blank string values are dropped here instead of falling back to the key,
                        // unlike in parseDependencyValue.
                        if (raw.isBlank()) continue;
                        JsonObject childOrdered = new JsonObject();
                        childOrdered.addProperty("identifier", raw);
                        ordered.add(key, childOrdered);
                        result.names.add(raw);
                    } else {
                        // Non-string primitives such as numbers or booleans are kept unchanged and
                        // add no name.
                        ordered.add(key, value);
                    }
                } else if (value.isJsonObject()) {
                    JsonObject childObj = value.getAsJsonObject();
                    if (isIdentifierOnlyObject(childObj)) {
                        String identifier = resolveIdentifier(childObj, key);
                        JsonObject childOrdered = new JsonObject();
                        childOrdered.addProperty("identifier", identifier == null ? "" : identifier);
                        ordered.add(key, childOrdered);
                        if (identifier != null && !identifier.isBlank()) {
                            result.names.add(identifier);
                        }
                    } else if (isRequiredConfigObject(childObj)) {
                        // The member key is passed as the default identifier, so a nested config
                        // without its own "identifier" takes the key as its id.
                        NormalizedRequired normalized = normalizeRequiredObject(childObj, requiredDir, null, key);
                        if (normalized != null) {
                            ordered.add(key, normalized.ordered);
                            result.entries.add(normalized.entry);
                            String identifier = normalized.entry.getIdentifier();
                            if (identifier != null && !identifier.isBlank()) {
                                result.names.add(identifier);
                            }
                        }
                    } else {
                        DependencyResult childResult = normalizeDependencies(value, requiredDir);
                        ordered.add(key, childResult.element == null ? new JsonPrimitive("") : childResult.element);
                        result.names.addAll(childResult.names);
                        result.entries.addAll(childResult.entries);
                    }
                } else {
                    DependencyResult childResult = normalizeDependencies(value, requiredDir);
                    ordered.add(key, childResult.element == null ? new JsonPrimitive("") : childResult.element);
                    result.names.addAll(childResult.names);
                    result.entries.addAll(childResult.entries);
                }
            }
            result.element = ordered;
            return result;
        }
        result.element = new JsonPrimitive("");
        return result;
    }

    /**
     * One recognized key, in any casing, is enough to treat the object as a full config. Names are
     * compared in lower case, so both spellings of appliedTarget count.
     */
    private static boolean isRequiredConfigObject(JsonObject obj) {
        if (obj == null) return false;
        for (String key : obj.keySet()) {
            if (key == null) continue;
            String lowered = key.toLowerCase();
            if ("modrinth_projectid".equals(lowered)
                    || "modrinth_versionid".equals(lowered)
                    || "directurl".equals(lowered)
                    || "curseforge_projectid".equals(lowered)
                    || "curseforge_fileid".equals(lowered)
                    || "priority".equals(lowered)
                    || "identifier".equals(lowered)
                    || "file_name".equals(lowered)
                    || "appliedtarget".equals(lowered)
                    || "appliedtaget".equals(lowered)
                    || "displayname".equals(lowered)
                    || "tip".equals(lowered)
                    || "isinlist".equals(lowered)
                    || "ishidden".equals(lowered)
                    || "dependencies".equals(lowered)
                    || "userremoved".equals(lowered)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the object still has the legacy dlc_name or dlc_identifier key in any casing. This
     * forces a rewrite of an existing dc file.
     */
    private static boolean needsKeyMigration(JsonObject obj) {
        if (obj == null) return false;
        return JsonCaseUtil.hasIgnoreCase(obj, "dlc_name") || JsonCaseUtil.hasIgnoreCase(obj, "dlc_identifier");
    }

    /**
     * Only dc files qualify. The raw text is scanned for the "[basic]" section marker. Blank or
     * unreadable files report false, so they are never rewritten on this ground.
     */
    private static boolean needsDcLayoutMigration(Path path) {
        if (path == null || path.getFileName() == null) return false;
        if (!DcFormatUtil.isDcName(path.getFileName().toString())) return false;
        try {
            String text = java.nio.file.Files.readString(path);
            if (text == null || text.isBlank()) return false;
            return !text.contains("[basic]");
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Requires exactly one member, and that member must be a non-blank identifier found without
     * regard to case, so {"Identifier": "x"} qualifies but {"identifier": "x", "tip": {}} does
     * not.
     */
    private static boolean isIdentifierOnlyObject(JsonObject obj) {
        if (obj == null || obj.size() != 1) return false;
        String value = getString(obj, "identifier");
        return value != null && !value.isBlank();
    }

    /**
     * Returns the object's non-blank identifier, or the given fallback when there is none.
     */
    private static String resolveIdentifier(JsonObject obj, String fallback) {
        String value = getString(obj, "identifier");
        if (value != null && !value.isBlank()) return value;
        return fallback;
    }

    /**
     * Splits on commas, trims each part and drops empty ones, so " a, ,b" gives [a, b]. A null
     * input gives an empty list.
     */
    private static List<String> splitNames(String raw) {
        List<String> names = new ArrayList<>();
        if (raw == null) return names;
        for (String part : raw.split(",")) {
            String value = part == null ? "" : part.trim();
            if (!value.isBlank()) {
                names.add(value);
            }
        }
        return names;
    }

    /**
     * Every string lookup in this loader goes through here, making field names case-insensitive.
     */
    private static String getString(JsonObject obj, String key) {
        return JsonCaseUtil.getStringIgnoreCase(obj, key);
    }

    /**
     * Returns null when the key is absent, which callers use to leave the entry's default flag in
     * place.
     */
    private static Boolean getBoolean(JsonObject obj, String key) {
        return JsonCaseUtil.getBooleanIgnoreCase(obj, key);
    }
}
