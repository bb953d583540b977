package com.selladex.dlc_manager.client;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TitleScreenTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        ClientConsole.start(game);
    }

    @Test
    void titleShowsManagerButtonBesideHalvedModsButton() {
        String out = ClientConsole.run("show");
        assertTrue(out.contains("ModsButton \"Mods\" 113,156 98x20"), out);
        assertTrue(out.contains("Button \"DLC Manager\" 215,156 98x20"), out);
        String opened = ClientConsole.run("click DLC Manager", "show");
        assertTrue(opened.contains("screen DlcMaLiLibScreen \"DLC Manager\""), opened);
    }
}
