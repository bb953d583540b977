// Stand-in for Minecraft's in-game menu: Back to Game, the vanilla rows, and Disconnect / Save and Quit to Title.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) {
            return;
        }
        int x = width / 2 - 102;
        int y = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> minecraft.setScreen(null))
                .bounds(x, y, 204, 20).build());
        String[][] rows = {{"gui.advancements", "gui.stats"}, {"menu.sendFeedback", "menu.reportBugs"},
                {"menu.options", minecraft.hasSingleplayerServer() ? "menu.shareToLan" : "menu.playerReporting"}};
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < 2; j++) {
                addRenderableWidget(Button.builder(Component.translatable(rows[i][j]), b -> {
                }).bounds(x + j * 106, y + 24 * (i + 1), 98, 20).build());
            }
        }
        String leave = minecraft.hasSingleplayerServer() ? "menu.returnToMenu" : "menu.disconnect";
        addRenderableWidget(Button.builder(Component.translatable(leave), b -> minecraft.disconnect())
                .bounds(x, y + 24 * 4, 204, 20).build());
    }
}
