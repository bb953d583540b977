/*
 * Shows the outcome of an update apply: the title, a message in green for success or red for
 * failure, and on success a restart notice. Success offers stopping the client now or returning to
 * the parent later, while failure offers only a back button to the parent.
 */
package com.selladex.dlc_manager.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcUpdateResultScreen extends Screen {
    private final Screen parent;
    private final boolean success;
    private final Component message;

    public DlcUpdateResultScreen(Screen parent, boolean success, Component message) {
        super(Component.translatable("dlc_manager.update.title"));
        this.parent = parent;
        this.success = success;
        this.message = message;
    }

    @Override
    protected void init() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        int y = this.height - 40;
        if (success) {
            // Restart now only calls Minecraft.stop; nothing in this class launches the game
            // again.
            Button restartNow = Button.builder(Component.translatable("dlc_manager.restart_now"), button -> Minecraft.getInstance().stop())
                    .bounds(this.width / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                    .build();
            Button restartLater = Button.builder(Component.translatable("dlc_manager.restart_later"), button -> {
                        // When the parent is the update manager screen, its data is refreshed
                        // before it is shown again.
                        if (parent instanceof DlcUpdateManagerScreen manager) {
                            manager.refreshData();
                        }
                        Minecraft.getInstance().setScreen(parent);
                    })
                    .bounds(this.width / 2 + 6, y, buttonWidth, buttonHeight)
                    .build();
            this.addRenderableWidget(restartNow);
            this.addRenderableWidget(restartLater);
        } else {
            Button back = Button.builder(Component.translatable("gui.back"), button -> Minecraft.getInstance().setScreen(parent))
                    .bounds(this.width / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                    .build();
            this.addRenderableWidget(back);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        // Text starts at y = 40, with the message 20 pixels below the title and the restart notice
        // 14 pixels below that.
        int y = 40;
        int titleX = (this.width - this.font.width(this.getTitle())) / 2;
        guiGraphics.drawString(this.font, this.getTitle(), titleX, y, 0xFFFFFF, false);
        y += 20;
        // Green for success, red for failure, drawn without an alpha byte as drawCenteredString
        // accepts.
        int color = success ? 0x9BE17A : 0xFF6B6B;
        guiGraphics.drawCenteredString(this.font, message, centerX, y, color);
        // The restart notice appears only after a successful apply.
        if (success) {
            y += 14;
            guiGraphics.drawCenteredString(this.font, Component.translatable("dlc_manager.update.restart"), centerX, y, 0xC8C8C8);
        }
    }
}
