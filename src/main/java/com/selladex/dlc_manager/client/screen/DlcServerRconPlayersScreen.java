/*
 * Shows the players reported by the RCON "list" command and lets the user op, deop, kick or ban
 * the selected one. init places the buttons and starts a refresh; refreshPlayers runs the request
 * asynchronously, then parses the reply into players on the client thread through
 * Minecraft.execute. Each action button builds a command from the selected name and passes it to
 * runCommand, which refreshes the list after a non-null reply. Parsing the list also resets the
 * selection. selected and scroll are indices into players, and the four action buttons are enabled
 * only while selected points at a real entry.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.server.DlcRconClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerRconPlayersScreen extends Screen {
    /**
     * Pixel height of one player row, used for drawing, visible-row counts and turning a click
     * into an index.
     */
    private static final int ROW_HEIGHT = 18;

    private final Screen parent;
    private final DlcServerEntry entry;
    private final int port;
    private final String password;

    private final List<String> players = new ArrayList<>();
    /**
     * -1 means nothing is selected; every parsed list resets it to -1.
     */
    private int selected = -1;
    private int scroll = 0;
    /**
     * Text drawn above the list: the connect-failure message after a failed refresh, and empty
     * after a successful one.
     */
    private String statusText = "";

    private Button refreshButton;
    private Button opButton;
    private Button deopButton;
    private Button kickButton;
    private Button banButton;
    private Button backButton;

    /**
     * List bounds set in init and shared by drawing, click mapping, scrolling and the scrollbar.
     */
    private int listLeft;
    private int listTop;
    private int listRight;
    private int listBottom;
    private boolean draggingScrollbar = false;

    public DlcServerRconPlayersScreen(Screen parent, DlcServerEntry entry, int port, String password) {
        super(Component.translatable("dlc_manager.server.rcon_players"));
        this.parent = parent;
        this.entry = entry;
        this.port = port;
        this.password = password == null ? "" : password;
    }

    @Override
    protected void init() {
        int margin = 20;
        listLeft = margin;
        listRight = width - margin;
        // The list fills the space between y 60 and 60 px above the bottom; the action row sits
        // above it at y 32.
        listTop = 60;
        listBottom = height - 60;

        int buttonY = 32;
        refreshButton = Button.builder(Component.translatable("dlc_manager.server.rcon_refresh"), btn -> refreshPlayers())
                .bounds(margin, buttonY, 80, 20).build();
        // Buttons sit at fixed offsets from the margin (0, 86, 150, 214, 278), leaving gaps of 6
        // px after Refresh and 4 px after each later button.
        opButton = Button.builder(Component.translatable("dlc_manager.server.rcon_op"), btn -> opSelected())
                .bounds(margin + 86, buttonY, 60, 20).build();
        deopButton = Button.builder(Component.translatable("dlc_manager.server.rcon_deop"), btn -> deopSelected())
                .bounds(margin + 150, buttonY, 60, 20).build();
        kickButton = Button.builder(Component.translatable("dlc_manager.server.rcon_kick"), btn -> kickSelected())
                .bounds(margin + 214, buttonY, 60, 20).build();
        banButton = Button.builder(Component.translatable("dlc_manager.server.rcon_ban"), btn -> banSelected())
                .bounds(margin + 278, buttonY, 60, 20).build();

        backButton = Button.builder(Component.translatable("gui.back"), btn -> Minecraft.getInstance().setScreen(parent))
                .bounds(width - margin - 80, height - 30, 80, 20).build();

        this.addRenderableWidget(refreshButton);
        this.addRenderableWidget(opButton);
        this.addRenderableWidget(deopButton);
        this.addRenderableWidget(kickButton);
        this.addRenderableWidget(banButton);
        this.addRenderableWidget(backButton);
        // The refresh finishes later, so the action buttons are disabled now from the -1 selection
        // and updated again when the reply arrives.
        refreshPlayers();
        updateButtonStates();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, getTitle(), width / 2, 12, 0xFFFFFF);
        if (!statusText.isBlank()) {
            guiGraphics.drawString(font, statusText, listLeft, 48, 0xC8C8C8, false);
        }

        drawList(guiGraphics);
    }

    private void drawList(GuiGraphics guiGraphics) {
        // This local height hides the screen's own height field inside this method; if the list
        // has no room, nothing is drawn.
        int height = listBottom - listTop;
        if (height <= 0) {
            return;
        }
        guiGraphics.fill(listLeft, listTop, listRight, listBottom, 0x22000000);

        // With screen height 240 the list spans 60..180, so 120 / 18 gives 6 visible rows.
        int maxVisible = Math.max(1, height / ROW_HEIGHT);
        int maxScroll = Math.max(0, players.size() - maxVisible);
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }

        int rowY = listTop + 2;
        // Every player is visited, but only rows within scroll..scroll+maxVisible-1 are drawn, and
        // rowY advances only for drawn rows.
        for (int i = 0; i < players.size(); i++) {
            if (i < scroll || i >= scroll + maxVisible) {
                continue;
            }
            boolean isSelected = i == selected;
            if (isSelected) {
                // A selected row gets a translucent fill and a 1 px white outline made from four
                // thin fills.
                guiGraphics.fill(listLeft + 2, rowY - 1, listRight - 2, rowY + ROW_HEIGHT - 1, 0x33222222);
                guiGraphics.fill(listLeft + 2, rowY - 1, listRight - 2, rowY, 0xFFFFFFFF);
                guiGraphics.fill(listLeft + 2, rowY + ROW_HEIGHT - 2, listRight - 2, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF);
                guiGraphics.fill(listLeft + 2, rowY - 1, listLeft + 3, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF);
                guiGraphics.fill(listRight - 3, rowY - 1, listRight - 2, rowY + ROW_HEIGHT - 1, 0xFFFFFFFF);
            }
            guiGraphics.drawString(font, players.get(i), listLeft + 6, rowY + 4, 0xE6E6E6, false);
            rowY += ROW_HEIGHT;
        }
        drawScrollbar(guiGraphics, maxVisible, maxScroll);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            // Turns the click offset into a row: a click 40 px below listTop gives 40 / 18 = 2, so
            // index is scroll + 2.
            int index = (int) ((mouseY - listTop) / (double) ROW_HEIGHT) + scroll;
            // The row must be one of the visible rows and exist in players; otherwise the click
            // falls through to super.
            if (index - scroll < Math.max(1, (listBottom - listTop) / ROW_HEIGHT) && index >= 0 && index < players.size()) {
                selected = index;
                updateButtonStates();
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            int height = listBottom - listTop;
            int maxVisible = Math.max(1, height / ROW_HEIGHT);
            // Uses the same maxVisible and maxScroll formula as drawList, so the wheel can never
            // move past what drawList allows.
            int maxScroll = Math.max(0, players.size() - maxVisible);
            if (maxScroll > 0) {
                // One row per wheel event; a positive vertical value moves toward the top of the
                // list.
                scroll = Math.max(0, Math.min(maxScroll, scroll + (vertical > 0 ? -1 : 1)));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        draggingScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void drawScrollbar(GuiGraphics guiGraphics, int maxVisible, int maxScroll) {
        int totalLines = players.size();
        if (totalLines <= maxVisible) {
            return;
        }
        int barWidth = 6;
        int barX = listRight - barWidth - 2;
        int trackTop = listTop + 1;
        int trackBottom = listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // Maps scroll onto the free track length: scroll 3 of 6 with maxTrack 50 puts the thumb 25
        // px below trackTop.
        int barY = trackTop + (maxTrack * scroll) / Math.max(1, maxScroll);
        guiGraphics.fill(barX, trackTop, barX + barWidth, trackBottom, 0xFF3B3B3B);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    private boolean isOnScrollbar(double mouseX, double mouseY) {
        int barWidth = 8;
        int barX = listRight - barWidth - 2;
        // The hit strip is 8 px wide against a 6 px drawn bar and covers the full list height.
        return mouseX >= barX && mouseX <= barX + barWidth && mouseY >= listTop && mouseY <= listBottom;
    }

    private void updateScrollFromMouse(double mouseY) {
        int listHeight = listBottom - listTop;
        int maxVisible = Math.max(1, listHeight / ROW_HEIGHT);
        int maxScroll = Math.max(0, players.size() - maxVisible);
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }
        int trackTop = listTop + 1;
        int trackBottom = listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, players.size()));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int target = (int) (mouseY - trackTop - barHeight / 2.0);
        target = Math.max(0, Math.min(maxTrack, target));
        // Inverse of the drawing map: the thumb center follows the pointer, and its offset is
        // scaled back to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, (target * maxScroll) / Math.max(1, maxTrack)));
    }

    private void refreshPlayers() {
        String host = entry == null ? "" : entry.host;
        // Sends "list" with a limit of 8000, and the completion is queued onto the client thread.
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, port, password, "list", 8000))
                .whenComplete((response, throwable) -> Minecraft.getInstance().execute(() -> {
                    if (response == null) {
                        // On failure the old players and selection are kept, and the message shows
                        // both as status text and as a toast.
                        statusText = Component.translatable("dlc_manager.server.rcon_connect_failed").getString();
                        SystemToast.addOrUpdate(Minecraft.getInstance().getToasts(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.translatable("dlc_manager.server.rcon_connect_failed"),
                                Component.empty());
                    } else {
                        statusText = "";
                        updatePlayersFromList(response);
                    }
                    // Runs in both branches, so the buttons follow whatever selection the reply
                    // left.
                    updateButtonStates();
                }));
    }

    private void updatePlayersFromList(String response) {
        players.clear();
        // Clearing first means any reply that does not parse leaves an empty list and no
        // selection.
        selected = -1;
        if (response == null) {
            return;
        }
        // Takes the names after the first colon as a comma-separated list, so "header: Alex,
        // Steve" gives Alex and Steve.
        int colon = response.indexOf(':');
        // A reply with no colon, or with a colon as its last character, yields no players.
        if (colon < 0 || colon + 1 >= response.length()) {
            return;
        }
        String list = response.substring(colon + 1).trim();
        if (list.isEmpty()) {
            return;
        }
        String[] split = list.split(",");
        // Each name is trimmed, and empty pieces from doubled or trailing commas are skipped.
        for (String part : split) {
            String name = part.trim();
            if (!name.isEmpty()) {
                players.add(name);
            }
        }
    }

    private void kickSelected() {
        String player = getSelectedPlayer();
        if (player == null) return;
        // The selected name is appended to the command as it is.
        runCommand("kick " + player, true);
    }

    private void banSelected() {
        String player = getSelectedPlayer();
        if (player == null) return;
        runCommand("ban " + player, true);
    }

    private void opSelected() {
        String player = getSelectedPlayer();
        if (player == null) return;
        runCommand("op " + player, true);
    }

    private void deopSelected() {
        String player = getSelectedPlayer();
        if (player == null) return;
        runCommand("deop " + player, true);
    }

    /**
     * A null reply, including one caused by a thrown exception, only shows a toast; a non-null
     * reply with refreshAfter set reloads the list, which also clears the selection.
     */
    private void runCommand(String command, boolean refreshAfter) {
        String host = entry == null ? "" : entry.host;
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, port, password, command, 15000))
                .whenComplete((response, throwable) -> Minecraft.getInstance().execute(() -> {
                    if (response == null) {
                        SystemToast.addOrUpdate(Minecraft.getInstance().getToasts(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.translatable("dlc_manager.server.rcon_exec_failed"),
                                Component.empty());
                    } else if (refreshAfter) {
                        refreshPlayers();
                    }
                }));
    }

    private String getSelectedPlayer() {
        // The bounds check covers a selection left over after players was replaced.
        if (selected >= 0 && selected < players.size()) {
            return players.get(selected);
        }
        return null;
    }

    private void updateButtonStates() {
        boolean hasPlayer = getSelectedPlayer() != null;
        // The null checks let this run before init has created the buttons.
        if (kickButton != null) kickButton.active = hasPlayer;
        if (banButton != null) banButton.active = hasPlayer;
        if (opButton != null) opButton.active = hasPlayer;
        if (deopButton != null) deopButton.active = hasPlayer;
    }
}
