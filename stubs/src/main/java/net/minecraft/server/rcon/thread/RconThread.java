// Stand-in for Minecraft's RCON listener: the Source RCON protocol on 127.0.0.1; each command runs on the server thread with
// permission 4 and its feedback lines are the reply.
package net.minecraft.server.rcon.thread;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

public final class RconThread {
    private static final int AUTH = 3;
    private static final int COMMAND = 2;
    private static final int AUTH_RESPONSE = 2;
    private static final int RESPONSE = 0;

    private final MinecraftServer server;
    private final String password;
    private final ServerSocket socket;

    private RconThread(MinecraftServer server, ServerSocket socket, String password) {
        this.server = server;
        this.socket = socket;
        this.password = password;
    }

    public static RconThread create(MinecraftServer server, int port, String password) throws IOException {
        if (password.isEmpty()) {
            System.out.println("No rcon password set in server.properties, rcon disabled!");
            return null;
        }
        RconThread rcon = new RconThread(server, new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), password);
        Thread thread = new Thread(rcon::acceptLoop, "RCON Listener");
        thread.setDaemon(true);
        thread.start();
        System.out.println("RCON running on 127.0.0.1:" + port);
        return rcon;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread thread = new Thread(() -> serve(client), "RCON Client " + client.getInetAddress());
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            boolean authed = false;
            while (true) {
                ByteBuffer packet = read(in);
                if (packet == null) {
                    return;
                }
                int id = packet.getInt();
                int type = packet.getInt();
                byte[] body = new byte[Math.max(0, packet.remaining() - 2)];
                packet.get(body);
                String text = new String(body, StandardCharsets.UTF_8);
                if (type == AUTH) {
                    authed = password.equals(text);
                    send(out, authed ? id : -1, AUTH_RESPONSE, "");
                } else if (type == COMMAND && authed) {
                    send(out, id, RESPONSE, run(text));
                } else {
                    send(out, -1, AUTH_RESPONSE, "");
                }
            }
        } catch (IOException ignored) {
            // client gone
        }
    }

    private String run(String command) {
        StringBuilder output = new StringBuilder();
        CommandSourceStack source = new CommandSourceStack(message -> {
            synchronized (output) {
                output.append(output.isEmpty() ? "" : "\n").append(message.getString());
            }
        }, 4, "Rcon", server);
        CompletableFuture.runAsync(() -> server.getCommands().performPrefixedCommand(source, command), server).join();
        synchronized (output) {
            return output.toString();
        }
    }

    private static ByteBuffer read(DataInputStream in) throws IOException {
        byte[] header = new byte[4];
        try {
            in.readFully(header);
        } catch (IOException e) {
            return null;
        }
        int length = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (length < 10 || length > 4096) {
            return null;
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void send(OutputStream out, int id, int type, String body) throws IOException {
        byte[] text = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer packet = ByteBuffer.allocate(14 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(10 + text.length).putInt(id).putInt(type).put(text).put((byte) 0).put((byte) 0);
        out.write(packet.array());
        out.flush();
    }
}
