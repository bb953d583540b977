/*
 * Exercises the DLC library in a temporary game folder: files under DLC/ are scanned into typed
 * items, toggled and applied, and the tests check what lands at each target, what is backed up and
 * put back, and that preset statuses survive. Each test writes its fixtures before TestGame.start,
 * which points the mod at the folder and loads its configs, and only then scans. Dependency
 * handling is checked through the runtime item index that the scan result fills.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.client.preset.DlcPresetStateStore;
import com.selladex.dlc_manager.client.preset.DlcPresetStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcLibraryTest {
    /**
     * JUnit gives each test method its own empty folder, so fixtures from one test never reach
     * another.
     */
    @TempDir
    Path game;

    private void write(String path, String text) throws IOException {
        Path file = game.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Every entry gets the same JSON body, so Shiny.zip and Rules.zip can only be told apart by
     * their entry names, assets/ against data/.
     */
    private void zip(String path, String... entries) throws IOException {
        try (OutputStream out = Files.newOutputStream(game.resolve(path)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write("{}".getBytes());
                zip.closeEntry();
            }
        }
    }

    /**
     * Flattens the type-grouped map into one list; order follows the map's iteration, so callers
     * look items up by name rather than by position.
     */
    private List<DlcItem> scan() {
        return new DlcScanner().scan().values().stream().flatMap(List::stream).toList();
    }

    /**
     * Throws NoSuchElementException when no scanned item has that name, which fails the test at
     * the lookup.
     */
    private DlcItem item(List<DlcItem> items, String name) {
        return items.stream().filter(i -> i.getName().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void scansEachTypeThenEnablesAndDisablesWithBackupsKeepingPresetStatuses() throws IOException {
        // One fixture for each kind the scanner groups (mod jar, resource-pack zip, data-pack zip
        // and folder, config file described by an info .dc), plus player-owned copies at the mod
        // and config targets that applying must back up.
        write("DLC/mods/CoolMod.jar", "new mod");
        zip("DLC/Shiny.zip", "pack.mcmeta", "assets/minecraft/lang/en_us.json");
        zip("DLC/Rules.zip", "pack.mcmeta", "data/rules/tags/x.json");
        write("DLC/Loot/pack.mcmeta", "{}");
        write("DLC/Loot/data/loot/x.json", "{}");
        write("DLC/options.txt", "fancy=true");
        write("DLC/info/options.txt.dc", """
                # written by the pack author
                [basic]
                file_name = "options.txt"
                type = "config"
                appliedTarget = "config/options.txt"

                [DisplayName]
                en_us = "Fancy options"
                """);
        // Without a matching info file this text file must show up in no group; the UNKNOWN group
        // below holds only the config item.
        write("DLC/notes.txt", "not listed: no info file");
        write("mods/CoolMod.jar", "player's own copy");
        write("config/options.txt", "fancy=false");
        TestGame.start(game);
        // Saved before applying, so the test can later show that neither enabling nor disabling
        // touches preset statuses.
        DlcPresetStateStore.savePresetStatus(Map.of("starter", DlcPresetStatus.ON));

        Map<DlcType, List<DlcItem>> grouped = new DlcScanner().scan();
        assertEquals(List.of("CoolMod.jar"), grouped.get(DlcType.MOD).stream().map(DlcItem::getName).toList());
        assertEquals(List.of("Shiny.zip"), grouped.get(DlcType.RESOURCE_PACK).stream().map(DlcItem::getName).toList());
        // Sorted because the scan's order between the folder pack and the zip pack is not what is
        // being tested.
        assertEquals(List.of("Loot", "Rules.zip"), grouped.get(DlcType.DATA_PACK).stream().map(DlcItem::getName).sorted().toList());
        // The config item has no pack or mod type, so it lands in UNKNOWN and is recognised by
        // isConfigType; its name comes from the [DisplayName] table.
        List<DlcItem> others = grouped.get(DlcType.UNKNOWN);
        assertEquals(1, others.size());
        assertTrue(others.get(0).isConfigType());
        assertEquals("Fancy options", others.get(0).getDisplayNames().get("en_us"));

        List<DlcItem> items = scan();
        // Enabled means "present at the target": the player's own copy in mods/ counts.
        assertEquals(List.of("CoolMod.jar"), items.stream().filter(DlcItem::isEnabled).map(DlcItem::getName).toList());
        items.forEach(i -> i.setEnabled(true));
        // With a mod among the enabled items, RESTART_ONLY must report that a restart is needed.
        assertTrue(DlcApplier.apply(items, ApplyMode.RESTART_ONLY).requiresRestart());

        // The DLC jar replaced the player's copy, whose text is kept under DLC/tmp/backup in a
        // file whose name starts with CoolMod.jar followed by a suffix.
        assertEquals("new mod", Files.readString(game.resolve("mods/CoolMod.jar")));
        try (Stream<Path> backups = Files.list(game.resolve("DLC/tmp/backup"))) {
            Path backup = backups.filter(p -> p.getFileName().toString().startsWith("CoolMod.jar.")).findFirst().orElseThrow();
            assertEquals("player's own copy", Files.readString(backup));
        }
        assertTrue(Files.isRegularFile(game.resolve("resourcepacks/Shiny.zip")));
        assertTrue(Files.isRegularFile(game.resolve("datapacks/Rules.zip")));
        assertTrue(Files.isRegularFile(game.resolve("datapacks/Loot/data/loot/x.json")));
        assertEquals("fancy=true", Files.readString(game.resolve("config/options.txt")));
        assertEquals(Map.of("starter", DlcPresetStatus.ON), DlcPresetStateStore.loadPresetStatus());

        // Reloading DlcConfig from disk shows that apply stored the enabled state by item id, not
        // only on the in-memory items.
        DlcConfig.load();
        assertTrue(DlcConfig.getState(item(items, "CoolMod.jar").getId()).enabled);
        items = scan();
        assertTrue(items.stream().allMatch(DlcItem::isEnabled));

        items.forEach(i -> i.setEnabled(false));
        // After disabling, the mod target is removed outright even though a player copy was backed
        // up, while the config target gets the backed-up fancy=false back.
        DlcApplier.apply(items, ApplyMode.TRY_HOT_RELOAD);
        assertFalse(Files.exists(game.resolve("mods/CoolMod.jar")));
        assertFalse(Files.exists(game.resolve("resourcepacks/Shiny.zip")));
        assertFalse(Files.exists(game.resolve("datapacks/Loot")));
        assertEquals("fancy=false", Files.readString(game.resolve("config/options.txt")));
        assertTrue(scan().stream().noneMatch(DlcItem::isEnabled));
        assertEquals(Map.of("starter", DlcPresetStatus.ON), DlcPresetStateStore.loadPresetStatus());
    }

    @Test
    void configItemWithoutAnOriginalIsDeletedOnDisable() throws IOException {
        write("DLC/extra.cfg", "x=1");
        write("DLC/info/extra.cfg.dc", "[basic]\nfile_name = \"extra.cfg\"\ntype = \"config\"\nappliedTarget = \"config/extra/\"\n");
        TestGame.start(game);
        List<DlcItem> items = scan();
        items.forEach(i -> i.setEnabled(true));
        DlcApplier.apply(items, ApplyMode.RESTART_ONLY);
        assertEquals("x=1", Files.readString(game.resolve("config/extra/extra.cfg")));
        items.forEach(i -> i.setEnabled(false));
        DlcApplier.apply(items, ApplyMode.RESTART_ONLY);
        assertFalse(Files.exists(game.resolve("config/extra/extra.cfg")));
        assertFalse(DlcConfigDlcSupport.hasBackupForTarget(game.resolve("config/extra/extra.cfg")));
    }

    @Test
    void configFolderOverAnExistingFolderLeavesItAsItWasOnDisable() throws IOException {
        write("DLC/kit/pack.mcmeta", "{}");
        write("DLC/kit/data/added.txt", "dlc");
        write("DLC/info/kit.dc", "[basic]\nfile_name = \"kit\"\ntype = \"config\"\nappliedTarget = \"config/\"\n");
        write("config/kit/own.txt", "own");
        TestGame.start(game);
        List<DlcItem> items = scan();
        items.forEach(i -> i.setEnabled(true));
        DlcApplier.apply(items, ApplyMode.RESTART_ONLY);
        assertEquals("dlc", Files.readString(game.resolve("config/kit/data/added.txt")));
        items.forEach(i -> i.setEnabled(false));
        DlcApplier.apply(items, ApplyMode.RESTART_ONLY);
        assertEquals("own", Files.readString(game.resolve("config/kit/own.txt")));
        assertFalse(Files.exists(game.resolve("config/kit/data")));
    }

    @Test
    void disablingAnItemTakesTheHiddenDependenciesOfItsHiddenDependencies() throws IOException {
        // Each row is file name, dependency identifier and hidden flag: visible Top needs mid,
        // hidden Mid needs base, hidden Base has none, so Base's info gets no dependencies line;
        // each jar is also placed in mods/ so it counts as enabled.
        for (String[] mod : new String[][] {{"Top", "mid", "false"}, {"Mid", "base", "true"}, {"Base", "", "true"}}) {
            write("DLC/mods/" + mod[0] + ".jar", mod[0]);
            write("mods/" + mod[0] + ".jar", mod[0]);
            write("DLC/info/" + mod[0] + ".jar.dc", "[basic]\nfile_name = \"" + mod[0] + ".jar\"\nidentifier = \""
                    + mod[0].toLowerCase() + "\"\ntype = \"mod\"\nisHidden = " + mod[2]
                    + (mod[1].isEmpty() ? "" : "\ndependencies = [\"" + mod[1] + "\"]") + "\n");
        }
        TestGame.start(game);
        List<DlcItem> items = scan();
        // Fills the index that the dependency walk reads; the expected list shows the walk goes on
        // through hidden items, Top to Mid to Base, nearest first.
        DlcRuntimeState.updateItemIndex(items);
        assertEquals(List.of("Mid.jar", "Base.jar"), DlcRuntimeState.collectHiddenDependenciesToDisable(List.of(item(items, "Top.jar")))
                .stream().map(DlcItem::getName).toList());
    }
}
