/*
 * Turns a DLC update description file into an in-memory manifest of version info, file operations,
 * update sources and localized changelog text. load picks the reader by file type: a .dc file
 * whose text starts with a brace is read as JSON, other .dc text goes to DlcUpdateDcParser, and
 * any other file, or a .dc parse that yields no object, is re-read as lenient JSON. fromJsonObject
 * then fills each section with its own parse helper, so every section exists even when the source
 * omits it. Malformed entries are skipped one by one rather than failing the load; only a missing
 * file, an I/O error or unparseable content yields null.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DlcUpdateManifest {
    /**
     * One shared Gson instance with default settings, used both for brace-started .dc text and for
     * the lenient fallback.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Matches one quoted key, a colon and one quoted value, non-greedily; normalizeFind keeps only
     * the last match.
     */
    private static final Pattern LAST_JSON_PAIR = Pattern.compile("\".*?\"\\s*:\\s*\".*?\"");

    /**
     * version and fileOps are always filled by fromJsonObject; they stay null only on an instance
     * created with the default constructor.
     */
    private VersionInfo version;
    private FileOps fileOps;
    private boolean hidden;
    /**
     * These defaults are replaced by fromJsonObject, so they matter only for an instance created
     * directly.
     */
    private Map<String, String> changelog = new LinkedHashMap<>();
    private UpdateOps updateOps = new UpdateOps();

    /**
     * A null or nonexistent path returns null before any read is attempted.
     */
    public static DlcUpdateManifest load(Path updateJson) {
        if (updateJson == null || !Files.exists(updateJson)) {
            return null;
        }
        JsonObject obj = null;
        // A path with no file-name part, such as a root, gets an empty name and so skips the .dc
        // branch.
        String fileName = updateJson.getFileName() == null ? "" : updateJson.getFileName().toString().toLowerCase(Locale.ROOT);
        // The name was lower-cased with Locale.ROOT, so the extension check is case-insensitive
        // and DATA.DC counts too.
        if (fileName.endsWith(".dc")) {
            try {
                String text = Files.readString(updateJson);
                String trimmed = text == null ? "" : text.stripLeading();
                // A leading brace, after skipping whitespace, means the .dc file holds plain JSON;
                // otherwise the untrimmed text goes to DlcUpdateDcParser.
                if (trimmed.startsWith("{")) {
                    obj = GSON.fromJson(trimmed, JsonObject.class);
                } else {
                    obj = DlcUpdateDcParser.parse(text);
                }
            } catch (IOException | JsonParseException ignored) {
                return null;
            }
        }
        // Reached for every non-.dc file, and for a .dc file whose parse produced no object; the
        // same path is then re-read from disk.
        if (obj == null) {
            try (Reader reader = Files.newBufferedReader(updateJson)) {
                JsonReader jsonReader = new JsonReader(reader);
                // Lenient mode accepts relaxed JSON such as comments or unquoted names; an
                // IOException or JsonParseException still makes the whole load return null.
                jsonReader.setLenient(true);
                obj = GSON.fromJson(jsonReader, JsonObject.class);
            } catch (IOException | JsonParseException ignored) {
                return null;
            }
        }
        // A null object here is passed on and comes back as null.
        return fromJsonObject(obj);
    }

    /**
     * Only a null argument yields null; each section helper returns an empty holder when its key
     * is absent, so callers never see a null version, file, update or changelog section.
     */
    public static DlcUpdateManifest fromJsonObject(JsonObject obj) {
        if (obj == null) {
            return null;
        }
        DlcUpdateManifest manifest = new DlcUpdateManifest();
        manifest.version = parseVersion(JsonCaseUtil.getObjectIgnoreCase(obj, "version"));
        // false is passed as the fallback when isHidden cannot be read.
        manifest.hidden = getBoolean(obj, "isHidden", false);
        JsonObject fileObj = JsonCaseUtil.getObjectIgnoreCase(obj, "file");
        manifest.fileOps = parseFileOps(fileObj);
        manifest.updateOps = parseUpdateOps(JsonCaseUtil.getIgnoreCase(obj, "update"));
        manifest.changelog = parseChangelog(JsonCaseUtil.getIgnoreCase(obj, "changelog"));
        // The changelog may also sit inside the file object; it is read only when the top-level
        // changelog produced no entries, so a non-empty top-level one always wins. E.g.
        // {"file":{"changelog":"Fixes"}} with no top-level changelog gives {en_us=Fixes}.
        if ((manifest.changelog == null || manifest.changelog.isEmpty()) && fileObj != null) {
            if (JsonCaseUtil.hasIgnoreCase(fileObj, "changelog")) {
                manifest.changelog = parseChangelog(JsonCaseUtil.getIgnoreCase(fileObj, "changelog"));
            }
        }
        return manifest;
    }

    public VersionInfo getVersion() {
        return version;
    }

    public FileOps getFileOps() {
        return fileOps;
    }

    public boolean isHidden() {
        return hidden;
    }

    public Map<String, String> getChangelog() {
        // Returns an immutable empty map instead of null; otherwise the live map itself, in parse
        // order.
        return changelog == null ? Map.of() : changelog;
    }

    public UpdateOps getUpdateOps() {
        return updateOps;
    }

    /**
     * Picks text in three steps: the normalized language key, then en_us, then the first entry in
     * parse order; an empty map gives "". Example: map {de_de=A, en_us=B} with lang fr_fr gives B,
     * and map {de_de=A} gives A.
     */
    public String resolveChangelog(String lang) {
        if (changelog == null || changelog.isEmpty()) {
            return "";
        }
        // Keys were normalized with the same helper when stored, so the lookup must normalize too;
        // a null key skips straight to the fallbacks.
        String key = JsonCaseUtil.normalizeLangKey(lang);
        if (key != null && changelog.containsKey(key)) {
            return changelog.get(key);
        }
        if (changelog.containsKey("en_us")) {
            return changelog.get("en_us");
        }
        return changelog.values().stream().findFirst().orElse("");
    }

    /**
     * A missing version object gives defaults: platform universal and every version string null.
     */
    private static VersionInfo parseVersion(JsonObject obj) {
        VersionInfo info = new VersionInfo();
        if (obj == null) {
            return info;
        }
        info.platform = normalizePlatform(getString(obj, "platform"));
        info.base = getString(obj, "base");
        info.baseNew = getString(obj, "base_new");
        // dlc takes precedence; dlc_old is read only when dlc is absent or blank, and whichever is
        // used ends up in dlcOld.
        String dlc = getString(obj, "dlc");
        if (dlc == null || dlc.isBlank()) {
            dlc = getString(obj, "dlc_old");
        }
        info.dlcOld = dlc;
        info.dlcNew = getString(obj, "dlc_new");
        return info;
    }

    /**
     * Accepts a bare string, stored under en_us, or an object of language to text; arrays, other
     * shapes and blank strings yield no entries.
     */
    private static Map<String, String> parseChangelog(JsonElement element) {
        Map<String, String> values = new LinkedHashMap<>();
        if (element == null || element.isJsonNull()) {
            return values;
        }
        if (element.isJsonPrimitive()) {
            String raw = element.getAsString();
            if (raw != null && !raw.isBlank()) {
                values.put("en_us", raw);
            }
            return values;
        }
        // Inside the object, values that are not primitives, such as nested objects or arrays, are
        // ignored.
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                    String raw = entry.getValue().getAsString();
                    if (raw != null && !raw.isBlank()) {
                        // If two keys normalize alike, the later text overwrites the earlier one
                        // but keeps the earlier position in the map.
                        values.put(JsonCaseUtil.normalizeLangKey(entry.getKey()), raw);
                    }
                }
            }
        }
        return values;
    }

    /**
     * Fills the four file-operation collections; a null object or absent key leaves that
     * collection empty, and bad entries are dropped one by one.
     */
    private static FileOps parseFileOps(JsonObject obj) {
        FileOps ops = new FileOps();
        if (obj == null) {
            return ops;
        }
        // del may be one string or an array of them; see readStringArray for how items convert.
        if (JsonCaseUtil.hasIgnoreCase(obj, "del")) {
            ops.del.addAll(readStringArray(JsonCaseUtil.getIgnoreCase(obj, "del")));
        }
        // add is an object keyed by source path; values that are not objects make parseAddEntry
        // return null and are left out.
        if (JsonCaseUtil.hasIgnoreCase(obj, "add")) {
            JsonElement addEl = JsonCaseUtil.getIgnoreCase(obj, "add");
            if (addEl != null && addEl.isJsonObject()) {
                JsonObject addObj = addEl.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : addObj.entrySet()) {
                    String key = entry.getKey();
                    if (key == null || key.isBlank()) {
                        continue;
                    }
                    AddEntry addEntry = parseAddEntry(key, entry.getValue());
                    if (addEntry != null) {
                        ops.add.put(key, addEntry);
                    }
                }
            }
        }
        // move maps a source path to a destination string; both must be non-blank and the value a
        // primitive, so {"a.txt": "b/a.txt"} is kept while {"a.txt": ""} or {"a.txt": {}} is
        // skipped.
        if (JsonCaseUtil.hasIgnoreCase(obj, "move")) {
            JsonElement moveEl = JsonCaseUtil.getIgnoreCase(obj, "move");
            if (moveEl != null && moveEl.isJsonObject()) {
                JsonObject moveObj = moveEl.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : moveObj.entrySet()) {
                    String from = entry.getKey();
                    if (from == null || from.isBlank()) {
                        continue;
                    }
                    JsonElement value = entry.getValue();
                    if (value == null || !value.isJsonPrimitive()) {
                        continue;
                    }
                    String to = value.getAsString();
                    if (to == null || to.isBlank()) {
                        continue;
                    }
                    ops.move.put(from, to);
                }
            }
        }
        // modify has two shapes: an object keyed by target path whose value is one edit object or
        // an array of them, or an array of edit objects each naming its own path; both add
        // ModifyEntry items in document order.
        if (JsonCaseUtil.hasIgnoreCase(obj, "modify")) {
            JsonElement modEl = JsonCaseUtil.getIgnoreCase(obj, "modify");
            if (modEl.isJsonObject()) {
                JsonObject modObj = modEl.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : modObj.entrySet()) {
                    JsonElement value = entry.getValue();
                    // An array value gives several edits to one path, e.g. {"cfg.json": [{...},
                    // {...}]} adds two entries for cfg.json.
                    if (value != null && value.isJsonArray()) {
                        for (JsonElement child : value.getAsJsonArray()) {
                            ModifyEntry mod = parseModifyEntry(entry.getKey(), child);
                            if (mod != null) {
                                ops.modify.add(mod);
                            }
                        }
                    } else {
                        ModifyEntry mod = parseModifyEntry(entry.getKey(), value);
                        if (mod != null) {
                            ops.modify.add(mod);
                        }
                    }
                }
            } else if (modEl.isJsonArray()) {
                for (JsonElement element : modEl.getAsJsonArray()) {
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    JsonObject modObj = element.getAsJsonObject();
                    String path = getString(modObj, "path");
                    if (path == null || path.isBlank()) {
                        continue;
                    }
                    // The whole object, path key included, is parsed for find, replace and which.
                    ModifyEntry mod = parseModifyEntry(path, modObj);
                    if (mod != null) {
                        ops.modify.add(mod);
                    }
                }
            }
        }
        return ops;
    }

    /**
     * remote and required share one format of name to update entry; non-object input or a missing
     * section gives empty maps, and names with no usable data are left out.
     */
    private static UpdateOps parseUpdateOps(JsonElement element) {
        UpdateOps ops = new UpdateOps();
        if (element == null || element.isJsonNull() || !element.isJsonObject()) {
            return ops;
        }
        JsonObject obj = element.getAsJsonObject();
        JsonObject remoteObj = JsonCaseUtil.getObjectIgnoreCase(obj, "remote");
        if (remoteObj != null) {
            for (Map.Entry<String, JsonElement> entry : remoteObj.entrySet()) {
                String key = entry.getKey();
                if (key == null || key.isBlank()) {
                    continue;
                }
                UpdateEntry updateEntry = parseUpdateEntry(entry.getValue());
                if (updateEntry != null) {
                    ops.remote.put(key, updateEntry);
                }
            }
        }
        JsonObject requiredObj = JsonCaseUtil.getObjectIgnoreCase(obj, "required");
        if (requiredObj != null) {
            for (Map.Entry<String, JsonElement> entry : requiredObj.entrySet()) {
                String key = entry.getKey();
                if (key == null || key.isBlank()) {
                    continue;
                }
                UpdateEntry updateEntry = parseUpdateEntry(entry.getValue());
                if (updateEntry != null) {
                    ops.required.put(key, updateEntry);
                }
            }
        }
        return ops;
    }

    /**
     * Returns null when curseforge and modrinth are both blank or absent and no other field
     * exists, so an empty object creates no entry.
     */
    private static UpdateEntry parseUpdateEntry(JsonElement element) {
        if (element == null || element.isJsonNull() || !element.isJsonObject()) {
            return null;
        }
        JsonObject obj = element.getAsJsonObject();
        String curseforge = getString(obj, "curseforge");
        String modrinth = getString(obj, "modrinth");
        Map<String, JsonElement> extraFields = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) {
                continue;
            }
            // Skipped regardless of case because these two are read into their own fields above
            // and must not repeat in the extras.
            if ("curseforge".equalsIgnoreCase(key) || "modrinth".equalsIgnoreCase(key)) {
                continue;
            }
            // E.g. {"modrinth":"abc","meta":{"side":"client"}} gives modrinth abc and fields
            // {meta.side="client"}.
            flattenUpdateField(key, entry.getValue(), extraFields);
        }
        if ((curseforge == null || curseforge.isBlank())
                && (modrinth == null || modrinth.isBlank())
                && extraFields.isEmpty()) {
            return null;
        }
        UpdateEntry entry = new UpdateEntry();
        entry.curseforge = curseforge;
        entry.modrinth = modrinth;
        entry.fields.putAll(extraFields);
        return entry;
    }

    // Nested objects are stored under dotted keys; the first value for a key wins.
    private static void flattenUpdateField(String key, JsonElement value, Map<String, JsonElement> out) {
        if (key == null || key.isBlank() || out == null) {
            return;
        }
        // A JSON null is recorded as JsonNull so the key still appears in fields.
        if (value == null || value.isJsonNull()) {
            out.putIfAbsent(key, JsonNull.INSTANCE);
            return;
        }
        // Primitives and arrays are deep-copied, so the stored value shares no structure with the
        // parsed tree; arrays are not flattened.
        if (!value.isJsonObject()) {
            out.putIfAbsent(key, value.deepCopy());
            return;
        }
        JsonObject obj = value.getAsJsonObject();
        // An empty object has no children to recurse into, so it is stored as an empty object to
        // keep the key.
        if (obj.entrySet().isEmpty()) {
            out.putIfAbsent(key, new JsonObject());
            return;
        }
        for (Map.Entry<String, JsonElement> child : obj.entrySet()) {
            String childKey = child.getKey();
            if (childKey == null || childKey.isBlank()) {
                continue;
            }
            // Example of first-wins: a literal key "a.b" with value 1 seen before {"a":{"b":2}}
            // keeps 1, and the nested 2 is dropped.
            flattenUpdateField(key + "." + childKey, child.getValue(), out);
        }
    }

    /**
     * A trailing slash on the source path marks a directory, so "textures/" is a directory and
     * "textures/a.png" is not; a non-object value yields null.
     */
    private static AddEntry parseAddEntry(String key, JsonElement element) {
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject obj = element.getAsJsonObject();
        AddEntry entry = new AddEntry();
        entry.sourcePath = key;
        entry.appliedTarget = getString(obj, "appliedTarget");
        entry.overrideMode = parseOverride(JsonCaseUtil.getIgnoreCase(obj, "override"));
        entry.sourceIsDir = key != null && key.endsWith("/");
        return entry;
    }

    /**
     * find and replace must both be present, though either may be an empty string; which defaults
     * to all when absent.
     */
    private static ModifyEntry parseModifyEntry(String path, JsonElement element) {
        if (path == null || path.isBlank() || element == null || !element.isJsonObject()) {
            return null;
        }
        JsonObject obj = element.getAsJsonObject();
        String find = getString(obj, "find");
        String replace = getString(obj, "replace");
        if (find == null || replace == null) {
            return null;
        }
        ModifyEntry entry = new ModifyEntry();
        entry.targetPath = path;
        entry.find = find;
        entry.replace = replace;
        entry.which = parseWhich(JsonCaseUtil.getIgnoreCase(obj, "which"));
        // normalizedFind is computed once here and stored beside the raw find text.
        entry.normalizedFind = normalizeFind(find);
        return entry;
    }

    // Uses the last "key": "value" pair in the text, or the whole trimmed text if there is none.
    private static String normalizeFind(String find) {
        if (find == null) {
            return null;
        }
        Matcher matcher = LAST_JSON_PAIR.matcher(find);
        String last = null;
        // Example: find "a": "1", "b": "2" matches twice and keeps "b": "2"; text with no quoted
        // pair, such as x = 1 with trailing spaces, comes back trimmed as x = 1. Dots do not cross
        // line breaks, so each quoted key or value must sit on one line.
        while (matcher.find()) {
            last = matcher.group();
        }
        if (last == null || last.isBlank()) {
            return find.trim();
        }
        return last.trim();
    }

    /**
     * Absent, null, objects, arrays and any unrecognized text all give TRUE, which is also the
     * AddEntry default. Booleans map directly; strings are trimmed and lower-cased, so " None "
     * gives NONE, while "true", "yes" or a number such as 0 give TRUE.
     */
    private static OverrideMode parseOverride(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return OverrideMode.TRUE;
        }
        if (element.isJsonPrimitive()) {
            if (element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsBoolean() ? OverrideMode.TRUE : OverrideMode.FALSE;
            }
            String raw = element.getAsString();
            if (raw == null) {
                return OverrideMode.TRUE;
            }
            String value = raw.trim().toLowerCase(Locale.ROOT);
            return switch (value) {
                case "false" -> OverrideMode.FALSE;
                case "all" -> OverrideMode.ALL;
                case "none" -> OverrideMode.NONE;
                default -> OverrideMode.TRUE;
            };
        }
        return OverrideMode.TRUE;
    }

    /**
     * A single number -1 means last, any other number one index. In an array, any -1 makes the
     * result last whatever the other indexes, a string element that reads as all ends parsing at
     * once with all, and no usable index gives all. Examples: [0, "2,3"] gives [0, 2, 3]; [1, -1]
     * gives last; [1, "x"] gives all; [-1, "all"] gives all because that return happens inside the
     * loop.
     */
    private static WhichSpec parseWhich(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return WhichSpec.all();
        }
        if (element.isJsonPrimitive()) {
            if (element.getAsJsonPrimitive().isNumber()) {
                int value = element.getAsInt();
                return value == -1 ? WhichSpec.last() : WhichSpec.indexes(java.util.List.of(value));
            }
            String raw = element.getAsString();
            if (raw == null) {
                return WhichSpec.all();
            }
            return parseWhichString(raw);
        }
        if (element.isJsonArray()) {
            java.util.List<Integer> indexes = new java.util.ArrayList<>();
            boolean last = false;
            for (JsonElement child : element.getAsJsonArray()) {
                // Nested arrays, objects and nulls inside the array are skipped.
                if (child == null || child.isJsonNull() || !child.isJsonPrimitive()) {
                    continue;
                }
                if (child.getAsJsonPrimitive().isNumber()) {
                    int value = child.getAsInt();
                    if (value == -1) {
                        last = true;
                    } else {
                        indexes.add(value);
                    }
                } else {
                    WhichSpec spec = parseWhichString(child.getAsString());
                    if (spec.isAll()) {
                        return WhichSpec.all();
                    }
                    if (spec.isLast()) {
                        last = true;
                    }
                    indexes.addAll(spec.getIndexes());
                }
            }
            if (last) {
                return WhichSpec.last();
            }
            if (indexes.isEmpty()) {
                return WhichSpec.all();
            }
            return WhichSpec.indexes(indexes);
        }
        return WhichSpec.all();
    }

    /**
     * Blank or all gives all, -1 or last gives last, else a comma list of integers. Parts that are
     * not integers are ignored and a -1 anywhere returns last at once. Examples: "1, x, 3" gives
     * [1, 3]; "2,-1" gives last; "x" gives all because no index survives.
     */
    private static WhichSpec parseWhichString(String raw) {
        if (raw == null) {
            return WhichSpec.all();
        }
        String value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.isBlank() || "all".equals(value)) {
            return WhichSpec.all();
        }
        if ("-1".equals(value) || "last".equals(value)) {
            return WhichSpec.last();
        }
        java.util.List<Integer> indexes = new java.util.ArrayList<>();
        String[] parts = value.split(",");
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                int num = Integer.parseInt(trimmed);
                if (num == -1) {
                    return WhichSpec.last();
                }
                indexes.add(num);
            } catch (NumberFormatException ignored) {
            }
        }
        if (indexes.isEmpty()) {
            return WhichSpec.all();
        }
        return WhichSpec.indexes(indexes);
    }

    /**
     * A single primitive becomes a one-item list; numbers and booleans come back as text, e.g. 5
     * becomes "5". Array items that are not primitives are skipped, and an object gives an empty
     * list.
     */
    private static java.util.List<String> readStringArray(JsonElement element) {
        java.util.List<String> values = new java.util.ArrayList<>();
        if (element == null || element.isJsonNull()) {
            return values;
        }
        if (element.isJsonPrimitive()) {
            values.add(element.getAsString());
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement child : array) {
                if (child == null || child.isJsonNull() || !child.isJsonPrimitive()) {
                    continue;
                }
                values.add(child.getAsString());
            }
        }
        return values;
    }

    /**
     * Every field lookup in this class goes through JsonCaseUtil, the same helper used for the
     * section keys.
     */
    private static String getString(JsonObject obj, String key) {
        return JsonCaseUtil.getStringIgnoreCase(obj, key);
    }

    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        return JsonCaseUtil.getBooleanIgnoreCase(obj, key, fallback);
    }

    /**
     * Only client, server and universal survive, after trimming and lower-casing; e.g. " Server "
     * becomes server, while null or "both" becomes universal.
     */
    private static String normalizePlatform(String value) {
        if (value == null) {
            return "universal";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "client", "server", "universal" -> normalized;
            default -> "universal";
        };
    }

    /**
     * Version strings are kept as read; only platform is normalized, and its getter repeats the
     * universal default so an unset or blank value is never returned.
     */
    public static class VersionInfo {
        private String platform = "universal";
        private String base;
        private String baseNew;
        private String dlcOld;
        private String dlcNew;

        public String getPlatform() { return platform == null || platform.isBlank() ? "universal" : platform; }
        public String getBase() { return base; }
        public String getBaseNew() { return baseNew; }
        public String getDlcOld() { return dlcOld; }
        public String getDlcNew() { return dlcNew; }
    }

    /**
     * Getters hand out the internal collections themselves, so a caller's changes show up in this
     * manifest. del keeps repeats and order; add and move keep document order by key.
     */
    public static class FileOps {
        private final java.util.List<String> del = new java.util.ArrayList<>();
        private final Map<String, AddEntry> add = new LinkedHashMap<>();
        private final Map<String, String> move = new LinkedHashMap<>();
        private final java.util.List<ModifyEntry> modify = new java.util.ArrayList<>();

        public java.util.List<String> getDel() { return del; }
        public Map<String, AddEntry> getAdd() { return add; }
        public Map<String, String> getMove() { return move; }
        public java.util.List<ModifyEntry> getModify() { return modify; }
    }

    /**
     * remote and required hold UpdateEntry values by name in document order; parsing never stores
     * a null value in either.
     */
    public static class UpdateOps {
        private final Map<String, UpdateEntry> remote = new LinkedHashMap<>();
        private final Map<String, UpdateEntry> required = new LinkedHashMap<>();

        public Map<String, UpdateEntry> getRemote() { return remote; }
        public Map<String, UpdateEntry> getRequired() { return required; }
    }

    /**
     * Any entry built by parseUpdateEntry has a non-blank curseforge or modrinth value, or at
     * least one extra field.
     */
    public static class UpdateEntry {
        private String curseforge;
        private String modrinth;
        /**
         * Every key other than curseforge and modrinth, flattened to dotted names such as
         * meta.side.
         */
        private final Map<String, JsonElement> fields = new LinkedHashMap<>();

        public String getCurseforge() { return curseforge; }
        public String getModrinth() { return modrinth; }
        public Map<String, JsonElement> getFields() { return fields; }
    }

    /**
     * One file to add, keyed by sourcePath; appliedTarget stays null when the entry gives none.
     */
    public static class AddEntry {
        private String sourcePath;
        private String appliedTarget;
        private OverrideMode overrideMode = OverrideMode.TRUE;
        private boolean sourceIsDir;

        public String getSourcePath() { return sourcePath; }
        public String getAppliedTarget() { return appliedTarget; }
        public OverrideMode getOverrideMode() { return overrideMode; }
        public boolean isSourceDir() { return sourceIsDir; }
    }

    /**
     * One find-and-replace edit on targetPath; find and replace are never null for entries from
     * parseModifyEntry.
     */
    public static class ModifyEntry {
        private String targetPath;
        private String find;
        private String normalizedFind;
        private String replace;
        private WhichSpec which = WhichSpec.all();

        public String getTargetPath() { return targetPath; }
        public String getFind() { return find; }
        public String getNormalizedFind() { return normalizedFind; }
        public String getReplace() { return replace; }
        public WhichSpec getWhich() { return which; }
    }

    public enum OverrideMode {
        TRUE,
        FALSE,
        ALL,
        NONE
    }

    /**
     * Holds the parsed which setting in exactly one of three forms: all, last, or an explicit
     * index list; the private constructor limits instances to those the factories build.
     */
    public static class WhichSpec {
        private final boolean all;
        private final boolean last;
        private final java.util.List<Integer> indexes;

        private WhichSpec(boolean all, boolean last, java.util.List<Integer> indexes) {
            this.all = all;
            this.last = last;
            // A null list becomes an empty immutable list, so getIndexes never returns null.
            this.indexes = indexes == null ? java.util.List.of() : indexes;
        }

        public static WhichSpec all() {
            return new WhichSpec(true, false, java.util.List.of());
        }

        public static WhichSpec last() {
            return new WhichSpec(false, true, java.util.List.of());
        }

        /**
         * Values are stored as given; parseWhich and parseWhichString turn any -1 into last, so
         * lists built there never contain -1.
         */
        public static WhichSpec indexes(java.util.List<Integer> indexes) {
            return new WhichSpec(false, false, indexes);
        }

        public boolean isAll() {
            return all;
        }

        public boolean isLast() {
            return last;
        }

        public java.util.List<Integer> getIndexes() {
            return indexes;
        }
    }
}
