/*
 * Keeps each skip marker as a named JSON object section inside one shared file. Every write reads
 * the whole file, replaces or removes one section and writes everything back, so the other
 * sections survive.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;

/** "Skip this update" markers (`hot_update`, `pack_update`, `self_update`), one section each in `config/dlc_manager/update_skip.dc`. */
public final class DlcUpdateSkipStore {
    private DlcUpdateSkipStore() {
    }

    /**
     * Returns null when the file yields no root, when the section is absent, or when the section
     * is not a JSON object.
     */
    public static JsonObject readSection(String name) {
        JsonObject root = readRoot();
        JsonElement section = root == null ? null : root.get(name);
        return section != null && section.isJsonObject() ? section.getAsJsonObject() : null;
    }

    public static void writeSection(String name, JsonObject section) {
        JsonObject root = readRoot();
        if (root == null) {
            root = new JsonObject();
        }
        root.add(name, section);
        DcConfigIO.write(getPath(), root, DcConfigIO.Layout.GENERIC);
    }

    public static void removeSection(String name) {
        JsonObject root = readRoot();
        // Writes only when a section was actually removed, so a missing section leaves the file
        // untouched.
        if (root != null && root.remove(name) != null) {
            DcConfigIO.write(getPath(), root, DcConfigIO.Layout.GENERIC);
        }
    }

    private static JsonObject readRoot() {
        return DcConfigIO.read(getPath(), DcConfigIO.Layout.GENERIC);
    }

    private static Path getPath() {
        return Json5Util.resolveConfigPath(CrossPlatformRuntime.configDir().resolve("dlc_manager"), "update_skip");
    }
}
