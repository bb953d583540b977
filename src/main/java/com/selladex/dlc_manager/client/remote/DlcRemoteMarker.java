/*
 * Manages an empty marker file named PART in the "remote" subfolder of a DLC root, which records
 * that remote downloading has finished. The methods that take a root report false or do nothing
 * when it is null, and IO errors while creating or deleting the marker are swallowed, so callers
 * get no signal that a write failed.
 */
package com.selladex.dlc_manager.client.remote;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 远程下载模式的标记文件工具。
 * 使用 remote/PART 作为远程下载完成标记。
 */
public final class DlcRemoteMarker {
    public static final String PART_MARKER = "PART";

    private DlcRemoteMarker() {
    }

    /**
     * 检查远程下载完成标记是否存在。
     */
    public static boolean hasPartMarker(Path dlcRoot) {
        if (dlcRoot == null) {
            return false;
        }
        // Only whether the marker exists is checked; its content is never read.
        Path marker = resolveRemoteRoot(dlcRoot).resolve(PART_MARKER);
        return Files.exists(marker);
    }

    /**
     * 标记远程下载已完成。
     */
    public static void writePartMarker(Path dlcRoot) {
        if (dlcRoot == null) {
            return;
        }
        Path remoteRoot = resolveRemoteRoot(dlcRoot);
        try {
            Files.createDirectories(remoteRoot);
            Path marker = remoteRoot.resolve(PART_MARKER);
            // Skips creation when the marker is already present, since Files.createFile throws on
            // an existing file.
            if (!Files.exists(marker)) {
                Files.createFile(marker);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * 清除远程下载完成标记。
     */
    public static void clearPartMarker(Path dlcRoot) {
        if (dlcRoot == null) {
            return;
        }
        Path marker = resolveRemoteRoot(dlcRoot).resolve(PART_MARKER);
        try {
            Files.deleteIfExists(marker);
        } catch (IOException ignored) {
        }
    }

    /**
     * Unlike the other methods this has no null guard, so the root must be non-null; for a root
     * dlcs the marker lives at dlcs/remote/PART.
     */
    public static Path resolveRemoteRoot(Path dlcRoot) {
        return dlcRoot.resolve("remote");
    }
}
