/*
 * Holds one swappable Provider in a static field and hands out a built-in default while none is
 * set. The default works without a loader. Its paths come from the process working directory,
 * isModLoaded is always false, the language is en_us, modFilePath is null and every other string
 * is empty.
 */
package com.selladex.dlc_manager.platform;

import java.nio.file.Path;

public final class PlatformServices {
    /**
     * Passing null to setProvider restores the default, because get checks for null on every call.
     */
    private static Provider provider;

    private PlatformServices() {
    }

    public static void setProvider(Provider provider) {
        PlatformServices.provider = provider;
    }

    public static Provider get() {
        return provider == null ? DefaultProvider.INSTANCE : provider;
    }

    public interface Provider {
        Path gameDir();

        Path configDir();

        boolean isModLoaded(String modId);

        String languageCode();

        String loaderName();

        String mcVersion();

        String modVersion(String modId);

        Path modFilePath(String modId);

        String playerName();

        String playerUuid();
    }

    private static final class DefaultProvider implements Provider {
        private static final DefaultProvider INSTANCE = new DefaultProvider();

        @Override
        public Path gameDir() {
            // Path.of("") is the working directory, made absolute and normalized, for example
            // /srv/game.
            return Path.of("").toAbsolutePath().normalize();
        }

        @Override
        public Path configDir() {
            // Continuing that example, the config directory would be /srv/game/config.
            return gameDir().resolve("config");
        }

        @Override
        public boolean isModLoaded(String modId) {
            return false;
        }

        @Override
        public String languageCode() {
            return "en_us";
        }

        @Override
        public String loaderName() {
            return "";
        }

        @Override
        public String mcVersion() {
            return "";
        }

        @Override
        public String modVersion(String modId) {
            return "";
        }

        @Override
        public Path modFilePath(String modId) {
            return null;
        }

        @Override
        public String playerName() {
            return "";
        }

        @Override
        public String playerUuid() {
            return "";
        }
    }
}
