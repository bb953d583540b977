/*
 * Decides from the notice config whether a notice may be shown at each call site. Two static flags
 * live for the running process and record what was already shown. The title path shows only under
 * PER_LAUNCH_GAME, once per process. The manager path handles PER_LAUNCH_MANAGER, PER_GAME_SESSION
 * and ONCE, and ONCE writes neverShow back to disk. Every call reloads the config, so edits apply
 * without a restart.
 */
package com.selladex.dlc_manager.client.notice;

import com.selladex.dlc_manager.core.DlcNoticeConfig;

/**
 * 布告界面展示条件的逻辑实现
 */
public final class DlcNoticeRuntime {

    // 是否已经在标题界面展示过了
    private static boolean shownOnGameLaunch;

    // 是否已经在DLC库界面展示过了
    private static boolean shownOnManagerOpen;

    private DlcNoticeRuntime() {
    }

    /**
     * 获取标题界面可展示的布告
     * 不可展示返回null
     *
     * @return config
     */
    public static DlcNoticeConfig consumeTitleNoticeConfig() {
        DlcNoticeConfig config = DlcNoticeConfig.load();
        if (!config.isNoticeEnabled() || config.isNeverShow()) {
            return null;
        }

        // 非按启动游戏展示 不展示
        if (config.getShowFrequency() != DlcNoticeConfig.ShowFrequency.PER_LAUNCH_GAME) {
            return null;
        }

        // 按启动游戏展示 每次启动游戏展示一次
        if (shownOnGameLaunch) {
            return null;
        }
        // The flag is set before returning, so a second title visit in the same process gets null.
        shownOnGameLaunch = true;
        return config;
    }

    /**
     * 获取DLC库界面可展示的布告
     * 不可展示返回null
     *
     * @return config
     */
    public static DlcNoticeConfig consumeManagerNoticeConfig() {
        DlcNoticeConfig config = DlcNoticeConfig.load();
        // 不展示布告 不展示
        if (!config.isNoticeEnabled() || config.isNeverShow()) {
            return null;
        }

        if (config.getShowFrequency() == DlcNoticeConfig.ShowFrequency.PER_LAUNCH_MANAGER) {
            // 每次打开DLC库时展示
            return config;
        }

        if (config.getShowFrequency() == DlcNoticeConfig.ShowFrequency.PER_GAME_SESSION) {
            // 每次启动游戏展示一次
            if (shownOnManagerOpen) {
                return null;
            }
            shownOnManagerOpen = true;
            return config;
        }

        if (config.getShowFrequency() == DlcNoticeConfig.ShowFrequency.ONCE) {
            // 仅显示一次
            if (config.isNeverShow()) {
                return null;
            }
            // Saving neverShow makes later loads stop at the earlier enabled/never-show check, so
            // a ONCE notice stays shown across restarts.
            config.setNeverShow(true);
            config.save();
            return config;
        }

        return null;
    }

    public static DlcNoticeConfig forceNoticeConfig() {
        DlcNoticeConfig config = DlcNoticeConfig.load();
        // Frequency and neverShow are ignored here; only the enabled switch can block a forced
        // show.
        return config.isNoticeEnabled() ? config : null;
    }

    public static boolean isNoticeEnabled() {
        return DlcNoticeConfig.load().isNoticeEnabled();
    }
}
