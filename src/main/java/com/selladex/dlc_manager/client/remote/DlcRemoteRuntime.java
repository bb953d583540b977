/*
 * Finds remote DLC entries that are shown in the list or hidden but whose target file is absent,
 * and decides whether to prompt for them at most once per game session. Every lookup uses the
 * first configured DLC root, loading entries through DlcRemoteLoader and skipping the prompt while
 * that root holds the PART marker. After a download, writeInfoFile emits an info config for the
 * downloaded file, and updateFileNameKey rewrites the entry's remote config in a fixed key order
 * with the real file name, possibly moving it to the path from Json5Util.toDcPath. The static
 * prompt flag is the only shared state.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DcFormatUtil;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcTooltipLoader;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 远程下载运行时，承载所有真实逻辑，由提示器调用。
 */
public final class DlcRemoteRuntime {
    /**
     * Static, so it lasts the whole JVM session; set by a non-empty poll or by markPrompted and
     * never reset here.
     */
    private static boolean promptedThisSession = false;

    private DlcRemoteRuntime() {
    }

    /**
     * 是否存在“已开启但未下载”的远程条目。
     */
    public static boolean hasMissing() {
        // Runs the full scan on each call, reloading entries from disk, so it reflects files
        // downloaded since the last check.
        return !collectMissing().isEmpty();
    }

    /**
     * 返回需要提示下载的缺失项；本次会话已提示过或存在完成标记时返回空列表。
     */
    public static List<DlcRemoteEntry> pollMissingForManagerPrompt() {
        // 本次会话已经提示过则不再提示
        if (promptedThisSession) {
            return List.of();
        }
        Path dlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        // The marker suppresses the prompt without setting the flag, so removing it later in the
        // same session lets the prompt appear again.
        if (dlcRoot != null && DlcRemoteMarker.hasPartMarker(dlcRoot)) {
            return List.of();
        }
        // An empty result leaves the flag unset, so a later poll can still prompt if files go
        // missing afterwards.
        List<DlcRemoteEntry> missing = collectMissing();
        if (!missing.isEmpty()) {
            promptedThisSession = true; // 首次检测到才标记，后续无需重复
        }
        return missing;
    }

    /**
     * 标记本次会话已提示，后续不再重复提示。
     */
    public static void markPrompted() {
        // Lets callers suppress further prompts even when no poll has found missing entries.
        promptedThisSession = true;
    }

    /**
     * Returns a new mutable list, empty when no DLC root is configured, in the order
     * DlcRemoteLoader.load gives.
     */
    public static List<DlcRemoteEntry> collectMissing() {
        List<DlcRemoteEntry> missing = new ArrayList<>();
        Path dlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        if (dlcRoot == null) {
            return missing;
        }
        List<DlcRemoteEntry> entries = DlcRemoteLoader.load(dlcRoot);
        for (DlcRemoteEntry entry : entries) {
            // An entry is checked if either flag is true; e.g. isInList false with isHidden true
            // is still checked, while both false is skipped.
            if (!entry.isInList() && !entry.isHidden()) {
                continue;
            }
            Path target = entry.getTargetPath();
            // An entry with no resolvable target path is treated as missing and so is offered for
            // download.
            if (target == null || !Files.exists(target)) {
                missing.add(entry);
            }
        }
        return missing;
    }

