package com.selladex.dlc_manager.client;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

// `/dlcmanager` and its sub-commands typed in the client; the screens they open are tested elsewhere.
class DlcClientCommandsTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        System.setProperty("dlc_manager.curseforge.api", "http://127.0.0.1:1"); // the self-update check fails at once
        ClientConsole.start(game);
    }

    @Test
    void eachSubCommandOpensItsScreenOrAnswers() {
        assertTrue(ClientConsole.run("/dlcmanager", "show").contains("screen DlcMaLiLibScreen \"DLC Manager\""));
        assertTrue(ClientConsole.run("/dlcmanager selfupdate", "show").contains("screen DlcSelfUpdateScreen"));
        assertTrue(ClientConsole.run("/dlcmanager updatemanager", "show").contains("screen DlcUpdateManagerScreen"));
        assertTrue(ClientConsole.run("title", "/dlcmanager update", "show").contains("toast \"No updates available.\""));
        assertTrue(ClientConsole.run("/dlcmanager nothing").contains("[chat] Unknown or incomplete command"));

        // The server manager needs a multiplayer world and operator rights.
        assertTrue(ClientConsole.run("join 127.0.0.1:18001", "/dlcmanager server", "show").contains("screen none (in game)"));
        String out = ClientConsole.run("join 127.0.0.1:18001 op", "/dlcmanager server", "show");
        assertTrue(out.contains("screen DlcServerPasswordScreen \"Server Login\"") && out.contains("\"Server: 127.0.0.1\""), out);
    }
}
