package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.PlatformServices;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

// Points the mod at a game folder, as the launcher (side, folders) and the loader's PlatformServices provider do,
// then loads its configs as DlcBootstrap does.
public final class TestGame {
    private TestGame() {
    }

    /**
     * Must run before anything reads paths or configs. A second call points the mod at another
     * folder.
     */
    public static void start(Path gameDir) {
        FMLLoader.setup(Dist.CLIENT, gameDir);
        PlatformServices.setProvider(new PlatformServices.Provider() {
            public Path gameDir() { return gameDir; }
            public Path configDir() { return gameDir.resolve("config"); }
            public boolean isModLoaded(String modId) { return false; }
            public String languageCode() { return "en_us"; }
            public String loaderName() { return "neoforge"; }
            public String mcVersion() { return "1.21.1"; }
            public String modVersion(String modId) { return "1.0.0"; }
            // Null when mods/ holds no jar starting with dlc_manager, or when mods/ does not
            // exist.
            public Path modFilePath(String modId) { return modJar(gameDir.resolve("mods")); }
            public String playerName() { return ""; }
            public String playerUuid() { return ""; }
        });
        // Loaded in the same order as at startup: paths first, then the DLC state.
        DlcPathConfig.loadClient();
        DlcConfig.load();
    }

    // The loader finds the mod's jar in mods/ (as after a restart).
    private static Path modJar(Path mods) {
        try (Stream<Path> files = Files.list(mods)) {
            return files.filter(p -> p.getFileName().toString().startsWith("dlc_manager")).findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }
}
