/*
 * Drives the settings screen through ClientConsole command lines against a game folder prepared
 * once. Each test checks two things: the screen dump the console prints, and the config.dc written
 * to disk. The two tests share that folder and the client's screen state, so they run in the order
 * their Order annotations give. The second test starts on the mods list where the first left off,
 * and from the config the first test saved.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.ClientConsole;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// The client settings screen, opened from the mods list and from the DLC library's Config button.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DlcPathConfigScreenTest {
    /**
     * Static so that one folder serves both tests and already exists when the static BeforeAll
     * method writes into it.
     */
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        System.setProperty("dlc_manager.curseforge.api", "http://127.0.0.1:1"); // the update check fails at once
        // Turns the first-run screen on and the automatic self-update check off. The first
        // assertion therefore depends only on the first-run marker written below.
        ClientConsole.write(game.resolve("config/dlc_manager/config.dc"), """
                ui:
                  isConfigButtonShown = true
                  ShowOnFirstRun = true
                  isSelfUpdateAutoCheckOn = false
                  noticePanelWidth = 150
                  noticePanelHeight = 60
                """);
        // neverShow and the English title and contents let the title screen's notice panel print
        // "News" and "Hello" in the first test.
        ClientConsole.write(game.resolve("DLC/info/notice.dc"),
                "isNoticeEnabled = true\nneverShow = true\nTitle:\n  en_us = \"News\"\nContents:\n  en_us = \"Hello\"\n");
        // An empty marker file is enough: its presence tells the client the first run already
        // happened, so the title screen stays despite ShowOnFirstRun.
        ClientConsole.write(game.resolve("DLC/ShownOnFirstRun"), "");
        // Every file is written before this call, so the client reads them as it starts.
        ClientConsole.start(game);
    }

    /**
     * Reads the file anew on each call, so every assertion sees the latest save.
     */
    private static String config() throws IOException {
        return Files.readString(game.resolve("config/dlc_manager/config.dc"));
    }

    @Test
    @Order(1)
    void settingsFromTheModsListSaveToConfigAndTheTitleScreenFollows() throws IOException {
        // ShowOnFirstRun, but the first run's marker is there: the title screen stays.
        assertTrue(ClientConsole.run("show").contains("screen TitleScreen"));
        // The route goes from the mods list into the mod's entry and its Config button, then to
        // the Interface tab, where the U button and notice rows live.
        String out = ClientConsole.run("click Mods", "click DLC Manager", "click Config", "click Interface", "show");
        assertTrue(out.contains("screen DlcPathConfigScreen \"DLC Manager Settings\""), out);
        ClientConsole.clickRow("Show U button on title screen", 0);
        ClientConsole.run("scroll 200 120 -13");
        // Two clicks on the same widget step the notice mode twice, and the next line checks the
        // value they reach.
        ClientConsole.clickRow("Notice display", 0);
        ClientConsole.clickRow("Notice display", 0);
        assertTrue(ClientConsole.rowWidget("Notice display").contains("\"Panel on title screen\""));

        // Save returns to the screen the settings were opened from, here the mods list.
        out = ClientConsole.run("tick", "click Save", "show");
        assertTrue(out.contains("screen ModListScreen"), out);
        assertTrue(config().contains("isUButtomShown = false") && config().contains("noticeDisplayMode = \"main_menu_panel\""), config());
        out = ClientConsole.run("title", "show");
        // With the U button off and the notice shown as a panel, neither button is drawn. The
        // notice's title and contents appear on the title screen instead.
        assertFalse(out.contains("Button \"U\"") || out.contains("Button \"Notice\""), out);
        assertTrue(out.contains("\"News\"") && out.contains("\"Hello\""), out);
    }

    @Test
    @Order(2)
    void cancelAndResetAskFirstAndCheckUpdateOpensTheSelfUpdateScreen() throws IOException {
        ClientConsole.run("click DLC Manager", "click Config");
        ClientConsole.clickRow("DLC folder", 0);
        // Typing appends to the existing "DLC" value, giving "DLCX". Cancel with that edit pending
        // asks before leaving.
        String out = ClientConsole.run("type X", "tick", "click Cancel", "show");
        assertTrue(out.contains("\"You have unsaved changes. Discard them?\""), out);
        assertTrue(ClientConsole.run("click Keep editing", "show").contains("value=\"DLCX\""));
        // Switching tabs with an unsaved edit asks the same question. Keep editing leaves the
        // typed value in place.
        out = ClientConsole.run("click Interface", "show");
        assertTrue(out.contains("\"You have unsaved changes. Discard them?\""), out);
        assertTrue(ClientConsole.run("click Keep editing", "show").contains("value=\"DLCX\""));
        // Discard leaves without saving, so the library screen opens and dlcRoot on disk is still
        // "DLC".
        out = ClientConsole.run("click Cancel", "click Discard", "show");
        assertTrue(out.contains("screen DlcMaLiLibScreen"), out);
        assertTrue(config().contains("dlcRoot = \"DLC\""), config());

        ClientConsole.run("click Config", "click Downloads");
        ClientConsole.clickRow("Parallel downloads", 0);
        // One backspace removes the last character of the current value before 8 is typed.
        // Reopening Config and Downloads puts the screen back on that tab for the Reset check.
        ClientConsole.run("key backspace", "type 8", "tick", "click Save", "click Config", "click Downloads");
        assertTrue(config().contains("maxConcurrentDownloads = 8"), config());
        out = ClientConsole.run("click Reset", "show"); // the first row's Reset
        assertTrue(out.contains("\"Reset this option to its default value?\""), out);
        // The second Reset is the dialog's confirming button. Saving then writes the default, 5,
        // back over 8.
        ClientConsole.run("click Reset", "tick", "click Save");
        assertTrue(config().contains("maxConcurrentDownloads = 5"), config());

        out = ClientConsole.run("click Config", "click Check for updates", "show");
        assertTrue(out.contains("screen DlcSelfUpdateScreen \"DLC Manager Update\""), out);
    }
}
