/*
 * Shows a scrollable two-column grid of one-click RCON command buttons for one server, built from
 * the quick-command catalog. init turns the catalog into QuickEntry rows and gives each a
 * content-space baseY. updateButtonPositions subtracts the shared scroll offset from those rows
 * and hides anything outside the panel. Wheel and scrollbar-drag input only change scroll and then
 * reapply positions, while getMaxScroll repeats the same row layout to find the limit. A pressed
 * button sends its command on a background task and shows the reply in the status line, or a
 * failure toast.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.rcon.DlcRconQuickCommandCatalog;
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

public class DlcServerRconQuickScreen extends Screen {
    private final Screen parent;
    private final DlcServerEntry serverEntry;
    private final int port;
    private final String password;
    /**
     * Rows in catalog order, rebuilt on every init and shared by layout, scrolling, visibility and
     * separator drawing.
     */
    private final List<QuickEntry> quickEntries = new ArrayList<>();

    private String statusText;
    private Button backButton;
    private boolean draggingScrollbar;
    /**
     * Pixels the content is shifted upward; the wheel and drag handlers keep it within
     * 0..getMaxScroll(), and it reaches the widgets only through updateButtonPositions.
     */
    private int scroll;
    /**
     * Panel and scrollbar geometry is set in init from the screen size and read by every scroll,
     * hit-test and draw method, so those methods expect init to have run.
     */
    private int panelTop;
    private int panelBottom;
    private int panelLeft;
    private int panelRight;
    private int scrollbarX;
    private int buttonWidth;
    private int buttonHeight;
    private int buttonGap;

    public DlcServerRconQuickScreen(Screen parent, DlcServerEntry serverEntry, int port, String password) {
        super(Component.translatable("dlc_manager.server.rcon_common"));
        this.parent = parent;
        this.serverEntry = serverEntry;
        this.port = port;
        // A null password is stored as an empty string, so runCommand never passes null to the
        // RCON client.
        this.password = password == null ? "" : password;
    }

    @Override
    protected void init() {
        // Clearing first keeps a repeated init, for example after a resize, from appending the
        // catalog a second time.
        quickEntries.clear();
        List<DlcRconQuickCommandCatalog.QuickCommandItem> items = DlcRconQuickCommandCatalog.commandItems();
        for (DlcRconQuickCommandCatalog.QuickCommandItem item : items) {
            if (item.separator()) {
                addSeparator(item.labelKey());
            } else {
                addCommand(item.labelKey(), item.command());
            }
        }

        int margin = 20;
        int header = 40;
        int footer = 50;
        panelLeft = margin;
        // The right edge leaves 16 pixels for the scrollbar column, which starts just past the
        // margin at scrollbarX.
        panelRight = width - margin - 16;
        panelTop = header;
        panelBottom = height - footer;
        scrollbarX = width - margin + 2;

        // Each column is half the inner width but at least 120 pixels; with width 400 this is (400
        // - 40 - 6) / 2 = 177, which puts the columns at x 20 and 203 around a 6-pixel centre gap.
        buttonWidth = Math.max(120, (width - margin * 2 - 6) / 2);
        buttonHeight = 20;
        buttonGap = 6;
        int x1 = width / 2 - buttonWidth - 3;
        int x2 = width / 2 + 3;
        int y = panelTop;
        int col = 0;
        // Commands are laid out in two columns; a separator always starts a new row.
        for (QuickEntry entry : quickEntries) {
            if (entry.separator) {
                // A separator after a half-filled row first closes that row, then takes a full row
                // of its own.
                if (col != 0) {
                    y += buttonHeight + buttonGap;
                    col = 0;
                }
                entry.baseY = y;
                y += buttonHeight + buttonGap;
                continue;
            }
            int x = col == 0 ? x1 : x2;
            // The click handler captures this entry, so each button sends its own command string.
            entry.button = Button.builder(Component.translatable(entry.labelKey),
                            btn -> runCommand(entry.command))
                    .bounds(x, y, buttonWidth, buttonHeight)
                    .build();
            addRenderableWidget(entry.button);
            // baseY is the unscrolled position; updateButtonPositions subtracts scroll from it.
            entry.baseY = y;
            col++;
            if (col >= 2) {
                col = 0;
                y += buttonHeight + buttonGap;
            }
        }

        backButton = Button.builder(Component.translatable("gui.back"),
                        btn -> Minecraft.getInstance().setScreen(parent))
                .bounds(width / 2 - 40, height - 30, 80, 20)
                .build();
        addRenderableWidget(backButton);
        // Applies the current scroll to the freshly built buttons, and also sets the visible flags
        // that drawSeparators reads.
        updateButtonPositions();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Separators and the scrollbar are drawn after super.render, so they paint over the
        // widgets.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, getTitle(), width / 2, 16, 0xFFFFFF);

        if (statusText != null && !statusText.isBlank()) {
            guiGraphics.drawCenteredString(font, statusText, width / 2, height - 52, 0xC8C8C8);
        }
        drawSeparators(guiGraphics);
        drawScrollbar(guiGraphics);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Wheel input is taken only over the panel and only when content overflows; otherwise it
        // falls through to the default handling.
        if (mouseX >= panelLeft && mouseX <= panelRight && mouseY >= panelTop && mouseY <= panelBottom) {
            int maxScroll = getMaxScroll();
            if (maxScroll > 0) {
                // One notch moves one row (buttonHeight + buttonGap = 26 pixels), and a positive
                // vertical value scrolls toward the top. The result is clamped to 0..maxScroll.
                scroll = Math.max(0, Math.min(maxScroll, scroll + (vertical > 0 ? -1 : 1) * (buttonHeight + buttonGap)));
                updateButtonPositions();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any mouse button on the scrollbar strip starts a drag and moves the thumb to the pointer
        // at once.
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
        // Cleared on every release, whatever the button or position, so a drag cannot outlive the
        // press.
        draggingScrollbar = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void runCommand(String command) {
        // A missing server entry yields an empty host, which is passed to the RCON client as is.
        String host = serverEntry == null ? "" : serverEntry.host;
        // The RCON call runs off the client thread with a 15000 timeout value. Its result comes
        // back through Minecraft.execute before the screen or the toast list is touched.
        CompletableFuture.supplyAsync(() ->
                        DlcRconClient.execute(host, port, password, command, 15000))
                .whenComplete((response, throwable) -> Minecraft.getInstance().execute(() -> {
                    // whenComplete passes a null response when the task throws, so an exception
                    // and a null result from the client both show the failure toast.
                    if (response == null) {
                        SystemToast.addOrUpdate(
                                Minecraft.getInstance().getToasts(),
                                SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                                Component.translatable("dlc_manager.server.rcon_exec_failed"),
                                Component.empty()
                        );
                    } else {
                        // The reply replaces the previous status text rather than being appended
                        // to it.
                        statusText = Component.translatable("dlc_manager.server.rcon_response", response).getString();
                    }
                }));
    }

    private void updateButtonPositions() {
        for (QuickEntry entry : quickEntries) {
            // A row counts as visible while any part of it overlaps the panel, from panelTop to
            // two pixels above panelBottom.
            int y = entry.baseY - scroll;
            if (entry.separator) {
                entry.visible = y + buttonHeight >= panelTop && y <= panelBottom - 2;
                continue;
            }
            entry.button.setY(y);
            boolean visible = y + buttonHeight >= panelTop && y <= panelBottom - 2;
            entry.button.visible = visible;
            // Hidden buttons are also made inactive, so they cannot be clicked outside the panel.
            entry.button.active = visible;
        }
    }

    /**
     * Repeats the layout walk of init without building widgets and must stay in step with it. A
     * separator closes an open row and takes one row, every two commands fill a row, and a
     * trailing single command still counts as a row. Example: a separator then five commands gives
     * 26 + 26 + 26 + 26 = 104 pixels, which overflows a 90-pixel panel by 14.
     */
    private int getMaxScroll() {
        if (quickEntries.isEmpty()) return 0;
        int totalHeight = 0;
        int col = 0;
        for (QuickEntry entry : quickEntries) {
            if (entry.separator) {
                if (col != 0) {
                    totalHeight += buttonHeight + buttonGap;
                    col = 0;
                }
                totalHeight += buttonHeight + buttonGap;
                continue;
            }
            col++;
            if (col >= 2) {
                col = 0;
                totalHeight += buttonHeight + buttonGap;
            }
        }
        if (col != 0) {
            totalHeight += buttonHeight + buttonGap;
        }
        int visibleHeight = panelBottom - panelTop;
        return Math.max(0, totalHeight - visibleHeight);
    }

    private void drawScrollbar(GuiGraphics guiGraphics) {
        int maxScroll = getMaxScroll();
        if (maxScroll <= 0) {
            return;
        }
        int trackTop = panelTop;
        int trackBottom = panelBottom;
        int trackHeight = trackBottom - trackTop;
        int visibleHeight = panelBottom - panelTop;
        int contentHeight = visibleHeight + maxScroll;
        // The thumb is the track scaled by visible over content height, but at least 20 pixels.
        // With a 200-pixel panel and maxScroll 100, the thumb is 200 * 200 / 300 = 133 pixels,
        // which leaves 67 pixels of travel.
        int barHeight = Math.max(20, trackHeight * visibleHeight / Math.max(1, contentHeight));
        int maxBarTop = Math.max(1, trackHeight - barHeight);
        // Thumb travel is proportional to scroll; continuing the example, scroll 50 puts the thumb
        // 67 * 50 / 100 = 33 pixels below the track top.
        int barTop = trackTop + maxBarTop * scroll / Math.max(1, maxScroll);
        int x = scrollbarX;
        int width = 6;

        guiGraphics.fill(x, trackTop, x + width, trackBottom, 0xFF3B3B3B);
        guiGraphics.fill(x, barTop, x + width, barTop + barHeight, 0xFF9B9B9B);
    }

    private boolean isOnScrollbar(double mouseX, double mouseY) {
        // The hit area spans eight pixels starting one pixel left of the six-pixel bar, which
        // gives a small margin on both sides.
        int x = scrollbarX - 1;
        int width = 8;
        return mouseX >= x && mouseX <= x + width
                && mouseY >= panelTop && mouseY <= panelBottom;
    }

    private void updateScrollFromMouse(double mouseY) {
        int maxScroll = getMaxScroll();
        // With nothing to scroll, a click or drag just pins the view to the top.
        if (maxScroll <= 0) {
            scroll = 0;
            return;
        }
        int trackTop = panelTop;
        int trackBottom = panelBottom;
        int trackHeight = trackBottom - trackTop;
        int visibleHeight = panelBottom - panelTop;
        int contentHeight = visibleHeight + maxScroll;
        int barHeight = Math.max(20, trackHeight * visibleHeight / Math.max(1, contentHeight));
        int maxBarTop = Math.max(1, trackHeight - barHeight);
        // Centres the thumb on the pointer, then converts its clamped offset back to scroll. With
        // a 133-pixel thumb and 67 pixels of travel, a pointer 100 pixels below the track top
        // gives an offset of 33 and scroll 33 * 100 / 67 = 49.
        int barTop = (int) (mouseY - trackTop - barHeight / 2.0);
        barTop = Math.max(0, Math.min(maxBarTop, barTop));
        scroll = Math.max(0, Math.min(maxScroll, barTop * maxScroll / Math.max(1, maxBarTop)));
        updateButtonPositions();
    }

    private void drawSeparators(GuiGraphics guiGraphics) {
        int left = panelLeft;
        // Separators span from the panel's left edge to six pixels before the scrollbar.
        int right = scrollbarX - 6;
        for (QuickEntry entry : quickEntries) {
            if (!entry.separator || !entry.visible) {
                continue;
            }
            int y = entry.baseY - scroll;
            String text = Component.translatable(entry.labelKey).getString();
            int textWidth = font.width(text);
            // The label is centred but never closer than six pixels to the left edge. With left
            // 20, right 376 and a 60-pixel label it sits at x 168, leaving rule lines from 20 to
            // 162 and from 234 to 376.
            int textX = Math.max(left + 6, (left + right - textWidth) / 2);
            int lineY = y + buttonHeight / 2;
            int leftLineEnd = Math.max(left, textX - 6);
            int rightLineStart = Math.min(right, textX + textWidth + 6);
            // Each rule line is drawn only when there is room for it, which a wide label can take
            // away.
            if (leftLineEnd > left) {
                guiGraphics.fill(left, lineY, leftLineEnd, lineY + 1, 0xFF3B3B3B);
            }
            if (right > rightLineStart) {
                guiGraphics.fill(rightLineStart, lineY, right, lineY + 1, 0xFF3B3B3B);
            }
            guiGraphics.drawString(font, text, textX, y + 4, 0xC8C8C8, false);
        }
    }

    private void addCommand(String labelKey, String command) {
        quickEntries.add(QuickEntry.command(labelKey, command));
    }

    private void addSeparator(String labelKey) {
        quickEntries.add(QuickEntry.separator(labelKey));
    }

    /**
     * One grid row, either a command button or a labelled separator. Separators carry an empty
     * command and no button, and only separators use the visible flag, while buttons keep their
     * own visibility.
     */
    private static class QuickEntry {
        private final boolean separator;
        private final String labelKey;
        private final String command;
        private Button button;
        /**
         * Content-space top of the row, set in init before any scrolling.
         */
        private int baseY;
        private boolean visible;

        private QuickEntry(boolean separator, String labelKey, String command) {
            this.separator = separator;
            this.labelKey = labelKey;
            this.command = command;
        }

        private static QuickEntry command(String labelKey, String command) {
            return new QuickEntry(false, labelKey, command);
        }

        private static QuickEntry separator(String labelKey) {
            return new QuickEntry(true, labelKey, "");
        }
    }
}
