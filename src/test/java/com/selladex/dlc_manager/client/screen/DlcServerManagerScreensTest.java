/*
 * Runs a dedicated server in its own process through ServerProcess, with one mod in its DLC folder
 * and a version file, while the client runs in the test JVM through ClientConsole. Three ordered
 * tests share both. The first logs in from the pause menu, the second manages the saved servers in
 * servers.dc, and the third switches the server's DLC off and restarts the server. showUntil
 * repeats the screen dump until an expected text appears, because the server's replies arrive
 * asynchronously.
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

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.selladex.dlc_manager.client.ClientConsole.run;
import static com.selladex.dlc_manager.client.screen.ServerProcess.showUntil;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// The server manager from the pause menu, saved servers, the server's DLCs: the stand-in client here, the
// stand-in dedicated server as another process.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DlcServerManagerScreensTest {
    @TempDir
    static Path client;
    /**
     * The server gets a game folder separate from the client's, so files the tests check on the
     * server side cannot come from the client.
     */
    @TempDir
    static Path serverDir;
    static ServerProcess server;

    @BeforeAll
    static void start() throws Exception {
        // The manager shows these two values joined as "1.2.0+1.0.3".
        ClientConsole.write(serverDir.resolve("DLC/info/version.dc"), "base = \"1.2.0\"\ndlc = \"1.0.3\"\n");
        ClientConsole.write(serverDir.resolve("DLC/mods/cool.jar"), "cool");
        // The server starts first. ServerProcess.start returns only once the server has printed
        // "Done!", and fails the setup otherwise.
        server = ServerProcess.start(serverDir);
        ClientConsole.start(client);
    }

    @AfterAll
    static void stop() {
        // Destroys the server process after every test, whether or not the third test already
        // restarted it.
        server.close();
    }

    @Test
    @Order(1)
    void pauseMenuButtonAsksPortAndPasswordThenOpensTheServerManager() {
        // Without op the command opens nothing and the client stays in game. Joining again as op
        // reaches the Manage Server button.
        assertTrue(run("join 127.0.0.1:25565", "/dlcmanager server", "show").contains("screen none (in game)"));
        String asked = run("join 127.0.0.1:25565 op", "pause", "click Manage Server", "show");
        // The password screen starts filled with port 29690 and the joined host, which login
        // clears before typing.
        assertTrue(asked.contains("value=\"29690\""), asked);
        assertTrue(asked.contains("\"Server: 127.0.0.1\""), asked);
        showUntil("toast \"Connection failed\"", login("wrong"));
        // The correct password is tried after the wrong one, on the same screen, once the failure
        // toast has shown.
        String manager = showUntil("screen DlcServerManagerScreen", login(ServerProcess.PASSWORD));
        assertTrue(manager.contains("\"1.2.0+1.0.3\""), manager);
        assertTrue(manager.contains("\"Back to Game\""), manager);
    }

    @Test
    @Order(2)
    void savedServersAreAddedEditedDeletedAndConnected() throws IOException {
        Path servers = client.resolve("config/dlc_manager/servers.dc");
        String list = run("title", "click DLC Manager", "click Manage Server", "show");
        // The saved list already holds the server joined in the first test, listed with its port.
        assertTrue(list.contains("\"127.0.0.1:" + server.port + "\""), list);
        // Save turns active when a frame is drawn with a host typed in
        run("click Add Server", "click 0", "type Spare", "click 1", "type 127.0.0.1", "show", "click Save");
        assertTrue(Files.readString(servers).contains("\"name\":\"Spare\",\"host\":\"127.0.0.1\",\"port\":29690"));
        // The two spaces after type make the typed text " two", so the name becomes "Spare two".
        run("clickat 100 74", "click Edit", "click 0", "type  two", "click Save");
        assertTrue(Files.readString(servers).contains("\"name\":\"Spare two\""));
        String delete = run("click Delete", "show");
        assertTrue(delete.contains("\"'Spare two' will be lost forever! (A long time!)\""), delete);
        run("click Yes");
        // Yes on the delete dialog removes the entry from servers.dc.
        assertFalse(Files.readString(servers).contains("Spare"));
        // Connect on the selected server opens that server's DLC library, which lists the jar put
        // in its DLC/mods.
        String library = showUntil("screen DlcServerMaLiLibScreen", "clickat 100 56", "click Connect");
        assertTrue(library.contains("\"cool.jar\""), library);
    }

    @Test
    @Order(3)
    void togglingAServerDlcAppliesItThereAndRestartsTheServer() throws InterruptedException {
        // the Servers tab waits for the change to be applied (its snapshot would show it as the server's state)
        String library = run("click OFF", "click Servers", "show");
        assertTrue(library.contains("screen DlcServerMaLiLibScreen") && library.contains("(restart needed)"), library);
        // Apply sends the change. The confirm screen arrives after the server has copied the jar
        // into its mods/ folder.
        String restart = showUntil("screen ConfirmScreen", "click Apply");
        assertTrue(restart.contains("\"Changes applied. Restart the server for them to take effect.\""), restart);
        assertTrue(Files.isRegularFile(serverDir.resolve("mods/cool.jar")));
        run("click Yes");
        // Yes restarts the server, so its process must end within the 5 seconds stopped() waits.
        // The server's output is shown if it does not.
        assertTrue(server.stopped(), server.output());
    }

    /** Port and password typed into the password screen's fields (emptied first), then Connect. */
    private static String[] login(String password) {
        // Eight backspaces clear at most eight characters, enough for a port or the short
        // passwords used here.
        String clear = "key backspace\n".repeat(8);
        // The steps are built as one string and split on line breaks, so each step becomes one
        // console line for run or showUntil.
        return ("click 0\n" + clear + "type " + server.port + "\nclick 1\n" + clear + "type " + password + "\nclick Connect").split("\n");
    }
}
