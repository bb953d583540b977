/*
 * Loads server.properties from the game dir, if present. Reports only whether RCON is enabled, its
 * port, and whether a password is set, never the password itself.
 */
package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Reads the RCON settings of the dedicated server's own {@code server.properties}. */
public final class DlcServerProperties {
    private DlcServerProperties() {
    }

    public static RconInfo readRconInfo() throws IOException {
        Properties properties = new Properties();
        Path file = CrossPlatformRuntime.gameDir().resolve("server.properties");
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        RconInfo info = new RconInfo();
        // A missing file or key means disabled; only "true", in any case, enables RCON.
        info.enabled = Boolean.parseBoolean(properties.getProperty("enable-rcon", "false").trim());
        try {
            // A blank or non-numeric port falls back to the default RCON port.
            info.port = Integer.parseInt(properties.getProperty("rcon.port", "").trim());
        } catch (NumberFormatException ignored) {
            info.port = DlcPathConfig.DEFAULT_RCON_PORT;
        }
        info.passwordSet = !properties.getProperty("rcon.password", "").isBlank();
        return info;
    }

    public static final class RconInfo {
        public boolean enabled;
        public int port;
        public boolean passwordSet;
    }
}
