/*
 * Drives the mod's server console commands and its join notice on an in-process server whose
 * standard output is copied into a buffer. Setup publishes a newer mod release on a local web
 * server and points CurseForgeClient at it through a system property. It also places one pending
 * update zip and a server config. System.out is redirected before Main.start, so all server output
 * is captured. Each check runs a console line on the server thread, then polls only the text
 * printed after that point.
 */
package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

// `/dlcmanager server ...` on the dedicated server's console, the self-update notice to ops who join (CurseForge
// on the web stand-in): the stand-in server in-process, its console output read back.
class DlcServerCommandsTest {
    @TempDir
    static Path game;
    /**
     * Holds the files the local web server answers with.
     */
    @TempDir
    static Path web;
    static WebStandIn curseForge;
    static MinecraftServer server;
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeAll
    static void startServer() throws IOException {
        // The release metadata names version 1.2.0 for 1.21.1 and NeoForge; it is newer than the
        // 1.0.0 the mod reports, so ops get the notice.
        Path file = Files.createDirectories(web.resolve("curseforge/1424546/6000001"));
        Files.writeString(file.resolve("file.json"), "{\"displayName\":\"DLC Manager 1.2.0\",\"fileDate\":\"2025-02-01T00:00:00Z\","
                + "\"gameVersions\":[\"1.21.1\",\"NeoForge\"]}");
        Files.writeString(file.resolve("dlc_manager-1.2.0.jar"), "new");
        curseForge = WebStandIn.start(web, 0);
        System.setProperty(CurseForgeClient.API_PROPERTY, "http://127.0.0.1:" + curseForge.port());
        Files.createDirectories(game.resolve("DLC/update"));
        try (OutputStream out = Files.newOutputStream(game.resolve("DLC/update/a.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("update.dc"));
            // The update moves dlc from 1.0.0 to 1.1.0 and adds files/a.txt at config/a.txt.
            zip.write(("version:\n  base = \"1.0.0\"\n  dlc_old = \"1.0.0\"\n  dlc_new = \"1.1.0\"\n"
                    + "[file]\n  add:\n    \"files/a.txt\":\n      appliedTarget = \"config/a.txt\"\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("files/a.txt"));
            zip.write("a".getBytes(StandardCharsets.UTF_8));
        }
        // A free port for the mod's service, and no password is set.
        Files.writeString(Files.createDirectories(game.resolve("config/dlc_manager")).resolve("config-server.dc"),
                "server:\n  serverPort = " + freePort() + "\n");
        PrintStream out = System.out;
        // Each byte goes both to the real stdout and into console; the lock pairs with printed(),
        // which reads the buffer from the test thread.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                synchronized (console) {
                    console.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
        server = Main.start(game);
    }

    @AfterAll
    static void stop() {
        // Undoes every global change made in setup: server, web server, API property and FMLLoader
        // side.
        server.halt(true);
        curseForge.close();
        System.clearProperty(CurseForgeClient.API_PROPERTY);
        FMLLoader.setup(Dist.CLIENT, Path.of(""));
    }

    @Test
    void serverCommandsAnswerInSentencesAndApplyTheUpdates() throws IOException {
        consoleLine("dlcmanager server", "Open the server manager from the pause menu or the DLC Manager on your client.");
        consoleLine("dlcmanager server updatemanager", "1 update(s) available.");
        consoleLine("dlcmanager server update", "Applying updates...\nUpdate applied.\nRestart the game to finish the update.");
        // The zip's file is at its target, and asking again finds nothing pending.
        assertEquals("a", Files.readString(game.resolve("config/a.txt")));
        consoleLine("dlcmanager server updatemanager", "No updates available.");
    }

    @Test
    void opsWhoJoinAreToldOfANewerDlcManagerAndOnlyOpsUseTheCommand() {
        consoleLine("join Alice", "Alice joined the game");
        // Only Carol, who joins as an op, gets the notice; console lines starting with "[to name]"
        // are messages sent to that player.
        consoleLine("join Carol op", "[to Carol] A new DLC Manager version is available: 1.0.0 -> 1.2.0");
        assertFalse(printed().contains("[to Alice]"));
        // the server command wants permission 2: a player who is no operator does not reach it
        ServerPlayer alice = server.getPlayerList().getPlayerByName("Alice");
        // Runs the command on the server thread with permission level 0; the rejection is sent to
        // Alice and shows up on the console.
        server.execute(() -> server.getCommands().performPrefixedCommand(new CommandSourceStack(alice, 0, server), "dlcmanager server"));
        // Waiting for the output of list ensures Alice's command, queued earlier on the same
        // thread, has already finished.
        consoleLine("list", "There are 2 of a max of 20 players online");
        assertTrue(printed().contains("[to Alice] Unknown or incomplete command"));
    }

    /** Runs a line on the server's console (on its thread, as the console does) and waits for what it should print. */
    private static void consoleLine(String line, String expected) {
        // Only output after this offset counts, so text from earlier lines cannot satisfy the
        // wait.
        int from = printed().length();
        server.execute(() -> Main.runConsoleLine(server, line));
        // Up to 200 waits of 20 ms, about four seconds.
        for (int i = 0; i < 200 && !printed().substring(from).contains(expected); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling.
                Thread.currentThread().interrupt();
            }
        }
        if (!printed().substring(from).contains(expected)) {
            fail("no \"" + expected + "\" after " + line + ":\n" + printed().substring(from));
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String printed() {
        synchronized (console) {
            return console.toString(StandardCharsets.UTF_8);
        }
    }
}
