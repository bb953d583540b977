/*
 * Shows changelog text as wrapped, scrollable lines above one confirm button, then hands control
 * to an optional callback. DlcTextFormatter wraps the text to the screen width less 48 pixels
 * whenever the screen is initialised or resized, and rewrapping also resets scrolling to the top.
 * Pressing escape, pressing the button and left-clicking on it all go through finish, so the
 * callback runs on each way out.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcUpdateChangelogScreen extends Screen {
    private final Screen parent;
    private final String changelog;
    private final Runnable onDone;
    private Button okButton;
    private List<FormattedCharSequence> lines = List.of();
    private int scrollIndex;

    public DlcUpdateChangelogScreen(Screen parent, String changelog, Runnable onDone) {
        super(Component.translatable("dlc_manager.update.changelog_title"));
        this.parent = parent;
        // A null changelog becomes empty text, so wrapping never receives null.
        this.changelog = changelog == null ? "" : changelog;
        this.onDone = onDone;
    }

    @Override
    protected void init() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int buttonY = this.height - 40;
        this.okButton = Button.builder(Component.translatable("dlc_manager.update.changelog_button"), button -> finish())
                .bounds(this.width / 2 - buttonWidth / 2, buttonY, buttonWidth, buttonHeight)
                .build();
        this.addRenderableWidget(okButton);
        rebuildLines();
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        super.resize(minecraft, width, height);
        rebuildLines();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int y = 20;
        int titleX = (this.width - this.font.width(this.getTitle())) / 2;
        guiGraphics.drawString(this.font, this.getTitle(), titleX, y, 0xFFFFFF, false);

        y += 18;
        drawLines(guiGraphics, y);
    }

    private void drawLines(GuiGraphics guiGraphics, int startY) {
        int listTop = startY;
        int listBottom = this.height - 60;
        int lineHeight = 10;
        // Rows fill the space from the start down to 60 pixels above the bottom: at height 240
        // with a start of 38 that is (180-38)/10 = 14 rows, and with 20 wrapped lines the offset
        // is capped at 6.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int total = this.lines.size();
        int maxOffset = Math.max(0, total - maxVisible);
        // mouseScrolled only bounds the index from below, so the upper bound is applied here on
        // each render.
        if (this.scrollIndex > maxOffset) {
            this.scrollIndex = maxOffset;
        }

        int y = listTop;
        for (int i = this.scrollIndex; i < Math.min(total, this.scrollIndex + maxVisible); i++) {
            FormattedCharSequence line = this.lines.get(i);
            guiGraphics.drawString(this.font, line, 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }
    }

    private void rebuildLines() {
        int maxWidth = Math.max(40, this.width - 48);
        this.lines = DlcTextFormatter.splitMultiline(this.font, this.changelog, maxWidth);
        this.scrollIndex = 0;
    }

    /**
     * The callback runs first; if it has already switched to another screen, that screen is kept,
     * otherwise the parent is restored.
     */
    private void finish() {
        if (this.onDone != null) {
            this.onDone.run();
            if (Minecraft.getInstance().screen == this) {
                Minecraft.getInstance().setScreen(this.parent);
            }
        } else {
            Minecraft.getInstance().setScreen(this.parent);
        }
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click on the button finishes directly, and other mouse buttons are still offered
        // to the OK button before the default handling.
        if (button == 0 && this.okButton != null && this.okButton.isMouseOver(mouseX, mouseY)) {
            finish();
            return true;
        }
        if (this.okButton != null && this.okButton.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolling up (a positive delta) moves one line toward the start; each event is consumed
        // even when there is nothing to scroll.
        int direction = deltaY > 0 ? -1 : 1;
        this.scrollIndex = Math.max(0, this.scrollIndex + direction);
        return true;
    }
}
