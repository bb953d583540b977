// Stand-in for the dedicated server's launcher: `--gameDir DIR`; loads the mods (Dist DEDICATED_SERVER), starts the server and
// reads console lines from stdin: each is a command run with permission 4, or one of the words join NAME [op], leave NAME,
// status, stop. End of input stops the server.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Path gameDir = Path.of(".");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        MinecraftServer server = start(gameDir);
        Thread console = new Thread(() -> readConsole(server), "Server console handler");
        console.setDaemon(true);
        console.start();
        server.getRunningThread().join();
        System.exit(0);
    }

    /** Loads the mods for a dedicated server in the game folder and starts it (also usable in-process). */
    public static MinecraftServer start(Path gameDir) throws IOException {
        FMLLoader.setup(Dist.DEDICATED_SERVER, gameDir);
        ModLoader.loadMods();
        MinecraftServer server = new MinecraftServer(FMLPaths.GAMEDIR.get());
        server.start();
        return server;
    }

    private static void readConsole(MinecraftServer server) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.trim();
                if (!command.isEmpty()) {
                    server.execute(() -> runConsoleLine(server, command));
                }
            }
        } catch (IOException ignored) {
            // console closed
        }
        server.execute(() -> server.halt(false));
    }

    /** One console line, on the server thread. */
    public static void runConsoleLine(MinecraftServer server, String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "stop" -> server.halt(false);
            case "status" -> System.out.println(server.getStatus().description().getString());
            case "join" -> {
                GameProfile profile = GameProfile.offline(words[1]);
                if (words.length > 2 && words[2].equals("op")) {
                    server.getPlayerList().op(profile);
                }
                server.getPlayerList().placeNewPlayer(profile);
            }
            case "leave" -> {
                ServerPlayer player = server.getPlayerList().getPlayerByName(words[1]);
                if (player == null) {
                    System.out.println("No player was found");
                } else {
                    server.getPlayerList().remove(player, null);
                }
            }
            default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        }
    }
}
