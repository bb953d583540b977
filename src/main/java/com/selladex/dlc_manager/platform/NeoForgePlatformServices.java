/*
 * Installs, through init, the provider that PlatformServices hands out, answering with NeoForge's
 * paths, loaded mods, versions, language and local player. On a dedicated server the client-only
 * answers are fixed: "en_us" for the language and "" for the player name and UUID.
 */
package com.selladex.dlc_manager.platform;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;

public final class NeoForgePlatformServices {
    private NeoForgePlatformServices() {
    }

    public static void init() {
        PlatformServices.setProvider(new Provider());
    }

    private static final class Provider implements PlatformServices.Provider {
        @Override
        public Path gameDir() {
            return FMLPaths.GAMEDIR.get();
        }

        @Override
        public Path configDir() {
            return FMLPaths.CONFIGDIR.get();
        }

        @Override
        public boolean isModLoaded(String modId) {
            return ModList.get().isLoaded(modId);
        }

        @Override
        public String languageCode() {
            // The dedicated-server check comes first, so ClientAccess is never touched on a
            // server.
            return CrossPlatformRuntime.isDedicatedServer() ? "en_us" : ClientAccess.languageCode();
        }

        @Override
        public String loaderName() {
            return "neoforge";
        }

        @Override
        public String mcVersion() {
            return FMLLoader.versionInfo().mcVersion();
        }

        @Override
        public String modVersion(String modId) {
            // Returns "" rather than null when no mod has this id.
            return ModList.get().getModContainerById(modId)
                    .map(container -> container.getModInfo().getVersion().toString())
                    .orElse("");
        }

        @Override
        public Path modFilePath(String modId) {
            // Null when no mod file is found for the id.
            var file = ModList.get().getModFileById(modId);
            return file == null ? null : file.getFile().getFilePath();
        }

        @Override
        public String playerName() {
            return CrossPlatformRuntime.isDedicatedServer() ? "" : ClientAccess.playerName();
        }

        @Override
        public String playerUuid() {
            return CrossPlatformRuntime.isDedicatedServer() ? "" : ClientAccess.playerUuid();
        }
    }

    // Client-only calls live here so that a dedicated server never loads the client classes they name.
    private static final class ClientAccess {
        private static String languageCode() {
            return Minecraft.getInstance().options.languageCode;
        }

        private static String playerName() {
            return Minecraft.getInstance().getUser().getName();
        }

        private static String playerUuid() {
            // A missing profile id gives "", the same value callers get on a dedicated server.
            UUID id = Minecraft.getInstance().getUser().getProfileId();
            return id == null ? "" : id.toString();
        }
    }
}
