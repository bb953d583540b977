package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.bootstrap.DlcBootstrap;
import com.selladex.dlc_manager.platform.PlatformServices;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A temporary game folder set up as the launcher and the mod would (side and folders, platform provider), and update zips written into it. */
public final class UpdateTestGame {
    private UpdateTestGame() {
    }

    public static void start(Path gameDir) {
        FMLLoader.setup(Dist.CLIENT, gameDir);
        PlatformServices.setProvider(new PlatformServices.Provider() {
            public Path gameDir() { return gameDir; }
            public Path configDir() { return gameDir.resolve("config"); }
            public boolean isModLoaded(String modId) { return "dlc_manager".equals(modId); }
            public String languageCode() { return "en_us"; }
            public String loaderName() { return "neoforge"; }
            public String mcVersion() { return "1.21.1"; }
            public String modVersion(String modId) { return "1.0.0"; }
            public Path modFilePath(String modId) { return modJar(gameDir.resolve("mods")); }
            public String playerName() { return "Dev"; }
            public String playerUuid() { return ""; }
        });
        DlcBootstrap.initializeCore();
    }

    // The loader finds the mod's jar in mods/ (as after a restart).
    private static Path modJar(Path mods) {
        try (Stream<Path> files = Files.list(mods)) {
            return files.filter(p -> p.getFileName().toString().startsWith("dlc_manager")).findFirst().orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes a zip holding update.dc and the given name/content pairs. */
    public static Path zip(Path file, String manifest, String... entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("update.dc"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i + 1 < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    public static String version(String dlcOld, String dlcNew) {
        return "version:\n  base = \"1.0.0\"\n  dlc_old = \"" + dlcOld + "\"\n  dlc_new = \"" + dlcNew + "\"\n";
    }

    public static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
