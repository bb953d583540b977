/*
 * Resolves the per-base temporary folder "tmp" and moves content from the older "update_tmp"
 * folder into it the first time a base is resolved in this process. root() normalizes the base and
 * runs the migration, resolve() builds on root(), and legacyRoot() only computes the old path.
 * Migration runs once per normalized base, guarded by a concurrent set and a lock. Errors are
 * ignored, but the base is still marked as done, so it is not retried.
 */
package com.selladex.dlc_manager.core;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DlcTmpPaths {
    public static final String TMP_DIR = "tmp";
    public static final String LEGACY_TMP_DIR = "update_tmp";

    /**
     * Holds normalized absolute bases; it is read outside the lock as a fast path and checked
     * again inside it.
     */
    private static final Set<Path> MIGRATED_BASES = ConcurrentHashMap.newKeySet();
    private static final Object LOCK = new Object();

    private DlcTmpPaths() {
    }

    public static Path root(Path base) {
        if (base == null) {
            return null;
        }
        Path normalized = base.toAbsolutePath().normalize();
        migrateLegacyIfNeeded(normalized);
        return normalized.resolve(TMP_DIR);
    }

    public static Path legacyRoot(Path base) {
        if (base == null) {
            return null;
        }
        return base.toAbsolutePath().normalize().resolve(LEGACY_TMP_DIR);
    }

    /**
     * Null or blank segments are skipped. For example, resolve(base, "a", "", "b") gives
     * base/tmp/a/b.
     */
    public static Path resolve(Path base, String first, String... more) {
        Path path = root(base);
        if (path == null) {
            return null;
        }
        if (first != null && !first.isBlank()) {
            path = path.resolve(first);
        }
        if (more != null) {
            for (String segment : more) {
                if (segment == null || segment.isBlank()) {
                    continue;
                }
                path = path.resolve(segment);
            }
        }
        return path;
    }

    private static void migrateLegacyIfNeeded(Path base) {
        if (MIGRATED_BASES.contains(base)) {
            return;
        }
        synchronized (LOCK) {
            if (MIGRATED_BASES.contains(base)) {
                return;
            }
            Path legacy = base.resolve(LEGACY_TMP_DIR);
            Path current = base.resolve(TMP_DIR);
            try {
                if (Files.exists(legacy)) {
                    // With no current folder, the whole legacy tree is renamed in one move;
                    // otherwise the two trees are merged.
                    if (!Files.exists(current)) {
                        Files.move(legacy, current);
                    } else {
                        // If the merge throws, the deletion is skipped and the exception is
                        // swallowed below, so the legacy folder may remain.
                        mergeLegacyTree(legacy, current);
                        deleteTree(legacy);
                    }
                }
            } catch (IOException ignored) {
            }
            MIGRATED_BASES.add(base);
        }
    }

    /**
     * Files already present in the current folder win, and their legacy duplicates are deleted, so
     * the legacy tree is left holding only empty directories.
     */
    private static void mergeLegacyTree(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path relative = from.relativize(dir);
                Files.createDirectories(to.resolve(relative));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path relative = from.relativize(file);
                Path target = to.resolve(relative);
                Files.createDirectories(target.getParent());
                if (!Files.exists(target)) {
                    Files.move(file, target);
                } else {
                    Files.deleteIfExists(file);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Files are removed before their directory's post-visit, so each directory is empty when it is
     * deleted.
     */
    private static void deleteTree(Path root) throws IOException {
        if (root == null || !Files.exists(root)) {
            return;
        }
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
