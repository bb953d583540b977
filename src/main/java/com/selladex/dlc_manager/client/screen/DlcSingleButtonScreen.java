/*
 * Shows a title and a wrapped message with one button that returns to the parent screen. The
 * message is split in init to the screen width less 40 pixels, so it is rewrapped each time init
 * runs, and render draws the lines centred from y 50.
 */
package com.selladex.dlc_manager.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcSingleButtonScreen extends Screen {
    private final Screen parent;
    private final Component message;
    private final Component buttonLabel;
    private List<FormattedCharSequence> lines;

    public DlcSingleButtonScreen(Screen parent, Component title, Component message, Component buttonLabel) {
        super(title);
        this.parent = parent;
        this.message = message;
        this.buttonLabel = buttonLabel;
    }

    @Override
    protected void init() {
        int buttonWidth = 140;
        int buttonHeight = 20;
        int x = (this.width - buttonWidth) / 2;
        int y = this.height - 40;
        this.addRenderableWidget(Button.builder(buttonLabel, b -> minecraft.setScreen(parent))
                .bounds(x, y, buttonWidth, buttonHeight)
                .build());
        // Lines stay null when no font is set, and render then draws only the title and the
        // button.
        if (this.font != null) {
            this.lines = this.font.split(message, this.width - 40);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);
        if (this.lines != null) {
            int y = 50;
            for (FormattedCharSequence line : this.lines) {
                guiGraphics.drawCenteredString(this.font, line, this.width / 2, y, 0xFFFFFF);
                // Each line moves down by the font height plus 2 pixels of spacing, e.g. 11 pixels
                // for a 9-pixel font.
                y += this.font.lineHeight + 2;
            }
        }
    }
}
