/*
 * Holds the client's editable settings as shared static malilib options in four groups: server,
 * UI, paths and downloads. It converts them to and from a nested JSON object whose sections are
 * named "server", "ui", "paths" and "downloads". loadFromJson feeds each option its own current
 * value as the fallback, so a missing section, missing key or unreadable value leaves that option
 * unchanged. toJson writes back the same section and key names, so its output read by loadFromJson
 * restores the same values. The three private subclasses supply GUI names and tooltips from
 * translation keys.
 */
package com.selladex.dlc_manager.client.config;

import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.config.options.ConfigInteger;
import fi.dy.masa.malilib.config.options.ConfigString;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.List;

public final class DlcServerConfigClient
{
    /**
     * Every option constructor takes the comment key before the translation key, the reverse of
     * their use in the GUI; keep that order when adding options.
     */
    private static final ConfigBoolean SERVER_SUPPORT = new DlcConfigBoolean("serverSupport", true,
        "dlc_manager.config.comment.ui.serverSupport", "dlc_manager.config.ui.serverSupport");
    /**
     * Range 1 to 65535 matches the valid TCP port numbers; the bounds are handed to ConfigInteger
     * with the default.
     */
    private static final ConfigInteger SERVER_PORT = new DlcConfigInteger("serverPort", 29690, 1, 65535,
        "dlc_manager.config.comment.ui.serverPort", "dlc_manager.config.ui.serverPort");
    private static final ConfigString SERVER_PASSWORD = new DlcConfigString("serverPassword", "",
        "dlc_manager.config.comment.ui.serverPassword", "dlc_manager.config.ui.serverPassword");
    private static final ConfigString MODPACK_URL = new DlcConfigString("modpackUrl", "",
        "dlc_manager.config.comment.ui.modpackUrl", "dlc_manager.config.ui.modpackUrl");
    private static final ConfigString UPDATE_GITHUB_REPO = new DlcConfigString("updateGithubRepo", "",
        "dlc_manager.config.comment.ui.updateGithubRepo", "dlc_manager.config.ui.updateGithubRepo");
    private static final ConfigBoolean UI_ENABLE_ALL = new DlcConfigBoolean("isEnableAllButtonShown", true,
        "dlc_manager.config.comment.ui.isEnableAllButtonShown", "dlc_manager.config.ui.isEnableAllButtonShown");
    private static final ConfigBoolean UI_UPDATE_MANAGER = new DlcConfigBoolean("isUpdateManagerOn", true,
        "dlc_manager.config.comment.ui.isUpdateManagerOn", "dlc_manager.config.ui.isUpdateManagerOn");
    private static final ConfigBoolean UI_SELF_UPDATE = new DlcConfigBoolean("isSelfUpdateAutoCheckOn", true,
        "dlc_manager.config.comment.ui.isSelfUpdateAutoCheckOn", "dlc_manager.config.ui.isSelfUpdateAutoCheckOn");
    private static final ConfigBoolean UI_PRESET = new DlcConfigBoolean("isPresetFuncOn", true,
        "dlc_manager.config.comment.ui.isPresetFuncOn", "dlc_manager.config.ui.isPresetFuncOn");
    /**
     * The option name and JSON key are "WaitingTime" with a capital W, unlike the other keys;
     * loadFromJson and toJson both spell it this way and must stay in step.
     */
    private static final ConfigInteger UI_WAITING_TIME = new DlcConfigInteger("WaitingTime", 0, 0, 10,
        "dlc_manager.config.comment.ui.WaitingTime", "dlc_manager.config.ui.WaitingTime");

    private static final ConfigString DLC_ROOT = new DlcConfigString("dlcRoot", "DLC",
        "dlc_manager.config.comment.paths.dlcRoot", "dlc_manager.config.paths.dlcRoot");
    private static final ConfigString TACZ_ROOT = new DlcConfigString("taczRoot", "tacz",
        "dlc_manager.config.comment.paths.taczRoot", "dlc_manager.config.paths.taczRoot");
    private static final ConfigString RESOURCEPACK_ROOT = new DlcConfigString("resourcepackRoot", "resourcepacks",
        "dlc_manager.config.comment.paths.resourcepackRoot", "dlc_manager.config.paths.resourcepackRoot");
    private static final ConfigString DATAPACK_ROOT = new DlcConfigString("datapackRoot", "datapacks",
        "dlc_manager.config.comment.paths.datapackRoot", "dlc_manager.config.paths.datapackRoot");

