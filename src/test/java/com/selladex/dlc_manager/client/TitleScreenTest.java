/*
 * Boots the client console on a temporary game directory and checks a first start from end to end.
 * config.dc turns on the first-run library and places the update and notice buttons, and notice.dc
 * enables a notice marked neverShow. Both files are written before start, so the client finds them
 * when it boots. The single test checks four things: the manager opens once and leaves the
 * DLC/ShownOnFirstRun marker, the title screen then carries the manager, update and notice buttons
 * at their configured places, the notice button still opens the notice, and returning to the title
 * does not reopen the manager.
 */
package com.selladex.dlc_manager.client;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TitleScreenTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        ClientConsole.write(game.resolve("config/dlc_manager/config.dc"), """
                ui:
                  ShowOnFirstRun = true
                  isSelfUpdateAutoCheckOn = false
                  titleUpdateAnchor = "bottom_left"
                  titleUpdateOffsetY = -4
                  noticeDisplayMode = "main_menu_button"
                  noticeButtonAnchor = "top_right"
                  noticeButtonOffsetX = -5
                """);
        ClientConsole.write(game.resolve("DLC/info/notice.dc"), """
                isNoticeEnabled = true
                neverShow = true
                Title:
                  en_us = "News"
                Contents:
                  en_us = "Hello"
                """);
        ClientConsole.start(game);
    }

    @Test
    void firstRunOpensTheLibraryOnceThenTitleHasManagerUpdateAndNoticeButtons() {
        String out = ClientConsole.run("show");
        assertTrue(out.contains("screen DlcMaLiLibScreen \"DLC Manager\""), out);
        assertTrue(Files.exists(game.resolve("DLC/ShownOnFirstRun")));

        // Escape closes the first-run library and returns to the title screen. There the Realms
        // button is hidden and its row is split between Mods and DLC Manager, each 98 wide with a
        // 4-pixel gap (113 + 98 + 4 = 215).
        String title = ClientConsole.run("key esc", "show");
        assertTrue(title.contains("Button \"Minecraft Realms\" 113,156 200x20 inactive hidden"), title);
        assertTrue(title.contains("ModsButton \"Mods\" 113,156 98x20"), title);
        assertTrue(title.contains("Button \"DLC Manager\" 215,156 98x20"), title);
        assertTrue(title.contains("Button \"Options...\" 113,192 98x20"), title);
        // update-import icon at bottom_left, offset -4; notice button at top_right, offset -5
        assertTrue(title.contains("Button \"U\" 0,216 20x20"), title);
        assertTrue(title.contains("Button \"Notice\" 374,0 48x20"), title);

        // The first-run library opens only once, so opening the title again must leave the title
        // screen in place.
        assertFalse(ClientConsole.run("title", "show").contains("DlcMaLiLibScreen"));
        // Although the notice is marked neverShow, its title-screen button still opens
        // DlcNoticeScreen with the News title.
        String notice = ClientConsole.run("click Notice", "show");
        assertTrue(notice.contains("screen DlcNoticeScreen") && notice.contains("\"News\""), notice);
        String opened = ClientConsole.run("title", "click DLC Manager", "show");
        assertTrue(opened.contains("screen DlcMaLiLibScreen \"DLC Manager\""), opened);
    }
}
