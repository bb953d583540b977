/*
 * Exercises the local DLC update service end to end on a temporary game. Update zips in DLC/update
 * are found and ordered into a chain from the current version, then applied, recorded, rolled
 * back, skipped, and turned into rows for the update manager. Each test starts from setUp's game,
 * which holds three config files and a.zip, the 1.0.0 to 1.1.0 package. That package deletes,
 * moves, adds and modifies files. Applying leaves a backup folder per update under DLC/tmp, named
 * base+target, and records the version in DLC/info/version.dc. rollbackTo is expected to restore
 * earlier file contents from these.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.core.TestGame;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.selladex.dlc_manager.client.update.UpdateZips.*;
import static org.junit.jupiter.api.Assertions.*;

class DlcUpdateServiceTest {
    // 1.0.0 -> 1.1.0: del, move, add with appliedTarget, modify (dc syntax, [del] last inside [file]).
    private static final String FIRST = version("1.0.0", "1.1.0") + "changelog = \"First\"\n"
            + "[file]\n  move:\n    \"config/m1.txt\" = \"config/moved/m1.txt\"\n"
            + "  add:\n    \"files/extra.txt\":\n      appliedTarget = \"config/extra.txt\"\n"
            + "  modify:\n    \"config/settings.txt\":\n      find = \"speed=1\"\n      replace = \"speed=2\"\n"
            + "  [del]\n    \"config/old.txt\"\n";
    /**
     * Second link of the chain, 1.1.0 to 1.2.0, which adds one file taken from the zip entry
     * two.txt.
     */
    private static final String SECOND = version("1.1.0", "1.2.0")
            + "[file]\n  add:\n    \"two.txt\":\n      appliedTarget = \"config/two.txt\"\n";

    @TempDir
    Path game;
    /**
     * Set in setUp from each test's new game directory.
     */
    Path dlc;
    Path updates;

    @BeforeEach
    void setUp() throws Exception {
        TestGame.start(game);
        dlc = game.resolve("DLC");
        updates = dlc.resolve("update");
        write(game.resolve("config/m1.txt"), "m1");
        // There are two matching lines, so the modify step must replace every occurrence of
        // speed=1, not only the first.
        write(game.resolve("config/settings.txt"), "speed=1\nspeed=1\n");
        write(game.resolve("config/old.txt"), "old");
        // After the metadata text, zip takes pairs of entry name and contents; here extra.txt is
        // what the add step copies.
        zip(updates.resolve("a.zip"), FIRST, "files/extra.txt", "extra");
    }

    @Test
    void appliesChainInOrderAndRollsBack() throws Exception {
        zip(updates.resolve("b.zip"), SECOND, "two.txt", "two");
        // other.zip starts at 0.9.0, which no version in the chain reaches, so it must be left out
        // of the chain.
        zip(updates.resolve("other.zip"), version("0.9.0", "2.0.0"));

        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates();
        // Chain entries are named after the zip files and follow the versions: a takes 1.0.0 to
        // 1.1.0, then b takes 1.1.0 to 1.2.0.
        assertEquals(List.of("a", "b"), check.getUpdates().stream().map(DlcUpdatePackage::getName).toList());
        assertTrue(DlcUpdateService.applyUpdates(check.getUpdates(), false).isSuccess());

        assertFalse(Files.exists(game.resolve("config/old.txt")));
        assertEquals("m1", Files.readString(game.resolve("config/moved/m1.txt")));
        assertEquals("extra", Files.readString(game.resolve("config/extra.txt")));
        assertEquals("speed=2\nspeed=2\n", Files.readString(game.resolve("config/settings.txt")));
        assertEquals("two", Files.readString(game.resolve("config/two.txt")));
        // The first update's backup folder keeps its metadata and the deleted file's old content.
        assertTrue(Files.exists(dlc.resolve("tmp/1.0.0+1.1.0/meta.dc")));
        assertEquals("old", Files.readString(dlc.resolve("tmp/1.0.0+1.1.0/config/old.txt")));
        assertTrue(Files.exists(dlc.resolve("tmp/1.0.0+1.2.0/meta.dc")));
        DlcUpdateVersion version = DlcUpdateVersion.load(dlc);
        assertEquals("1.2.0", version.getDlc());
        // Only FIRST carries a changelog, and the recorded changelogShown is that update's
        // version, not the final 1.0.0+1.2.0.
        assertEquals("1.0.0+1.1.0", version.getChangelogShown());
        assertTrue(Files.exists(dlc.resolve("info/version.dc")));

        // Rolling back to the state before both updates must undo everything: the deleted and
        // moved files return, the settings text reverts, and the added files go.
        assertTrue(DlcUpdateService.rollbackTo("1.0.0+1.0.0").isSuccess());
        assertEquals("old", Files.readString(game.resolve("config/old.txt")));
        assertEquals("m1", Files.readString(game.resolve("config/m1.txt")));
        assertEquals("speed=1\nspeed=1\n", Files.readString(game.resolve("config/settings.txt")));
        assertFalse(Files.exists(game.resolve("config/moved/m1.txt")));
        assertFalse(Files.exists(game.resolve("config/extra.txt")));
        assertFalse(Files.exists(game.resolve("config/two.txt")));
        version = DlcUpdateVersion.load(dlc);
        assertEquals("1.0.0", version.getDlc());
        // rollbackFrom records the base+dlc version that was left by the rollback.
        assertEquals("1.0.0+1.2.0", version.getRollbackFrom());
        // After a rollback nothing is offered until asked explicitly.
        assertFalse(DlcUpdateService.checkForUpdates().hasUpdates());
        // Passing true ignores the rolled-back state and offers both packages again.
        assertEquals(2, DlcUpdateService.checkForUpdates(true).getUpdates().size());
    }

    @Test
    void skippedUpdateIsNotOfferedUntilTheTargetChanges() throws Exception {
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates();
        // A check leaves a candidate for the title-screen prompt; once the update is skipped, no
        // candidate is left.
        assertNotNull(DlcUpdateRuntime.pollTitlePromptCandidate());
        DlcUpdateService.skipPromptForUpdate(check);
        assertTrue(DlcUpdateService.isPromptSkippedForUpdate(DlcUpdateService.checkForUpdates()));
        assertNull(DlcUpdateRuntime.pollTitlePromptCandidate());

        // Adding b.zip raises the chain's target to 1.2.0, so the skip recorded for 1.1.0 no
        // longer matches.
        zip(updates.resolve("b.zip"), SECOND, "two.txt", "two");
        assertFalse(DlcUpdateService.isPromptSkippedForUpdate(DlcUpdateService.checkForUpdates()));
    }

    @Test
    void missingModifyTargetNeedsForce() throws Exception {
        // With the modify target gone, a normal apply stops, reports the path and leaves the
        // version short of 1.1.0. Forcing applies the package anyway, so the add step still runs.
        Files.delete(game.resolve("config/settings.txt"));
        List<DlcUpdatePackage> chain = DlcUpdateService.checkForUpdates().getUpdates();

        DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(chain, false);
        assertTrue(result.isMissing());
        assertEquals(List.of("config/settings.txt"), result.getMissingPaths());
        assertNotEquals("1.1.0", DlcUpdateVersion.load(dlc).getDlc());

        assertTrue(DlcUpdateService.applyUpdates(chain, true).isSuccess());
        assertEquals("1.1.0", DlcUpdateVersion.load(dlc).getDlc());
        assertEquals("extra", Files.readString(game.resolve("config/extra.txt")));
    }

    @Test
    void folderAddGoesIntoAnExistingFolderNamedWithoutSlashButNeverOverAFile() throws Exception {
        // kit holds a stale file that override = all must remove, and plain.txt is a file where
        // the second add would want a folder.
        write(game.resolve("config/kit/one.txt"), "old");
        write(game.resolve("config/kit/stale.txt"), "stale");
        write(game.resolve("config/plain.txt"), "plain");
        // "kit" names a folder in the zip, and its target config/kit has no trailing slash, so the
        // contents land inside the existing folder and override = all replaces it wholly. "other"
        // targets an existing file, which must stay as it was.
        Path kit = zip(updates.resolve("kit.zip"), version("1.0.0", "1.1.0") + "[file]\n  add:\n"
                + "    \"kit\":\n      appliedTarget = \"config/kit\"\n      override = \"all\"\n"
                + "    \"other\":\n      appliedTarget = \"config/plain.txt\"\n",
                "kit/one.txt", "new", "kit/two.txt", "two", "other/x.txt", "x");

        // fromZip builds a package straight from one file, so this applies it without a chain
        // check.
        assertTrue(DlcUpdateService.applyUpdates(List.of(DlcUpdatePackage.fromZip(kit)), false).isSuccess());
        assertEquals("new", Files.readString(game.resolve("config/kit/one.txt")));
        assertEquals("two", Files.readString(game.resolve("config/kit/two.txt")));
        assertFalse(Files.exists(game.resolve("config/kit/stale.txt")));
        assertEquals("plain", Files.readString(game.resolve("config/plain.txt")));
    }

    @Test
    void rollbackPutsBackTheFileAsItWasBeforeAnUpdateThatReplacesAndThenModifiesIt() throws Exception {
        // The add replaces settings.txt with speed=5, and the modify in the same package then
        // turns that into speed=6. Rollback must bring back the two original lines, not the added
        // file's content.
        Path pkg = zip(updates.resolve("c.zip"), version("1.0.0", "1.1.0") + "[file]\n  add:\n"
                + "    \"settings.txt\":\n      appliedTarget = \"config/settings.txt\"\n      override = \"true\"\n"
                + "  modify:\n    \"config/settings.txt\":\n      find = \"speed=5\"\n      replace = \"speed=6\"\n",
                "settings.txt", "speed=5\n");

        assertTrue(DlcUpdateService.applyUpdates(List.of(DlcUpdatePackage.fromZip(pkg)), false).isSuccess());
        assertEquals("speed=6\n", Files.readString(game.resolve("config/settings.txt")));
        assertTrue(DlcUpdateService.rollbackTo("1.0.0+1.0.0").isSuccess());
        assertEquals("speed=1\nspeed=1\n", Files.readString(game.resolve("config/settings.txt")));
    }

    @Test
    void managerRowsFromHistoryPendingAndSelfUpdate() throws Exception {
        zip(updates.resolve("b.zip"), SECOND, "two.txt", "two");
        // Only a.zip is applied, so b.zip stays pending for the planner.
        DlcUpdateService.applyUpdates(List.of(DlcUpdatePackage.fromZip(updates.resolve("a.zip"))), false);
        // A self-update history record built by hand. No backup file is created, and the expected
        // row shows only the two manager versions.
        DlcSelfUpdateService.SelfUpdateHistory self = new DlcSelfUpdateService.SelfUpdateHistory();
        self.oldVersion = "1.0.0";
        self.newVersion = "1.1.0";
        self.backupFile = "tmp/selfupdate/dlc_manager-1.0.0.jar.1.bak";

        DlcUpdateRuntime.ClientUpdateSnapshot snap = DlcUpdateRuntime.loadClientSnapshot(dlc);
        DlcUpdateRowPlanner.PlanResult plan = DlcUpdateRowPlanner.planClientRows(snap.history, self,
                snap.updateCheck, snap.rolledBackMode, snap.baseVersion, snap.currentVersion);
        assertTrue(plan.hasVisibleUpdates);
        // Each row reads action, old>new display versions, then rollbackTarget: the pending update
        // has none (null), the applied update can roll back to 1.0.0+1.0.0, and the manager row
        // targets its old version.
        assertRows(plan, "UPDATE 1.0.0+1.1.0>1.0.0+1.2.0 null", "ROLLBACK 1.0.0+1.0.0>1.0.0+1.1.0 1.0.0+1.0.0",
                "MANAGER_ROLLBACK 1.0.0>1.1.0 1.0.0");

        // After rolling back, the undone update is offered again; rolling back to its target is accepted.
        assertTrue(DlcUpdateService.rollbackTo(plan.rows.get(1).rollbackTarget).isSuccess());
        snap = DlcUpdateRuntime.loadClientSnapshot(dlc);
        assertTrue(snap.rolledBackMode);
        // With no self-update history passed, only DLC rows remain.
        plan = DlcUpdateRowPlanner.planClientRows(snap.history, null,
                snap.updateCheck, snap.rolledBackMode, snap.baseVersion, snap.currentVersion);
        // In rolled-back mode the undone update is offered as REUPDATE and does not count as a
        // visible update; b.zip gets no row of its own.
        assertFalse(plan.hasVisibleUpdates);
        assertRows(plan, "REUPDATE 1.0.0+1.0.0>1.0.0+1.1.0 null");
    }

    /**
     * Joins each row's fields into one string, so a whole plan can be compared against a list of
     * strings.
     */
    private static void assertRows(DlcUpdateRowPlanner.PlanResult plan, String... rows) {
        assertEquals(List.of(rows), plan.rows.stream().map(r -> r.action + " " + r.displayOldVersion + ">"
                + r.displayNewVersion + " " + r.rollbackTarget).toList());
    }
}
