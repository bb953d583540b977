/*
 * Client-side wiring for the DLC manager. init attaches a setup listener to the mod bus and
 * registers one ClientEvents instance on the game bus. Setup prepares the update directory and
 * installs a config screen factory. ClientEvents adds manager, update-import and notice buttons to
 * the title screen, sends title-screen render and mouse input to DlcClientRuntime's notice panel,
 * registers the /dlcmanager client command tree, adds a server-manager button to the pause menu
 * and syncs resource packs once a player exists. Static helpers find vanilla buttons by
 * translation key so the handlers can reposition them.
 */
package com.selladex.dlc_manager;

import com.selladex.dlc_manager.client.DlcClientRuntime;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen;
import com.selladex.dlc_manager.client.screen.DlcPathConfigScreen;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.widget.ModsButton;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

public class DlcManagerClient {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static volatile boolean startupCheckRunning = false;
    private static volatile boolean selfUpdatePrompted = false;

    public static void init(IEventBus modBus) {
        modBus.addListener(DlcManagerClient::onClientSetup);
        NeoForge.EVENT_BUS.register(new ClientEvents());
    }

    /**
     * Mod-bus listener for client setup: ensures the update directory exists and makes the config
     * button in the mods list open DlcPathConfigScreen, with the screen that opened it as parent.
     */
    private static void onClientSetup(FMLClientSetupEvent event) {
        DlcUpdateService.ensureUpdateDir();
        ModLoadingContext.get().registerExtensionPoint(
                IConfigScreenFactory.class,
                () -> (modContainer, parent) -> new DlcPathConfigScreen(parent));
    }

    /**
     * Game-bus handlers; each screen handler first checks the screen type and returns early for
     * any other screen.
     */
    public static class ClientEvents {
        /**
         * Set to true on the first tick that has a player and never reset in this code, so the
         * resource-pack sync is scheduled only once for this instance.
         */
        private boolean resourcePackSynced = false;
        private volatile boolean startupCheckRunning = false;

