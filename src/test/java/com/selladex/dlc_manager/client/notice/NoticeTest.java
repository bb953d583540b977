/*
 * Serves a Markdown notice from a local web server and boots the client with ContentUrl in
 * notice.dc pointing at it, ShowFrequency perlaunchgame, and a 160 by 100 title panel set in
 * config.dc. The single test waits for the start-up DlcNoticeScreen to show the fetched text in
 * place of the offline contents. It then follows a link and dismisses the screen with Don't show
 * again. Last it checks the title panel's clipping, wheel scrolling and scroll-bar dragging,
 * clicking a link that only dragging brings into view.
 */
package com.selladex.dlc_manager.client.notice;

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
import static org.junit.jupiter.api.Assertions.assertTrue;

// Notice: DLC/info/notice.dc with its Markdown fetched from ContentUrl, shown once at start-up and in the title panel
class NoticeTest {
    @TempDir
    static Path root;
    private static Path game;
    private static WebStandIn web;

    @BeforeAll
    static void start() throws IOException {
        StringBuilder markdown = new StringBuilder("# Remote news\nSee [the site](https://example.org/news).\n");
        // Twelve list items make the content taller than the 100-pixel panel, so the End line
        // starts out of view.
        for (int i = 1; i <= 12; i++) {
            markdown.append("- line ").append(i).append('\n');
        }
        write(root.resolve("web/files/notice.md"), markdown + "End [bottom](https://example.org/bottom)\n");
        web = WebStandIn.start(root.resolve("web"), 0);
        game = root.resolve("game");
        write(game.resolve("config/dlc_manager/config.dc"), "ui:\n  isSelfUpdateAutoCheckOn = false\n"
                + "  noticeDisplayMode = \"main_menu_panel\"\n  noticePanelWidth = 160\n  noticePanelHeight = 100\n");
        write(game.resolve("DLC/info/notice.dc"), "isNoticeEnabled = true\nShowFrequency = \"perlaunchgame\"\n"
                + "Title:\n  en_us = \"Pack News\"\nSubhead:\n  enabled = false\n"
                + "ContentUrl = \"http://127.0.0.1:" + web.port() + "/files/notice.md\"\nContents:\n  en_us = \"offline\"\n");
        ClientConsole.start(game);
    }

    @AfterAll
    static void stop() {
        web.close();
    }

    @Test
    void startupNoticeThenTitlePanelShowFetchedMarkdownWithLinksScrollAndDrag() throws IOException {
        // The remote text may arrive after the screen opens, so the loop ticks in 50 ms steps up
        // to 100 times, about five seconds, until the fetched line shows.
        String notice = ClientConsole.await("screen DlcNoticeScreen \"Notice\"");
        for (int i = 0; i < 100 && !notice.contains("See the site."); i++) {
            notice = ClientConsole.run("wait 50", "tick", "show");
        }
        assertTrue(notice.contains("\"Pack News\"") && notice.contains("text 26,61 \"See the site.\""), notice);
        // The click at 55,64 lands inside the link text drawn at y 61, and the console reports the
        // URL as opened.
        assertTrue(ClientConsole.run("clickat 55 64").contains("[open] https://example.org/news"));
        ClientConsole.run("click Don't show again", "click Got it");
        // Don't show again writes neverShow = true back into notice.dc.
        assertTrue(Files.readString(game.resolve("DLC/info/notice.dc")).contains("neverShow = true"));

        String panel = ClientConsole.await("text 6,36 \"See the site.\"");
        assertTrue(panel.contains("screen TitleScreen") && panel.contains("text 53,6 \"Pack News\""), panel);
        assertTrue(!panel.contains("\"End bottom\"") && panel.contains("\"\u2022 line 4\""), panel);
        // Two wheel steps up at 80,50 move the content 22 pixels, taking "See the site." from y 36
        // to 14.
        String scrolled = ClientConsole.run("scroll 80 50 -2", "show");
        assertTrue(scrolled.contains("text 6,14 \"See the site.\""), scrolled);
        // Dragging from 152,25 down by 200, far past the panel's height, scrolls to the end and
        // brings the End line into view.
        String dragged = ClientConsole.run("drag 152 25 0 200", "show");
        assertTrue(dragged.contains("\"End bottom\""), dragged);
        // The click goes 3 pixels below the End line's top, found by y, so it stays on the link
        // wherever dragging left it.
        assertTrue(ClientConsole.run("clickat 32 " + (y(dragged, "End bottom") + 3)).contains("[open] https://example.org/bottom"));
    }

    /**
     * Reads the y of a line shaped like text X,Y "…": splitting on space or comma gives text, X
     * and Y, and element 2 is Y.
     */
    private static int y(String shown, String text) {
        String line = shown.lines().filter(l -> l.endsWith(" \"" + text + "\"")).findFirst().orElseThrow();
        return Integer.parseInt(line.split("[ ,]")[2]);
    }
}
