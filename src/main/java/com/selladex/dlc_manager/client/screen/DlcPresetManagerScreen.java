/*
 * Shows a scrollable list of presets, each row a small custom-drawn checkbox plus a coloured
 * label, with a tooltip holding the preset's tip and any conflicts. init reloads presets from
 * DlcPresetRuntimeState and creates one toggle button per preset, keyed by id; render then places
 * those buttons every frame and hides rows outside the scroll window, so layout happens in render,
 * not init. A click goes through togglePreset, may detour through an alarm confirmation screen,
 * writes the new state to DlcPresetRuntimeState and then asks the parent to refresh if it is one
 * of two known screen types. render and mouseScrolled compute the list bounds separately, so their
 * arithmetic must stay in step.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.preset.DlcPresetEntry;
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState;
import com.selladex.dlc_manager.client.preset.DlcPresetStatus;
import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcPresetManagerScreen extends Screen {
    /**
     * Vertical pitch of a row in pixels, used both for the visible-row count and for row
     * placement.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int CHECKBOX_SIZE = 14;
    private static final int CHECKBOX_X = 24;
    private static final int LABEL_GAP = 8;

    private final Screen parent;
    private List<DlcPresetEntry> presets = List.of();
    /**
     * Lets render find each row's button by preset id; a later entry with the same id replaces the
     * earlier one in this map.
     */
    private final Map<String, PresetToggleButton> entryButtons = new HashMap<>();
    /**
     * Index of the first visible preset, kept within 0..maxScroll by render and mouseScrolled.
     */
    private int scrollIndex;

    /**
     * Description text split at newlines; its size also shifts the list top in getListTop.
     */
    private List<String> descLines = List.of();
    private Button backButton;

    public DlcPresetManagerScreen(Screen parent) {
        super(Component.translatable("dlc_manager.preset.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Must run before buildEntryButtons, which builds buttons from this.presets.
        reloadPresets();
        int buttonWidth = 140;
        int buttonHeight = 20;
        // The back button sits 40 pixels above the bottom, below the list, which ends at height -
        // 70.
        int y = this.height - 40;
        this.backButton = Button.builder(Component.translatable("dlc_manager.back"), button -> handleBack())
            .bounds(this.width / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
            .build();
        this.addRenderableWidget(this.backButton);

        // Buttons are created at y 0; render gives them their real positions each frame.
        buildEntryButtons();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int y = 20;
        guiGraphics.drawCenteredString(this.font, this.getTitle(), centerX, y, 0xFFFFFF);
        y += 18;

        for (String line : this.descLines) {
            guiGraphics.drawCenteredString(this.font, line, centerX, y, 0xC8C8C8);
            y += this.font.lineHeight + 2;
        }
        // The list top is 20 + 18 + descLines * (lineHeight + 2) + 10, the same sum getListTop
        // computes; with lineHeight 9 and two lines that is 38 + 22 + 10 = 70.
        y += 10;

        int listTop = y;
        int listBottom = this.height - 70;
        // With height 240 and listTop 70, listBottom is 170 and 100 / 22 gives 4 rows; Math.max
        // keeps at least one row when the area is tiny or negative.
        int visibleCount = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int totalLines = this.presets.size();
        int maxScroll = Math.max(0, totalLines - visibleCount);
        // Only the upper bound is clamped here, covering a smaller window or a shorter preset list
        // since the last scroll.
        if (this.scrollIndex > maxScroll) {
            this.scrollIndex = maxScroll;
        }

        int rowY = listTop;
        String lang = Minecraft.getInstance().options.languageCode;
        for (int i = 0; i < this.presets.size(); i++) {
            DlcPresetEntry entry = this.presets.get(i);
            PresetToggleButton button = this.entryButtons.get(entry.getId());
            // Rows outside the window also get their buttons hidden, so off-screen checkboxes
            // cannot be clicked.
            boolean visible = i >= this.scrollIndex && i < this.scrollIndex + visibleCount;
            if (!visible) {
                if (button != null) {
                    button.visible = false;
                }
                continue;
            }

            if (button != null) {
                button.visible = true;
                // The +4 centres the 14-pixel box in the 22-pixel row: (22 - 14) / 2 = 4.
                button.setY(rowY + 4);
                button.setX(CHECKBOX_X);
                updateButtonState(button, entry);
            }

            boolean blocked = DlcPresetRuntimeState.isPresetBlocked(entry.getId());
            int color = blocked ? 0x888888 : 0xE6E6E6;
            // Vertically centres the label; with lineHeight 9 the offset is (22 - 9) / 2 = 6.
            int labelY = rowY + (ROW_HEIGHT - this.font.lineHeight) / 2;
            guiGraphics.drawString(this.font, DlcTextFormatter.parse(entry.resolveDisplayName(lang)), CHECKBOX_X + CHECKBOX_SIZE + LABEL_GAP, labelY, color, false);

            // The tooltip shows only when the pointer is over the row but not over its checkbox.
            if (isMouseOverRow(mouseX, mouseY, rowY, ROW_HEIGHT) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY, lang);
            }
            rowY += ROW_HEIGHT;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, visibleCount, maxScroll);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Recomputes the same bounds render uses, taking the list top from getListTop instead of
        // the running y.
        int listTop = getListTop();
        int listBottom = this.height - 70;
        int visibleCount = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        int totalLines = this.presets.size();
        int maxScroll = Math.max(0, totalLines - visibleCount);
        // With nothing to scroll the event is passed on to the default handling.
        if (maxScroll <= 0) {
            return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        }
        // A positive wheel value (upward) moves one row up; each event moves exactly one row,
        // whatever its magnitude.
        int step = vertical > 0 ? -1 : 1;
        this.scrollIndex = Math.max(0, Math.min(maxScroll, this.scrollIndex + step));
        return true;
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        super.resize(minecraft, width, height);
        // Widgets and the id map are cleared first, because init adds a new back button and a new
        // set of checkbox buttons.
        this.clearWidgets();
        this.entryButtons.clear();
        this.init();
    }

    private void reloadPresets() {
        // Runs on every init, including after a resize, so the list always reflects the current
        // runtime state.
        DlcPresetRuntimeState.reload();
        this.presets = DlcPresetRuntimeState.getPresets();
        this.descLines = splitLines(Component.translatable("dlc_manager.preset.desc").getString());
    }

    private void buildEntryButtons() {
        this.entryButtons.clear();
        for (DlcPresetEntry entry : this.presets) {
            if (entry == null) {
                continue;
            }
            // The lambda captures this entry, so each button toggles its own preset.
            PresetToggleButton button = new PresetToggleButton(entry.getId(), btn -> togglePreset(entry));
            button.setX(CHECKBOX_X);
            button.setY(0);
            this.entryButtons.put(entry.getId(), button);
            this.addRenderableWidget(button);
        }
    }

    private void togglePreset(DlcPresetEntry entry) {
        if (entry == null) {
            return;
        }
        // Blocked presets ignore clicks, matching the inactive button set in updateButtonState.
        if (DlcPresetRuntimeState.isPresetBlocked(entry.getId())) {
            return;
        }
        // The target state is the inverse of the current one.
        boolean enabled = !DlcPresetRuntimeState.isPresetEnabled(entry.getId());
        // Enabling an alarm preset opens a confirmation screen showing its tip and only applies
        // the state if that screen runs the callback; disabling applies at once.
        if (enabled && entry.isAlarm()) {
            String tip = entry.resolveTip(Minecraft.getInstance().options.languageCode);
            Minecraft.getInstance().setScreen(new DlcAlarmConfirmScreen(this, tip,
                () -> applyPresetEnabledState(entry, true)));
            return;
        }
        applyPresetEnabledState(entry, enabled);
    }

    private void applyPresetEnabledState(DlcPresetEntry entry, boolean enabled) {
        DlcPresetRuntimeState.setPresetEnabled(entry.getId(), enabled);
        // Only these two parent types are told to refresh; any other parent gets no callback.
        if (parent instanceof DlcMaLiLibScreen screen) {
            screen.refreshAfterStateChange();
        } else if (parent instanceof DlcServerMaLiLibScreen server) {
            server.refreshAfterPresetChange();
        }
    }

    private void updateButtonState(PresetToggleButton button, DlcPresetEntry entry) {
        boolean blocked = DlcPresetRuntimeState.isPresetBlocked(entry.getId());
        // The label stays empty because renderWidget draws the box itself; clearing active stops
        // clicks on blocked presets.
        button.setMessage(Component.empty());
        button.active = !blocked;
    }

    private void renderTooltip(GuiGraphics guiGraphics, DlcPresetEntry entry, int mouseX, int mouseY, String lang) {
        if (entry == null) {
            return;
        }
        List<net.minecraft.util.FormattedCharSequence> lines = new ArrayList<>();
        // Wrap width is 260 pixels, or width - 40 on narrow screens.
        int maxWidth = Math.min(260, this.width - 40);
        String tip = entry.resolveTip(lang);
        if (tip != null && !tip.isBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(this.font, tip, maxWidth));
        }
        List<String> blockers = DlcPresetRuntimeState.getPresetBlockerNames(entry.getId(), lang);
        if (!blockers.isEmpty()) {
            // A blank line separates the tip from the conflict lines only when both exist.
            if (!lines.isEmpty()) {
                lines.add(net.minecraft.util.FormattedCharSequence.EMPTY);
            }
            for (String blocker : blockers) {
                Component line = Component.translatable("dlc_manager.preset.conflict", blocker)
                    .withStyle(ChatFormatting.DARK_RED);
                lines.addAll(this.font.split(line, maxWidth));
            }
        }
        // Nothing is drawn when there is neither a tip nor any blocker.
        if (!lines.isEmpty()) {
            guiGraphics.renderTooltip(this.font, lines, mouseX, mouseY);
        }
    }

    /**
     * Splits on newlines and drops empty parts, so "a\n\nb" gives ["a", "b"]; text without a
     * newline, or with only empty parts, comes back as one line.
     */
    private List<String> splitLines(String text) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        if (text.contains("\n")) {
            String[] parts = text.split("\\n");
            List<String> lines = new ArrayList<>();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    lines.add(part);
                }
            }
            if (!lines.isEmpty()) {
                return lines;
            }
        }
        return new ArrayList<>(List.of(text));
    }

    private boolean isMouseOverRow(int mouseX, int mouseY, int rowY, int lineHeight) {
        // The row spans x from 20 to width - 20 inclusive, and y as a half-open range.
        return mouseX >= 20 && mouseX <= this.width - 20 && mouseY >= rowY && mouseY < rowY + lineHeight;
    }

    private boolean isMouseOverButton(Button button, int mouseX, int mouseY) {
        if (button == null || !button.visible) {
            return false;
        }
        int bx = button.getX();
        int by = button.getY();
        int bw = button.getWidth();
        int bh = button.getHeight();
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    /**
     * Mirrors render's layout: title at 20, an 18-pixel step, the description lines, then 10
     * pixels of padding.
     */
    private int getListTop() {
        int y = 20 + 18;
        y += this.descLines.size() * (this.font.lineHeight + 2);
        y += 10;
        return y;
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int visibleCount, int maxScroll) {
        // No bar is drawn when every row fits.
        if (maxScroll <= 0 || totalLines <= visibleCount) {
            return;
        }
        int barX = this.width - 12;
        int barWidth = 4;
        // The bar is proportional to the visible share, at least 12 pixels: a 100-pixel track with
        // 4 of 10 rows gives 40, leaving 60 of travel, so scrollIndex 3 of maxScroll 6 puts the
        // bar 30 pixels down.
        int barHeight = Math.max(12, (bottom - top) * visibleCount / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        float scrollRatio = maxScroll == 0 ? 0.0f : (float) this.scrollIndex / (float) maxScroll;
        int barY = top + Math.round(scrollRatio * maxTrack);
        guiGraphics.fill(barX, top, barX + barWidth, bottom, 0xFF22262C);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF8A9099);
    }

    private void handleBack() {
        Minecraft.getInstance().setScreen(this.parent);
    }

    /**
     * Blocked wins over enabled; otherwise enabled gives green and disabled gives light grey.
     */
    private static int checkColor(boolean enabled, boolean blocked) {
        if (blocked) {
            return 0xFF5E5E5E;
        }
        return enabled ? 0xFF7BFF4A : 0xFFE0E0E0;
    }

    private static int borderColor(boolean blocked, boolean hovered) {
        if (blocked) {
            return 0xFF3A3A3A;
        }
        return hovered ? 0xFFFFFFFF : 0xFF9A9A9A;
    }

    /**
     * A 14-pixel square button that draws its own box and reads the preset status on every frame,
     * so outside changes show without a rebuild.
     */
    private class PresetToggleButton extends Button {
        private final String presetId;

        private PresetToggleButton(String presetId, OnPress onPress) {
            super(0, 0, CHECKBOX_SIZE, CHECKBOX_SIZE, Component.empty(), onPress, DEFAULT_NARRATION);
            this.presetId = presetId;
        }

        @Override
        protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Status comes from the parent server screen when there is one; the blocked flag
            // always comes from the runtime state.
            DlcPresetStatus status = resolvePresetStatus(this.presetId);
            boolean blocked = DlcPresetRuntimeState.isPresetBlocked(this.presetId);
            boolean hovered = this.isHoveredOrFocused();

            int x0 = this.getX();
            int y0 = this.getY();
            int x1 = x0 + this.getWidth();
            int y1 = y0 + this.getHeight();

            int border = borderColor(blocked, hovered);
            int bg = blocked ? 0xFF1C1C1C : (hovered ? 0xFF2A2A2A : 0xFF151515);
            guiGraphics.fill(x0, y0, x1, y1, bg);
            // The four fills draw the one-pixel top, bottom, left and right edges.
            guiGraphics.fill(x0, y0, x1, y0 + 1, border);
            guiGraphics.fill(x0, y1 - 1, x1, y1, border);
            guiGraphics.fill(x0, y0, x0 + 1, y1, border);
            guiGraphics.fill(x1 - 1, y0, x1, y1, border);

            // The tick lies in an 8-pixel area centred with offset (14 - 8) / 2 = 3, built from
            // four 2-by-2 blocks.
            if (status == DlcPresetStatus.ON) {
                // Checkmark drawn from four small blocks
                int color = checkColor(true, blocked);
                int size = 8;
                int cx = x0 + (this.getWidth() - size) / 2;
                int cy = y0 + (this.getHeight() - size) / 2;
                guiGraphics.fill(cx, cy + 4, cx + 2, cy + 6, color);
                guiGraphics.fill(cx + 2, cy + 6, cx + 4, cy + 8, color);
                guiGraphics.fill(cx + 4, cy + 4, cx + 6, cy + 6, color);
                guiGraphics.fill(cx + 6, cy + 2, cx + 8, cy + 4, color);
            } else if (status == DlcPresetStatus.PART) {
                int color = checkColor(true, blocked);
                int size = 6;
                int cx = x0 + (this.getWidth() - size) / 2;
                int cy = y0 + (this.getHeight() - size) / 2;
                guiGraphics.fill(cx, cy, cx + size, cy + size, color);
            }
        }
    }

    /**
     * A DlcServerMaLiLibScreen parent supplies its own status; otherwise the runtime state
     * decides.
     */
    private DlcPresetStatus resolvePresetStatus(String presetId) {
        if (parent instanceof DlcServerMaLiLibScreen server) {
            return server.getPresetStatus(presetId);
        }
        return DlcPresetRuntimeState.getPresetStatus(presetId);
    }
}
