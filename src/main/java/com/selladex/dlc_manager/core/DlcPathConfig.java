/*
 * Keeps every manager setting in static fields and moves them between memory, the manager's .dc
 * files in the config directory and JSON objects exchanged with a server. loadClient and
 * loadServer clear fields to defaults, read the file section by section through maps from key
 * names to field-setting lambdas, write a file when none exists, and then migrate legacy JSON and
 * JSON5 configs under the config directory and each DLC root. Setters and readers bound or replace
 * odd input. Getters fill in defaults for blank or out-of-range values and turn stored seconds and
 * megabytes into milliseconds and bytes. Path getters split comma lists and resolve them against
 * the game directory or the DLC roots.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * All members are static, so every caller shares one set of settings. Nothing here guards against
 * concurrent loads or setters.
 */
public class DlcPathConfig {
    public static final String MOD_ID = "dlc_manager";
    /**
     * Pretty-printing Gson instance that is passed only to the Json5Util migration calls; the
     * manager's own files are written through DcConfigIO.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Subfolder of the platform config directory that holds both manager files and is walked
     * during legacy migration.
     */
    private static final String CONFIG_DIR = "dlc_manager";
    /**
     * Base names without extension; managerConfigPath appends ".dc", and isManagerConfigFile uses
     * them to keep these two files out of the generic migration walk.
     */
    private static final String CONFIG_NAME = "config";
    private static final String CONFIG_SERVER_NAME = "config-server";

    /**
     * Relative path defaults: the DLC, resourcepack and datapack roots resolve against the game
     * directory, while the tacz root resolves under each DLC root.
     */
    public static final String DEFAULT_DLC_ROOT = "DLC";
    public static final String DEFAULT_TACZ_DLC_ROOT = "tacz";
    public static final String DEFAULT_RESOURCEPACK_ROOT = "resourcepacks";
    public static final String DEFAULT_DATAPACK_ROOT = "datapacks";
    public static final boolean DEFAULT_ENABLE_ALL_SHOWN = true;
    public static final boolean DEFAULT_CONFIG_BUTTON_SHOWN = false;
    public static final boolean DEFAULT_U_BUTTON_SHOWN = true;
    public static final boolean DEFAULT_UPDATE_MANAGER_ON = true;
    public static final boolean DEFAULT_SELF_UPDATE_AUTO_CHECK_ON = true;
    public static final boolean DEFAULT_PRESET_FUNC_ON = true;
    public static final boolean DEFAULT_SHOW_ON_FIRST_RUN = false;
    /**
     * Valid range is 0 to 10. Out-of-range input is replaced by this default rather than pulled to
     * the nearest bound, so 15 becomes 0.
     */
    public static final int DEFAULT_ALARM_WAITING_TIME = 0;
    public static final boolean DEFAULT_SERVER_SUPPORT = true;
    /**
     * Ports outside 1 to 65535 fall back to this value; for example 0 or 70000 both give 29690.
     */
    public static final int DEFAULT_SERVER_PORT = 29690;
    /**
     * The RCON defaults also decide whether writeServer emits any RCON keys at all, because it
     * compares the current values against them.
     */
    public static final String DEFAULT_SERVER_PASSWORD = "";
    public static final String DEFAULT_RCON_HOST = "";
    public static final int DEFAULT_RCON_PORT = 25575;
    public static final String DEFAULT_RCON_PASSWORD = "";
    /**
     * "auto" and blank anchors keep the caller's default position and only add the offsets.
     */
    public static final String DEFAULT_TITLE_ANCHOR = "auto";
    public static final int DEFAULT_TITLE_OFFSET_X = 0;
    public static final int DEFAULT_TITLE_OFFSET_Y = 0;
    public static final String DEFAULT_TITLE_UPDATE_ANCHOR = "auto";
    public static final int DEFAULT_TITLE_UPDATE_OFFSET_X = 0;
    public static final int DEFAULT_TITLE_UPDATE_OFFSET_Y = 0;
    /**
     * The stored mode is always one of three canonical strings, because every path that sets it
     * runs through normalizeNoticeDisplayMode.
     */
    public static final String DEFAULT_NOTICE_DISPLAY_MODE = "manager_button";
    public static final String DEFAULT_NOTICE_BUTTON_ANCHOR = "bottom_right";
    public static final int DEFAULT_NOTICE_BUTTON_OFFSET_X = 0;
    public static final int DEFAULT_NOTICE_BUTTON_OFFSET_Y = 0;
    public static final String DEFAULT_NOTICE_PANEL_ANCHOR = "top_left";
    public static final int DEFAULT_NOTICE_PANEL_OFFSET_X = 0;
    public static final int DEFAULT_NOTICE_PANEL_OFFSET_Y = 0;
    public static final int DEFAULT_NOTICE_PANEL_WIDTH = 0;
    public static final int DEFAULT_NOTICE_PANEL_HEIGHT = 0;
    /**
     * Notice offsets are kept within -1000..1000 and panel sizes within 0..1000 by the setters and
     * the ui readers.
     */
    public static final int MAX_NOTICE_OFFSET = 1000;
    public static final int MAX_NOTICE_PANEL_SIZE = 1000;
    /**
     * Download defaults. The getters substitute them whenever the stored value is below 1;
     * timeouts are stored in seconds and segment size in megabytes.
     */
    public static final int DEFAULT_MAX_CONCURRENT_DOWNLOADS = 5;
    public static final int DEFAULT_MAX_SEGMENTS_PER_FILE = 4;
    public static final int DEFAULT_MIN_SEGMENT_MB = 20;
    public static final int DEFAULT_MAX_RETRY = 5;
    public static final int DEFAULT_CONNECT_TIMEOUT_SECONDS = 10;
    public static final int DEFAULT_TASK_TIMEOUT_SECONDS = 60;
    public static final String DEFAULT_MODPACK_URL = "";
    public static final String DEFAULT_UPDATE_GITHUB_REPO_URL = "";

    /**
     * Live values. Each client load resets all of them through resetDefaults, while a server load
     * resets only the subset in resetServerDefaults and overwrites the rest only for keys present
     * in the file.
     */
    private static String dlcRoot = DEFAULT_DLC_ROOT;
    private static String taczRoot = DEFAULT_TACZ_DLC_ROOT;
    private static String resourcepackRoot = DEFAULT_RESOURCEPACK_ROOT;
    private static String datapackRoot = DEFAULT_DATAPACK_ROOT;
    private static boolean enableAllButtonShown = DEFAULT_ENABLE_ALL_SHOWN;
    private static boolean configButtonShown = DEFAULT_CONFIG_BUTTON_SHOWN;
    private static boolean uButtonShown = DEFAULT_U_BUTTON_SHOWN;
    private static boolean updateManagerOn = DEFAULT_UPDATE_MANAGER_ON;
    private static boolean selfUpdateAutoCheckOn = DEFAULT_SELF_UPDATE_AUTO_CHECK_ON;
    private static boolean presetFuncOn = DEFAULT_PRESET_FUNC_ON;
    private static boolean showOnFirstRun = DEFAULT_SHOW_ON_FIRST_RUN;
    private static int alarmWaitingTime = DEFAULT_ALARM_WAITING_TIME;
    /**
     * Two independent flags: the client one is stored as "serverSupport" in the client file's ui
     * section, the server one under the same key in the server file's server section.
     */
    private static boolean serverSupportClient = DEFAULT_SERVER_SUPPORT;
    private static boolean serverSupportServer = DEFAULT_SERVER_SUPPORT;
    private static int serverPort = DEFAULT_SERVER_PORT;
    private static String serverPassword = DEFAULT_SERVER_PASSWORD;
    private static String serverRconHost = DEFAULT_RCON_HOST;
    private static int serverRconPort = DEFAULT_RCON_PORT;
    private static String serverRconPassword = DEFAULT_RCON_PASSWORD;
    private static String titleAnchor = DEFAULT_TITLE_ANCHOR;
    private static int titleOffsetX = DEFAULT_TITLE_OFFSET_X;
    private static int titleOffsetY = DEFAULT_TITLE_OFFSET_Y;
    private static String titleUpdateAnchor = DEFAULT_TITLE_UPDATE_ANCHOR;
    private static int titleUpdateOffsetX = DEFAULT_TITLE_UPDATE_OFFSET_X;
    private static int titleUpdateOffsetY = DEFAULT_TITLE_UPDATE_OFFSET_Y;
    private static String noticeDisplayMode = DEFAULT_NOTICE_DISPLAY_MODE;
    private static String noticeButtonAnchor = DEFAULT_NOTICE_BUTTON_ANCHOR;
    private static int noticeButtonOffsetX = DEFAULT_NOTICE_BUTTON_OFFSET_X;
    private static int noticeButtonOffsetY = DEFAULT_NOTICE_BUTTON_OFFSET_Y;
    private static String noticePanelAnchor = DEFAULT_NOTICE_PANEL_ANCHOR;
    private static int noticePanelOffsetX = DEFAULT_NOTICE_PANEL_OFFSET_X;
    private static int noticePanelOffsetY = DEFAULT_NOTICE_PANEL_OFFSET_Y;
    private static int noticePanelWidth = DEFAULT_NOTICE_PANEL_WIDTH;
    private static int noticePanelHeight = DEFAULT_NOTICE_PANEL_HEIGHT;
    /**
     * Client and server URLs are separate fields even though both files use the keys "modpackUrl"
     * and "updateGithubRepo"; the section they sit in decides which field a read sets.
     */
    private static String modpackUrlClient = DEFAULT_MODPACK_URL;
    private static String updateGithubRepoClient = DEFAULT_UPDATE_GITHUB_REPO_URL;
    private static String modpackUrlServer = DEFAULT_MODPACK_URL;
    private static String updateGithubRepoServer = DEFAULT_UPDATE_GITHUB_REPO_URL;
    private static int maxConcurrentDownloads = DEFAULT_MAX_CONCURRENT_DOWNLOADS;
    private static int maxSegmentsPerFile = DEFAULT_MAX_SEGMENTS_PER_FILE;
    private static int minSegmentMb = DEFAULT_MIN_SEGMENT_MB;
    private static int maxRetryCount = DEFAULT_MAX_RETRY;
    private static int connectTimeoutSeconds = DEFAULT_CONNECT_TIMEOUT_SECONDS;
    private static int taskTimeoutSeconds = DEFAULT_TASK_TIMEOUT_SECONDS;