        /**
         * Builds the manager button, then picks its slot: beside a halved mods button, else the
         * hidden Realms slot, else one row below Multiplayer, else the default centred position;
         * config may still override the result.
         */
        @SubscribeEvent
        public void onTitleScreenInit(ScreenEvent.Init.Post event) {
            Screen screen = event.getScreen();
            if (!(screen instanceof TitleScreen)) {
                return;
            }
            // Default layout is a centred 200x20 button; on a 427x240 screen that gives x = 113
            // and y = 60 + 32 + 48 = 140.
            int x = screen.width / 2 - 100;
            int y = screen.height / 4 + 32 + 48;
            int w = 200;
            int h = 20;
            Button button = Button.builder(
                    Component.translatable("dlc_manager.title"),
                    btn -> {
                        Screen managerScreen = new DlcMaLiLibScreen(screen);
                        // When the remote manager takes over showing the screen it returns true,
                        // and the local setScreen call is skipped.
                        if (DlcRemoteManager.tryShowFromManager(managerScreen)) {
                            return;
                        }
                        Minecraft.getInstance().setScreen(managerScreen);
                    }).bounds(x, y, w, h).build();

            // Realms is hidden and disabled rather than removed, so its position can still serve
            // as a fallback slot below.
            AbstractWidget realmsWidget = findRealmsButton(screen);
            if (realmsWidget != null) {
                realmsWidget.visible = false;
                realmsWidget.active = false;
            }

            boolean anchored = false;
            AbstractWidget modsWidget = findModsButton(screen);
            if (modsWidget != null) {
                // With Realms gone, the mods row moves up one step (height 20 gives rowStep 24),
                // and the options, quit, language and accessibility buttons move up by the same
                // amount to close the gap.
                if (realmsWidget != null) {
                    int rowStep = modsWidget.getHeight() + 4;
                    modsWidget.setY(modsWidget.getY() - rowStep);
                    shiftButtonRow(screen, rowStep, "menu.options", "menu.quit", "options.language", "options.accessibility");
                }

                int gap = 4;
                int fullWidth = modsWidget.getWidth();
                // The mods button keeps the left half and the manager takes the right: fullWidth
                // 200 gives halfWidth (200 - 4) / 2 = 98 and a manager x of modsX + 102; the width
                // never goes below 40.
                int halfWidth = Math.max(40, (fullWidth - gap) / 2);
                modsWidget.setWidth(halfWidth);
                // Keep the manager button on the right edge, aligned with the trimmed ModsButton.
                x = modsWidget.getX() + halfWidth + gap;
                y = modsWidget.getY();
                w = halfWidth;
                h = modsWidget.getHeight();
                button.setX(x);
                button.setY(y);
                button.setWidth(w);
                button.setHeight(h);
                anchored = true;
            }

            // Reached only when no mods button was found; an untouched button keeps the builder's
            // default bounds.
            if (!anchored) {
                if (realmsWidget != null) {
                    x = realmsWidget.getX();
                    y = realmsWidget.getY();
                    w = realmsWidget.getWidth();
                    h = realmsWidget.getHeight();
                    button.setX(x);
                    button.setY(y);
                    button.setWidth(w);
                    button.setHeight(h);
                } else {
                    AbstractWidget multiplayerWidget = findButtonByKey(screen, "menu.multiplayer");
                    if (multiplayerWidget != null) {
                        int gap = 4;
                        x = multiplayerWidget.getX();
                        // Stacks the button one row under Multiplayer with a 4-pixel gap:
                        // Multiplayer at y 100 with height 20 gives y 124.
                        y = multiplayerWidget.getY() + multiplayerWidget.getHeight() + gap;
                        w = multiplayerWidget.getWidth();
                        h = multiplayerWidget.getHeight();
                        button.setX(x);
                        button.setY(y);
                        button.setWidth(w);
                        button.setHeight(h);
                    }
                }
            }
            // Size is applied again on every path so the size passed to the config calculation
            // matches the button.
            button.setWidth(w);
            button.setHeight(h);
            // The config helper receives the screen size, button size and layout-derived position
            // as the default, and returns an array read as x then y.
            int[] pos = DlcPathConfig.computeTitleButtonPosition(screen.width, screen.height, w, h, x, y);
            x = pos[0];
            y = pos[1];
            button.setX(x);
            button.setY(y);
            event.addListener(button);

            // Place the update-import button beside the manager button, left or right by config.
            int iconSize = Math.min(20, h);
            // Placed 4 pixels to the right by default, or left when configured: a button at x 215
            // and width 98 gives iconX 317 on the right or 215 - 20 - 4 = 191 on the left.
            int iconX = button.getX() + button.getWidth() + 4;
            if (DlcPathConfig.shouldPlaceTitleUpdateButtonLeftOfTitle()) {
                iconX = button.getX() - iconSize - 4;
            }
            int iconY = button.getY();
            int[] updatePos = DlcPathConfig.computeTitleUpdateButtonPosition(screen.width, screen.height, iconSize, h, iconX, iconY);
            Button updateButton = Button.builder(
                    Component.translatable("dlc_manager.update.import_icon"),
                    btn -> DlcUpdateClient.openUpdateManager(screen))
                    .bounds(updatePos[0], updatePos[1], iconSize, h)
                    .build();
            // Notice width is the label width plus 8 pixels of padding, at least 48, and the
            // default is the bottom-right corner with an 8-pixel margin; a 50-pixel label on a
            // 427x240 screen gives width 58 at (361, 212).
            int noticeWidth = Math.max(48, Minecraft.getInstance().font.width(Component.translatable("dlc_manager.notice")) + 8);
            int noticeHeight = 20;
            int noticeDefaultX = screen.width - noticeWidth - 8;
            int noticeDefaultY = screen.height - noticeHeight - 8;
            int[] noticePos = DlcPathConfig.computeNoticeButtonPosition(screen.width, screen.height, noticeWidth, noticeHeight, noticeDefaultX, noticeDefaultY);
            Button noticeButton = Button.builder(
                    Component.translatable("dlc_manager.notice"),
                    btn -> DlcClientRuntime.openNoticeFromTitle(screen))
                    .bounds(noticePos[0], noticePos[1], noticeWidth, noticeHeight)
                    .build();

            // Both buttons are always built, but the update button is added only when both config
            // switches are on.
            if (DlcPathConfig.isUButtomShown() && DlcPathConfig.isUpdateManagerOn()) {
                event.addListener(updateButton);
            }
            // Skipped when a widget with the notice key already exists, so the screen never gets a
            // second notice button.
            if (DlcClientRuntime.shouldShowMainMenuNoticeButton() && findButtonByKey(screen, "dlc_manager.notice") == null) {
                event.addListener(noticeButton);
            }
            // Both calls run after the buttons are added and happen on every title-screen init
            // event, including re-inits of the same screen.
            DlcClientRuntime.maybeOpenManagerOnFirstRun(screen);

            runStartupChecksAsync(screen);
        }

