/*
 * Builds the ordered rows of the update manager from pending updates, the applied history and, on
 * the client, the last self-update. Client packages and server update infos are each turned into
 * the same DlcUpdateMeta shape, so one planning routine decides every row's action. Versions are
 * compared and shown as "base+dlc" pairs, with a blank part read as "1.0.0". The result also
 * records whether any pending update is not hidden, so a caller can tell whether there is anything
 * worth showing.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.server.DlcServerUpdateInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows of the update manager lists: pending packages (UPDATE), applied history (ROLLBACK to the row's source state),
 * history above the current version after a rollback (REUPDATE) and the last self-update (MANAGER_ROLLBACK).
 */
public final class DlcUpdateRowPlanner {
    private DlcUpdateRowPlanner() {
    }

    public enum Action {
        NONE,
        UPDATE,
        REUPDATE,
        ROLLBACK,
        MANAGER_ROLLBACK
    }

    public enum Type {
        UPDATE,
        MANAGER
    }

    /**
     * One list row. meta is null for the MANAGER row, and rollbackTarget is set only for ROLLBACK
     * and MANAGER_ROLLBACK rows.
     */
    public static final class UpdateRow {
        public DlcUpdateMeta meta;
        public String rollbackTarget;
        public Action action;
        public Type type;
        public String displayOldVersion;
        public String displayNewVersion;
        public String oldVersion;
        public String newVersion;
    }

    public static final class PlanResult {
        public final List<UpdateRow> rows = new ArrayList<>();
        public boolean hasVisibleUpdates;
    }

