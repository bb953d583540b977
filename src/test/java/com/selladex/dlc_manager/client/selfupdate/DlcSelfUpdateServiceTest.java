/*
 * Calls DlcSelfUpdateService directly, without screens. An old mod jar sits in mods/, and a newer
 * file description and jar sit in a folder served by WebStandIn. The test then checks for the
 * update, skips its prompt, downloads it and rolls back, asserting after each step the jar files,
 * the skip store and the update history.
 */
package com.selladex.dlc_manager.client.selfupdate;

import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.update.DlcUpdateSkipStore;
import com.selladex.dlc_manager.core.TestGame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebStandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DlcSelfUpdateServiceTest {
    @TempDir
    Path game;
    @TempDir
    Path data;

    @Test
    void replacesModJarWithNewerCurseForgeFileAndRollsBack() throws Exception {
        Path mods = Files.createDirectories(game.resolve("mods"));
        Files.writeString(mods.resolve("dlc_manager-1.0.0.jar"), "old");
        // The game is started after the old jar is in mods/, so the service finds it as the
        // current mod file.
        TestGame.start(game);
        Path file = Files.createDirectories(data.resolve("curseforge/1424546/6000001"));
        // The version 1.2.0 in displayName is what checkForUpdate reports as latestVersion.
        Files.writeString(file.resolve("file.json"), "{\"displayName\":\"DLC Manager 1.2.0\",\"fileDate\":\"2025-02-01T00:00:00Z\","
                + "\"gameVersions\":[\"1.21.1\",\"NeoForge\"]}");
        Files.writeString(file.resolve("dlc_manager-1.2.0.jar"), "new");

        try (WebStandIn web = WebStandIn.start(data, 0)) {
            // The API address is set only inside the try, and the finally clears it, so later
            // tests do not reach this web server.
            System.setProperty(CurseForgeClient.API_PROPERTY, "http://127.0.0.1:" + web.port());
            DlcSelfUpdateService.SelfUpdateResult result = DlcSelfUpdateService.checkForUpdate();
            assertTrue(result.hasUpdate);
            assertEquals("1.2.0", result.latestVersion);
            // The skip is recorded here and must be gone after the download, as the readSection
            // check below shows.
            DlcSelfUpdateService.skipPromptForUpdate(result);
            assertTrue(DlcSelfUpdateService.isPromptSkippedForUpdate(result));

            assertTrue(DlcSelfUpdateService.downloadUpdate(result).success);
        } finally {
            System.clearProperty(CurseForgeClient.API_PROPERTY);
        }
        assertEquals("new", Files.readString(mods.resolve("dlc_manager-1.2.0.jar")));
        // The download replaced the old jar rather than adding a second one.
        assertFalse(Files.exists(mods.resolve("dlc_manager-1.0.0.jar")));
        assertNull(DlcUpdateSkipStore.readSection("self_update"));
        // The history keeps the replaced jar's name and the new version, which rollbackToPrevious
        // relies on.
        DlcSelfUpdateService.SelfUpdateHistory history = DlcSelfUpdateService.loadHistory();
        assertEquals("dlc_manager-1.0.0.jar", history.oldFileName);
        assertEquals("1.2.0", history.newVersion);

        // Rollback restores the old jar with its content, removes the new one and clears the
        // history.
        assertTrue(DlcSelfUpdateService.rollbackToPrevious());
        assertEquals("old", Files.readString(mods.resolve("dlc_manager-1.0.0.jar")));
        assertFalse(Files.exists(mods.resolve("dlc_manager-1.2.0.jar")));
        assertNull(DlcSelfUpdateService.loadHistory());
    }
}
