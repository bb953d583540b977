/*
 * Self-update through the screens, run in two client launches. Two jars are built from
 * target/classes, one marked 1.0.0 in mods/ and one marked 1.2.0 served from the web folder. The
 * client program is launched as a child process, driven by console lines on its stdin, and its
 * stdout is collected into a buffer. The first launch takes the startup prompt, downloads and
 * restarts. The second opens the update manager and rolls back to the old jar's exact bytes.
 */
package com.selladex.dlc_manager.client.selfupdate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

// Self-update through the screens. The stand-in client runs as its own program with the mod as a jar in mods/
// (in-process the mod is target/classes, which the self-update would move away), restarted as a player does.
class SelfUpdateScreenTest {
    @TempDir
    Path root;
    /**
     * A StringBuffer, because a virtual thread appends to it while the test thread reads it.
     */
    private final StringBuffer out = new StringBuffer();
    /**
     * Replaced at each launch, so send always writes to the client started last.
     */
    private Writer console;

    @Test
    void startupPromptReplacesTheModJarAndAfterARestartTheManagerRollsItBack() throws Exception {
        Path data = root.resolve("web/curseforge/1424546/6000001");
        Files.createDirectories(data);
        Files.writeString(data.resolve("file.json"), "{\"displayName\":\"DLC Manager 1.2.0\",\"fileDate\":\"2025-02-01T00:00:00Z\","
                + "\"gameVersions\":[\"1.21.1\",\"NeoForge\"]}");
        Path newJar = jar(data.resolve("dlc_manager-1.2.0.jar"), "1.2.0");
        Path game = root.resolve("game");
        Path mods = Files.createDirectories(game.resolve("mods"));
        Path oldJar = jar(mods.resolve("dlc_manager-1.0.0.jar"), "1.0.0");
        // Read before the update moves the old jar away, so the rollback can be compared byte for
        // byte.
        byte[] oldBytes = Files.readAllBytes(oldJar);

        try (WebStandIn web = WebStandIn.start(root.resolve("web"), 0)) {
            Process client = start(game, web.port());
            // Nothing is sent: the prompt must appear by itself at startup.
            String prompt = await("\"Latest version: 1.2.0\"");
            assertTrue(prompt.contains("screen DlcSelfUpdateScreen \"DLC Manager Update\""), prompt);
            assertTrue(prompt.contains("\"Current version: 1.0.0\""), prompt);
            await("\"Update downloaded. Restart to finish.\"", "click Download");
            assertArrayEquals(Files.readAllBytes(newJar), Files.readAllBytes(mods.resolve("dlc_manager-1.2.0.jar")));
            assertFalse(Files.exists(oldJar));
            // The history file written by the download must exist before the restart, so the next
            // launch can offer the rollback.
            assertTrue(Files.exists(game.resolve("DLC/tmp/selfupdate/self_update_history.dc")));
            await("[game] stopped", "click Restart now");
            // Restart now ends the game, and the process must exit within 10 seconds before the
            // second launch.
            assertTrue(client.waitFor(10, TimeUnit.SECONDS));

            // The second launch reuses the same game folder, so it loads the 1.2.0 jar now in
            // mods/.
            client = start(game, web.port());
            String manager = await("\"[Manager] 1.0.0 -> 1.2.0\"", "/dlcmanager updatemanager");
            // Already up to date, the client shows no startup prompt; the update manager lists the
            // self-update as a step from 1.0.0 to 1.2.0.
            assertFalse(manager.contains("DlcSelfUpdateScreen"), manager);
            assertTrue(await("\"Roll back to version 1.0.0?\"", "click Roll back").contains("screen ConfirmScreen"));
            await("\"Rollback complete.\"", "click Confirm");
            // After rollback, mods/ holds only the old jar's file name.
            assertArrayEquals(new String[]{"dlc_manager-1.0.0.jar"}, mods.toFile().list());
            assertArrayEquals(oldBytes, Files.readAllBytes(oldJar));
            send("quit");
            assertTrue(client.waitFor(10, TimeUnit.SECONDS));
        }
    }

    private Process start(Path game, int webPort) throws IOException {
        // The classpath is relative to the working directory and holds the game jar and its
        // libraries but not the mod, so the mod is loaded from the jar in mods/.
        Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Ddlc_manager.curseforge.api=http://127.0.0.1:" + webPort,
                "-cp", "stubs/target/dlc-manager-standin-game-1.21.1.jar" + File.pathSeparator + "stubs/target/lib/*",
                "net.minecraft.client.main.Main", "--gameDir", game.toString()).redirectErrorStream(true).start();
        console = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
        // Output is copied on its own thread so the child never blocks on a full pipe while the
        // test waits.
        Thread.ofVirtual().start(() -> copy(client.getInputStream()));
        return client;
    }

    // Sends the lines, then shows the screen every 50 ms (at most 10 s) until what the client printed since holds `text`.
    private String await(String text, String... lines) throws Exception {
        // Only output printed after this mark counts, so text from an earlier step cannot satisfy
        // the wait.
        int mark = out.length();
        send(lines);
        for (int i = 0; i < 200 && out.indexOf(text, mark) < 0; i++) {
            send("wait 50", "show");
            Thread.sleep(50);
        }
        assertTrue(out.indexOf(text, mark) >= 0, out.substring(mark));
        return out.substring(mark);
    }

    /**
     * Lines are flushed once after all are written, so the client receives them together.
     */
    private void send(String... lines) throws IOException {
        for (String line : lines) {
            console.write(line + "\n");
        }
        console.flush();
    }

    private void copy(InputStream in) {
        byte[] buffer = new byte[8192];
        try (in) {
            // The loop ends at end of stream, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // the client stopped
        }
    }

    // The mod as the build packs it (target/classes in a jar, folders included), with the given version in its toml.
    private static Path jar(Path target, String version) throws IOException {
        // Resolved against the working directory, like the classpath in start.
        Path classes = Path.of("target/classes");
        try (OutputStream file = Files.newOutputStream(target); ZipOutputStream zip = new ZipOutputStream(file);
             Stream<Path> files = Files.walk(classes)) {
            // The root itself is skipped: relativized against itself it gives an empty entry name.
            for (Path path : files.filter(path -> !path.equals(classes)).toList()) {
                // Backslashes become forward slashes, the separator zip entry names use.
                String name = classes.relativize(path).toString().replace('\\', '/');
                // Folders get entries ending in "/", so the jar includes them.
                zip.putNextEntry(new ZipEntry(Files.isDirectory(path) ? name + "/" : name));
                if (name.endsWith("neoforge.mods.toml")) {
                    // Only the exact text version = "1.0.0" is replaced. A toml without it is
                    // packed unchanged.
                    zip.write(Files.readString(path).replace("version = \"1.0.0\"", "version = \"" + version + "\"").getBytes(StandardCharsets.UTF_8));
                } else if (Files.isRegularFile(path)) {
                    Files.copy(path, zip);
                }
            }
        }
        return target;
    }
}