    /**
     * Skips packages that have no manifest or no version and keeps hidden ones as rows. It then
     * appends the self-update row last, and only when a non-blank backup file is recorded.
     */
    public static PlanResult planClientRows(List<DlcUpdateMeta> history,
                                            DlcSelfUpdateService.SelfUpdateHistory selfHistory,
                                            DlcUpdateService.UpdateCheckResult updateCheck,
                                            boolean rolledBackMode,
                                            String baseVersion,
                                            String currentVersion) {
        List<DlcUpdateMeta> pending = new ArrayList<>();
        if (updateCheck != null) {
            for (DlcUpdatePackage pkg : updateCheck.getUpdates()) {
                if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null) {
                    continue;
                }
                DlcUpdateManifest.VersionInfo info = pkg.getManifest().getVersion();
                pending.add(pendingMeta(info.getBase(), info.getDlcOld(), info.getBaseNew(), info.getDlcNew(),
                        pkg.getManifest().isHidden(), pkg.getManifest().getChangelog()));
            }
        }
        PlanResult plan = plan(history, pending, rolledBackMode, baseVersion, currentVersion);
        if (selfHistory != null && selfHistory.backupFile != null && !selfHistory.backupFile.isBlank()) {
            UpdateRow row = new UpdateRow();
            row.type = Type.MANAGER;
            row.action = Action.MANAGER_ROLLBACK;
            row.oldVersion = selfHistory.oldVersion;
            row.newVersion = selfHistory.newVersion;
            // Blank versions fall back to the recorded file names. rollbackTarget falls back to
            // the backup file, which the check above guarantees is non-blank, so the target is
            // never empty here.
            row.displayOldVersion = orText(selfHistory.oldVersion, selfHistory.oldFileName);
            row.displayNewVersion = orText(selfHistory.newVersion, selfHistory.newFileName);
            row.rollbackTarget = orText(row.displayOldVersion, selfHistory.backupFile);
            plan.rows.add(row);
        }
        return plan;
    }

    /**
     * Does the same planning for the server list, dropping null entries. No manager row is added
     * here.
     */
    public static PlanResult planServerRows(List<DlcUpdateMeta> history,
                                            List<DlcServerUpdateInfo> updates,
                                            boolean rolledBackMode,
                                            String baseVersion,
                                            String currentVersion) {
        List<DlcUpdateMeta> pending = new ArrayList<>();
        if (updates != null) {
            for (DlcServerUpdateInfo info : updates) {
                if (info == null) {
                    continue;
                }
                pending.add(pendingMeta(info.baseOld, info.dlcOld, info.baseNew, info.dlcNew, info.hidden, info.changelog));
            }
        }
        return plan(history, pending, rolledBackMode, baseVersion, currentVersion);
    }

    // Pending updates first (newest target on top), then the history from the newest state back.
    private static PlanResult plan(List<DlcUpdateMeta> history, List<DlcUpdateMeta> pending,
                                   boolean rolledBackMode, String baseVersion, String currentVersion) {
        PlanResult plan = new PlanResult();
        for (int i = pending.size() - 1; i >= 0; i--) {
            DlcUpdateMeta meta = pending.get(i);
            plan.rows.add(row(meta, Action.UPDATE));
            // A hidden pending update still gets a row, but it leaves hasVisibleUpdates false
            // unless some other pending update is visible.
            plan.hasVisibleUpdates |= !meta.isHidden();
        }
        String current = pair(baseVersion, currentVersion);
        // Outside rolled-back mode every history row is a ROLLBACK. Take a history listed newest
        // first with targets 1.0.0+1.4.0, 1.0.0+1.3.0 and 1.0.0+1.2.0, and a current pair of
        // 1.0.0+1.3.0: the first row is REUPDATE and the other two are ROLLBACK. If no target
        // matches, every row stays REUPDATE.
        boolean reachedCurrent = !rolledBackMode;
        for (DlcUpdateMeta meta : history == null ? List.<DlcUpdateMeta>of() : history) {
            if (meta == null) {
                continue;
            }
            // After a rollback the chain starts at rollbackFrom: rows until the current state are re-applicable.
            if (!reachedCurrent && pair(targetBase(meta), targetDlc(meta)).equals(current)) {
                reachedCurrent = true;
            }
            UpdateRow row = row(meta, reachedCurrent ? Action.ROLLBACK : Action.REUPDATE);
            if (row.action == Action.ROLLBACK) {
                // Rolling back restores the row's source pair: an update from 1.0.0+1.2.0 to
                // 1.0.0+1.3.0 gets the target "1.0.0+1.2.0".
                row.rollbackTarget = row.displayOldVersion;
            }
            plan.rows.add(row);
        }
        return plan;
    }

    /**
     * New values fall back to the old ones when blank. With base 1.0.0, dlc 1.1.0, no baseNew and
     * dlcNew 1.2.0, the row shows "1.0.0+1.1.0" to "1.0.0+1.2.0", and newVersion is "1.2.0".
     */
    private static UpdateRow row(DlcUpdateMeta meta, Action action) {
        UpdateRow row = new UpdateRow();
        row.meta = meta;
        row.action = action;
        row.type = Type.UPDATE;
        row.oldVersion = version(meta.getDlcOld());
        row.newVersion = targetDlc(meta);
        row.displayOldVersion = pair(meta.getBaseOld(), meta.getDlcOld());
        row.displayNewVersion = pair(targetBase(meta), targetDlc(meta));
        return row;
    }

    /**
     * Wraps a pending update's versions, hidden flag and changelog in a DlcUpdateMeta, so pending
     * rows and history rows are built by the same code.
     */
    private static DlcUpdateMeta pendingMeta(String baseOld, String dlcOld, String baseNew, String dlcNew,
                                             boolean hidden, Map<String, String> changelog) {
        DlcUpdateMeta meta = new DlcUpdateMeta();
        meta.setBaseOld(baseOld);
        meta.setDlcOld(dlcOld);
        meta.setBaseNew(baseNew);
        meta.setDlcNew(dlcNew);
        meta.setHidden(hidden);
        meta.setChangelog(changelog);
        return meta;
    }

    private static String targetBase(DlcUpdateMeta meta) {
        return version(orText(meta.getBaseNew(), meta.getBaseOld()));
    }

    private static String targetDlc(DlcUpdateMeta meta) {
        return version(orText(meta.getDlcNew(), meta.getDlcOld()));
    }

    /**
     * pair(null, " 2.0 ") gives "1.0.0+2.0". History targets must be built the same way as the
     * current pair, or the rolled-back match never succeeds.
     */
    private static String pair(String base, String dlc) {
        return version(base) + "+" + version(dlc);
    }

    private static String version(String value) {
        return value == null || value.isBlank() ? "1.0.0" : value.trim();
    }

    /**
     * Unlike version, this falls back to the trimmed fallback, or "" when there is none, rather
     * than "1.0.0".
     */
    private static String orText(String value, String fallback) {
        if (value != null && !value.isBlank()) {
            return value.trim();
        }
        return fallback == null ? "" : fallback.trim();
    }
}
