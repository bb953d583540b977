/*
 * Boots a client whose DLC/required holds two entries. Core Library comes from a direct URL, goes
 * into mods and depends on coolmod. Cool Mod is hidden and comes from Modrinth into config/extra.
 * The ordered tests share one client: the first skips the start-up prompt and checks the SKIP
 * marker. The second installs, uninstalls and reapplies through DlcRequiredManagerScreen, checking
 * each time that the hidden dependency moves with Core Library and that UserRemoved in corelib.dc
 * follows the uninstall.
 */
package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.client.ClientConsole;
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

import static com.selladex.dlc_manager.client.ClientConsole.write;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Required files: Skip on the start-up prompt, then the required manager (install, uninstall, apply all)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RequiredManagerTest {
    @TempDir
    static Path root;
    private static Path game;
    private static WebStandIn web;

    @BeforeAll
    static void start() throws IOException {
        Path data = root.resolve("web");
        write(data.resolve("files/req/corelib-2.0.jar"), "core");
        write(data.resolve("modrinth/coolmod/v1/version.json"), "{\"version_number\":\"1.0\",\"game_versions\":[\"1.21.1\"],\"loaders\":[\"neoforge\"]}");
        write(data.resolve("modrinth/coolmod/v1/coolmod-1.0.jar"), "cool");
        web = ClientConsole.web(data);

        game = root.resolve("game");
        // dependencies names coolmod, the entry in coolmod.json, so Cool Mod is installed and
        // removed along with Core Library.
        write(game.resolve("DLC/required/corelib.json"), "{\"directUrl\":\"http://127.0.0.1:" + web.port() + "/files/req/corelib-2.0.jar\","
                + "\"appliedTarget\":\"mods\",\"dependencies\":\"coolmod\",\"DisplayName\":{\"en_us\":\"Core Library\"}}");
        // isHidden keeps Cool Mod off the prompt and manager lists, though it is still applied as
        // a dependency.
        write(game.resolve("DLC/required/coolmod.json"), "{\"modrinth_projectid\":\"coolmod\",\"modrinth_versionid\":\"v1\","
                + "\"appliedTarget\":\"config/extra\",\"isHidden\":true,\"DisplayName\":{\"en_us\":\"Cool Mod\"}}");
        ClientConsole.start(game);
    }

    @AfterAll
    static void stop() {
        web.close();
    }

    @Test
    @Order(1)
    void skipLeavesTheStartupPromptAndWritesTheSkipMarker() {
        // Download sits at x 67 here, against 143 in the forced prompt where Skip is hidden; only
        // Core Library is listed.
        String prompt = ClientConsole.await("\"Download\" 67,200 140x20 active visible");
        assertTrue(prompt.contains("\"- Core Library\""), prompt);

        // Skip returns to the title screen and writes DLC/required/SKIP.
        assertTrue(ClientConsole.run("click Skip", "show").contains("screen TitleScreen"));
        assertTrue(Files.exists(game.resolve("DLC/required/SKIP")));
    }

    @Test
    @Order(2)
    void managerDownloadUninstallAndApplyAllCarryTheHiddenDependency() throws IOException {
        String list = ClientConsole.run("click DLC Manager", "click Required DLC", "show");
        assertTrue(list.contains("screen DlcRequiredManagerScreen \"Required DLC\""), list);
        // The hidden Cool Mod is not listed by the manager.
        assertTrue(list.contains("\"Core Library\"") && !list.contains("Cool Mod"), list);

        // await clicks Download and returns once an Uninstall button is shown, after the install
        // has finished.
        String installed = ClientConsole.await("Button \"Uninstall\"", "click Download");
        assertTrue(installed.contains("\"Core Library (restart needed)\""), installed);
        assertTrue(Files.exists(game.resolve("mods/corelib-2.0.jar")) && Files.exists(game.resolve("config/extra/coolmod-1.0.jar")));

        // Uninstall removes both applied copies but keeps the downloaded jar in DLC/required and
        // records UserRemoved = true in corelib.dc.
        ClientConsole.run("click Uninstall");
        assertFalse(Files.exists(game.resolve("mods/corelib-2.0.jar")) || Files.exists(game.resolve("config/extra/coolmod-1.0.jar")));
        assertTrue(Files.exists(game.resolve("DLC/required/corelib-2.0.jar")));
        assertTrue(Files.readString(game.resolve("DLC/required/corelib.dc")).contains("UserRemoved = true"));

        // Apply all copies both files back and clears UserRemoved; the ConfirmScreen that follows
        // offers Restart later.
        String confirm = ClientConsole.await("\"Restart the game to finish the installation.\"", "click Apply all");
        assertTrue(confirm.contains("screen ConfirmScreen") && confirm.contains("\"Restart later\""), confirm);
        assertTrue(Files.exists(game.resolve("mods/corelib-2.0.jar")) && Files.exists(game.resolve("config/extra/coolmod-1.0.jar")));
        assertFalse(Files.readString(game.resolve("DLC/required/corelib.dc")).contains("UserRemoved = true"));
    }
}
