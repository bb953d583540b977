/*
 * Decides whether to open the notice screen on top of a given parent screen. Each public entry
 * point asks DlcNoticeRuntime for a config and opens DlcNoticeScreen only when one comes back. The
 * title and manager paths are limited by the configured show frequency and the never-show setting.
 * forceShow bypasses both and is blocked only when notices are disabled.
 */
package com.selladex.dlc_manager.client.notice;

import com.selladex.dlc_manager.client.screen.DlcNoticeScreen;
import com.selladex.dlc_manager.core.DlcNoticeConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * 获取通告相关功能
 */
public class DlcNoticeManager {

    /**
     * 标题界面调用
     * 按展示频率展示
     *
     * @param parent 父屏幕
     * @return 是否正常打开了布告界面
     */
    public static boolean showFromTitle(Screen parent) {
        DlcNoticeConfig config = DlcNoticeRuntime.consumeTitleNoticeConfig();
        // A null config means the notice must not appear here, so false is returned and the
        // current screen is left as it is.
        return config != null && openNotice(parent, config);
    }

    /**
     * DLC管理界面调用
     * 按展示频率展示
     *
     * @param parent 父屏幕
     * @return 是否正常打开了布告界面
     */
    public static boolean tryShowFromManager(Screen parent) {
        DlcNoticeConfig config = DlcNoticeRuntime.consumeManagerNoticeConfig();
        return config != null && openNotice(parent, config);
    }

    /**
     * 强制展示
     *
     * @param parent 父屏幕
     * @return 是否正常打开了布告界面
     */
    public static boolean forceShow(Screen parent) {
        DlcNoticeConfig config = DlcNoticeRuntime.forceNoticeConfig();
        return config != null && openNotice(parent, config);
    }

    /**
     * @return 布告是否开启
     */
    public static boolean isNoticeEnabled() {
        return DlcNoticeRuntime.isNoticeEnabled();
    }

    private static boolean openNotice(Screen parent, DlcNoticeConfig config) {
        // The notice replaces the current screen. The result is always true because setScreen
        // returns nothing that could signal failure.
        Minecraft.getInstance().setScreen(new DlcNoticeScreen(parent, config));
        return true;
    }
}
