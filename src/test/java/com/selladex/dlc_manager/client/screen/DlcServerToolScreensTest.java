/*
 * Prepares three folders. The web folder serves a remote mod, a required lib and an update
 * package. The server folder holds its version, a remote-DLC description pointing at the web URL,
 * an update package from 1.0.3 to 1.0.4 and an old log. The client folder holds its own version, a
 * shader file and a saved server entry. Five ordered tests walk one client session through remote
 * downloads, updates, push, the file manager, config and RCON, each starting on the screen the
 * previous one ended on. showUntil, until and textY poll the screen dump and read positions of
 * rows the screens draw themselves.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.ClientConsole;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.selladex.dlc_manager.client.ClientConsole.run;
import static com.selladex.dlc_manager.client.screen.ServerProcess.showUntil;
import static com.selladex.dlc_manager.client.screen.ServerProcess.textY;
import static com.selladex.dlc_manager.client.screen.ServerProcess.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// The remote server's tools, reached from a saved server (title route): remote and required downloads, update
// manager, push, file manager, config, RCON. The server runs as its own process; the web stand-in serves the files.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DlcServerToolScreensTest {
    @TempDir
    static Path client;
    @TempDir
    static Path serverDir;
    @TempDir
    static Path web;
    static WebStandIn files;
    static ServerProcess server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the web server take any free port, which is then read back to build the
        // download URLs.
        files = WebStandIn.start(web, 0);
        String url = "http://127.0.0.1:" + files.port() + "/files/";
        ClientConsole.write(web.resolve("files/rmod.jar"), "remote mod");
        ClientConsole.write(web.resolve("files/rlib.jar"), "required lib");
        // Built with the zip helper: a package moving the DLC version from 1.0.4 to 1.0.5 that
        // adds config/n.txt.
        zip(web.resolve("files/u105.zip"), "1.0.4", "1.0.5");
        ClientConsole.write(serverDir.resolve("DLC/info/version.dc"), "base = \"1.2.0\"\ndlc = \"1.0.3\"\n");
        // priority directurl makes the server fetch this mod from the given URL on the web server.
        ClientConsole.write(serverDir.resolve("DLC/remote/mods/rmod.json"), "{\"identifier\":\"rmod\",\"type\":\"mod\","
                + "\"DisplayName\":{\"en_us\":\"Remote Mod\"},\"priority\":\"directurl\",\"directUrl\":\"" + url + "rmod.jar\"}");
        zip(serverDir.resolve("DLC/update/u104.zip"), "1.0.3", "1.0.4");
        ClientConsole.write(serverDir.resolve("logs/old.log"), "old");
        server = ServerProcess.start(serverDir);
        // Bob joins on the server console, so the RCON players list in the last test has a player
        // to op.
        server.console("join Bob");
        // added while the server runs (at start the server fetches its required files itself)
        ClientConsole.write(serverDir.resolve("DLC/required/rlib.json"), "{\"identifier\":\"rlib\","
                + "\"DisplayName\":{\"en_us\":\"Req Lib\"},\"directUrl\":\"" + url + "rlib.jar\",\"appliedTarget\":\"mods\"}");
        // the client's own DLC version is the one an imported package must start from
        ClientConsole.write(client.resolve("DLC/info/version.dc"), "base = \"1.2.0\"\ndlc = \"1.0.4\"\n");
        ClientConsole.write(client.resolve("shaders/a.txt"), "shader");
        // The saved entry carries the port and password, so Connect reaches the server without a
        // login screen.
        ClientConsole.write(client.resolve("config/dlc_manager/servers.dc"), "servers = [{\"name\":\"Test\",\"host\":\"127.0.0.1\","
                + "\"port\":" + server.port + ",\"password\":\"" + ServerProcess.PASSWORD + "\",\"useTcp\":true}]\n");
        ClientConsole.start(client);
    }

    @AfterAll
    static void stop() {
        server.close();
        files.close();
    }

    @Test
    @Order(1)
    void serverDownloadsItsMissingRemoteAndRequiredDlc() {
        // Connecting first opens the remote download screen, because rmod is described in
        // DLC/remote but its jar is not in DLC/mods.
        String prompt = showUntil("\"Remote Mod\"", "click DLC Manager", "click Manage Server", "clickat 100 56", "click Connect");
        assertTrue(prompt.contains("screen DlcServerRemoteDownloadScreen"), prompt);
        showUntil("toast \"Download complete\"", "click Download");
        assertTrue(Files.isRegularFile(serverDir.resolve("DLC/mods/rmod.jar")));
        // The required lib is listed but not yet installed in mods/, where its appliedTarget sends
        // it.
        showUntil("\"Req Lib\"", "click Required DLC");
        assertFalse(Files.exists(serverDir.resolve("mods/rlib.jar")));
        showUntil("\"Uninstall\"", "click Download");
        assertTrue(Files.isRegularFile(serverDir.resolve("mods/rlib.jar")));
        run("click Uninstall");
        // Uninstall completes asynchronously on the server, so the check polls.
        until(() -> !Files.exists(serverDir.resolve("mods/rlib.jar")));
    }

    @Test
    @Order(2)
    void updateManagerAppliesRollsBackImportsAndPushesPackages() throws Exception {
        // The update manager lists the step offered by u104.zip, from the server's 1.0.3 to 1.0.4.
        showUntil("\"1.2.0+1.0.3 -> 1.2.0+1.0.4\"", "click Back", "click Servers", "click Updates");
        showUntil("\"Restart later\"", "click Update", "click Confirm");
        showUntil("\"DLC version: 1.0.4\"", "click Restart later");
        // Applying the package copied its files/n.txt to config/n.txt with the content "new".
        assertEquals("new", Files.readString(serverDir.resolve("config/n.txt")));
        String rollback = run("click Roll back", "show");
        assertTrue(rollback.contains("\"Roll back to version 1.2.0+1.0.3?\""), rollback);
        showUntil("\"Restart later\"", "click Confirm");
        showUntil("\"Rolled back from 1.2.0+1.0.4 to 1.2.0+1.0.3\"", "click Restart later");
        // Rolling back removes the file the update added.
        assertFalse(Files.exists(serverDir.resolve("config/n.txt")));
        // back on the update manager once it has loaded the server's state again
        showUntil("1.2.0+1.0.4 (rolled back)\"", "click Import from URL",
                "clipboard http://127.0.0.1:" + files.port() + "/files/u105.zip", "click Paste", "click Download");
        Path imported = serverDir.resolve("DLC/update/u105.zip");
        assertTrue(Files.isRegularFile(imported));
        // Deleted after the import, so that its reappearance after Push update shows the push sent
        // it again.
        Files.delete(imported);
        // the import's return loads the manager twice; one opened anew loads once, so Push update is inactive
        // from the click until the push has finished on the client
        showUntil("1.2.0+1.0.4 (rolled back)\"", "click Back", "click Updates");
        showUntil("\"Push update\" 94,200 74x20 active", "click Push update");
        // Push update puts the package back in the server's DLC/update folder.
        assertTrue(Files.isRegularFile(imported));
    }

    @Test
    @Order(3)
    void pushesClientFilesAndManagesServerFiles() throws IOException {
        String push = run("click Back", "click Push DLC", "show");
        // textY finds the y of the "shaders/" row. The click lands at x 14, two pixels below that
        // y, before Push and two confirmations.
        String pushed = showUntil("toast \"Push complete\"", "clickat 14 " + (textY(push, "shaders/") + 2), "click Push",
                "click Confirm", "click Confirm");
        assertTrue(pushed.contains("screen DlcServerPushScreen"), pushed);
        // The shader file was pushed from the client's folder to the same relative path on the
        // server.
        assertEquals("shader", Files.readString(serverDir.resolve("shaders/a.txt")));
        String root = showUntil("\"logs/\"", "click Back", "click Files");
        int logs = textY(root, "logs/");
        // Two clicks at the same point open the logs folder. The first click alone only selects
        // it.
        String folder = showUntil("\"old.log\"", "clickat 60 " + logs, "clickat 60 " + logs);
        // The first Confirm leads to a second, explicit question naming the file.
        String confirm = run("clickat 60 " + textY(folder, "old.log"), "click Delete", "click Confirm", "show");
        assertTrue(confirm.contains("\"Really delete old.log? This cannot be undone.\""), confirm);
        showUntil("screen DlcServerFileManagerScreen", "click Confirm");
        until(() -> !Files.exists(serverDir.resolve("logs/old.log")));
        // Only the file is deleted; the logs folder stays.
        assertTrue(Files.isDirectory(serverDir.resolve("logs")));
    }

    @Test
    @Order(4)
    void editsTheServerConfig() throws IOException {
        // The server config screen shows the server port read from config-server.dc.
        String config = showUntil("value=\"" + server.port + "\"", "click Back", "click Config");
        assertTrue(config.contains("\"Modpack page URL\""), config);
        // Field 13 takes the modpack URL. Save writes it and returns to the server manager.
        showUntil("screen DlcServerManagerScreen", "click 13", "type https://example.org/pack", "tick", "click Save");
        assertTrue(Files.readString(serverDir.resolve("config/dlc_manager/config-server.dc"))
                .contains("modpackUrl = \"https://example.org/pack\""));
    }

    @Test
    @Order(5)
    void rconOpsPlayersRunsCommandsAndQuickCommands() {
        // The RCON screen starts filled with the RCON port from server.properties, so only the
        // password is typed.
        showUntil("value=\"" + server.rconPort + "\"", "click RCON");
        showUntil("\"Connected\"", "click 1", "type " + ServerProcess.RCON_PASSWORD, "click Connect");
        String players = showUntil("\"Bob\"", "click Players");
        // Bob's row is clicked at its drawn y, then Op.
        showUntil("\"Bob\"", "clickat 40 " + textY(players, "Bob"), "click Op");
        // Running op on Bob again from the console reports that nothing changed, which shows the
        // Op button already made him an operator.
        showUntil("\"Nothing changed. The player already is an operator\"", "click Back", "click Console", "click 0",
                "type op Bob", "click Send");
        showUntil("\"Response: Set the time to 1000\"", "click Back", "click Quick commands", "click Set day");
    }

    private static void zip(Path file, String from, String to) throws IOException {
        // Creates the parent folders first, because DLC/update does not exist before the first
        // package is written.
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            // update.dc says which version the package moves from and to, and maps files/n.txt to
            // config/n.txt. The next entry supplies that file.
            zip.putNextEntry(new ZipEntry("update.dc"));
            zip.write(("version:\n  base = \"1.2.0\"\n  dlc_old = \"" + from + "\"\n  dlc_new = \"" + to + "\"\n"
                    + "[file]\n  add:\n    \"files/n.txt\":\n      appliedTarget = \"config/n.txt\"\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("files/n.txt"));
            zip.write("new".getBytes(StandardCharsets.UTF_8));
        }
    }
}
