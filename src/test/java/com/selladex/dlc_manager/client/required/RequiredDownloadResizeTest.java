package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.client.ClientConsole;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.selladex.dlc_manager.client.ClientConsole.write;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Required files: a window resize while the start-up prompt downloads keeps the download and its Cancel button
class RequiredDownloadResizeTest {
    @TempDir
    static Path root;
    private static ServerSocket source;
    private static final List<Socket> held = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void start() throws IOException {
        // A source that sends the first byte of the file and then holds the connection: the download stays under way.
        source = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread.ofPlatform().daemon().start(() -> {
            try {
                while (true) {
                    Socket socket = source.accept();
                    held.add(socket);
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\nConnection: close\r\n\r\nx")
                            .getBytes(StandardCharsets.US_ASCII));
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        Path game = root.resolve("game");
        write(game.resolve("DLC/required/big.json"), "{\"directUrl\":\"http://127.0.0.1:" + source.getLocalPort()
                + "/big-1.0.jar\",\"appliedTarget\":\"mods\",\"DisplayName\":{\"en_us\":\"Big Pack\"}}");
        ClientConsole.start(game);
    }

    @AfterAll
    static void stop() throws IOException {
        source.close();
        for (Socket socket : held) {
            socket.close();
        }
    }

    @Test
    void resizeWhileDownloadingKeepsCancelAndSkipStaysOff() {
        String prompt = ClientConsole.await("\"Download\" 67,200 140x20 active visible");
        assertTrue(prompt.contains("\"- Big Pack\""), prompt);

        String resized = ClientConsole.await("\"Cancel\" 67,200 140x20 active visible", "click Download", "resize", "show");
        assertTrue(resized.contains("\"Cancel\" 67,200 140x20 active visible"), resized);
        assertTrue(resized.contains("\"Skip\" 219,200 140x20 inactive visible"), resized);
        assertTrue(ClientConsole.run("click Cancel", "show").contains("\"Cancel\" 67,200 140x20 inactive visible"));
    }
}