        /**
         * Runs after the title screen has rendered, so the notice panel is drawn on top of the
         * menu.
         */
        @SubscribeEvent
        public void onTitleScreenRender(ScreenEvent.Render.Post event) {
            Screen screen = event.getScreen();
            if (!(screen instanceof TitleScreen)) {
                return;
            }
            DlcClientRuntime.renderTitleNoticePanel(screen, event.getGuiGraphics());
        }

        /**
         * Cancelling the event when the panel takes the click keeps the title screen's own widgets
         * from also receiving it.
         */
        @SubscribeEvent
        public void onTitleScreenMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
            Screen screen = event.getScreen();
            if (!(screen instanceof TitleScreen)) {
                return;
            }
            if (DlcClientRuntime.handleTitleNoticePanelClick(screen, event.getMouseX(), event.getMouseY(), event.getButton())) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public void onTitleScreenMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
            Screen screen = event.getScreen();
            if (!(screen instanceof TitleScreen)) {
                return;
            }
            // Release, drag and scroll values are read by reflective getter name, so a missing
            // getter gives 0 instead of failing.
            double mouseX = readEventDouble(event, "getMouseX");
            double mouseY = readEventDouble(event, "getMouseY");
            int button = readEventInt(event, "getButton");
            if (DlcClientRuntime.handleTitleNoticePanelRelease(screen, mouseX, mouseY, button)) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public void onTitleScreenMouseDragged(ScreenEvent.MouseDragged.Pre event) {
            Screen screen = event.getScreen();
            if (!(screen instanceof TitleScreen)) {
                return;
            }
            double mouseX = readEventDouble(event, "getMouseX");
            double mouseY = readEventDouble(event, "getMouseY");
            // Tries getMouseButton first and then getButton; the first that exists and returns a
            // number wins.
            int button = readEventInt(event, "getMouseButton", "getButton");
            double dragX = readEventDouble(event, "getDragX");
            double dragY = readEventDouble(event, "getDragY");
            if (DlcClientRuntime.handleTitleNoticePanelDrag(screen, mouseX, mouseY, button, dragX, dragY)) {
                event.setCanceled(true);
            }
        }

        @SubscribeEvent
        public void onTitleScreenMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
            Screen screen = event.getScreen();
            if (!(screen instanceof TitleScreen)) {
                return;
            }
            double mouseX = readEventDouble(event, "getMouseX");
            double mouseY = readEventDouble(event, "getMouseY");
            // Each axis has two candidate getter names, tried in the order given.
            double horizontal = readEventDouble(event, "getScrollDeltaX", "getHorizontalScrollDelta");
            double vertical = readEventDouble(event, "getScrollDeltaY", "getScrollDelta");
            if (DlcClientRuntime.handleTitleNoticePanelScroll(screen, mouseX, mouseY, horizontal, vertical)) {
                event.setCanceled(true);
            }
        }

        /**
         * Registers a client-only /dlcmanager command: the bare command opens the manager, and the
         * selfupdate, updatemanager, update and server subcommands each open their screen; every
         * branch returns 1 as a success count.
         */
        @SubscribeEvent
        public void onRegisterClientCommands(RegisterClientCommandsEvent event) {
            event.getDispatcher().register(
                    Commands.literal("dlcmanager")
                            .executes(ctx -> {
                                openManagerFromCommand();
                                return 1;
                            })
                            .then(Commands.literal("selfupdate")
                                    .executes(ctx -> {
                                        openSelfUpdateFromCommand();
                                        return 1;
                                    }))
                            .then(Commands.literal("updatemanager")
                                    .executes(ctx -> {
                                        openUpdateManagerFromCommand();
                                        return 1;
                                    }))
                            .then(Commands.literal("update")
                                    .executes(ctx -> {
                                        openUpdatePromptFromCommand();
                                        return 1;
                                    }))
                            .then(Commands.literal("server")
                                    .executes(ctx -> {
                                        openServerManagerFromCommand();
                                        return 1;
                                    }))
            );
        }

