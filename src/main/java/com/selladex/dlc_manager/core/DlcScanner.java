/*
 * Builds a catalogue of content found under the configured DLC roots, grouped by DlcType, and
 * marks each entry as enabled when its copy is present in the matching game target. scan() creates
 * one list per type and loads tooltip metadata from the first DLC root. It then walks each
 * distinct existing root with scanRoot, which prunes reserved subfolders, classifies pack
 * directories, jars and zips, and passes each hit to addItem. When the tacz mod is loaded,
 * scanTaczRoots adds the top-level entries of the TaCZ roots. addItem lets tooltip data override
 * the detected type, drops entries that cannot be shown, and computes enabled state through
 * isEnabledInTargets, filling the shared grouped map in place.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DlcScanner {
    /**
     * Every DlcType gets a list up front, possibly empty, so callers and addItem can call get for
     * any type without a null check.
     */
    public Map<DlcType, List<DlcItem>> scan() {
        Map<DlcType, List<DlcItem>> grouped = new EnumMap<>(DlcType.class);
        for (DlcType type : DlcType.values()) {
            grouped.put(type, new ArrayList<>());
        }
        List<Path> roots = DlcPathConfig.getDlcRoots();
        List<Path> taczRoots = DlcPathConfig.getTaczDlcRoots();
        DlcTooltipLoader tooltipLoader = new DlcTooltipLoader();
        // Tooltips and the info directory always come from the first root, and every other root is
        // matched against that same metadata by file name; with no roots the tooltip map is empty
        // and no info directory is pruned.
        Path mainDlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        Path mainInfoDir = mainDlcRoot == null ? null : mainDlcRoot.resolve("info");
        Map<String, DlcTooltipLoader.TooltipData> tooltips = mainDlcRoot == null ? Map.of() : tooltipLoader.loadTooltips(mainDlcRoot);
        // Roots are compared as Path values, so a root listed twice in the configuration is walked
        // once and its items are not added twice.
        Set<Path> seen = new HashSet<>();
        for (Path root : roots) {
            if (Files.exists(root) && !seen.contains(root)) {
                seen.add(root);
                scanRoot(grouped, root, taczRoots, tooltips, tooltipLoader, mainInfoDir);
            }
        }
        // TaCZ roots are pruned from the general walk and listed only here, so when the tacz mod
        // is absent their packs never appear.
        if (CrossPlatformRuntime.isModLoaded("tacz")) {
            scanTaczRoots(grouped, tooltipLoader);
        }
        return grouped;
    }

    private void scanRoot(Map<DlcType, List<DlcItem>> grouped, Path root, List<Path> taczRoots, Map<String, DlcTooltipLoader.TooltipData> tooltips, DlcTooltipLoader tooltipLoader, Path infoDir) {
        Path localInfoDir = root.resolve("info");
        Path localRequiredDir = root.resolve("required");
        Path localRemoteDir = root.resolve("remote");
        Path localPresetDir = root.resolve("preset");
        Path localUpdateDir = root.resolve("update");
        Path localTmpDir = DlcTmpPaths.root(root);
        Path localLegacyTmpDir = DlcTmpPaths.legacyRoot(root);
        // Maps each member path of a multi-file UNKNOWN entry to its primary name so that
        // visitFile reports the group only once.
        Map<String, String> groupedOwners = buildGroupedOwners(tooltips);
        // An I/O failure during the walk ends this root silently; items already added to grouped
        // stay there.
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The root must always be entered; otherwise classifyDirectory could treat the
                    // whole root as one pack and skip everything in it.
                    if (root.equals(dir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    // Reserved folders (info, required, remote, preset, update, tmp, legacy tmp
                    // and TaCZ roots) are pruned with their whole subtree.
                    if (isUnderInfoDir(dir, infoDir) || isUnderInfoDir(dir, localInfoDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderRequiredDir(dir, localRequiredDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderRemoteDir(dir, localRemoteDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderPresetDir(dir, localPresetDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderUpdateDir(dir, localUpdateDir) || isUnderUpdateDir(dir, localTmpDir) || isUnderUpdateDir(dir, localLegacyTmpDir)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    if (isUnderTaczRoot(dir, taczRoots)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    DlcType type = classifyDirectory(dir);
                    if (type != null) {
                        // After a directory is recognised as a pack, its subtree is skipped, so
                        // jars or nested pack folders inside it are not listed separately.
                        addItem(grouped, root, dir, type, tooltips, tooltipLoader, infoDir);
                        return FileVisitResult.SKIP_SUBTREE;
                    } else {
                        return FileVisitResult.CONTINUE;
                    }
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Repeats the directory filters for entries that reach visitFile directly,
                    // such as a reserved path that is itself a file or a link the walk does not
                    // follow.
                    if (isUnderInfoDir(file, infoDir) || isUnderInfoDir(file, localInfoDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderRequiredDir(file, localRequiredDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderRemoteDir(file, localRemoteDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderPresetDir(file, localPresetDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderUpdateDir(file, localUpdateDir) || isUnderUpdateDir(file, localTmpDir) || isUnderUpdateDir(file, localLegacyTmpDir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if (isUnderTaczRoot(file, taczRoots)) {
                        return FileVisitResult.CONTINUE;
                    }
                    String name = file.getFileName().toString();
                    // Backslashes become forward slashes so the key matches the form stored by
                    // buildGroupedOwners. For example, with owners {"pack.cfg"→"pack.cfg",
                    // "extra/a.cfg"→"pack.cfg"}, root/extra/a.cfg has owner "pack.cfg", which
                    // differs from "a.cfg", so it is skipped, while root/pack.cfg passes.
                    String relative = root.relativize(file).toString().replace('\\', '/');
                    String owner = groupedOwners.get(relative);
                    if (owner != null && !owner.equals(name)) {
                        return FileVisitResult.CONTINUE;
                    }
                    // Jars are always MOD, and zips are classified by their contents with UNKNOWN
                    // as the fallback. Any other file is considered only when a tooltip is keyed
                    // by its name. UNKNOWN results still need an applied target in addItem.
                    if (name.endsWith(".jar")) {
                        addItem(grouped, root, file, DlcType.MOD, tooltips, tooltipLoader, infoDir);
                    } else if (name.endsWith(".zip")) {
                        DlcType type = classifyZip(file);
                        addItem(grouped, root, file, type != null ? type : DlcType.UNKNOWN, tooltips, tooltipLoader, infoDir);
                    } else if (tooltips != null && tooltips.containsKey(name)) {
                        addItem(grouped, root, file, DlcType.UNKNOWN, tooltips, tooltipLoader, infoDir);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
        }
    }

    private boolean isUnderTaczRoot(Path path, List<Path> taczRoots) {
        // Path.startsWith compares whole name elements, so a folder named "tacz2" is not treated
        // as lying under "tacz".
        Path normalized = path.normalize();
        for (Path taczRoot : taczRoots) {
            Path root = taczRoot.normalize();
            if (normalized.startsWith(root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Along with the four helpers that follow, a null directory means nothing lies under it;
     * otherwise it is a component-wise prefix test on normalized paths.
     */
    private boolean isUnderInfoDir(Path path, Path infoDir) {
        if (infoDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedInfo = infoDir.normalize();
        return normalized.startsWith(normalizedInfo);
    }

    private boolean isUnderRequiredDir(Path path, Path requiredDir) {
        if (requiredDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedRequired = requiredDir.normalize();
        return normalized.startsWith(normalizedRequired);
    }

    private boolean isUnderUpdateDir(Path path, Path updateDir) {
        if (updateDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedUpdate = updateDir.normalize();
        return normalized.startsWith(normalizedUpdate);
    }

    private boolean isUnderRemoteDir(Path path, Path remoteDir) {
        if (remoteDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedRemote = remoteDir.normalize();
        return normalized.startsWith(normalizedRemote);
    }

    private boolean isUnderPresetDir(Path path, Path presetDir) {
        if (presetDir == null) {
            return false;
        }
        Path normalized = path.normalize();
        Path normalizedPreset = presetDir.normalize();
        return normalized.startsWith(normalizedPreset);
    }

    private void addItem(Map<DlcType, List<DlcItem>> grouped, Path root, Path source, DlcType detectedType, Map<String, DlcTooltipLoader.TooltipData> tooltips, DlcTooltipLoader tooltipLoader, Path infoDir) {
        // The relative path and root id form the item id. For example, type MOD, root id "dlc" and
        // relative "a.jar" give "mod:dlc|a.jar".
        String relative = root.relativize(source).toString().replace('\\', '/');
        String rootId = toGameRelativePath(root).replace('\\', '/');
        String name = source.getFileName().toString();
        // Tooltips are looked up by bare file name, so files with the same name in different roots
        // or subfolders share one tooltip entry.
        DlcTooltipLoader.TooltipData tooltipData = tooltips != null ? tooltips.get(name) : null;
        List<String> fileNames = tooltipData != null ? tooltipData.getFileNames() : List.of();
        // The item's own file name always leads a non-empty file list.
        if (!fileNames.isEmpty() && fileNames.stream().noneMatch(name::equals)) {
            List<String> merged = new ArrayList<>(fileNames);
            merged.add(0, name);
            fileNames = merged;
        }
        DlcType effectiveType = detectedType;
        boolean hadTypeField = false;
        boolean typeValid = false;
        // The tooltip's type replaces the detected one only when it is marked valid and is
        // non-null.
        if (tooltipData != null) {
            hadTypeField = tooltipData.hasTypeField();
            typeValid = tooltipData.isTypeValid();
            if (tooltipData.isTypeValid() && tooltipData.getType() != null) {
                effectiveType = tooltipData.getType();
            }
        }
        // A detected TaCZ pack keeps its type, whatever the tooltip says.
        if (detectedType == DlcType.TACZ_PACK && effectiveType != DlcType.TACZ_PACK) {
            effectiveType = detectedType;
            typeValid = false;
        }
        String id = effectiveType.name().toLowerCase() + ":" + rootId + "|" + relative;
        // A missing or blank identifier falls back to the file name.
        String identifier = tooltipData != null ? tooltipData.getIdentifier() : null;
        if (identifier == null || identifier.isBlank()) {
            identifier = name;
        }
        String appliedTargetRaw = tooltipData != null ? tooltipData.getAppliedTargetRaw() : null;
        boolean configType = tooltipData != null && tooltipData.isConfigType();
        // An UNKNOWN entry is kept only when its tooltip gives an applied target; an unclassified
        // zip without such a tooltip is dropped here.
        if (effectiveType == DlcType.UNKNOWN && (appliedTargetRaw == null || appliedTargetRaw.isBlank())) {
            return;
        }
        boolean enabled = isEnabledInTargets(name, fileNames, effectiveType, appliedTargetRaw, source, configType);
        Map<String, String> tips = tooltipData != null ? tooltipData.getTips() : null;
        // Without a tooltip an item is listed and not hidden. An entry marked not in-list is still
        // kept when it is hidden, and it carries that flag into the item.
        boolean inList = tooltipData == null || tooltipData.isInList();
        boolean hidden = tooltipData != null && tooltipData.isHidden();
        Map<String, String> displayNames = tooltipData != null ? tooltipData.getDisplayName() : null;
        if (displayNames == null || displayNames.isEmpty()) {
            // The default display name is the file name under the "en_us" key.
            displayNames = java.util.Map.of("en_us", name);
        }
        if (!inList && !hidden) {
            return;
        }
        List<String> dependencies = tooltipData != null ? tooltipData.getDependencies() : List.of();
        List<String> conflicts = tooltipData != null ? tooltipData.getConflicts() : List.of();
        boolean alarm = tooltipData != null && tooltipData.isAlarm();
        // With no tooltip, the item defaults to allowing enable-by-all.
        boolean allowEnableByAll = tooltipData == null || tooltipData.AllowEnableByAll();
        List<Path> sources = new ArrayList<>();
        // Only UNKNOWN items with a file list get explicit sources, each resolved against the
        // root. For example, ["pack.cfg", "extra\\a.cfg"] becomes root/pack.cfg and
        // root/extra/a.cfg, with the item's own name first after the merge above.
        if (!fileNames.isEmpty() && effectiveType == DlcType.UNKNOWN) {
            for (String entry : fileNames) {
                if (entry == null || entry.isBlank()) {
                    continue;
                }
                Path resolved = root.resolve(entry.replace('\\', '/'));
                sources.add(resolved);
            }
        }

        DlcItem item = sources.isEmpty()
                ? new DlcItem(id, identifier, name, effectiveType, source, appliedTargetRaw, enabled, tips, displayNames, dependencies, conflicts, allowEnableByAll, hidden, configType, alarm)
                : new DlcItem(id, identifier, name, effectiveType, source, sources, appliedTargetRaw, enabled, tips, displayNames, dependencies, conflicts, allowEnableByAll, hidden, configType, alarm);
        // The list exists because scan() created one for every type before any walk began.
        grouped.get(effectiveType).add(item);
    }

    /**
     * For UNKNOWN, the state is read from the applied target, where configType checks for a backup
     * instead of the file itself. For other types, the file name must exist in every target folder
     * for that type.
     */
    private boolean isEnabledInTargets(String fileName, List<String> fileNames, DlcType type, String appliedTargetRaw, Path source, boolean configType) {
        if (type == DlcType.UNKNOWN) {
            Path target = DlcPaths.resolveAppliedTarget(appliedTargetRaw);
            if (target == null) {
                return false;
            }
            // A directory target expects each listed file beneath it. For example, ["a.cfg",
            // "sub/b.cfg"] needs target/a.cfg and target/sub/b.cfg.
            boolean dirTarget = DlcPaths.isAppliedTargetDirectory(appliedTargetRaw, target, source);
            if (fileNames == null || fileNames.isEmpty()) {
                if (dirTarget) {
                    Path check = target.resolve(fileName);
                    return configType ? DlcConfigDlcSupport.hasBackupForTarget(check) : Files.exists(check);
                }
                return configType ? DlcConfigDlcSupport.hasBackupForTarget(target) : Files.exists(target);
            }
            // A file target can stand for one file only, so a multi-file list against it counts as
            // not enabled.
            if (!dirTarget && fileNames.size() > 1) {
                return false;
            }
            for (String entry : fileNames) {
                if (entry == null || entry.isBlank()) {
                    continue;
                }
                String normalized = entry.replace('\\', '/');
                Path check = dirTarget ? target.resolve(normalized) : target;
                if (configType) {
                    if (!DlcConfigDlcSupport.hasBackupForTarget(check)) {
                        return false;
                    }
                } else if (!Files.exists(check)) {
                    return false;
                }
                // For a file target, the first non-blank entry is checked against the target path
                // itself, so one pass is enough.
                if (!dirTarget) {
                    break;
                }
            }
            return true;
        }
        // Resource and data packs may have several roots, and the pack must be present in all of
        // them. The default branch yields an empty list, which reads as disabled.
        List<Path> targetDirs = switch (type) {
            case MOD -> List.of(DlcPaths.modsDir());
            case RESOURCE_PACK -> DlcPathConfig.getResourcepackRoots();
            case DATA_PACK -> DlcPathConfig.getDatapackRoots();
            case TACZ_PACK -> List.of(DlcPaths.taczDir());
            default -> List.of();
        };
        if (targetDirs.isEmpty()) {
            return false;
        }
        for (Path dir : targetDirs) {
            // Only the plain file name is checked, so a directory pack counts as enabled when a
            // folder of the same name exists there.
            if (!Files.exists(dir.resolve(fileName))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only tooltips whose type is UNKNOWN and that have a non-empty file list form groups. The
     * primary maps to itself, and a name listed by two groups keeps whichever group is processed
     * last.
     */
    private Map<String, String> buildGroupedOwners(Map<String, DlcTooltipLoader.TooltipData> tooltips) {
        Map<String, String> owners = new HashMap<>();
        if (tooltips == null || tooltips.isEmpty()) {
            return owners;
        }
        for (Map.Entry<String, DlcTooltipLoader.TooltipData> entry : tooltips.entrySet()) {
            String primary = entry.getKey();
            if (primary == null || primary.isBlank()) {
                continue;
            }
            DlcTooltipLoader.TooltipData data = entry.getValue();
            if (data == null || data.getType() != DlcType.UNKNOWN) {
                continue;
            }
            List<String> fileNames = data.getFileNames();
            if (fileNames == null || fileNames.isEmpty()) {
                continue;
            }
            owners.put(primary, primary);
            for (String name : fileNames) {
                if (name == null || name.isBlank()) {
                    continue;
                }
                owners.put(name.replace('\\', '/'), primary);
            }
        }
        return owners;
    }

    /**
     * Requires pack.mcmeta plus an assets or data folder. Assets only gives RESOURCE_PACK, data
     * only gives DATA_PACK, and both also give RESOURCE_PACK; anything else returns null, so the
     * walk descends further.
     */
    private DlcType classifyDirectory(Path dir) {
        Path packMeta = dir.resolve("pack.mcmeta");
        boolean hasPack = Files.exists(packMeta);
        boolean hasAssets = Files.exists(dir.resolve("assets"));
        boolean hasData = Files.exists(dir.resolve("data"));
        if (!hasPack || (!hasAssets && !hasData)) {
            return null;
        }
        if (hasAssets && !hasData) {
            return DlcType.RESOURCE_PACK;
        }
        if (hasData && !hasAssets) {
            return DlcType.DATA_PACK;
        }
        return DlcType.RESOURCE_PACK;
    }

    /**
     * Uses the same rule as classifyDirectory, but pack.mcmeta must be a top-level entry. An
     * unreadable archive returns null, which the caller turns into UNKNOWN.
     */
    private DlcType classifyZip(Path zipPath) {
        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            boolean hasPack = zipFile.getEntry("pack.mcmeta") != null;
            boolean hasAssets = hasZipPrefix(zipFile, "assets/");
            boolean hasData = hasZipPrefix(zipFile, "data/");
            if (!hasPack || (!hasAssets && !hasData)) {
                return null;
            }
            if (hasAssets && !hasData) {
                return DlcType.RESOURCE_PACK;
            }
            if (hasData && !hasAssets) {
                return DlcType.DATA_PACK;
            }
            return DlcType.RESOURCE_PACK;
        } catch (IOException ignored) {
            return null;
        }
    }

    private boolean hasZipPrefix(ZipFile zipFile, String prefix) {
        // Scans every entry name until a match is found, so the cost grows with the archive size.
        return zipFile.stream()
                .map(ZipEntry::getName)
                .anyMatch(name -> name.startsWith(prefix));
    }

    /**
     * Reloads tooltips from the first DLC root and lists only the direct children of each TaCZ
     * root. Folders and zips become TACZ_PACK, other files are ignored, and a listing error skips
     * that root.
     */
    private void scanTaczRoots(Map<DlcType, List<DlcItem>> grouped, DlcTooltipLoader tooltipLoader) {
        Path mainDlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        Path mainInfoDir = mainDlcRoot == null ? null : mainDlcRoot.resolve("info");
        Map<String, DlcTooltipLoader.TooltipData> tooltips = mainDlcRoot == null ? Map.of() : tooltipLoader.loadTooltips(mainDlcRoot);
        for (Path root : DlcPathConfig.getTaczDlcRoots()) {
            if (!Files.exists(root) || !Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> stream = Files.list(root)) {
                stream.forEach(path -> {
                    String name = path.getFileName().toString();
                    if (Files.isDirectory(path)) {
                        addItem(grouped, root, path, DlcType.TACZ_PACK, tooltips, tooltipLoader, mainInfoDir);
                    } else if (name.endsWith(".zip")) {
                        addItem(grouped, root, path, DlcType.TACZ_PACK, tooltips, tooltipLoader, mainInfoDir);
                    }
                });
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Tries real paths first so links resolve, then a purely lexical comparison, and finally falls
     * back to the absolute path. For example, game dir /g and root /g/dlc give "dlc"; a root
     * outside the game dir gives its full path.
     */
    private String toGameRelativePath(Path path) {
        if (path == null) {
            return "";
        }
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        try {
            // toRealPath throws when a path does not exist, which drops through to the lexical
            // check.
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
}
