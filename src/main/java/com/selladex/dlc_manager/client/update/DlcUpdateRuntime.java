/*
 * Holds one volatile prompt flag and gathers the version, history and pending-update data the
 * update manager reads. pollTitlePromptCandidate only reads the flag. The caller must call
 * markPrompted once it shows the prompt, or later polls return the same candidate again.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.DlcPathConfig;

import java.nio.file.Path;
import java.util.List;

/** Client-session update state: the once-a-session prompt flag and the data the update manager shows. */
public final class DlcUpdateRuntime {
    /**
     * volatile, so a flag set on one thread is seen by polls made on another.
     */
    private static volatile boolean prompted;

    private DlcUpdateRuntime() {
    }

    public static boolean isPrompted() {
        return prompted;
    }

    public static void markPrompted() {
        prompted = true;
    }

    /** The pending update to prompt for on the title screen, or null (already prompted, manager off, none, or skipped). */
    public static DlcUpdateService.UpdateCheckResult pollTitlePromptCandidate() {
        if (prompted) {
            return null;
        }
        // Calls checkForUpdates on every poll until the flag is set.
        DlcUpdateService.UpdateCheckResult result = DlcUpdateService.checkForUpdates();
        return result.hasUpdates() && !DlcUpdateService.isPromptSkippedForUpdate(result) ? result : null;
    }

    public static boolean isUpdateManagerEnabled() {
        return DlcPathConfig.isUpdateManagerOn();
    }

    // Built like DlcServerService.writeUpdateState builds the server's update state.
    public static ClientUpdateSnapshot loadClientSnapshot(Path dlcRoot) {
        DlcUpdateVersion version = DlcUpdateVersion.load(dlcRoot);
        ClientUpdateSnapshot snapshot = new ClientUpdateSnapshot();
        // Uses the same blank-to-"1.0.0" rule as the row planner, so the pairs it compares match.
        snapshot.baseVersion = orDefault(version.getBase());
        snapshot.currentVersion = orDefault(version.getDlc());
        snapshot.rollbackFrom = version.getRollbackFrom();
        snapshot.rolledBackMode = DlcUpdateService.isRollbackMarkerActive(
                snapshot.rollbackFrom, snapshot.baseVersion, snapshot.currentVersion);
        // While rolled back, history comes from rollbackFrom and the pending list is left empty.
        // The planner therefore shows REUPDATE and ROLLBACK rows but no UPDATE rows.
        snapshot.history = snapshot.rolledBackMode
                ? DlcUpdateService.listUpdateHistoryFrom(snapshot.rollbackFrom)
                : DlcUpdateService.listUpdateHistory();
        snapshot.updateCheck = snapshot.rolledBackMode
                ? new DlcUpdateService.UpdateCheckResult(version, List.of())
                : DlcUpdateService.checkForUpdates();
        return snapshot;
    }

    private static String orDefault(String version) {
        return version == null || version.isBlank() ? "1.0.0" : version.trim();
    }

    public static final class ClientUpdateSnapshot {
        public String currentVersion;
        public String baseVersion;
        public String rollbackFrom;
        public boolean rolledBackMode;
        public DlcUpdateService.UpdateCheckResult updateCheck;
        public List<DlcUpdateMeta> history;
    }
}