    /**
     * 写入 info 文件，供 DLC 管理器生成条目。
     *
     * @param dlcRoot  第一优先级 DLC 根目录
     * @param entry    远程条目信息
     * @param fileName 实际下载的文件名
     */
    public static void writeInfoFile(Path dlcRoot, DlcRemoteEntry entry, String fileName) {
        // A blank file name is rejected because it also names the output config.
        if (entry == null || fileName == null || fileName.isBlank()) {
            return;
        }
        // The info folder goes under the first configured root, e.g. roots [a, b] give a/info.
        Path root = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        if (root == null) {
            return;
        }
        Path infoDir = root.resolve("info");
        try {
            Files.createDirectories(infoDir);
        } catch (IOException ignored) {
            return;
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("file_name", fileName);
        String identifier = entry.getDlcIdentifier();
        // Blank identifiers fall back to the file name, so the info file always carries a
        // non-blank identifier.
        if (identifier == null || identifier.isBlank()) {
            identifier = fileName;
        }
        obj.addProperty("identifier", identifier);
        Map<String, String> displayNames = resolveDisplayNames(entry);
        // When neither the entry nor its config supplies a name, the file name becomes the en_us
        // display name, e.g. foo.jar shows as foo.jar.
        if (displayNames.isEmpty()) {
            displayNames.put("en_us", fileName);
        }
        JsonObject displayObj = new JsonObject();
        for (Map.Entry<String, String> e : displayNames.entrySet()) {
            displayObj.addProperty(e.getKey(), e.getValue());
        }
        obj.add("DisplayName", displayObj);
        DlcType type = entry.getType() == null ? DlcType.UNKNOWN : entry.getType();
        obj.addProperty("type", DlcTooltipLoader.toTypeString(type));
        // Only UNKNOWN-type entries record the raw applied target; known types omit the key.
        if (type == DlcType.UNKNOWN) {
            String appliedTarget = entry.getAppliedTargetRaw();
            if (appliedTarget != null && !appliedTarget.isBlank()) {
                obj.addProperty("appliedTarget", appliedTarget);
            }
        }
        obj.addProperty("isInList", entry.isInList());
        obj.addProperty("isHidden", entry.isHidden());
        obj.addProperty("AllowEnableByAll", entry.isAllowEnableByAll());
        // Relation lists are flattened to comma-joined strings, e.g. [a, b] becomes "a,b", and an
        // empty list becomes "".
        obj.addProperty("dependencies", String.join(",", entry.getResolvedDependencyNames()));
        obj.addProperty("conflicts", String.join(",", entry.getConflictNames()));
        obj.addProperty("alarm", entry.isAlarm());
        Map<String, String> tips = resolveTips(entry);
        JsonObject tipObj = new JsonObject();
        for (Map.Entry<String, String> e : tips.entrySet()) {
            tipObj.addProperty(e.getKey(), e.getValue());
        }
        obj.add("tip", tipObj);
        // The output path is derived from the info folder and the downloaded file name, so the
        // info config is keyed by that name.
        Path out = Json5Util.resolveConfigPath(infoDir, fileName);
        DcConfigIO.write(out, obj, DcConfigIO.Layout.DLC_STRUCTURED);
    }

    /**
     * 把实际下载后的文件名写入条目的 remote 配置，并记录文件名提示。
     */
    public static void updateFileNameKey(DlcRemoteEntry entry, String fileName) {
        if (entry == null) {
            return;
        }
        // A null result means the name was empty, JSON-like or otherwise unusable, and the call
        // then changes nothing.
        String normalized = normalizeFileName(fileName);
        if (normalized == null) {
            return;
        }
        Path config = entry.getConfigPath();
        // Without an existing config the call returns before the file name hint is set as well.
        if (config == null || !Files.exists(config)) {
            return;
        }
        JsonObject obj = DcConfigIO.read(config, DcConfigIO.Layout.DLC_STRUCTURED);
        if (obj == null) {
            return;
        }
        JsonObject reordered = reorderRemoteJson(obj, normalized);
        Path target = Json5Util.toDcPath(config);
        // If no target path is found or the write fails, the old config and path stay, but the
        // hint below is still set.
        if (target != null && DcFormatUtil.write(target, reordered)) {
            // When the rewritten file lives at a different path, the old one is deleted so two
            // configs do not coexist; a failed delete is ignored.
            if (!target.equals(config)) {
                try {
                    Files.deleteIfExists(config);
                } catch (IOException ignored) {
                }
            }
            entry.setConfigPath(target);
        }
        entry.setFileNameHint(normalized);
    }

    /**
     * Builds a copy with a fixed key order: known keys first with defaults filled in, then every
     * other original key in source order, dropping legacy dlc_name and dlc_identifier whose values
     * were folded into file_name and identifier.
     */
    private static JsonObject reorderRemoteJson(JsonObject obj, String fileNameOverride) {
        JsonObject ordered = new JsonObject();
        // Absent or structured ids become empty strings, so these keys are always present.
        ordered.addProperty("modrinth_projectid", getString(obj, "modrinth_projectid"));
        ordered.addProperty("modrinth_versionid", getString(obj, "modrinth_versionid"));
        JsonElement directUrl = obj.get("directUrl");
        if (directUrl == null || directUrl.isJsonNull()) {
            ordered.addProperty("directUrl", "");
        } else {
            ordered.add("directUrl", directUrl);
        }
        String priority = getString(obj, "priority");
        // Defaults are priority modrinth and type mod when the value is absent or blank.
        if (priority == null || priority.isBlank()) {
            priority = "modrinth";
        }
        ordered.addProperty("priority", priority);
        ordered.addProperty("identifier", getIdentifier(obj));
        String type = getString(obj, "type");
        if (type == null || type.isBlank()) {
            type = "mod";
        }
        ordered.addProperty("type", type);
        String appliedTarget = getString(obj, "appliedTarget");
        if (appliedTarget != null && !appliedTarget.isBlank()) {
            ordered.addProperty("appliedTarget", appliedTarget);
        }
        String fileName = fileNameOverride;
        if (fileName == null || fileName.isBlank()) {
            fileName = getFileName(obj);
        }
        // file_name is omitted only when the override and both file_name and dlc_name are blank.
        if (fileName != null && !fileName.isBlank()) {
            ordered.addProperty("file_name", fileName);
        }
        // Missing flags default to a visible entry: isInList true, isHidden false,
        // AllowEnableByAll true, and alarm false below.
        ordered.addProperty("isInList", getBoolean(obj, "isInList", true));
        ordered.addProperty("isHidden", getBoolean(obj, "isHidden", false));
        ordered.addProperty("AllowEnableByAll", getBoolean(obj, "AllowEnableByAll", true));
        JsonElement deps = obj.get("dependencies");
        ordered.add("dependencies", normalizeRelationElement(deps));
        JsonElement conflicts = obj.get("conflicts");
        ordered.add("conflicts", normalizeRelationElement(conflicts));
        // The original DisplayName and tip objects are reused rather than copied, so the en_us
        // placeholder added when empty also lands in obj.
        JsonObject display = obj.has("DisplayName") && obj.get("DisplayName").isJsonObject()
                ? obj.getAsJsonObject("DisplayName")
                : new JsonObject();
        if (display.entrySet().isEmpty()) {
            display.addProperty("en_us", "");
        }
        ordered.add("DisplayName", display);
        ordered.addProperty("alarm", getBoolean(obj, "alarm", false));
        JsonObject tip = obj.has("tip") && obj.get("tip").isJsonObject()
                ? obj.getAsJsonObject("tip")
                : new JsonObject();
        ordered.add("tip", tip);
        // Keys already placed are skipped by exact match, so variants differing only in case, such
        // as Type, are copied through alongside the normalized key.
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            if (ordered.has(key)) {
                continue;
            }
            if ("dlc_name".equalsIgnoreCase(key) || "dlc_identifier".equalsIgnoreCase(key)) {
                continue;
            }
            ordered.add(key, entry.getValue());
        }
        return ordered;
    }