    private static final ConfigInteger MAX_CONCURRENT = new DlcConfigInteger("maxConcurrentDownloads", 5,
        1, 64, "dlc_manager.config.comment.download.maxConcurrentDownloads", "dlc_manager.config.download.maxConcurrentDownloads");
    private static final ConfigInteger MAX_SEGMENTS = new DlcConfigInteger("maxSegmentsPerFile", 4,
        1, 64, "dlc_manager.config.comment.download.maxSegmentsPerFile", "dlc_manager.config.download.maxSegmentsPerFile");
    /**
     * The upper bound is Integer.MAX_VALUE, so only the lower bound of 1 limits this value.
     */
    private static final ConfigInteger MIN_SEGMENT_MB = new DlcConfigInteger("minSegmentMB", 20,
        1, Integer.MAX_VALUE, "dlc_manager.config.comment.download.minSegmentMB", "dlc_manager.config.download.minSegmentMB");
    private static final ConfigInteger MAX_RETRY = new DlcConfigInteger("maxRetryCount", 5,
        1, 100, "dlc_manager.config.comment.download.maxRetryCount", "dlc_manager.config.download.maxRetryCount");
    private static final ConfigInteger CONNECT_TIMEOUT = new DlcConfigInteger("connectTimeoutSeconds", 10,
        1, 36000, "dlc_manager.config.comment.download.connectTimeoutSeconds", "dlc_manager.config.download.connectTimeoutSeconds");
    private static final ConfigInteger TASK_TIMEOUT = new DlcConfigInteger("taskTimeoutSeconds", 60,
        1, 36000, "dlc_manager.config.comment.download.taskTimeoutSeconds", "dlc_manager.config.download.taskTimeoutSeconds");

    /**
     * Each group is built with List.of, so it is immutable, and each getter below hands out this
     * same shared instance.
     */
    private static final List<IConfigBase> SERVER_CONFIGS = List.of(
        SERVER_SUPPORT, SERVER_PORT, SERVER_PASSWORD, MODPACK_URL, UPDATE_GITHUB_REPO
    );

    private static final List<IConfigBase> UI_CONFIGS = List.of(
        UI_ENABLE_ALL, UI_UPDATE_MANAGER, UI_SELF_UPDATE, UI_PRESET, UI_WAITING_TIME
    );

    private static final List<IConfigBase> PATH_CONFIGS = List.of(
        DLC_ROOT, TACZ_ROOT, RESOURCEPACK_ROOT, DATAPACK_ROOT
    );

    private static final List<IConfigBase> DOWNLOAD_CONFIGS = List.of(
        MAX_CONCURRENT, MAX_SEGMENTS, MIN_SEGMENT_MB, MAX_RETRY, CONNECT_TIMEOUT, TASK_TIMEOUT
    );

    private DlcServerConfigClient()
    {
    }

    public static List<IConfigBase> getServerConfigs()
    {
        return SERVER_CONFIGS;
    }

    public static List<IConfigBase> getUiConfigs()
    {
        return UI_CONFIGS;
    }

    public static List<IConfigBase> getPathConfigs()
    {
        return PATH_CONFIGS;
    }

    public static List<IConfigBase> getDownloadConfigs()
    {
        return DOWNLOAD_CONFIGS;
    }

