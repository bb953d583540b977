/*
 * Builds the malilib option objects for the path, UI and download settings, each tied to a getter
 * and a setter on DlcPathConfig. Each factory call registers two closures, one that copies the
 * DlcPathConfig value into the option (SYNC) and one that copies the option back (APPLY).
 * syncFromConfig and applyToConfig then touch every option in all three lists, in the order the
 * options were built. Between those calls an option holds its own value, and edits to it reach
 * DlcPathConfig only when applyToConfig runs. Display names and tooltips are looked up as
 * translation keys built from the section and the option name.
 */
package com.selladex.dlc_manager.client.config;

import com.selladex.dlc_manager.core.DlcPathConfig;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.config.options.ConfigInteger;
import fi.dy.masa.malilib.config.options.ConfigString;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * The options of this client's settings screen, bound to DlcPathConfig: syncFromConfig fills them from it,
 * applyToConfig writes them back. The minimum segment is shown in MB and the timeouts in seconds, while
 * DlcPathConfig takes bytes and milliseconds.
 */
public final class DlcPathConfigClient
{
    /**
     * Bytes per megabyte, held as a long so that value * MB in the minSegmentMB setter is computed
     * in long arithmetic and cannot overflow an int.
     */
    private static final long MB = 1024L * 1024L;
    /**
     * Shared bound for every anchor offset option, which accepts -OFFSET through OFFSET.
     */
    private static final int OFFSET = DlcPathConfig.MAX_NOTICE_OFFSET;
    /**
     * SYNC and APPLY must stay above the option lists. Static fields initialize in textual order,
     * and the factories called while the lists are built add to these two lists, so declared lower
     * they would still be null during class initialization.
     */
    private static final List<Runnable> SYNC = new ArrayList<>();
    private static final List<Runnable> APPLY = new ArrayList<>();

    /**
     * Each list is built once at class load with List.of, so the getters hand out the same
     * unmodifiable list on every call.
     */
    private static final List<IConfigBase> PATH_CONFIGS = List.of(
        string("paths", "dlcRoot", DlcPathConfig.DEFAULT_DLC_ROOT, DlcPathConfig::getDlcRootRaw, DlcPathConfig::setDlcRoot),
        string("paths", "taczRoot", DlcPathConfig.DEFAULT_TACZ_DLC_ROOT, DlcPathConfig::getTaczRootRaw, DlcPathConfig::setTaczRoot),
        string("paths", "resourcepackRoot", DlcPathConfig.DEFAULT_RESOURCEPACK_ROOT, DlcPathConfig::getResourcepackRootRaw, DlcPathConfig::setResourcepackRoot),
        string("paths", "datapackRoot", DlcPathConfig.DEFAULT_DATAPACK_ROOT, DlcPathConfig::getDatapackRootRaw, DlcPathConfig::setDatapackRoot)
    );

