/*
 * Reads and writes per-DLC tooltip settings stored as JSON-like files in an "info" directory under
 * a DLC root. loadTooltips lists that directory, runs each candidate file through Json5Util's
 * legacy migration, parses it with readEntry and collects immutable TooltipData values keyed by
 * the DLC file name. ensureTooltipFile finds the file for one DLC, by resolved path or by the name
 * stored inside, and rewrites it with buildOrderedTooltipObject in a fixed key order, or creates
 * it with defaults. Reading is lenient: keys match case-insensitively, old aliases such as
 * dlc_name and isShownInList are still honoured, and relation fields accept strings, arrays or
 * objects.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class DlcTooltipLoader {
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Passed to every Json5Util.migrateLegacy call, so migrated files are written with pretty
     * printing.
     */
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Lookup keys are lower case, and parseTypeString lowercases its input before the lookup. Both
     * "config" and "others" map to UNKNOWN, so toTypeString turns either one back into "others".
     */
    private static final Map<String, DlcType> TYPE_MAP = Map.of(
            "mod", DlcType.MOD,
            "resourcepack", DlcType.RESOURCE_PACK,
            "datapack", DlcType.DATA_PACK,
            "gunpack", DlcType.TACZ_PACK,
            "config", DlcType.UNKNOWN,
            "others", DlcType.UNKNOWN
    );

    /**
     * Returns an empty map when the info directory is missing or cannot be listed. If two files
     * carry the same dlcName, the one listed later replaces the earlier one, and Files.list gives
     * no fixed order.
     */
    public Map<String, TooltipData> loadTooltips(Path dlcRoot) {
        Map<String, TooltipData> result = new HashMap<>();
        Path infoDir = dlcRoot.resolve("info");
        if (!Files.isDirectory(infoDir)) return result;
        try (Stream<Path> stream = Files.list(infoDir)) {
            // The filters run in a fixed order: JSON-like names first, then the version meta file
            // is excluded, then legacy files that Json5Util says to skip are dropped before any
            // migration happens.
            stream.filter(path -> path.getFileName() != null && Json5Util.isJsonLikeName(path.getFileName().toString()))
                    .filter(path -> !isInfoMetaFile(path))
                    .filter(path -> !Json5Util.shouldSkipLegacy(path))
                    .forEach(path -> {
                        // Migration may change the path, so the returned path is the one that gets
                        // read.
                        Path migrated = Json5Util.migrateLegacy(path, PRETTY_GSON);
                        TooltipEntry entry = readEntry(migrated);
                        // Files that are unreadable, or that contain none of the tooltip keys,
                        // produce a null entry and are left out.
                        if (entry == null || entry.dlcName == null) return;
                        TooltipData data = new TooltipData(
                                entry.dlcIdentifier,
                                entry.tip,
                                entry.displayName,
                                entry.type,
                                entry.typeValid,
                                entry.hasTypeField,
                                entry.configType,
                                entry.inList,
                                entry.hidden,
                                entry.allowEnableByAll,
                                entry.dependencies,
                                entry.conflicts,
                                entry.appliedTargetRaw,
                                entry.fileNames,
                                entry.alarm
                        );
                        // Keyed by file_name (or dlc_name, or the file stem), not by identifier.
                        result.put(entry.dlcName, data);
                    });
        } catch (IOException ignored) {
        }
        // An IOException from listing is swallowed, so the caller gets whatever was collected
        // before the failure.
        return result;
    }

    /**
     * Matches "version" with any JSON-like extension and in any letter case, e.g. "VERSION.json5",
     * so the meta file is never parsed as a tooltip.
     */
    private boolean isInfoMetaFile(Path path) {
        if (path == null || path.getFileName() == null) return false;
        String base = Json5Util.stripJsonExtension(path.getFileName().toString());
        return "version".equalsIgnoreCase(base);
    }

    /**
     * Makes sure exactly one tooltip file describes dlcName. An existing file is rewritten in
     * canonical form; otherwise a new one is written with defaults. The type is overwritten only
     * when updateExistingType is true. The call does nothing for a blank name or when the
     * directory cannot be created.
     */
    public void ensureTooltipFile(Path infoDir, String dlcName, DlcType type, boolean updateExistingType) {
        if (dlcName == null || dlcName.isBlank()) return;
        try {
            Files.createDirectories(infoDir);
        } catch (IOException ignored) {
            return;
        }
        // The legacy .json name is migrated first, so that resolveConfigPath can see the migrated
        // file.
        Json5Util.migrateLegacy(infoDir.resolve(dlcName + ".json"), PRETTY_GSON);
        Path path = Json5Util.resolveConfigPath(infoDir, dlcName);
        // The first match is the file found at the path derived from the name; the second is any
        // file whose stored file_name equals dlcName.
        if (path != null && Files.exists(path)) {
            path = Json5Util.migrateLegacy(path, PRETTY_GSON);
            updateTooltipFile(path, dlcName, type, updateExistingType);
            return;
        }
        Path existingByDlcName = findExistingTooltipByDlcName(infoDir, dlcName);
        if (existingByDlcName != null) {
            updateTooltipFile(existingByDlcName, dlcName, type, updateExistingType);
            return;
        }
        // Resolved again after the directory scan, which ran migrateLegacy on the files it
        // checked.
        path = Json5Util.resolveConfigPath(infoDir, dlcName);
        // The defaults for a new file are: identifier and English display name equal to dlcName,
        // no appliedTarget, shown in the list, not hidden, enable-by-all allowed, empty string
        // relations, no alarm and an empty tip.
        JsonObject obj = buildOrderedTooltipObject(
                null,
                dlcName,
                dlcName,
                buildDefaultDisplayName(dlcName),
                toTypeString(type),
                null,
                true,
                false,
                true,
                new JsonPrimitive(""),
                new JsonPrimitive(""),
                false,
                new JsonObject()
        );
        writeTooltipObject(path, obj);
    }

    /**
     * Returns the first JSON-like file whose stored name (file_name, then dlc_name, then the file
     * stem) equals dlcName exactly, or null if there is none or listing fails.
     */
    private Path findExistingTooltipByDlcName(Path infoDir, String dlcName) {
        if (infoDir == null || dlcName == null || dlcName.isBlank()) return null;
        if (!Files.isDirectory(infoDir)) return null;
        try (Stream<Path> stream = Files.list(infoDir)) {
            // The stream is lazy and findFirst stops it, so migration and parsing run only on
            // files up to and including the first match.
            return stream
                    .filter(path -> path.getFileName() != null && Json5Util.isJsonLikeName(path.getFileName().toString()))
                    .filter(path -> !Json5Util.shouldSkipLegacy(path))
                    .map(path -> Json5Util.migrateLegacy(path, PRETTY_GSON))
                    .filter(path -> {
                        TooltipEntry entry = readEntry(path);
                        return entry != null && dlcName.equals(entry.dlcName);
                    })
                    .findFirst()
                    .orElse(null);
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Re-reads the file, resolves every canonical field from current or legacy keys with defaults,
     * and writes it back in canonical order. Unknown extra keys are kept, and an unreadable file
     * is left untouched.
     */
    private void updateTooltipFile(Path path, String dlcName, DlcType type, boolean updateExistingType) {
        JsonObject obj = readTooltipObject(path);
        if (obj == null) return;
        // "isShownInList" is the legacy key; its value becomes the default for "isInList"
        boolean legacyShown = getBoolean(obj, "isShownInList", true);
        // Removed before rebuilding because buildOrderedTooltipObject copies leftover source keys,
        // and the legacy key would otherwise survive next to "isInList".
        JsonCaseUtil.removeIgnoreCase(obj, "isShownInList");
        JsonObject displayName = localizedObjectFromAny(obj, "DisplayName");
        // An empty or non-primitive DisplayName is replaced with {"en_us": dlcName}.
        if (displayName.entrySet().isEmpty()) displayName = buildDefaultDisplayName(dlcName);
        String identifier = getIdentifier(obj);
        if (identifier == null || identifier.isBlank()) identifier = dlcName;
        // When updateExistingType is false, the stored type string is kept verbatim, even an
        // unrecognised one. Only a missing type falls back to the passed type.
        String typeValue = updateExistingType ? toTypeString(type) : getString(obj, "type");
        if (typeValue == null) typeValue = toTypeString(type);
        // The stored isInList wins. When it is absent, the old isShownInList value is used, and
        // when that is absent too, the default is true.
        boolean inList = getBoolean(obj, "isInList", legacyShown);
        boolean hidden = getBoolean(obj, "isHidden", false);
        boolean allowEnableByAll = getBoolean(obj, "AllowEnableByAll", true);
        // Relations keep their shape but have alias keys renamed; a missing relation becomes an
        // empty string.
        JsonElement dependencies = normalizeRelationElement(JsonCaseUtil.getIgnoreCase(obj, "dependencies"));
        JsonElement conflicts = normalizeRelationElement(JsonCaseUtil.getIgnoreCase(obj, "conflicts"));
        boolean alarm = getBoolean(obj, "alarm", false);
        JsonObject tip = localizedObjectFromAny(obj, "tip");
        String appliedTarget = getString(obj, "appliedTarget");
        // Passing obj as the source carries over keys not handled above, minus the name aliases
        // and download keys that buildOrderedTooltipObject drops.
        obj = buildOrderedTooltipObject(
                obj,
                dlcName,
                identifier,
                displayName,
                typeValue,
                appliedTarget,
                inList,
                hidden,
                allowEnableByAll,
                dependencies,
                conflicts,
                alarm,
                tip
        );
        writeTooltipObject(path, obj);
    }

    /**
     * Converts one file into a TooltipEntry, or returns null when it can't be read, holds no
     * recognised tooltip key, or yields no name.
     */
    private TooltipEntry readEntry(Path path) {
        JsonObject obj = readTooltipObject(path);
        if (obj == null) return null;
        if (!isTooltipConfigObject(obj)) return null;
        TooltipEntry entry = new TooltipEntry();
        // The name comes from file_name, then dlc_name, then the file name without its JSON
        // extension. For example, "foo.json5" with neither key gives "foo".
        entry.dlcName = getFileName(obj);
        if (entry.dlcName == null || entry.dlcName.isBlank()) {
            if (path != null && path.getFileName() != null) {
                entry.dlcName = Json5Util.stripJsonExtension(path.getFileName().toString());
            }
        }
        if (entry.dlcName == null || entry.dlcName.isBlank()) return null;
        entry.dlcIdentifier = getIdentifier(obj);
        if (entry.dlcIdentifier == null || entry.dlcIdentifier.isBlank()) entry.dlcIdentifier = entry.dlcName;
        // Records whether a type key exists at all, separately from whether its value parsed.
        entry.hasTypeField = JsonCaseUtil.hasIgnoreCase(obj, "type");
        boolean legacyShown = getBoolean(obj, "isShownInList", true);
        // The same fallback chain as in updateTooltipFile, so reading and rewriting agree on list
        // visibility.
        entry.inList = getBoolean(obj, "isInList", legacyShown);
        entry.hidden = getBoolean(obj, "isHidden", false);
        entry.allowEnableByAll = getBoolean(obj, "AllowEnableByAll", true);
        entry.dependencies = parseDependencyNames(JsonCaseUtil.getIgnoreCase(obj, "dependencies"));
        entry.conflicts = parseDependencyNames(JsonCaseUtil.getIgnoreCase(obj, "conflicts"));
        entry.alarm = getBoolean(obj, "alarm", false);
        entry.fileNames = parseFileNames(JsonCaseUtil.getIgnoreCase(obj, "fileNames"));
        // The first of fileNames, fileName or files that yields at least one name is used; the
        // later keys are ignored once one yields a name.
        if (entry.fileNames.isEmpty()) entry.fileNames = parseFileNames(JsonCaseUtil.getIgnoreCase(obj, "fileName"));
        if (entry.fileNames.isEmpty()) entry.fileNames = parseFileNames(JsonCaseUtil.getIgnoreCase(obj, "files"));
        entry.displayName = readLocalized(localizedObjectFromAny(obj, "DisplayName"));
        // A missing display name becomes {en_us: dlcName}, so the map is never empty for a named
        // entry.
        if (entry.displayName.isEmpty() && entry.dlcName != null) {
            entry.displayName = readLocalized(buildDefaultDisplayName(entry.dlcName));
        }
        entry.appliedTargetRaw = getString(obj, "appliedTarget");
        String type = getString(obj, "type");
        // An unrecognised or missing type leaves type null and typeValid false.
        if (type != null) {
            DlcType parsed = parseTypeString(type);
            if (parsed != null) {
                entry.type = parsed;
                entry.typeValid = true;
                // configType separates "config" from "others", since both parse to UNKNOWN.
                entry.configType = "config".equalsIgnoreCase(type.trim());
            }
        }
        JsonObject tipObj = localizedObjectFromAny(obj, "tip");
        // tip stays null when absent or empty; TooltipData turns null into an empty map.
        // Non-primitive values and keys that normalize to null are dropped.
        if (tipObj != null && !tipObj.entrySet().isEmpty()) {
            Map<String, String> tips = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : tipObj.entrySet()) {
                if (e.getValue().isJsonPrimitive()) {
                    String key = JsonCaseUtil.normalizeLangKey(e.getKey());
                    if (key != null) tips.put(key, e.getValue().getAsString());
                }
            }
            entry.tip = tips;
        }
        return entry;
    }

    /**
     * Acts as a gate: a JSON file with none of these keys (matched in any case) is not treated as
     * a tooltip file at all.
     */
    private boolean isTooltipConfigObject(JsonObject obj) {
        if (obj == null) return false;
        return JsonCaseUtil.hasIgnoreCase(obj, "file_name")
                || JsonCaseUtil.hasIgnoreCase(obj, "dlc_name")
                || JsonCaseUtil.hasIgnoreCase(obj, "identifier")
                || JsonCaseUtil.hasIgnoreCase(obj, "dlc_identifier")
                || JsonCaseUtil.hasIgnoreCase(obj, "DisplayName")
                || JsonCaseUtil.hasIgnoreCase(obj, "tip")
                || JsonCaseUtil.hasIgnoreCase(obj, "type")
                || JsonCaseUtil.hasIgnoreCase(obj, "appliedTarget")
                || JsonCaseUtil.hasIgnoreCase(obj, "dependencies")
                || JsonCaseUtil.hasIgnoreCase(obj, "conflicts")
                || JsonCaseUtil.hasIgnoreCase(obj, "isInList")
                || JsonCaseUtil.hasIgnoreCase(obj, "isShownInList")
                || JsonCaseUtil.hasIgnoreCase(obj, "isHidden")
                || JsonCaseUtil.hasIgnoreCase(obj, "AllowEnableByAll")
                || JsonCaseUtil.hasIgnoreCase(obj, "alarm");
    }

    /**
     * Returns null for a path with no file name. Any other null result from DcConfigIO.read is
     * treated by callers as unreadable.
     */
    private JsonObject readTooltipObject(Path path) {
        if (path == null || path.getFileName() == null) return null;
        return DcConfigIO.read(path, DcConfigIO.Layout.DLC_STRUCTURED);
    }

    private void writeTooltipObject(Path path, JsonObject obj) {
        if (path == null) return;
        DcConfigIO.write(path, obj, DcConfigIO.Layout.DLC_STRUCTURED);
    }

    private boolean needsDcLayoutMigration(Path path) {
        if (path == null || path.getFileName() == null) return false;
        if (!DcFormatUtil.isDcName(path.getFileName().toString())) return false;
        try {
            String text = Files.readString(path);
            if (text == null || text.isBlank()) return false;
            return !text.contains("[basic]");
        } catch (IOException ignored) {
            return false;
        }
    }

    private String getString(JsonObject obj, String key) {
        return JsonCaseUtil.getStringIgnoreCase(obj, key);
    }

    /**
     * identifier is preferred. dlc_identifier is used only when identifier is missing or blank.
     */
    private String getIdentifier(JsonObject obj) {
        String identifier = getString(obj, "identifier");
        if (identifier == null || identifier.isBlank()) identifier = getString(obj, "dlc_identifier");
        return identifier;
    }

    /**
     * file_name is preferred over the older dlc_name in the same way.
     */
    private String getFileName(JsonObject obj) {
        String fileName = getString(obj, "file_name");
        if (fileName == null || fileName.isBlank()) fileName = getString(obj, "dlc_name");
        return fileName;
    }

    private boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        return JsonCaseUtil.getBooleanIgnoreCase(obj, key, fallback);
    }

    private boolean isValidDependencyElement(JsonElement element) {
        if (element == null || element.isJsonNull()) return false;
        return element.isJsonPrimitive() || element.isJsonArray() || element.isJsonObject();
    }

    private boolean needsKeyMigration(JsonObject obj) {
        if (obj == null) return false;
        if (JsonCaseUtil.hasIgnoreCase(obj, "dlc_name") || JsonCaseUtil.hasIgnoreCase(obj, "dlc_identifier")) {
            return true;
        }
        return !JsonCaseUtil.hasIgnoreCase(obj, "file_name") || !JsonCaseUtil.hasIgnoreCase(obj, "identifier");
    }

    private boolean hasLegacyDownloadKeys(JsonObject obj) {
        if (obj == null) return false;
        return JsonCaseUtil.hasIgnoreCase(obj, "modrinth_projectid")
                || JsonCaseUtil.hasIgnoreCase(obj, "modrinth_versionid")
                || JsonCaseUtil.hasIgnoreCase(obj, "curseforge_projectid")
                || JsonCaseUtil.hasIgnoreCase(obj, "curseforge_fileid")
                || JsonCaseUtil.hasIgnoreCase(obj, "directUrl")
                || JsonCaseUtil.hasIgnoreCase(obj, "priority");
    }

    /**
     * Rebuilds a dependencies or conflicts value without losing its structure. Null becomes "",
     * primitives are copied, arrays are handled element by element, and objects get their alias
     * keys renamed.
     */
    private JsonElement normalizeRelationElement(JsonElement element) {
        if (element == null || element.isJsonNull()) return new JsonPrimitive("");
        if (element.isJsonPrimitive()) return element.deepCopy();
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                array.add(normalizeRelationElement(child));
            }
            return array;
        }
        // Reaching this point means the element is an object, because null, primitive and array
        // cases have already returned.
        JsonObject obj = element.getAsJsonObject();
        // For example, {"dlc_name":"a"} collapses to {"identifier":"a"}, and
        // {"name":"x","file_name":"y"} becomes {"identifier":"y"}.
        if (isIdentifierOnlyRelationObject(obj)) {
            JsonObject normalized = new JsonObject();
            String identifier = resolveRelationIdentifier(obj);
            normalized.addProperty("identifier", identifier == null ? "" : identifier);
            return normalized;
        }
        // Rename alias keys to their canonical form; the first occurrence wins
        JsonObject normalized = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (key == null) continue;
            String targetKey = key;
            if (isIdentifierAlias(key)) targetKey = "identifier";
            else if (isFileNameAlias(key)) targetKey = "file_name";
            // In {"dlc_identifier":"x","identifier":"y"}, the first entry is renamed to
            // identifier, and the second is skipped because that key is already set.
            if (normalized.has(targetKey)) continue;
            normalized.add(targetKey, normalizeRelationElement(entry.getValue()));
        }
        return normalized;
    }

    /**
     * True only when the object is non-empty and every key is an identifier alias, a file-name
     * alias or "name". Any other key, such as "version", makes it false.
     */
    private boolean isIdentifierOnlyRelationObject(JsonObject obj) {
        if (obj == null || obj.entrySet().isEmpty()) return false;
        boolean hasIdField = false;
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (key == null) continue;
            // Alias checks ignore case, so "Identifier" and "DLC_NAME" both count.
            if (isIdentifierAlias(key) || isFileNameAlias(key) || "name".equalsIgnoreCase(key)) {
                hasIdField = true;
                continue;
            }
            return false;
        }
        return hasIdField;
    }

    /**
     * Takes the first non-blank value from identifier, dlc_identifier, file_name, dlc_name and
     * then name; it may still return null.
     */
    private String resolveRelationIdentifier(JsonObject obj) {
        String identifier = getIdentifier(obj);
        if (identifier == null || identifier.isBlank()) identifier = getFileName(obj);
        if (identifier == null || identifier.isBlank()) identifier = getString(obj, "name");
        return identifier;
    }

    private boolean isIdentifierAlias(String key) {
        return "identifier".equalsIgnoreCase(key) || "dlc_identifier".equalsIgnoreCase(key);
    }

    private boolean isFileNameAlias(String key) {
        return "file_name".equalsIgnoreCase(key) || "dlc_name".equalsIgnoreCase(key);
    }

    /**
     * Builds a fresh object whose first keys always come in this order, from file_name through
     * tip. Required values that are null or empty are replaced with defaults.
     */
    private JsonObject buildOrderedTooltipObject(JsonObject source,
                                                 String dlcName,
                                                 String dlcIdentifier,
                                                 JsonObject displayName,
                                                 String type,
                                                 String appliedTarget,
                                                 boolean inList,
                                                 boolean hidden,
                                                 boolean allowEnableByAll,
                                                 JsonElement dependencies,
                                                 JsonElement conflicts,
                                                 boolean alarm,
                                                 JsonObject tip) {
        JsonObject ordered = new JsonObject();
        ordered.addProperty("file_name", dlcName);
        // A null identifier falls back to the file name, but a blank one is written as given.
        ordered.addProperty("identifier", dlcIdentifier == null ? dlcName : dlcIdentifier);
        JsonObject normalizedDisplay = displayName;
        if (normalizedDisplay == null || normalizedDisplay.entrySet().isEmpty()) {
            normalizedDisplay = buildDefaultDisplayName(dlcName);
        }
        ordered.add("DisplayName", normalizedDisplay);
        ordered.addProperty("type", type);
        // appliedTarget is written only when non-blank, so new files and files without it leave
        // the key out.
        if (appliedTarget != null && !appliedTarget.isBlank()) ordered.addProperty("appliedTarget", appliedTarget);
        ordered.addProperty("isInList", inList);
        ordered.addProperty("isHidden", hidden);
        ordered.addProperty("AllowEnableByAll", allowEnableByAll);
        ordered.add("dependencies", dependencies == null ? new JsonPrimitive("") : dependencies);
        ordered.add("conflicts", conflicts == null ? new JsonPrimitive("") : conflicts);
        ordered.addProperty("alarm", alarm);
        ordered.add("tip", tip == null ? new JsonObject() : tip);
        // Keep any other keys from the source, dropping legacy name aliases and download keys
        if (source != null) {
            for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
                String key = entry.getKey();
                if (key == null) continue;
                // Keys already written above are not overwritten by the source. Legacy name
                // aliases and download-related keys are dropped.
                if (ordered.has(key)) continue;
                if ("dlc_name".equalsIgnoreCase(key)
                        || "dlc_identifier".equalsIgnoreCase(key)
                        || "modrinth_projectid".equalsIgnoreCase(key)
                        || "modrinth_versionid".equalsIgnoreCase(key)
                        || "curseforge_projectid".equalsIgnoreCase(key)
                        || "curseforge_fileid".equalsIgnoreCase(key)
                        || "directUrl".equalsIgnoreCase(key)
                        || "priority".equalsIgnoreCase(key)) {
                    continue;
                }
                ordered.add(key, entry.getValue());
            }
        }
        return ordered;
    }

    /**
     * Gives {"en_us": dlcName}, or an empty object when the name is null.
     */
    private JsonObject buildDefaultDisplayName(String dlcName) {
        JsonObject obj = new JsonObject();
        if (dlcName != null) obj.addProperty("en_us", dlcName);
        return obj;
    }

    /**
     * Keeps only primitive values and stores each one under its normalized language key. If two
     * keys normalize to the same value, the later one wins.
     */
    private Map<String, String> readLocalized(JsonObject obj) {
        Map<String, String> values = new HashMap<>();
        if (obj == null) return values;
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
                if (key == null) continue;
                values.put(key, entry.getValue().getAsString());
            }
        }
        return values;
    }

    /**
     * Uses the same filtering as readLocalized, but produces a JsonObject so the result can be
     * written back to the file.
     */
    private JsonObject sanitizeLocalized(JsonObject obj) {
        JsonObject result = new JsonObject();
        if (obj == null) return result;
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
                if (key == null) continue;
                result.addProperty(key, entry.getValue().getAsString());
            }
        }
        return result;
    }

    // Accepts either a per-language object or a single string, which is treated as en_us
    private JsonObject localizedObjectFromAny(JsonObject obj, String key) {
        JsonObject localized = sanitizeLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, key));
        if (!localized.entrySet().isEmpty()) return localized;
        // This is reached only when no usable object exists; for example, "DisplayName": "My Pack"
        // becomes {"en_us": "My Pack"}.
        String single = JsonCaseUtil.getStringIgnoreCase(obj, key);
        if (single != null && !single.isBlank()) localized.addProperty("en_us", single);
        return localized;
    }

    /**
     * The LinkedHashSet removes duplicates but keeps first-seen order before the names are copied
     * into a list.
     */
    private List<String> parseDependencyNames(JsonElement element) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        collectDependencyNames(element, result);
        return new ArrayList<>(result);
    }

    private List<String> parseFileNames(JsonElement element) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        collectFileNames(element, result);
        return new ArrayList<>(result);
    }

    /**
     * Walks strings, arrays and object values recursively; object keys themselves are never taken
     * as names.
     */
    private void collectFileNames(JsonElement element, Set<String> result) {
        if (element == null || element.isJsonNull()) return;
        if (element.isJsonPrimitive()) {
            String raw = element.getAsString();
            // A string is split on runs of commas and line breaks. For example, "mods\\a.jar,
            // b.jar\n" gives "mods/a.jar" and "b.jar".
            for (String part : raw.split("[\\n\\r,]+")) {
                String trimmed = part.trim();
                // Backslashes become forward slashes, so Windows-style paths compare equal to
                // Unix-style ones.
                if (!trimmed.isEmpty()) result.add(trimmed.replace('\\', '/'));
            }
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) collectFileNames(child, result);
            return;
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectFileNames(entry.getValue(), result);
            }
        }
    }

    /**
     * Splits strings the same way as collectFileNames but does not rewrite slashes. Objects
     * contribute one name each, plus their nested dependencies.
     */
    private void collectDependencyNames(JsonElement element, Set<String> result) {
        if (element == null || element.isJsonNull()) return;
        if (element.isJsonPrimitive()) {
            String raw = element.getAsString();
            for (String part : raw.split("[\\n\\r,]+")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) result.add(trimmed);
            }
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) collectDependencyNames(child, result);
            return;
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            // The name order is identifier, dlc_identifier, file_name, dlc_name and then name. For
            // example, {"identifier":"x","dependencies":"y, z"} yields x, y and z.
            String name = getIdentifier(obj);
            if (name == null || name.isBlank()) name = getString(obj, "file_name");
            if (name == null || name.isBlank()) name = getString(obj, "dlc_name");
            if (name == null || name.isBlank()) name = getString(obj, "name");
            // An object with no name field is searched through all its values, so names nested
            // under any key are still found.
            if (name == null || name.isBlank()) {
                for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                    collectDependencyNames(entry.getValue(), result);
                }
                return;
            }
            result.add(name.trim());
            collectDependencyNames(JsonCaseUtil.getIgnoreCase(obj, "dependencies"), result);
        }
    }

    /**
     * Mutable holder filled by readEntry. Its defaults (empty collections, inList true,
     * allowEnableByAll true) apply to any field that readEntry leaves unset.
     */
    private static class TooltipEntry {
        String dlcName;
        String dlcIdentifier;
        Map<String, String> displayName = Map.of();
        Map<String, String> tip;
        List<String> dependencies = List.of();
        List<String> conflicts = List.of();
        DlcType type;
        boolean typeValid;
        boolean hasTypeField;
        boolean configType;
        boolean inList = true;
        boolean hidden = false;
        boolean allowEnableByAll = true;
        String appliedTargetRaw;
        List<String> fileNames = List.of();
        boolean alarm = false;
    }

    /**
     * Immutable view of one parsed tooltip file, as returned by loadTooltips.
     */
    public static class TooltipData {
        private final String identifier;
        private final Map<String, String> tips;
        private final Map<String, String> displayName;
        private final DlcType type;
        private final boolean typeValid;
        private final boolean hasTypeField;
        private final boolean configType;
        private final boolean inList;
        private final boolean hidden;
        private final boolean allowEnableByAll;
        private final List<String> dependencies;
        private final List<String> conflicts;
        private final String appliedTargetRaw;
        private final List<String> fileNames;
        private final boolean alarm;

        public TooltipData(String identifier,
                           Map<String, String> tips,
                           Map<String, String> displayName,
                           DlcType type,
                           boolean typeValid,
                           boolean hasTypeField,
                           boolean configType,
                           boolean inList,
                           boolean hidden,
                           boolean allowEnableByAll,
                           List<String> dependencies,
                           List<String> conflicts,
                           String appliedTargetRaw,
                           List<String> fileNames,
                           boolean alarm) {
            this.identifier = identifier;
            // Null maps and lists become empty immutable ones; non-null collections are stored as
            // passed.
            this.tips = tips == null ? Map.of() : tips;
            this.displayName = displayName == null ? Map.of() : displayName;
            this.type = type;
            this.typeValid = typeValid;
            this.hasTypeField = hasTypeField;
            this.configType = configType;
            this.inList = inList;
            this.hidden = hidden;
            this.allowEnableByAll = allowEnableByAll;
            this.dependencies = dependencies == null ? List.of() : dependencies;
            this.conflicts = conflicts == null ? List.of() : conflicts;
            this.appliedTargetRaw = appliedTargetRaw;
            this.fileNames = fileNames == null ? List.of() : fileNames;
            this.alarm = alarm;
        }

        public Map<String, String> getTips() {
            return tips;
        }

        public String getIdentifier() {
            return identifier;
        }

        public Map<String, String> getDisplayName() {
            return displayName;
        }

        public DlcType getType() {
            return type;
        }

        public boolean isTypeValid() {
            return typeValid;
        }

        public boolean hasTypeField() {
            return hasTypeField;
        }

        public boolean isConfigType() {
            return configType;
        }

        public boolean isInList() {
            return inList;
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean AllowEnableByAll() {
            return allowEnableByAll;
        }

        public List<String> getDependencies() {
            return dependencies;
        }

        public List<String> getConflicts() {
            return conflicts;
        }

        public String getAppliedTargetRaw() {
            return appliedTargetRaw;
        }

        public List<String> getFileNames() {
            return fileNames;
        }

        public boolean isAlarm() {
            return alarm;
        }

    }

    /**
     * Returns null for null input and for any string not in TYPE_MAP. Matching ignores case but
     * not surrounding spaces.
     */
    public static DlcType parseTypeString(String raw) {
        if (raw == null) return null;
        return TYPE_MAP.get(raw.toLowerCase());
    }

    /**
     * A null type is written as "others", the same as UNKNOWN.
     */
    public static String toTypeString(DlcType type) {
        if (type == null) return "others";
        return switch (type) {
            case MOD -> "mod";
            case RESOURCE_PACK -> "resourcepack";
            case DATA_PACK -> "datapack";
            case TACZ_PACK -> "gunpack";
            case UNKNOWN -> "others";
        };
    }

    /**
     * Same result as parseTypeString for every input.
     */
    public static DlcType parseType(String raw) {
        return parseTypeString(raw);
    }
}