    /**
     * Copies values from a parsed config object into the static options. A null root returns
     * before any option is touched.
     */
    public static void loadFromJson(JsonObject root)
    {
        if (root == null)
        {
            return;
        }

        // asObject never returns null, so when a section is absent the getters below see an empty
        // object and each option keeps its value.
        JsonObject server = asObject(root, "server");
        // Passing the current value as the fallback means a key that is missing or unreadable
        // keeps the option's present value rather than resetting it to the default.
        SERVER_SUPPORT.setBooleanValue(getBoolean(server, "serverSupport", SERVER_SUPPORT.getBooleanValue()));
        SERVER_PORT.setIntegerValue(getInt(server, "serverPort", SERVER_PORT.getIntegerValue()));
        // String options are set through setValueFromString, while boolean and integer options use
        // their typed setters.
        SERVER_PASSWORD.setValueFromString(getString(server, "serverPassword", SERVER_PASSWORD.getStringValue()));
        MODPACK_URL.setValueFromString(getString(server, "modpackUrl", MODPACK_URL.getStringValue()));
        UPDATE_GITHUB_REPO.setValueFromString(getString(server, "updateGithubRepo", UPDATE_GITHUB_REPO.getStringValue()));

        JsonObject ui = asObject(root, "ui");
        UI_ENABLE_ALL.setBooleanValue(getBoolean(ui, "isEnableAllButtonShown", UI_ENABLE_ALL.getBooleanValue()));
        UI_UPDATE_MANAGER.setBooleanValue(getBoolean(ui, "isUpdateManagerOn", UI_UPDATE_MANAGER.getBooleanValue()));
        UI_SELF_UPDATE.setBooleanValue(getBoolean(ui, "isSelfUpdateAutoCheckOn", UI_SELF_UPDATE.getBooleanValue()));
        UI_PRESET.setBooleanValue(getBoolean(ui, "isPresetFuncOn", UI_PRESET.getBooleanValue()));
        UI_WAITING_TIME.setIntegerValue(getInt(ui, "WaitingTime", UI_WAITING_TIME.getIntegerValue()));

        JsonObject paths = asObject(root, "paths");
        DLC_ROOT.setValueFromString(getString(paths, "dlcRoot", DLC_ROOT.getStringValue()));
        TACZ_ROOT.setValueFromString(getString(paths, "taczRoot", TACZ_ROOT.getStringValue()));
        RESOURCEPACK_ROOT.setValueFromString(getString(paths, "resourcepackRoot", RESOURCEPACK_ROOT.getStringValue()));
        DATAPACK_ROOT.setValueFromString(getString(paths, "datapackRoot", DATAPACK_ROOT.getStringValue()));

        JsonObject downloads = asObject(root, "downloads");
        MAX_CONCURRENT.setIntegerValue(getInt(downloads, "maxConcurrentDownloads", MAX_CONCURRENT.getIntegerValue()));
        MAX_SEGMENTS.setIntegerValue(getInt(downloads, "maxSegmentsPerFile", MAX_SEGMENTS.getIntegerValue()));
        MIN_SEGMENT_MB.setIntegerValue(getInt(downloads, "minSegmentMB", MIN_SEGMENT_MB.getIntegerValue()));
        MAX_RETRY.setIntegerValue(getInt(downloads, "maxRetryCount", MAX_RETRY.getIntegerValue()));
        CONNECT_TIMEOUT.setIntegerValue(getInt(downloads, "connectTimeoutSeconds", CONNECT_TIMEOUT.getIntegerValue()));
        TASK_TIMEOUT.setIntegerValue(getInt(downloads, "taskTimeoutSeconds", TASK_TIMEOUT.getIntegerValue()));
    }

    /**
     * Builds a fresh object on each call from the current option values, using the same section
     * and key names that loadFromJson reads.
     */
    public static JsonObject toJson()
    {
        JsonObject root = new JsonObject();

        JsonObject server = new JsonObject();
        server.addProperty("serverSupport", SERVER_SUPPORT.getBooleanValue());
        server.addProperty("serverPort", SERVER_PORT.getIntegerValue());
        server.addProperty("serverPassword", SERVER_PASSWORD.getStringValue());
        server.addProperty("modpackUrl", MODPACK_URL.getStringValue());
        server.addProperty("updateGithubRepo", UPDATE_GITHUB_REPO.getStringValue());
        root.add("server", server);

        JsonObject ui = new JsonObject();
        ui.addProperty("isEnableAllButtonShown", UI_ENABLE_ALL.getBooleanValue());
        ui.addProperty("isUpdateManagerOn", UI_UPDATE_MANAGER.getBooleanValue());
        ui.addProperty("isSelfUpdateAutoCheckOn", UI_SELF_UPDATE.getBooleanValue());
        ui.addProperty("isPresetFuncOn", UI_PRESET.getBooleanValue());
        ui.addProperty("WaitingTime", UI_WAITING_TIME.getIntegerValue());
        root.add("ui", ui);

        JsonObject paths = new JsonObject();
        paths.addProperty("dlcRoot", DLC_ROOT.getStringValue());
        paths.addProperty("taczRoot", TACZ_ROOT.getStringValue());
        paths.addProperty("resourcepackRoot", RESOURCEPACK_ROOT.getStringValue());
        paths.addProperty("datapackRoot", DATAPACK_ROOT.getStringValue());
        root.add("paths", paths);

        JsonObject downloads = new JsonObject();
        downloads.addProperty("maxConcurrentDownloads", MAX_CONCURRENT.getIntegerValue());
        downloads.addProperty("maxSegmentsPerFile", MAX_SEGMENTS.getIntegerValue());
        downloads.addProperty("minSegmentMB", MIN_SEGMENT_MB.getIntegerValue());
        downloads.addProperty("maxRetryCount", MAX_RETRY.getIntegerValue());
        downloads.addProperty("connectTimeoutSeconds", CONNECT_TIMEOUT.getIntegerValue());
        downloads.addProperty("taskTimeoutSeconds", TASK_TIMEOUT.getIntegerValue());
        root.add("downloads", downloads);

        return root;
    }

