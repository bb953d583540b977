/*
 * Sets up three mod jars with info files and two presets. Starter kit enables core and conflicts
 * with rival. Risky enables danger and rival and has alarm set. The tests toggle presets in the
 * preset manager and check the library rows, the jars copied into mods/, and state.dc, which
 * records each preset as On, Off or Part. They run in order on one client, so the second test
 * starts from what the first applied.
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
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

// Presets from DLC/preset, toggled in the preset manager opened from the DLC library.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DlcPresetManagerScreenTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void start() {
        for (String mod : List.of("core", "danger", "rival")) {
            // Each jar's content is just its own name. The info file ties file_name to the
            // identifier the presets' enable and conflicts lists refer to.
            ClientConsole.write(game.resolve("DLC/mods/" + mod + ".jar"), mod);
            ClientConsole.write(game.resolve("DLC/info/" + mod + ".jar.dc"),
                    "[basic]\nfile_name = \"" + mod + ".jar\"\nidentifier = \"" + mod + "\"\ntype = \"mod\"\n");
        }
        ClientConsole.write(game.resolve("DLC/preset/starter.dc"),
                "DisplayName:\n  en_us = \"Starter kit\"\nenable = [\"core\"]\nconflicts = [\"rival\"]\n");
        ClientConsole.write(game.resolve("DLC/preset/risky.dc"), """
                DisplayName:
                  en_us = "Risky"
                tip:
                  en_us = "Turns on Danger."
                enable = ["danger", "rival"]
                alarm = true
                """);
        ClientConsole.start(game);
    }

    /**
     * Read fresh on each call, so it reflects the latest Apply.
     */
    private static String state() throws IOException {
        return Files.readString(game.resolve("config/dlc_manager/state.dc"));
    }

    @Test
    @Order(1)
    void alarmPresetEnablesItsItemsThenApplyKeepsItsStatus() throws IOException {
        ClientConsole.run("click DLC Manager", "click Presets");
        // An alarm preset opens a confirmation screen showing its tip before anything is switched
        // on.
        String out = ClientConsole.clickRow("Risky", 0) + ClientConsole.run("show");
        assertTrue(out.contains("screen DlcAlarmConfirmScreen") && out.contains("\"Turns on Danger.\""), out);
        out = ClientConsole.run("clickat 140 183", "click Confirm", "click Back", "show");
        // After Confirm and Back, both items Risky enables are marked as pending a restart in the
        // library.
        assertTrue(out.contains("\"danger.jar (restart needed)\"") && out.contains("\"rival.jar (restart needed)\""), out);
        ClientConsole.run("click Apply", "click Restart later");
        // Apply with Restart later copies the enabled jars into mods/.
        assertTrue(Files.exists(game.resolve("mods/danger.jar")) && Files.exists(game.resolve("mods/rival.jar")));
        assertTrue(state().contains("risky = \"On\"") && state().contains("starter = \"Off\""), state());
    }

    @Test
    @Order(2)
    void anItemSwitchedOffLeavesThePresetPartialAndAPresetConflictBlocksItems() throws IOException {
        ClientConsole.run("click DLC Manager");
        // Switching off danger, one of Risky's two items, leaves Risky as Part once applied.
        ClientConsole.clickRow("danger.jar", 0);
        ClientConsole.run("click Apply", "click Restart later");
        assertTrue(state().contains("risky = \"Part\""), state());

        ClientConsole.run("click DLC Manager", "click Presets");
        ClientConsole.clickRow("Risky", 0);
        ClientConsole.clickRow("Starter kit", 0);
        // Starter kit conflicts with rival, which Risky enables: Risky is locked, with the reason on hover.
        assertTrue(ClientConsole.rowWidget("Risky").contains("inactive"));
        // Offset 150 points inside the row instead of at its toggle. The tooltip lines are joined
        // by " / ": the tip, an empty line, then the blocking reason.
        String out = ClientConsole.clickRow("Risky", 150) + ClientConsole.run("show");
        assertTrue(out.contains("tooltip \"Turns on Danger.\" / \"\" / \"Blocked by preset: Starter kit\""), out);

        out = ClientConsole.run("click Back", "show");
        // Back in the library, Starter kit's core waits for a restart. rival is not pending, and
        // it shows OFF and inactive because Starter kit conflicts with it.
        assertTrue(out.contains("\"core.jar (restart needed)\"") && out.contains("\"rival.jar\""), out);
        assertTrue(ClientConsole.rowWidget("rival.jar").contains("\"OFF\"") && ClientConsole.rowWidget("rival.jar").contains("inactive"));
    }
}
