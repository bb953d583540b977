/*
 * Boots a client with DLC/required/FORCE present and two required entries. Core Library is applied
 * both to mods and to the fixed path config/pinned/core.jar, and Cool Mod comes from Modrinth into
 * config/extra. The test checks that the forced prompt hides Skip and ignores Escape. It also
 * checks that Download stores each file in DLC/required and copies it to every target, that the
 * restart screen still shows Restart now after Escape, and that no SKIP marker is written.
 */
package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.client.ClientConsole;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.selladex.dlc_manager.client.ClientConsole.write;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Required files: the start-up prompt with DLC/required/FORCE, through the screens of the stand-in client
class RequiredStartupPromptTest {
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
        // appliedTarget is a comma-separated list. A directory entry keeps the downloaded name, as
        // in mods/corelib-2.0.jar, while a path ending in a file name gives the copy that name, as
        // in config/pinned/core.jar.
        write(game.resolve("DLC/required/corelib.json"), "{\"directUrl\":\"http://127.0.0.1:" + web.port() + "/files/req/corelib-2.0.jar\","
                + "\"appliedTarget\":\"mods,config/pinned/core.jar\",\"DisplayName\":{\"en_us\":\"Core Library\"}}");
        write(game.resolve("DLC/required/coolmod.json"), "{\"modrinth_projectid\":\"coolmod\",\"modrinth_versionid\":\"v1\","
                + "\"appliedTarget\":\"config/extra\",\"DisplayName\":{\"en_us\":\"Cool Mod\"}}");
        write(game.resolve("DLC/required/FORCE"), "forcerestart");
        ClientConsole.start(game);
    }

    @AfterAll
    static void stop() {
        web.close();
    }

    @Test
    void forcedStartupPromptDownloadsCopiesToEachTargetAndOnlyOffersRestart() {
        // With Skip hidden, Download sits at x 143 instead of 67; Skip keeps its place at 219 but
        // is inactive and hidden.
        String prompt = ClientConsole.await("\"Download\" 143,200 140x20 active visible");
        assertTrue(prompt.contains("screen DlcRequiredDownloadScreen \"Required DLC Download\""), prompt);
        assertTrue(prompt.contains("\"These files are required and cannot be skipped.\""), prompt);
        assertTrue(prompt.contains("\"- Core Library\"") && prompt.contains("\"- Cool Mod\""), prompt);
        assertTrue(prompt.contains("\"Skip\" 219,200 140x20 inactive hidden"), prompt);
        // Escape does not close the forced prompt.
        assertTrue(ClientConsole.run("key esc", "show").contains("screen DlcRequiredDownloadScreen"));

        String restart = ClientConsole.await("\"Restart the game to finish the installation.\"", "click Download");
        // Escape on the restart screen still leaves the Restart now button in place.
        assertTrue(ClientConsole.run("key esc", "show").contains("Button \"Restart now\""), restart);
        // Each download is kept in DLC/required, and copies then go to every target.
        assertTrue(Files.exists(game.resolve("DLC/required/corelib-2.0.jar")) && Files.exists(game.resolve("DLC/required/coolmod-1.0.jar")));
        assertTrue(Files.exists(game.resolve("mods/corelib-2.0.jar")) && Files.exists(game.resolve("config/pinned/core.jar")));
        assertTrue(Files.exists(game.resolve("config/extra/coolmod-1.0.jar")));
        assertFalse(Files.exists(game.resolve("DLC/required/SKIP")));
    }
}
