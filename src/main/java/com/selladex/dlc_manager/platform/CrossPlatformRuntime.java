/*
 * Answers environment queries by first trying the optional Architectury Platform class through
 * reflection and otherwise asking whatever provider PlatformServices returns at call time. The
 * static initializer resolves the reflected methods once, at class load. Each reflective query
 * falls through to the provider when its method is null, when the call throws, or when the result
 * has an unexpected type. Language, loader, version, mod file and player lookups skip reflection
 * and always go straight to the current provider.
 */
package com.selladex.dlc_manager.platform;

import java.lang.reflect.Method;
import java.nio.file.Path;

public final class CrossPlatformRuntime {
    private static final String ARCH_PLATFORM_CLASS = "dev.architectury.platform.Platform";
    /**
     * A null value in any of these four fields means the method is unavailable; each caller checks
     * for null before invoking.
     */
    private static final Method PLATFORM_IS_MOD_LOADED;
    private static final Method PLATFORM_GET_ENV;
    private static final Method PLATFORM_GAME_DIR;
    private static final Method PLATFORM_CONFIG_DIR;

    // Architectury is optional; its Platform methods are resolved reflectively and left null when absent.
    static {
        Method isModLoaded = null;
        Method getEnv = null;
        Method gameDir = null;
        Method configDir = null;
        try {
            Class<?> platformClass = Class.forName(ARCH_PLATFORM_CLASS);
            // isModLoaded is looked up with getMethod directly, so if it is absent the catch
            // clears all four fields. The other three go through findMethod, which yields null for
            // just the missing one.
            isModLoaded = platformClass.getMethod("isModLoaded", String.class);
            getEnv = findMethod(platformClass, "getEnv", "getEnvironment");
            gameDir = findMethod(platformClass, "getGameFolder", "getGameDir", "getGameDirectory");
            configDir = findMethod(platformClass, "getConfigFolder", "getConfigDir", "getConfigDirectory");
        } catch (Throwable ignored) {
            isModLoaded = null;
            getEnv = null;
            gameDir = null;
            configDir = null;
        }
        PLATFORM_IS_MOD_LOADED = isModLoaded;
        PLATFORM_GET_ENV = getEnv;
        PLATFORM_GAME_DIR = gameDir;
        PLATFORM_CONFIG_DIR = configDir;
    }

    private CrossPlatformRuntime() {
    }

    public static boolean isModLoaded(String modId) {
        if (PLATFORM_IS_MOD_LOADED != null) {
            try {
                // These are static methods, so the receiver is null; a non-Boolean result or any
                // thrown error falls through to the provider.
                Object result = PLATFORM_IS_MOD_LOADED.invoke(null, modId);
                if (result instanceof Boolean loaded) {
                    return loaded;
                }
            } catch (Throwable ignored) {
            }
        }
        return PlatformServices.get().isModLoaded(modId);
    }

    public static boolean isDedicatedServer() {
        if (PLATFORM_GET_ENV != null) {
            try {
                Object env = PLATFORM_GET_ENV.invoke(null);
                if (env != null) {
                    // The environment value is matched by substring, and SERVER is tested first,
                    // so a value containing both words counts as server. A value containing
                    // neither word falls through to the class-presence check.
                    String value = env.toString().toUpperCase();
                    if (value.contains("SERVER")) return true;
                    if (value.contains("CLIENT")) return false;
                }
            } catch (Throwable ignored) {
            }
        }
        // Without a usable environment value, the presence of the client's main class is treated
        // as meaning client side.
        return !isClientByClassPresence();
    }

    public static Path gameDir() {
        if (PLATFORM_GAME_DIR != null) {
            try {
                Object result = PLATFORM_GAME_DIR.invoke(null);
                // Any result that is not a Path is ignored, and the provider answers instead.
                if (result instanceof Path path) {
                    return path;
                }
            } catch (Throwable ignored) {
            }
        }
        return PlatformServices.get().gameDir();
    }

    public static Path configDir() {
        if (PLATFORM_CONFIG_DIR != null) {
            try {
                Object result = PLATFORM_CONFIG_DIR.invoke(null);
                if (result instanceof Path path) {
                    return path;
                }
            } catch (Throwable ignored) {
            }
        }
        return PlatformServices.get().configDir();
    }

    public static String languageCode() {
        return PlatformServices.get().languageCode();
    }

    public static String loaderName() {
        return PlatformServices.get().loaderName();
    }

    public static String mcVersion() {
        return PlatformServices.get().mcVersion();
    }

    public static String modVersion(String modId) {
        return PlatformServices.get().modVersion(modId);
    }

    public static Path modFilePath(String modId) {
        return PlatformServices.get().modFilePath(modId);
    }

    public static String playerName() {
        return PlatformServices.get().playerName();
    }

    public static String playerUuid() {
        return PlatformServices.get().playerUuid();
    }

    /**
     * Tries each name in order as a public no-argument method and returns the first match, or null
     * when none match. Only NoSuchMethodException is swallowed; anything else propagates to the
     * static initializer's catch.
     */
    private static Method findMethod(Class<?> type, String... names) {
        for (String name : names) {
            try {
                return type.getMethod(name);
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    /**
     * Any Throwable from loading the class, including NoClassDefFoundError, is read as absence.
     */
    private static boolean isClientByClassPresence() {
        try {
            Class.forName("net.minecraft.client.Minecraft");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
