package com.selladex.dlc_manager.client;

import com.selladex.dlc_manager.client.remote.CurseForgeClient;
import com.selladex.dlc_manager.client.remote.ModrinthClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import standin.web.WebStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// The stand-in client started in-process on a game folder (the mod from target/classes), driven by console lines
// as a player types them; each call returns what the console printed. One game per test class (surefire forks).
public final class ClientConsole {
    private ClientConsole() {
    }

    public static Minecraft start(Path gameDir) {
        return Main.start(gameDir, "Player");
    }

    public static String run(String... lines) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) {
                Main.run(line);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            System.setOut(original);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        original.print(printed);
        return printed;
    }

    // Runs the lines, then shows the screen every 100 ms (at most 10 s) until the printed text holds `text`
    public static String await(String text, String... lines) {
        String out = run(lines);
        for (int i = 0; i < 100 && !out.contains(text); i++) {
            out = run("wait 100", "show");
        }
        return out;
    }

    // For lists a screen draws itself (row order follows the folder listing): the widget on the row whose text
    // starts with LABEL, from a fresh "show", as "kind \"label\" x,y wxh state".
    public static String rowWidget(String label) {
        String shown = run("show");
        Matcher text = Pattern.compile("text \\d+,(\\d+) \"" + Pattern.quote(label)).matcher(shown);
        if (text.find()) {
            int y = Integer.parseInt(text.group(1));
            Matcher widget = Pattern.compile("widget \\d+ (\\S+ \"[^\"]*\" \\d+,(\\d+) \\d+x(\\d+) .*)").matcher(shown);
            while (widget.find()) {
                int wy = Integer.parseInt(widget.group(2));
                if (wy <= y && y < wy + Integer.parseInt(widget.group(3))) {
                    return widget.group(1);
                }
            }
        }
        throw new AssertionError("no row " + label);
    }

    // A click DX pixels right of the centre of that widget (a negative DX lands on the row's text: a hover).
    public static String clickRow(String label, int dx) {
        Matcher m = Pattern.compile("(\\d+),(\\d+) (\\d+)x(\\d+)").matcher(rowWidget(label));
        m.find();
        int x = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2 + dx;
        return run("clickat " + x + " " + (Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2));
    }

    // The web stand-in on a free loopback port, with the Modrinth and CurseForge clients pointed at it.
    public static WebStandIn web(Path data) throws IOException {
        WebStandIn web = WebStandIn.start(data, 0);
        System.setProperty(ModrinthClient.API_PROPERTY, "http://127.0.0.1:" + web.port() + "/v2");
        System.setProperty(CurseForgeClient.API_PROPERTY, "http://127.0.0.1:" + web.port());
        return web;
    }

    public static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
