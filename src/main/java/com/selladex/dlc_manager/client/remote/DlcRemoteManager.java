package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.client.screen.DlcRemoteDownloadScreen;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * 远程下载提示管理器：只负责提示与跳转下载界面。
 */
public final class DlcRemoteManager {
    private DlcRemoteManager() {
    }

    /**
     * 存在缺失的远程条目时跳转到下载界面，每次会话只提示一次。
     */
    public static boolean tryShowFromManager(Screen parent) {
        // Non-empty at most once per session, and never while the completion marker exists in the
        // first DLC root, so later calls here return false.
        List<DlcRemoteEntry> missing = DlcRemoteRuntime.pollMissingForManagerPrompt();
        if (missing.isEmpty()) {
            return false;
        }
        // The caller's screen is handed to the download screen along with the missing entries.
        Minecraft.getInstance().setScreen(new DlcRemoteDownloadScreen(parent, missing));
        // True only when this call switched the screen.
        return true;
    }

    /**
     * 是否存在缺失的远程条目。
     */
    public static boolean hasMissing() {
        return DlcRemoteRuntime.hasMissing();
    }

    /**
     * @return 当前仍缺失、且尚未下载的远程条目列表
     */
    public static List<DlcRemoteEntry> collectMissing() {
        return DlcRemoteRuntime.collectMissing();
    }

    /**
     * 写入 info 文件，供 DLC 管理器生成条目。
     *
     * @param dlcRoot  第一优先级 DLC 根目录
     * @param entry    远程条目信息
     * @param fileName 实际下载的文件名
     */
    public static void writeInfoFile(Path dlcRoot, DlcRemoteEntry entry, String fileName) {
        DlcRemoteRuntime.writeInfoFile(dlcRoot, entry, fileName);
    }

    /**
     * 把实际下载后的文件名写入条目的 remote 配置。
     *
     * @param entry    远程条目信息
     * @param fileName 实际下载或确认的文件名
     */
    public static void updateFileNameKey(DlcRemoteEntry entry, String fileName) {
        DlcRemoteRuntime.updateFileNameKey(entry, fileName);
    }
}
