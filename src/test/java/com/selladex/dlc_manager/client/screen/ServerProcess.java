package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.ClientConsole;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

// The stand-in dedicated server as its own process, started as its launcher is (the mod from the test classpath), while the
// stand-in client runs in the test's JVM: a client and a server in one JVM would both construct the mod.
final class ServerProcess implements AutoCloseable {
    /**
     * Written into the server's config and server.properties before it starts.
     */
    static final String PASSWORD = "pw";
    static final String RCON_PASSWORD = "rconpw";

    final Path dir;
    final int port;
    final int rconPort;
    private final Process process;
    /**
     * A StringBuffer, because the reader thread appends while test threads read.
     */
    private final StringBuffer output = new StringBuffer();

    private ServerProcess(Path dir) throws IOException {
        this.dir = dir;
        this.port = freePort();
        this.rconPort = freePort();
        ClientConsole.write(dir.resolve("server.properties"),
                "motd=Test\nenable-rcon=true\nrcon.port=" + rconPort + "\nrcon.password=" + RCON_PASSWORD + "\n");
        ClientConsole.write(dir.resolve("config/dlc_manager/config-server.dc"),
                "server:\n  serverPort = " + port + "\n  serverPassword = \"" + PASSWORD + "\"\n");
        // The same Java and classpath as the tests, so the server loads the mod from the test
        // classpath.
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        process = new ProcessBuilder(java.toString(), "-cp", System.getProperty("java.class.path"),
                "net.minecraft.server.Main", "--gameDir", dir.toString()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
                // the server stopped
            }
        });
        // Daemon, so a blocked read never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the server in its game folder (DLC files written beforehand) and waits until it has started. */
    static ServerProcess start(Path dir) throws IOException, InterruptedException {
        ServerProcess server = new ServerProcess(dir);
        // At most 200 × 50 ms = 10 s for the server to print "Done!".
        for (int i = 0; i < 200 && !server.output().contains("Done!"); i++) {
            Thread.sleep(50);
        }
        if (!server.output().contains("Done!")) {
            fail("the server did not start:\n" + server.output());
        }
        return server;
    }

    String output() {
        return output.toString();
    }

    /** A line on the server's console. */
    void console(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    boolean stopped() throws InterruptedException {
        // False if the process is still running after 5 s.
        return process.waitFor(5, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        process.destroy();
    }

    /** Runs console lines on the client, then shows the screen until it prints the expected text (async work, bounded). */
    static String showUntil(String expected, String... lines) {
        ClientConsole.run(lines);
        String shown = "";
        // At most 100 × 50 ms = 5 s of client time; the last screen shown is returned.
        for (int i = 0; i < 100 && !shown.contains(expected); i++) {
            shown = ClientConsole.run("wait 50", "show");
        }
        if (!shown.contains(expected)) {
            fail("never showed " + expected + ":\n" + shown);
        }
        return shown;
    }

    /** Lets the client run (queued work, async replies) until the condition holds, bounded. */
    static void until(BooleanSupplier condition) {
        // The same 5 s bound as showUntil.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ClientConsole.run("wait 50");
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The y where a shown screen drew a text, for rows the screens draw themselves. */
    static int textY(String shown, String text) {
        // The first drawn text exactly equal to the given one; its y is the second number.
        Matcher row = Pattern.compile("text \\d+,(\\d+) \"" + Pattern.quote(text) + "\"").matcher(shown);
        if (!row.find()) {
            fail("no text " + text + ":\n" + shown);
        }
        return Integer.parseInt(row.group(1));
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, read back before the socket closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
