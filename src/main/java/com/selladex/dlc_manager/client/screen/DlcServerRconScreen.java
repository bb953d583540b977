/*
 * Lets the user reach a server's RCON tools in two stages on one screen. First comes a form for
 * port and password, then a hub of buttons that open the players, console and quick-command
 * screens. The connectOnly flag picks which panel init builds; a successful connection clears it
 * and calls init again, so the same screen switches to the hub. On the form, the server's reported
 * RCON info is fetched in the background, and a saved password triggers one automatic attempt.
 * Port and password that connect are written back to the entry and the stored server list, and are
 * passed to every sub-screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.server.DlcServerList;
import com.selladex.dlc_manager.client.server.DlcServerRconInfo;
import com.selladex.dlc_manager.server.DlcRconClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerRconScreen extends Screen {
    private final Screen parent;
    private final DlcServerEntry entry;

    private EditBox portField;
    private EditBox passwordField;
    private Button connectButton;
    private Button backButton;
    private Button playersButton;
    private Button consoleButton;
    private Button quickButton;

    /**
     * Filled from the server's reported RCON info. Both stay false until a fetch succeeds, and
     * they only choose the status message.
     */
    private boolean rconEnabled;
    private boolean passwordSet;

    /**
     * Set only by connect: true after the test command returns a reply, false after a failed
     * attempt. The hub buttons are active only while it is true.
     */
    private boolean connected;
    private boolean loadingInfo;
    /**
     * True while the form is shown. Once it is false, every later init builds the hub instead,
     * including the one on return from a sub-screen.
     */
    private boolean connectOnly = true;
    /**
     * Keeps the saved-password auto-connect to at most one per screen instance, even when the form
     * is rebuilt after a resize or a failed attempt.
     */
    private boolean autoConnectAttempted;
    private boolean connectingRcon;
    private String statusText;
    /**
     * Defaults used when the entry has no saved values; 25575 is the standard Minecraft RCON port.
     */
    private int rconPort = 25575;
    private String rconPassword = "";

    public DlcServerRconScreen(Screen parent, DlcServerEntry entry) {
        super(Component.translatable("dlc_manager.server.rcon_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void init() {
        // Widgets of the previous panel are removed before the other one is built, which matters
        // when connect calls init directly to switch panels.
        clearWidgets();
        // Saved values are reloaded from the entry on each init, so the entry must already hold
        // the latest port and password before connect calls init.
        loadSavedRcon();
        if (connectOnly) {
            initConnectPanel();
        } else {
            initHubPanel();
        }
    }

    private void initConnectPanel() {
        int centerX = width / 2;
        int topY = 60;
        int fieldWidth = Math.min(220, width - 80);
        int fieldX = centerX - fieldWidth / 2;
        portField = new EditBox(font, fieldX, topY + 18, fieldWidth, 20, Component.translatable("dlc_manager.server.rcon_port"));
        passwordField = new EditBox(font, fieldX, topY + 44, fieldWidth, 20, Component.translatable("dlc_manager.server.rcon_password"));
        portField.setMaxLength(16);
        passwordField.setMaxLength(256);
        // The fields start from the saved values; loadRconInfo may later replace the port with the
        // one the server reports.
        portField.setValue(Integer.toString(rconPort));
        passwordField.setValue(rconPassword == null ? "" : rconPassword);
        addRenderableWidget(portField);
        addRenderableWidget(passwordField);

        int buttonY = topY + 76;
        int buttonWidth = 90;
        int gap = 8;
        int totalWidth = buttonWidth * 2 + gap;
        int startX = centerX - totalWidth / 2;
        connectButton = Button.builder(Component.translatable("dlc_manager.server.rcon_connect"), btn -> connect())
                .bounds(startX, buttonY, buttonWidth, 20)
                .build();
        backButton = Button.builder(Component.translatable("gui.back"), btn -> Minecraft.getInstance().setScreen(parent))
                .bounds(startX + buttonWidth + gap, buttonY, buttonWidth, 20)
                .build();
        addRenderableWidget(connectButton);
        addRenderableWidget(backButton);
        loadRconInfo();
        updateButtonStates();
        // With a saved password, try connecting once without user input.
        if (!autoConnectAttempted && rconPassword != null && !rconPassword.isBlank()) {
            // The flag is set before connect runs, so a rebuild during the attempt cannot start a
            // second one.
            autoConnectAttempted = true;
            connect();
        }
    }

    private void initHubPanel() {
        int centerX = width / 2;
        int startY = 80;
        int buttonWidth = 140;
        int buttonHeight = 20;
        int gap = 8;

        playersButton = Button.builder(Component.translatable("dlc_manager.server.rcon_players"), btn -> openPlayers())
                .bounds(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight)
                .build();
        consoleButton = Button.builder(Component.translatable("dlc_manager.server.rcon_console"), btn -> openConsole())
                .bounds(centerX - buttonWidth / 2, startY + buttonHeight + gap, buttonWidth, buttonHeight)
                .build();
        quickButton = Button.builder(Component.translatable("dlc_manager.server.rcon_common"), btn -> openQuickCommands())
                .bounds(centerX - buttonWidth / 2, startY + (buttonHeight + gap) * 2, buttonWidth, buttonHeight)
                .build();
        backButton = Button.builder(Component.translatable("gui.back"), btn -> Minecraft.getInstance().setScreen(parent))
                .bounds(centerX - buttonWidth / 2, startY + (buttonHeight + gap) * 3 + 6, buttonWidth, buttonHeight)
                .build();
        addRenderableWidget(playersButton);
        addRenderableWidget(consoleButton);
        addRenderableWidget(quickButton);
        addRenderableWidget(backButton);
        updateButtonStates();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, getTitle(), width / 2, 20, 0xFFFFFF);

        // The host falls back to an empty string when there is no entry or no host.
        String hostValue = entry == null || entry.host == null ? "" : entry.host;
        Component hostLabel = Component.translatable("dlc_manager.server.rcon_host");
        int hostLabelWidth = font.width(hostLabel);
        int hostX = width / 2 - 120;
        guiGraphics.drawString(font, hostLabel, hostX, 42, 0xC8C8C8, false);
        guiGraphics.drawString(font, hostValue, hostX + hostLabelWidth + 6, 42, 0xE6E6E6, false);

        if (statusText != null && !statusText.isBlank()) {
            // The status line at y 60 is shared by both panels.
            guiGraphics.drawCenteredString(font, statusText, width / 2, 60, 0xC8C8C8);
        }

        if (connectOnly) {
            if (portField != null) {
                Component portLabel = Component.translatable("dlc_manager.server.rcon_port");
                // Each label is right-aligned six pixels left of its field and drawn about level
                // with the field text.
                int labelX = portField.getX() - font.width(portLabel) - 6;
                guiGraphics.drawString(font, portLabel, labelX, portField.getY() + 6, 0xC8C8C8, false);
            }
            if (passwordField != null) {
                Component passwordLabel = Component.translatable("dlc_manager.server.rcon_password");
                int labelX = passwordField.getX() - font.width(passwordLabel) - 6;
                guiGraphics.drawString(font, passwordLabel, labelX, passwordField.getY() + 6, 0xC8C8C8, false);
            }
        }
    }

    @Override
    public void tick() {
        // Each tick re-applies the rules of updateButtonStates. On the form, Connect is disabled
        // while an attempt runs; on the hub, the three navigation buttons follow connected.
        if (connectOnly) {
            if (connectButton != null) {
                connectButton.active = !connectingRcon;
            }
            return;
        }
        boolean enable = connected;
        if (playersButton != null) {
            playersButton.active = enable;
        }
        if (consoleButton != null) {
            consoleButton.active = enable;
        }
        if (quickButton != null) {
            quickButton.active = enable;
        }
    }

    private void connect() {
        String host = entry == null ? "" : entry.host;
        // The port is read before the host check, and the check exits with no message and no
        // change of state when there is no usable host.
        int port = parsePort();
        String password = passwordField == null ? "" : passwordField.getValue();
        if (host == null || host.isBlank()) {
            return;
        }
        // Marking the attempt as running disables Connect until the callback clears it.
        connectingRcon = true;
        // The values are remembered before the test runs, so saveRconConfig and the sub-screens
        // use exactly what was tried.
        rconPort = port;
        rconPassword = password == null ? "" : password;
        updateButtonStates();
        // A "list" command serves as the connection test.
        CompletableFuture.supplyAsync(() ->
                        DlcRconClient.execute(host, port, password, "list", 8000))
                .whenComplete((response, throwable) -> Minecraft.getInstance().execute(() -> {
                    // This runs on the client thread through Minecraft.execute, so flags, widgets
                    // and toasts change only there. An exception in the task arrives as a null
                    // response and counts as a failed connection.
                    connectingRcon = false;
                    if (response == null) {
                        connected = false;
                        statusText = Component.translatable("dlc_manager.server.rcon_connect_failed").getString();
                        SystemToast.addOrUpdate(
                                Minecraft.getInstance().getToasts(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.translatable("dlc_manager.server.rcon_connect_failed"),
                                Component.empty()
                        );
                    } else {
                        connected = true;
                        statusText = Component.translatable("dlc_manager.server.rcon_connected").getString();
                        // Saving must come before init, because init reloads port and password
                        // from the entry through loadSavedRcon and would otherwise restore older
                        // values.
                        saveRconConfig();
                        connectOnly = false;
                        // Rebuilds the screen as the hub, now that connectOnly is false.
                        init();
                    }
                    updateButtonStates();
                }));
    }

    private void openPlayers() {
        // Each sub-screen gets this screen as its parent, so going back returns to the hub with
        // the connection state kept.
        Minecraft.getInstance().setScreen(new DlcServerRconPlayersScreen(this, entry, rconPort, rconPassword));
    }

    private void openConsole() {
        Minecraft.getInstance().setScreen(new DlcServerRconConsoleScreen(this, entry, rconPort, rconPassword));
    }

    private void openQuickCommands() {
        Minecraft.getInstance().setScreen(new DlcServerRconQuickScreen(this, entry, rconPort, rconPassword));
    }

    /**
     * Returns the remembered port when the form has not been built. Otherwise any text that is not
     * a whole number in 1..65535, such as "abc" or "70000", becomes 25575.
     */
    private int parsePort() {
        if (portField == null) {
            return rconPort;
        }
        String text = portField.getValue().trim();
        int port;
        try {
            port = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            port = 25575;
        }
        if (port < 1 || port > 65535) {
            port = 25575;
        }
        return port;
    }

    private void loadRconInfo() {
        // Only one fetch runs at a time; a rebuild while a fetch is pending does not start
        // another.
        if (loadingInfo) return;
        loadingInfo = true;
        CompletableFuture.supplyAsync(this::fetchRconInfo)
                .whenComplete((info, throwable) -> Minecraft.getInstance().execute(() -> {
                    loadingInfo = false;
                    if (info != null) {
                        rconEnabled = info.enabled;
                        passwordSet = info.passwordSet;
                        if (portField != null) {
                            // The reported port overwrites whatever the field held, including a
                            // saved or typed port.
                            portField.setValue(Integer.toString(info.port));
                        }
                    }
                    // Status priority is RCON disabled, then password missing, then not connected.
                    // A failed fetch keeps the previous flags, which are false on the first fetch,
                    // so the disabled message shows. When connected with RCON enabled and a
                    // password set, the status text is left as it was.
                    if (!rconEnabled) {
                        statusText = Component.translatable("dlc_manager.server.rcon_disabled").getString();
                    } else if (!passwordSet) {
                        statusText = Component.translatable("dlc_manager.server.rcon_password_missing").getString();
                    } else if (!connected) {
                        statusText = Component.translatable("dlc_manager.server.rcon_disconnected").getString();
                    }
                    updateButtonStates();
                }));
    }

    /**
     * Any exception from the fetch, which uses an 8000 timeout value, becomes null, which
     * loadRconInfo treats as no info.
     */
    private DlcServerRconInfo fetchRconInfo() {
        try {
            return DlcServerConnection.fetchRconInfo(entry, 8000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Null checks let it run before the buttons of the current panel are built.
     */
    private void updateButtonStates() {
        if (connectOnly) {
            if (connectButton != null) {
                connectButton.active = !connectingRcon;
            }
            return;
        }
        boolean enable = connected;
        if (playersButton != null) {
            playersButton.active = enable;
        }
        if (consoleButton != null) {
            consoleButton.active = enable;
        }
        if (quickButton != null) {
            quickButton.active = enable;
        }
    }

    /**
     * A port of zero or less and a null password count as unsaved and keep the current values.
     */
    private void loadSavedRcon() {
        if (entry == null) return;
        if (entry.rconPort > 0) {
            rconPort = entry.rconPort;
        }
        if (entry.rconPassword != null) {
            rconPassword = entry.rconPassword;
        }
    }

    /**
     * The entry passed in is updated first. DlcServerList is then reloaded and copied, so the
     * change applies to its current entries.
     */
    private void saveRconConfig() {
        if (entry == null) return;
        entry.rconPort = rconPort;
        entry.rconPassword = rconPassword == null ? "" : rconPassword;
        DlcServerList.load();
        List<DlcServerEntry> list = new ArrayList<>(DlcServerList.getEntries());
        boolean updated = false;
        for (DlcServerEntry item : list) {
            if (item == null) continue;
            // Entries are matched by getKey(). Only the first match is updated, and when none
            // matches this entry is appended.
            if (entry.getKey().equals(item.getKey())) {
                item.rconPort = rconPort;
                item.rconPassword = rconPassword == null ? "" : rconPassword;
                updated = true;
                break;
            }
        }
        if (!updated) {
            list.add(entry);
        }
        // The whole list is replaced and then saved.
        DlcServerList.setEntries(list);
        DlcServerList.save();
    }
}
