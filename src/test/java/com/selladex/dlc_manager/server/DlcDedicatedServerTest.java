/*
 * Runs a dedicated server in-process in a temporary game folder and talks to the mod's service
 * over TCP through the client's DlcServerConnection, plus RCON through DlcRconClient. One server
 * is started for the whole class and every test shares it, so @Order matters. Read-only queries
 * come first, then deletions and imports that change the folder, and the last test halts the
 * server, which would break any test ordered after it.
 */
package com.selladex.dlc_manager.server;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerFileEntry;
import com.selladex.dlc_manager.client.server.DlcServerInfo;
import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.client.server.DlcServerRconInfo;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.web.WebStandIn;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

// The stand-in dedicated server started in-process with the mod loaded from target/classes, as its launcher does.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DlcDedicatedServerTest {
    @TempDir
    static Path game;
    static MinecraftServer server;
    static int port;
    static int rconPort;

    @BeforeAll
    static void startServer() throws IOException, InterruptedException {
        // Both ports are obtained before the server starts so their numbers can be written into
        // the config files below.
        port = freePort();
        rconPort = freePort();
        write("server.properties", "motd=Test\nenable-rcon=true\nrcon.port=" + rconPort + "\nrcon.password=rconpw\n");
        write("config/dlc_manager/config-server.dc", "server:\n  serverPort = " + port + "\n  serverPassword = \"pw\"\n");
        // The base and dlc versions written here reappear in the status text as 1.2.0+1.0.3.
        write("DLC/info/version.dc", "base = \"1.2.0\"\ndlc = \"1.0.3\"\n");
        // Extra is in both DLC/ and datapacks/ and counts as enabled; Old is only in DLC/ and the
        // world, and is expected to be removed from the world; Own exists only in the world and
        // must be left alone.
        for (String pack : List.of("DLC/Extra", "datapacks/Extra", "DLC/Old", "world/datapacks/Old", "world/datapacks/Own")) {
            write(pack + "/pack.mcmeta", "{\"pack\":{\"pack_format\":48}}");
            write(pack + "/data/x/tags.json", "{}");
        }
        server = Main.start(game);
        // Main.start can return before the service has bound its port, so setup polls until a
        // connection succeeds.
        waitUntilListening(true);
    }

    @AfterAll
    static void restoreClientSide() {
        // FMLLoader state is global to the JVM; setting it back to the client side keeps later
        // test classes from running as a server.
        FMLLoader.setup(Dist.CLIENT, Path.of(""));
    }

    @Test
    @Order(1)
    void answersTheClientWithThePassword() throws IOException {
        assertTrue(Files.isRegularFile(game.resolve("config/dlc_manager/config-server.dc")));
        // The status text gains a second line with the base+dlc version.
        assertEquals("Test\n1.2.0+1.0.3", server.getStatus().description().getString());
        DlcServerEntry entry = entry("pw");
        DlcServerInfo info = DlcServerConnection.fetchServerInfo(entry, 5000, "Alice", "");
        assertEquals("1.2.0", info.baseVersion);
        assertEquals("1.0.3", info.dlcVersion);
        assertEquals(List.of("Extra=true", "Old=false"),
                info.items.stream().map(item -> item.name + "=" + item.enabled).sorted().toList());
        JsonObject config = DlcServerConnection.fetchServerConfig(entry, 5000, "Alice", "");
        assertEquals(port, config.getAsJsonObject("server").get("serverPort").getAsInt());
        List<DlcServerFileEntry> files = DlcServerConnection.listFiles(entry, 5000, "", "Alice", "");
        assertTrue(files.stream().anyMatch(f -> f.name.equals("DLC") && f.dir));
        assertTrue(files.stream().anyMatch(f -> f.name.equals("server.properties") && !f.dir));
        DlcServerRconInfo rcon = DlcServerConnection.fetchRconInfo(entry, 5000, "Alice", "");
        assertTrue(rcon.enabled && rcon.passwordSet);
        assertEquals(rconPort, rcon.port);
    }

    @Test
    @Order(2)
    void refusesAWrongPasswordAndPathsOutsideTheGameFolder() throws IOException {
        // A wrong password surfaces as an IOException whose message names the reason.
        IOException refused = assertThrows(IOException.class, () -> DlcServerConnection.fetchServerInfo(entry("nope"), 5000, "Alice", ""));
        assertEquals("auth_failed:password", refused.getMessage());
        // A path that climbs out of the game folder yields null instead of a listing.
        assertNull(DlcServerConnection.listFiles(entry("pw"), 5000, "../", "Alice", ""));
    }

    @Test
    @Order(3)
    void copiesEnabledDataPacksIntoTheWorldAndRemovesDisabledOnes() {
        // Nothing is triggered here: the world's datapacks were synced with DLC/ when the server
        // started.
        Path world = game.resolve("world/datapacks");
        assertTrue(Files.isRegularFile(world.resolve("Extra/data/x/tags.json")));
        assertFalse(Files.exists(world.resolve("Old")));
        assertTrue(Files.exists(world.resolve("Own")));
    }

    @Test
    @Order(4)
    void deletesThroughAJournalAndABackup() throws IOException {
        // Deleting moves the folder into a per-operation subfolder of DLC/tmp/server_ops/backup,
        // keeping its relative path, and logs DELETE with the absolute path in journal.log.
        write("logs/old.log", "old");
        assertTrue(DlcServerConnection.deleteFile(entry("pw"), 5000, "logs", "Alice", ""));
        assertFalse(Files.exists(game.resolve("logs")));
        Path ops = game.resolve("DLC/tmp/server_ops");
        try (Stream<Path> backups = Files.list(ops.resolve("backup"))) {
            assertEquals("old", Files.readString(backups.findFirst().orElseThrow().resolve("logs/old.log")));
        }
        assertTrue(Files.readString(ops.resolve("journal.log")).contains("DELETE " + game.resolve("logs")));
    }

    @Test
    @Order(5)
    void savesAFolderAsAZipAndImportsAnUpdatePackageFromAUrl(@TempDir Path local) throws IOException {
        // The downloaded zip's entries are relative to the folder itself, with no DLC/Extra
        // prefix.
        assertTrue(DlcServerConnection.downloadFile(entry("pw"), 5000, "DLC/Extra", local.resolve("Extra.zip"), "Alice", ""));
        try (ZipFile zip = new ZipFile(local.resolve("Extra.zip").toFile())) {
            assertTrue(zip.getEntry("data/x/tags.json") != null && zip.getEntry("pack.mcmeta") != null);
        }
        Path packages = Files.createDirectories(local.resolve("files"));
        try (OutputStream out = Files.newOutputStream(packages.resolve("u.zip")); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("update.dc"));
            zip.write("version:\n  base = \"1.2.0\"\n  dlc_old = \"1.0.3\"\n  dlc_new = \"1.0.4\"\n".getBytes(StandardCharsets.UTF_8));
        }
        // Port 0 lets the web server pick a free port; the URL path /files/u.zip matches the file
        // written under local, and the imported package is stored in the server's DLC/update under
        // the name given.
        try (WebStandIn web = WebStandIn.start(local, 0)) {
            String url = "http://127.0.0.1:" + web.port() + "/files/u.zip";
            assertTrue(DlcServerConnection.importUpdatePackageFromUrl(entry("pw"), 5000, url, "Server_1.2.0+1.0.4.zip", "Alice", ""));
        }
        assertTrue(Files.isRegularFile(game.resolve("DLC/update/Server_1.2.0+1.0.4.zip")));
    }

    @Test
    @Order(5)
    void rconRunsCommandsWithThePasswordOnly() throws IOException {
        // Only the correct password gets the command output; a wrong password and a port with
        // nothing listening both give null rather than an exception.
        assertEquals("There are 0 of a max of 20 players online: ", DlcRconClient.execute("127.0.0.1", rconPort, "rconpw", "list", 5000));
        assertNull(DlcRconClient.execute("127.0.0.1", rconPort, "wrong", "list", 5000));
        assertNull(DlcRconClient.execute("127.0.0.1", freePort(), "rconpw", "list", 2000));
    }

    @Test
    @Order(6)
    void stopsTheServiceWithTheServer() throws InterruptedException {
        assertTrue(listening());
        // Halting the server is the only stop request; the mod's service must close on its own.
        server.halt(true);
        waitUntilListening(false);
        assertFalse(listening());
    }

    private static DlcServerEntry entry(String password) {
        DlcServerEntry entry = new DlcServerEntry();
        entry.host = "127.0.0.1";
        entry.port = port;
        entry.password = password;
        return entry;
    }

    private static void write(String path, String text) throws IOException {
        Path file = game.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    // The service binds its port on its own thread; a closed port still takes a connection until its accept call returns.
    private static void waitUntilListening(boolean open) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds, then returns quietly; the caller
        // asserts the state where it matters.
        for (int i = 0; i < 100 && listening() != open; i++) {
            Thread.sleep(20);
        }
    }

    private static boolean listening() {
        // Any successful connect counts as listening; the socket is closed again at once.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
