/*
 * Prepares a game where every start-up check has something to show. A CurseForge file record
 * offers manager 1.2.0, which update_skip.dc already skips. The DLC stands at 1.1.0 with a
 * changelog that is not yet marked shown. A 1.1.0 to 1.2.0 package is pending, and a notice is set
 * for each launch. The test follows the screens in the order they appear, then checks what the
 * choices wrote back to version.dc and update_skip.dc.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.ClientConsole;
import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebStandIn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.selladex.dlc_manager.client.update.UpdateZips.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Start-up checks on the title screen: a skipped self-update stays quiet, then changelog, update prompt and notice, once a session
class StartupChecksTest {
    @TempDir
    static Path root;
    private static Path game;
    private static WebStandIn web;

    @BeforeAll
    static void start() throws IOException {
        Path data = root.resolve("web");
        // The record describes a manager 1.2.0 build for this game version and loader, served next
        // to its jar.
        write(data.resolve("curseforge/1424546/6000001/file.json"),
                "{\"displayName\":\"DLC Manager 1.2.0\",\"fileDate\":\"2025-02-01T00:00:00Z\",\"gameVersions\":[\"1.21.1\",\"NeoForge\"]}");
        write(data.resolve("curseforge/1424546/6000001/dlc_manager-1.2.0.jar"), "new");
        web = WebStandIn.start(data, 0);
        // Points the CurseForge client at the local server through a system property, which stop()
        // clears again.
        System.setProperty(CurseForgeClient.API_PROPERTY, "http://127.0.0.1:" + web.port());

        game = root.resolve("game");
        Path dlc = game.resolve("DLC");
        // Skips self-update 1.2.0, the version served above, so no self-update screen is expected.
        write(game.resolve("config/dlc_manager/update_skip.dc"), "self_update:\n  latestVersion = \"1.2.0\"\n");
        // changelogShown is still at 1.0.0+1.0.0 while the DLC is at 1.1.0, so the changelog of
        // the 1.0.0+1.1.0 update is expected first.
        write(dlc.resolve("info/version.dc"), "base = \"1.0.0\"\ndlc = \"1.1.0\"\nchangelogShown = \"1.0.0+1.0.0\"\n");
        // The changelog comes from this update's backup metadata, keyed by language.
        write(dlc.resolve("tmp/1.0.0+1.1.0/meta.dc"), "dlc_old = \"1.0.0\"\ndlc_new = \"1.1.0\"\nbase_old = \"1.0.0\"\n"
                + "changelog:\n  en_us = \"Added the castle\"\n");
        // The pending package, with the changelog "Second" that the prompt must show.
        zip(dlc.resolve("update/b.zip"), version("1.1.0", "1.2.0") + "changelog = \"Second\"\n");
        // A notice set to show on every launch, expected after the update prompt.
        write(dlc.resolve("info/notice.dc"), "isNoticeEnabled = true\nShowFrequency = \"perlaunchgame\"\n"
                + "Title:\n  en_us = \"Pack News\"\nContents:\n  en_us = \"Welcome aboard\"\n");
        ClientConsole.start(game);
    }

    @AfterAll
    static void stop() {
        web.close();
        System.clearProperty(CurseForgeClient.API_PROPERTY);
    }

    @Test
    void changelogUpdatePromptAndNoticeFollowEachOtherOnceASession() throws IOException {
        // Expected order: changelog, then update prompt, then notice, then a plain title screen.
        String changelog = ClientConsole.await("screen DlcUpdateChangelogScreen \"Changelog\"");
        assertTrue(changelog.contains("\"1.0.0+1.0.0 -> 1.0.0+1.1.0\"") && changelog.contains("\"Added the castle\""), changelog);

        String prompt = ClientConsole.run("click OK", "show");
        assertTrue(prompt.contains("screen DlcUpdatePromptScreen \"DLC Update Available\""), prompt);
        assertTrue(prompt.contains("\"Current version: 1.0.0+1.1.0\"") && prompt.contains("\"- 1.1.0 -> 1.2.0\""), prompt);
        assertTrue(prompt.contains("\"Second\""), prompt);

        // Skip this version must record the 1.2.0 target under hot_update in update_skip.dc,
        // beside the existing self_update entry.
        String notice = ClientConsole.run("click Skip this version", "show");
        assertTrue(notice.contains("screen DlcNoticeScreen") && notice.contains("\"Welcome aboard\""), notice);
        // Going back to the title and waiting 200 must bring no Dlc screen back, since each check
        // shows once a session.
        String title = ClientConsole.run("click Got it", "title", "wait 200", "show");
        assertTrue(title.contains("screen TitleScreen") && !title.contains("screen Dlc"), title);

        // Closing the changelog marks 1.0.0+1.1.0 as shown.
        assertTrue(Files.readString(game.resolve("DLC/info/version.dc")).contains("changelogShown = \"1.0.0+1.1.0\""));
        String skip = Files.readString(game.resolve("config/dlc_manager/update_skip.dc"));
        assertTrue(skip.contains("hot_update:") && skip.contains("toDlc = \"1.2.0\"") && skip.contains("self_update:"), skip);
    }
}
