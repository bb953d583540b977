// Stand-in for the Minecraft client: the window's GUI (427 x 240), screen, font, options, resource packs, toasts, clipboard, player and server, and the main-thread queue.
package net.minecraft.client;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.util.thread.BlockableEventLoop;

public class Minecraft extends BlockableEventLoop {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static Minecraft instance;

    public final Path gameDirectory;
    public final Font font = new Font();
    public final Options options;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public Screen screen;
    public LocalPlayer player;
    private final User user;
    private final ToastComponent toasts = new ToastComponent();
    private final PackRepository resourcePackRepository;
    private final LanguageManager languageManager;
    private ServerData currentServer;
    private MinecraftServer singleplayerServer;
    private volatile boolean running = true;

    public Minecraft(Path gameDirectory, String username) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory);
        GameProfile profile = GameProfile.offline(username);
        this.user = new User(profile.getName(), profile.getId());
        this.languageManager = new LanguageManager(options);
        this.resourcePackRepository = new PackRepository(getResourcePackDirectory());
        resourcePackRepository.reload();
        resourcePackRepository.setSelected(options.resourcePacks);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void setScreen(Screen newScreen) {
        if (newScreen == null && player == null) {
            newScreen = new TitleScreen();
        }
        Screen old = screen;
        if (old != null && old != newScreen) {
            old.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.added();
            // Every screen is set up at the fixed 427 x 240 size, whereas the real client passes
            // the window's scaled GUI width and height.
            newScreen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public User getUser() {
        return user;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public Path getResourcePackDirectory() {
        return gameDirectory.resolve("resourcepacks");
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        // Only the pack list is rescanned and the future is already complete; the real client
        // reloads the game's resources and completes the future later.
        resourcePackRepository.reload();
        System.out.println("[resources] reloaded, selected packs: " + String.join(", ", resourcePackRepository.getSelectedIds()));
        return CompletableFuture.completedFuture(null);
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Enters a world: a multiplayer server (data) or the integrated server (the stand-in's own step of joining). */
    public void enterWorld(LocalPlayer player, ServerData server, MinecraftServer integrated) {
        disconnect();
        this.player = player;
        this.currentServer = server;
        this.singleplayerServer = integrated;
        setScreen(null);
    }

    public void disconnect() {
        if (singleplayerServer != null) {
            singleplayerServer.halt(true);
            singleplayerServer = null;
        }
        boolean wasInWorld = player != null;
        player = null;
        currentServer = null;
        if (wasInWorld) {
            setScreen(new TitleScreen());
        }
    }

    @Override
    public void runAllTasks() {
        super.runAllTasks();
        if (singleplayerServer != null) {
            singleplayerServer.runAllTasks();
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
