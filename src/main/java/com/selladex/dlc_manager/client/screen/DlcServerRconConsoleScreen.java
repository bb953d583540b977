/*
 * Runs a scrollable RCON console: each typed command goes through DlcRconClient.execute to the
 * entry's host and port, and both the command and its reply are appended as text rows. init stores
 * the list bounds and input row, and drawing, wheel scrolling, scrollbar dragging and line
 * wrapping all read those bounds. sendCommand does the request inside supplyAsync, and the
 * completion hops back through Minecraft.execute before it touches lines or shows a toast. Draw,
 * wheel, drag and append each compute maxVisible and maxScroll with the same formula, so the
 * scroll index means the same thing everywhere.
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
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerRconConsoleScreen extends Screen {
    private final Screen parent;
    private final DlcServerEntry entry;
    private final int port;
    private final String password;
    /**
     * Rows after wrapping: one entry is one drawn row, so a long reply can take several entries
     * and scroll counts rows, not commands.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index of the first drawn row; kept within 0..maxScroll by drawConsole, the wheel handler and
     * updateScrollFromMouse, and moved to the bottom by appendLine.
     */
    private int scroll = 0;
    private EditBox commandField;
    private Button sendButton;
    private Button backButton;

    /**
     * List bounds computed in init and shared by drawing, hit tests, scrolling and wrapping.
     */
    private int listLeft;
    private int listTop;
    private int listRight;
    private int listBottom;
    /**
     * Set by a press on the scrollbar strip and cleared by any mouse release; while it is set,
     * every drag moves the scroll position.
     */
    private boolean draggingScrollbar = false;

    public DlcServerRconConsoleScreen(Screen parent, DlcServerEntry entry, int port, String password) {
        super(Component.translatable("dlc_manager.server.rcon_console"));
        this.parent = parent;
        this.entry = entry;
        this.port = port;
        // A null password becomes an empty string, so each execute call gets a non-null value.
        this.password = password == null ? "" : password;
    }

    @Override
    protected void init() {
        int margin = 20;
        listLeft = margin;
        listRight = width - margin;
        listTop = 50;
        // The input row sits 30 px above the bottom edge, and the list ends 10 px above that row.
        int inputY = height - 30;
        listBottom = inputY - 10;

        int buttonWidth = 80;
        int sendWidth = 60;
        int gap = 6;

        int backX = margin;
        int sendX = width - margin - sendWidth;
        // With width 400 the field starts at 106 (20 + 80 + 6), Send starts at 320, and the field
        // is 320 - 6 - 106 = 208 px wide.
        int fieldX = backX + buttonWidth + gap;
        int fieldWidth = sendX - gap - fieldX;
        if (fieldWidth < 80) {
            // Not enough room between the buttons: center the field and put the back button left of it.
            fieldWidth = Math.max(80, width - margin * 2 - sendWidth - gap);
            fieldX = width / 2 - fieldWidth / 2;
            backX = fieldX - buttonWidth - gap;
        }

        commandField = new EditBox(font, fieldX, inputY, fieldWidth, 20, Component.translatable("dlc_manager.server.rcon_command"));
        // Commands longer than 256 characters cannot be typed.
        commandField.setMaxLength(256);

        sendButton = Button.builder(Component.translatable("dlc_manager.server.rcon_send"), btn -> sendCommand())
                .bounds(sendX, inputY, sendWidth, 20).build();

        backButton = Button.builder(Component.translatable("gui.back"), btn -> Minecraft.getInstance().setScreen(parent))
                .bounds(backX, inputY, buttonWidth, 20).build();

        this.addRenderableWidget(commandField);
        this.addRenderableWidget(sendButton);
        this.addRenderableWidget(backButton);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first; the title and the console are drawn over them.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, getTitle(), width / 2, 16, 0xFFFFFF);
        drawConsole(guiGraphics);
    }

    private void drawConsole(GuiGraphics guiGraphics) {
        guiGraphics.fill(listLeft, listTop, listRight, listBottom, 0x22000000);
        // Row pitch is the font line height plus 1 px, and 4 px of padding is left inside the
        // list; with lineHeight 9 and a list from 50 to 200, (150 - 4) / 10 gives 14 rows.
        int lineHeight = font.lineHeight + 1;
        int maxVisible = Math.max(1, (listBottom - listTop - 4) / lineHeight);
        int maxScroll = Math.max(0, lines.size() - maxVisible);
        // maxVisible can grow after a resize, so a scroll value that was valid before may now
        // exceed maxScroll.
        if (scroll > maxScroll) {
            scroll = maxScroll;
        }

        int startY = listTop + 2;
        // Stops at maxVisible rows or at the end of lines, whichever comes first.
        for (int i = 0, index = scroll; i < maxVisible && index + i < lines.size(); i++) {
            String line = lines.get(index + i);
            guiGraphics.drawString(font, line, listLeft + 4, startY + i * lineHeight, 0xC8C8C8, false);
        }
        drawScrollbar(guiGraphics, maxVisible, maxScroll);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom) {
            int lineHeight = font.lineHeight + 1;
            int maxVisible = Math.max(1, (listBottom - listTop - 4) / lineHeight);
            int maxScroll = Math.max(0, lines.size() - maxVisible);
            // If everything fits, the event is passed on to super instead of being consumed.
            if (maxScroll > 0) {
                // Each wheel event moves exactly one row whatever its size; a positive vertical
                // value moves toward older lines.
                scroll = Math.max(0, Math.min(maxScroll, scroll + (vertical > 0 ? -1 : 1)));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The hit area is 8 px wide, wider than the 6 px drawn bar, and spans the full list
        // height; it is checked before super so a press there never reaches the widgets.
        if (isOnScrollbar(mouseX, mouseY)) {
            draggingScrollbar = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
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
        int totalLines = lines.size();
        if (totalLines <= maxVisible) {
            return;
        }
        int barWidth = 6;
        int barX = listRight - barWidth - 2;
        int trackTop = listTop + 1;
        int trackBottom = listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        // Thumb height is the visible share of the track, but at least 20 px; a 148 px track
        // showing 14 of 28 rows gives 74 px, leaving maxTrack 74.
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // Maps scroll 0..maxScroll linearly onto 0..maxTrack: scroll 7 of 14 with maxTrack 74 puts
        // the thumb 37 px below trackTop.
        int barY = trackTop + (maxTrack * scroll) / Math.max(1, maxScroll);
        guiGraphics.fill(barX, trackTop, barX + barWidth, trackBottom, 0xFF3B3B3B);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B);
    }

    private boolean isOnScrollbar(double mouseX, double mouseY) {
        int barWidth = 8;
        int barX = listRight - barWidth - 2;
        return mouseX >= barX && mouseX <= barX + barWidth && mouseY >= listTop && mouseY <= listBottom;
    }

    private void updateScrollFromMouse(double mouseY) {
        int lineHeight = font.lineHeight + 1;
        int maxVisible = Math.max(1, (listBottom - listTop - 4) / lineHeight);
        int maxScroll = Math.max(0, lines.size() - maxVisible);
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }
        int trackTop = listTop + 1;
        int trackBottom = listBottom - 1;
        int trackHeight = trackBottom - trackTop;
        int barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, lines.size()));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // Centers the thumb on the pointer and then inverts the drawing map: a target of 37 with
        // maxTrack 74 and maxScroll 14 gives scroll 7.
        int target = (int) (mouseY - trackTop - barHeight / 2.0);
        target = Math.max(0, Math.min(maxTrack, target));
        scroll = Math.max(0, Math.min(maxScroll, (target * maxScroll) / Math.max(1, maxTrack)));
    }

    private void sendCommand() {
        if (commandField == null) return;
        String command = commandField.getValue().trim();
        if (command.isEmpty()) {
            return;
        }
        // The field is cleared and the command echoed before the request starts, so the echo shows
        // even when the call fails.
        commandField.setValue("");
        appendLine("> " + command);
        String host = entry == null ? "" : entry.host;
        // A null entry sends an empty host string; 15000 is passed to execute as its limit.
        CompletableFuture.supplyAsync(() -> DlcRconClient.execute(host, port, password, command, 15000))
                .whenComplete((response, throwable) -> Minecraft.getInstance().execute(() -> {
                    if (response == null) {
                        SystemToast.addOrUpdate(Minecraft.getInstance().getToasts(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.translatable("dlc_manager.server.rcon_exec_failed"),
                                Component.empty());
                    } else {
                        appendResponse(response);
                    }
                }));
    }

    private void appendResponse(String response) {
        if (response == null || response.isBlank()) {
            // A blank reply still adds one row, the translated response text with an empty
            // argument, so every command shows some result.
            appendLine(Component.translatable("dlc_manager.server.rcon_response", "").getString());
            return;
        }
        // Splits on LF or CRLF; String.split drops trailing empty pieces, so blank lines at the
        // end of a reply vanish.
        String[] parts = response.split("\\r?\\n");
        for (String part : parts) {
            appendLine(part);
        }
    }

    private void appendLine(String line) {
        if (line == null) return;
        appendWrapped(line);
        int lineHeight = font.lineHeight + 1;
        int maxVisible = Math.max(1, (listBottom - listTop - 4) / lineHeight);
        int maxScroll = Math.max(0, lines.size() - maxVisible);
        // Every append jumps to the newest row, even if the user had scrolled up.
        scroll = maxScroll;
    }

    private void appendWrapped(String line) {
        // Usable width is the list width minus 12 px, but never below 40 px.
        int maxWidth = Math.max(40, listRight - listLeft - 12);
        if (font.width(line) <= maxWidth) {
            lines.add(line);
            return;
        }
        String remaining = line;
        while (!remaining.isEmpty()) {
            int cut = remaining.length();
            // Shrinks the prefix one character at a time until it fits, so each wrapped row can
            // cost many font.width calls.
            while (cut > 0 && font.width(remaining.substring(0, cut)) > maxWidth) {
                cut--;
            }
            // If even one character is wider than maxWidth, wrapping stops and the rest is added
            // below as a single row.
            if (cut <= 0) {
                break;
            }
            lines.add(remaining.substring(0, cut));
            // Whitespace at each break is trimmed, so a continuation row never starts with spaces.
            remaining = remaining.substring(cut).trim();
        }
        if (!remaining.isEmpty()) {
            lines.add(remaining);
        }
    }
}