    /**
     * Same as loadClient.
     */
    public static void load() {
        loadClient();
    }

    /**
     * Order matters: reading first lets ensureClientConfigFile write the loaded or default values
     * when no file exists, and migration runs last because getDlcRoots depends on the dlcRoot
     * value just loaded.
     */
    public static void loadClient() {
        loadClientFromDisk();
        ensureClientConfigFile();
        migrateKnownConfigsToDc();
    }

    /**
     * Same order as loadClient, using the server file. Client-only fields such as the title
     * anchors are not reset here and keep whatever they already held.
     */
    public static void loadServer() {
        loadServerFromDisk();
        ensureServerConfigFile();
        migrateKnownConfigsToDc();
    }

    /**
     * Same as saveClient.
     */
    public static void save() {
        saveClient();
    }

    public static void saveClient() {
        saveClientToDisk();
    }

    public static void saveServer() {
        saveServerToDisk();
    }

    /**
     * Builds the same four sections that saveServerToDisk writes: server, the reduced ui set,
     * paths and downloads. applyServerConfigJson reads exactly these sections back, so the two
     * round-trip.
     */
    public static JsonObject buildServerConfigJson() {
        JsonObject root = new JsonObject();
        writeServer(root);
        writeServerUi(root);
        writePaths(root);
        writeDownloads(root);
        return root;
    }

    /**
     * A null root is ignored. Nothing is reset first, so any section or key missing from the
     * object leaves the current value as it was.
     */
    public static void applyServerConfigJson(JsonObject root) {
        if (root == null) {
            return;
        }
        readSection(root, "server", buildServerReaders());
        readSection(root, "ui", buildServerUiReaders());
        readSection(root, "paths", buildPathReaders());
        readSection(root, "downloads", buildDownloadReaders());
    }

    /**
     * First entry of the resolved list. The list is never empty, because both resolvers add a
     * fallback entry, so get(0) cannot fail on an empty list.
     */
    public static Path getDlcRoot() {
        return getDlcRoots().get(0);
    }

    public static Path getTaczRoot() {
        return getTaczDlcRoots().get(0);
    }

    public static Path getResourcepackRoot() {
        return getResourcepackRoots().get(0);
    }

    public static Path getDatapackRoot() {
        return getDatapackRoots().get(0);
    }

    /**
     * Example: dlcRoot "DLC, /opt/extra" with game directory /game gives [/game/DLC, /opt/extra].
     */
    public static List<Path> getDlcRoots() {
        return resolvePaths(getDlcRootRaw(), DEFAULT_DLC_ROOT);
    }

    /**
     * Resolved under the DLC roots, so it depends on the current dlcRoot value as well as
     * taczRoot.
     */
    public static List<Path> getTaczDlcRoots() {
        return resolvePathsRelativeToDlc(getTaczRootRaw(), DEFAULT_TACZ_DLC_ROOT);
    }

    public static List<Path> getResourcepackRoots() {
        return resolvePaths(getResourcepackRootRaw(), DEFAULT_RESOURCEPACK_ROOT);
    }

    public static List<Path> getDatapackRoots() {
        return resolvePaths(getDatapackRootRaw(), DEFAULT_DATAPACK_ROOT);
    }

    /**
     * The raw getters return the stored text before splitting or resolving, with blank or null
     * replaced by the default, so "   " reads as "DLC".
     */
    public static String getDlcRootRaw() {
        return stringOrDefault(dlcRoot, DEFAULT_DLC_ROOT);
    }

    public static String getTaczRootRaw() {
        return stringOrDefault(taczRoot, DEFAULT_TACZ_DLC_ROOT);
    }

    public static String getResourcepackRootRaw() {
        return stringOrDefault(resourcepackRoot, DEFAULT_RESOURCEPACK_ROOT);
    }

    public static String getDatapackRootRaw() {
        return stringOrDefault(datapackRoot, DEFAULT_DATAPACK_ROOT);
    }

    public static boolean isEnableAllButtonShown() {
        return enableAllButtonShown;
    }

    public static boolean isConfigButtonShown() {
        return configButtonShown;
    }

    public static boolean isUButtomShown() {
        return uButtonShown;
    }

    public static boolean isUpdateManagerOn() {
        return updateManagerOn;
    }

    public static boolean isSelfUpdateAutoCheckOn() {
        return selfUpdateAutoCheckOn;
    }

    public static boolean isPresetFuncOn() {
        return presetFuncOn;
    }

    public static boolean isShowOnFirstRun() {
        return showOnFirstRun;
    }

    public static int getAlarmWaitingTime() {
        return alarmWaitingTime;
    }

    /**
     * Returns the client-side flag; isServerSupportOnServer returns the flag read from the server
     * file.
     */
    public static boolean isServerSupportOn() {
        return serverSupportClient;
    }

    public static boolean isServerSupportOnServer() {
        return serverSupportServer;
    }

    public static int getServerPort() {
        return serverPort;
    }

    public static String getServerPassword() {
        return serverPassword;
    }

    public static String getServerRconHost() {
        return serverRconHost;
    }

    public static int getServerRconPort() {
        return serverRconPort;
    }

    public static String getServerRconPassword() {
        return serverRconPassword;
    }

    public static String getTitleAnchor() {
        return titleAnchor;
    }

    public static int getTitleOffsetX() {
        return titleOffsetX;
    }

    public static int getTitleOffsetY() {
        return titleOffsetY;
    }

    public static String getTitleUpdateAnchor() {
        return titleUpdateAnchor;
    }

    public static int getTitleUpdateOffsetX() {
        return titleUpdateOffsetX;
    }

    public static int getTitleUpdateOffsetY() {
        return titleUpdateOffsetY;
    }

    /**
     * The null check only matters if the field is assigned without normalizing; the setter and the
     * reader always store a canonical value.
     */
    public static String getNoticeDisplayMode() {
        return noticeDisplayMode == null ? DEFAULT_NOTICE_DISPLAY_MODE : noticeDisplayMode;
    }

    /**
     * The three mode checks compare the canonical value without regard to case, so exactly one of
     * them is true for any stored mode.
     */
    public static boolean isNoticeDisplayModeManagerButton() {
        return "manager_button".equalsIgnoreCase(getNoticeDisplayMode());
    }

    public static boolean isNoticeDisplayModeMainMenuButton() {
        return "main_menu_button".equalsIgnoreCase(getNoticeDisplayMode());
    }

    public static boolean isNoticeDisplayModeMainMenuPanel() {
        return "main_menu_panel".equalsIgnoreCase(getNoticeDisplayMode());
    }

    /**
     * Blank is checked here as well because the file reader stores whatever string it finds,
     * including an empty one.
     */
    public static String getNoticeButtonAnchor() {
        return (noticeButtonAnchor != null && !noticeButtonAnchor.isBlank()) ? noticeButtonAnchor : DEFAULT_NOTICE_BUTTON_ANCHOR;
    }

    public static int getNoticeButtonOffsetX() {
        return noticeButtonOffsetX;
    }

    public static int getNoticeButtonOffsetY() {
        return noticeButtonOffsetY;
    }

    public static String getNoticePanelAnchor() {
        return (noticePanelAnchor != null && !noticePanelAnchor.isBlank()) ? noticePanelAnchor : DEFAULT_NOTICE_PANEL_ANCHOR;
    }

    public static int getNoticePanelOffsetX() {
        return noticePanelOffsetX;
    }

    public static int getNoticePanelOffsetY() {
        return noticePanelOffsetY;
    }

    /**
     * A negative stored size reads as 0; the setters and the reader already keep it within
     * 0..1000.
     */
    public static int getNoticePanelWidth() {
        return Math.max(0, noticePanelWidth);
    }

    public static int getNoticePanelHeight() {
        return Math.max(0, noticePanelHeight);
    }

    /**
     * The four URL getters replace only null; an empty string is returned as it is.
     */
    public static String getModpackUrl() {
        return modpackUrlClient == null ? DEFAULT_MODPACK_URL : modpackUrlClient;
    }

    public static String getUpdateGithubRepoUrl() {
        return updateGithubRepoClient == null ? DEFAULT_UPDATE_GITHUB_REPO_URL : updateGithubRepoClient;
    }

    public static String getServerModpackUrl() {
        return modpackUrlServer == null ? DEFAULT_MODPACK_URL : modpackUrlServer;
    }

    public static String getServerUpdateGithubRepoUrl() {
        return updateGithubRepoServer == null ? DEFAULT_UPDATE_GITHUB_REPO_URL : updateGithubRepoServer;
    }