    /**
     * bool options always use the "ui" section for their translation keys, while string and
     * integer options name their section explicitly. Panel width and height accept 0 through
     * MAX_NOTICE_PANEL_SIZE.
     */
    private static final List<IConfigBase> UI_CONFIGS = List.of(
        bool("isEnableAllButtonShown", DlcPathConfig.DEFAULT_ENABLE_ALL_SHOWN, DlcPathConfig::isEnableAllButtonShown, DlcPathConfig::setEnableAllButtonShown),
        bool("isConfigButtonShown", DlcPathConfig.DEFAULT_CONFIG_BUTTON_SHOWN, DlcPathConfig::isConfigButtonShown, DlcPathConfig::setConfigButtonShown),
        bool("isUButtomShown", DlcPathConfig.DEFAULT_U_BUTTON_SHOWN, DlcPathConfig::isUButtomShown, DlcPathConfig::setUButtomShown),
        bool("isUpdateManagerOn", DlcPathConfig.DEFAULT_UPDATE_MANAGER_ON, DlcPathConfig::isUpdateManagerOn, DlcPathConfig::setUpdateManagerOn),
        bool("isSelfUpdateAutoCheckOn", DlcPathConfig.DEFAULT_SELF_UPDATE_AUTO_CHECK_ON, DlcPathConfig::isSelfUpdateAutoCheckOn, DlcPathConfig::setSelfUpdateAutoCheckOn),
        bool("isPresetFuncOn", DlcPathConfig.DEFAULT_PRESET_FUNC_ON, DlcPathConfig::isPresetFuncOn, DlcPathConfig::setPresetFuncOn),
        bool("ShowOnFirstRun", DlcPathConfig.DEFAULT_SHOW_ON_FIRST_RUN, DlcPathConfig::isShowOnFirstRun, DlcPathConfig::setShowOnFirstRun),
        integer("ui", "WaitingTime", DlcPathConfig.DEFAULT_ALARM_WAITING_TIME, 0, 10, DlcPathConfig::getAlarmWaitingTime, DlcPathConfig::setAlarmWaitingTime),
        bool("serverSupport", DlcPathConfig.DEFAULT_SERVER_SUPPORT, DlcPathConfig::isServerSupportOn, DlcPathConfig::setServerSupportOn),
        string("ui", "titleAnchor", DlcPathConfig.DEFAULT_TITLE_ANCHOR, DlcPathConfig::getTitleAnchor, DlcPathConfig::setTitleAnchor),
        integer("ui", "titleOffsetX", 0, -OFFSET, OFFSET, DlcPathConfig::getTitleOffsetX, DlcPathConfig::setTitleOffsetX),
        integer("ui", "titleOffsetY", 0, -OFFSET, OFFSET, DlcPathConfig::getTitleOffsetY, DlcPathConfig::setTitleOffsetY),
        string("ui", "titleUpdateAnchor", DlcPathConfig.DEFAULT_TITLE_UPDATE_ANCHOR, DlcPathConfig::getTitleUpdateAnchor, DlcPathConfig::setTitleUpdateAnchor),
        integer("ui", "titleUpdateOffsetX", 0, -OFFSET, OFFSET, DlcPathConfig::getTitleUpdateOffsetX, DlcPathConfig::setTitleUpdateOffsetX),
        integer("ui", "titleUpdateOffsetY", 0, -OFFSET, OFFSET, DlcPathConfig::getTitleUpdateOffsetY, DlcPathConfig::setTitleUpdateOffsetY),
        string("ui", "noticeDisplayMode", DlcPathConfig.DEFAULT_NOTICE_DISPLAY_MODE, DlcPathConfig::getNoticeDisplayMode, DlcPathConfig::setNoticeDisplayMode),
        string("ui", "noticeButtonAnchor", DlcPathConfig.DEFAULT_NOTICE_BUTTON_ANCHOR, DlcPathConfig::getNoticeButtonAnchor, DlcPathConfig::setNoticeButtonAnchor),
        integer("ui", "noticeButtonOffsetX", 0, -OFFSET, OFFSET, DlcPathConfig::getNoticeButtonOffsetX, DlcPathConfig::setNoticeButtonOffsetX),
        integer("ui", "noticeButtonOffsetY", 0, -OFFSET, OFFSET, DlcPathConfig::getNoticeButtonOffsetY, DlcPathConfig::setNoticeButtonOffsetY),
        string("ui", "noticePanelAnchor", DlcPathConfig.DEFAULT_NOTICE_PANEL_ANCHOR, DlcPathConfig::getNoticePanelAnchor, DlcPathConfig::setNoticePanelAnchor),
        integer("ui", "noticePanelOffsetX", 0, -OFFSET, OFFSET, DlcPathConfig::getNoticePanelOffsetX, DlcPathConfig::setNoticePanelOffsetX),
        integer("ui", "noticePanelOffsetY", 0, -OFFSET, OFFSET, DlcPathConfig::getNoticePanelOffsetY, DlcPathConfig::setNoticePanelOffsetY),
        integer("ui", "noticePanelWidth", 0, 0, DlcPathConfig.MAX_NOTICE_PANEL_SIZE, DlcPathConfig::getNoticePanelWidth, DlcPathConfig::setNoticePanelWidth),
        integer("ui", "noticePanelHeight", 0, 0, DlcPathConfig.MAX_NOTICE_PANEL_SIZE, DlcPathConfig::getNoticePanelHeight, DlcPathConfig::setNoticePanelHeight),
        string("ui", "modpackUrl", DlcPathConfig.DEFAULT_MODPACK_URL, DlcPathConfig::getModpackUrl, DlcPathConfig::setModpackUrl),
        string("ui", "updateGithubRepo", DlcPathConfig.DEFAULT_UPDATE_GITHUB_REPO_URL, DlcPathConfig::getUpdateGithubRepoUrl, DlcPathConfig::setUpdateGithubRepoUrl)
    );

