package com.selladex.dlc_manager.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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

    public static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
