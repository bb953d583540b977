/*
 * Loads two localized texts for the required-DLC screens, a download description and a manage
 * description, from a notice config in the "required" folder under the first configured DLC root.
 * If that file is missing, a default with empty "en_us" values is written first. Each text is
 * stored by normalized language key and chosen at read time by the current game language, with
 * fallbacks. Any failure along the way yields a notice whose texts resolve to "".
 */
package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class DlcRequiredNotice {
    /**
     * Used only for the legacy-migration calls in load; reading and writing go through DcConfigIO.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Both maps are keyed by language keys that JsonCaseUtil.normalizeLangKey produced, and they
     * are empty when nothing could be loaded.
     */
    private final Map<String, String> downloadDesc;
    private final Map<String, String> manageDesc;

    private DlcRequiredNotice(Map<String, String> downloadDesc, Map<String, String> manageDesc) {
        this.downloadDesc = downloadDesc;
        this.manageDesc = manageDesc;
    }

    public static DlcRequiredNotice load() {
        Map<String, String> download = new HashMap<>();
        Map<String, String> manage = new HashMap<>();
        // Only the first DLC root is read. With no root configured, no file is touched and both
        // texts stay empty.
        Path dlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        if (dlcRoot == null) {
            return new DlcRequiredNotice(download, manage);
        }
        Path requiredDir = dlcRoot.resolve("required");
        // The legacy notice.json is migrated before the config path is resolved. The resolved path
        // is then migrated again and reassigned, because migrateLegacy returns the path that
        // should be used from then on.
        Json5Util.migrateLegacy(requiredDir.resolve("notice.json"), GSON);
        Path noticePath = Json5Util.resolveConfigPath(requiredDir, "notice");
        noticePath = Json5Util.migrateLegacy(noticePath, GSON);
        ensureNoticeFile(noticePath);
        // ensureNoticeFile ignores write errors, so this check is what catches a default file that
        // could not be created.
        if (!Files.exists(noticePath)) {
            return new DlcRequiredNotice(download, manage);
        }
        JsonObject obj = DcConfigIO.read(noticePath, DcConfigIO.Layout.GENERIC);
        // A file that cannot be read as an object gives empty texts instead of an error.
        if (obj == null) {
            return new DlcRequiredNotice(download, manage);
        }
        // 下载说明
        readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "download_desc"), download);
        // Section names match regardless of case. A section that is missing or not an object
        // leaves its map empty.
        readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "manage_desc"), manage);
        return new DlcRequiredNotice(download, manage);
    }

    public String resolveDownloadDesc() {
        return resolveLocalized(downloadDesc);
    }

    public String resolveManageDesc() {
        return resolveLocalized(manageDesc);
    }

    /**
     * Only primitive values are kept, so numbers and booleans are stored as their string form
     * while objects, arrays and JSON null are skipped. If two keys normalize to the same language,
     * the one iterated later overwrites the earlier one.
     */
    private static void readLocalized(JsonObject data, Map<String, String> out) {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            if (entry.getValue() == null || !entry.getValue().isJsonPrimitive()) {
                continue;
            }
            out.put(JsonCaseUtil.normalizeLangKey(entry.getKey()), entry.getValue().getAsString());
        }
    }

    /**
     * Tries the current language first, then "en_us", then whichever value the map yields first.
     * For example, with {en_us:"A", zh_cn:"B"}, zh_cn gives "B" and de_de falls back to "A".
     */
    private static String resolveLocalized(Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        String lang = JsonCaseUtil.normalizeLangKey(CrossPlatformRuntime.languageCode());
        if (lang != null && values.containsKey(lang)) {
            return values.get(lang);
        }
        if (values.containsKey("en_us")) {
            return values.get("en_us");
        }
        return values.values().stream().findFirst().orElse("");
    }

    /**
     * Writes a default only when no file exists yet, so edits the user has made are never
     * overwritten. Any failure is swallowed and the file is simply left absent.
     */
    private static void ensureNoticeFile(Path noticePath) {
        if (noticePath == null) {
            return;
        }
        if (Files.exists(noticePath)) {
            return;
        }
        JsonObject obj = new JsonObject();
        JsonObject download = new JsonObject();
        download.addProperty("en_us", "");
        obj.add("download_desc", download);
        JsonObject manage = new JsonObject();
        manage.addProperty("en_us", "");
        obj.add("manage_desc", manage);
        try {
            // The "required" folder may not exist yet, so it is created before the write.
            Files.createDirectories(noticePath.getParent());
            DcConfigIO.write(noticePath, obj, DcConfigIO.Layout.GENERIC);
        } catch (Exception ignored) {
        }
    }
}
