/*
 * Finds preset files in a preset folder under each DLC root, parses each one into a DlcPresetEntry
 * with status OFF, and returns them sorted by file name. Roots come from DlcPathConfig unless
 * given, and null or repeated roots are skipped. A missing preset folder is created as a side
 * effect of loading. Read and parse failures are swallowed per root or per value, so a bad folder
 * or file yields fewer entries rather than an error.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class DlcPresetLoader {
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

    private DlcPresetLoader() {
    }

    public static List<DlcPresetEntry> loadAll() {
        return loadAll(DlcPathConfig.getDlcRoots());
    }

    public static List<DlcPresetEntry> loadAll(List<Path> roots) {
        List<DlcPresetEntry> entries = new ArrayList<>();
        // With no roots, the result is a fresh mutable empty list rather than an error.
        if (roots == null || roots.isEmpty()) {
            return entries;
        }
        // Roots are deduplicated by Path equality, so a root listed twice is walked once.
        Set<Path> seen = new HashSet<>();
        for (Path root : roots) {
            if (root == null || seen.contains(root)) {
                continue;
            }
            seen.add(root);
            // Creates root/preset if it is absent. If creation failed, the isDirectory check below
            // skips this root.
            Path presetRoot = ensurePresetRoot(root);
            if (!Files.isDirectory(presetRoot)) {
                continue;
            }
            // Files.walk recurses into subfolders and must be closed, hence try-with-resources. An
            // IOException abandons only this root, and entries already collected are kept.
            try (Stream<Path> stream = Files.walk(presetRoot)) {
                stream
                        .filter(path -> Json5Util.isJsonLikeName(path.getFileName().toString()))
                        .filter(path -> !Json5Util.shouldSkipLegacy(path))
                        .forEach(path -> {
                            // The entry is read from whatever path migrateLegacy returns, and that
                            // path also supplies the entry's id and file name.
                            Path migrated = Json5Util.migrateLegacy(path, PRETTY_GSON);
                            DlcPresetEntry entry = readEntry(migrated, presetRoot);
                            if (entry != null) {
                                entries.add(entry);
                            }
                        });
            } catch (IOException ignored) {
            }
        }
        // Sorts case-insensitively, e.g. alpha, Beta, gamma. List.sort is stable, so equal names
        // from different roots keep their walk order.
        entries.sort((left, right) -> left.getFileName().compareToIgnoreCase(right.getFileName()));
        return entries;
    }

    public static Path ensurePresetRoot(Path dlcRoot) {
        if (dlcRoot == null) {
            return null;
        }
        // The path is returned even if creation failed, so callers must check that it is a
        // directory.
        Path presetRoot = dlcRoot.resolve("preset");
        if (!Files.exists(presetRoot)) {
            try {
                Files.createDirectories(presetRoot);
            } catch (IOException ignored) {
            }
        }
        return presetRoot;
    }
    private static DlcPresetEntry readEntry(Path path, Path presetRoot) {
        // A null result skips this file without adding an entry.
        JsonObject obj = DcConfigIO.read(path, DcConfigIO.Layout.GENERIC);
        if (obj == null) {
            return null;
        }

        // Missing sections become empty maps or lists through readLangMap and readStringArray, and
        // alarm defaults to false.
        Map<String, String> displayName = readLangMap(JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName"));
        Map<String, String> tip = readLangMap(JsonCaseUtil.getObjectIgnoreCase(obj, "tip"));
        List<String> enable = readStringArray(JsonCaseUtil.getArrayIgnoreCase(obj, "enable"));
        List<String> conflicts = readStringArray(JsonCaseUtil.getArrayIgnoreCase(obj, "conflicts"));
        boolean alarm = JsonCaseUtil.getBooleanIgnoreCase(obj, "alarm", false);

        String fileName = stripExtension(path.getFileName().toString());
        // The id is the path relative to the preset folder, e.g. a file at pvp/hard.json5 under it
        // gives pvp/hard, so same-named files in different subfolders get different ids.
        String id = buildId(path, presetRoot);
        return new DlcPresetEntry(id, fileName, path, displayName, tip, enable, conflicts, alarm, DlcPresetStatus.OFF);
    }

    // 读取按语言键归一化后的文本映射
    private static Map<String, String> readLangMap(JsonObject obj) {
        if (obj == null || obj.isJsonNull()) {
            return Map.of();
        }
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isJsonNull()) {
                continue;
            }
            try {
                // Primitive values such as numbers and booleans are kept as text. Values that
                // getAsString rejects, such as objects, throw and are skipped by the catch.
                String value = entry.getValue().getAsString();
                if (value == null) {
                    continue;
                }
                // Entries whose key does not normalize are dropped. If two keys normalize to the
                // same one, the later entry overwrites the earlier.
                String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
                if (key != null) {
                    map.put(key, value);
                }
            } catch (Exception ignored) {
            }
        }
        return map;
    }

    private static List<String> readStringArray(JsonArray array) {
        if (array == null || array.isJsonNull()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (JsonElement element : array) {
            if (element == null || element.isJsonNull()) {
                continue;
            }
            try {
                String value = element.getAsString();
                if (value == null) {
                    continue;
                }
                // Values are trimmed and blank ones dropped, so [" a ", "", 3] yields ["a", "3"].
                String trimmed = value.trim();
                if (!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    private static String buildId(Path path, Path presetRoot) {
        // Falls back to the bare file name when there is no preset folder or relativize throws,
        // for example when the two paths are of different types.
        if (presetRoot == null) {
            return stripExtension(path.getFileName().toString());
        }
        try {
            // Backslashes become forward slashes, so the same file gets the same id on every
            // operating system.
            String relative = presetRoot.relativize(path).toString().replace('\\', '/');
            return stripExtension(relative);
        } catch (Exception ignored) {
            return stripExtension(path.getFileName().toString());
        }
    }

    private static String stripExtension(String name) {
        return Json5Util.stripJsonExtension(name);
    }

    private static void ensurePrettyJson5(Path path, JsonObject obj) {
        if (path == null || obj == null || path.getFileName() == null) {
            return;
        }
        String name = path.getFileName().toString().toLowerCase();
        if (!name.endsWith(".json5")) {
            return;
        }
        try {
            String raw = Files.readString(path);
            if (raw.indexOf('\n') >= 0 || raw.indexOf('\r') >= 0) {
                return;
            }
            String pretty = PRETTY_GSON.toJson(obj);
            if (!pretty.equals(raw)) {
                Files.writeString(path, pretty);
            }
        } catch (IOException ignored) {
        }
    }
}
