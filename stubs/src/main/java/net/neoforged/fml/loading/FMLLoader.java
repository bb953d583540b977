// Stand-in for NeoForge's FMLLoader: which side runs (set by the launcher) and the game/loader versions.
package net.neoforged.fml.loading;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private static final VersionInfo VERSION_INFO = new VersionInfo("1.21.1", "21.1.0");
    private static volatile Dist dist = Dist.CLIENT;

    private FMLLoader() {
    }

    public static Dist getDist() {
        return dist;
    }

    public static VersionInfo versionInfo() {
        return VERSION_INFO;
    }

    /** Sets the side and the game folder before the mods load (the stand-in launchers' own step). */
    public static void setup(Dist side, Path gameDir) {
        dist = side;
        FMLPaths.loadAbsolutePaths(gameDir);
    }
}
