// Stand-in for the Minecraft server (dedicated, or integrated in the client): world folder, MOTD/status, players, commands,
// server lifecycle events, RCON, and a server thread that runs queued work until halted.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.rcon.thread.RconThread;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public class MinecraftServer extends BlockableEventLoop implements CommandSource {
    private final Path serverDirectory;
    private final Path worldDirectory;
    private final Properties properties;
    private final GameProfile owner;
    private final PlayerList playerList;
    private final ServerStatus status;
    private final Commands commands;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean running = true;
    private boolean stopped;
    private String motd;
    private Thread serverThread;
    private RconThread rcon;

    /** A dedicated server for a game folder, set up from its server.properties. */
    public MinecraftServer(Path serverDirectory) throws IOException {
        this(serverDirectory, readProperties(serverDirectory), null);
    }

    /** The integrated server of a singleplayer world, owned by the client's player. */
    public MinecraftServer(Path serverDirectory, Path worldDirectory, GameProfile owner) {
        this(serverDirectory, worldDirectory, new Properties(), owner);
    }

    private MinecraftServer(Path serverDirectory, Properties properties, GameProfile owner) {
        this(serverDirectory, serverDirectory.resolve(properties.getProperty("level-name", "world")), properties, owner);
    }

    private MinecraftServer(Path serverDirectory, Path worldDirectory, Properties properties, GameProfile owner) {
        this.serverDirectory = serverDirectory;
        this.worldDirectory = worldDirectory;
        this.properties = properties;
        this.owner = owner;
        this.motd = properties.getProperty("motd", "A Minecraft Server");
        this.status = new ServerStatus(Component.literal(motd));
        this.playerList = new PlayerList(this, Integer.parseInt(properties.getProperty("max-players", "20")));
        this.commands = new Commands(owner == null ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
    }

    private static Properties readProperties(Path serverDirectory) throws IOException {
        Properties properties = new Properties();
        Path file = serverDirectory.resolve("server.properties");
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    /** Starts the server thread and returns once the server has started (lifecycle events posted, RCON listening). */
    public void start() {
        serverThread = new Thread(this::runServer, "Server thread");
        serverThread.start();
        try {
            started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runServer() {
        try {
            Files.createDirectories(getWorldPath(LevelResource.DATAPACK_DIR));
            NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(this));
            if (isDedicatedServer()) {
                System.out.println("Starting Minecraft server on *:" + properties.getProperty("server-port", "25565"));
            }
            System.out.println("Preparing level \"" + worldDirectory.getFileName() + "\"");
            if (Boolean.parseBoolean(properties.getProperty("enable-rcon", "false"))) {
                rcon = RconThread.create(this, Integer.parseInt(properties.getProperty("rcon.port", "25575")),
                        properties.getProperty("rcon.password", ""));
            }
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
            System.out.println("Done! For help, type \"help\"");
            started.countDown();
            while (running) {
                runAllTasks();
                Thread.sleep(5);
            }
            runAllTasks();
        } catch (Throwable t) {
            System.out.println("[server] crashed: " + t);
            t.printStackTrace(System.out);
        } finally {
            started.countDown();
            stopServer();
        }
    }

    private void stopServer() {
        if (stopped) {
            return;
        }
        stopped = true;
        System.out.println("Stopping server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : playerList.getPlayers()) {
            playerList.remove(player, "Server closed");
        }
        if (rcon != null) {
            rcon.close();
        }
    }

    /** Asks the server to stop; with waitForServer, returns once it has stopped. */
    public void halt(boolean waitForServer) {
        running = false;
        if (waitForServer && serverThread != null && Thread.currentThread() != serverThread) {
            try {
                serverThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public boolean isDedicatedServer() {
        return owner == null;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.id()).normalize();
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
        status.setDescription(Component.literal(motd));
    }

    public ServerStatus getStatus() {
        return status;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getProfilePermissions(GameProfile profile) {
        boolean isOwner = owner != null && owner.getId().equals(profile.getId());
        return isOwner || playerList.isOp(profile) ? 4 : 0;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, 4, "Server", this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }
}