    /**
     * Returns {x, y}. The position comes from the title anchor and offsets, or from the caller's
     * default position when the anchor is "auto" or unknown.
     */
    public static int[] computeTitleButtonPosition(int screenWidth, int screenHeight, int buttonWidth, int buttonHeight, int defaultX, int defaultY) {
        return computeAnchoredPosition(getTitleAnchor(), getTitleOffsetX(), getTitleOffsetY(), screenWidth,
            screenHeight, buttonWidth, buttonHeight, defaultX, defaultY);
    }

    public static int[] computeTitleUpdateButtonPosition(int screenWidth, int screenHeight, int buttonWidth, int buttonHeight, int defaultX, int defaultY) {
        return computeAnchoredPosition(getTitleUpdateAnchor(), getTitleUpdateOffsetX(), getTitleUpdateOffsetY(), screenWidth,
            screenHeight, buttonWidth, buttonHeight, defaultX, defaultY);
    }

    public static int[] computeNoticeButtonPosition(int screenWidth, int screenHeight, int buttonWidth, int buttonHeight, int defaultX, int defaultY) {
        return computeAnchoredPosition(getNoticeButtonAnchor(), getNoticeButtonOffsetX(), getNoticeButtonOffsetY(), screenWidth,
            screenHeight, buttonWidth, buttonHeight, defaultX, defaultY);
    }

    public static int[] computeNoticePanelPosition(int screenWidth, int screenHeight, int panelWidth, int panelHeight, int defaultX, int defaultY) {
        return computeAnchoredPosition(getNoticePanelAnchor(), getNoticePanelOffsetX(), getNoticePanelOffsetY(), screenWidth,
            screenHeight, panelWidth, panelHeight, defaultX, defaultY);
    }

    /**
     * True for a null, blank or "auto" anchor in any letter case.
     */
    public static boolean isTitleUpdateAnchorAuto() {
        String anchor = getTitleUpdateAnchor();
        return anchor == null || anchor.isBlank() || "auto".equalsIgnoreCase(anchor);
    }

    /**
     * True only when the update button anchor is automatic and the title anchor is a right-side
     * value. Only the underscore spellings count here, so "Top_Right" gives true while "top-right"
     * gives false, although computeAnchoredPosition accepts both.
     */
    public static boolean shouldPlaceTitleUpdateButtonLeftOfTitle() {
        if (!isTitleUpdateAnchorAuto()) {
            return false;
        }
        String anchor = getTitleAnchor();
        if (anchor == null) {
            return false;
        }
        String normalized = anchor.trim().toLowerCase(Locale.ROOT);
        return "top_right".equals(normalized)
            || "right".equals(normalized)
            || "bottom_right".equals(normalized);
    }

    // Places an element at a named screen anchor, falling back to the default position for "auto" or unknown anchors.
    private static int[] computeAnchoredPosition(String anchor, int offsetX, int offsetY,
                                                 int screenWidth, int screenHeight, int buttonWidth, int buttonHeight,
                                                 int defaultX, int defaultY) {
        // Automatic placement: the default position plus the offset. Example: defaultX 10 with
        // offsetX 5 gives x 15.
        if (anchor == null || anchor.isBlank() || "auto".equalsIgnoreCase(anchor)) {
            return new int[]{defaultX + offsetX, defaultY + offsetY};
        }
        // After trimming, lowercasing and turning spaces into underscores, "Top Left" becomes
        // "top_left". Hyphens are kept, which is why hyphenated spellings appear as separate
        // cases; a form such as "top-center" matches none and falls to the default branch.
        String normalized = anchor.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        int x;
        int y;
        switch (normalized) {
            case "top_left", "topleft", "top-left" -> {
                x = 0;
                y = 0;
            }
            case "top", "top_center", "topcenter" -> {
                // Centers with integer division. Example: screen width 320 and button width 100
                // give x = 110.
                x = (screenWidth - buttonWidth) / 2;
                y = 0;
            }
            case "top_right", "topright", "top-right" -> {
                // Puts the element flush with the right edge; width 320 with button 100 gives x =
                // 220.
                x = screenWidth - buttonWidth;
                y = 0;
            }
            case "left", "center_left", "centerleft" -> {
                x = 0;
                y = (screenHeight - buttonHeight) / 2;
            }
            case "center", "middle" -> {
                x = (screenWidth - buttonWidth) / 2;
                y = (screenHeight - buttonHeight) / 2;
            }
            case "right", "center_right", "centerright" -> {
                x = screenWidth - buttonWidth;
                y = (screenHeight - buttonHeight) / 2;
            }
            case "bottom_left", "bottomleft", "bottom-left" -> {
                x = 0;
                y = screenHeight - buttonHeight;
            }
            case "bottom", "bottom_center", "bottomcenter" -> {
                x = (screenWidth - buttonWidth) / 2;
                y = screenHeight - buttonHeight;
            }
            case "bottom_right", "bottomright", "bottom-right" -> {
                x = screenWidth - buttonWidth;
                y = screenHeight - buttonHeight;
            }
            // Unknown names use the caller's default position; the offsets are still added below.
            default -> {
                x = defaultX;
                y = defaultY;
            }
        }
        // Offsets are added after anchoring and the result is not clamped, so a large offset can
        // move the element partly or fully off screen.
        return new int[]{x + offsetX, y + offsetY};
    }

    /**
     * Stored values below 1 read as the default, so 0 gives 5 here. The setters and readers
     * already keep the fields at 1 or more.
     */
    public static int getMaxConcurrentDownloads() {
        int value = maxConcurrentDownloads;
        return value < 1 ? DEFAULT_MAX_CONCURRENT_DOWNLOADS : value;
    }

    public static int getMaxSegmentsPerFile() {
        int value = maxSegmentsPerFile;
        return value < 1 ? DEFAULT_MAX_SEGMENTS_PER_FILE : value;
    }

    /**
     * Megabytes become bytes in long arithmetic, so large values do not overflow int. Example: 20
     * gives 20 * 1048576 = 20971520.
     */
    public static long getMinSegmentBytes() {
        int value = minSegmentMb;
        if (value < 1) value = DEFAULT_MIN_SEGMENT_MB;
        return value * 1024L * 1024L;
    }

    public static int getMaxRetryCount() {
        int value = maxRetryCount;
        return value < 1 ? DEFAULT_MAX_RETRY : value;
    }

    /**
     * Seconds become milliseconds; the default of 10 gives 10000.
     */
    public static int getConnectTimeoutMs() {
        int value = connectTimeoutSeconds;
        if (value < 1) value = DEFAULT_CONNECT_TIMEOUT_SECONDS;
        return value * 1000;
    }

    public static int getTaskTimeoutMs() {
        int value = taskTimeoutSeconds;
        if (value < 1) value = DEFAULT_TASK_TIMEOUT_SECONDS;
        return value * 1000;
    }

    /**
     * The four path setters ignore null and keep the previous value. An empty string is stored as
     * given and later replaced by the default in the raw getters.
     */
    public static void setDlcRoot(String value) {
        if (value != null) {
            dlcRoot = value;
        }
    }

    public static void setTaczRoot(String value) {
        if (value != null) {
            taczRoot = value;
        }
    }

    public static void setResourcepackRoot(String value) {
        if (value != null) {
            resourcepackRoot = value;
        }
    }

    public static void setDatapackRoot(String value) {
        if (value != null) {
            datapackRoot = value;
        }
    }

    public static void setEnableAllButtonShown(boolean value) {
        enableAllButtonShown = value;
    }

    public static void setConfigButtonShown(boolean value) {
        configButtonShown = value;
    }

    public static void setUButtomShown(boolean value) {
        uButtonShown = value;
    }

    public static void setUpdateManagerOn(boolean value) {
        updateManagerOn = value;
    }

    public static void setSelfUpdateAutoCheckOn(boolean value) {
        selfUpdateAutoCheckOn = value;
    }

    public static void setPresetFuncOn(boolean value) {
        presetFuncOn = value;
    }

    public static void setShowOnFirstRun(boolean value) {
        showOnFirstRun = value;
    }

    /**
     * clampInt rejects out-of-range input rather than bounding it, so 11 or -1 both store 0.
     */
    public static void setAlarmWaitingTime(int value) {
        alarmWaitingTime = clampInt(value, 0, 10, DEFAULT_ALARM_WAITING_TIME);
    }

    public static void setServerSupportOn(boolean value) {
        serverSupportClient = value;
    }

    public static void setServerSupportOnServer(boolean value) {
        serverSupportServer = value;
    }

    /**
     * Port 0 or 70000 stores the default 29690; 25565 is kept.
     */
    public static void setServerPort(int value) {
        serverPort = clampInt(value, 1, 65535, DEFAULT_SERVER_PORT);
    }

    /**
     * The string setters that follow replace null with the field's default and store any other
     * text unchanged, blank included.
     */
    public static void setServerPassword(String value) {
        serverPassword = value == null ? DEFAULT_SERVER_PASSWORD : value;
    }

    public static void setServerRconHost(String value) {
        serverRconHost = value == null ? DEFAULT_RCON_HOST : value;
    }

    public static void setServerRconPort(int value) {
        serverRconPort = clampInt(value, 1, 65535, DEFAULT_RCON_PORT);
    }

    public static void setServerRconPassword(String value) {
        serverRconPassword = value == null ? DEFAULT_RCON_PASSWORD : value;
    }

    public static void setTitleAnchor(String value) {
        titleAnchor = value == null ? DEFAULT_TITLE_ANCHOR : value;
    }

    public static void setTitleOffsetX(int value) {
        titleOffsetX = value;
    }

    public static void setTitleOffsetY(int value) {
        titleOffsetY = value;
    }