    /**
     * Returns the named section as an object. It falls back to a new empty object when root is
     * null, the key is absent, or the value is not an object, for example "server": 5. Callers can
     * therefore pass the result on without a null check.
     */
    private static JsonObject asObject(JsonObject root, String key)
    {
        if (root == null)
        {
            return new JsonObject();
        }
        // The key is looked up through JsonCaseUtil.getIgnoreCase, as are all the option keys in
        // the getters below.
        JsonElement element = JsonCaseUtil.getIgnoreCase(root, key);
        if (element != null && element.isJsonObject())
        {
            return element.getAsJsonObject();
        }
        return new JsonObject();
    }

    /**
     * Only JSON primitives are read, so arrays, objects and JSON null all yield the fallback.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback)
    {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element != null && element.isJsonPrimitive())
        {
            try
            {
                // Gson parses a non-boolean primitive with Boolean.parseBoolean. A string such as
                // "yes" or the number 1 therefore reads as false instead of falling back.
                return element.getAsBoolean();
            }
            catch (Exception ignored)
            {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Non-primitive values yield the fallback. A primitive goes through Gson's getAsInt, and any
     * exception from it also yields the fallback.
     */
    private static int getInt(JsonObject obj, String key, int fallback)
    {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element != null && element.isJsonPrimitive())
        {
            try
            {
                // A numeric primitive is narrowed with intValue, so 3.7 becomes 3. A string is
                // parsed with Integer.parseInt, so "12" becomes 12, while "abc" or a boolean true
                // throws NumberFormatException and the fallback is returned.
                return element.getAsInt();
            }
            catch (Exception ignored)
            {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Any primitive is turned into text, so a number 5 becomes "5" and a boolean true becomes
     * "true". An explicit JSON null is not a primitive, so it keeps the current value rather than
     * clearing it.
     */
    private static String getString(JsonObject obj, String key, String fallback)
    {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element != null && element.isJsonPrimitive())
        {
            try
            {
                return element.getAsString();
            }
            catch (Exception ignored)
            {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * String option whose GUI label and tooltip are translated from their own keys rather than
     * taken from the option name.
     */
    private static class DlcConfigString extends ConfigString
    {
        private final String translationKey;
        private final String commentKey;

        private DlcConfigString(String name, String defaultValue, String commentKey, String translationKey)
        {
            // The comment passed to the base class is empty because getComment below supplies the
            // tooltip text.
            super(name, defaultValue, "");
            this.translationKey = translationKey;
            this.commentKey = commentKey;
        }

        @Override
        public String getConfigGuiDisplayName()
        {
            // The label shown in the config GUI is the translation of translationKey, not the raw
            // option name used as the JSON key.
            return StringUtils.translate(this.translationKey);
        }

        /**
         * A null or blank comment key gives an empty string without calling translate; otherwise
         * the key is translated.
         */
        public String getComment()
        {
            if (this.commentKey == null || this.commentKey.isBlank())
            {
                return "";
            }
            return StringUtils.translate(this.commentKey);
        }
    }

    /**
     * Boolean counterpart of DlcConfigString, with the same label and tooltip handling.
     */
    private static class DlcConfigBoolean extends ConfigBoolean
    {
        private final String translationKey;
        private final String commentKey;

        private DlcConfigBoolean(String name, boolean defaultValue, String commentKey, String translationKey)
        {
            // The option name is also passed as the fourth base-class argument, but the GUI label
            // still comes from getConfigGuiDisplayName below.
            super(name, defaultValue, "", name);
            this.translationKey = translationKey;
            this.commentKey = commentKey;
        }

        @Override
        public String getConfigGuiDisplayName()
        {
            return StringUtils.translate(this.translationKey);
        }

        /**
         * Same rule as the string option: a null or blank comment key gives "", otherwise the key
         * is translated.
         */
        public String getComment()
        {
            if (this.commentKey == null || this.commentKey.isBlank())
            {
                return "";
            }
            return StringUtils.translate(this.commentKey);
        }
    }

    /**
     * Integer counterpart of DlcConfigString; it also carries the min and max bounds given at each
     * field declaration.
     */
    private static class DlcConfigInteger extends ConfigInteger
    {
        private final String translationKey;
        private final String commentKey;

        private DlcConfigInteger(String name, int defaultValue, int min, int max, String commentKey, String translationKey)
        {
            // min and max are forwarded to ConfigInteger unchanged, with an empty comment since
            // getComment supplies the tooltip.
            super(name, defaultValue, min, max, "");
            this.translationKey = translationKey;
            this.commentKey = commentKey;
        }

        @Override
        public String getConfigGuiDisplayName()
        {
            return StringUtils.translate(this.translationKey);
        }

        /**
         * Same rule as the other two subclasses: a null or blank comment key gives "", otherwise
         * the key is translated.
         */
        public String getComment()
        {
            if (this.commentKey == null || this.commentKey.isBlank())
            {
                return "";
            }
            return StringUtils.translate(this.commentKey);
        }
    }
}
