/*
 * Reads and writes configuration objects, choosing between a structured DLC format and a generic
 * format from the layout and the file name. read dispatches on whether the file already has a dc
 * name; any other file is parsed as JSON5 and accepted only if its root is an object. write always
 * saves to the dc path that Json5Util derives from the given path. It strips download keys for
 * structured files under an info folder, then deletes the original file when the dc path differs
 * from it. Files named notice use the generic format even under the structured layout.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

public final class DcConfigIO {
    public enum Layout {
        DLC_STRUCTURED,
        GENERIC
    }

    private DcConfigIO() {
    }

    /**
     * Returns null when the file is absent, or when a non-dc file does not parse to a JSON object;
     * the layout only matters for dc files.
     */
    public static JsonObject read(Path path, Layout layout) {
        if (path == null || !Files.exists(path)) {
            return null;
        }
        if (isDc(path)) {
            if (layout == Layout.DLC_STRUCTURED && !isNoticeConfigPath(path)) {
                return DcFormatUtil.read(path);
            }
            return DcFormatUtil.readGeneric(path);
        }
        JsonElement element = Json5Util.readElement(path);
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        return element.getAsJsonObject();
    }

    /**
     * Returns false on null input, on an unresolvable dc path or on a failed write; a failure to
     * delete the old file is ignored and still counts as success.
     */
    public static boolean write(Path originalPath, JsonObject obj, Layout layout) {
        if (originalPath == null || obj == null) {
            return false;
        }
        Path target = Json5Util.toDcPath(originalPath);
        if (target == null) {
            return false;
        }
        JsonObject source = obj;
        // The info check runs on the dc target path, not on the original path.
        if (layout == Layout.DLC_STRUCTURED && isInfoPath(target)) {
            source = stripDownloadKeys(obj);
        }
        boolean wrote;
        if (layout == Layout.DLC_STRUCTURED && !isNoticeConfigPath(target)) {
            wrote = DcFormatUtil.write(target, source);
        } else {
            wrote = DcFormatUtil.writeGeneric(target, source);
        }
        if (!wrote) {
            return false;
        }
        // The original is removed only after a successful write, so a failed write leaves it in
        // place.
        if (!target.equals(originalPath)) {
            try {
                Files.deleteIfExists(originalPath);
            } catch (java.io.IOException ignored) {
            }
        }
        return true;
    }

    public static Path toDcPath(Path path) {
        return Json5Util.toDcPath(path);
    }

    public static boolean isDc(Path path) {
        return path != null && path.getFileName() != null && DcFormatUtil.isDcName(path.getFileName().toString());
    }

    private static boolean isInfoPath(Path path) {
        if (path == null) {
            return false;
        }
        // Backslashes become slashes and case is folded, so "C:\Game\INFO\a.dc" matches, while a
        // relative "info/a.dc" does not because it has no slash before the segment.
        String normalized = path.toString().replace('\\', '/').toLowerCase(java.util.Locale.ROOT);
        return normalized.contains("/info/");
    }

    private static boolean isNoticeConfigPath(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String base = Json5Util.stripJsonExtension(path.getFileName().toString());
        return "notice".equalsIgnoreCase(base);
    }

    /**
     * Builds a new object so the input keeps its keys; matching ignores case, so "DirectURL" is
     * dropped as well, and kept values are added as the same element instances.
     */
    private static JsonObject stripDownloadKeys(JsonObject input) {
        if (input == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        for (java.util.Map.Entry<String, JsonElement> entry : input.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            if ("modrinth_projectid".equalsIgnoreCase(key)
                    || "modrinth_versionid".equalsIgnoreCase(key)
                    || "curseforge_projectid".equalsIgnoreCase(key)
                    || "curseforge_fileid".equalsIgnoreCase(key)
                    || "directUrl".equalsIgnoreCase(key)
                    || "priority".equalsIgnoreCase(key)) {
                continue;
            }
            out.add(key, entry.getValue());
        }
        return out;
    }

}
