// Stand-in for the client's launcher: `--gameDir DIR [--username NAME]`; creates the game, loads the mods (Dist CLIENT), posts
// FMLClientSetupEvent and RegisterClientCommandsEvent, shows the title screen, then reads console commands from stdin
// (show, click, clickat, scroll, drag, type, key, /COMMAND, join, singleplayer, pause, title, tick, wait, clipboard, quit).
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Main {
    private static final String END = new String("end of input");

    private static Minecraft minecraft;
    private static CommandDispatcher<CommandSourceStack> clientCommands;
    private static double mouseX = -1;
    private static double mouseY = -1;

    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        Path gameDir = Path.of(".");
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            } else if (args[i].equals("--username")) {
                username = args[i + 1];
            }
        }
        start(gameDir, username);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> readConsole(lines), "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (minecraft.isRunning()) {
            minecraft.runAllTasks();
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == END) {
                break;
            }
            if (line != null && !line.isBlank()) {
                try {
                    run(line.trim());
                } catch (RuntimeException e) {
                    System.out.println("[error] " + e);
                    e.printStackTrace(System.out);
                }
            }
        }
        minecraft.runAllTasks();
        minecraft.disconnect();
        System.out.println("[game] stopped");
        System.exit(0);
    }

    /** Creates the game in a game folder, loads the mods and shows the title screen (also usable in-process). */
    public static Minecraft start(Path gameDir, String username) {
        FMLLoader.setup(Dist.CLIENT, gameDir);
        minecraft = new Minecraft(FMLPaths.GAMEDIR.get(), username);
        ModLoader.loadMods();
        ModLoader.postModBusEvent(container -> new FMLClientSetupEvent());
        clientCommands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        minecraft.setScreen(new TitleScreen());
        return minecraft;
    }

    private static void readConsole(BlockingQueue<String> lines) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException ignored) {
            // console closed
        }
        lines.add(END);
    }

    /** Runs one console command on the main thread, then the work it queued. */
    public static void run(String line) throws InterruptedException {
        String[] words = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        if (line.startsWith("/")) {
            command(line.substring(1));
            return;
        }
        if (List.of("click", "clickat", "scroll", "drag").contains(words[0]) && minecraft.screen != null) {
            // The game draws a frame between inputs, so widgets that a screen places while drawing are in place.
            GuiGraphics frame = new GuiGraphics();
            minecraft.screen.render(frame, (int) mouseX, (int) mouseY, 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(minecraft.screen, frame));
        }
        switch (words[0]) {
            case "show" -> show();
            case "click" -> click(rest);
            case "clickat" -> {
                mouseX = Double.parseDouble(words[1]);
                mouseY = Double.parseDouble(words[2]);
                int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                press(button);
                release(button);
            }
            case "scroll" -> {
                mouseX = Double.parseDouble(words[1]);
                mouseY = Double.parseDouble(words[2]);
                double amount = Double.parseDouble(words[3]);
                Screen screen = minecraft.screen;
                if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, mouseX, mouseY, 0, amount)).isCanceled()) {
                    screen.mouseScrolled(mouseX, mouseY, 0, amount);
                }
            }
            case "drag" -> {
                mouseX = Double.parseDouble(words[1]);
                mouseY = Double.parseDouble(words[2]);
                double dx = Double.parseDouble(words[3]);
                double dy = Double.parseDouble(words[4]);
                press(0);
                mouseX += dx;
                mouseY += dy;
                Screen screen = minecraft.screen;
                if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(screen, mouseX, mouseY, 0, dx, dy)).isCanceled()) {
                    screen.mouseDragged(mouseX, mouseY, 0, dx, dy);
                }
                release(0);
            }
            case "type" -> {
                for (char c : rest.toCharArray()) {
                    if (minecraft.screen != null) {
                        minecraft.screen.charTyped(c, 0);
                    }
                }
            }
            case "key" -> {
                int code = switch (words[1]) {
                    case "esc" -> 256;
                    case "enter" -> 257;
                    case "tab" -> 258;
                    case "backspace" -> 259;
                    case "up" -> 265;
                    case "down" -> 264;
                    default -> Integer.parseInt(words[1]);
                };
                if (minecraft.screen != null) {
                    minecraft.screen.keyPressed(code, 0, 0);
                }
            }
            case "join" -> {
                GameProfile profile = new GameProfile(minecraft.getUser().getProfileId(), minecraft.getUser().getName());
                boolean op = words.length > 2 && words[2].equals("op");
                minecraft.enterWorld(new LocalPlayer(profile, op ? 2 : 0), new ServerData("Minecraft Server", words[1], ServerData.Type.OTHER), null);
                System.out.println("[game] joined " + words[1] + (op ? " as operator" : ""));
                tick(1);
            }
            case "singleplayer" -> {
                GameProfile profile = new GameProfile(minecraft.getUser().getProfileId(), minecraft.getUser().getName());
                MinecraftServer server = new MinecraftServer(minecraft.gameDirectory.resolve("saves").resolve(rest), profile);
                server.start();
                CompletableFuture.runAsync(() -> server.getPlayerList().placeNewPlayer(profile), server).join();
                minecraft.enterWorld(new LocalPlayer(profile, 4), null, server);
                System.out.println("[game] playing singleplayer world " + rest);
                tick(1);
            }
            case "pause" -> minecraft.setScreen(new PauseScreen(true));
            case "title" -> minecraft.setScreen(new TitleScreen());
            case "resize" -> minecraft.screen.resize(minecraft, Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                while (System.currentTimeMillis() < end) {
                    minecraft.runAllTasks();
                    Thread.sleep(5);
                }
            }
            case "clipboard" -> minecraft.keyboardHandler.setClipboard(rest);
            case "quit" -> minecraft.stop();
            default -> System.out.println("[console] unknown command: " + words[0]);
        }
        minecraft.runAllTasks();
    }

    private static void tick(int count) {
        for (int i = 0; i < count; i++) {
            if (minecraft.screen != null) {
                minecraft.screen.tick();
            }
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            minecraft.runAllTasks();
        }
    }

    private static void command(String command) {
        LocalPlayer player = minecraft.player;
        int level = 0;
        while (player != null && level < 4 && player.hasPermissions(level + 1)) {
            level++;
        }
        CommandSourceStack source = new CommandSourceStack(message -> System.out.println("[chat] " + message.getString()),
                level, minecraft.getSingleplayerServer());
        try {
            clientCommands.execute(command, source);
        } catch (CommandSyntaxException e) {
            MinecraftServer server = minecraft.getSingleplayerServer();
            if (server == null) {
                source.sendFailure(Component.literal(e.getMessage()));
                return;
            }
            server.execute(() -> {
                ServerPlayer self = server.getPlayerList().getPlayer(minecraft.getUser().getProfileId());
                server.getCommands().performPrefixedCommand(new CommandSourceStack(self,
                        server.getProfilePermissions(self.getGameProfile()), server), command);
            });
        }
    }

    private static void press(int button) {
        Screen screen = minecraft.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button)).isCanceled()) {
            screen.mouseClicked(mouseX, mouseY, button);
        }
    }

    private static void release(int button) {
        Screen screen = minecraft.screen;
        if (screen != null && !NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, mouseX, mouseY, button)).isCanceled()) {
            screen.mouseReleased(mouseX, mouseY, button);
        }
    }

    private static void click(String target) {
        Screen screen = minecraft.screen;
        AbstractWidget widget = null;
        if (screen != null) {
            List<? extends GuiEventListener> children = screen.children();
            if (target.matches("\\d+") && Integer.parseInt(target) < children.size()
                    && children.get(Integer.parseInt(target)) instanceof AbstractWidget indexed) {
                widget = indexed;
            }
            for (int i = 0; widget == null && i < children.size(); i++) {
                if (children.get(i) instanceof AbstractWidget labelled && labelled.visible
                        && labelled.getMessage().getString().equals(target)) {
                    widget = labelled;
                }
            }
        }
        if (widget == null) {
            System.out.println("[console] no widget " + target);
            return;
        }
        mouseX = widget.getX() + widget.getWidth() / 2.0;
        mouseY = widget.getY() + widget.getHeight() / 2.0;
        press(0);
        release(0);
    }

    private static void show() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("screen none (in game)");
        } else {
            GuiGraphics graphics = new GuiGraphics();
            screen.render(graphics, (int) mouseX, (int) mouseY, 0f);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics));
            System.out.println("screen " + kind(screen) + " \"" + screen.getTitle().getString() + "\"");
            List<? extends GuiEventListener> children = screen.children();
            for (int i = 0; i < children.size(); i++) {
                System.out.println("widget " + i + " " + describe(children.get(i)));
            }
            for (GuiGraphics.Text text : graphics.strings()) {
                System.out.println("text " + text.x() + "," + text.y() + " \"" + text.text() + "\"");
            }
            for (List<String> tooltip : graphics.tooltips()) {
                System.out.println("tooltip \"" + String.join("\" / \"", tooltip) + "\"");
            }
        }
        for (String toast : minecraft.getToasts().takeShown()) {
            System.out.println("toast \"" + toast + "\"");
        }
    }

    private static String describe(GuiEventListener child) {
        if (!(child instanceof AbstractWidget widget)) {
            return kind(child);
        }
        StringBuilder out = new StringBuilder(kind(child)).append(" \"").append(widget.getMessage().getString()).append("\" ")
                .append(widget.getX()).append(',').append(widget.getY()).append(' ')
                .append(widget.getWidth()).append('x').append(widget.getHeight())
                .append(widget.active ? " active" : " inactive").append(widget.visible ? " visible" : " hidden");
        if (widget instanceof EditBox box) {
            out.append(" value=\"").append(box.getValue()).append('"');
        }
        if (widget instanceof Checkbox box) {
            out.append(box.selected() ? " checked" : " unchecked");
        }
        return out.toString();
    }

    private static String kind(Object object) {
        Class<?> type = object.getClass();
        while (type.isAnonymousClass()) {
            type = type.getSuperclass();
        }
        return type.getSimpleName();
    }
}
