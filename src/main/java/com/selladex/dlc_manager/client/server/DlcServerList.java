/*
 * Keeps the saved server list and the last selected key in static state shared by all callers,
 * read from and written to a file under the dlc_manager config folder. load discards the in-memory
 * state and refills it from disk, while the setters only change memory until save writes both
 * values back. save resolves the file path itself if load never ran, so either call can come
 * first.
 */
package com.selladex.dlc_manager.client.server;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DlcServerList {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Null until load or save resolves it, after which save reuses it.
     */
    private static Path configPath;
    private static List<DlcServerEntry> entries = new ArrayList<>();
    private static String lastSelectedKey;

    public static void load() {
        Path configDir = CrossPlatformRuntime.configDir().resolve("dlc_manager");
        // The legacy servers.json goes through migrateLegacy before the current path is resolved,
        // and the second call's return value becomes the path used from then on.
        Json5Util.migrateLegacy(configDir.resolve("servers.json"), GSON);
        configPath = Json5Util.resolveConfigPath(configDir, "servers");
        configPath = Json5Util.migrateLegacy(configPath, GSON);
        // State is reset before reading, so a missing, empty or unparsable file leaves an empty
        // list and no selection.
        entries = new ArrayList<>();
        lastSelectedKey = null;
        if (!Files.exists(configPath)) {
            return;
        }
        try {
            JsonObject root = DcConfigIO.read(configPath, DcConfigIO.Layout.GENERIC);
            if (root == null) {
                return;
            }
            DlcServerListData data = GSON.fromJson(root, DlcServerListData.class);
            if (data != null && data.servers != null) {
                // lastSelected is only taken when the servers array is present.
                entries.addAll(data.servers);
                lastSelectedKey = data.lastSelected;
            }
        } catch (Exception ignored) {
        }
    }

    public static void save() {
        // Same path resolution as load, so saving works before any load.
        if (configPath == null) {
            Path configDir = CrossPlatformRuntime.configDir().resolve("dlc_manager");
            Json5Util.migrateLegacy(configDir.resolve("servers.json"), GSON);
            configPath = Json5Util.resolveConfigPath(configDir, "servers");
            configPath = Json5Util.migrateLegacy(configPath, GSON);
        }
        try {
            Files.createDirectories(configPath.getParent());
            DlcServerListData data = new DlcServerListData();
            // The live list is written as is, so the file mirrors the current in-memory order.
            data.servers = entries;
            data.lastSelected = lastSelectedKey;
            JsonObject root = GSON.toJsonTree(data).getAsJsonObject();
            DcConfigIO.write(configPath, root, DcConfigIO.Layout.GENERIC);
        } catch (IOException ignored) {
        }
    }

    public static List<DlcServerEntry> getEntries() {
        // A read-only view of the current list; after setEntries swaps the list, an earlier view
        // keeps showing the old one.
        return Collections.unmodifiableList(entries);
    }

    public static void setEntries(List<DlcServerEntry> newEntries) {
        // Copies the input so later edits to the caller's list do not leak in; null becomes an
        // empty list.
        entries = new ArrayList<>(newEntries == null ? List.of() : newEntries);
    }

    public static void addEntry(DlcServerEntry entry) {
        if (entry == null) {
            return;
        }
        entries.add(entry);
    }

    public static void removeEntry(String key) {
        if (key == null || key.isBlank()) {
            return;
        }
        // Removes every entry whose host:port key matches, including duplicates, and keeps null
        // entries.
        entries.removeIf(entry -> entry != null && key.equals(entry.getKey()));
    }

    public static String getLastSelectedKey() {
        return lastSelectedKey;
    }

    public static void setLastSelectedKey(String key) {
        lastSelectedKey = key;
    }

    /**
     * Mirrors the file's JSON shape, {"servers": [...], "lastSelected": "..."}; Gson matches these
     * field names.
     */
    private static class DlcServerListData {
        List<DlcServerEntry> servers;
        String lastSelected;
    }
}