    public static void setTitleUpdateAnchor(String value) {
        titleUpdateAnchor = value == null ? DEFAULT_TITLE_UPDATE_ANCHOR : value;
    }

    public static void setTitleUpdateOffsetX(int value) {
        titleUpdateOffsetX = value;
    }

    public static void setTitleUpdateOffsetY(int value) {
        titleUpdateOffsetY = value;
    }

    /**
     * Normalizes before storing. Example: "Title Panel" becomes "main_menu_panel"; any
     * unrecognized text becomes "manager_button".
     */
    public static void setNoticeDisplayMode(String value) {
        noticeDisplayMode = normalizeNoticeDisplayMode(value);
    }

    /**
     * Null or blank falls back to the default anchor; other text is stored as typed and
     * interpreted only when a position is computed.
     */
    public static void setNoticeButtonAnchor(String value) {
        noticeButtonAnchor = (value == null || value.isBlank()) ? DEFAULT_NOTICE_BUTTON_ANCHOR : value;
    }

    /**
     * Unlike clampInt, these offsets are bounded to the nearest limit, so 1500 stores 1000 and
     * -2000 stores -1000.
     */
    public static void setNoticeButtonOffsetX(int value) {
        noticeButtonOffsetX = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, value));
    }

    public static void setNoticeButtonOffsetY(int value) {
        noticeButtonOffsetY = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, value));
    }

    public static void setNoticePanelAnchor(String value) {
        noticePanelAnchor = (value == null || value.isBlank()) ? DEFAULT_NOTICE_PANEL_ANCHOR : value;
    }

    public static void setNoticePanelOffsetX(int value) {
        noticePanelOffsetX = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, value));
    }

    public static void setNoticePanelOffsetY(int value) {
        noticePanelOffsetY = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, value));
    }

    /**
     * Sizes are bounded to 0..1000, so -5 stores 0 and 4000 stores 1000.
     */
    public static void setNoticePanelWidth(int value) {
        noticePanelWidth = Math.max(0, Math.min(MAX_NOTICE_PANEL_SIZE, value));
    }

    public static void setNoticePanelHeight(int value) {
        noticePanelHeight = Math.max(0, Math.min(MAX_NOTICE_PANEL_SIZE, value));
    }

    public static void setModpackUrl(String value) {
        modpackUrlClient = value == null ? DEFAULT_MODPACK_URL : value;
    }

    public static void setUpdateGithubRepoUrl(String value) {
        updateGithubRepoClient = value == null ? DEFAULT_UPDATE_GITHUB_REPO_URL : value;
    }

    public static void setServerModpackUrl(String value) {
        modpackUrlServer = value == null ? DEFAULT_MODPACK_URL : value;
    }

    public static void setServerUpdateGithubRepoUrl(String value) {
        updateGithubRepoServer = value == null ? DEFAULT_UPDATE_GITHUB_REPO_URL : value;
    }

    /**
     * The download setters bound values up to at least 1, so 0 or a negative stores 1.
     */
    public static void setMaxConcurrentDownloads(int value) {
        maxConcurrentDownloads = Math.max(1, value);
    }

    public static void setMaxSegmentsPerFile(int value) {
        maxSegmentsPerFile = Math.max(1, value);
    }

    /**
     * Examples: 0 or a negative number gives 1; 20971520 gives 20; 20971521 gives 21.
     */
    public static void setMinSegmentBytes(long value) {
        // Rounds up to whole megabytes, at least one.
        long mb = Math.max(1, (value + (1024L * 1024L - 1)) / (1024L * 1024L));
        // Caps the megabyte count before the cast so that a huge byte count cannot wrap into a
        // negative int.
        mb = Math.min(Integer.MAX_VALUE, mb);
        minSegmentMb = (int) mb;
    }

    public static void setMaxRetryCount(int value) {
        maxRetryCount = Math.max(1, value);
    }

    /**
     * Milliseconds become whole seconds, rounded up with at least 1: 1500 gives 2, 1000 gives 1,
     * and 0 or a negative number gives 1.
     */
    public static void setConnectTimeoutMs(int value) {
        int seconds = Math.max(1, (int) Math.ceil(value / 1000.0));
        connectTimeoutSeconds = seconds;
    }

    public static void setTaskTimeoutMs(int value) {
        int seconds = Math.max(1, (int) Math.ceil(value / 1000.0));
        taskTimeoutSeconds = seconds;
    }

    /**
     * Called only at the start of a client load, so every key missing from the client file ends up
     * at its default rather than a stale value.
     */
    private static void resetDefaults() {
        dlcRoot = DEFAULT_DLC_ROOT;
        taczRoot = DEFAULT_TACZ_DLC_ROOT;
        resourcepackRoot = DEFAULT_RESOURCEPACK_ROOT;
        datapackRoot = DEFAULT_DATAPACK_ROOT;
        enableAllButtonShown = DEFAULT_ENABLE_ALL_SHOWN;
        configButtonShown = DEFAULT_CONFIG_BUTTON_SHOWN;
        uButtonShown = DEFAULT_U_BUTTON_SHOWN;
        updateManagerOn = DEFAULT_UPDATE_MANAGER_ON;
        selfUpdateAutoCheckOn = DEFAULT_SELF_UPDATE_AUTO_CHECK_ON;
        presetFuncOn = DEFAULT_PRESET_FUNC_ON;
        showOnFirstRun = DEFAULT_SHOW_ON_FIRST_RUN;
        alarmWaitingTime = DEFAULT_ALARM_WAITING_TIME;
        serverSupportClient = DEFAULT_SERVER_SUPPORT;
        serverSupportServer = DEFAULT_SERVER_SUPPORT;
        serverPort = DEFAULT_SERVER_PORT;
        serverPassword = DEFAULT_SERVER_PASSWORD;
        serverRconHost = DEFAULT_RCON_HOST;
        serverRconPort = DEFAULT_RCON_PORT;
        serverRconPassword = DEFAULT_RCON_PASSWORD;
        titleAnchor = DEFAULT_TITLE_ANCHOR;
        titleOffsetX = DEFAULT_TITLE_OFFSET_X;
        titleOffsetY = DEFAULT_TITLE_OFFSET_Y;
        titleUpdateAnchor = DEFAULT_TITLE_UPDATE_ANCHOR;
        titleUpdateOffsetX = DEFAULT_TITLE_UPDATE_OFFSET_X;
        titleUpdateOffsetY = DEFAULT_TITLE_UPDATE_OFFSET_Y;
        noticeDisplayMode = DEFAULT_NOTICE_DISPLAY_MODE;
        noticeButtonAnchor = DEFAULT_NOTICE_BUTTON_ANCHOR;
        noticeButtonOffsetX = DEFAULT_NOTICE_BUTTON_OFFSET_X;
        noticeButtonOffsetY = DEFAULT_NOTICE_BUTTON_OFFSET_Y;
        noticePanelAnchor = DEFAULT_NOTICE_PANEL_ANCHOR;
        noticePanelOffsetX = DEFAULT_NOTICE_PANEL_OFFSET_X;
        noticePanelOffsetY = DEFAULT_NOTICE_PANEL_OFFSET_Y;
        noticePanelWidth = DEFAULT_NOTICE_PANEL_WIDTH;
        noticePanelHeight = DEFAULT_NOTICE_PANEL_HEIGHT;
        modpackUrlClient = DEFAULT_MODPACK_URL;
        updateGithubRepoClient = DEFAULT_UPDATE_GITHUB_REPO_URL;
        modpackUrlServer = DEFAULT_MODPACK_URL;
        updateGithubRepoServer = DEFAULT_UPDATE_GITHUB_REPO_URL;
        maxConcurrentDownloads = DEFAULT_MAX_CONCURRENT_DOWNLOADS;
        maxSegmentsPerFile = DEFAULT_MAX_SEGMENTS_PER_FILE;
        minSegmentMb = DEFAULT_MIN_SEGMENT_MB;
        maxRetryCount = DEFAULT_MAX_RETRY;
        connectTimeoutSeconds = DEFAULT_CONNECT_TIMEOUT_SECONDS;
        taskTimeoutSeconds = DEFAULT_TASK_TIMEOUT_SECONDS;
    }

    /**
     * resolveManagerConfigPath also turns a legacy config.json5 or config.json into config.dc
     * first. When no file exists, the defaults stay in place and ensureClientConfigFile then
     * writes them out.
     */
    private static void loadClientFromDisk() {
        resetDefaults();
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        Path jsonPath = resolveManagerConfigPath(configDir, CONFIG_NAME);
        if (Files.exists(jsonPath)) {
            loadFromJson(jsonPath);
        }
    }

    /**
     * Only server fields are reset. The ui, paths and downloads values read from the server file
     * overwrite shared fields for the keys it contains.
     */
    private static void loadServerFromDisk() {
        resetServerDefaults();
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        Path serverPath = resolveManagerConfigPath(configDir, CONFIG_SERVER_NAME);
        if (Files.exists(serverPath)) {
            loadFromServerJson(serverPath);
        }
    }

    /**
     * Resets just the fields that come from the server section. The shared ui, paths and downloads
     * fields are left alone.
     */
    private static void resetServerDefaults() {
        serverSupportServer = DEFAULT_SERVER_SUPPORT;
        serverPort = DEFAULT_SERVER_PORT;
        serverPassword = DEFAULT_SERVER_PASSWORD;
        serverRconHost = DEFAULT_RCON_HOST;
        serverRconPort = DEFAULT_RCON_PORT;
        serverRconPassword = DEFAULT_RCON_PASSWORD;
        modpackUrlServer = DEFAULT_MODPACK_URL;
        updateGithubRepoServer = DEFAULT_UPDATE_GITHUB_REPO_URL;
    }

    /**
     * The client file holds paths, ui and downloads; no server section is read here. A failed or
     * empty read from DcConfigIO returns null and leaves the defaults untouched.
     */
    private static void loadFromJson(Path jsonPath) {
        JsonObject root = DcConfigIO.read(jsonPath, DcConfigIO.Layout.GENERIC);
        if (root == null) {
            return;
        }
        readSection(root, "paths", buildPathReaders());
        readSection(root, "ui", buildUiReaders());
        readSection(root, "downloads", buildDownloadReaders());
    }

    /**
     * Reads the same four sections that saveServerToDisk and buildServerConfigJson write.
     */
    private static void loadFromServerJson(Path jsonPath) {
        JsonObject root = DcConfigIO.read(jsonPath, DcConfigIO.Layout.GENERIC);
        if (root == null) {
            return;
        }
        readSection(root, "server", buildServerReaders());
        readSection(root, "ui", buildServerUiReaders());
        readSection(root, "paths", buildPathReaders());
        readSection(root, "downloads", buildDownloadReaders());
    }

    /**
     * An existing file is never rewritten during load, so hand edits survive. Running
     * resolveManagerConfigPath again repeats the legacy check, which stops at once because the .dc
     * file exists by then.
     */
    private static void ensureClientConfigFile() {
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        Path jsonPath = resolveManagerConfigPath(configDir, CONFIG_NAME);
        if (Files.exists(jsonPath)) {
            return;
        }
        saveClientToDisk();
    }

    private static void ensureServerConfigFile() {
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        Path serverPath = resolveManagerConfigPath(configDir, CONFIG_SERVER_NAME);
        if (Files.exists(serverPath)) {
            return;
        }
        saveServerToDisk();
    }

    /**
     * If the directory cannot be created, the save quietly does nothing. Any write failure is also
     * swallowed, because writeJson discards the result.
     */
    private static void saveClientToDisk() {
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        Path jsonPath = managerConfigPath(configDir, CONFIG_NAME);
        try {
            Files.createDirectories(configDir);
        } catch (IOException ignored) {
            return;
        }
        JsonObject root = new JsonObject();
        writePaths(root);
        writeUi(root);
        writeDownloads(root);
        writeJson(root, jsonPath);
    }

    /**
     * Same pattern as the client save, with the server section, the reduced ui set, paths and
     * downloads.
     */
    private static void saveServerToDisk() {
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        Path serverPath = managerConfigPath(configDir, CONFIG_SERVER_NAME);
        try {
            Files.createDirectories(configDir);
        } catch (IOException ignored) {
            return;
        }
        JsonObject root = new JsonObject();
        writeServer(root);
        writeServerUi(root);
        writePaths(root);
        writeDownloads(root);
        writeJson(root, serverPath);
    }

    /**
     * The boolean from DcConfigIO.write is dropped, so callers cannot tell whether the file was
     * written.
     */
    private static void writeJson(JsonObject root, Path path) {
        DcConfigIO.write(path, root, DcConfigIO.Layout.GENERIC);
    }

    /**
     * Null or blank input gives null. Otherwise it runs the legacy migration and returns the .dc
     * path whether or not that file exists, so callers check existence themselves.
     */
    private static Path resolveManagerConfigPath(Path configDir, String baseName) {
        if (configDir == null || baseName == null || baseName.isBlank()) {
            return null;
        }
        migrateManagerLegacyJson(configDir, baseName);
        Path path = managerConfigPath(configDir, baseName);
        if (Files.exists(path)) {
            return path;
        }
        return path;
    }

    private static Path managerConfigPath(Path configDir, String baseName) {
        return configDir.resolve(baseName + ".dc");
    }

    // Converts a legacy .json5/.json manager config into .dc when no .dc file exists yet.
    private static void migrateManagerLegacyJson(Path configDir, String baseName) {
        // If a .dc file already exists, it wins and the legacy files are left alone.
        Path dcPath = managerConfigPath(configDir, baseName);
        if (dcPath == null || Files.exists(dcPath)) {
            return;
        }
        Path legacyJson5 = configDir.resolve(baseName + ".json5");
        Path legacyJson = configDir.resolve(baseName + ".json");
        // When both legacy files exist, .json5 is the source.
        Path source = Files.exists(legacyJson5) ? legacyJson5 : (Files.exists(legacyJson) ? legacyJson : null);
        if (source == null) {
            return;
        }
        JsonObject root = DcConfigIO.read(source, DcConfigIO.Layout.GENERIC);
        if (root == null) {
            return;
        }
        // The legacy files are deleted only after the .dc write succeeds, so a failed write keeps
        // the original for the next attempt.
        if (!DcConfigIO.write(dcPath, root, DcConfigIO.Layout.GENERIC)) {
            return;
        }
        // Both legacy names are removed, including a .json that was not the source because a
        // .json5 was present. A failed delete is ignored, and migration does not run again because
        // the .dc file now exists.
        try {
            Files.deleteIfExists(legacyJson5);
            Files.deleteIfExists(legacyJson);
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes the stored strings as typed, comma lists included, not the resolved paths. The
     * setters never store null here.
     */
    private static void writePaths(JsonObject root) {
        JsonObject obj = new JsonObject();
        obj.addProperty("dlcRoot", dlcRoot);
        obj.addProperty("taczRoot", taczRoot);
        obj.addProperty("resourcepackRoot", resourcepackRoot);
        obj.addProperty("datapackRoot", datapackRoot);
        root.add("paths", obj);
    }

    /**
     * These key names must match buildUiReaders exactly, spelling included ("isUButtomShown",
     * "ShowOnFirstRun", "WaitingTime"). Renaming one side only would make the value fall back to
     * its default on the next load.
     */
    private static void writeUi(JsonObject root) {
        JsonObject obj = new JsonObject();
        obj.addProperty("isEnableAllButtonShown", enableAllButtonShown);
        obj.addProperty("isConfigButtonShown", configButtonShown);
        obj.addProperty("isUButtomShown", uButtonShown);
        obj.addProperty("isUpdateManagerOn", updateManagerOn);
        obj.addProperty("isSelfUpdateAutoCheckOn", selfUpdateAutoCheckOn);
        obj.addProperty("isPresetFuncOn", presetFuncOn);
        obj.addProperty("ShowOnFirstRun", showOnFirstRun);
        obj.addProperty("WaitingTime", alarmWaitingTime);
        obj.addProperty("serverSupport", serverSupportClient);
        obj.addProperty("titleAnchor", titleAnchor);
        obj.addProperty("titleOffsetX", titleOffsetX);
        obj.addProperty("titleOffsetY", titleOffsetY);
        obj.addProperty("titleUpdateAnchor", titleUpdateAnchor);
        obj.addProperty("titleUpdateOffsetX", titleUpdateOffsetX);
        obj.addProperty("titleUpdateOffsetY", titleUpdateOffsetY);
        obj.addProperty("noticeDisplayMode", noticeDisplayMode);
        obj.addProperty("noticeButtonAnchor", noticeButtonAnchor);
        obj.addProperty("noticeButtonOffsetX", noticeButtonOffsetX);
        obj.addProperty("noticeButtonOffsetY", noticeButtonOffsetY);
        obj.addProperty("noticePanelAnchor", noticePanelAnchor);
        obj.addProperty("noticePanelOffsetX", noticePanelOffsetX);
        obj.addProperty("noticePanelOffsetY", noticePanelOffsetY);
        obj.addProperty("noticePanelWidth", noticePanelWidth);
        obj.addProperty("noticePanelHeight", noticePanelHeight);
        obj.addProperty("modpackUrl", modpackUrlClient);
        obj.addProperty("updateGithubRepo", updateGithubRepoClient);
        root.add("ui", obj);
    }

    /**
     * The server file carries only these five ui keys, the same set buildServerUiReaders reads
     * back.
     */
    private static void writeServerUi(JsonObject root) {
        JsonObject obj = new JsonObject();
        obj.addProperty("isEnableAllButtonShown", enableAllButtonShown);
        obj.addProperty("isUpdateManagerOn", updateManagerOn);
        obj.addProperty("isSelfUpdateAutoCheckOn", selfUpdateAutoCheckOn);
        obj.addProperty("isPresetFuncOn", presetFuncOn);
        obj.addProperty("WaitingTime", alarmWaitingTime);
        root.add("ui", obj);
    }

    /**
     * Writes the raw seconds and megabytes, not the milliseconds and bytes the getters return,
     * which keeps the values in the units the download readers expect.
     */
    private static void writeDownloads(JsonObject root) {
        JsonObject obj = new JsonObject();
        obj.addProperty("maxConcurrentDownloads", maxConcurrentDownloads);
        obj.addProperty("maxSegmentsPerFile", maxSegmentsPerFile);
        obj.addProperty("minSegmentMB", minSegmentMb);
        obj.addProperty("maxRetryCount", maxRetryCount);
        obj.addProperty("connectTimeoutSeconds", connectTimeoutSeconds);
        obj.addProperty("taskTimeoutSeconds", taskTimeoutSeconds);
        root.add("downloads", obj);
    }

    /**
     * The keys here pair with buildServerReaders.
     */
    private static void writeServer(JsonObject root) {
        JsonObject obj = new JsonObject();
        obj.addProperty("serverSupport", serverSupportServer);
        obj.addProperty("serverPort", serverPort);
        obj.addProperty("serverPassword", serverPassword);
        obj.addProperty("modpackUrl", modpackUrlServer);
        obj.addProperty("updateGithubRepo", updateGithubRepoServer);
        // RCON settings are only written once they differ from the defaults.
        if (!DEFAULT_RCON_HOST.equals(serverRconHost)
            || serverRconPort != DEFAULT_RCON_PORT
            || !DEFAULT_RCON_PASSWORD.equals(serverRconPassword)) {
            obj.addProperty("rconHost", serverRconHost);
            obj.addProperty("rconPort", serverRconPort);
            obj.addProperty("rconPassword", serverRconPassword);
        }
        root.add("server", obj);
    }

    /**
     * The section object and each key are looked up through JsonCaseUtil. Each key found is passed
     * to its consumer, and missing keys leave their fields alone. HashMap order does not matter,
     * because every consumer in a map sets a different field.
     */
    private static void readSection(JsonObject root, String section, Map<String, Consumer<JsonElement>> keyMap) {
        if (root == null || keyMap.isEmpty()) {
            return;
        }
        JsonObject obj = JsonCaseUtil.getObjectIgnoreCase(root, section);
        if (obj == null) {
            return;
        }
        for (Map.Entry<String, Consumer<JsonElement>> entry : keyMap.entrySet()) {
            JsonElement value = JsonCaseUtil.getIgnoreCase(obj, entry.getKey());
            if (value != null) {
                entry.getValue().accept(value);
            }
        }
    }

    /**
     * A string-valued path is stored as is. A number or boolean becomes its text, and an array or
     * object falls back to the default.
     */
    private static Map<String, Consumer<JsonElement>> buildPathReaders() {
        Map<String, Consumer<JsonElement>> map = new HashMap<>();
        map.put("dlcRoot", value -> dlcRoot = asString(value, DEFAULT_DLC_ROOT));
        map.put("taczRoot", value -> taczRoot = asString(value, DEFAULT_TACZ_DLC_ROOT));
        map.put("resourcepackRoot", value -> resourcepackRoot = asString(value, DEFAULT_RESOURCEPACK_ROOT));
        map.put("datapackRoot", value -> datapackRoot = asString(value, DEFAULT_DATAPACK_ROOT));
        return map;
    }

    /**
     * The readers apply the same bounds as the setters. For example, "WaitingTime": 12 stores 0
     * and "noticePanelWidth": -5 stores 0, while anchors are stored as read and checked for blanks
     * by the getters.
     */
    private static Map<String, Consumer<JsonElement>> buildUiReaders() {
        Map<String, Consumer<JsonElement>> map = new HashMap<>();
        map.put("isEnableAllButtonShown", value -> enableAllButtonShown = asBoolean(value, DEFAULT_ENABLE_ALL_SHOWN));
        map.put("isConfigButtonShown", value -> configButtonShown = asBoolean(value, DEFAULT_CONFIG_BUTTON_SHOWN));
        map.put("isUButtomShown", value -> uButtonShown = asBoolean(value, DEFAULT_U_BUTTON_SHOWN));
        map.put("isUpdateManagerOn", value -> updateManagerOn = asBoolean(value, DEFAULT_UPDATE_MANAGER_ON));
        map.put("isSelfUpdateAutoCheckOn", value -> selfUpdateAutoCheckOn = asBoolean(value, DEFAULT_SELF_UPDATE_AUTO_CHECK_ON));
        map.put("isPresetFuncOn", value -> presetFuncOn = asBoolean(value, DEFAULT_PRESET_FUNC_ON));
        map.put("ShowOnFirstRun", value -> showOnFirstRun = asBoolean(value, DEFAULT_SHOW_ON_FIRST_RUN));
        map.put("WaitingTime", value -> alarmWaitingTime = clampInt(asInt(value, DEFAULT_ALARM_WAITING_TIME), 0, 10, DEFAULT_ALARM_WAITING_TIME));
        map.put("serverSupport", value -> serverSupportClient = asBoolean(value, DEFAULT_SERVER_SUPPORT));
        map.put("titleAnchor", value -> titleAnchor = asString(value, DEFAULT_TITLE_ANCHOR));
        map.put("titleOffsetX", value -> titleOffsetX = asInt(value, DEFAULT_TITLE_OFFSET_X));
        map.put("titleOffsetY", value -> titleOffsetY = asInt(value, DEFAULT_TITLE_OFFSET_Y));
        map.put("titleUpdateAnchor", value -> titleUpdateAnchor = asString(value, DEFAULT_TITLE_UPDATE_ANCHOR));
        map.put("titleUpdateOffsetX", value -> titleUpdateOffsetX = asInt(value, DEFAULT_TITLE_UPDATE_OFFSET_X));
        map.put("titleUpdateOffsetY", value -> titleUpdateOffsetY = asInt(value, DEFAULT_TITLE_UPDATE_OFFSET_Y));
        map.put("noticeDisplayMode", value -> noticeDisplayMode = normalizeNoticeDisplayMode(asString(value, DEFAULT_NOTICE_DISPLAY_MODE)));
        map.put("noticeButtonAnchor", value -> noticeButtonAnchor = asString(value, DEFAULT_NOTICE_BUTTON_ANCHOR));
        map.put("noticeButtonOffsetX", value -> noticeButtonOffsetX = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, asInt(value, DEFAULT_NOTICE_BUTTON_OFFSET_X))));
        map.put("noticeButtonOffsetY", value -> noticeButtonOffsetY = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, asInt(value, DEFAULT_NOTICE_BUTTON_OFFSET_Y))));
        map.put("noticePanelAnchor", value -> noticePanelAnchor = asString(value, DEFAULT_NOTICE_PANEL_ANCHOR));
        map.put("noticePanelOffsetX", value -> noticePanelOffsetX = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, asInt(value, DEFAULT_NOTICE_PANEL_OFFSET_X))));
        map.put("noticePanelOffsetY", value -> noticePanelOffsetY = Math.max(-MAX_NOTICE_OFFSET, Math.min(MAX_NOTICE_OFFSET, asInt(value, DEFAULT_NOTICE_PANEL_OFFSET_Y))));
        map.put("noticePanelWidth", value -> noticePanelWidth = Math.max(0, Math.min(MAX_NOTICE_PANEL_SIZE, asInt(value, DEFAULT_NOTICE_PANEL_WIDTH))));
        map.put("noticePanelHeight", value -> noticePanelHeight = Math.max(0, Math.min(MAX_NOTICE_PANEL_SIZE, asInt(value, DEFAULT_NOTICE_PANEL_HEIGHT))));
        map.put("modpackUrl", value -> modpackUrlClient = asString(value, DEFAULT_MODPACK_URL));
        map.put("updateGithubRepo", value -> updateGithubRepoClient = asString(value, DEFAULT_UPDATE_GITHUB_REPO_URL));
        return map;
    }

    /**
     * A port that is not a number falls back to the default through asInt; 70000 is out of range
     * and also stores the default.
     */
    private static Map<String, Consumer<JsonElement>> buildServerReaders() {
        Map<String, Consumer<JsonElement>> map = new HashMap<>();
        map.put("serverSupport", value -> serverSupportServer = asBoolean(value, DEFAULT_SERVER_SUPPORT));
        map.put("serverPort", value -> serverPort = clampInt(asInt(value, DEFAULT_SERVER_PORT), 1, 65535, DEFAULT_SERVER_PORT));
        map.put("serverPassword", value -> serverPassword = asString(value, DEFAULT_SERVER_PASSWORD));
        map.put("modpackUrl", value -> modpackUrlServer = asString(value, DEFAULT_MODPACK_URL));
        map.put("updateGithubRepo", value -> updateGithubRepoServer = asString(value, DEFAULT_UPDATE_GITHUB_REPO_URL));
        map.put("rconHost", value -> serverRconHost = asString(value, DEFAULT_RCON_HOST));
        map.put("rconPort", value -> serverRconPort = clampInt(asInt(value, DEFAULT_RCON_PORT), 1, 65535, DEFAULT_RCON_PORT));
        map.put("rconPassword", value -> serverRconPassword = asString(value, DEFAULT_RCON_PASSWORD));
        return map;
    }

    private static Map<String, Consumer<JsonElement>> buildServerUiReaders() {
        Map<String, Consumer<JsonElement>> map = new HashMap<>();
        map.put("isEnableAllButtonShown", value -> enableAllButtonShown = asBoolean(value, DEFAULT_ENABLE_ALL_SHOWN));
        map.put("isUpdateManagerOn", value -> updateManagerOn = asBoolean(value, DEFAULT_UPDATE_MANAGER_ON));
        map.put("isSelfUpdateAutoCheckOn", value -> selfUpdateAutoCheckOn = asBoolean(value, DEFAULT_SELF_UPDATE_AUTO_CHECK_ON));
        map.put("isPresetFuncOn", value -> presetFuncOn = asBoolean(value, DEFAULT_PRESET_FUNC_ON));
        map.put("WaitingTime", value -> alarmWaitingTime = clampInt(asInt(value, DEFAULT_ALARM_WAITING_TIME), 0, 10, DEFAULT_ALARM_WAITING_TIME));
        return map;
    }

    /**
     * Values below 1 are raised to 1 here, so a file with maxConcurrentDownloads 0 ends up with 1,
     * not the getter's default of 5. A non-numeric value gives the default.
     */
    private static Map<String, Consumer<JsonElement>> buildDownloadReaders() {
        Map<String, Consumer<JsonElement>> map = new HashMap<>();
        map.put("maxConcurrentDownloads", value -> maxConcurrentDownloads = Math.max(1, asInt(value, DEFAULT_MAX_CONCURRENT_DOWNLOADS)));
        map.put("maxSegmentsPerFile", value -> maxSegmentsPerFile = Math.max(1, asInt(value, DEFAULT_MAX_SEGMENTS_PER_FILE)));
        map.put("minSegmentMB", value -> minSegmentMb = Math.max(1, asInt(value, DEFAULT_MIN_SEGMENT_MB)));
        map.put("maxRetryCount", value -> maxRetryCount = Math.max(1, asInt(value, DEFAULT_MAX_RETRY)));
        map.put("connectTimeoutSeconds", value -> connectTimeoutSeconds = Math.max(1, asInt(value, DEFAULT_CONNECT_TIMEOUT_SECONDS)));
        map.put("taskTimeoutSeconds", value -> taskTimeoutSeconds = Math.max(1, asInt(value, DEFAULT_TASK_TIMEOUT_SECONDS)));
        return map;
    }

    /**
     * Treats whitespace-only text like null.
     */
    private static String stringOrDefault(String value, String fallback) {
        return (value == null || value.isBlank()) ? fallback : value;
    }

    /**
     * Gson's getAsInt parses string primitives, so "12" gives 12. Text such as "abc" or true
     * throws and is caught, giving the fallback, and arrays or objects are rejected before
     * parsing.
     */
    private static int asInt(JsonElement element, int fallback) {
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            if (!element.isJsonPrimitive()) return fallback;
            return element.getAsInt();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Gson's getAsBoolean uses Boolean.parseBoolean for non-boolean primitives, so "yes" or 1
     * gives false rather than the fallback; only null, JSON null and non-primitives give the
     * fallback.
     */
    private static boolean asBoolean(JsonElement element, boolean fallback) {
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            if (!element.isJsonPrimitive()) return fallback;
            return element.getAsBoolean();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Any primitive is turned into text, so 5 becomes "5" and true becomes "true"; blank text is
     * kept as it is.
     */
    private static String asString(JsonElement element, String fallback) {
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            if (!element.isJsonPrimitive()) return fallback;
            String value = element.getAsString();
            return value == null ? fallback : value;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Out-of-range input is replaced by the fallback, not bounded: clampInt(0, 1, 65535, 29690)
     * gives 29690.
     */
    private static int clampInt(int value, int min, int max, int fallback) {
        return (value < min || value > max) ? fallback : value;
    }

    /**
     * Spaces and hyphens both become underscores, so "Main-Menu Button" matches
     * "main_menu_button". A value such as "mainmenu" is unknown and gives the default mode.
     */
    private static String normalizeNoticeDisplayMode(String value) {
        if (value == null || value.isBlank()) {
            return DEFAULT_NOTICE_DISPLAY_MODE;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        return switch (normalized) {
            case "manager", "managerbutton", "manager_button", "dlc_manager_button" -> "manager_button";
            case "mainmenubutton", "main_menu_button", "title_button" -> "main_menu_button";
            case "mainmenupanel", "main_menu_panel", "title_panel" -> "main_menu_panel";
            default -> DEFAULT_NOTICE_DISPLAY_MODE;
        };
    }

    /**
     * Resolves one entry against the game directory: "DLC" gives <game>/DLC and "../x" is
     * normalized to the game directory's parent plus x. If neither the value nor the fallback
     * parses, the game directory itself is returned.
     */
    private static Path resolvePath(String value, String fallback) {
        String raw = (value == null || value.isBlank()) ? fallback : value;
        Path path = DlcPaths.parsePathLenient(raw);
        if (path == null) {
            path = DlcPaths.parsePathLenient(fallback);
        }
        if (path == null) {
            return CrossPlatformRuntime.gameDir().toAbsolutePath().normalize();
        }
        if (!path.isAbsolute()) {
            path = CrossPlatformRuntime.gameDir().resolve(path);
        }
        return path.normalize();
    }

    /**
     * Entries are split on commas and trimmed, and empty ones are skipped, so " , " yields only
     * the fallback entry. Duplicates are kept as listed, unlike the tacz resolver, which drops
     * them.
     */
    private static List<Path> resolvePaths(String value, String fallback) {
        String raw = (value == null || value.isBlank()) ? fallback : value;
        String[] parts = raw.split(",");
        List<Path> paths = new ArrayList<>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            paths.add(resolvePath(trimmed, fallback));
        }
        if (paths.isEmpty()) {
            paths.add(resolvePath(fallback, fallback));
        }
        return paths;
    }

    // Relative entries are looked up under every DLC root; if none exists, the first DLC root is used.
    private static List<Path> resolvePathsRelativeToDlc(String value, String fallback) {
        // Blank input uses the fallback "tacz", which still goes through the lookup below.
        String raw = (value == null || value.isBlank()) ? fallback : value;
        String[] parts = raw.split(",");
        LinkedHashSet<Path> paths = new LinkedHashSet<>();
        // DLC roots are resolved fresh on every call, so a change to dlcRoot moves the tacz paths
        // too.
        List<Path> dlcRoots = getDlcRoots();
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            // An entry that cannot be parsed is skipped silently, unlike resolvePath, which falls
            // back to the default.
            Path candidate = DlcPaths.parsePathLenient(trimmed);
            if (candidate == null) {
                continue;
            }
            if (candidate.isAbsolute()) {
                paths.add(candidate.normalize());
                continue;
            }
            boolean added = false;
            // One relative entry can produce several paths. Example: DLC roots /g/DLC and /x with
            // tacz "tacz" return both /g/DLC/tacz and /x/tacz when both exist; when neither
            // exists, only /g/DLC/tacz is returned.
            for (Path dlcRootPath : dlcRoots) {
                Path resolved = dlcRootPath.resolve(trimmed).normalize();
                if (Files.exists(resolved)) {
                    paths.add(resolved);
                    added = true;
                }
            }
            if (!added && !dlcRoots.isEmpty()) {
                paths.add(dlcRoots.get(0).resolve(trimmed).normalize());
            }
        }
        // Reached only when every entry was empty or unparseable. The fallback name is then looked
        // up the same way, so the result is never empty because getDlcRoots never is.
        if (paths.isEmpty()) {
            boolean added = false;
            for (Path dlcRootPath : dlcRoots) {
                Path resolved = dlcRootPath.resolve(fallback).normalize();
                if (Files.exists(resolved)) {
                    paths.add(resolved);
                    added = true;
                }
            }
            if (!added && !dlcRoots.isEmpty()) {
                paths.add(dlcRoots.get(0).resolve(fallback).normalize());
            }
        }
        return new ArrayList<>(paths);
    }

    /**
     * Runs after loading, since the DLC roots it walks come from the dlcRoot value just read.
     */
    private static void migrateKnownConfigsToDc() {
        Path configDir = CrossPlatformRuntime.configDir().resolve(CONFIG_DIR);
        migrateLocalConfigDirToDc(configDir);
        for (Path dlcRootPath : getDlcRoots()) {
            migrateDlcConfigTreeToDc(dlcRootPath);
        }
    }

    /**
     * Walks the whole config subfolder recursively and passes every JSON-like file except the
     * manager files to the generic migration. Those two files are handled by
     * migrateManagerLegacyJson during load. An IOException while opening the walk ends the pass
     * quietly.
     */
    private static void migrateLocalConfigDirToDc(Path configDir) {
        if (configDir == null || !Files.isDirectory(configDir)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(configDir)) {
            stream
                .filter(Files::isRegularFile)
                .filter(path -> path.getFileName() != null)
                .filter(path -> Json5Util.isJsonLikeName(path.getFileName().toString()))
                .filter(path -> !isManagerConfigFile(path))
                .forEach(path -> {
                    // The path returned by migrateLegacy, not the original, is the one whose keys
                    // are normalized, since the file may have been renamed.
                    Path migrated = Json5Util.migrateLegacy(path, GSON);
                    Json5Util.normalizeLegacyKeys(migrated, GSON);
                });
        } catch (IOException ignored) {
        }
    }

    /**
     * Any file whose base name, after the JSON extension is stripped, is "config" or
     * "config-server" in any letter case counts, wherever it sits under the folder.
     */
    private static boolean isManagerConfigFile(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String base = Json5Util.stripJsonExtension(path.getFileName().toString());
        return CONFIG_NAME.equalsIgnoreCase(base) || CONFIG_SERVER_NAME.equalsIgnoreCase(base);
    }

    private static void migrateDlcConfigTreeToDc(Path dlcRootPath) {
        if (dlcRootPath == null || !Files.isDirectory(dlcRootPath)) {
            return;
        }
        // Only these six subfolders of each DLC root are migrated: "info" and "remote" get their
        // own handling, and the others are migrated generically.
        List<String> configDirs = List.of("info", "remote", "required", "preset", "tmp", "update");
        for (String dirName : configDirs) {
            Path target = dlcRootPath.resolve(dirName);
            if ("info".equals(dirName)) {
                migrateInfoConfigsToDc(target);
            } else if ("remote".equals(dirName)) {
                migrateRemoteConfigsToDc(target);
            } else {
                migrateTreeConfigsToDc(target);
            }
        }
    }

    /**
     * Generic pass: each JSON-like file anywhere below the root is migrated and has its keys
     * normalized. A missing folder is skipped.
     */
    private static void migrateTreeConfigsToDc(Path root) {
        if (root == null || !Files.isDirectory(root)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            stream
                .filter(Files::isRegularFile)
                .filter(path -> path.getFileName() != null)
                .filter(path -> Json5Util.isJsonLikeName(path.getFileName().toString()))
                .forEach(path -> {
                    Path migrated = Json5Util.migrateLegacy(path, GSON);
                    Json5Util.normalizeLegacyKeys(migrated, GSON);
                });
        } catch (IOException ignored) {
        }
    }

    /**
     * Inside info, files named version or notice get the generic migration, and every other
     * JSON-like file is treated as a DLC entry and rewritten with filled-in fields.
     */
    private static void migrateInfoConfigsToDc(Path infoRoot) {
        if (infoRoot == null || !Files.isDirectory(infoRoot)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(infoRoot)) {
            stream
                .filter(Files::isRegularFile)
                .filter(path -> path.getFileName() != null)
                .filter(path -> Json5Util.isJsonLikeName(path.getFileName().toString()))
                .forEach(path -> {
                    String baseName = Json5Util.stripJsonExtension(path.getFileName().toString());
                    if ("version".equalsIgnoreCase(baseName) || "notice".equalsIgnoreCase(baseName)) {
                        Path migrated = Json5Util.migrateLegacy(path, GSON);
                        Json5Util.normalizeLegacyKeys(migrated, GSON);
                    } else {
                        migrateInfoEntryConfig(path);
                    }
                });
        } catch (IOException ignored) {
        }
    }

    /**
     * Order matters: the file is migrated first, then read from its migrated path in the
     * structured layout, normalized, completed with defaults and written back to that same path. A
     * failed read leaves the migrated file as it is.
     */
    private static void migrateInfoEntryConfig(Path path) {
        if (path == null || !Files.exists(path) || path.getFileName() == null) {
            return;
        }
        Path migrated = Json5Util.migrateLegacy(path, GSON);
        Json5Util.normalizeLegacyKeys(migrated, GSON);
        JsonObject obj = DcConfigIO.read(migrated, DcConfigIO.Layout.DLC_STRUCTURED);
        if (obj == null) {
            return;
        }
        JsonObject normalizedElement = Json5Util.normalizeLegacyKeys(obj).getAsJsonObject();
        // The file name without its extension is used when the entry has no file_name.
        String fallbackName = Json5Util.stripJsonExtension(migrated.getFileName().toString());
        JsonObject normalized = normalizeInfoEntry(normalizedElement, fallbackName);
        DcConfigIO.write(migrated, normalized, DcConfigIO.Layout.DLC_STRUCTURED);
    }

    /**
     * Copies every key except blank ones and "isShownInList", then fills missing fields. Example:
     * foo.dc holding {"isShownInList": false} becomes file_name "foo", identifier "foo", type
     * "others", isInList false, isHidden false, AllowEnableByAll true, empty dependencies and
     * conflicts, alarm false, DisplayName {"en_us": "foo"} and an empty tip.
     */
    private static JsonObject normalizeInfoEntry(JsonObject input, String fallbackName) {
        JsonObject out = new JsonObject();
        if (input != null) {
            for (Map.Entry<String, JsonElement> entry : input.entrySet()) {
                String key = entry.getKey();
                if (key == null || key.isBlank() || "isShownInList".equalsIgnoreCase(key)) {
                    continue;
                }
                out.add(key, entry.getValue());
            }
        }
        String fileName = JsonCaseUtil.getStringIgnoreCase(out, "file_name");
        if (fileName == null || fileName.isBlank()) {
            fileName = fallbackName == null ? "" : fallbackName;
            // Removing first keeps a blank key in another letter case, such as "File_Name", from
            // being left beside the new one.
            JsonCaseUtil.removeIgnoreCase(out, "file_name");
            out.addProperty("file_name", fileName);
        }

        String identifier = JsonCaseUtil.getStringIgnoreCase(out, "identifier");
        if (identifier == null || identifier.isBlank()) {
            // A missing identifier defaults to the file name chosen above.
            identifier = fileName;
            JsonCaseUtil.removeIgnoreCase(out, "identifier");
            out.addProperty("identifier", identifier == null ? "" : identifier);
        }
        if (!JsonCaseUtil.hasIgnoreCase(out, "type")) {
            out.addProperty("type", "others");
        }
        if (!JsonCaseUtil.hasIgnoreCase(out, "isInList")) {
            // Reads the legacy flag from input, because the copy loop left it out of out.
            boolean legacyShown = JsonCaseUtil.getBooleanIgnoreCase(input, "isShownInList", true);
            out.addProperty("isInList", legacyShown);
        }
        if (!JsonCaseUtil.hasIgnoreCase(out, "isHidden")) {
            out.addProperty("isHidden", false);
        }
        if (!JsonCaseUtil.hasIgnoreCase(out, "AllowEnableByAll")) {
            out.addProperty("AllowEnableByAll", true);
        }
        if (!JsonCaseUtil.hasIgnoreCase(out, "dependencies")) {
            out.addProperty("dependencies", "");
        }
        if (!JsonCaseUtil.hasIgnoreCase(out, "conflicts")) {
            out.addProperty("conflicts", "");
        }
        if (!JsonCaseUtil.hasIgnoreCase(out, "alarm")) {
            out.addProperty("alarm", false);
        }
        normalizeLocalizedField(out, "DisplayName", fileName);
        normalizeLocalizedField(out, "tip", null);
        return out;
    }

    /**
     * Turns a field into an object of language entries. An object keeps primitive values under
     * normalized language keys, plain text becomes {"en_us": text}, and an empty result takes the
     * given default. The key is always replaced, so a missing "tip" becomes an empty object.
     */
    private static void normalizeLocalizedField(JsonObject obj, String key, String defaultEnUs) {
        JsonObject localized = new JsonObject();
        JsonObject fromObject = JsonCaseUtil.getObjectIgnoreCase(obj, key);
        if (fromObject != null) {
            for (Map.Entry<String, JsonElement> entry : fromObject.entrySet()) {
                JsonElement value = entry.getValue();
                if (value == null || !value.isJsonPrimitive()) {
                    continue;
                }
                String lang = JsonCaseUtil.normalizeLangKey(entry.getKey());
                if (lang != null && !lang.isBlank()) {
                    localized.addProperty(lang, value.getAsString());
                }
            }
        } else {
            String single = JsonCaseUtil.getStringIgnoreCase(obj, key);
            if (single != null && !single.isBlank()) {
                localized.addProperty("en_us", single);
            }
        }
        if (localized.entrySet().isEmpty() && defaultEnUs != null && !defaultEnUs.isBlank()) {
            localized.addProperty("en_us", defaultEnUs);
        }
        // Removing first drops any differently cased spelling of the key before the object is
        // added.
        JsonCaseUtil.removeIgnoreCase(obj, key);
        obj.add(key, localized);
    }

    /**
     * Files under remote/redirect get the generic migration and all other JSON-like files get
     * entry handling. Each path is normalized before the prefix test, because redirectRoot is
     * normalized too.
     */
    private static void migrateRemoteConfigsToDc(Path remoteRoot) {
        if (remoteRoot == null || !Files.isDirectory(remoteRoot)) {
            return;
        }
        Path redirectRoot = remoteRoot.resolve("redirect").normalize();
        try (Stream<Path> stream = Files.walk(remoteRoot)) {
            stream
                .filter(Files::isRegularFile)
                .filter(path -> path.getFileName() != null)
                .filter(path -> Json5Util.isJsonLikeName(path.getFileName().toString()))
                .forEach(path -> {
                    Path normalized = path.normalize();
                    if (normalized.startsWith(redirectRoot)) {
                        Path migrated = Json5Util.migrateLegacy(path, GSON);
                        Json5Util.normalizeLegacyKeys(migrated, GSON);
                    } else {
                        migrateRemoteEntryConfig(path);
                    }
                });
        } catch (IOException ignored) {
        }
    }

    /**
     * JSON and JSON5 entries are rewritten as .dc with normalized keys, and the source is deleted
     * only after the write succeeds. An existing .dc entry is read, normalized and written back in
     * place, and any other extension is left untouched.
     */
    private static void migrateRemoteEntryConfig(Path path) {
        if (path == null || !Files.exists(path) || path.getFileName() == null) {
            return;
        }
        String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json") || lower.endsWith(".json5")) {
            JsonObject obj = DcConfigIO.read(path, DcConfigIO.Layout.GENERIC);
            if (obj == null) {
                return;
            }
            JsonObject normalized = Json5Util.normalizeLegacyKeys(obj).getAsJsonObject();
            Path out = Json5Util.toDcPath(path);
            if (DcFormatUtil.write(out, normalized)) {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            }
            return;
        }
        if (!lower.endsWith(".dc")) {
            return;
        }
        JsonObject obj = readRemoteDcObject(path);
        if (obj == null) {
            return;
        }
        JsonObject normalized = Json5Util.normalizeLegacyKeys(obj).getAsJsonObject();
        DcFormatUtil.write(path, normalized);
    }

    // A .dc file may still hold plain JSON; such content is parsed as JSON instead of the .dc format.
    private static JsonObject readRemoteDcObject(Path path) {
        if (path == null || !Files.exists(path)) {
            return null;
        }
        String content;
        try {
            // A read failure, including text that cannot be decoded, makes the file count as
            // unreadable, and it is skipped.
            content = Files.readString(path);
        } catch (IOException ignored) {
            return null;
        }
        // Leading whitespace before the brace is allowed. If the JSON does not parse into an
        // object, null is returned without trying the .dc reader.
        if (content != null && content.stripLeading().startsWith("{")) {
            JsonElement parsed = Json5Util.readElement(path);
            if (parsed != null && parsed.isJsonObject()) {
                return parsed.getAsJsonObject();
            }
            return null;
        }
        return DcFormatUtil.read(path);
    }
}
