/*
 * Runs incremental DLC updates. It finds update zip packages in the DLC root's update folder,
 * links them into chains of version transitions (each state is a base version plus a DLC version),
 * and applies each package's delete, move, add, modify and re-download steps. Before overwriting
 * or removing a path it backs it up into a tmp folder named after the resulting base+dlc pair, and
 * it records created paths in a DlcUpdateMeta. The same meta drives rollbackUpdate, both when
 * applying fails and later through rollbackTo. Installed state is read and saved through
 * DlcUpdateVersion, and skipped update prompts are kept in DlcUpdateSkipStore. Blank versions
 * count as "1.0.0" throughout via safeVersion.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.preset.DlcPresetStateStore;
import com.selladex.dlc_manager.client.preset.DlcPresetStatus;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteLoader;
import com.selladex.dlc_manager.client.remote.DlcRemoteMarker;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredLoader;
import com.selladex.dlc_manager.core.DcConfigIO;
import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.core.DlcTmpPaths;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class DlcUpdateService
{
    /**
     * Its only use in this class is as the Gson handed to Json5Util.migrateLegacy when
     * isNoticePath and resolveMetaPath locate the notice and meta files.
     */
    private static final Gson UPDATE_GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The three platform names versionPlatform can return. Any other or blank manifest value is
     * read as PLATFORM_UNIVERSAL, which isPlatformCompatible accepts on both dedicated servers and
     * clients.
     */
    private static final String PLATFORM_CLIENT = "client";
    private static final String PLATFORM_SERVER = "server";
    private static final String PLATFORM_UNIVERSAL = "universal";

    private DlcUpdateService()
    {
    }

    /**
     * Same as checkForUpdates(false): a stored rollback marker can suppress the offer. When the
     * update manager is off, the installed version is still loaded but the update list is empty,
     * so callers can show the version without offering anything.
     */
    public static UpdateCheckResult checkForUpdates()
    {
        if (!DlcPathConfig.isUpdateManagerOn())
        {
            Path dlcRoot = getDlcRoot();
            return new UpdateCheckResult(DlcUpdateVersion.load(dlcRoot), List.of());
        }
        Path dlcRoot = getDlcRoot();
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        // Packages come back already filtered for this platform and deduplicated per transition.
        // resolveUpdateChain then walks them greedily from the installed state, giving the order
        // in which they must be applied.
        List<DlcUpdatePackage> packages = scanUpdatePackages(dlcRoot);
        List<DlcUpdatePackage> applicable = resolveUpdateChain(version, packages, false);
        return new UpdateCheckResult(version, applicable);
    }

    /**
     * Variant that lets the caller bypass the rollback marker. With ignoreRollback true, packages
     * are offered right after a rollback even when none starts from the pre-rollback state.
     */
    public static UpdateCheckResult checkForUpdates(boolean ignoreRollback)
    {
        if (!DlcPathConfig.isUpdateManagerOn())
        {
            Path dlcRoot = getDlcRoot();
            return new UpdateCheckResult(DlcUpdateVersion.load(dlcRoot), List.of());
        }
        Path dlcRoot = getDlcRoot();
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        List<DlcUpdatePackage> packages = scanUpdatePackages(dlcRoot);
        List<DlcUpdatePackage> applicable = resolveUpdateChain(version, packages, ignoreRollback);
        return new UpdateCheckResult(version, applicable);
    }

    /**
     * Returns the first scanned package that starts from the installed base and the given DLC
     * version and ends at dlcNew. Its target base is not compared. When dlcNew is blank, the
     * target DLC must equal dlcOld, so only a package that changes the base but keeps the DLC can
     * match. Example: installed base 1.0.0, dlcOld "2.0", dlcNew null matches a package 1.0.0+2.0
     * -> 1.1.0+2.0. A null root or an empty update folder yields null.
     */
    public static DlcUpdatePackage findUpdatePackage(String dlcOld, String dlcNew)
    {
        Path dlcRoot = getDlcRoot();
        if (dlcRoot == null)
        {
            return null;
        }
        DlcUpdateVersion current = DlcUpdateVersion.load(dlcRoot);
        List<DlcUpdatePackage> packages = scanUpdatePackages(dlcRoot);
        if (packages.isEmpty())
        {
            return null;
        }
        // Both sides go through safeVersion, so a missing installed base compares as "1.0.0"
        // against manifests whose base is also blank.
        String base = safeVersion(current.getBase());
        String targetOld = safeVersion(dlcOld);
        String targetNew = optionalVersion(dlcNew);
        if (targetNew == null)
        {
            targetNew = targetOld;
        }
        for (DlcUpdatePackage pkg : packages)
        {
            if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null)
            {
                continue;
            }
            DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
            // Packages whose source and target pairs are equal do nothing, so they are never
            // returned as a match.
            if (!hasVersionTransition(info))
            {
                continue;
            }
            if (!base.equals(sourceBaseVersion(info)))
            {
                continue;
            }
            if (targetOld.equals(sourceDlcVersion(info)) && targetNew.equals(targetDlcVersion(info)))
            {
                return pkg;
            }
        }
        return null;
    }

    /**
     * Finds the shortest package path from the installed state to the same base with a new DLC
     * version. The result is empty if the target is unreachable, if the installed state already
     * equals it, or if the rollback marker blocks updates.
     */
    public static List<DlcUpdatePackage> resolveUpdateChainTo(String targetDlcNew, boolean ignoreRollback)
    {
        Path dlcRoot = getDlcRoot();
        if (dlcRoot == null)
        {
            return List.of();
        }
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        List<DlcUpdatePackage> packages = scanUpdatePackages(dlcRoot);
        String currentBase = version == null ? null : version.getBase();
        return resolveUpdateChainTo(version, packages, currentBase, targetDlcNew, ignoreRollback);
    }

    /**
     * Builds a chain whose last package is exactly targetDlcOld -> targetDlcNew on the installed
     * base. If the installed DLC is not targetDlcOld, a shortest prefix leading there is found
     * first. An empty list means no such final package exists or its source cannot be reached.
     */
    public static List<DlcUpdatePackage> resolveUpdateChainTo(String targetDlcOld, String targetDlcNew, boolean ignoreRollback)
    {
        Path dlcRoot = getDlcRoot();
        if (dlcRoot == null)
        {
            return List.of();
        }
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        List<DlcUpdatePackage> packages = scanUpdatePackages(dlcRoot);
        String currentBase = version == null ? null : version.getBase();
        return resolveUpdateChainTo(version, packages, currentBase, targetDlcOld, currentBase, targetDlcNew, ignoreRollback);
    }

    /**
     * Full form: the final package must go from targetBaseOld+targetDlcOld to
     * targetBaseNew+targetDlcNew. A blank new base or new DLC means it stays equal to the old
     * value.
     */
    public static List<DlcUpdatePackage> resolveUpdateChainTo(String targetBaseOld, String targetDlcOld,
                                                              String targetBaseNew, String targetDlcNew,
                                                              boolean ignoreRollback)
    {
        Path dlcRoot = getDlcRoot();
        if (dlcRoot == null)
        {
            return List.of();
        }
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        List<DlcUpdatePackage> packages = scanUpdatePackages(dlcRoot);
        return resolveUpdateChainTo(version, packages, targetBaseOld, targetDlcOld, targetBaseNew, targetDlcNew, ignoreRollback);
    }

    /**
     * Applies the packages in list order. It stops at the first result that is not a success and
     * returns that result unchanged. Packages applied before it stay applied, because nothing here
     * reverts them. The addedRequired and addedRemote flags are ORed over all successful steps so
     * the caller can refresh required and remote lists once.
     */
    public static UpdateApplyResult applyUpdates(List<DlcUpdatePackage> packages, boolean forceMissing)
    {
        if (packages == null || packages.isEmpty())
        {
            return UpdateApplyResult.empty();
        }
        Path dlcRoot = getDlcRoot();
        DlcUpdateVersion current = DlcUpdateVersion.load(dlcRoot);
        boolean addedRequired = false;
        boolean addedRemote = false;
        for (DlcUpdatePackage pkg : packages)
        {
            UpdateApplyResult result = applyUpdate(pkg, current, forceMissing);
            if (!result.success)
            {
                return result;
            }
            addedRequired = addedRequired || result.addedRequired;
            addedRemote = addedRemote || result.addedRemote;
            // The version file is reloaded after each step. applyUpdate has just saved the new
            // pair, and the next package's matchesVersion check needs it. Reusing the old object
            // would fail the next package with "Version mismatch".
            current = DlcUpdateVersion.load(dlcRoot);
        }
        // The stored "skip this prompt" span is cleared only after the whole list succeeded, so a
        // later, different update prompts again.
        clearUpdatePromptSkipMarker();
        return UpdateApplyResult.success("OK", addedRequired, addedRemote);
    }

    /**
     * Applies one package to the game directory. The order is: validate the manifest and installed
     * version, check modify targets, extract to staging, build the meta record, then run the file
     * operations inside a try. On success the meta and the new version file are saved. On any
     * exception the recorded backups and created paths are used to undo the partial change, and
     * the version file is left as it was.
     */
    public static UpdateApplyResult applyUpdate(DlcUpdatePackage pkg,
                                                DlcUpdateVersion current,
                                                boolean forceMissing)
    {
        if (pkg == null || pkg.getManifest() == null)
        {
            return UpdateApplyResult.failed("Missing update manifest");
        }
        DlcUpdateManifest manifest = pkg.getManifest();
        DlcUpdateManifest.VersionInfo info = manifest.getVersion();
        if (info == null)
        {
            return UpdateApplyResult.failed("Missing version info");
        }
        Path dlcRoot = getDlcRoot();
        if (dlcRoot == null)
        {
            return UpdateApplyResult.failed("Missing DLC root");
        }
        // matchesVersion also rejects packages for the other platform and no-op transitions, so a
        // caller-supplied list cannot bypass the scan-time filters.
        if (!matchesVersion(current, info))
        {
            return UpdateApplyResult.failed("Version mismatch");
        }

        // Missing modify targets are found before extraction, so reporting them does not leave a
        // staging folder behind. Callers can show the list and call again with forceMissing true
        // to skip those entries.
        List<String> missingModify = findMissingModifyTargets(manifest, DlcPaths.gameDir());
        if (!missingModify.isEmpty() && !forceMissing)
        {
            return UpdateApplyResult.missing(missingModify);
        }

        Path staging = pkg.extractTo(dlcRoot);
        if (staging == null)
        {
            return UpdateApplyResult.failed("Failed to extract update package");
        }

        // baseOld comes from the installed state rather than from the manifest. matchesVersion has
        // already confirmed that the two are equal after safeVersion.
        DlcUpdateMeta meta = new DlcUpdateMeta();
        meta.setDlcOld(sourceDlcVersion(info));
        meta.setDlcNew(targetDlcVersion(info));
        meta.setBaseOld(safeVersion(current.getBase()));
        // baseNew is recorded only when the manifest changes the base. Otherwise
        // targetBaseVersion(meta) falls back to baseOld when the meta is read.
        String baseNew = optionalVersion(info.getBaseNew());
        if (baseNew != null)
        {
            meta.setBaseNew(baseNew);
        }
        // Epoch milliseconds as text. parseTimestamp reads this back so loadMetaForVersion can
        // prefer the newest of several metas with the same target.
        meta.setTimestamp(Long.toString(System.currentTimeMillis()));
        meta.setHidden(manifest.isHidden());
        meta.setChangelog(manifest.getChangelog());

        // Backups are stored under the resulting state. Example: base 1.0.0 moving the DLC from
        // 1.1 to 1.2 gives the folder key "1.0.0+1.2" via metaPairKey. loadRollbackChain and
        // rollbackTo start from the installed state and look up this same folder.
        String nextBase = baseNew != null ? safeVersion(baseNew) : safeVersion(current.getBase());
        String nextDlc = targetDlcVersion(info);
        Path backupRoot = resolveMetaRootByPair(dlcRoot, nextBase, nextDlc);
        Path metaPath = resolveMetaPath(backupRoot);
        // The context collects restore and created paths in meta and the two "added" flags while
        // the operations below run. rollbackUpdate reads the same lists if something throws.
        UpdateContext context = new UpdateContext(dlcRoot, staging, backupRoot, meta);
        try
        {
            // The operations run in a fixed order and share one context. Deletes and moves clear
            // space before adds write new files, modifies edit what is on disk by then, and remote
            // or required re-downloads run last. backupPath keeps the first backup of a path, so a
            // path touched by several steps is restored to its state before this package.
            applyDeleteOps(manifest.getFileOps(), context);
            applyMoveOps(manifest.getFileOps(), context);
            applyAddOps(manifest.getFileOps(), context);
            applyModifyOps(manifest.getFileOps(), context, forceMissing);
            applyUpdateOps(manifest.getUpdateOps(), context);

            // The meta is written only after every operation finished without throwing. A failed
            // apply therefore leaves no meta for loadRollbackChain to follow.
            meta.save(metaPath);

            DlcUpdateVersion updated = new DlcUpdateVersion();
            updated.setBase(nextBase);
            updated.setDlc(nextDlc);
            // Applying a package clears the rollback marker, so resolveUpdateChain stops gating
            // offers on it.
            updated.setRollbackFrom(null);
            // Stores the source pair as "base+dlc", for example "1.0.0+1.1".
            updated.setChangelogShown(sourceBaseVersion(info) + "+" + sourceDlcVersion(info));
            updated.save(dlcRoot);

            // When remote configs were added, deleted or refreshed, the remote part marker in the
            // DLC root is cleared.
            if (context.addedRemote)
            {
                DlcRemoteMarker.clearPartMarker(dlcRoot);
            }
            refreshPresetRuntimeState();
            pkg.cleanupStaging();
            return UpdateApplyResult.success("OK", context.addedRequired, context.addedRemote);
        }
        catch (Exception ex)
        {
            rollbackUpdate(context);
            pkg.cleanupStaging();
            return UpdateApplyResult.failed("Update failed");
        }
    }

    /**
     * Moves the installed state back to targetVersion, given as "base+dlc" or a bare DLC version.
     * For a bare version only the DLC part has to match. The meta chain is loaded backward from
     * the installed state, and the target must appear as the source of one of its steps before
     * anything is touched. Steps are then undone newest first, each from its own backup folder,
     * until the target is reached. The version file is saved with a rollback marker even when the
     * walk stops early.
     */
    public static UpdateRollbackResult rollbackTo(String targetVersion)
    {
        Path dlcRoot = getDlcRoot();
        if (dlcRoot == null)
        {
            return UpdateRollbackResult.failed("Missing DLC root");
        }
        DlcUpdateVersion current = DlcUpdateVersion.load(dlcRoot);
        if (targetVersion == null || targetVersion.isBlank())
        {
            return UpdateRollbackResult.failed("Missing target version");
        }

        String currentBase = safeVersion(current.getBase());
        String currentDlc = safeVersion(current.getDlc());
        // A bare target such as "1.1" takes the installed base, and explicitBase is false.
        // stateMatchesTarget then ignores the base, so a step that crossed a base change can still
        // count as reaching the target.
        VersionState targetState = parseVersionState(targetVersion, currentBase);
        if (targetState == null)
        {
            return UpdateRollbackResult.failed("Missing target version");
        }
        // Already at the target: success, and no files or version data change.
        if (stateMatchesTarget(currentBase, currentDlc, targetState))
        {
            return UpdateRollbackResult.success(current.getDlc());
        }
        List<DlcUpdateMeta> chain = loadRollbackChain(dlcRoot, currentBase, currentDlc);
        if (chain.isEmpty())
        {
            return UpdateRollbackResult.failed("No rollback data");
        }

        // This pre-check scans the step sources without changing anything, so a target that is not
        // in the history fails before any file is restored.
        boolean targetFound = false;
        for (DlcUpdateMeta meta : chain)
        {
            if (meta == null)
            {
                continue;
            }
            if (stateMatchesTarget(sourceBaseVersion(meta), sourceDlcVersion(meta), targetState))
            {
                targetFound = true;
                break;
            }
        }
        if (!targetFound)
        {
            return UpdateRollbackResult.failed("Target version not found");
        }

        // The pre-rollback pair, for example "1.0.0+1.3". It is saved as rollbackFrom, and
        // resolveUpdateChain offers updates again only once some package starts from that pair
        // (unless the caller ignores the marker).
        String beforeRollback = currentBase + "+" + currentDlc;
        String working = currentDlc;
        String workingBase = currentBase;
        // The chain is linked newest first, so each step's target normally equals the working
        // state. A mismatch skips that step, and a null entry ends the walk. After each undo the
        // working state becomes that step's source.
        for (DlcUpdateMeta meta : chain)
        {
            if (meta == null)
            {
                break;
            }
            String metaTargetDlc = targetDlcVersion(meta);
            String metaTargetBase = targetBaseVersion(meta);
            if (!working.equals(metaTargetDlc))
            {
                continue;
            }
            if (!safeVersion(workingBase).equals(metaTargetBase))
            {
                continue;
            }
            // Same folder applyUpdate used for this step's backups, rebuilt from the step's target
            // pair.
            Path backupRoot = resolveMetaRootByPair(dlcRoot, metaTargetBase, metaTargetDlc);
            // There is no staging folder during rollback. rollbackUpdate only needs the backup
            // root and the meta's restore and created lists.
            UpdateContext context = new UpdateContext(dlcRoot, null, backupRoot, meta);
            rollbackUpdate(context);
            working = sourceDlcVersion(meta);
            workingBase = sourceBaseVersion(meta);
            if (stateMatchesTarget(workingBase, working, targetState))
            {
                break;
            }
        }
        DlcUpdateVersion updated = new DlcUpdateVersion();
        updated.setBase(workingBase);
        updated.setDlc(working);
        updated.setRollbackFrom(beforeRollback);
        updated.save(dlcRoot);
        // The version file is already saved with the reached state. Reporting "Rollback
        // incomplete" tells the caller the loop ran out of matching steps before the target.
        if (!stateMatchesTarget(workingBase, working, targetState))
        {
            return UpdateRollbackResult.failed("Rollback incomplete");
        }
        return UpdateRollbackResult.success(working);
    }

    /**
     * History from the installed state backward, newest step first, as linked by
     * loadRollbackChain.
     */
    public static List<DlcUpdateMeta> listUpdateHistory()
    {
        Path dlcRoot = getDlcRoot();
        if (dlcRoot == null)
        {
            return List.of();
        }
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        return loadRollbackChain(dlcRoot, version.getBase(), version.getDlc());
    }

    /**
     * History starting at an arbitrary state. A bare version takes the installed base. If the
     * chain from that pair is empty, it retries with a null base, which loadRollbackChain turns
     * into "1.0.0".
     */
    public static List<DlcUpdateMeta> listUpdateHistoryFrom(String startVersion)
    {
        Path dlcRoot = getDlcRoot();
        if (dlcRoot == null)
        {
            return List.of();
        }
        if (startVersion == null || startVersion.isBlank())
        {
            return List.of();
        }
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        VersionState start = parseVersionState(startVersion, version.getBase());
        if (start == null)
        {
            return List.of();
        }
        List<DlcUpdateMeta> chain = loadRollbackChain(dlcRoot, start.base, start.dlc);
        if (!chain.isEmpty())
        {
            return chain;
        }
        return loadRollbackChain(dlcRoot, null, start.dlc);
    }

    /**
     * Looks up the meta whose target is the given DLC version. It tries the installed base first.
     * The second call passes a null base, which lets the private lookup accept a legacy dlc-only
     * meta whatever its target base.
     */
    public static DlcUpdateMeta loadMetaForVersion(String dlcVersion)
    {
        Path dlcRoot = getDlcRoot();
        if (dlcRoot == null || dlcVersion == null || dlcVersion.isBlank())
        {
            return null;
        }
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        String base = version == null ? null : version.getBase();
        DlcUpdateMeta meta = loadMetaForVersion(dlcRoot, base, dlcVersion);
        if (meta != null)
        {
            return meta;
        }
        return loadMetaForVersion(dlcRoot, null, dlcVersion);
    }

    /**
     * Same lookup with a caller-chosen base. A null or blank base is read as "1.0.0", except for
     * the legacy-folder check inside the private method.
     */
    public static DlcUpdateMeta loadMetaForVersion(String baseVersion, String dlcVersion)
    {
        Path dlcRoot = getDlcRoot();
        if (dlcRoot == null)
        {
            return null;
        }
        return loadMetaForVersion(dlcRoot, baseVersion, dlcVersion);
    }

    /**
     * Joins the localized changelog of each package, in list order, separated by blank lines. Each
     * block starts with a compact transition line. Example: a package 1.0.0+1.1 -> 1.0.0+1.2 with
     * text " Fixes " gives "1.1 -> 1.2\nFixes". Packages without a version block or with a blank
     * changelog for the language are left out, and no input gives "".
     */
    public static String buildChangelogText(List<DlcUpdatePackage> packages, String lang)
    {
        if (packages == null || packages.isEmpty())
        {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (DlcUpdatePackage pkg : packages)
        {
            if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null)
            {
                continue;
            }
            String text = pkg.getManifest().resolveChangelog(lang);
            if (text == null || text.isBlank())
            {
                continue;
            }
            DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
            if (builder.length() > 0)
            {
                builder.append("\n\n");
            }
            if (info != null)
            {
                builder.append(formatCompactTransition(
                        sourceBaseVersion(info),
                        sourceDlcVersion(info),
                        targetBaseVersion(info),
                        targetDlcVersion(info)
                )).append("\n");
            }
            builder.append(text.trim());
        }
        return builder.toString();
    }

    /**
     * The update folder is "update" under the first configured DLC root, or null when no root is
     * configured.
     */
    public static Path getUpdateDir()
    {
        Path dlcRoot = getDlcRoot();
        return dlcRoot == null ? null : dlcRoot.resolve("update");
    }

    /**
     * Creates the update folder only when the update manager is on. A creation failure is
     * swallowed, so callers cannot rely on the folder existing afterwards.
     */
    public static void ensureUpdateDir()
    {
        if (!DlcPathConfig.isUpdateManagerOn())
        {
            return;
        }
        Path updateDir = getUpdateDir();
        if (updateDir == null)
        {
            return;
        }
        try
        {
            Files.createDirectories(updateDir);
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Checks a zip for immediate use: it must change the version, target this platform, and start
     * exactly from the installed base and DLC pair. This is stricter than importUpdatePackage,
     * which accepts any readable package.
     */
    public static boolean isImportPackageValid(Path zipPath)
    {
        if (zipPath == null)
        {
            return false;
        }
        DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(zipPath);
        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null)
        {
            return false;
        }
        Path dlcRoot = getDlcRoot();
        if (dlcRoot == null)
        {
            return false;
        }
        DlcUpdateVersion current = DlcUpdateVersion.load(dlcRoot);
        DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
        return hasVersionTransition(info)
                && isPlatformCompatible(info)
                && safeVersion(current.getBase()).equals(sourceBaseVersion(info))
                && safeVersion(current.getDlc()).equals(sourceDlcVersion(info));
    }

    /**
     * Copies a readable package into the update folder under its own file name, replacing a file
     * of that name. It then deletes other zips there that describe the same transition and
     * platform, so the newly imported archive is the one scanUpdatePackages keeps. It returns
     * false on a missing file, unreadable manifest, no DLC root or an I/O error.
     */
    public static boolean importUpdatePackage(Path zipPath)
    {
        if (zipPath == null || !Files.exists(zipPath))
        {
            return false;
        }
        DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(zipPath);
        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null)
        {
            return false;
        }
        Path updateDir = getUpdateDir();
        if (updateDir == null)
        {
            return false;
        }
        try
        {
            Files.createDirectories(updateDir);
            Path target = updateDir.resolve(zipPath.getFileName().toString());
            // Normalized comparison, so importing a file that already sits in the update folder
            // does not copy it onto itself.
            if (!target.normalize().equals(zipPath.normalize()))
            {
                Files.copy(zipPath, target, StandardCopyOption.REPLACE_EXISTING);
            }
            // Runs even when no copy happened, so re-importing an existing archive still removes
            // its duplicates.
            removeDuplicatePackages(updateDir, target, pkg.getManifest().getVersion());
            return true;
        }
        catch (IOException ignored)
        {
            return false;
        }
    }

    /**
     * Deletes required/SKIP in the first DLC root whenever at least one required path was added.
     * The paths in the list are not inspected, only its emptiness. A delete failure is ignored.
     */
    public static void removeSkipMarker(List<Path> addedRequiredFiles)
    {
        if (addedRequiredFiles == null || addedRequiredFiles.isEmpty())
        {
            return;
        }
        Path dlcRoot = getDlcRoot();
        if (dlcRoot == null)
        {
            return;
        }
        Path skip = dlcRoot.resolve("required").resolve("SKIP");
        try
        {
            Files.deleteIfExists(skip);
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Records that the user skipped the prompt for the span from the installed state to the final
     * target of the offered chain. The "hot_update" section holds one span, so a new skip replaces
     * the old one. Write failures are swallowed.
     */
    public static void skipPromptForUpdate(UpdateCheckResult result)
    {
        UpdatePromptSpan span = resolveUpdatePromptSpan(result);
        if (span == null)
        {
            return;
        }
        try
        {
            JsonObject obj = new JsonObject();
            obj.addProperty("fromBase", span.fromBase);
            obj.addProperty("fromDlc", span.fromDlc);
            obj.addProperty("toBase", span.toBase);
            obj.addProperty("toDlc", span.toDlc);
            obj.addProperty("skippedAt", Instant.now().toString());
            DlcUpdateSkipStore.writeSection("hot_update", obj);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * True only when the stored span matches the current offer field by field. Missing keys read
     * as "", which safeVersion turns into "1.0.0" on both sides. Example: a skip stored for
     * 1.0.0+1.1 -> 1.0.0+1.3 stops matching once a package to 1.4 extends the chain.
     */
    public static boolean isPromptSkippedForUpdate(UpdateCheckResult result)
    {
        UpdatePromptSpan span = resolveUpdatePromptSpan(result);
        if (span == null)
        {
            return false;
        }
        JsonObject obj = DlcUpdateSkipStore.readSection("hot_update");
        if (obj == null)
        {
            return false;
        }

        String fromBase = safeVersion(readJsonString(obj, "fromBase"));
        String fromDlc = safeVersion(readJsonString(obj, "fromDlc"));
        String toBase = safeVersion(readJsonString(obj, "toBase"));
        String toDlc = safeVersion(readJsonString(obj, "toDlc"));
        return span.fromBase.equals(fromBase)
                && span.fromDlc.equals(fromDlc)
                && span.toBase.equals(toBase)
                && span.toDlc.equals(toDlc);
    }

    /**
     * Builds the from/to span compared by the skip logic. The from side is the installed pair. The
     * to side is the target of the last package in the list that has version data. Null result, no
     * updates or no usable package give null.
     */
    private static UpdatePromptSpan resolveUpdatePromptSpan(UpdateCheckResult result)
    {
        if (result == null || !result.hasUpdates() || result.getCurrent() == null)
        {
            return null;
        }
        List<DlcUpdatePackage> updates = result.getUpdates();
        if (updates == null || updates.isEmpty())
        {
            return null;
        }
        // The last usable package in the chain defines the final target version.
        DlcUpdateManifest.VersionInfo tail = null;
        for (int i = updates.size() - 1; i >= 0; i--)
        {
            DlcUpdatePackage pkg = updates.get(i);
            if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null)
            {
                continue;
            }
            tail = pkg.getManifest().getVersion();
            break;
        }
        if (tail == null)
        {
            return null;
        }
        UpdatePromptSpan span = new UpdatePromptSpan();
        span.fromBase = safeVersion(result.getCurrent().getBase());
        span.fromDlc = safeVersion(result.getCurrent().getDlc());
        span.toBase = targetBaseVersion(tail);
        span.toDlc = targetDlcVersion(tail);
        return span;
    }

    /**
     * Called from applyUpdates after a full success, so a skipped prompt does not hide future
     * updates.
     */
    private static void clearUpdatePromptSkipMarker()
    {
        DlcUpdateSkipStore.removeSection("hot_update");
    }

    /**
     * Scans only the top level of the update folder for files ending in ".zip" in any letter case.
     * It keeps packages that parse and match this platform, then dedupes them per transition.
     * Listing errors are swallowed and whatever was collected is still deduplicated.
     */
    private static List<DlcUpdatePackage> scanUpdatePackages(Path dlcRoot)
    {
        if (dlcRoot == null)
        {
            return List.of();
        }
        Path updateDir = dlcRoot.resolve("update");
        if (!Files.isDirectory(updateDir))
        {
            return List.of();
        }

        List<DlcUpdatePackage> packages = new ArrayList<>();
        try (Stream<Path> stream = Files.list(updateDir))
        {
            stream.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName() != null
                            && path.getFileName().toString().toLowerCase().endsWith(".zip"))
                    .forEach(path ->
                    {
                        DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(path);
                        if (pkg != null && isPackageCompatible(pkg))
                        {
                            packages.add(pkg);
                        }
                    });
        }
        catch (IOException ignored)
        {
        }
        return dedupeUpdatePackages(packages);
    }

    // Keeps one package per platform/version transition, preferring the most recently modified archive.
    private static List<DlcUpdatePackage> dedupeUpdatePackages(List<DlcUpdatePackage> packages)
    {
        // Keys combine platform and the four normalized versions, for example
        // "client|1.0.0|1.0.0|1.1|1.2". The LinkedHashMap keeps the position of the first archive
        // seen for a key. The ">=" means a later-listed archive with an equal modification time
        // replaces an earlier one.
        if (packages == null || packages.isEmpty())
        {
            return List.of();
        }
        Map<String, DlcUpdatePackage> best = new LinkedHashMap<>();
        Map<String, Long> times = new HashMap<>();
        for (DlcUpdatePackage pkg : packages)
        {
            if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null)
            {
                continue;
            }
            DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
            String key = versionPlatform(info)
                    + "|" + sourceBaseVersion(info)
                    + "|" + targetBaseVersion(info)
                    + "|" + sourceDlcVersion(info)
                    + "|" + targetDlcVersion(info);
            // Archives whose time cannot be read count as 0, so any readable timestamp beats them.
            long modified = getLastModifiedMillis(pkg.getArchivePath());
            Long existing = times.get(key);
            if (existing == null || modified >= existing)
            {
                best.put(key, pkg);
                times.put(key, modified);
            }
        }
        return new ArrayList<>(best.values());
    }

    /**
     * Last-modified time in milliseconds, or 0 for a null path or an I/O failure.
     */
    private static long getLastModifiedMillis(Path path)
    {
        if (path == null)
        {
            return 0L;
        }
        try
        {
            return Files.getLastModifiedTime(path).toMillis();
        }
        catch (IOException ignored)
        {
            return 0L;
        }
    }

    /**
     * Walks the update folder recursively, deeper than scanUpdatePackages looks. It deletes every
     * other zip whose manifest has the same transition and platform as versionInfo. Unreadable
     * zips and individual delete failures are skipped.
     */
    private static void removeDuplicatePackages(Path updateDir, Path keepPath, DlcUpdateManifest.VersionInfo versionInfo)
    {
        if (updateDir == null || keepPath == null || versionInfo == null)
        {
            return;
        }
        try (Stream<Path> stream = Files.walk(updateDir))
        {
            stream.filter(path -> path.getFileName() != null
                            && path.getFileName().toString().toLowerCase().endsWith(".zip"))
                    .forEach(path ->
                    {
                        if (path.equals(keepPath))
                        {
                            return;
                        }
                        DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(path);
                        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null)
                        {
                            return;
                        }
                        if (sameVersion(versionInfo, pkg.getManifest().getVersion()))
                        {
                            try
                            {
                                Files.deleteIfExists(path);
                            }
                            catch (IOException ignored)
                            {
                            }
                        }
                    });
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Compares all four normalized versions plus the platform. A client package and a server
     * package for the same transition are therefore not duplicates of each other.
     */
    private static boolean sameVersion(DlcUpdateManifest.VersionInfo left, DlcUpdateManifest.VersionInfo right)
    {
        if (left == null || right == null)
        {
            return false;
        }
        return sourceBaseVersion(left).equals(sourceBaseVersion(right))
                && targetBaseVersion(left).equals(targetBaseVersion(right))
                && sourceDlcVersion(left).equals(sourceDlcVersion(right))
                && targetDlcVersion(left).equals(targetDlcVersion(right))
                && versionPlatform(left).equals(versionPlatform(right));
    }

    /**
     * Returns packages in application order, starting from the installed state. An empty list
     * means no version, no packages, or the rollback gate blocked the offer.
     */
    private static List<DlcUpdatePackage> resolveUpdateChain(DlcUpdateVersion version,
                                                             List<DlcUpdatePackage> packages,
                                                             boolean ignoreRollback)
    {
        if (version == null || packages == null || packages.isEmpty())
        {
            return List.of();
        }
        // After a rollback, updates are offered only if some package starts from the pre-rollback
        // state, meaning something newer than the rolled-back version exists. The chain itself
        // still starts from the installed state.
        if (!ignoreRollback && version.getRollbackFrom() != null && !version.getRollbackFrom().isBlank())
        {
            boolean hasNewer = packages.stream().anyMatch(pkg ->
            {
                // getManifest() is not null-checked here. Packages from scanUpdatePackages already
                // passed isPackageCompatible, which requires a manifest with version data.
                DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
                return info != null && rollbackMarkerMatchesSource(
                        version.getRollbackFrom(),
                        sourceBaseVersion(info),
                        sourceDlcVersion(info)
                );
            });
            if (!hasNewer)
            {
                return List.of();
            }
        }

        List<DlcUpdatePackage> remaining = new ArrayList<>(packages);
        List<DlcUpdatePackage> chain = new ArrayList<>();
        String currentBase = safeVersion(version.getBase());
        String currentDlc = safeVersion(version.getDlc());
        // Greedily follow the lowest target version reachable from the current state.
        while (true)
        {
            List<DlcUpdatePackage> candidates = new ArrayList<>();
            // Candidates are unused packages that start from the current working pair and actually
            // change something.
            for (DlcUpdatePackage pkg : remaining)
            {
                DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
                if (info == null || !hasVersionTransition(info))
                {
                    continue;
                }
                if (!currentBase.equals(sourceBaseVersion(info)) || !currentDlc.equals(sourceDlcVersion(info)))
                {
                    continue;
                }
                candidates.add(pkg);
            }
            if (candidates.isEmpty())
            {
                return chain;
            }
            // Sorts by target base, then target DLC, using compareVersion. Example: from 1.0.0+1.0
            // with packages to 1.0.0+1.2 and 1.0.0+1.1, the step to 1.1 comes first, and the walk
            // then continues from 1.1.
            candidates.sort(Comparator
                    .comparing((DlcUpdatePackage pkg) -> targetBaseVersion(pkg.getManifest().getVersion()), DlcUpdateService::compareVersion)
                    .thenComparing(pkg -> targetDlcVersion(pkg.getManifest().getVersion()), DlcUpdateService::compareVersion));
            DlcUpdatePackage chosen = candidates.get(0);
            chain.add(chosen);
            // Removing the chosen package makes the loop end: each pass uses up one package, so a
            // cycle of transitions cannot repeat forever.
            remaining.remove(chosen);
            DlcUpdateManifest.VersionInfo info = chosen.getManifest().getVersion();
            currentBase = targetBaseVersion(info);
            currentDlc = targetDlcVersion(info);
        }
    }

    /**
     * Finds the path with the fewest packages from the installed state to targetBase+targetDlc. It
     * returns empty when the input is missing, the state is already the target, the rollback gate
     * blocks, or the target cannot be reached.
     */
    private static List<DlcUpdatePackage> resolveUpdateChainTo(DlcUpdateVersion version,
                                                               List<DlcUpdatePackage> packages,
                                                               String targetBase,
                                                               String targetDlc,
                                                               boolean ignoreRollback)
    {
        if (version == null || packages == null || packages.isEmpty())
        {
            return List.of();
        }
        String targetBaseVersion = safeVersion(targetBase);
        String targetDlcVersion = safeVersion(targetDlc);
        if (targetBaseVersion.isEmpty() || targetDlcVersion.isEmpty())
        {
            return List.of();
        }

        String startBase = safeVersion(version.getBase());
        String startDlc = safeVersion(version.getDlc());
        // Being at the target already gives an empty list, the same result as "unreachable".
        if (startBase.equals(targetBaseVersion) && startDlc.equals(targetDlcVersion))
        {
            return List.of();
        }
        if (!ignoreRollback && version.getRollbackFrom() != null && !version.getRollbackFrom().isBlank())
        {
            boolean hasNewer = packages.stream().anyMatch(pkg ->
            {
                DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
                return info != null && rollbackMarkerMatchesSource(
                        version.getRollbackFrom(),
                        sourceBaseVersion(info),
                        sourceDlcVersion(info)
                );
            });
            if (!hasNewer)
            {
                return List.of();
            }
        }

        List<DlcUpdatePackage> filtered = new ArrayList<>();
        for (DlcUpdatePackage pkg : packages)
        {
            if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null)
            {
                continue;
            }
            DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
            if (hasVersionTransition(info))
            {
                filtered.add(pkg);
            }
        }
        if (filtered.isEmpty())
        {
            return List.of();
        }

        // Index of packages by source state, so expanding a node is one map lookup. Packages in
        // each list keep scan order, which decides between paths of equal length.
        Map<String, List<DlcUpdatePackage>> byOld = new HashMap<>();
        for (DlcUpdatePackage pkg : filtered)
        {
            DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
            String oldState = stateKey(sourceBaseVersion(info), sourceDlcVersion(info));
            byOld.computeIfAbsent(oldState, k -> new ArrayList<>()).add(pkg);
        }

        // Breadth-first search over version states for the shortest package path.
        ArrayDeque<PathNode> queue = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        queue.add(new PathNode(startBase, startDlc, new ArrayList<>()));
        // States are marked visited when enqueued. Each state is expanded at most once, and the
        // first path that reaches it is a shortest one.
        visited.add(stateKey(startBase, startDlc));

        while (!queue.isEmpty())
        {
            PathNode node = queue.poll();
            if (node.base.equals(targetBaseVersion) && node.dlc.equals(targetDlcVersion))
            {
                return node.path;
            }
            List<DlcUpdatePackage> nextPkgs = byOld.get(stateKey(node.base, node.dlc));
            if (nextPkgs == null || nextPkgs.isEmpty())
            {
                continue;
            }
            for (DlcUpdatePackage pkg : nextPkgs)
            {
                DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
                String nextBase = targetBaseVersion(info);
                String nextDlc = targetDlcVersion(info);
                String nextState = stateKey(nextBase, nextDlc);
                if (visited.contains(nextState))
                {
                    continue;
                }
                // Each node gets its own copy of the path, so sibling branches do not append to a
                // shared list.
                List<DlcUpdatePackage> nextPath = new ArrayList<>(node.path);
                nextPath.add(pkg);
                visited.add(nextState);
                queue.add(new PathNode(nextBase, nextDlc, nextPath));
            }
        }
        return List.of();
    }

    /**
     * Finds the package exactly matching the requested old-to-new transition. If the installed
     * state is its source, that package alone is returned. Otherwise a shortest prefix leading to
     * its source is computed and the package is appended. An unreachable source gives an empty
     * list, so a partial chain is never returned.
     */
    private static List<DlcUpdatePackage> resolveUpdateChainTo(DlcUpdateVersion version,
                                                               List<DlcUpdatePackage> packages,
                                                               String targetBaseOld,
                                                               String targetDlcOld,
                                                               String targetBaseNew,
                                                               String targetDlcNew,
                                                               boolean ignoreRollback)
    {
        if (version == null || packages == null || packages.isEmpty())
        {
            return List.of();
        }
        String oldBase = safeVersion(targetBaseOld);
        String targetOld = safeVersion(targetDlcOld);
        // A blank new base means the base stays oldBase, and a blank new DLC means it stays
        // targetOld. With both blank the transition would be a no-op, which hasVersionTransition
        // filters out.
        String newBase = optionalVersion(targetBaseNew);
        if (newBase == null)
        {
            newBase = oldBase;
        }
        else
        {
            newBase = safeVersion(newBase);
        }
        String targetNew = optionalVersion(targetDlcNew);
        if (targetNew == null)
        {
            targetNew = targetOld;
        }
        else
        {
            targetNew = safeVersion(targetNew);
        }
        if (oldBase.isEmpty() || targetOld.isEmpty())
        {
            return List.of();
        }

        DlcUpdatePackage targetPkg = null;
        for (DlcUpdatePackage pkg : packages)
        {
            if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null)
            {
                continue;
            }
            DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
            if (!hasVersionTransition(info))
            {
                continue;
            }
            if (!oldBase.equals(sourceBaseVersion(info)))
            {
                continue;
            }
            if (targetOld.equals(sourceDlcVersion(info))
                    && newBase.equals(targetBaseVersion(info))
                    && targetNew.equals(targetDlcVersion(info)))
            {
                targetPkg = pkg;
                break;
            }
        }
        if (targetPkg == null)
        {
            return List.of();
        }

        String currentBase = safeVersion(version.getBase());
        String currentDlc = safeVersion(version.getDlc());
        if (currentDlc.equals(targetOld) && currentBase.equals(oldBase))
        {
            return List.of(targetPkg);
        }

        List<DlcUpdatePackage> prefix = resolveUpdateChainTo(version, packages, oldBase, targetOld, ignoreRollback);
        if (prefix.isEmpty())
        {
            return List.of();
        }
        List<DlcUpdatePackage> chain = new ArrayList<>(prefix);
        chain.add(targetPkg);
        return chain;
    }

    /**
     * One BFS frontier entry: a version state and the package list that reaches it from the start.
     */
    private static final class PathNode
    {
        private final String base;
        private final String dlc;
        private final List<DlcUpdatePackage> path;

        private PathNode(String base, String dlc, List<DlcUpdatePackage> path)
        {
            this.base = base;
            this.dlc = dlc;
            this.path = path;
        }
    }

    /**
     * A package applies only if it changes something, targets this platform, and starts from the
     * installed pair after safeVersion on both sides.
     */
    private static boolean matchesVersion(DlcUpdateVersion current, DlcUpdateManifest.VersionInfo info)
    {
        if (current == null || info == null)
        {
            return false;
        }
        if (!hasVersionTransition(info))
        {
            return false;
        }
        if (!isPlatformCompatible(info))
        {
            return false;
        }
        String base = safeVersion(current.getBase());
        String dlc = safeVersion(current.getDlc());
        return base.equals(sourceBaseVersion(info)) && dlc.equals(sourceDlcVersion(info));
    }

    /**
     * Lists modify targets that do not exist, or that resolveGamePath rejects for resolving
     * outside the game directory. Targets are checked against the game directory before any
     * operation of the package runs.
     */
    private static List<String> findMissingModifyTargets(DlcUpdateManifest manifest, Path gameDir)
    {
        if (manifest == null || manifest.getFileOps() == null)
        {
            return List.of();
        }
        List<String> missing = new ArrayList<>();
        for (DlcUpdateManifest.ModifyEntry entry : manifest.getFileOps().getModify())
        {
            if (entry == null)
            {
                continue;
            }
            Path target = resolveGamePath(gameDir, entry.getTargetPath());
            if (target == null || !Files.exists(target))
            {
                missing.add(entry.getTargetPath());
            }
        }
        return missing;
    }

    /**
     * For each deleted path the order is: back it up, undo what a config at that path had
     * installed, then remove it. handleSpecialDelete reads the config file, so it must run before
     * deleteRecursive. The backup must come first so the config can be restored on rollback. Paths
     * that do not exist or resolve outside the game directory are skipped.
     */
    private static void applyDeleteOps(DlcUpdateManifest.FileOps ops, UpdateContext context)
    {
        if (ops == null)
        {
            return;
        }
        for (String raw : ops.getDel())
        {
            if (raw == null || raw.isBlank())
            {
                continue;
            }
            Path target = resolveGamePath(DlcPaths.gameDir(), raw);
            if (target == null || !Files.exists(target))
            {
                continue;
            }
            backupPath(raw, target, context);
            handleSpecialDelete(target, raw, context);
            deleteRecursive(target);
        }
    }

    /**
     * Add keys are source paths inside the staging folder, and each value gives the target
     * relative to the game directory.
     */
    private static void applyAddOps(DlcUpdateManifest.FileOps ops, UpdateContext context)
    {
        if (ops == null)
        {
            return;
        }
        List<Path> addedRequiredFiles = new ArrayList<>();
        boolean hasRemoteAdd = false;
        boolean hasRequiredAdd = false;
        // First pass, before any copy: it notes whether the manifest explicitly adds anything
        // under remote/ or required/ (backslashes read as slashes). Those flags turn off the
        // whole-folder copy in applyImplicitRemoteAndRequired for that folder.
        for (String key : ops.getAdd().keySet())
        {
            if (key == null)
            {
                continue;
            }
            String normalized = key.replace('\\', '/');
            if (normalized.startsWith("remote/"))
            {
                hasRemoteAdd = true;
            }
            if (normalized.startsWith("required/"))
            {
                hasRequiredAdd = true;
            }
        }
        for (Map.Entry<String, DlcUpdateManifest.AddEntry> entry : ops.getAdd().entrySet())
        {
            String sourceKey = entry.getKey();
            DlcUpdateManifest.AddEntry add = entry.getValue();
            if (add == null || sourceKey == null || sourceKey.isBlank())
            {
                continue;
            }
            // Sources that would resolve outside staging, or were not in the archive, are skipped
            // silently.
            Path source = resolveStagingPath(context.stagingRoot, sourceKey);
            if (source == null || !Files.exists(source))
            {
                continue;
            }
            Path target = resolveGamePath(DlcPaths.gameDir(), add.getAppliedTarget());
            if (target == null)
            {
                continue;
            }
            // A source counts as a directory if the manifest says so or the staged path is one. A
            // target ending in "/" means "put it inside this folder".
            boolean sourceIsDir = add.isSourceDir() || Files.isDirectory(source);
            boolean targetIsDir = add.getAppliedTarget() != null && add.getAppliedTarget().endsWith("/");
            if (sourceIsDir)
            {
                applyAddDirectory(source, target, add.getOverrideMode(), sourceKey, targetIsDir, context);
                // Directory adds set addedRemote here. File adds set it inside applyAddFile, and
                // only after a copy succeeds.
                if (isRemotePath(target, context.dlcRoot))
                {
                    context.addedRemote = true;
                }
            }
            else
            {
                applyAddFile(source, target, add.getOverrideMode(), sourceKey, targetIsDir, context);
            }

            // The target is recorded when it lies under required/, whether or not the override
            // mode let anything be copied.
            if (isRequiredPath(target, context.dlcRoot))
            {
                addedRequiredFiles.add(target);
            }
        }
        applyImplicitRemoteAndRequired(context, addedRequiredFiles, hasRemoteAdd, hasRequiredAdd);
        // Any required add removes the SKIP marker in the required folder.
        removeSkipMarker(addedRequiredFiles);
        if (!addedRequiredFiles.isEmpty())
        {
            context.addedRequired = true;
        }
    }

    /**
     * Moves paths inside the game directory. If the destination ends in "/" or is an existing
     * directory, the source keeps its name inside it. Example: "mods/a.jar" moved to "mods/old/"
     * becomes "mods/old/a.jar". The source is backed up so rollback can restore it. An existing
     * destination is backed up and removed first, and a new destination is listed as created so
     * rollback deletes it.
     */
    private static void applyMoveOps(DlcUpdateManifest.FileOps ops, UpdateContext context)
    {
        if (ops == null || context == null)
        {
            return;
        }
        if (ops.getMove().isEmpty())
        {
            return;
        }
        Path gameDir = DlcPaths.gameDir();
        for (Map.Entry<String, String> entry : ops.getMove().entrySet())
        {
            String rawFrom = entry.getKey();
            String rawTo = entry.getValue();
            if (rawFrom == null || rawFrom.isBlank() || rawTo == null || rawTo.isBlank())
            {
                continue;
            }
            Path from = resolveGamePath(gameDir, rawFrom);
            if (from == null || !Files.exists(from))
            {
                continue;
            }
            boolean toIsDirHint = rawTo.endsWith("/");
            Path to = resolveGamePath(gameDir, rawTo);
            if (to == null)
            {
                continue;
            }
            if (toIsDirHint || Files.isDirectory(to))
            {
                // from.getFileName() is not null here because from exists inside the game
                // directory and is not the root itself.
                to = to.resolve(from.getFileName().toString());
            }
            boolean destExisted = Files.exists(to);
            backupPath(toGameRelativePath(from), from, context);
            if (destExisted)
            {
                backupPath(toGameRelativePath(to), to, context);
                deleteRecursive(to);
            }
            else
            {
                context.meta.getCreatedPaths().add(toGameRelativePath(to));
            }

            // If both the move and the copy fallback fail, nothing is reported. The source then
            // stays in place and the operation goes on.
            try
            {
                Files.createDirectories(to.getParent());
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException ignored)
            {
                // Fall back to copy-and-delete when a direct move is not possible.
                try
                {
                    copyRecursive(from, to);
                    deleteRecursive(from);
                }
                catch (Exception ignoredCopy)
                {
                }
            }
        }
    }

    /**
     * A target not marked as a directory is still treated as one unless it is an existing regular
     * file. In that case the directory add is skipped. Override modes for an existing folder: NONE
     * leaves it untouched, ALL backs it up and mirrors the source with deletion of extras, FALSE
     * merges without overwriting existing files, TRUE backs it up and merges with overwrite. A new
     * folder is listed as created and copied whole.
     */
    private static void applyAddDirectory(Path source,
                                          Path target,
                                          DlcUpdateManifest.OverrideMode mode,
                                          String rawSourceKey,
                                          boolean targetIsDir,
                                          UpdateContext context)
    {
        if (!targetIsDir && !Files.isRegularFile(target))
        {
            targetIsDir = true;
        }
        if (!targetIsDir)
        {
            return;
        }
        if (Files.exists(target))
        {
            switch (mode)
            {
                case NONE:
                    return;
                case ALL:
                    backupPath(toGameRelativePath(target), target, context);
                    // ALL goes through syncDirectory, so files in the target that the source lacks
                    // are deleted. The backup above is what makes them recoverable.
                    syncDirectory(source, target);
                    return;
                case FALSE:
                    copyDirectory(source, target, false);
                    return;
                case TRUE:
                    backupPath(toGameRelativePath(target), target, context);
                    copyDirectory(source, target, true);
                    return;
                default:
                    break;
            }
        }
        else
        {
            context.meta.getCreatedPaths().add(toGameRelativePath(target));
            copyRecursive(source, target);
        }
    }

    /**
     * Copies one staged file. A directory target receives the file under its source name. An
     * existing file is kept under FALSE or NONE, and otherwise backed up before being replaced. A
     * new file is listed as created. An I/O error is rethrown unchecked so applyUpdate catches it
     * and rolls back.
     */
    private static void applyAddFile(Path source,
                                     Path target,
                                     DlcUpdateManifest.OverrideMode mode,
                                     String rawSourceKey,
                                     boolean targetIsDir,
                                     UpdateContext context)
    {
        Path actualTarget = target;
        if (targetIsDir || Files.isDirectory(target))
        {
            actualTarget = target.resolve(source.getFileName().toString());
        }
        if (Files.exists(actualTarget))
        {
            if (mode == DlcUpdateManifest.OverrideMode.FALSE || mode == DlcUpdateManifest.OverrideMode.NONE)
            {
                return;
            }
            backupPath(toGameRelativePath(actualTarget), actualTarget, context);
        }
        else
        {
            context.meta.getCreatedPaths().add(toGameRelativePath(actualTarget));
        }
        try
        {
            Files.createDirectories(actualTarget.getParent());
            Files.copy(source, actualTarget, StandardCopyOption.REPLACE_EXISTING);
            // Replacing the notice file resets its neverShow flag, so the new notice is shown even
            // if the user dismissed the old one.
            if (isNoticePath(actualTarget, context.dlcRoot))
            {
                resetNoticeNeverShow(actualTarget);
            }
            if (isRemotePath(actualTarget, context.dlcRoot))
            {
                context.addedRemote = true;
            }
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Text find-and-replace on existing game files. A missing target throws when forceMissing is
     * false, which makes applyUpdate roll back; otherwise it is skipped. The target is backed up
     * before reading, so it is listed for restore even if the content then turns out unreadable or
     * the find string is empty. The file is written only when the text changed.
     */
    private static void applyModifyOps(DlcUpdateManifest.FileOps ops, UpdateContext context, boolean forceMissing)
    {
        if (ops == null)
        {
            return;
        }
        for (DlcUpdateManifest.ModifyEntry entry : ops.getModify())
        {
            if (entry == null)
            {
                continue;
            }
            Path target = resolveGamePath(DlcPaths.gameDir(), entry.getTargetPath());
            if (target == null || !Files.exists(target))
            {
                if (!forceMissing)
                {
                    throw new IllegalStateException("Missing modify target");
                }
                continue;
            }
            backupPath(entry.getTargetPath(), target, context);
            String content = readString(target);
            if (content == null)
            {
                continue;
            }
            String find = entry.getNormalizedFind();
            if (find == null || find.isEmpty())
            {
                continue;
            }
            // Uses the manifest's occurrence selector. Example: content "a=1;a=1", find "a=1",
            // replace "a=2", which "last" gives "a=1;a=2".
            String replaced = replaceOccurrences(content, find, entry.getReplace(), entry.getWhich());
            if (!content.equals(replaced))
            {
                writeString(target, replaced);
            }
            // The notice reset runs even when no occurrence was replaced.
            if (isNoticePath(target, context.dlcRoot))
            {
                resetNoticeNeverShow(target);
            }
        }
    }

    /**
     * Remote entries are refreshed before required entries. Either step may throw IOException when
     * a download fails, which makes applyUpdate roll back the whole package.
     */
    private static void applyUpdateOps(DlcUpdateManifest.UpdateOps ops, UpdateContext context)
            throws IOException, InterruptedException
    {
        if (ops == null || context == null || context.dlcRoot == null)
        {
            return;
        }
        if (!ops.getRemote().isEmpty())
        {
            applyRemoteUpdateOps(ops.getRemote(), context);
        }
        if (!ops.getRequired().isEmpty())
        {
            applyRequiredUpdateOps(ops.getRequired(), context);
        }
    }

    /**
     * For each manifest identifier that matches a loaded remote config: uninstall the applied
     * copies if it was enabled, back up and delete the old download, patch the config and the
     * matching info file with the new ids and fields, reload the entry, download the new file,
     * record it as created, and copy it to the applied targets again if it had been enabled.
     * Identifiers with no loaded config are skipped.
     */
    private static void applyRemoteUpdateOps(Map<String, DlcUpdateManifest.UpdateEntry> updates,
                                             UpdateContext context)
            throws IOException, InterruptedException
    {
        Map<String, DlcRemoteEntry> entries = loadRemoteEntries(context.dlcRoot);
        Map<String, Path> infoByIdentifier = loadInfoConfigPathByIdentifier(context.dlcRoot);
        // Without any remote configs there is nothing to refresh. Identifiers in the manifest are
        // then ignored rather than reported.
        if (entries.isEmpty())
        {
            return;
        }

        for (Map.Entry<String, DlcUpdateManifest.UpdateEntry> update : updates.entrySet())
        {
            String identifier = update.getKey();
            if (identifier == null || identifier.isBlank())
            {
                continue;
            }
            DlcRemoteEntry entry = entries.get(identifier);
            if (entry == null)
            {
                continue;
            }
            if (context != null)
            {
                context.addedRemote = true;
            }
            // Enabled state is read from the files on disk before anything is deleted. After the
            // old download is removed it could no longer be detected.
            boolean wasEnabled = isRemoteEnabled(entry);
            Path oldTarget = entry.getTargetPath();
            if (wasEnabled && oldTarget != null)
            {
                // Removes the copies recorded in DlcConfig for this download (backed up through
                // the context) and marks that state disabled. updateConfigState re-enables it
                // after the new copy.
                uninstallDlcPath(oldTarget, context.dlcRoot, context);
            }
            if (oldTarget != null && Files.exists(oldTarget))
            {
                backupAndDelete(oldTarget, context);
            }

            DlcUpdateManifest.UpdateEntry updateEntry = update.getValue();
            Path configPath = entry.getConfigPath();
            if (configPath != null && Files.exists(configPath))
            {
                backupPath(toGameRelativePath(configPath), configPath, context);
                updateRemoteConfigFields(configPath, updateEntry);
                syncInfoConfigFields(infoByIdentifier.get(identifier), updateEntry);
                // Reloaded so the download uses the patched ids and fields. A config that no
                // longer parses skips this identifier, and the download step does not run for it.
                entry = DlcRemoteLoader.loadSingle(configPath, context.dlcRoot);
                if (entry == null)
                {
                    continue;
                }
            }
            DownloadedFile downloaded = downloadRemoteEntry(entry);
            if (downloaded == null)
            {
                throw new IOException("remote update download failed");
            }
            // The contains check keeps the created list free of repeats when the new file has the
            // same path as the old one.
            if (context != null && downloaded.path != null)
            {
                String created = toGameRelativePath(downloaded.path);
                if (created != null && !created.isBlank()
                        && !context.meta.getCreatedPaths().contains(created))
                {
                    context.meta.getCreatedPaths().add(created);
                }
            }
            // When the config did not pin a file name, the name chosen during download is written
            // back into the config.
            if (!entry.isFileNameExplicit())
            {
                updateRemoteFileName(configPath, downloaded.fileName);
            }
            if (wasEnabled)
            {
                List<Path> applied = applyRemoteTargets(entry, downloaded.path, context);
                updateConfigState(entry, downloaded.path, applied, context);
            }
        }
    }

    /**
     * Required counterpart of the remote refresh. Applied locations are found by looking for
     * existing files, not from DlcConfig. The old copies and the old download in required/ are
     * backed up and deleted. After the config is patched and the file downloaded, copies go back
     * only to the locations where the old file was found.
     */
    private static void applyRequiredUpdateOps(Map<String, DlcUpdateManifest.UpdateEntry> updates,
                                               UpdateContext context)
            throws IOException, InterruptedException
    {
        Map<String, DlcRequiredEntry> entries = loadRequiredEntries(context.dlcRoot);
        Map<String, Path> infoByIdentifier = loadInfoConfigPathByIdentifier(context.dlcRoot);
        if (entries.isEmpty())
        {
            return;
        }

        for (Map.Entry<String, DlcUpdateManifest.UpdateEntry> update : updates.entrySet())
        {
            String identifier = update.getKey();
            if (identifier == null || identifier.isBlank())
            {
                continue;
            }
            DlcRequiredEntry entry = entries.get(identifier);
            if (entry == null)
            {
                continue;
            }
            // Resolved before deletion, because without an explicit name it is found by looking at
            // files in required/ that will be removed below.
            String oldFileName = resolveRequiredFileName(entry, context.dlcRoot);
            List<AppliedTarget> appliedTargets = collectExistingRequiredTargets(entry, oldFileName);
            boolean wasApplied = !appliedTargets.isEmpty();
            if (wasApplied)
            {
                for (AppliedTarget target : appliedTargets)
                {
                    // A directory target holds the file under its old name, and without a known
                    // old name there is nothing to delete there. A file target is the copy itself.
                    Path resolved = target.directory
                            ? (oldFileName == null ? null : target.path.resolve(oldFileName))
                            : target.path;
                    if (resolved != null)
                    {
                        backupAndDelete(resolved, context);
                    }
                }
            }
            if (oldFileName != null)
            {
                Path oldDownload = entry.resolveRequiredPath(oldFileName);
                if (oldDownload != null && Files.exists(oldDownload))
                {
                    backupAndDelete(oldDownload, context);
                }
            }

            DlcUpdateManifest.UpdateEntry updateEntry = update.getValue();
            Path configPath = entry.getConfigPath();
            if (configPath != null && Files.exists(configPath))
            {
                backupPath(toGameRelativePath(configPath), configPath, context);
                updateRequiredConfigFields(configPath, updateEntry);
                syncInfoConfigFields(infoByIdentifier.get(identifier), updateEntry);
                entry = DlcRequiredLoader.loadSingle(configPath, context.dlcRoot);
                if (entry == null)
                {
                    continue;
                }
            }

            DownloadedFile downloaded = downloadRequiredEntry(entry);
            if (downloaded == null)
            {
                throw new IOException("required update download failed");
            }
            if (context != null && downloaded.path != null)
            {
                String created = toGameRelativePath(downloaded.path);
                if (created != null && !created.isBlank()
                        && !context.meta.getCreatedPaths().contains(created))
                {
                    context.meta.getCreatedPaths().add(created);
                }
            }
            if (entry.getRequiredFileName() == null || entry.getRequiredFileName().isBlank())
            {
                updateRequiredFileName(configPath, downloaded.fileName);
            }
            // Required entries that were not placed anywhere before are only downloaded, not
            // placed.
            if (wasApplied)
            {
                applyRequiredTargets(downloaded.path, downloaded.fileName, appliedTargets, context);
            }
        }
    }

    /**
     * Map of remote entries by identifier. Entries without an identifier are dropped, and a later
     * entry with the same identifier replaces an earlier one.
     */
    private static Map<String, DlcRemoteEntry> loadRemoteEntries(Path dlcRoot)
    {
        Map<String, DlcRemoteEntry> map = new HashMap<>();
        for (DlcRemoteEntry entry : DlcRemoteLoader.load(dlcRoot))
        {
            if (entry == null)
            {
                continue;
            }
            String id = entry.getDlcIdentifier();
            if (id == null || id.isBlank())
            {
                continue;
            }
            map.put(id, entry);
        }
        return map;
    }

    /**
     * Reads only the top level of required/. It skips non-JSON-like names, files Json5Util marks
     * as legacy, and the notice config. A later file with the same identifier replaces an earlier
     * one. Listing errors return what was read so far.
     */
    private static Map<String, DlcRequiredEntry> loadRequiredEntries(Path dlcRoot)
    {
        Map<String, DlcRequiredEntry> map = new HashMap<>();
        Path requiredDir = dlcRoot == null ? null : dlcRoot.resolve("required");
        if (requiredDir == null || !Files.isDirectory(requiredDir))
        {
            return map;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(requiredDir))
        {
            for (Path path : stream)
            {
                if (path.getFileName() == null)
                {
                    continue;
                }
                String fileName = path.getFileName().toString();
                if (!Json5Util.isJsonLikeName(fileName) || Json5Util.shouldSkipLegacy(path) || isNoticeConfig(fileName))
                {
                    continue;
                }
                DlcRequiredEntry entry = DlcRequiredLoader.loadSingle(path, dlcRoot);
                if (entry == null)
                {
                    continue;
                }
                String id = entry.getIdentifier();
                if (id == null || id.isBlank())
                {
                    continue;
                }
                map.put(id, entry);
            }
        }
        catch (IOException ignored)
        {
        }
        return map;
    }

    /**
     * Decides enablement from files on disk. The file name is the entry's hint or the target's
     * name. For UNKNOWN type the applied target is checked, and a directory target must contain
     * the file. For known types the file must exist in every root configured for that type.
     * Example: a resource pack with two roots, present in only one, counts as not enabled. A type
     * with no roots also counts as not enabled.
     */
    private static boolean isRemoteEnabled(DlcRemoteEntry entry)
    {
        if (entry == null)
        {
            return false;
        }
        String fileName = entry.getFileNameHint();
        if (fileName == null || fileName.isBlank())
        {
            Path target = entry.getTargetPath();
            if (target == null)
            {
                return false;
            }
            fileName = target.getFileName().toString();
        }
        DlcType type = entry.getType() == null ? DlcType.UNKNOWN : entry.getType();
        if (type == DlcType.UNKNOWN)
        {
            Path target = DlcPaths.resolveAppliedTarget(entry.getAppliedTargetRaw());
            if (target == null)
            {
                return false;
            }
            boolean dirTarget = DlcPaths.isAppliedTargetDirectory(entry.getAppliedTargetRaw(), target, entry.getTargetPath());
            if (dirTarget)
            {
                return Files.exists(target.resolve(fileName));
            }
            return Files.exists(target);
        }
        List<Path> targets = switch (type)
        {
            case MOD -> List.of(DlcPaths.modsDir());
            case RESOURCE_PACK -> DlcPathConfig.getResourcepackRoots();
            case DATA_PACK -> DlcPathConfig.getDatapackRoots();
            case TACZ_PACK -> List.of(DlcPaths.taczDir());
            default -> List.of();
        };
        if (targets.isEmpty())
        {
            return false;
        }
        for (Path dir : targets)
        {
            if (!Files.exists(dir.resolve(fileName)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True if at least one applied target, resolved with the required file name, exists.
     */
    private static boolean isRequiredApplied(DlcRequiredEntry entry, Path dlcRoot)
    {
        if (entry == null || dlcRoot == null)
        {
            return false;
        }
        String fileName = resolveRequiredFileName(entry, dlcRoot);
        if (fileName == null || fileName.isBlank())
        {
            return false;
        }
        for (Path target : entry.resolveAppliedTargets())
        {
            Path resolved = resolveTarget(target, fileName);
            if (resolved != null && Files.exists(resolved))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the applied targets that currently hold the required file. A path is a directory
     * target if it is an existing directory or its text ends in a separator, and it counts only if
     * the named file exists inside it. Other targets count if the path itself exists.
     */
    private static List<AppliedTarget> collectExistingRequiredTargets(DlcRequiredEntry entry, String fileName)
    {
        if (entry == null)
        {
            return List.of();
        }
        List<AppliedTarget> targets = new ArrayList<>();
        for (Path target : entry.resolveAppliedTargets())
        {
            if (target == null)
            {
                continue;
            }
            boolean dirTarget = Files.isDirectory(target)
                    || target.toString().endsWith("/")
                    || target.toString().endsWith("\\");
            if (dirTarget)
            {
                if (fileName == null || fileName.isBlank())
                {
                    continue;
                }
                Path resolved = target.resolve(fileName).normalize();
                if (Files.exists(resolved))
                {
                    targets.add(new AppliedTarget(target, true));
                }
                continue;
            }
            if (Files.exists(target))
            {
                targets.add(new AppliedTarget(target, false));
            }
        }
        return targets;
    }

    /**
     * Writes the new CurseForge file id and Modrinth version id only when the manifest gives
     * non-blank values, then applies the generic field updates. The config is written back even
     * when nothing changed.
     */
    private static void updateRemoteConfigFields(Path configPath, DlcUpdateManifest.UpdateEntry update)
    {
        if (configPath == null || update == null)
        {
            return;
        }
        JsonObject obj = readJson(configPath);
        if (obj == null)
        {
            return;
        }
        if (update.getCurseforge() != null && !update.getCurseforge().isBlank())
        {
            obj.addProperty("curseforge_fileid", update.getCurseforge());
        }
        if (update.getModrinth() != null && !update.getModrinth().isBlank())
        {
            obj.addProperty("modrinth_versionid", update.getModrinth());
        }
        applyEntryFieldUpdates(obj, update, FieldUpdateMode.NORMAL);
        writeJson(configPath, obj);
    }

    /**
     * Same field logic as the remote version, applied to a required config.
     */
    private static void updateRequiredConfigFields(Path configPath, DlcUpdateManifest.UpdateEntry update)
    {
        if (configPath == null || update == null)
        {
            return;
        }
        JsonObject obj = readJson(configPath);
        if (obj == null)
        {
            return;
        }
        if (update.getCurseforge() != null && !update.getCurseforge().isBlank())
        {
            obj.addProperty("curseforge_fileid", update.getCurseforge());
        }
        if (update.getModrinth() != null && !update.getModrinth().isBlank())
        {
            obj.addProperty("modrinth_versionid", update.getModrinth());
        }
        applyEntryFieldUpdates(obj, update, FieldUpdateMode.NORMAL);
        writeJson(configPath, obj);
    }

    /**
     * Mirrors field updates into the info file for the identifier under the INFO_ALLOWED
     * whitelist. It writes only when a field was applied, so an info file with no allowed fields
     * stays as it was.
     */
    private static void syncInfoConfigFields(Path infoPath, DlcUpdateManifest.UpdateEntry update)
    {
        if (infoPath == null || update == null || !Files.exists(infoPath))
        {
            return;
        }
        JsonObject info = readJson(infoPath);
        if (info == null)
        {
            return;
        }
        if (applyEntryFieldUpdates(info, update, FieldUpdateMode.INFO_ALLOWED))
        {
            writeJson(infoPath, info);
        }
    }

    /**
     * Applies each "table.key" field of the update entry and reports whether any was applied.
     * Blank paths are skipped, and a null mode counts as NORMAL.
     */
    private static boolean applyEntryFieldUpdates(JsonObject obj,
                                                  DlcUpdateManifest.UpdateEntry update,
                                                  FieldUpdateMode mode)
    {
        if (obj == null || update == null || update.getFields().isEmpty())
        {
            return false;
        }
        boolean changed = false;
        for (Map.Entry<String, JsonElement> field : update.getFields().entrySet())
        {
            String path = field.getKey();
            JsonElement value = field.getValue();
            if (path == null || path.isBlank())
            {
                continue;
            }
            if (applyStructuredFieldPath(obj, path, value, mode == null ? FieldUpdateMode.NORMAL : mode))
            {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Tables an info file may receive. The download table and unknown tables are rejected in
     * INFO_ALLOWED mode.
     */
    private static final Set<String> INFO_ALLOWED_TABLES = Set.of("basic", "displayname", "tip", "dependencies", "conflicts");
    /**
     * Allowed basic keys for info files, checked after normalizeBasicFieldKey with case-sensitive
     * set lookup. Example: "basic.dlc_name" becomes "file_name" and is allowed, but
     * "basic.File_Name" is not an alias, stays as written, and is rejected.
     */
    private static final Set<String> INFO_ALLOWED_BASIC_KEYS = Set.of(
            "identifier",
            "file_name",
            "type",
            "appliedTarget",
            "isInList",
            "isHidden",
            "AllowEnableByAll",
            "dependencies",
            "conflicts",
            "alarm"
    );

    /**
     * Field paths need a table plus at least one key, so "basic." splits to one part and is
     * rejected. For basic and download, the rest of the path is joined back into one flat key:
     * "download.a.b" sets key "a.b" at the root. Other known tables map to a container object, and
     * the path is set inside it. Example: "displayname.en_us" = "X" sets root.DisplayName.en_us to
     * "X".
     */
    private static boolean applyStructuredFieldPath(JsonObject root,
                                                    String dottedPath,
                                                    JsonElement value,
                                                    FieldUpdateMode mode)
    {
        if (root == null || dottedPath == null || dottedPath.isBlank())
        {
            return false;
        }
        String[] parts = dottedPath.split("\\.");
        if (parts.length < 2)
        {
            return false;
        }
        String table = parts[0].trim().toLowerCase(Locale.ROOT);
        if (table.isBlank())
        {
            return false;
        }
        if (mode == FieldUpdateMode.INFO_ALLOWED && !INFO_ALLOWED_TABLES.contains(table))
        {
            return false;
        }

        String[] keyPath = Arrays.copyOfRange(parts, 1, parts.length);
        switch (table)
        {
            case "basic", "download" -> {
                if (mode == FieldUpdateMode.INFO_ALLOWED && "download".equals(table))
                {
                    return false;
                }
                String key = String.join(".", keyPath).trim();
                if (key.isBlank())
                {
                    return false;
                }
                if ("basic".equals(table))
                {
                    key = normalizeBasicFieldKey(key);
                }
                if (mode == FieldUpdateMode.INFO_ALLOWED && !INFO_ALLOWED_BASIC_KEYS.contains(key))
                {
                    return false;
                }
                // Upsert keeps the casing of an existing key, so writing "identifier" updates an
                // existing "Identifier" instead of adding a second key.
                upsertCaseInsensitive(root, key, safeCopy(value));
                return true;
            }
            default -> {
                String containerKey = switch (table)
                {
                    case "displayname" -> "DisplayName";
                    case "tip" -> "tip";
                    case "dependencies" -> "dependencies";
                    case "conflicts" -> "conflicts";
                    default -> null;
                };
                if (containerKey == null)
                {
                    return false;
                }
                JsonElement containerElement = JsonCaseUtil.getIgnoreCase(root, containerKey);
                JsonObject container;
                // A missing container, or one holding a non-object value, is replaced with an
                // empty object before the nested write.
                if (containerElement != null && containerElement.isJsonObject())
                {
                    container = containerElement.getAsJsonObject();
                }
                else
                {
                    container = new JsonObject();
                    upsertCaseInsensitive(root, containerKey, container);
                }
                if (keyPath.length == 0)
                {
                    return false;
                }
                setNestedPath(container, keyPath, safeCopy(value));
                return true;
            }
        }
    }

    /**
     * Maps singular and legacy key aliases, ignoring case, to the names the configs use. Other
     * keys pass through unchanged.
     */
    private static String normalizeBasicFieldKey(String key)
    {
        if (key == null)
        {
            return "";
        }
        if ("conflict".equalsIgnoreCase(key))
        {
            return "conflicts";
        }
        if ("dependency".equalsIgnoreCase(key))
        {
            return "dependencies";
        }
        if ("dlc_identifier".equalsIgnoreCase(key))
        {
            return "identifier";
        }
        if ("dlc_name".equalsIgnoreCase(key))
        {
            return "file_name";
        }
        return key;
    }

    /**
     * Prefers an exact key, then the first key in iteration order that matches ignoring case. It
     * returns null when nothing matches.
     */
    private static String findExistingKeyIgnoreCase(JsonObject obj, String key)
    {
        if (obj == null || key == null)
        {
            return null;
        }
        if (obj.has(key))
        {
            return key;
        }
        for (String candidate : obj.keySet())
        {
            if (candidate != null && candidate.equalsIgnoreCase(key))
            {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Overwrites under the existing spelling when one exists, otherwise adds the key as given.
     * Blank keys are ignored.
     */
    private static void upsertCaseInsensitive(JsonObject obj, String key, JsonElement value)
    {
        if (obj == null || key == null || key.isBlank())
        {
            return;
        }
        String existing = findExistingKeyIgnoreCase(obj, key);
        if (existing != null)
        {
            obj.add(existing, value);
            return;
        }
        obj.add(key, value);
    }

    /**
     * Walks or creates intermediate objects, ignoring case, and replaces non-object values along
     * the way with new objects. A blank segment stops the walk, possibly after creating earlier
     * intermediate objects.
     */
    private static void setNestedPath(JsonObject root, String[] path, JsonElement value)
    {
        if (root == null || path == null || path.length == 0)
        {
            return;
        }
        JsonObject current = root;
        for (int i = 0; i < path.length; i++)
        {
            String raw = path[i];
            String key = raw == null ? "" : raw.trim();
            if (key.isBlank())
            {
                return;
            }
            if (i == path.length - 1)
            {
                upsertCaseInsensitive(current, key, value);
                return;
            }
            JsonElement child = JsonCaseUtil.getIgnoreCase(current, key);
            JsonObject next;
            if (child != null && child.isJsonObject())
            {
                next = child.getAsJsonObject();
            }
            else
            {
                next = new JsonObject();
                upsertCaseInsensitive(current, key, next);
            }
            current = next;
        }
    }

    /**
     * Deep copies, so the same manifest value written into both the config and its info file does
     * not share one JSON tree. A null or JSON null value is stored as JsonNull.
     */
    private static JsonElement safeCopy(JsonElement value)
    {
        if (value != null && !value.isJsonNull())
        {
            return value.deepCopy();
        }
        return JsonNull.INSTANCE;
    }

    /**
     * NORMAL applies any known table. INFO_ALLOWED restricts tables and basic keys to the
     * whitelists above.
     */
    private enum FieldUpdateMode
    {
        NORMAL,
        INFO_ALLOWED
    }

    /**
     * Walks info/ recursively and maps identifiers (or, failing that, dlc_identifier) to their
     * file. version and notice configs, legacy-skipped files and unreadable ones are ignored. When
     * two files share an identifier, the first visited wins through putIfAbsent. Walk errors
     * return what was collected.
     */
    private static Map<String, Path> loadInfoConfigPathByIdentifier(Path dlcRoot)
    {
        Map<String, Path> map = new HashMap<>();
        if (dlcRoot == null)
        {
            return map;
        }
        Path infoDir = dlcRoot.resolve("info");
        if (!Files.isDirectory(infoDir))
        {
            return map;
        }
        try (Stream<Path> stream = Files.walk(infoDir))
        {
            stream.filter(Files::isRegularFile)
                    .forEach(path ->
                    {
                        if (path.getFileName() == null)
                        {
                            return;
                        }
                        String fileName = path.getFileName().toString();
                        if (!Json5Util.isJsonLikeName(fileName) || Json5Util.shouldSkipLegacy(path))
                        {
                            return;
                        }
                        String baseName = Json5Util.stripJsonExtension(fileName);
                        if ("version".equalsIgnoreCase(baseName) || "notice".equalsIgnoreCase(baseName))
                        {
                            return;
                        }
                        JsonObject obj = readJson(path);
                        if (obj == null)
                        {
                            return;
                        }
                        String identifier = JsonCaseUtil.getStringIgnoreCase(obj, "identifier");
                        if (identifier == null || identifier.isBlank())
                        {
                            identifier = JsonCaseUtil.getStringIgnoreCase(obj, "dlc_identifier");
                        }
                        if (identifier != null && !identifier.isBlank())
                        {
                            map.putIfAbsent(identifier, path);
                        }
                    });
        }
        catch (IOException ignored)
        {
        }
        return map;
    }

    /**
     * Stores the chosen download name as file_name in a remote config, then re-parses it through
     * DlcRemoteLoader.loadSingle against the first DLC root.
     */
    private static void updateRemoteFileName(Path configPath, String fileName)
    {
        if (configPath == null || fileName == null || fileName.isBlank())
        {
            return;
        }
        JsonObject obj = readJson(configPath);
        if (obj == null)
        {
            return;
        }
        obj.addProperty("file_name", fileName);
        writeJson(configPath, obj);
        Path dlcRoot = getDlcRoot();
        if (dlcRoot != null)
        {
            DlcRemoteLoader.loadSingle(configPath, dlcRoot);
        }
    }

    /**
     * Stores the chosen download name as file_name in a required config, then re-parses it through
     * DlcRequiredLoader.loadSingle.
     */
    private static void updateRequiredFileName(Path configPath, String fileName)
    {
        if (configPath == null || fileName == null || fileName.isBlank())
        {
            return;
        }
        JsonObject obj = readJson(configPath);
        if (obj == null)
        {
            return;
        }
        obj.addProperty("file_name", fileName);
        writeJson(configPath, obj);
        Path dlcRoot = getDlcRoot();
        if (dlcRoot != null)
        {
            DlcRequiredLoader.loadSingle(configPath, dlcRoot);
        }
    }

    /**
     * Reads with the layout chosen from the path, so remote and required configs use the
     * structured layout.
     */
    private static JsonObject readJson(Path path)
    {
        return DcConfigIO.read(path, layoutForPath(path));
    }

    private static void writeJson(Path path, JsonObject obj)
    {
        if (path == null || obj == null)
        {
            return;
        }
        DcConfigIO.write(path, obj, layoutForPath(path));
    }

    /**
     * Chooses the structured layout when the lowercased, slash-normalized path contains a
     * "/remote/" or "/required/" segment. Example: "C:\Game\DLC\Remote\a.json5" becomes
     * "c:/game/dlc/remote/a.json5" and gets DLC_STRUCTURED. Everything else is GENERIC.
     */
    private static DcConfigIO.Layout layoutForPath(Path path)
    {
        if (path == null)
        {
            return DcConfigIO.Layout.GENERIC;
        }
        String normalized = path.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
        if (normalized.contains("/remote/") || normalized.contains("/required/"))
        {
            return DcConfigIO.Layout.DLC_STRUCTURED;
        }
        return DcConfigIO.Layout.GENERIC;
    }

    /**
     * Resolves the download sources in priority order and tries them with retries. No usable
     * source throws IOException, which rolls back the package.
     */
    private static DownloadedFile downloadRemoteEntry(DlcRemoteEntry entry)
            throws IOException, InterruptedException
    {
        if (entry == null)
        {
            return null;
        }
        List<DownloadCandidate> candidates = buildRemoteCandidates(entry);
        if (candidates.isEmpty())
        {
            throw new IOException("missing download url");
        }
        return downloadWithRetry(entry, candidates);
    }

    private static DownloadedFile downloadRequiredEntry(DlcRequiredEntry entry)
            throws IOException, InterruptedException
    {
        if (entry == null)
        {
            return null;
        }
        List<DownloadCandidate> candidates = buildRequiredCandidates(entry);
        if (candidates.isEmpty())
        {
            throw new IOException("missing download url");
        }
        return downloadWithRetry(entry, candidates);
    }

    /**
     * Builds download sources for a remote entry. Resolving CurseForge or Modrinth ids makes
     * network calls at this point.
     */
    private static List<DownloadCandidate> buildRemoteCandidates(DlcRemoteEntry entry)
            throws IOException, InterruptedException
    {
        List<DownloadCandidate> candidates = new ArrayList<>();
        List<String> order = entry.getDownloadPriorityList();
        addCandidatesForPriority(candidates, order,
                entry.getCurseforgeProjectId(),
                entry.getCurseforgeFileId(),
                entry.getModrinthProjectId(),
                entry.getModrinthVersionId(),
                entry.getDirectUrls());
        return candidates;
    }

    /**
     * Same source building for a required entry.
     */
    private static List<DownloadCandidate> buildRequiredCandidates(DlcRequiredEntry entry)
            throws IOException, InterruptedException
    {
        List<DownloadCandidate> candidates = new ArrayList<>();
        List<String> order = entry.getDownloadPriorityList();
        addCandidatesForPriority(candidates, order,
                entry.getCurseforgeProjectId(),
                entry.getCurseforgeFileId(),
                entry.getModrinthProjectId(),
                entry.getModrinthVersionId(),
                entry.getDirectUrls());
        return candidates;
    }

    /**
     * Deduplicates the priority list, using curseforge, modrinth, directurl when it is empty. Keys
     * are matched case-sensitively, and unknown ones are ignored. A CurseForge or Modrinth source
     * is added only when its id is set and the API lookup for this game version and loader returns
     * a URL. If nothing was produced, the direct URLs are added anyway. Example: order
     * ["modrinth"] with no Modrinth result still falls back to the direct URLs.
     */
    private static void addCandidatesForPriority(List<DownloadCandidate> candidates,
                                                 List<String> order,
                                                 String curseProjectId,
                                                 String curseFileId,
                                                 String modrinthProjectId,
                                                 String modrinthVersionId,
                                                 List<String> directUrls)
            throws IOException, InterruptedException
    {
        List<String> resolvedOrder = new ArrayList<>();
        if (order != null)
        {
            for (String key : order)
            {
                if (key == null || key.isBlank())
                {
                    continue;
                }
                if (!resolvedOrder.contains(key))
                {
                    resolvedOrder.add(key);
                }
            }
        }
        if (resolvedOrder.isEmpty())
        {
            resolvedOrder.add("curseforge");
            resolvedOrder.add("modrinth");
            resolvedOrder.add("directurl");
        }

        for (String key : resolvedOrder)
        {
            switch (key)
            {
                case "curseforge" -> {
                    if (curseFileId != null && !curseFileId.isBlank())
                    {
                        CurseForgeClient.CurseForgeFile file = CurseForgeClient.fetchFileByIdOrVersion(
                                curseProjectId,
                                curseFileId,
                                CrossPlatformRuntime.mcVersion(),
                                CrossPlatformRuntime.loaderName()
                        );
                        if (file != null && file.url != null && !file.url.isBlank())
                        {
                            candidates.add(DownloadCandidate.fromCurseForge(file));
                        }
                    }
                }
                case "modrinth" -> {
                    if (modrinthVersionId != null && !modrinthVersionId.isBlank())
                    {
                        ModrinthClient.ModrinthVersion version = ModrinthClient.fetchVersionByIdOrVersion(
                                modrinthProjectId,
                                modrinthVersionId,
                                CrossPlatformRuntime.mcVersion(),
                                CrossPlatformRuntime.loaderName()
                        );
                        if (version != null && version.url != null && !version.url.isBlank())
                        {
                            candidates.add(DownloadCandidate.fromModrinth(version));
                        }
                    }
                }
                case "directurl" -> {
                    if (directUrls != null)
                    {
                        for (String url : directUrls)
                        {
                            if (url != null && !url.isBlank())
                            {
                                candidates.add(DownloadCandidate.fromDirect(url));
                            }
                        }
                    }
                }
                default -> {
                }
            }
        }

        if (candidates.isEmpty() && directUrls != null)
        {
            for (String url : directUrls)
            {
                if (url != null && !url.isBlank())
                {
                    candidates.add(DownloadCandidate.fromDirect(url));
                }
            }
        }
    }

    /**
     * Tries each source in order, up to maxRetry attempts per source with no pause between them,
     * and returns on the first success. Example: two sources and a retry count of 3 give at most
     * six attempts. The last IOException is rethrown. Other exception types propagate immediately.
     */
    private static DownloadedFile downloadWithRetry(Object entry,
                                                    List<DownloadCandidate> candidates)
            throws IOException
    {
        // A configured retry count of zero or less still gives one attempt per source.
        int maxRetry = Math.max(1, DlcPathConfig.getMaxRetryCount());
        IOException lastError = null;
        for (DownloadCandidate candidate : candidates)
        {
            for (int attempt = 1; attempt <= maxRetry; attempt++)
            {
                try
                {
                    return downloadCandidate(entry, candidate);
                }
                catch (IOException ex)
                {
                    lastError = ex;
                }
            }
        }
        if (lastError != null)
        {
            throw lastError;
        }
        throw new IOException("missing download url");
    }

    /**
     * Downloads one source into the entry's location. A pinned name is kept: the remote entry's
     * explicit flag, or a non-blank required file name. Otherwise it tries the source's own name,
     * then the last URL segment, then the name from a HEAD response. A name that still does not
     * look like a file name throws, so downloadWithRetry moves on. The final name is sanitized
     * before the target path is built from it.
     */
    private static DownloadedFile downloadCandidate(Object entry, DownloadCandidate candidate)
            throws IOException
    {
        String fileName = null;
        boolean fileNameExplicit = false;
        if (entry instanceof DlcRemoteEntry remote)
        {
            fileName = remote.getFileNameHint();
            fileNameExplicit = remote.isFileNameExplicit();
        }
        else if (entry instanceof DlcRequiredEntry required)
        {
            fileName = required.getRequiredFileName();
            fileNameExplicit = fileName != null && !fileName.isBlank();
        }
        if (!fileNameExplicit)
        {
            if (candidate.fileName != null && !candidate.fileName.isBlank())
            {
                fileName = candidate.fileName;
            }
            if (!DlcDownloadUtil.isLikelyFileName(fileName))
            {
                String urlName = DlcDownloadUtil.extractFileNameFromUrl(candidate.url);
                if (DlcDownloadUtil.isLikelyFileName(urlName))
                {
                    fileName = urlName;
                }
            }
            if (!DlcDownloadUtil.isLikelyFileName(fileName))
            {
                String headerName = fetchHeaderFileName(candidate.url);
                if (DlcDownloadUtil.isLikelyFileName(headerName))
                {
                    fileName = headerName;
                }
            }
        }
        if (!DlcDownloadUtil.isLikelyFileName(fileName))
        {
            throw new IOException("invalid file name");
        }
        fileName = sanitizeFileName(fileName);

        Path target = null;
        if (entry instanceof DlcRemoteEntry remote)
        {
            target = remote.resolveTargetPath(fileName);
        }
        else if (entry instanceof DlcRequiredEntry required)
        {
            target = required.resolveRequiredPath(fileName);
        }
        if (target == null)
        {
            throw new IOException("invalid target path");
        }

        Files.createDirectories(target.getParent());
        // The file is downloaded to "<name>.part" next to the target and moved into place
        // afterwards, so an interrupted transfer does not replace the existing file. A leftover
        // .part from an earlier attempt is removed first.
        Path tempFile = target.resolveSibling(fileName + ".part");
        Files.deleteIfExists(tempFile);
        downloadToFile(candidate.url, tempFile);
        Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING);
        return new DownloadedFile(target, fileName);
    }

    /**
     * DlcDownloadService.download is asked for the exact folder and name. If it reports a
     * different path, that file is moved onto the requested target.
     */
    private static void downloadToFile(String url, Path target) throws IOException
    {
        Path parent = target.getParent();
        if (parent == null)
        {
            throw new IOException("invalid target path");
        }
        Path downloaded = DlcDownloadService.download(
                url,
                parent,
                target.getFileName().toString(),
                null,
                null
        );
        if (!downloaded.equals(target))
        {
            Files.move(downloaded, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Sends a HEAD request, following redirects, with the configured connect and task timeouts. It
     * reads a file name from the response headers. Any failure, including a malformed URL, gives
     * null, and the connection is closed in every case.
     */
    private static String fetchHeaderFileName(String url)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
            connection.setReadTimeout(DlcPathConfig.getTaskTimeoutMs());
            connection.setRequestProperty("User-Agent", "DLC-Manager");
            connection.connect();
            return DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection);
        }
        catch (Exception ignored)
        {
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies a downloaded remote file to where the entry is applied: the raw applied target for
     * UNKNOWN type (inside it when it is a directory), or every root for the known type. Each
     * destination is backed up or listed as created first. An I/O error stops the copying and
     * returns the destinations done so far, which updateConfigState then records.
     */
    private static List<Path> applyRemoteTargets(DlcRemoteEntry entry, Path source, UpdateContext context)
    {
        List<Path> targets = new ArrayList<>();
        if (entry == null || source == null)
        {
            return targets;
        }
        DlcType type = entry.getType() == null ? DlcType.UNKNOWN : entry.getType();
        String fileName = source.getFileName().toString();
        try
        {
            if (type == DlcType.UNKNOWN)
            {
                Path target = DlcPaths.resolveAppliedTarget(entry.getAppliedTargetRaw());
                if (target == null)
                {
                    return targets;
                }
                boolean dirTarget = DlcPaths.isAppliedTargetDirectory(entry.getAppliedTargetRaw(), target, source);
                if (dirTarget)
                {
                    Files.createDirectories(target);
                    Path resolved = target.resolve(fileName);
                    backupOrCreate(resolved, context);
                    Files.copy(source, resolved, StandardCopyOption.REPLACE_EXISTING);
                    targets.add(resolved);
                    return targets;
                }
                Files.createDirectories(target.getParent());
                backupOrCreate(target, context);
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                targets.add(target);
                return targets;
            }
            List<Path> targetDirs = switch (type)
            {
                case MOD -> List.of(DlcPaths.modsDir());
                case RESOURCE_PACK -> DlcPathConfig.getResourcepackRoots();
                case DATA_PACK -> DlcPathConfig.getDatapackRoots();
                case TACZ_PACK -> List.of(DlcPaths.taczDir());
                default -> List.of();
            };
            for (Path targetDir : targetDirs)
            {
                Files.createDirectories(targetDir);
                Path target = targetDir.resolve(fileName);
                backupOrCreate(target, context);
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                targets.add(target);
            }
        }
        catch (IOException ignored)
        {
        }
        return targets;
    }

    /**
     * Puts the new required file back into the locations that held the old one. A directory
     * location gets the new file name, and a file location is overwritten in place. An error on
     * one location does not stop the others.
     */
    private static void applyRequiredTargets(Path source,
                                             String fileName,
                                             List<AppliedTarget> targets,
                                             UpdateContext context)
    {
        if (source == null || fileName == null || fileName.isBlank() || targets == null || targets.isEmpty())
        {
            return;
        }
        for (AppliedTarget applied : targets)
        {
            if (applied == null || applied.path == null)
            {
                continue;
            }
            Path target = applied.directory
                    ? applied.path.resolve(fileName)
                    : applied.path;
            try
            {
                Files.createDirectories(target.getParent());
                backupOrCreate(target, context);
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Records a path for rollback before it is written. An existing path is backed up so it can be
     * restored, and a missing path is listed as created so rollback deletes it.
     */
    private static void backupOrCreate(Path target, UpdateContext context)
    {
        if (target == null || context == null)
        {
            return;
        }
        if (Files.exists(target))
        {
            backupPath(toGameRelativePath(target), target, context);
        }
        else
        {
            context.meta.getCreatedPaths().add(toGameRelativePath(target));
        }
    }

    /**
     * Marks the remote DLC enabled in DlcConfig with its applied targets stored game-relative. It
     * saves at once. A null key skips the update, and a missing state starts from a new DlcState.
     */
    private static void updateConfigState(DlcRemoteEntry entry,
                                          Path source,
                                          List<Path> applied,
                                          UpdateContext context)
    {
        if (entry == null || source == null || applied == null)
        {
            return;
        }
        DlcType type = entry.getType() == null ? DlcType.UNKNOWN : entry.getType();
        String key = buildConfigKey(entry.getDlcRoot(), source, type);
        if (key == null || key.isBlank())
        {
            return;
        }
        DlcConfig.DlcState state = DlcConfig.getState(key);
        if (state == null)
        {
            state = new DlcConfig.DlcState();
        }
        state.enabled = true;
        state.appliedTargets = applied.stream()
                .map(DlcUpdateService::toGameRelativePath)
                .toList();
        DlcConfig.setState(key, state);
        DlcConfig.save();
    }

    /**
     * Key format "type:root|relative". Example: a MOD whose DLC root is "dlc" inside the game
     * folder and whose file is dlc/remote/a.jar gives "mod:dlc|remote/a.jar". uninstallDlcPath
     * matches on the part after the type.
     */
    private static String buildConfigKey(Path dlcRoot, Path source, DlcType type)
    {
        if (dlcRoot == null || source == null || type == null)
        {
            return null;
        }
        String rootId = toGameRelativePath(dlcRoot).replace('\\', '/');
        String relative = dlcRoot.relativize(source).toString().replace('\\', '/');
        return type.name().toLowerCase(Locale.ROOT) + ":" + rootId + "|" + relative;
    }

    /**
     * A directory (existing, or text ending in a separator) gets the file name appended, and
     * anything else is the file itself. Both results are normalized.
     */
    private static Path resolveTarget(Path targetDir, String fileName)
    {
        if (targetDir == null || fileName == null || fileName.isBlank())
        {
            return null;
        }
        if (Files.isDirectory(targetDir) || targetDir.toString().endsWith("/") || targetDir.toString().endsWith("\\"))
        {
            return targetDir.resolve(fileName).normalize();
        }
        return targetDir.normalize();
    }

    /**
     * After stripping a query part, characters not allowed in Windows file names, plus both
     * slashes, become underscores. Example: "a:b.jar" becomes "a_b.jar", and a name cannot point
     * into a subfolder.
     */
    private static String sanitizeFileName(String name)
    {
        if (name == null)
        {
            return null;
        }
        String cleaned = DlcDownloadUtil.stripQuery(name);
        if (cleaned == null)
        {
            return null;
        }
        return cleaned.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * A download source: URL plus the file name the source suggests. Direct URLs carry no name, so
     * naming falls back to the URL and headers.
     */
    private record DownloadCandidate(String url, String fileName)
    {
        static DownloadCandidate fromCurseForge(CurseForgeClient.CurseForgeFile file)
        {
            return new DownloadCandidate(file.url, file.fileName);
        }

        static DownloadCandidate fromModrinth(ModrinthClient.ModrinthVersion version)
        {
            return new DownloadCandidate(version.url, version.fileName);
        }

        static DownloadCandidate fromDirect(String url)
        {
            return new DownloadCandidate(url, null);
        }
    }

    /**
     * Final location of a finished download and the sanitized name it was saved under.
     */
    private record DownloadedFile(Path path, String fileName)
    {
    }

    /**
     * Where a required file was found. When directory is true, path is the folder and the file
     * name must be appended.
     */
    private record AppliedTarget(Path path, boolean directory)
    {
    }

    // Copies staged remote/required folders when the manifest did not list them explicitly.
    private static void applyImplicitRemoteAndRequired(UpdateContext context,
                                                       List<Path> addedRequiredFiles,
                                                       boolean hasRemoteAdd,
                                                       boolean hasRequiredAdd)
    {
        // Uses staging folders remote/ and required/ at the archive root. Each is copied over the
        // DLC root's folder of the same name with overwrite, unless the manifest named that folder
        // in an add key. An existing folder is backed up whole before the merge, and a new one is
        // listed as created. The required folder is added to addedRequiredFiles so the SKIP marker
        // gets removed.
        if (context.stagingRoot == null || context.dlcRoot == null)
        {
            return;
        }
        Path remoteDir = context.stagingRoot.resolve("remote");
        if (!hasRemoteAdd && Files.isDirectory(remoteDir))
        {
            Path target = context.dlcRoot.resolve("remote");
            if (Files.exists(target))
            {
                backupPath(toGameRelativePath(target), target, context);
            }
            else
            {
                context.meta.getCreatedPaths().add(toGameRelativePath(target));
            }
            copyDirectory(remoteDir, target, true);
            context.addedRemote = true;
        }

        Path requiredDir = context.stagingRoot.resolve("required");
        if (!hasRequiredAdd && Files.isDirectory(requiredDir))
        {
            Path target = context.dlcRoot.resolve("required");
            if (Files.exists(target))
            {
                backupPath(toGameRelativePath(target), target, context);
            }
            else
            {
                context.meta.getCreatedPaths().add(toGameRelativePath(target));
            }
            copyDirectory(requiredDir, target, true);
            addedRequiredFiles.add(target);
            context.addedRequired = true;
        }
    }

    /**
     * Extra handling before a path inside the DLC root is deleted. Notice and version files and
     * anything under info/ need none. Configs under required/ or remote/ have their installed
     * copies removed. Presets under preset/ are disabled and their stored status dropped. Any
     * other path is treated as a DLC file whose applied copies DlcConfig tracks. The caller
     * deletes the path itself afterwards.
     */
    private static void handleSpecialDelete(Path target, String rawPath, UpdateContext context)
    {
        if (context.dlcRoot == null || target == null)
        {
            return;
        }
        Path normalized = target.normalize();
        Path dlcRoot = context.dlcRoot.normalize();
        if (!normalized.startsWith(dlcRoot))
        {
            return;
        }

        if (isNoticePath(normalized, dlcRoot))
        {
            return;
        }
        if (isVersionPath(normalized, dlcRoot))
        {
            return;
        }
        if (isUnderDir(normalized, dlcRoot.resolve("required")))
        {
            uninstallRequiredConfig(normalized, dlcRoot, context);
            return;
        }
        if (isUnderDir(normalized, dlcRoot.resolve("remote")))
        {
            uninstallRemoteConfig(normalized, dlcRoot, context);
            return;
        }
        if (isUnderDir(normalized, dlcRoot.resolve("preset")))
        {
            if (Files.isDirectory(normalized))
            {
                uninstallPresetConfigsInDir(normalized, dlcRoot);
            }
            else if (normalized.getFileName() != null
                    && Json5Util.isJsonLikeName(normalized.getFileName().toString()))
            {
                uninstallPresetConfig(normalized, dlcRoot);
            }
            return;
        }
        if (isUnderDir(normalized, dlcRoot.resolve("info")))
        {
            return;
        }
        uninstallDlcPath(normalized, dlcRoot, context);
    }

    /**
     * Removes what a required config installed: the downloaded file in required/ and each applied
     * copy, with a directory target getting the file name appended. With a null context, as during
     * rollback, nothing is backed up.
     */
    private static void uninstallRequiredConfig(Path configPath, Path dlcRoot, UpdateContext context)
    {
        if (configPath == null || dlcRoot == null || !Files.exists(configPath))
        {
            return;
        }
        DlcRequiredEntry entry = DlcRequiredLoader.loadSingle(configPath, dlcRoot);
        if (entry == null)
        {
            return;
        }
        String requiredFileName = resolveRequiredFileName(entry, dlcRoot);
        deleteRequiredDownload(entry, dlcRoot, requiredFileName, context);
        for (Path target : entry.resolveAppliedTargets())
        {
            if (target == null)
            {
                continue;
            }
            if (Files.isDirectory(target))
            {
                if (requiredFileName == null || requiredFileName.isBlank())
                {
                    continue;
                }
                Path file = target.resolve(requiredFileName);
                if (Files.exists(file))
                {
                    backupAndDelete(file, context);
                }
            }
            else
            {
                backupAndDelete(target, context);
            }
        }
    }

    /**
     * Removes the applied copies of a remote config's download through its DlcConfig state and
     * flags remote changes in the context when one is given.
     */
    private static void uninstallRemoteConfig(Path configPath, Path dlcRoot, UpdateContext context)
    {
        if (configPath == null || dlcRoot == null || !Files.exists(configPath))
        {
            return;
        }
        DlcRemoteEntry entry = DlcRemoteLoader.loadSingle(configPath, dlcRoot);
        if (entry == null)
        {
            return;
        }
        Path target = entry.getTargetPath();
        if (target == null)
        {
            return;
        }
        if (context != null)
        {
            context.addedRemote = true;
        }
        uninstallDlcPath(target, dlcRoot, context);
    }

    /**
     * The preset id is the path under preset/ without its extension. Example:
     * preset/pvp/easy.json5 gives "pvp/easy". Runtime disabling is skipped on a dedicated server,
     * and the stored status is saved again only when an entry was actually removed.
     */
    private static void uninstallPresetConfig(Path configPath, Path dlcRoot)
    {
        if (configPath == null || dlcRoot == null || !Files.exists(configPath))
        {
            return;
        }
        if (configPath.getFileName() == null || !Json5Util.isJsonLikeName(configPath.getFileName().toString()))
        {
            return;
        }
        String presetId = resolvePresetId(configPath, dlcRoot);
        if (presetId == null || presetId.isBlank())
        {
            return;
        }
        if (!CrossPlatformRuntime.isDedicatedServer())
        {
            DlcPresetRuntimeState.setPresetEnabled(presetId, false);
        }

        Map<String, DlcPresetStatus> statuses = new LinkedHashMap<>(DlcPresetStateStore.loadPresetStatus());
        if (statuses.remove(presetId) != null)
        {
            DlcPresetStateStore.savePresetStatus(statuses);
        }
    }

    /**
     * Applies uninstallPresetConfig to every JSON-like file under the folder, at any depth.
     */
    private static void uninstallPresetConfigsInDir(Path dir, Path dlcRoot)
    {
        if (dir == null || dlcRoot == null || !Files.isDirectory(dir))
        {
            return;
        }
        try (Stream<Path> stream = Files.walk(dir))
        {
            stream.filter(path -> path.getFileName() != null
                            && Json5Util.isJsonLikeName(path.getFileName().toString()))
                    .forEach(path -> uninstallPresetConfig(path, dlcRoot));
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Returns the slash-separated path relative to preset/ without the extension. For a file
     * outside preset/, or when relativizing fails, it returns the bare file name without its
     * extension.
     */
    private static String resolvePresetId(Path configPath, Path dlcRoot)
    {
        if (configPath == null || dlcRoot == null)
        {
            return null;
        }
        Path presetRoot = dlcRoot.resolve("preset").normalize();
        Path normalized = configPath.normalize();
        String fallback = Json5Util.stripJsonExtension(configPath.getFileName().toString());
        if (!normalized.startsWith(presetRoot))
        {
            return fallback;
        }
        try
        {
            String relative = presetRoot.relativize(normalized).toString().replace('\\', '/');
            return Json5Util.stripJsonExtension(relative);
        }
        catch (Exception ignored)
        {
            return fallback;
        }
    }

    /**
     * Finds DlcConfig states whose key contains ":root|relative" for this path, whatever the type
     * prefix. It deletes each recorded applied target (backed up when a context exists), then
     * marks the state disabled with no targets. The config is saved at the end even when no key
     * matched.
     */
    private static void uninstallDlcPath(Path target, Path dlcRoot, UpdateContext context)
    {
        if (target == null || dlcRoot == null)
        {
            return;
        }
        String rootId = toGameRelativePath(dlcRoot).replace('\\', '/');
        String relative = dlcRoot.relativize(target).toString().replace('\\', '/');
        String suffix = ":" + rootId + "|" + relative;
        for (Map.Entry<String, DlcConfig.DlcState> entry : DlcConfig.getAllStates().entrySet())
        {
            String key = entry.getKey();
            if (key == null || !key.contains(suffix))
            {
                continue;
            }
            DlcConfig.DlcState state = entry.getValue();
            if (state == null || state.appliedTargets == null)
            {
                continue;
            }
            for (String raw : state.appliedTargets)
            {
                Path applied = resolveStoredPath(raw);
                backupAndDelete(applied, context);
            }
            state.enabled = false;
            state.appliedTargets = List.of();
            DlcConfig.setState(key, state);
        }
        DlcConfig.save();
    }

    /**
     * Deletes required/<name> when the name is known and the file exists, backing it up through
     * the context when there is one.
     */
    private static void deleteRequiredDownload(DlcRequiredEntry entry, Path dlcRoot, String requiredFileName, UpdateContext context)
    {
        if (entry == null || dlcRoot == null)
        {
            return;
        }
        Path requiredDir = dlcRoot.resolve("required");
        if (!Files.isDirectory(requiredDir))
        {
            return;
        }
        if (requiredFileName == null || requiredFileName.isBlank())
        {
            return;
        }
        Path downloaded = requiredDir.resolve(requiredFileName);
        if (Files.exists(downloaded))
        {
            backupAndDelete(downloaded, context);
        }
    }

    /**
     * An explicit required file name wins. Otherwise the first non-config file in required/
     * matching "<base>.*" is used, in directory-stream order. Example: base "lib" with lib.json5
     * and lib.jar gives "lib.jar". Returns null when nothing matches or the folder is missing.
     */
    private static String resolveRequiredFileName(DlcRequiredEntry entry, Path dlcRoot)
    {
        if (entry == null || dlcRoot == null)
        {
            return null;
        }
        String fileName = entry.getRequiredFileName();
        if (fileName != null && !fileName.isBlank())
        {
            return fileName;
        }
        Path requiredDir = dlcRoot.resolve("required");
        if (!Files.isDirectory(requiredDir))
        {
            return null;
        }
        String base = entry.getBaseName();
        if (base == null || base.isBlank())
        {
            return null;
        }
        // Pick the first non-config file sharing the entry's base name.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(requiredDir, base + ".*"))
        {
            for (Path file : stream)
            {
                if (file == null)
                {
                    continue;
                }
                if (Json5Util.isJsonLikeName(file.getFileName().toString()))
                {
                    continue;
                }
                return file.getFileName().toString();
            }
        }
        catch (IOException ignored)
        {
        }
        return null;
    }

    /**
     * Backs up only when a context is given and the path exists. Rollback passes a null context,
     * so its deletions are not recorded.
     */
    private static void backupAndDelete(Path target, UpdateContext context)
    {
        if (target == null)
        {
            return;
        }
        if (Files.exists(target) && context != null)
        {
            backupPath(toGameRelativePath(target), target, context);
        }
        deleteRecursive(target);
    }

    /**
     * Undoes a step in two phases. Phase one removes every recorded created path. Created configs
     * under required/ or remote/ first have their installed copies removed, without backup, so no
     * installed DLC file is left behind. Phase two replaces each restore path with its backup
     * copy, skipping paths whose backup is missing. Created paths go first, so a path that is both
     * created and backed up ends up with the backup content.
     */
    private static void rollbackUpdate(UpdateContext context)
    {
        if (context == null || context.backupRoot == null || context.meta == null)
        {
            return;
        }

        for (String created : context.meta.getCreatedPaths())
        {
            Path target = resolveRecordedPath(created);
            if (context.dlcRoot != null && target != null && Files.exists(target))
            {
                Path dlcRoot = context.dlcRoot;
                Path requiredRoot = dlcRoot.resolve("required");
                Path remoteRoot = dlcRoot.resolve("remote");
                if (isUnderDir(target, requiredRoot))
                {
                    if (Files.isDirectory(target))
                    {
                        uninstallConfigsInDir(target, dlcRoot, true);
                    }
                    else if (target.getFileName() != null
                            && Json5Util.isJsonLikeName(target.getFileName().toString()))
                    {
                        uninstallRequiredConfig(target, dlcRoot, null);
                    }
                }
                else if (isUnderDir(target, remoteRoot))
                {
                    if (Files.isDirectory(target))
                    {
                        uninstallConfigsInDir(target, dlcRoot, false);
                    }
                    else if (target.getFileName() != null
                            && Json5Util.isJsonLikeName(target.getFileName().toString()))
                    {
                        uninstallRemoteConfig(target, dlcRoot, null);
                    }
                }
            }
            // resolveRecordedPath gives null for blank entries, and deleteRecursive ignores null
            // and non-existent paths.
            deleteRecursive(target);
        }

        for (String restore : context.meta.getRestorePaths())
        {
            Path backup = resolveBackupPath(context.backupRoot, restore);
            Path target = resolveRecordedPath(restore);
            if (Files.exists(backup))
            {
                deleteRecursive(target);
                copyRecursive(backup, target);
            }
        }
    }

    /**
     * Calls the required or remote uninstall, without a context, for every JSON-like file at any
     * depth under the folder.
     */
    private static void uninstallConfigsInDir(Path dir, Path dlcRoot, boolean required)
    {
        if (dir == null || dlcRoot == null || !Files.isDirectory(dir))
        {
            return;
        }
        try (Stream<Path> stream = Files.walk(dir))
        {
            stream.filter(path -> path.getFileName() != null
                            && Json5Util.isJsonLikeName(path.getFileName().toString()))
                    .forEach(path ->
                    {
                        if (required)
                        {
                            uninstallRequiredConfig(path, dlcRoot, null);
                        }
                        else
                        {
                            uninstallRemoteConfig(path, dlcRoot, null);
                        }
                    });
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Follows the metas backward: find the meta whose target is the working pair, then continue
     * from its source. It stops when a meta is missing or blank, its target does not match (the
     * tmp scan can return a meta for another base), or its source equals the working pair.
     * Example: from 1.0.0+1.3 with steps 1.2->1.3 and 1.1->1.2 stored, it returns those two,
     * newest first. The 32-step cap bounds the walk even if the stored metas form a cycle.
     */
    private static List<DlcUpdateMeta> loadRollbackChain(Path dlcRoot, String currentBaseVersion, String currentDlcVersion)
    {
        if (dlcRoot == null || currentDlcVersion == null)
        {
            return List.of();
        }

        List<DlcUpdateMeta> chain = new ArrayList<>();
        String workingBase = safeVersion(currentBaseVersion);
        String workingDlc = safeVersion(currentDlcVersion);
        for (int i = 0; i < 32; i++)
        {
            DlcUpdateMeta meta = loadMetaForVersion(dlcRoot, workingBase, workingDlc);
            if (meta == null)
            {
                break;
            }
            String sourceDlc = sourceDlcVersion(meta);
            String targetDlc = targetDlcVersion(meta);
            String sourceBase = sourceBaseVersion(meta);
            String targetBase = targetBaseVersion(meta);
            if (sourceDlc.isBlank() || targetDlc.isBlank())
            {
                break;
            }
            if (!workingDlc.equals(targetDlc))
            {
                break;
            }
            if (!workingBase.equals(targetBase))
            {
                break;
            }
            chain.add(meta);
            if (!sourceDlc.equals(workingDlc) || !sourceBase.equals(workingBase))
            {
                workingDlc = sourceDlc;
                workingBase = sourceBase;
                continue;
            }
            break;
        }

        return chain;
    }

    /**
     * Copies a path into the backup root under its normalized relative name and lists it for
     * restore. A path already listed is skipped, so the first backup of the update wins and holds
     * the state from before this update touched it.
     */
    private static void backupPath(String rawRelative, Path target, UpdateContext context)
    {
        if (context == null || target == null)
        {
            return;
        }
        if (rawRelative == null || rawRelative.isBlank())
        {
            return;
        }
        String normalized = normalizePath(rawRelative, target);
        if (context.meta.getRestorePaths().contains(normalized))
        {
            return;
        }
        context.meta.getRestorePaths().add(normalized);
        Path backupTarget = resolveBackupPath(context.backupRoot, normalized);
        copyRecursive(target, backupTarget);
    }

    /**
     * Turns backslashes into slashes and drops a leading slash when the result is not absolute for
     * this platform. Example: "\mods\a.jar" becomes "/mods/a.jar", which on Windows is not
     * absolute, so "mods/a.jar" is returned.
     */
    private static String normalizePath(String raw, Path target)
    {
        if (raw == null || raw.isBlank())
        {
            return target == null ? "" : target.toString();
        }
        String normalized = raw.replace('\\', '/');
        if (normalized.startsWith("/") && !Path.of(normalized).isAbsolute())
        {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    /**
     * Resolves a manifest path against the game directory and refuses anything that normalizes
     * outside it. Example: "../x" gives null. An absolute path is accepted only when it lies
     * inside the game directory.
     */
    private static Path resolveGamePath(Path gameDir, String rawPath)
    {
        if (rawPath == null || rawPath.isBlank())
        {
            return null;
        }
        Path base = gameDir.toAbsolutePath().normalize();
        Path path = base.resolve(rawPath).normalize();
        if (!path.startsWith(base))
        {
            return null;
        }
        return path;
    }

    private static Path resolveRecordedPath(String rawPath)
    {
        return rawPath == null || rawPath.isBlank() ? null : resolveStoredPath(rawPath);
    }

    /**
     * Relative entries mirror their layout under the backup root. Absolute ones go under "_abs"
     * with colons and leading slashes removed. Example: "C:/x/y" goes to "_abs/C/x/y" and "/opt/a"
     * to "_abs/opt/a".
     */
    private static Path resolveBackupPath(Path backupRoot, String restore)
    {
        if (!Path.of(restore).isAbsolute())
        {
            return backupRoot.resolve(restore);
        }
        return backupRoot.resolve("_abs").resolve(restore.replace(":", "").replaceAll("^/+", ""));
    }

    /**
     * Resolves a manifest key inside staging and rejects keys that normalize outside it, such as
     * "../x".
     */
    private static Path resolveStagingPath(Path stagingRoot, String rawPath)
    {
        if (stagingRoot == null || rawPath == null || rawPath.isBlank())
        {
            return null;
        }
        Path path = stagingRoot.resolve(rawPath).normalize();
        if (!path.startsWith(stagingRoot))
        {
            return null;
        }
        return path;
    }

    /**
     * Path.startsWith compares whole name elements, so "dlc/remote2/a" is not treated as under
     * "dlc/remote".
     */
    private static boolean isUnderDir(Path path, Path root)
    {
        if (path == null || root == null)
        {
            return false;
        }
        return path.normalize().startsWith(root.normalize());
    }

    /**
     * Compares against info's notice config as located by Json5Util after legacy migration, so
     * whichever extension the notice currently uses counts.
     */
    private static boolean isNoticePath(Path path, Path dlcRoot)
    {
        if (path == null || dlcRoot == null)
        {
            return false;
        }
        Path infoDir = dlcRoot.resolve("info");
        Path notice = Json5Util.resolveConfigPath(infoDir, "notice");
        notice = Json5Util.migrateLegacy(notice, UPDATE_GSON);
        if (notice == null)
        {
            return false;
        }
        return path.normalize().equals(notice.normalize());
    }

    /**
     * The version file counts under any of its three extensions.
     */
    private static boolean isVersionPath(Path path, Path dlcRoot)
    {
        if (path == null || dlcRoot == null)
        {
            return false;
        }
        Path infoDir = dlcRoot.resolve("info");
        Path dc = infoDir.resolve("version.dc").normalize();
        Path json5 = infoDir.resolve("version.json5").normalize();
        Path json = infoDir.resolve("version.json").normalize();
        Path normalized = path.normalize();
        return normalized.equals(dc) || normalized.equals(json5) || normalized.equals(json);
    }

    /**
     * True for a file named notice with any JSON-like extension, in any letter case.
     */
    private static boolean isNoticeConfig(String fileName)
    {
        if (fileName == null || fileName.isBlank())
        {
            return false;
        }
        return "notice".equalsIgnoreCase(Json5Util.stripJsonExtension(fileName));
    }

    private static boolean isRequiredPath(Path target, Path dlcRoot)
    {
        if (target == null || dlcRoot == null)
        {
            return false;
        }
        return isUnderDir(target, dlcRoot.resolve("required"));
    }

    private static boolean isRemotePath(Path target, Path dlcRoot)
    {
        if (target == null || dlcRoot == null)
        {
            return false;
        }
        return isUnderDir(target, dlcRoot.resolve("remote"));
    }

    /**
     * Preset runtime state is reloaded only off dedicated servers. Any Throwable from the reload
     * is swallowed, so a failed reload does not fail an update that has already been saved.
     */
    private static void refreshPresetRuntimeState()
    {
        if (CrossPlatformRuntime.isDedicatedServer())
        {
            return;
        }
        try
        {
            DlcPresetRuntimeState.reload();
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Sets neverShow to false in the notice file, using the same layout rules as other config
     * reads. A missing or unreadable file is left alone.
     */
    private static void resetNoticeNeverShow(Path noticePath)
    {
        JsonObjectHolder holder = JsonObjectHolder.load(noticePath);
        if (holder == null || holder.obj == null)
        {
            return;
        }
        holder.obj.addProperty("neverShow", false);
        holder.save(noticePath);
    }

    /**
     * Deletes files before their directories (post-order). Entries that cannot be visited are also
     * handed to forceDelete. Failures are swallowed, so some parts may remain.
     */
    public static void deleteRecursive(Path path)
    {
        if (path == null || !Files.exists(path))
        {
            return;
        }
        try
        {
            Files.walkFileTree(path, new SimpleFileVisitor<>()
            {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
                {
                    forceDelete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc)
                {
                    forceDelete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
                {
                    forceDelete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException ignored)
        {
        }
    }

    // Clears read-only flags before retrying, and defers deletion to JVM exit as a last resort.
    private static void forceDelete(Path path)
    {
        if (path == null)
        {
            return;
        }
        try
        {
            Files.deleteIfExists(path);
            return;
        }
        catch (IOException ignored)
        {
        }
        try
        {
            // The "dos:readonly" attribute exists only on DOS-attribute file systems. Elsewhere
            // this throws and is ignored, and the File permission calls below are tried next.
            Files.setAttribute(path, "dos:readonly", false);
        }
        catch (Exception ignored)
        {
        }
        try
        {
            File file = path.toFile();
            file.setWritable(true);
            file.setReadable(true);
            file.setExecutable(true, false);
        }
        catch (Exception ignored)
        {
        }
        try
        {
            Files.deleteIfExists(path);
        }
        catch (IOException ignored)
        {
            try
            {
                path.toFile().deleteOnExit();
            }
            catch (Exception ignored2)
            {
            }
        }
    }

    /**
     * Copies a file, or a directory tree entry by entry, replacing existing files. Files in the
     * target that the source lacks are kept. Errors on single entries are ignored, so the copy can
     * be partial without any report.
     */
    private static void copyRecursive(Path source, Path target)
    {
        if (source == null || target == null)
        {
            return;
        }
        try
        {
            if (Files.isDirectory(source))
            {
                Files.walkFileTree(source, new SimpleFileVisitor<>()
                {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
                    {
                        Path relative = source.relativize(dir);
                        try
                        {
                            Files.createDirectories(target.resolve(relative));
                        }
                        catch (IOException ignored)
                        {
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
                    {
                        Path relative = source.relativize(file);
                        try
                        {
                            Files.createDirectories(target.resolve(relative).getParent());
                            Files.copy(file, target.resolve(relative), StandardCopyOption.REPLACE_EXISTING);
                        }
                        catch (IOException ignored)
                        {
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc)
                    {
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
            else
            {
                Files.createDirectories(target.getParent());
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Mirrors source into target: files and folders missing from the source are deleted, then
     * everything is copied over. A missing target is simply copied.
     */
    private static void syncDirectory(Path source, Path target)
    {
        if (source == null || target == null)
        {
            return;
        }
        if (!Files.exists(target))
        {
            copyRecursive(source, target);
            return;
        }
        deleteExtras(source, target);
        copyRecursive(source, target);
    }

    /**
     * Deletes target entries that have no counterpart at the same relative path in the source. The
     * target root itself is kept even if the source is empty.
     */
    private static void deleteExtras(Path source, Path target)
    {
        if (source == null || target == null || !Files.exists(target))
        {
            return;
        }
        try
        {
            Files.walkFileTree(target, new SimpleFileVisitor<>()
            {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                {
                    Path relative = target.relativize(file);
                    if (!Files.exists(source.resolve(relative)))
                    {
                        forceDelete(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                {
                    if (dir.equals(target))
                    {
                        return FileVisitResult.CONTINUE;
                    }
                    Path relative = target.relativize(dir);
                    if (!Files.exists(source.resolve(relative)))
                    {
                        forceDelete(dir);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Merges a tree into target. With override false, existing destination files are skipped, and
     * only new files are written.
     */
    private static void copyDirectory(Path source, Path target, boolean override)
    {
        if (source == null || target == null)
        {
            return;
        }
        try
        {
            Files.walkFileTree(source, new SimpleFileVisitor<>()
            {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
                {
                    Path relative = source.relativize(dir);
                    try
                    {
                        Files.createDirectories(target.resolve(relative));
                    }
                    catch (IOException ignored)
                    {
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
                {
                    Path relative = source.relativize(file);
                    Path dest = target.resolve(relative);
                    if (!override && Files.exists(dest))
                    {
                        return FileVisitResult.CONTINUE;
                    }
                    try
                    {
                        Files.createDirectories(dest.getParent());
                        Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
                    }
                    catch (IOException ignored)
                    {
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc)
                {
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Reads UTF-8 text. Bytes that are not valid UTF-8 raise an IOException, so such files give
     * null and applyModifyOps leaves them unchanged.
     */
    private static String readString(Path path)
    {
        try
        {
            return Files.readString(path, StandardCharsets.UTF_8);
        }
        catch (IOException ignored)
        {
            return null;
        }
    }

    /**
     * Returns "" for a missing key, JSON null, or a value that cannot be read as a string, such as
     * an object.
     */
    private static String readJsonString(JsonObject obj, String key)
    {
        if (obj == null || key == null || key.isBlank())
        {
            return "";
        }
        if (!obj.has(key) || obj.get(key).isJsonNull())
        {
            return "";
        }
        try
        {
            String value = obj.get(key).getAsString();
            return value == null ? "" : value;
        }
        catch (Exception ignored)
        {
            return "";
        }
    }

    /**
     * Write failures are swallowed, so a modify step that cannot write its file does not roll back
     * the update.
     */
    private static void writeString(Path path, String content)
    {
        try
        {
            Files.createDirectories(path.getParent());
            Files.writeString(path, content == null ? "" : content, StandardCharsets.UTF_8);
        }
        catch (IOException ignored)
        {
        }
    }

    // Replaces all occurrences, only the last one, or the 1-based occurrences listed in the spec.
    private static String replaceOccurrences(String content,
                                             String find,
                                             String replace,
                                             DlcUpdateManifest.WhichSpec which)
    {
        if (content == null || find == null || find.isEmpty())
        {
            return content;
        }
        if (which == null || which.isAll())
        {
            return content.replace(find, replace);
        }
        // Occurrences are found without overlap. Example: "aaa" with find "aa" has one occurrence,
        // at 0.
        List<Integer> positions = new ArrayList<>();
        int index = 0;
        while ((index = content.indexOf(find, index)) != -1)
        {
            positions.add(index);
            index += find.length();
        }
        if (positions.isEmpty())
        {
            return content;
        }
        if (which.isLast())
        {
            int pos = positions.get(positions.size() - 1);
            return content.substring(0, pos) + replace + content.substring(pos + find.length());
        }

        // The selector's indexes are 1-based. Zero, negative or out-of-range indexes are ignored.
        // Example: "x-x-x" with find "x", replace "y" and indexes [1,3] gives "y-x-y".
        Set<Integer> targetIndexes = new LinkedHashSet<>();
        for (Integer idx : which.getIndexes())
        {
            if (idx == null || idx <= 0)
            {
                continue;
            }
            int target = idx - 1;
            if (target >= 0 && target < positions.size())
            {
                targetIndexes.add(target);
            }
        }
        if (targetIndexes.isEmpty())
        {
            return content;
        }

        StringBuilder builder = new StringBuilder();
        int last = 0;
        for (int i = 0; i < positions.size(); i++)
        {
            int pos = positions.get(i);
            if (targetIndexes.contains(i))
            {
                builder.append(content, last, pos);
                builder.append(replace);
                last = pos + find.length();
            }
        }
        builder.append(content.substring(last));
        return builder.toString();
    }

    /**
     * Blank or null becomes "1.0.0", and other values are trimmed. Every version comparison in
     * this class passes through it.
     */
    private static String safeVersion(String value)
    {
        return value == null || value.isBlank() ? "1.0.0" : value.trim();
    }

    /**
     * An explicit "base+dlc" marker is active while the installed pair differs from it. A bare
     * marker compares only the DLC part. An unparsable marker is inactive.
     */
    public static boolean isRollbackMarkerActive(String rollbackFrom, String currentBase, String currentDlc)
    {
        VersionState marker = parseVersionState(rollbackFrom, currentBase);
        if (marker == null)
        {
            return false;
        }
        if (marker.explicitBase)
        {
            return !stateEquals(marker.base, marker.dlc, currentBase, currentDlc);
        }
        return !safeVersion(marker.dlc).equals(safeVersion(currentDlc));
    }

    private static String sourceBaseVersion(DlcUpdateMeta meta)
    {
        return safeVersion(meta == null ? null : meta.getBaseOld());
    }

    /**
     * Falls back to the source base when the meta records no new base, which is how applyUpdate
     * saves steps that keep the base.
     */
    private static String targetBaseVersion(DlcUpdateMeta meta)
    {
        if (meta == null)
        {
            return safeVersion(null);
        }
        String target = optionalVersion(meta.getBaseNew());
        return target == null ? sourceBaseVersion(meta) : safeVersion(target);
    }

    private static String sourceDlcVersion(DlcUpdateMeta meta)
    {
        return safeVersion(meta == null ? null : meta.getDlcOld());
    }

    /**
     * Falls back to the source DLC version when no new one is recorded.
     */
    private static String targetDlcVersion(DlcUpdateMeta meta)
    {
        if (meta == null)
        {
            return safeVersion(null);
        }
        String target = optionalVersion(meta.getDlcNew());
        return target == null ? sourceDlcVersion(meta) : safeVersion(target);
    }

    /**
     * Folder key such as "1.0.0+1.2", used for both backups and meta lookup.
     */
    private static String metaPairKey(String baseVersion, String dlcVersion)
    {
        return safeVersion(baseVersion) + "+" + safeVersion(dlcVersion);
    }

    private static Path resolveMetaRootByPair(Path dlcRoot, String baseVersion, String dlcVersion)
    {
        return DlcTmpPaths.resolve(dlcRoot, metaPairKey(baseVersion, dlcVersion));
    }

    /**
     * Migrates a legacy meta.json first, then resolves the meta config under its current extension
     * and migrates that too. The returned path is where DlcUpdateMeta loads and saves.
     */
    private static Path resolveMetaPath(Path metaRoot)
    {
        if (metaRoot == null)
        {
            return null;
        }
        Json5Util.migrateLegacy(metaRoot.resolve("meta.json"), UPDATE_GSON);
        Path metaPath = Json5Util.resolveConfigPath(metaRoot, "meta");
        return Json5Util.migrateLegacy(metaPath, UPDATE_GSON);
    }

    private static DlcUpdateMeta loadMetaFromRoot(Path metaRoot)
    {
        Path metaPath = resolveMetaPath(metaRoot);
        if (metaPath == null)
        {
            return null;
        }
        return DlcUpdateMeta.load(metaPath);
    }

    // Looks up the meta by base+dlc pair first, then the legacy dlc-only folder, then scans all tmp folders.
    private static DlcUpdateMeta loadMetaForVersion(Path dlcRoot, String baseVersion, String dlcVersion)
    {
        // The pair folder counts only if its meta targets exactly that pair. The dlc-only legacy
        // folder counts when its target DLC matches and the base was not given or also matches,
        // and otherwise it is kept as a fallback. In the final scan over tmp folders, metas
        // targeting the same pair replace the current pick on an equal or newer timestamp, while
        // metas targeting another base need a strictly newer one.
        if (dlcRoot == null || dlcVersion == null || dlcVersion.isBlank())
        {
            return null;
        }
        String expectedBase = safeVersion(baseVersion);
        String expectedDlc = safeVersion(dlcVersion);

        Path pairRoot = resolveMetaRootByPair(dlcRoot, expectedBase, expectedDlc);
        DlcUpdateMeta meta = loadMetaFromRoot(pairRoot);
        if (meta != null)
        {
            if (expectedBase.equals(targetBaseVersion(meta))
                    && expectedDlc.equals(targetDlcVersion(meta)))
            {
                return meta;
            }
        }

        Path legacyRoot = DlcTmpPaths.resolve(dlcRoot, expectedDlc);
        if (!legacyRoot.equals(pairRoot))
        {
            DlcUpdateMeta legacy = loadMetaFromRoot(legacyRoot);
            if (legacy != null)
            {
                if (expectedDlc.equals(targetDlcVersion(legacy)))
                {
                    if (baseVersion == null || baseVersion.isBlank()
                            || expectedBase.equals(targetBaseVersion(legacy)))
                    {
                        return legacy;
                    }
                }
                if (meta == null)
                {
                    meta = legacy;
                }
            }
        }

        Path tmpRoot = DlcTmpPaths.root(dlcRoot);
        if (tmpRoot == null || !Files.isDirectory(tmpRoot))
        {
            return meta;
        }
        DlcUpdateMeta dlcMatch = meta;
        long dlcMatchTs = parseTimestamp(meta);
        try (Stream<Path> stream = Files.list(tmpRoot))
        {
            for (Path child : (Iterable<Path>) stream::iterator)
            {
                if (child == null || !Files.isDirectory(child))
                {
                    continue;
                }
                DlcUpdateMeta candidate = loadMetaFromRoot(child);
                if (candidate == null)
                {
                    continue;
                }
                if (!expectedDlc.equals(targetDlcVersion(candidate)))
                {
                    continue;
                }
                long candidateTs = parseTimestamp(candidate);
                if (expectedBase.equals(targetBaseVersion(candidate)))
                {
                    if (dlcMatch == null || candidateTs >= dlcMatchTs)
                    {
                        dlcMatch = candidate;
                        dlcMatchTs = candidateTs;
                    }
                }
                else if (dlcMatch == null || candidateTs > dlcMatchTs)
                {
                    dlcMatch = candidate;
                    dlcMatchTs = candidateTs;
                }
            }
        }
        catch (IOException ignored)
        {
        }
        return dlcMatch;
    }

    /**
     * Missing or unparsable timestamps become Long.MIN_VALUE, so any readable timestamp wins the
     * comparison in the tmp scan.
     */
    private static long parseTimestamp(DlcUpdateMeta meta)
    {
        if (meta == null || meta.getTimestamp() == null || meta.getTimestamp().isBlank())
        {
            return Long.MIN_VALUE;
        }
        try
        {
            return Long.parseLong(meta.getTimestamp().trim());
        }
        catch (NumberFormatException ignored)
        {
            return Long.MIN_VALUE;
        }
    }

    private static String sourceBaseVersion(DlcUpdateManifest.VersionInfo info)
    {
        return info == null ? safeVersion(null) : safeVersion(info.getBase());
    }

    /**
     * Normalizes the manifest platform to lower case. Anything outside the three known names
     * counts as universal.
     */
    private static String versionPlatform(DlcUpdateManifest.VersionInfo info)
    {
        if (info == null)
        {
            return PLATFORM_UNIVERSAL;
        }
        String raw = info.getPlatform();
        if (raw == null || raw.isBlank())
        {
            return PLATFORM_UNIVERSAL;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        if (PLATFORM_CLIENT.equals(normalized)
                || PLATFORM_SERVER.equals(normalized)
                || PLATFORM_UNIVERSAL.equals(normalized))
        {
            return normalized;
        }
        return PLATFORM_UNIVERSAL;
    }

    private static boolean isPlatformCompatible(DlcUpdateManifest.VersionInfo info)
    {
        return isPlatformCompatible(versionPlatform(info));
    }

    private static boolean isPackageCompatible(DlcUpdatePackage pkg)
    {
        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null)
        {
            return false;
        }
        return isPlatformCompatible(pkg.getManifest().getVersion());
    }

    /**
     * Universal packages fit everywhere. On a dedicated server only "server" packages fit, and
     * elsewhere only "client" ones. Example: a "Server" package is rejected on a client.
     */
    private static boolean isPlatformCompatible(String platform)
    {
        String normalized = platform == null || platform.isBlank()
                ? PLATFORM_UNIVERSAL
                : platform.trim().toLowerCase(Locale.ROOT);
        if (PLATFORM_UNIVERSAL.equals(normalized))
        {
            return true;
        }
        boolean dedicated = CrossPlatformRuntime.isDedicatedServer();
        if (dedicated)
        {
            return PLATFORM_SERVER.equals(normalized);
        }
        return PLATFORM_CLIENT.equals(normalized);
    }

    /**
     * When the manifest gives no new base, the target base is the source base. optionalVersion has
     * trimmed the value, matching what safeVersion would return.
     */
    private static String targetBaseVersion(DlcUpdateManifest.VersionInfo info)
    {
        if (info == null)
        {
            return safeVersion(null);
        }
        String target = optionalVersion(info.getBaseNew());
        return target == null ? sourceBaseVersion(info) : target;
    }

    private static String sourceDlcVersion(DlcUpdateManifest.VersionInfo info)
    {
        return info == null ? safeVersion(null) : safeVersion(info.getDlcOld());
    }

    private static String targetDlcVersion(DlcUpdateManifest.VersionInfo info)
    {
        if (info == null)
        {
            return safeVersion(null);
        }
        String target = optionalVersion(info.getDlcNew());
        return target == null ? sourceDlcVersion(info) : target;
    }

    /**
     * True when the base or the DLC version changes. Packages with identical source and target
     * pairs are skipped by every chain builder.
     */
    private static boolean hasVersionTransition(DlcUpdateManifest.VersionInfo info)
    {
        if (info == null)
        {
            return false;
        }
        return !sourceBaseVersion(info).equals(targetBaseVersion(info))
                || !sourceDlcVersion(info).equals(targetDlcVersion(info));
    }

    /**
     * Map key for a version state, such as "1.0.0|1.2", used by the BFS index and its visited set.
     */
    private static String stateKey(String base, String dlc)
    {
        return safeVersion(base) + "|" + safeVersion(dlc);
    }

    /**
     * Trimmed value, or null when blank, so callers can tell "not given" apart from a real
     * version.
     */
    private static String optionalVersion(String value)
    {
        if (value == null)
        {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isBlank() ? null : trimmed;
    }

    /**
     * Shows only the part that changed. Examples: 1.0.0+1.1 to 1.0.0+1.2 gives "1.1 -> 1.2";
     * 1.0.0+1.1 to 1.1.0+1.1 gives "1.0.0 -> 1.1.0"; both changing gives "1.0.0+1.1 -> 1.1.0+1.2".
     * With no change the full pairs are shown.
     */
    private static String formatCompactTransition(String oldBase, String oldDlc, String newBase, String newDlc)
    {
        String sourceBase = safeVersion(oldBase);
        String sourceDlc = safeVersion(oldDlc);
        String targetBase = safeVersion(newBase);
        String targetDlc = safeVersion(newDlc);

        boolean baseChanged = !sourceBase.equals(targetBase);
        boolean dlcChanged = !sourceDlc.equals(targetDlc);
        if (baseChanged && dlcChanged)
        {
            return sourceBase + "+" + sourceDlc + " -> " + targetBase + "+" + targetDlc;
        }
        if (baseChanged)
        {
            return sourceBase + " -> " + targetBase;
        }
        if (dlcChanged)
        {
            return sourceDlc + " -> " + targetDlc;
        }
        return sourceBase + "+" + sourceDlc + " -> " + targetBase + "+" + targetDlc;
    }

    // Parses "base+dlc", or a bare dlc version combined with the given default base.
    private static VersionState parseVersionState(String raw, String defaultBase)
    {
        if (raw == null || raw.isBlank())
        {
            return null;
        }
        String normalized = raw.trim();
        // Splits at the first '+'. Example: "1.0.0+2.1" gives base 1.0.0, DLC 2.1, explicit.
        // "+2.1" is still explicit, with the base defaulted to "1.0.0" rather than to defaultBase.
        int plus = normalized.indexOf('+');
        if (plus >= 0)
        {
            String base = normalized.substring(0, plus).trim();
            String dlc = normalized.substring(plus + 1).trim();
            return new VersionState(safeVersion(base), safeVersion(dlc), true);
        }
        return new VersionState(safeVersion(defaultBase), safeVersion(normalized), false);
    }

    /**
     * Checks whether a package starts at the rollback marker. Explicit markers compare the whole
     * pair, and bare markers compare only the DLC version.
     */
    private static boolean rollbackMarkerMatchesSource(String rollbackFrom, String sourceBase, String sourceDlc)
    {
        VersionState marker = parseVersionState(rollbackFrom, sourceBase);
        if (marker == null)
        {
            return false;
        }
        if (marker.explicitBase)
        {
            return stateEquals(marker.base, marker.dlc, sourceBase, sourceDlc);
        }
        return safeVersion(marker.dlc).equals(safeVersion(sourceDlc));
    }

    /**
     * The DLC versions must match, and the base must match only when the target named one
     * explicitly.
     */
    private static boolean stateMatchesTarget(String base, String dlc, VersionState target)
    {
        if (target == null)
        {
            return false;
        }
        if (!safeVersion(dlc).equals(target.dlc))
        {
            return false;
        }
        if (!target.explicitBase)
        {
            return true;
        }
        return safeVersion(base).equals(target.base);
    }

    private static boolean stateEquals(String leftBase, String leftDlc, String rightBase, String rightDlc)
    {
        return safeVersion(leftBase).equals(safeVersion(rightBase))
                && safeVersion(leftDlc).equals(safeVersion(rightDlc));
    }

    /**
     * Parsed version target. explicitBase records whether the base came from the text, which
     * decides whether comparisons check it. The constructor normalizes both versions.
     */
    private static final class VersionState
    {
        private final String base;
        private final String dlc;
        private final boolean explicitBase;

        private VersionState(String base, String dlc, boolean explicitBase)
        {
            this.base = safeVersion(base);
            this.dlc = safeVersion(dlc);
            this.explicitBase = explicitBase;
        }
    }

    /**
     * From/to pairs of an offered update chain, compared field by field against the stored skip
     * section.
     */
    private static final class UpdatePromptSpan
    {
        private String fromBase;
        private String fromDlc;
        private String toBase;
        private String toDlc;
    }

    /**
     * Compares dot-separated parts as integers. Missing parts count as 0, and so do non-numeric or
     * overflowing parts, and anything after '-' in a part is dropped. Example: "1.10" is greater
     * than "1.9". On a numeric tie it falls back to case-insensitive text order, so "1.2-beta"
     * sorts after "1.2" and "1.0" before "1.0.0".
     */
    private static int compareVersion(String a, String b)
    {
        String[] left = safeVersion(a).split("\\.");
        String[] right = safeVersion(b).split("\\.");
        int max = Math.max(left.length, right.length);
        for (int i = 0; i < max; i++)
        {
            int l = parseVersionPart(i < left.length ? left[i] : "0");
            int r = parseVersionPart(i < right.length ? right[i] : "0");
            if (l != r)
            {
                return Integer.compare(l, r);
            }
        }
        return safeVersion(a).compareToIgnoreCase(safeVersion(b));
    }

    /**
     * Public entry to the same ordering used for picking update chains.
     */
    public static int compareVersions(String a, String b)
    {
        return compareVersion(a, b);
    }

    private static int parseVersionPart(String part)
    {
        if (part == null)
        {
            return 0;
        }
        String normalized = part.trim();
        int idx = normalized.indexOf('-');
        if (idx >= 0)
        {
            normalized = normalized.substring(0, idx);
        }
        try
        {
            return Integer.parseInt(normalized);
        }
        catch (NumberFormatException ignored)
        {
            return 0;
        }
    }

    /**
     * Uses only the first configured DLC root. Without any root, the public methods return empty
     * or failed results.
     */
    private static Path getDlcRoot()
    {
        return DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
    }

    /**
     * Makes a path relative to the game folder with forward slashes. It tries real paths first,
     * which follow links but need the path to exist, then a plain lexical prefix check, and
     * otherwise returns the absolute path. Example: game /g and /g/mods/a.jar give "mods/a.jar".
     */
    private static String toGameRelativePath(Path path)
    {
        if (path == null)
        {
            return "";
        }
        Path gameDir = DlcPaths.gameDir().toAbsolutePath().normalize();
        Path normalized = path.toAbsolutePath().normalize();
        try
        {
            Path gameReal = gameDir.toRealPath();
            Path pathReal = normalized.toRealPath();
            if (pathReal.startsWith(gameReal))
            {
                return gameReal.relativize(pathReal).toString().replace('\\', '/');
            }
        }
        catch (Exception ignored)
        {
        }
        try
        {
            if (normalized.startsWith(gameDir))
            {
                return gameDir.relativize(normalized).toString().replace('\\', '/');
            }
        }
        catch (Exception ignored)
        {
        }
        return normalized.toString().replace('\\', '/');
    }

    /**
     * Absolute stored paths are used as they are, and relative ones resolve against the game
     * folder. A blank input gives an empty Path.
     */
    private static Path resolveStoredPath(String rawPath)
    {
        if (rawPath == null || rawPath.isBlank())
        {
            return Path.of("");
        }
        Path path = Path.of(rawPath);
        if (path.isAbsolute())
        {
            return path.normalize();
        }
        return DlcPaths.gameDir().resolve(path).normalize();
    }

    /**
     * Mutable state shared by one apply or rollback pass. Every operation adds to meta's restore
     * and created lists through backupPath and backupOrCreate, and rollbackUpdate reads those
     * lists back. stagingRoot is null during rollbackTo. The two flags tell the caller whether
     * required or remote content changed.
     */
    private static class UpdateContext
    {
        private final Path dlcRoot;
        private final Path stagingRoot;
        private final Path backupRoot;
        private final DlcUpdateMeta meta;
        private boolean addedRequired;
        private boolean addedRemote;

        UpdateContext(Path dlcRoot, Path stagingRoot, Path backupRoot, DlcUpdateMeta meta)
        {
            this.dlcRoot = dlcRoot;
            this.stagingRoot = stagingRoot;
            this.backupRoot = backupRoot;
            this.meta = meta;
        }
    }

    /**
     * Wraps a config read with the path-based layout so it can be written back the same way. load
     * gives null for missing or unreadable files.
     */
    private static class JsonObjectHolder
    {
        private final JsonObject obj;

        private JsonObjectHolder(JsonObject obj)
        {
            this.obj = obj;
        }

        static JsonObjectHolder load(Path path)
        {
            if (path == null || !Files.exists(path))
            {
                return null;
            }
            JsonObject obj = DcConfigIO.read(path, layoutForPath(path));
            if (obj == null)
            {
                return null;
            }
            return new JsonObjectHolder(obj);
        }

        void save(Path path)
        {
            if (path == null || obj == null)
            {
                return;
            }
            DcConfigIO.write(path, obj, layoutForPath(path));
        }
    }

    /**
     * Installed version plus the packages to apply, in order. A null list is stored as empty.
     */
    public static class UpdateCheckResult
    {
        private final DlcUpdateVersion current;
        private final List<DlcUpdatePackage> updates;

        public UpdateCheckResult(DlcUpdateVersion current, List<DlcUpdatePackage> updates)
        {
            this.current = current;
            this.updates = updates == null ? List.of() : updates;
        }

        public DlcUpdateVersion getCurrent()
        {
            return current;
        }

        public List<DlcUpdatePackage> getUpdates()
        {
            return updates;
        }

        public boolean hasUpdates()
        {
            return updates != null && !updates.isEmpty();
        }
    }

    /**
     * Outcome of applying updates. success and missing are exclusive: missing means modify targets
     * were absent and the caller may retry with forceMissing. empty() counts as success with
     * message "empty". The two flags report added or refreshed required and remote content.
     */
    public static class UpdateApplyResult
    {
        private final boolean success;
        private final boolean missing;
        private final String message;
        private final List<String> missingPaths;
        private final boolean addedRequired;
        private final boolean addedRemote;

        private UpdateApplyResult(boolean success, boolean missing, String message, List<String> missingPaths, boolean addedRequired, boolean addedRemote)
        {
            this.success = success;
            this.missing = missing;
            this.message = message;
            this.missingPaths = missingPaths == null ? List.of() : missingPaths;
            this.addedRequired = addedRequired;
            this.addedRemote = addedRemote;
        }

        static UpdateApplyResult success(String message, boolean addedRequired, boolean addedRemote)
        {
            return new UpdateApplyResult(true, false, message, List.of(), addedRequired, addedRemote);
        }

        static UpdateApplyResult failed(String message)
        {
            return new UpdateApplyResult(false, false, message, List.of(), false, false);
        }

        static UpdateApplyResult missing(List<String> missingPaths)
        {
            return new UpdateApplyResult(false, true, "missing", missingPaths, false, false);
        }

        static UpdateApplyResult empty()
        {
            return new UpdateApplyResult(true, false, "empty", List.of(), false, false);
        }

        public boolean isSuccess()
        {
            return success;
        }

        public boolean isMissing()
        {
            return missing;
        }

        public String getMessage()
        {
            return message;
        }

        public List<String> getMissingPaths()
        {
            return missingPaths;
        }

        public boolean hasRequiredAdd()
        {
            return addedRequired;
        }

        public boolean hasRemoteAdd()
        {
            return addedRemote;
        }
    }

    /**
     * Outcome of rollbackTo. On success, version holds the DLC version reached. On failure,
     * version is null and message gives the reason.
     */
    public static class UpdateRollbackResult
    {
        private final boolean success;
        private final String version;
        private final String message;

        private UpdateRollbackResult(boolean success, String version, String message)
        {
            this.success = success;
            this.version = version;
            this.message = message;
        }

        static UpdateRollbackResult success(String version)
        {
            return new UpdateRollbackResult(true, version, "ok");
        }

        static UpdateRollbackResult failed(String message)
        {
            return new UpdateRollbackResult(false, null, message);
        }

        public boolean isSuccess()
        {
            return success;
        }

        public String getVersion()
        {
            return version;
        }

        public String getMessage()
        {
            return message;
        }
    }
}
