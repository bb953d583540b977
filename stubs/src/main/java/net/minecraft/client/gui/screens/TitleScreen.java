// Stand-in for Minecraft's title screen (with NeoForge's Mods button on its own row): the vanilla menu buttons the mod looks for.
// Singleplayer and Multiplayer are the console's `singleplayer NAME` and `join HOST:PORT`, so those buttons (and Realms,
// Options, Language, Accessibility) open nothing here.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.ModListScreen;
import net.neoforged.neoforge.client.gui.widget.ModsButton;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), b -> {
        }).bounds(x, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), b -> {
        }).bounds(x, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.online"), b -> {
        }).bounds(x, y + 48, 200, 20).build());
        addRenderableWidget(new ModsButton(Button.builder(Component.translatable("fml.menu.mods"),
                b -> minecraft.setScreen(new ModListScreen(this))).bounds(x, y + 72, 200, 20)));
        int row = y + 72 + 24 + 12;
        addRenderableWidget(Button.builder(Component.translatable("options.language"), b -> {
        }).bounds(x - 24, row, 20, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"), b -> {
        }).bounds(x, row, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"), b -> minecraft.stop())
                .bounds(x + 102, row, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("options.accessibility"), b -> {
        }).bounds(x + 204, row, 20, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawString(font, "Minecraft 1.21.1", 2, height - 10, 0xFFFFFF);
    }
}
