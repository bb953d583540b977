package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.platform.PlatformServices;

import java.nio.file.Path;

// Points the mod at a game folder, as the loader's PlatformServices provider does, then loads its configs as DlcBootstrap does.
final class TestGame {
    private TestGame() {
    }

    static void start(Path gameDir) {
        PlatformServices.setProvider(new PlatformServices.Provider() {
            public Path gameDir() { return gameDir; }
            public Path configDir() { return gameDir.resolve("config"); }
            public boolean isModLoaded(String modId) { return false; }
            public String languageCode() { return "en_us"; }
            public String loaderName() { return "neoforge"; }
            public String mcVersion() { return "1.21.1"; }
            public String modVersion(String modId) { return ""; }
            public Path modFilePath(String modId) { return null; }
            public String playerName() { return ""; }
            public String playerUuid() { return ""; }
        });
        DlcPathConfig.loadClient();
        DlcConfig.load();
    }
}
