/*
 * Sets up once for the whole class: a two-step release tree with release notes, a server for it
 * that uses the trusted test key, and a game whose config turns the self-update auto-check off.
 * ClientConsole then starts the client on that game. The single test follows the client from the
 * pack screen through download, prompt and apply, and then asks the manager to check again. Each
 * ClientConsole call returns the screen output as text, which the assertions search.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.ClientConsole;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebStandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.selladex.dlc_manager.client.update.UpdateZips.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Pack-release update: releases of ui.updateGithubRepo (https://localhost on 443), start-up prompt, download, apply
class PackReleaseScreenTest {
    @TempDir
    static Path root;
    private static Path game;
    private static WebStandIn web;

    @BeforeAll
    static void start() throws Exception {
        Path repo = root.resolve("web/releases/pack/modpack");
        zip(repo.resolve("1.0.0+1.0.0/1.0.0+1.1.0/Universal_1.0.0+1.1.0.zip"), version("1.0.0", "1.1.0"));
        zip(repo.resolve("1.0.0+1.1.0/1.0.0+1.2.0/Client_1.0.0+1.2.0.zip"), version("1.1.0", "1.2.0"));
        // Release notes beside the second step's asset; their text is expected on the pack screen.
        write(repo.resolve("1.0.0+1.1.0/1.0.0+1.2.0/notes.md"), "Castle walls");
        web = WebStandIn.start(root.resolve("web"), 0, 443, DlcPackReleaseUpdateServiceTest.trustedKeystore(root), "changeit".toCharArray());
        game = root.resolve("game");
        // modpackUrl is the page that the Open modpack page button is expected to open.
        write(game.resolve("config/dlc_manager/config.dc"), "ui:\n  isSelfUpdateAutoCheckOn = false\n"
                + "  updateGithubRepo = \"https://localhost/pack/modpack\"\n  modpackUrl = \"https://example.org/pack\"\n");
        ClientConsole.start(game);
    }

    @AfterAll
    static void stop() {
        web.close();
    }

    @Test
    void startupPromptDownloadsTheReleaseChainThenTheManagerFindsNoNewerRelease() throws Exception {
        // The pack screen sums up the whole chain as one jump, 1.0.0 -> 1.2.0, and shows the
        // second release's notes.
        String pack = ClientConsole.await("screen DlcPackReleaseUpdateScreen \"Modpack Update Available\"");
        assertTrue(pack.contains("\"DLC: 1.0.0 -> 1.2.0\"") && pack.contains("\"Castle walls\""), pack);
        // Opening the page shows up as an [open] line carrying modpackUrl.
        assertTrue(ClientConsole.run("click Open modpack page").contains("[open] https://example.org/pack"));

        // Download must fetch the chain into DLC/update, after which the local prompt lists each
        // step.
        String prompt = ClientConsole.await("screen DlcUpdatePromptScreen", "click Download");
        assertTrue(prompt.contains("\"- 1.0.0 -> 1.1.0\"") && prompt.contains("\"- 1.1.0 -> 1.2.0\""), prompt);
        assertTrue(Files.exists(game.resolve("DLC/update/Universal_1.0.0+1.1.0.zip")));
        ClientConsole.await("\"Update applied.\"", "click Update", "click Confirm");
        // After Update and Confirm, version.dc must show the final target of the chain.
        assertTrue(Files.readString(game.resolve("DLC/info/version.dc")).contains("dlc = \"1.2.0\""));

        // Checking again from the manager after the apply must report that no newer release
        // exists.
        String manager = ClientConsole.await("toast \"Update Manager | The modpack is up to date.\"",
                "click Restart later", "/dlcmanager updatemanager", "click Check pack update");
        assertTrue(manager.contains("screen DlcUpdateManagerScreen"), manager);
    }
}
