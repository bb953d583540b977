/*
 * Keeps a process-wide map from DLC id to saved state (an enabled flag plus stored target paths),
 * read from and written to a config file under the platform config directory. load must run before
 * save, because save writes to the path that load works out. load reads the DLC section, falls
 * back to the older stateById section and then to top-level entries that look like states, and
 * then runs three cleanup passes. It saves only if one of those passes, or the old section name,
 * changed something. Callers read and change entries through getState, setState and getAllStates,
 * and persist them with save, which keeps other top-level keys already in the file.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DlcConfig {
    /**
     * One shared Gson both binds the file's JSON tree to the holder classes and builds the tree
     * that save writes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, DlcState>>() {
    }.getType();

    /**
     * Set only by load; save reads it both to write the file and to merge with the existing file.
     */
    private static Path configPath;
    /**
     * Shared by every accessor, and replaced by load and by migrateStateIds rather than cleared,
     * so a view taken from getAllStates before a replacement keeps showing the old map.
     */
    private static Map<String, DlcState> stateById = new HashMap<>();

    /**
     * Only the configPath from the second migrateLegacy call is kept; the value the first call
     * returns for the legacy state.json is discarded.
     */
    public static void load() {
        Path configDir = CrossPlatformRuntime.configDir().resolve("dlc_manager");
        Path legacy = configDir.resolve("state.json");
        Json5Util.migrateLegacy(legacy, GSON);
        configPath = Json5Util.resolveConfigPath(configDir, "state");
        configPath = Json5Util.migrateLegacy(configPath, GSON);
        // Set when the file has only the old stateById section, so the final save rewrites it
        // under DLC even if no cleanup pass changes anything.
        boolean migrateLegacyStateSection = false;
        // When no file exists, stateById keeps whatever it already held, which is an empty map on
        // first use.
        if (configPath != null && Files.exists(configPath)) {
            try {
                JsonObject root = DcConfigIO.read(configPath, DcConfigIO.Layout.GENERIC);
                if (root != null) {
                    DlcConfigData data = GSON.fromJson(root, DlcConfigData.class);
                    if (data != null && data.DLC == null && data.stateById != null) {
                        migrateLegacyStateSection = true;
                    }
                    // A non-empty chosen section wins; then states recovered from top-level
                    // objects; then an empty section that is present. For example,
                    // {"abc":{"enabled":true}} has neither section, so the map becomes one entry
                    // keyed "abc".
                    Map<String, DlcState> loaded = selectStateMap(data);
                    if (loaded != null && !loaded.isEmpty()) {
                        stateById = new HashMap<>(loaded);
                    } else {
                        Map<String, DlcState> recovered = recoverFlattenedStateMap(root);
                        if (!recovered.isEmpty()) {
                            stateById = recovered;
                        } else if (loaded != null) {
                            stateById = new HashMap<>(loaded);
                        }
                    }
                }
            } catch (Exception ignored) {
                // Any read or parse error leaves an empty map, so the cleanup passes below find
                // nothing to change.
                stateById = new HashMap<>();
            }
        }
        boolean migrated = migrateLegacyStateSection;
        // Each pass sits left of the ||, so all three always run. Paths are made relative before
        // ids merge, and enabled flags are checked last, against the rewritten paths.
        migrated = migrateStoredPaths() || migrated;
        migrated = migrateStateIds() || migrated;
        migrated = normalizeEnabledStates() || migrated;
        if (migrated) {
            save();
        }
    }

    /**
     * Any IOException is swallowed, so a failed write is not reported to the caller.
     */
    public static void save() {
        try {
            Files.createDirectories(configPath.getParent());
            DlcConfigData data = new DlcConfigData();
            data.DLC = stateById;
            // The DLC section is built through the holder class so the field name becomes the JSON
            // key; stateById stays null and is left out of the tree.
            com.google.gson.JsonObject root = GSON.toJsonTree(data).getAsJsonObject();
            // state.dc also holds the preset statuses (DlcPresetStateStore): keep the other keys, drop the legacy section.
            JsonObject existing = DcConfigIO.read(configPath, DcConfigIO.Layout.GENERIC);
            if (existing != null) {
                existing.remove("stateById");
                existing.add("DLC", root.get("DLC"));
                // The merged existing object replaces the fresh tree, so keys other than DLC and
                // stateById survive the write.
                root = existing;
            }
            DcConfigIO.write(configPath, root, DcConfigIO.Layout.GENERIC);
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns null for an id with no stored state.
     */
    public static DlcState getState(String id) {
        return stateById.get(id);
    }

    /**
     * Changes only the in-memory map; nothing reaches disk until save runs.
     */
    public static void setState(String id, DlcState state) {
        stateById.put(id, state);
    }

    /**
     * Read-only view of the current map: later setState calls show through it, and the DlcState
     * objects inside can still be changed in place.
     */
    public static Map<String, DlcState> getAllStates() {
        return Collections.unmodifiableMap(stateById);
    }

    /**
     * Gson binds these fields by name to the "enabled" and "appliedTargets" keys, so renaming them
     * changes the file format.
     */
    public static class DlcState {
        public boolean enabled;
        public List<String> appliedTargets;
    }

    /**
     * DLC is the current section key and stateById the older one; both are read, but save writes
     * only DLC.
     */
    private static class DlcConfigData {
        Map<String, DlcState> DLC;
        Map<String, DlcState> stateById;
    }

    /**
     * DLC is preferred even when it is empty; load then tries recovery from top-level entries.
     */
    private static Map<String, DlcState> selectStateMap(DlcConfigData data) {
        if (data == null) {
            return null;
        }
        if (data.DLC != null) {
            return data.DLC;
        }
        return data.stateById;
    }

    /**
     * Rewrites absolute targets inside the game directory as relative ones, for example
     * "/g/mods/x.jar" under game dir "/g" becomes "mods/x.jar". It compares real paths first so
     * symlinks match, then falls back to the plain normalized path. Blank entries and entries that
     * cannot be parsed are dropped.
     */
    private static boolean migrateStoredPaths() {
        if (stateById == null || stateById.isEmpty()) {
            return false;
        }
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Path gameReal = null;
        try {
            // toRealPath throws when the directory does not exist, and then only the lexical check
            // below is used.
            gameReal = gameDir.toRealPath();
        } catch (Exception ignored) {
        }
        boolean changed = false;
        for (DlcState state : stateById.values()) {
            if (state == null) {
                continue;
            }
            if (state.appliedTargets == null || state.appliedTargets.isEmpty()) {
                continue;
            }
            List<String> migrated = new ArrayList<>();
            boolean localChanged = false;
            for (String raw : state.appliedTargets) {
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                Path path = DlcPaths.parsePathLenient(raw);
                if (path == null) {
                    localChanged = true;
                    continue;
                }
                if (path.isAbsolute()) {
                    Path normalized = path.toAbsolutePath().normalize();
                    boolean converted = false;
                    if (gameReal != null) {
                        try {
                            // This throws for a target that no longer exists on disk; such a
                            // target falls through to the lexical check.
                            Path pathReal = normalized.toRealPath();
                            if (pathReal.startsWith(gameReal)) {
                                migrated.add(gameReal.relativize(pathReal).toString());
                                localChanged = true;
                                converted = true;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    if (!converted && normalized.startsWith(gameDir)) {
                        migrated.add(gameDir.relativize(normalized).toString());
                        localChanged = true;
                        converted = true;
                    }
                    if (!converted) {
                        // An absolute target outside the game directory is stored normalized, but
                        // that alone does not mark the entry as changed.
                        migrated.add(normalized.toString());
                    }
                    continue;
                }
                migrated.add(path.toString());
                if (!raw.equals(path.toString())) {
                    localChanged = true;
                }
            }
            // The size check catches dropped blank entries, which never set localChanged.
            if (localChanged || migrated.size() != state.appliedTargets.size()) {
                state.appliedTargets = migrated;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Rewrites keys whose root part is an absolute path under the game directory. When two keys
     * collapse into one new key, an enabled state replaces a disabled one; otherwise the first
     * entry met in HashMap order is kept. The map is swapped only if some key actually changed.
     */
    private static boolean migrateStateIds() {
        if (stateById == null || stateById.isEmpty()) {
            return false;
        }
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Path gameReal = null;
        try {
            gameReal = gameDir.toRealPath();
        } catch (Exception ignored) {
        }
        boolean changed = false;
        Map<String, DlcState> migrated = new HashMap<>();
        for (Map.Entry<String, DlcState> entry : stateById.entrySet()) {
            String key = entry.getKey();
            DlcState state = entry.getValue();
            String newKey = migrateIdKey(key, gameDir, gameReal);
            if (!newKey.equals(key)) {
                changed = true;
            }
            DlcState existing = migrated.get(newKey);
            if (existing == null) {
                migrated.put(newKey, state);
                continue;
            }
            if (state != null && state.enabled && !existing.enabled) {
                migrated.put(newKey, state);
            }
        }
        if (changed) {
            stateById = migrated;
        }
        return changed;
    }

    /**
     * Only ever turns flags off: an enabled entry with no targets, a blank target, or any target
     * missing on disk becomes disabled.
     */
    private static boolean normalizeEnabledStates() {
        if (stateById == null || stateById.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (DlcState state : stateById.values()) {
            if (state == null || !state.enabled) {
                continue;
            }
            if (state.appliedTargets == null || state.appliedTargets.isEmpty()) {
                state.enabled = false;
                changed = true;
                continue;
            }
            boolean allExist = true;
            for (String raw : state.appliedTargets) {
                if (raw == null || raw.isBlank()) {
                    allExist = false;
                    break;
                }
                // Relative targets are checked against the game directory, matching the form that
                // migrateStoredPaths writes.
                Path path = resolveStoredPath(raw);
                if (!Files.exists(path)) {
                    allExist = false;
                    break;
                }
            }
            if (!allExist) {
                state.enabled = false;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * A null raw value maps to the game directory itself, and an unparseable one to a fixed child
     * of it, so each caller still gets a path to test.
     */
    private static Path resolveStoredPath(String raw) {
        if (raw == null) {
            return DlcPaths.gameDir();
        }
        Path path = DlcPaths.parsePathLenient(raw);
        if (path == null) {
            return DlcPaths.gameDir().resolve("__invalid_path__");
        }
        if (path.isAbsolute()) {
            return path;
        }
        return DlcPaths.gameDir().resolve(path);
    }

    /**
     * Keys look like prefix:root|rest, split at the first colon and the last pipe. For example,
     * "x:C:\g\dlc|y" with game dir "C:\g" becomes "x:dlc|y". A null key becomes "", so several
     * null keys would merge into one.
     */
    private static String migrateIdKey(String key, Path gameDir, Path gameReal) {
        if (key == null) {
            return "";
        }
        int colon = key.indexOf(':');
        int pipe = key.lastIndexOf('|');
        // The pipe must come after the colon; otherwise there is no root part and the key is left
        // as it is.
        if (colon < 0 || pipe < 0 || pipe <= colon) {
            return key;
        }
        String prefix = key.substring(0, colon + 1);
        String rootPart = key.substring(colon + 1, pipe);
        String suffix = key.substring(pipe);
        if (rootPart.isBlank()) {
            return key;
        }
        try {
            // Path.of throws for malformed text; the outer catch then returns the key unchanged.
            Path rootPath = Path.of(rootPart);
            if (!rootPath.isAbsolute()) {
                return key;
            }
            Path normalized = rootPath.toAbsolutePath().normalize();
            if (gameReal != null) {
                try {
                    Path rootReal = normalized.toRealPath();
                    if (rootReal.startsWith(gameReal)) {
                        String relative = gameReal.relativize(rootReal).toString();
                        return prefix + relative + suffix;
                    }
                } catch (Exception ignored) {
                }
            }
            if (normalized.startsWith(gameDir)) {
                String relative = gameDir.relativize(normalized).toString();
                return prefix + relative + suffix;
            }
        } catch (Exception ignored) {
            return key;
        }
        return key;
    }

    /**
     * Treats each top-level object that has an "enabled" or "appliedTargets" key as a state, keyed
     * by its property name. Section names are skipped case-insensitively, and any entry Gson
     * cannot bind is skipped.
     */
    private static Map<String, DlcState> recoverFlattenedStateMap(JsonObject root) {
        Map<String, DlcState> recovered = new HashMap<>();
        if (root == null || root.entrySet().isEmpty()) {
            return recovered;
        }
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) {
                continue;
            }
            if ("DLC".equalsIgnoreCase(key) || "stateById".equalsIgnoreCase(key)) {
                continue;
            }
            JsonElement value = entry.getValue();
            if (value == null || !value.isJsonObject()) {
                continue;
            }
            JsonObject obj = value.getAsJsonObject();
            if (!obj.has("enabled") && !obj.has("appliedTargets")) {
                continue;
            }
            try {
                DlcState state = GSON.fromJson(obj, DlcState.class);
                if (state != null) {
                    recovered.put(key, state);
                }
            } catch (Exception ignored) {
            }
        }
        return recovered;
    }
}
