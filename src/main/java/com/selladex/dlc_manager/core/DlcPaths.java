/*
 * Resolves the game's standard folders and turns path strings from configuration into absolute,
 * normalized paths under the game directory, repairing strings whose backslashes were read as JSON
 * escapes. Both resolve methods share parsePathLenient, and isAppliedTargetDirectory decides
 * whether a target is treated as a folder.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Files;
import java.nio.file.Path;

public class DlcPaths {
    public static Path gameDir() {
        return CrossPlatformRuntime.gameDir();
    }

    public static Path dlcRoot() {
        return DlcPathConfig.getDlcRoot();
    }

    public static Path modsDir() {
        return gameDir().resolve("mods");
    }

    public static Path resourcePacksDir() {
        return DlcPathConfig.getResourcepackRoot();
    }

    public static Path taczDir() {
        return gameDir().resolve("tacz");
    }

    public static Path datapackStagingDir() {
        return DlcPathConfig.getDatapackRoot();
    }

    /**
     * Relative paths are resolved against the game directory and normalized, so "mods/../config"
     * becomes the game directory's config folder; null, blank or unparseable input gives null.
     */
    public static Path resolveAppliedTarget(String raw) {
        Path path = parsePathLenient(raw);
        if (path == null) return null;
        if (!path.isAbsolute()) {
            path = gameDir().resolve(path);
        }
        return path.normalize();
    }

    public static Path resolveAgainstGameDir(String raw) {
        Path path = parsePathLenient(raw);
        if (path == null) return null;
        if (!path.isAbsolute()) {
            path = gameDir().resolve(path);
        }
        return path.normalize();
    }

    /**
     * Tries the raw string first; only on InvalidPathException does it repair control characters
     * and retry, returning null when the repair changed nothing or left a blank string. A JSON
     * value written as C:\tools arrives as "C:", a tab and "ools"; where the file system rejects
     * the tab, the repair turns it back into C:\tools.
     */
    public static Path parsePathLenient(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return Path.of(raw);
        } catch (java.nio.file.InvalidPathException ignored) {
            String repaired = repairEscapedControlChars(raw);
            if (repaired.equals(raw) || repaired.isBlank()) return null;
            try {
                return Path.of(repaired);
            } catch (java.nio.file.InvalidPathException ignored2) {
                return null;
            }
        }
    }

    // Turns control characters (e.g. from unescaped backslashes in JSON) back into backslash sequences.
    private static String repairEscapedControlChars(String raw) {
        // Eight extra characters of headroom, since each replaced character grows the result by
        // one.
        StringBuilder builder = new StringBuilder(raw.length() + 8);
        boolean changed = false;
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            switch (ch) {
                case '\b' -> {
                    builder.append('\\').append('b');
                    changed = true;
                }
                case '\f' -> {
                    builder.append('\\').append('f');
                    changed = true;
                }
                case '\n' -> {
                    builder.append('\\').append('n');
                    changed = true;
                }
                case '\r' -> {
                    builder.append('\\').append('r');
                    changed = true;
                }
                case '\t' -> {
                    builder.append('\\').append('t');
                    changed = true;
                }
                default -> builder.append(ch);
            }
        }
        // The untouched input itself is returned when nothing was replaced, which parsePathLenient
        // relies on to spot that the repair changed nothing.
        return changed ? builder.toString() : raw;
    }

    /**
     * Checks run in order: a trailing slash or backslash, then a source that is a directory, then
     * a null resolved path (false), then a resolved path that does not exist yet (true); only an
     * existing target is judged by its actual type.
     */
    public static boolean isAppliedTargetDirectory(String raw, Path resolved, Path source) {
        if (raw != null && (raw.endsWith("/") || raw.endsWith("\\"))) {
            return true;
        }
        if (source != null && Files.isDirectory(source)) {
            return true;
        }
        if (resolved == null) {
            return false;
        }
        if (!Files.exists(resolved)) {
            return true;
        }
        return Files.isDirectory(resolved);
    }
}
