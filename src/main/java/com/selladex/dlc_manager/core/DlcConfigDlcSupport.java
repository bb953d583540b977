/*
 * Works out where backups of config-type DLC targets live: a config_backup directory under the
 * first DLC root, or under the game directory when no root is set. Each target gets one .bak file,
 * named from a SHA-1 of its absolute normalized path plus its cleaned file name, and a sibling
 * ".missing" marker path. A target counts as backed up when either file exists.
 */
package com.selladex.dlc_manager.core;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

public final class DlcConfigDlcSupport {
    private DlcConfigDlcSupport() {
    }

    /**
     * Both the UNKNOWN type and the item's configType flag are required.
     */
    public static boolean isConfigType(DlcItem item) {
        return item != null && item.getType() == DlcType.UNKNOWN && item.isConfigType();
    }

    public static Path backupRoot() {
        List<Path> roots = DlcPathConfig.getDlcRoots();
        Path base = roots.isEmpty() ? DlcPaths.gameDir() : roots.get(0);
        return DlcTmpPaths.resolve(base, "config_backup");
    }

    /**
     * The digest keeps apart targets that share a file name in different folders; "/g/cfg/a
     * b.toml" gives 40 hex characters, then "_a_b.toml.bak".
     */
    public static Path backupPathForTarget(Path target) {
        Path normalized = target.toAbsolutePath().normalize();
        String digest = sha1(normalized.toString());
        String leaf = normalized.getFileName() == null ? "root" : sanitizeFilePart(normalized.getFileName().toString());
        return backupRoot().resolve(digest + "_" + leaf + ".bak");
    }

    /**
     * "x.bak" gives "x.bak.missing" in the same directory.
     */
    public static Path missingMarkerPath(Path backupPath) {
        return backupPath.resolveSibling(backupPath.getFileName().toString() + ".missing");
    }

    public static boolean hasBackupForTarget(Path target) {
        Path backup = backupPathForTarget(target);
        return Files.exists(backup) || Files.exists(missingMarkerPath(backup));
    }

    private static String sha1(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception ignored) {
            // This fallback yields different file names, so backups named with SHA-1 would not be
            // found through it.
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Every character other than letters, digits, '.', '_' and '-' becomes '_'; an empty result
     * becomes "target".
     */
    private static String sanitizeFilePart(String raw) {
        String cleaned = raw.replaceAll("[^a-zA-Z0-9._-]", "_");
        return cleaned.isBlank() ? "target" : cleaned;
    }
}