        /**
         * Adds the server-manager button to the pause menu only when the runtime allows it and no
         * such button exists yet.
         */
        @SubscribeEvent
        public void onIngameMenuInit(ScreenEvent.Init.Post event) {
            Screen screen = event.getScreen();
            if (!(screen instanceof PauseScreen)) {
                return;
            }
            if (!canOpenServerManager()) {
                return;
            }
            // Avoid duplicate buttons when layout is regenerated dynamically.
            if (findButtonByKey(screen, "dlc_manager.server.manage") != null) {
                return;
            }
            // The feedback button (either key) is the preferred anchor and is hidden so its slot
            // can be reused; if neither exists, mods and then options are tried without hiding
            // them.
            AbstractWidget anchor = findButtonByKey(screen, "menu.sendFeedback");
            if (anchor == null) {
                anchor = findButtonByKey(screen, "menu.feedback");
            }
            if (anchor != null) {
                anchor.visible = false;
                anchor.active = false;
            }
            if (anchor == null) {
                anchor = findButtonByKey(screen, "menu.mods");
            }
            if (anchor == null) {
                anchor = findButtonByKey(screen, "menu.options");
            }
            int x = screen.width / 2 - 100;
            int y = screen.height / 4 + 120;
            int w = 200;
            int h = 20;
            if (anchor != null) {
                // No feedback button means the anchor is mods or options: mods is split in half,
                // while options puts the button on the row beneath it.
                if (findButtonByKey(screen, "menu.sendFeedback") == null && findButtonByKey(screen, "menu.feedback") == null) {
                    if (anchor == findButtonByKey(screen, "menu.mods")) {
                        int gap = 4;
                        int originalWidth = anchor.getWidth();
                        // For a 98-wide mods button, halfWidth is (98 - 4) / 2 = 47, the new
                        // button starts at modsX + 51 and gets 98 - 47 - 4 = 47; both halves have
                        // a minimum width of 20.
                        int halfWidth = Math.max(20, (originalWidth - gap) / 2);
                        anchor.setWidth(halfWidth);
                        x = anchor.getX() + halfWidth + gap;
                        y = anchor.getY();
                        w = Math.max(20, originalWidth - halfWidth - gap);
                        h = anchor.getHeight();
                    } else {
                        x = anchor.getX();
                        y = anchor.getY() + anchor.getHeight() + 4;
                        w = anchor.getWidth();
                        h = anchor.getHeight();
                    }
                } else {
                    // With a feedback anchor the button takes that hidden slot's exact bounds.
                    x = anchor.getX();
                    y = anchor.getY();
                    w = anchor.getWidth();
                    h = anchor.getHeight();
                }
            }
            Button button = Button.builder(
                    Component.translatable("dlc_manager.server.manage"),
                    btn -> openServerManagerFromIngame(screen))
                    .bounds(x, y, w, h)
                    .build();
            event.addListener(button);
        }

