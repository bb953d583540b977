/*
 * Sends one command over a fresh RCON connection: log in, send the command, then collect the reply
 * body from one or more packets into a single string. Any I/O error, timeout or unexpected packet
 * id ends in null rather than an exception. The socket is closed on every path by
 * try-with-resources.
 */
package com.selladex.dlc_manager.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Minimal Minecraft (Source) RCON client: one connection per command. Packets are
 * int32 length, int32 id, int32 type, body, two NULs, all little-endian.
 */
public final class DlcRconClient {
    private static final int TYPE_COMMAND = 2;
    private static final int TYPE_LOGIN = 3;
    private static final int LOGIN_ID = 1;
    private static final int COMMAND_ID = 2;

    private DlcRconClient() {
    }

    /** Runs one command and returns the server's reply text, or null on any failure (wrong password included). */
    public static String execute(String host, int port, String password, String command, int timeoutMs) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            // The same timeout bounds the connect and every later read, so a silent server ends in
            // a timeout and null.
            socket.setSoTimeout(timeoutMs);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            send(out, LOGIN_ID, TYPE_LOGIN, password);
            // The login reply must carry LOGIN_ID. Any other id, such as the -1 that RCON uses to
            // reject a password, ends the call.
            if (readId(in, null) != LOGIN_ID) {
                return null;
            }
            send(out, COMMAND_ID, TYPE_COMMAND, command);
            StringBuilder reply = new StringBuilder();
            if (readId(in, reply) != COMMAND_ID) {
                return null;
            }
            // Long replies come as several packets sent back to back.
            while (in.available() > 0 && readId(in, reply) == COMMAND_ID) {
            }
            return reply.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static void send(OutputStream out, int id, int type, String body) throws IOException {
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        // The 14 extra bytes hold the length, id and type ints and the two NULs. The length field
        // counts everything after itself, so the command "list" gives an 18-byte packet with a
        // length of 14.
        ByteBuffer packet = ByteBuffer.allocate(14 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(10 + bytes.length).putInt(id).putInt(type).put(bytes).put((byte) 0).put((byte) 0);
        out.write(packet.array());
        out.flush();
    }

    private static int readId(DataInputStream in, StringBuilder body) throws IOException {
        int length = Integer.reverseBytes(in.readInt());
        // The length covers id, type, body and the two NULs, so 10 is the smallest valid packet.
        // Lengths above 1 MiB are refused before any buffer is allocated.
        if (length < 10 || length > 1 << 20) {
            throw new IOException("bad rcon packet length " + length);
        }
        byte[] data = new byte[length];
        in.readFully(data);
        ByteBuffer packet = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int id = packet.getInt();
        if (body != null) {
            // Offset 8 skips the id and type, and length - 10 drops them and the two NULs, so a
            // length of 14 yields a 4-byte body.
            body.append(new String(data, 8, length - 10, StandardCharsets.UTF_8));
        }
        return id;
    }
}
