package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** "Skip this update" markers (`hot_update`, `pack_update`, `self_update`), one section each in `config/dlc_manager/update_skip.dc`. */
public final class DlcUpdateSkipStore {
    private static final Logger LOGGER = LogUtils.getLogger();

    private DlcUpdateSkipStore() {
    }

    public static JsonObject readSection(String name) {
        JsonObject root = readRoot();
        JsonElement section = root == null ? null : root.get(name);
        return section != null && section.isJsonObject() ? section.getAsJsonObject() : null;
    }

    public static void writeSection(String name, JsonObject section) throws IOException {
        JsonObject root = readRoot();
        if (root == null) {
            root = new JsonObject();
        }
        root.add(name, section);
        writeRoot(root);
    }

    public static void removeSection(String name) {
        JsonObject root = readRoot();
        if (root == null || root.remove(name) == null) {
            return;
        }
        try {
            writeRoot(root);
        } catch (IOException ex) {
            LOGGER.warn("[dlc-manager] could not clear skip marker {}: {}", name, ex.toString());
        }
    }

    private static JsonObject readRoot() {
        Path path = getPath();
        return path == null || !Files.exists(path) ? null : DcConfigIO.read(path, DcConfigIO.Layout.GENERIC);
    }

    private static void writeRoot(JsonObject root) throws IOException {
        Path path = getPath();
        if (path == null) {
            throw new IOException("config dir missing");
        }
        Files.createDirectories(path.getParent());
        if (!DcConfigIO.write(path, root, DcConfigIO.Layout.GENERIC)) {
            throw new IOException("could not write " + path);
        }
    }

    private static Path getPath() {
        Path configDir = CrossPlatformRuntime.configDir();
        if (configDir == null) {
            return null;
        }
        return Json5Util.resolveConfigPath(configDir.resolve("dlc_manager"), "update_skip");
    }
}
