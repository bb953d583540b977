/*
 * Applies a list of DLC items by copying their source files into game folders and recording where
 * they went, and undoes that when an item is switched off. apply compares each item's enabled flag
 * with the state stored in DlcConfig, applyItem copies and returns the paths to record, removeItem
 * deletes or restores them, and the state is saved once at the end. Config-type items record a
 * backup or marker path instead of the target, so disabling can restore the earlier file or delete
 * one that did not exist before. Other overwritten files are copied to a timestamped backup folder
 * that nothing here reads back. IO failures are swallowed, so an item can end up partly applied.
 */
package com.selladex.dlc_manager.core;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class DlcApplier {
    /**
     * Written into a marker file when a config target did not exist before enabling; on restore
     * such a marker means the target is deleted rather than copied back.
     */
    private static final String CONFIG_MISSING_MARKER = "__dlc_config_missing__";

    /**
     * An item that stays enabled is applied again, which refreshes its copies; the restart flag is
     * only raised for items whose enabled flag changed.
     */
    public static ApplyResult apply(List<DlcItem> items, ApplyMode mode) {
        List<String> messages = new ArrayList<>();
        boolean requiresRestart = false;
        boolean attemptedHotReload = false;

        for (DlcItem item : items) {
            DlcConfig.DlcState previous = DlcConfig.getState(item.getId());
            boolean wasEnabled = previous != null && previous.enabled;

            if (item.isEnabled() != wasEnabled) {
                if (requiresRestartOnToggle(item)) {
                    requiresRestart = true;
                }
            }

            if (item.isEnabled()) {
                if (!wasEnabled) {
                    messages.add("Enabled " + item.getName());
                }
                // Passing wasEnabled suppresses new backups on a re-apply, so the backup of the
                // content from before the first enable is not replaced by the DLC's own copy.
                List<Path> statePaths = applyItem(item, wasEnabled);
                // When nothing was copied, for example after an IOException or an unresolvable
                // target, the stored state is left unchanged, so a newly enabled item that failed
                // stays unrecorded.
                if (!statePaths.isEmpty()) {
                    DlcConfig.DlcState state = new DlcConfig.DlcState();
                    state.enabled = true;
                    state.appliedTargets = statePaths.stream()
                        .map(DlcApplier::toGameRelativePath)
                        .toList();
                    DlcConfig.setState(item.getId(), state);
                }
            } else {
                if (wasEnabled) {
                    messages.add("Disabled " + item.getName());
                    removeItem(item, previous);
                }
                // Recorded non-config targets that still exist after removal, such as when a
                // delete failed, keep the item marked enabled with just those paths, so the next
                // apply calls removeItem on them again; config items and items that were never
                // enabled get an empty, disabled state.
                List<String> leftover = wasEnabled && !DlcConfigDlcSupport.isConfigType(item) && previous.appliedTargets != null
                    ? previous.appliedTargets.stream()
                        .filter(p -> p != null && !p.isBlank() && Files.exists(resolveStoredPath(p)))
                        .toList()
                    : List.of();
                DlcConfig.DlcState state = new DlcConfig.DlcState();
                state.enabled = !leftover.isEmpty();
                state.appliedTargets = leftover;
                DlcConfig.setState(item.getId(), state);
            }
        }

        DlcConfig.save();
        return new ApplyResult(messages, requiresRestart, attemptedHotReload);
    }

    /**
     * Mods, TACZ packs and config-type items report that a restart is needed whenever they are
     * toggled.
     */
    private static boolean requiresRestartOnToggle(DlcItem item) {
        return item.getType() == DlcType.MOD
            || item.getType() == DlcType.TACZ_PACK
            || DlcConfigDlcSupport.isConfigType(item);
    }

    /**
     * UNKNOWN items use the item's raw applied target: a directory target receives each source
     * under its own file name, while a file target takes exactly one source. Other types copy the
     * single source path into every root for the type. An IOException ends the work early and
     * returns the paths copied so far.
     */
    private static List<Path> applyItem(DlcItem item, boolean wasEnabled) {
        List<Path> statePaths = new ArrayList<>();
        try {
            if (item.getType() == DlcType.UNKNOWN) {
                Path target = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
                if (target == null) {
                    return statePaths;
                }
                List<Path> sources = item.getSourcePaths();
                if (sources.isEmpty()) {
                    return statePaths;
                }
                // With sources [a.json, b.json] and a file target, the next check returns an empty
                // list and nothing is copied.
                boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), target, sources.get(0));
                if (!dirTarget && sources.size() > 1) {
                    return statePaths;
                }
                // Config items branch off here so their backups go to the support class's backup
                // location and the recorded paths point at those backups.
                if (DlcConfigDlcSupport.isConfigType(item)) {
                    return applyConfigItem(item, sources, target, dirTarget, wasEnabled);
                }
                if (dirTarget) {
                    Files.createDirectories(target);
                    for (Path source : sources) {
                        if (source == null) {
                            continue;
                        }
                        Path resolved = target.resolve(source.getFileName().toString());
                        if (!wasEnabled && Files.exists(resolved)) {
                            backupExisting(resolved);
                        }
                        copyRecursive(source, resolved);
                        statePaths.add(resolved);
                    }
                } else {
                    Path parent = target.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    Path source = sources.get(0);
                    if (!wasEnabled && Files.exists(target)) {
                        backupExisting(target);
                    }
                    copyRecursive(source, target);
                    statePaths.add(target);
                }
                return statePaths;
            }

            // Resource and data packs may have several roots and get one copy per root; a type
            // with no case gives no roots, so nothing is copied.
            List<Path> targetDirs = switch (item.getType()) {
                case MOD -> List.of(DlcPaths.modsDir());
                case RESOURCE_PACK -> DlcPathConfig.getResourcepackRoots();
                case DATA_PACK -> DlcPathConfig.getDatapackRoots();
                case TACZ_PACK -> List.of(DlcPaths.taczDir());
                default -> List.of();
            };
            for (Path targetDir : targetDirs) {
                Files.createDirectories(targetDir);
                Path target = targetDir.resolve(item.getSourcePath().getFileName().toString());
                if (!wasEnabled && Files.exists(target)) {
                    backupExisting(target);
                }
                copyRecursive(item.getSourcePath(), target);
                statePaths.add(target);
            }
        } catch (IOException ignored) {
        }
        return statePaths;
    }

    /**
     * Uses the same layout rules as the UNKNOWN branch, but records the backup or marker path of
     * each target rather than the target. restoreConfigItem later pairs these by index with
     * resolveConfigTargets, so the order of sources must stay stable between apply and removal.
     */
    private static List<Path> applyConfigItem(DlcItem item, List<Path> sources, Path targetRoot, boolean dirTarget, boolean wasEnabled) throws IOException {
        List<Path> statePaths = new ArrayList<>();
        if (dirTarget) {
            Files.createDirectories(targetRoot);
            for (Path source : sources) {
                if (source == null) {
                    continue;
                }
                Path target = targetRoot.resolve(source.getFileName().toString());
                // The backup is taken before the copy; in the other order it would capture the DLC
                // content instead of the earlier file.
                Path statePath = backupConfigTarget(target, !wasEnabled);
                copyRecursive(source, target);
                statePaths.add(statePath);
            }
            return statePaths;
        }
        Path parent = targetRoot.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Path source = sources.get(0);
        Path statePath = backupConfigTarget(targetRoot, !wasEnabled);
        copyRecursive(source, targetRoot);
        statePaths.add(statePath);
        return statePaths;
    }

    /**
     * When shouldCreate is true, it clears any old backup and marker, then copies the current
     * target to the backup path, or writes a marker if the target is absent, and returns the one
     * it made. Otherwise it changes nothing on disk and returns the existing marker if there is
     * one, else the backup path.
     */
    private static Path backupConfigTarget(Path target, boolean shouldCreate) throws IOException {
        Path backupPath = DlcConfigDlcSupport.backupPathForTarget(target);
        Path markerPath = DlcConfigDlcSupport.missingMarkerPath(backupPath);
        if (shouldCreate) {
            deleteRecursiveIfExists(backupPath);
            deleteRecursiveIfExists(markerPath);
            Files.createDirectories(DlcConfigDlcSupport.backupRoot());
            if (Files.exists(target)) {
                copyRecursive(target, backupPath);
                return backupPath;
            }
            Files.writeString(markerPath, CONFIG_MISSING_MARKER);
            return markerPath;
        }
        if (Files.exists(markerPath)) {
            return markerPath;
        }
        return backupPath;
    }

    /**
     * Does nothing without a previous state; non-config items have each recorded path deleted on
     * its own, with failures ignored.
     */
    private static void removeItem(DlcItem item, DlcConfig.DlcState previous) {
        if (previous == null || previous.appliedTargets == null) {
            return;
        }
        if (DlcConfigDlcSupport.isConfigType(item)) {
            restoreConfigItem(item, previous);
            return;
        }
        for (String pathString : previous.appliedTargets) {
            try {
                deleteRecursive(resolveStoredPath(pathString));
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Recomputes the targets from the current item definition and pairs target i with stored path
     * i, using the default backup and marker location when the stored list is shorter or the entry
     * is blank. Afterwards each target is replaced by its backup, or deleted, and both backup and
     * marker are removed.
     */
    private static void restoreConfigItem(DlcItem item, DlcConfig.DlcState previous) {
        List<Path> targets = resolveConfigTargets(item);
        List<String> stored = previous.appliedTargets == null ? List.of() : previous.appliedTargets;
        for (int i = 0; i < targets.size(); i++) {
            Path target = targets.get(i);
            Path fallbackBackup = DlcConfigDlcSupport.backupPathForTarget(target);
            Path fallbackMarker = DlcConfigDlcSupport.missingMarkerPath(fallbackBackup);
            // resolveStoredPath turns a blank entry into an empty path, which the isBlank check
            // below replaces with the default location.
            Path statePath = i < stored.size() ? resolveStoredPath(stored.get(i)) : null;
            if (statePath == null || statePath.toString().isBlank()) {
                statePath = Files.exists(fallbackMarker) ? fallbackMarker : fallbackBackup;
            }
            Path backupPath = statePath;
            Path markerPath = statePath;
            // A recorded path that is an existing file ending in ".missing" is itself the marker,
            // so the backup to look for falls back to the default location.
            if (Files.exists(statePath)
                    && statePath.getFileName() != null
                    && statePath.getFileName().toString().endsWith(".missing")) {
                backupPath = fallbackBackup;
            } else if (statePath.equals(fallbackBackup)) {
                markerPath = fallbackMarker;
            } else {
                markerPath = DlcConfigDlcSupport.missingMarkerPath(statePath);
            }
            try {
                // A marker means the target did not exist before enabling, so deleting it brings
                // back that earlier state.
                if (isMissingMarker(statePath) || isMissingMarker(markerPath)) {
                    deleteRecursiveIfExists(target);
                } else if (Files.exists(backupPath)) {
                    deleteRecursiveIfExists(target);
                    copyRecursive(backupPath, target);
                } else {
                    // With neither marker nor backup there is nothing to restore, and the target
                    // is still deleted.
                    deleteRecursiveIfExists(target);
                }
                deleteRecursiveIfExists(backupPath);
                deleteRecursiveIfExists(markerPath);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Only regular files qualify, so a backed-up directory is never taken for a marker; a file
     * counts if its name ends in ".missing" or its trimmed content equals the marker text.
     */
    private static boolean isMissingMarker(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return false;
        }
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        if (name.endsWith(".missing")) {
            return true;
        }
        try {
            return CONFIG_MISSING_MARKER.equals(Files.readString(path).trim());
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Mirrors the layout checks in applyItem and returns an empty list for a null item, an
     * unresolvable target, no sources, or several sources with a file target.
     */
    private static List<Path> resolveConfigTargets(DlcItem item) {
        List<Path> targets = new ArrayList<>();
        if (item == null) {
            return targets;
        }
        Path targetRoot = DlcPaths.resolveAppliedTarget(item.getAppliedTargetRaw());
        if (targetRoot == null) {
            return targets;
        }
        List<Path> sources = item.getSourcePaths();
        if (sources.isEmpty()) {
            return targets;
        }
        boolean dirTarget = DlcPaths.isAppliedTargetDirectory(item.getAppliedTargetRaw(), targetRoot, sources.get(0));
        if (!dirTarget && sources.size() > 1) {
            return targets;
        }
        if (dirTarget) {
            for (Path source : sources) {
                if (source == null) {
                    continue;
                }
                targets.add(targetRoot.resolve(source.getFileName().toString()));
            }
        } else {
            targets.add(targetRoot);
        }
        return targets;
    }

    /**
     * A directory is copied by walking its tree, recreating each directory under the target and
     * copying files with replace; files already in the target but absent from the source are kept.
     * A single file simply replaces the target.
     */
    private static void copyRecursive(Path source, Path target) throws IOException {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    Path relative = source.relativize(dir);
                    Files.createDirectories(target.resolve(relative));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path relative = source.relativize(file);
                    Files.copy(file, target.resolve(relative), StandardCopyOption.REPLACE_EXISTING);
                    return FileVisitResult.CONTINUE;
                }
            });
        } else {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies the existing target into a backup folder under the first configured DLC root, or else
     * under the game directory, named like "pack.zip.<millis>.bak"; failures are ignored, so
     * applying goes on without a backup.
     */
    private static void backupExisting(Path target) {
        if (target == null || !Files.exists(target)) {
            return;
        }
        Path backupRoot = null;
        if (!DlcPathConfig.getDlcRoots().isEmpty()) {
            backupRoot = DlcTmpPaths.resolve(DlcPathConfig.getDlcRoots().get(0), "backup");
        }
        if (backupRoot == null) {
            backupRoot = DlcTmpPaths.resolve(DlcPaths.gameDir(), "backup");
        }
        try {
            Files.createDirectories(backupRoot);
            String name = target.getFileName().toString() + "." + System.currentTimeMillis() + ".bak";
            Path backupTarget = backupRoot.resolve(name);
            copyRecursive(target, backupTarget);
        } catch (IOException ignored) {
        }
    }

    private static void deleteRecursiveIfExists(Path path) throws IOException {
        if (path == null || !Files.exists(path)) {
            return;
        }
        deleteRecursive(path);
    }

    /**
     * Deletes files as they are visited and each directory after its contents, so directories are
     * empty when removed.
     */
    private static void deleteRecursive(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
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

    /**
     * Returns a path relative to the game directory when possible, otherwise the absolute path,
     * and "" for null. Real paths, with links resolved, are compared first, which throws for paths
     * that do not exist; the lexical comparison then serves as the fallback.
     */
    private static String toGameRelativePath(Path path) {
        if (path == null) {
            return "";
        }
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        try {
            Path gameReal = gameDir.toRealPath();
            Path pathReal = normalized.toRealPath();
            if (pathReal.startsWith(gameReal)) {
                return gameReal.relativize(pathReal).toString();
            }
        } catch (Exception ignored) {
        }
        try {
            if (normalized.startsWith(gameDir)) {
                return gameDir.relativize(normalized).toString();
            }
        } catch (Exception ignored) {
        }
        return normalized.toString();
    }

    /**
     * The inverse of toGameRelativePath: absolute paths are only normalized, relative ones are
     * resolved against the game directory, and blank input gives an empty path.
     */
    private static Path resolveStoredPath(String rawPath) {
        if (rawPath == null || rawPath.isBlank()) {
            return Path.of("");
        }
        Path path = Path.of(rawPath);
        if (path.isAbsolute()) {
            return path.normalize();
        }
        return DlcPaths.gameDir().resolve(path).normalize();
    }

    /**
     * messages holds one line for each item that was toggled, and requiresRestart is true if any
     * toggled item was a mod, a TACZ pack or a config type.
     */
    public static record ApplyResult(List<String> messages, boolean requiresRestart, boolean hotReloaded) {
    }
}
