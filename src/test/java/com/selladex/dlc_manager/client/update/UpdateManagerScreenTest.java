/*
 * Runs four ordered tests on one client session, each starting from the state the previous one
 * left. Setup serves two Modrinth versions of a mod and two downloadable packages. It installs v1
 * of that mod in DLC/mods with its remote record, and queues six packages, s1 to s6, that step the
 * DLC from 1.0.0 to 1.0.6. Later tests add packages past the reached version and click rows by
 * screen coordinates. They then check version.dc, game files and the backups under DLC/tmp.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.ClientConsole;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.selladex.dlc_manager.client.update.UpdateZips.*;
import static org.junit.jupiter.api.Assertions.*;

// The update manager and update packages, through the prompt, manager, missing-files, result and URL screens
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateManagerScreenTest {
    /**
     * Static so the server, game and client state carry over from one ordered test to the next.
     */
    @TempDir
    static Path root;
    private static Path game;
    private static Path dlc;
    private static WebStandIn web;

    @BeforeAll
    static void start() throws IOException {
        Path data = root.resolve("web");
        // Two Modrinth versions, v1 and v2, of coolproj, each with a version.json and a jar whose
        // contents are "cool 1" or "cool 2".
        for (int v = 1; v <= 2; v++) {
            write(data.resolve("modrinth/coolproj/v" + v + "/version.json"),
                    "{\"version_number\":\"" + v + ".0\",\"game_versions\":[\"1.21.1\"],\"loaders\":[\"neoforge\"]}");
            write(data.resolve("modrinth/coolproj/v" + v + "/cool-" + v + ".0.jar"), "cool " + v);
        }
        // stale.zip starts at 1.0.0, behind the version the URL test runs at, so importing it must
        // be rejected.
        zip(data.resolve("files/stale.zip"), version("1.0.0", "1.0.1"));
        // cool.zip goes from 1.0.6 to 1.0.7 and asks the remote mod coolmod to move to Modrinth
        // version v2.
        zip(data.resolve("files/cool.zip"), version("1.0.6", "1.0.7") + "[update]\n  remote:\n    coolmod:\n      modrinth = \"v2\"\n");
        web = WebStandIn.start(data, 0);
        System.setProperty(ModrinthClient.API_PROPERTY, "http://127.0.0.1:" + web.port() + "/v2");

        game = root.resolve("game");
        dlc = game.resolve("DLC");
        write(game.resolve("config/dlc_manager/config.dc"), "ui:\n  isSelfUpdateAutoCheckOn = false\n");
        // The remote record ties coolmod to its project, its installed version v1 and its file
        // cool-1.0.jar.
        write(dlc.resolve("remote/mods/cool.dc"), "identifier = \"coolmod\"\nmodrinth_projectid = \"coolproj\"\n"
                + "modrinth_versionid = \"v1\"\nfile_name = \"cool-1.0.jar\"\n");
        write(dlc.resolve("mods/cool-1.0.jar"), "cool 1");
        for (int i = 1; i <= 6; i++) {
            // Each package steps one patch version, from 1.0.(i-1) to 1.0.i; for example i = 3
            // gives 1.0.2 to 1.0.3.
            zip(dlc.resolve("update/s" + i + ".zip"), version("1.0." + (i - 1), "1.0." + i));
        }
        ClientConsole.start(game);
    }

    @AfterAll
    static void stop() {
        web.close();
        System.clearProperty(ModrinthClient.API_PROPERTY);
    }

    @Test
    @Order(1)
    void startupPromptAppliesTheChainAndTheManagerScrollsToItsOldestRow() {
        String prompt = ClientConsole.await("screen DlcUpdatePromptScreen");
        // The prompt lists every link of the chain; the first and fifth are checked.
        assertTrue(prompt.contains("\"- 1.0.0 -> 1.0.1\"") && prompt.contains("\"- 1.0.4 -> 1.0.5\""), prompt);
        String result = ClientConsole.await("\"Update applied.\"", "click Update", "click Confirm");
        assertTrue(result.contains("\"Restart the game to finish the update.\""), result);

        String manager = ClientConsole.run("click Restart later", "/dlcmanager updatemanager", "show");
        // The newest row sits at the top at y 70, with DLC version 1.0.6, and the oldest is out of
        // view until one wheel step down brings it to y 150.
        assertTrue(manager.contains("text 24,70 \"1.0.0+1.0.5 -> 1.0.0+1.0.6\"") && manager.contains("\"DLC version: 1.0.6\""), manager);
        assertFalse(manager.contains("\"1.0.0+1.0.0 -> 1.0.0+1.0.1\""), manager);
        String scrolled = ClientConsole.run("scroll 200 100 -1", "show");
        assertTrue(scrolled.contains("text 24,150 \"1.0.0+1.0.0 -> 1.0.0+1.0.1\""), scrolled);
    }

    @Test
    @Order(2)
    void forceAppliesOnlyTheChosenUpdateWhoseRowThenRollsItBack() throws IOException {
        // a.zip modifies config/gone.txt, which does not exist, and b.zip follows it; the row's
        // Update button must apply a.zip alone.
        zip(dlc.resolve("update/a.zip"), version("1.0.6", "1.1.0") + "[file]\n  add:\n    \"a.txt\":\n      appliedTarget = \"config/a.txt\"\n"
                + "  modify:\n    \"config/gone.txt\":\n      find = \"x\"\n      replace = \"y\"\n", "a.txt", "A");
        zip(dlc.resolve("update/b.zip"), version("1.1.0", "1.2.0"));
        String manager = ClientConsole.run("key esc", "/dlcmanager updatemanager", "show");
        // The row and button positions are checked first, so clickat 363 106 lands inside the
        // Update button at 323,98.
        assertTrue(manager.contains("text 24,102 \"1.0.0+1.0.6 -> 1.0.0+1.1.0\"") && manager.contains("Button \"Update\" 323,98"), manager);

        // Confirming leads to the missing-files screen, which lists gone.txt.
        String missing = ClientConsole.await("\"- config/gone.txt\"", "clickat 363 106", "click Confirm");
        assertTrue(missing.contains("screen DlcUpdateMissingScreen \"Update files missing\""), missing);
        // Update anyway forces the apply: the version reaches 1.1.0, not b.zip's 1.2.0, and the
        // add still lands.
        ClientConsole.await("\"Update applied.\"", "click Update anyway");
        assertTrue(Files.readString(dlc.resolve("info/version.dc")).contains("dlc = \"1.1.0\""));
        assertEquals("A", Files.readString(game.resolve("config/a.txt")));

        manager = ClientConsole.run("click Restart later", "show");
        // The same row now offers Roll back at 353,98, which clickat 378 106 hits.
        assertTrue(manager.contains("text 24,102 \"1.0.0+1.0.6 -> 1.0.0+1.1.0\"") && manager.contains("Button \"Roll back\" 353,98"), manager);
        String confirm = ClientConsole.run("clickat 378 106", "show");
        assertTrue(confirm.contains("\"Roll back to version 1.0.0+1.0.6?\""), confirm);
        ClientConsole.await("\"Rollback complete.\"", "click Confirm");
        assertFalse(Files.exists(game.resolve("config/a.txt")));
        manager = ClientConsole.run("click Restart later", "show");
        // After the rollback, the manager reports it and marks the row as rolled back, offering
        // Update again.
        assertTrue(manager.contains("\"Rolled back from 1.0.0+1.1.0 to 1.0.0+1.0.6\""), manager);
        assertTrue(manager.contains("\"1.0.0+1.0.6 -> 1.0.0+1.1.0 (rolled back)\"") && manager.contains("\"Update again\""), manager);
    }

    @Test
    @Order(3)
    void urlImportRejectsAPackageFromAnotherVersionAndAppliesARemoteUpdate() throws IOException {
        String base = "http://127.0.0.1:" + web.port() + "/files/";
        // A package starting at 1.0.0 does not fit the current 1.0.6, so it is not kept in
        // DLC/update.
        String rejected = ClientConsole.await("\"Not a valid update package.\"", "click Import from URL", "type " + base + "stale.zip", "click Download");
        assertTrue(rejected.contains("screen DlcUpdateUrlScreen \"Import Update from URL\""), rejected);
        assertFalse(Files.exists(dlc.resolve("update/stale.zip")));

        // clipboard sets the clipboard text, and Paste fills the URL field from it.
        String prompt = ClientConsole.await("screen DlcUpdatePromptScreen", "clipboard " + base + "cool.zip", "click Paste", "click Download");
        // The prompt offers only the downloaded package, not the rolled-back a.zip to 1.1.0, which
        // also starts at 1.0.6.
        assertTrue(prompt.contains("\"- 1.0.6 -> 1.0.7\"") && !prompt.contains("1.1.0"), prompt);
        String manager = ClientConsole.await("screen DlcUpdateManagerScreen", "click Update", "click Confirm");
        assertTrue(manager.contains("\"1.0.0+1.0.6 -> 1.0.0+1.0.7\""), manager);
        // The remote update writes v2's content under the same file name, updates the record's
        // version id, and keeps the old jar in the update's backup folder.
        assertEquals("cool 2", Files.readString(dlc.resolve("mods/cool-1.0.jar")));
        assertTrue(Files.readString(dlc.resolve("remote/mods/cool.dc")).contains("modrinth_versionid = \"v2\""));
        assertEquals("cool 1", Files.readString(dlc.resolve("tmp/1.0.0+1.0.7/DLC/mods/cool-1.0.jar")));
    }

    @Test
    @Order(4)
    void forceGoesOnFromTheVersionReachedWhenALaterPackageOfTheChainMissesAFile() throws IOException {
        // c.zip and d.zip continue from 1.0.7, and d.zip's modify targets the missing gone.txt.
        zip(dlc.resolve("update/c.zip"), version("1.0.7", "1.0.8") + "[file]\n  add:\n    \"c.txt\":\n      appliedTarget = \"config/c.txt\"\n", "c.txt", "C");
        zip(dlc.resolve("update/d.zip"), version("1.0.8", "1.0.9")
                + "[file]\n  modify:\n    \"config/gone.txt\":\n      find = \"x\"\n      replace = \"y\"\n");
        ClientConsole.run("key esc", "/dlcmanager updatemanager");
        // Clicking d.zip's row applies the chain up to it, c.zip first.
        ClientConsole.clickRow("1.0.0+1.0.8 -> 1.0.0+1.0.9", 0);
        String missing = ClientConsole.await("\"- config/gone.txt\"", "click Confirm");
        // Before forcing, the version already stands at 1.0.8: c.zip went in and the chain stopped
        // at d.zip.
        assertTrue(Files.readString(dlc.resolve("info/version.dc")).contains("dlc = \"1.0.8\""), missing);
        // Forcing carries on from 1.0.8 with d.zip only, reaching 1.0.9 while c.zip's file stays.
        String result = ClientConsole.await("\"Update applied.\"", "click Update anyway");
        assertTrue(result.contains("\"Update applied.\""), result);
        assertTrue(Files.readString(dlc.resolve("info/version.dc")).contains("dlc = \"1.0.9\""));
        assertEquals("C", Files.readString(game.resolve("config/c.txt")));
    }
}