    /**
     * minSegmentMB and the two timeouts convert units in their lambdas, with integer division on
     * read. 5242880 bytes shows as 5 MB, while 1572864 bytes shows as 1 and becomes 1048576 after
     * a sync and apply; 2500 ms shows as 2 s. The largest timeout, 36000 s, becomes 36000000 ms,
     * which still fits in an int.
     */
    private static final List<IConfigBase> DOWNLOAD_CONFIGS = List.of(
        integer("download", "maxConcurrentDownloads", DlcPathConfig.DEFAULT_MAX_CONCURRENT_DOWNLOADS, 1, 64,
            DlcPathConfig::getMaxConcurrentDownloads, DlcPathConfig::setMaxConcurrentDownloads),
        integer("download", "maxSegmentsPerFile", DlcPathConfig.DEFAULT_MAX_SEGMENTS_PER_FILE, 1, 64,
            DlcPathConfig::getMaxSegmentsPerFile, DlcPathConfig::setMaxSegmentsPerFile),
        integer("download", "minSegmentMB", DlcPathConfig.DEFAULT_MIN_SEGMENT_MB, 1, Integer.MAX_VALUE,
            () -> (int) (DlcPathConfig.getMinSegmentBytes() / MB), value -> DlcPathConfig.setMinSegmentBytes(value * MB)),
        integer("download", "maxRetryCount", DlcPathConfig.DEFAULT_MAX_RETRY, 1, 100,
            DlcPathConfig::getMaxRetryCount, DlcPathConfig::setMaxRetryCount),
        integer("download", "connectTimeoutSeconds", DlcPathConfig.DEFAULT_CONNECT_TIMEOUT_SECONDS, 1, 36000,
            () -> DlcPathConfig.getConnectTimeoutMs() / 1000, value -> DlcPathConfig.setConnectTimeoutMs(value * 1000)),
        integer("download", "taskTimeoutSeconds", DlcPathConfig.DEFAULT_TASK_TIMEOUT_SECONDS, 1, 36000,
            () -> DlcPathConfig.getTaskTimeoutMs() / 1000, value -> DlcPathConfig.setTaskTimeoutMs(value * 1000))
    );

    private DlcPathConfigClient()
    {
    }

    /**
     * Returns the shared list, whose options keep whatever value the last sync or user edit gave
     * them.
     */
    public static List<IConfigBase> getPathConfigs()
    {
        return PATH_CONFIGS;
    }

    public static List<IConfigBase> getUiConfigs()
    {
        return UI_CONFIGS;
    }

    public static List<IConfigBase> getDownloadConfigs()
    {
        return DOWNLOAD_CONFIGS;
    }

    /**
     * Overwrites every option with the current DlcPathConfig value, which discards any edits that
     * were not applied.
     */
    public static void syncFromConfig()
    {
        SYNC.forEach(Runnable::run);
    }

    /**
     * Pushes every option's current value into DlcPathConfig through its setter, in registration
     * order: paths, then UI, then download.
     */
    public static void applyToConfig()
    {
        APPLY.forEach(Runnable::run);
    }

    /**
     * The name and tooltip come from translation keys rather than from the empty comment passed to
     * the constructor.
     */
    private static ConfigString string(String section, String name, String defaultValue, Supplier<String> getter, Consumer<String> setter)
    {
        ConfigString option = new ConfigString(name, defaultValue, "")
        {
            @Override
            public String getConfigGuiDisplayName()
            {
                return displayName(section, name);
            }

            public String getComment()
            {
                return comment(section, name);
            }
        };
        // These two closures capture the option and the accessors and are the only link between
        // this option and DlcPathConfig.
        SYNC.add(() -> option.setValueFromString(getter.get()));
        APPLY.add(() -> setter.accept(option.getStringValue()));
        return option;
    }

    private static ConfigBoolean bool(String name, boolean defaultValue, Supplier<Boolean> getter, Consumer<Boolean> setter)
    {
        // Unlike the string and integer factories, this one also passes the name as the fourth
        // constructor argument and fixes the section to "ui".
        ConfigBoolean option = new ConfigBoolean(name, defaultValue, "", name)
        {
            @Override
            public String getConfigGuiDisplayName()
            {
                return displayName("ui", name);
            }

            public String getComment()
            {
                return comment("ui", name);
            }
        };
        SYNC.add(() -> option.setBooleanValue(getter.get()));
        APPLY.add(() -> setter.accept(option.getBooleanValue()));
        return option;
    }

    private static ConfigInteger integer(String section, String name, int defaultValue, int min, int max, IntSupplier getter, IntConsumer setter)
    {
        // min and max are handed to ConfigInteger as the option's range, for example 1 to 64 for
        // maxConcurrentDownloads.
        ConfigInteger option = new ConfigInteger(name, defaultValue, min, max, "")
        {
            @Override
            public String getConfigGuiDisplayName()
            {
                return displayName(section, name);
            }

            public String getComment()
            {
                return comment(section, name);
            }
        };
        // Works on primitive ints through IntSupplier and IntConsumer, so unit-converting lambdas
        // such as the timeout ones plug in directly.
        SYNC.add(() -> option.setIntegerValue(getter.getAsInt()));
        APPLY.add(() -> setter.accept(option.getIntegerValue()));
        return option;
    }

    /**
     * Key for the GUI label, for example dlc_manager.config.paths.dlcRoot for the dlcRoot option.
     */
    private static String displayName(String section, String name)
    {
        return StringUtils.translate("dlc_manager.config." + section + "." + name);
    }

    /**
     * The tooltip key adds a "comment" segment, for example
     * dlc_manager.config.comment.download.maxRetryCount.
     */
    private static String comment(String section, String name)
    {
        return StringUtils.translate("dlc_manager.config.comment." + section + "." + name);
    }
}
