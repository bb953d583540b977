/*
 * Checks the one-time move from the old JSON5 files to the .dc format. TestGame.start finds
 * config.json5 and the legacy info JSON in the configured DLC root and rewrites both as .dc; the
 * getters then have to read the migrated values back. A second test shows that a file that cannot
 * be parsed is left as it was.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcPathConfigTest {
    @TempDir
    Path game;

    @Test
    void legacyJson5ConfigIsMigratedToDcAndReadBack() throws IOException {
        Path cfg = Files.createDirectories(game.resolve("config/dlc_manager"));
        // The text uses comments, single quotes, unquoted keys and trailing commas, and the URL
        // holds ? and #, so the reader must handle JSON5 rather than plain JSON.
        Files.writeString(cfg.resolve("config.json5"), """
                // DLC Manager settings
                {
                  paths: { dlcRoot: 'Packs', /* two roots are allowed */ },
                  ui: {
                    WaitingTime: 3,
                    noticeDisplayMode: "title_panel",
                    modpackUrl: 'https://example.org/pack?a=1#top',
                  },
                }
                """);
        Files.createDirectories(game.resolve("Packs/info"));
        // Legacy keys dlc_name and isShownInList are expected to come back under their current
        // names, file_name and isInList.
        Files.writeString(game.resolve("Packs/info/old.json"), "{dlc_name: 'old.jar', type: 'mod', isShownInList: false}");

        // Must run after the files are written, since starting is what performs the migration.
        TestGame.start(game);
        assertFalse(Files.exists(cfg.resolve("config.json5")));
        assertTrue(Files.exists(cfg.resolve("config.dc")));
        DlcPathConfig.loadClient();
        assertEquals(game.resolve("Packs"), DlcPathConfig.getDlcRoot());
        assertEquals(3, DlcPathConfig.getAlarmWaitingTime());
        // The title_panel value is not carried over as written: after migration the setting reads
        // main_menu_panel.
        assertEquals("main_menu_panel", DlcPathConfig.getNoticeDisplayMode());
        assertEquals("https://example.org/pack?a=1#top", DlcPathConfig.getModpackUrl());

        // Info entries in the DLC root become structured .dc files with the current key names.
        Path info = game.resolve("Packs/info/old.dc");
        assertTrue(Files.readString(info).startsWith("[basic]"));
        JsonObject entry = DcFormatUtil.read(info);
        assertEquals("old.jar", entry.get("file_name").getAsString());
        assertFalse(entry.has("dlc_name"));
        assertFalse(entry.get("isInList").getAsBoolean());
    }

    @Test
    void unreadableLegacyFileIsLeftInPlace() throws IOException {
        Path cfg = Files.createDirectories(game.resolve("config/dlc_manager"));
        Files.writeString(cfg.resolve("servers.json"), "{ broken");
        // For a file that cannot be parsed, migrateLegacy returns the same path and leaves the
        // content untouched, with null as its second argument.
        assertEquals(cfg.resolve("servers.json"), Json5Util.migrateLegacy(cfg.resolve("servers.json"), null));
        assertEquals("{ broken", Files.readString(cfg.resolve("servers.json")));
    }
}