        /**
         * Waits for the first tick with a player in the world, then runs the sync on the client
         * thread through execute.
         */
        @SubscribeEvent
        public void onClientTick(ClientTickEvent.Post event) {
            if (resourcePackSynced) {
                return;
            }
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null) {
                return;
            }
            // The flag is set before scheduling, so later ticks return early while the queued sync
            // is still pending.
            resourcePackSynced = true;
            minecraft.execute(ClientEvents::syncEnabledResourcePacks);
        }

        private static void syncEnabledResourcePacks() {
            DlcClientRuntime.syncEnabledResourcePacks();
        }

        /**
         * Calls each named public no-argument method in order and returns the first numeric result
         * as a double. A missing method, an access failure or a throwing getter moves on to the
         * next name, as does a null or non-numeric result, and 0.0 is returned when no name works.
         */
        private static double readEventDouble(Object event, String... methodNames) {
            for (String methodName : methodNames) {
                try {
                    Object value = event.getClass().getMethod(methodName).invoke(event);
                    if (value instanceof Number number) {
                        return number.doubleValue();
                    }
                } catch (ReflectiveOperationException ignored) {
                }
            }
            return 0.0D;
        }

        /**
         * Same lookup as readEventDouble, but the number goes through intValue, so a fractional
         * value such as 1.9 becomes 1.
         */
        private static int readEventInt(Object event, String... methodNames) {
            for (String methodName : methodNames) {
                try {
                    Object value = event.getClass().getMethod(methodName).invoke(event);
                    if (value instanceof Number number) {
                        return number.intValue();
                    }
                } catch (ReflectiveOperationException ignored) {
                }
            }
            return 0;
        }

        /**
         * Every wrapper from here to the end of ClientEvents forwards to the DlcClientRuntime
         * method of the same name, with no extra logic.
         */
        private static boolean canOpenServerManager() {
            return DlcClientRuntime.canOpenServerManager();
        }

        private static void openManagerFromCommand() {
            DlcClientRuntime.openManagerFromCommand();
        }

        private static void openSelfUpdateFromCommand() {
            DlcClientRuntime.openSelfUpdateFromCommand();
        }

        private static void openUpdateManagerFromCommand() {
            DlcClientRuntime.openUpdateManagerFromCommand();
        }

        private static void openUpdatePromptFromCommand() {
            DlcClientRuntime.openUpdatePromptFromCommand();
        }

        private static void openServerManagerFromCommand() {
            DlcClientRuntime.openServerManagerFromCommand();
        }
    }

    private static AbstractWidget findRealmsButton(Screen screen) {
        return findRealmsButton(screen.children());
    }

    /**
     * Returns the first direct child whose label is the menu.online or menu.realms translation
     * key, or null if none matches.
     */
    private static AbstractWidget findRealmsButton(List<? extends GuiEventListener> listeners) {
        for (GuiEventListener child : listeners) {
            if (child instanceof AbstractWidget widget && isRealmsButton(widget)) {
                return widget;
            }
        }
        return null;
    }

    private static boolean isRealmsButton(AbstractWidget widget) {
        if (widget.getMessage().getContents() instanceof TranslatableContents contents) {
            String key = contents.getKey();
            return "menu.online".equals(key) || "menu.realms".equals(key);
        }
        return false;
    }

    private static AbstractWidget findButtonByKey(Screen screen, String key) {
        return findButtonByKey(screen.children(), key);
    }

    /**
     * Linear scan of direct children for the first widget whose label is a translatable component
     * with exactly this key; widgets with literal text never match, and null means not found.
     */
    private static AbstractWidget findButtonByKey(List<? extends GuiEventListener> listeners, String key) {
        for (GuiEventListener child : listeners) {
            if (!(child instanceof AbstractWidget widget)) {
                continue;
            }
            if (widget.getMessage().getContents() instanceof TranslatableContents contents) {
                if (key.equals(contents.getKey())) {
                    return widget;
                }
            }
        }
        return null;
    }

    /**
     * A ModsButton instance is matched first, and the fml.menu.mods translation key is used as the
     * fallback when no such instance is found.
     */
    private static AbstractWidget findModsButton(Screen screen) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof ModsButton widget) {
                return widget;
            }
        }
        return findButtonByKey(screen, "fml.menu.mods");
    }

    private static void openServerManagerFromIngame(Screen parent) {
        DlcClientRuntime.openServerManagerFromIngame(parent);
    }

    /**
     * Subtracts deltaY, so a positive value moves widgets up; keys with no matching widget are
     * skipped, and only the first widget with each key is moved.
     */
    private static void shiftButtonRow(Screen screen, int deltaY, String... keys) {
        for (String key : keys) {
            AbstractWidget widget = findButtonByKey(screen, key);
            if (widget != null) {
                widget.setY(widget.getY() - deltaY);
            }
        }
    }

    /**
     * Hands the title screen to DlcClientRuntime, which runs the startup checks.
     */
    private static void runStartupChecksAsync(Screen screen) {
        DlcClientRuntime.runStartupChecksAsync(screen);
    }
}
