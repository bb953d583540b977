// Stand-in for Architectury's Platform: side, game and config folders and loaded mods, answered from NeoForge's loader.
package dev.architectury.platform;

import java.nio.file.Path;

import dev.architectury.utils.Env;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;

public final class Platform {
    private Platform() {
    }

    public static Env getEnvironment() {
        return FMLLoader.getDist().isClient() ? Env.CLIENT : Env.SERVER;
    }

    public static Path getGameFolder() {
        return FMLPaths.GAMEDIR.get();
    }

    public static Path getConfigFolder() {
        return FMLPaths.CONFIGDIR.get();
    }

    public static boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }
}