    /**
     * Returns "" rather than null for absent, JSON null or structured values; a numeric primitive
     * comes back as its text.
     */
    private static String getString(JsonObject obj, String key) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return "";
        }
        return obj.get(key).getAsString();
    }

    /**
     * The legacy dlc_identifier key is consulted only when identifier is blank.
     */
    private static String getIdentifier(JsonObject obj) {
        String identifier = getString(obj, "identifier");
        if (identifier == null || identifier.isBlank()) {
            identifier = getString(obj, "dlc_identifier");
        }
        return identifier;
    }

    /**
     * The legacy dlc_name key is consulted only when file_name is blank.
     */
    private static String getFileName(JsonObject obj) {
        String fileName = getString(obj, "file_name");
        if (fileName == null || fileName.isBlank()) {
            fileName = getString(obj, "dlc_name");
        }
        return fileName;
    }

    /**
     * Recursively copies a dependency or conflict value: null becomes "", primitives are
     * deep-copied, arrays are rebuilt element by element, and objects have dlc_identifier and
     * dlc_name renamed to identifier and file_name.
     */
    private static JsonElement normalizeRelationElement(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return new JsonPrimitive("");
        }
        if (element.isJsonPrimitive()) {
            return element.deepCopy();
        }
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                array.add(normalizeRelationElement(child));
            }
            return array;
        }
        JsonObject obj = element.getAsJsonObject();
        JsonObject normalized = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            String targetKey = key;
            if ("dlc_identifier".equalsIgnoreCase(key)) {
                targetKey = "identifier";
            } else if ("dlc_name".equalsIgnoreCase(key)) {
                targetKey = "file_name";
            }
            // The first key reaching a target name wins, e.g. {dlc_identifier: a, identifier: b}
            // yields identifier a.
            if (normalized.has(targetKey)) {
                continue;
            }
            normalized.add(targetKey, normalizeRelationElement(entry.getValue()));
        }
        return normalized;
    }

    /**
     * Entry values take precedence; the config file is read only when the entry has none, and the
     * two sources are never merged.
     */
    private static Map<String, String> resolveDisplayNames(DlcRemoteEntry entry) {
        Map<String, String> values = new HashMap<>();
        if (entry != null && entry.getDisplayNames() != null) {
            values.putAll(entry.getDisplayNames());
        }
        if (!values.isEmpty()) {
            return values;
        }
        JsonObject obj = entry == null ? null : DcConfigIO.read(entry.getConfigPath(), DcConfigIO.Layout.DLC_STRUCTURED);
        values.putAll(readLocalizedAny(obj, "DisplayName"));
        return values;
    }

    private static Map<String, String> resolveTips(DlcRemoteEntry entry) {
        Map<String, String> values = new HashMap<>();
        if (entry != null && entry.getTips() != null) {
            values.putAll(entry.getTips());
        }
        if (!values.isEmpty()) {
            return values;
        }
        // Same precedence as display names; when both sources are empty the info file gets an
        // empty tip object.
        JsonObject obj = entry == null ? null : DcConfigIO.read(entry.getConfigPath(), DcConfigIO.Layout.DLC_STRUCTURED);
        values.putAll(readLocalizedAny(obj, "tip"));
        return values;
    }

    /**
     * Accepts either an object of language keys to strings, with keys normalized by JsonCaseUtil
     * and non-primitive values skipped, or a single string stored as en_us, e.g. "tip": "Hello"
     * yields {en_us=Hello}.
     */
    private static Map<String, String> readLocalizedAny(JsonObject obj, String key) {
        Map<String, String> values = new HashMap<>();
        if (obj == null || key == null || key.isBlank()) {
            return values;
        }
        JsonObject object = JsonCaseUtil.getObjectIgnoreCase(obj, key);
        if (object != null) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getValue() == null || !entry.getValue().isJsonPrimitive()) {
                    continue;
                }
                String lang = JsonCaseUtil.normalizeLangKey(entry.getKey());
                if (lang == null) {
                    continue;
                }
                values.put(lang, entry.getValue().getAsString());
            }
        }
        if (!values.isEmpty()) {
            return values;
        }
        String single = JsonCaseUtil.getStringIgnoreCase(obj, key);
        if (single != null && !single.isBlank()) {
            values.put("en_us", single);
        }
        return values;
    }

    /**
     * Gson parses a non-boolean primitive from its text, so "TRUE" gives true and a value such as
     * 1 gives false rather than the fallback.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            return obj.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String normalizeFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String trimmed = DlcDownloadUtil.stripQuery(fileName);
        if (trimmed == null) {
            return null;
        }
        trimmed = trimmed.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Names that Json5Util treats as JSON-like are rejected with null.
        if (Json5Util.isJsonLikeName(trimmed)) {
            return null;
        }
        // Each of \ / : * ? " < > | becomes an underscore, e.g. a:b?.jar becomes a_b_.jar.
        return trimmed.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
