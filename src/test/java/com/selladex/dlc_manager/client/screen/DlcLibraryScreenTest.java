package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.ClientConsole;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

// The DLC library as a player uses it from the title screen.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DlcLibraryScreenTest {
    /**
     * One game directory is shared and the tests run in order; each continues from the files,
     * state and screen the previous one left.
     */
    @TempDir
    static Path game;

    @BeforeAll
    static void start() throws IOException {
        // Danger sits in DLC/mods/extra, which forms the "mods/extra" group used in the last test.
        for (String mod : List.of("Core", "Addon", "Rival", "extra/Danger")) {
            ClientConsole.write(game.resolve("DLC/mods/" + mod + ".jar"), mod);
        }
        // Each info file is keyed by jar name; dependencies and conflicts elsewhere refer to these
        // identifiers.
        ClientConsole.write(game.resolve("DLC/info/Core.jar.dc"), "[basic]\nfile_name = \"Core.jar\"\nidentifier = \"core\"\ntype = \"mod\"\n");
        ClientConsole.write(game.resolve("DLC/info/Rival.jar.dc"), "[basic]\nfile_name = \"Rival.jar\"\nidentifier = \"rival\"\ntype = \"mod\"\n");
        // Addon needs core and conflicts with rival; the toggle test depends on both links.
        ClientConsole.write(game.resolve("DLC/info/Addon.jar.dc"), """
                [basic]
                file_name = "Addon.jar"
                identifier = "addon"
                type = "mod"
                dependencies = ["core"]
                conflicts = ["rival"]
                [DisplayName]
                en_us = "Addon Mod"
                [tip]
                en_us = "Needs Core."
                """);
        // Danger has an alarm and no identifier, so it always shows under its file name.
        ClientConsole.write(game.resolve("DLC/info/Danger.jar.dc"),
                "[basic]\nfile_name = \"Danger.jar\"\ntype = \"mod\"\nalarm = true\n[tip]\nen_us = \"This may break worlds.\"\n");
        // Shiny holds assets, so it is a resource pack; Rules holds data, so it is a data pack.
        zip(game.resolve("DLC/Shiny.zip"), "assets/minecraft/lang/en_us.json");
        zip(game.resolve("DLC/Rules.zip"), "data/rules/tags/x.json");
        ClientConsole.start(game);
    }

    /**
     * Writes pack.mcmeta plus one entry, each containing "{}".
     */
    private static void zip(Path file, String entry) throws IOException {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : List.of("pack.mcmeta", entry)) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("{}".getBytes());
                zip.closeEntry();
            }
        }
    }

    /**
     * state.dc records which targets each applied item was copied to.
     */
    private static String state() throws IOException {
        return Files.readString(game.resolve("config/dlc_manager/state.dc"));
    }

    @Test
    @Order(1)
    void packsApplyWithHotReloadAndTheResourcePackIsSelected() throws IOException {
        // Each tab holds one pack; clicking its OFF button switches it on.
        String out = ClientConsole.run("click DLC Manager", "click Resource packs", "click OFF",
                "click Data packs", "click OFF", "show");
        assertTrue(out.contains("\"Rules.zip (reload needed)\"") && out.contains("\"Mode: Try hot reload\""), out);
        out = ClientConsole.run("click Apply", "show");
        assertTrue(out.contains("\"Resource and data pack changes need a resource reload. Reload\""), out);
        // Waits 100 ms so the reload can finish and post its toast.
        out = ClientConsole.run("click Reload now", "wait 100", "show");
        assertTrue(out.contains("toast \"Resource reload | Resources reloaded\""), out);
        assertTrue(Files.isRegularFile(game.resolve("resourcepacks/Shiny.zip")));
        assertTrue(Files.isRegularFile(game.resolve("datapacks/Rules.zip")));
        // The applied resource pack is also selected in options.txt.
        assertTrue(Files.readString(game.resolve("options.txt")).contains("\"file/Shiny.zip\""));
    }

    @Test
    @Order(2)
    void togglesFollowConflictsDependenciesAndAlarmsThenApplyCopiesModsAndAsksToRestart() throws IOException {
        ClientConsole.run("click DLC Manager", "click All");
        // At offset -250 Addon stays off and its tooltip shows; offset 0 hits the toggle.
        String out = ClientConsole.clickRow("Addon Mod", -250) + ClientConsole.run("show");
        // The tooltip resolves the core and rival identifiers to file names.
        assertTrue(out.contains("tooltip \"Needs Core.\" / \"\" / \"Dependencies:\" / \"Core.jar\" / \"\" / \"Conflicts:\" / \"Rival.jar\""), out);

        // Rival is switched on first so that enabling Addon triggers the conflict prompt.
        ClientConsole.clickRow("Rival.jar", 0);
        out = ClientConsole.clickRow("Addon Mod", 0) + ClientConsole.run("show");
        assertTrue(out.contains("These will be disabled: Rival.jar. Reason: Conflict"), out);
        out = ClientConsole.run("click Disable and continue", "show");
        // The conflict prompt comes before the dependency prompt.
        assertTrue(out.contains("This DLC needs: Core.jar. Enable them as well?"), out);
        ClientConsole.run("click Enable dependencies");
        out = ClientConsole.clickRow("Danger.jar", 0) + ClientConsole.run("show");
        assertTrue(out.contains("screen DlcAlarmConfirmScreen") && out.contains("\"This may break worlds.\""), out);
        // Confirm stays off until the warning is ticked as read.
        out = ClientConsole.run("click Confirm", "clickat 140 183", "click Confirm", "show");
        // Rival was switched on and then off before Apply, so it shows no pending restart.
        assertTrue(out.contains("\"Core.jar (restart needed)\"") && out.contains("\"Addon Mod (restart needed)\"")
                && out.contains("\"Danger.jar (restart needed)\"") && out.contains("\"Rival.jar\""), out);

        out = ClientConsole.run("click Apply", "show");
        assertTrue(out.contains("\"Mod changes take effect after the game restarts. Restart now?\""), out);
        assertTrue(ClientConsole.run("click Restart later", "show").contains("screen TitleScreen"));
        for (String mod : List.of("Core", "Addon", "Danger")) {
            // Danger comes from DLC/mods/extra but is copied straight into mods.
            assertTrue(Files.isRegularFile(game.resolve("mods/" + mod + ".jar")), mod);
        }
        assertFalse(Files.exists(game.resolve("mods/Rival.jar")));
        assertTrue(state().contains("appliedTargets = [\"mods/Danger.jar\"]"), state());
    }

    @Test
    @Order(3)
    void switchingOffADependencyTakesItsDependentsDiscardKeepsTheFilesApplyDeletesThem() {
        ClientConsole.run("click DLC Manager");
        // Switching Core off also switches off Addon, which depends on it.
        ClientConsole.clickRow("Core.jar", 0);
        assertTrue(ClientConsole.rowWidget("Addon Mod").contains("\"OFF\""));
        // Discarding changes leaves both files in place, and reopening shows Addon on again.
        assertTrue(ClientConsole.run("click Discard changes", "show").contains("screen TitleScreen"));
        assertTrue(Files.exists(game.resolve("mods/Core.jar")) && Files.exists(game.resolve("mods/Addon.jar")));
        ClientConsole.run("click DLC Manager");
        assertTrue(ClientConsole.rowWidget("Addon Mod").contains("\"ON\""));

        ClientConsole.clickRow("Core.jar", 0);
        // Applying deletes Core and its dependent from mods, while Danger stays.
        ClientConsole.run("click Apply", "click Restart later");
        assertFalse(Files.exists(game.resolve("mods/Core.jar")) || Files.exists(game.resolve("mods/Addon.jar")));
        assertTrue(Files.exists(game.resolve("mods/Danger.jar")));
    }

    @Test
    @Order(4)
    void joiningAWorldSelectsEnabledResourcePacksOnce() throws IOException {
        Minecraft minecraft = Minecraft.getInstance();
        // The player switched the pack off in the game's own pack screen.
        minecraft.getResourcePackRepository().setSelected(List.of("vanilla"));
        minecraft.options.resourcePacks = List.of("vanilla");
        minecraft.options.save();

        // Joining re-selects the enabled pack once and also saves it to options.txt.
        ClientConsole.run("join 127.0.0.1:18001", "tick");
        assertEquals(List.of("vanilla", "file/Shiny.zip"), minecraft.options.resourcePacks);
        assertTrue(Files.readString(game.resolve("options.txt")).contains("\"file/Shiny.zip\""));

        // Removing the pack again after joining is not undone on later ticks.
        minecraft.getResourcePackRepository().setSelected(List.of("vanilla"));
        minecraft.options.resourcePacks = List.of("vanilla");
        ClientConsole.run("tick 2");
        assertEquals(List.of("vanilla"), minecraft.options.resourcePacks);
    }

    @Test
    @Order(5)
    void enableAllSkipsTheConflictingPairAndEnablesTheRest() {
        String prompt = ClientConsole.run("title", "click DLC Manager", "click All", "click Enable all", "click Confirm", "show");
        // Addon and Rival conflict with each other, so enabling all names the pair.
        assertTrue(prompt.contains("\"Addon Mod and Rival.jar: Conflict\""), prompt);
        String library = ClientConsole.run("click Skip conflicts, enable", "show");
        assertTrue(library.contains("\"Core.jar (restart needed)\""), library);
        ClientConsole.run("click Apply", "click Restart later");
        assertTrue(Files.isRegularFile(game.resolve("mods/Core.jar")));
        // Skipping the conflict enables everything else but leaves both sides of the pair off.
        assertFalse(Files.exists(game.resolve("mods/Addon.jar")) || Files.exists(game.resolve("mods/Rival.jar")));
    }

    @Test
    @Order(6)
    void aSingleplayerWorldTakesTheEnabledDataPacksButOpensNoServerManagerService() {
        ClientConsole.run("singleplayer Solo", "wait 300");
        // The enabled data pack is copied into the new world's datapacks folder.
        assertTrue(Files.isRegularFile(game.resolve("saves/Solo/datapacks/Rules.zip")));
        // A refused connection shows that nothing was opened on this port.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 29690).close());
    }

    @Test
    @Order(7)
    void enablingAGroupWarnsOfItsAlarmItemBeforeAskingForItsDependencies() {
        ClientConsole.write(game.resolve("DLC/mods/extra/Risky.jar"), "Risky");
        // Risky has an alarm and depends on rival, which is off by now; the alarm screen has to
        // come before the dependency prompt.
        ClientConsole.write(game.resolve("DLC/info/Risky.jar.dc"),
                "[basic]\nfile_name = \"Risky.jar\"\ntype = \"mod\"\nalarm = true\ndependencies = [\"rival\"]\n");
        ClientConsole.run("title", "click DLC Manager", "click All");
        ClientConsole.clickRow("mods/extra", 0);
        String out = ClientConsole.run("show");
        assertTrue(out.contains("screen DlcAlarmConfirmScreen"), out);
    }
}
