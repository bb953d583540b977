// Stand-in for NeoForge's mods list: one button per loaded mod to select it, and "Config" opening the selected mod's IConfigScreenFactory screen.
package net.neoforged.neoforge.client.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

public class ModListScreen extends Screen {
    private final Screen parent;
    private ModContainer selected;
    private Button configButton;

    public ModListScreen(Screen parent) {
        super(Component.translatable("fml.menu.mods.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        List<ModContainer> mods = ModList.get().containers();
        for (int i = 0; i < mods.size(); i++) {
            ModContainer mod = mods.get(i);
            // Unlike NeoForge's scrolling list with search and info panel, each mod gets a fixed
            // button 22 pixels below the last, so mods past the bottom of the screen cannot be
            // selected.
            addRenderableWidget(Button.builder(Component.literal(mod.getModInfo().getDisplayName()), b -> select(mod))
                    .bounds(10, 30 + i * 22, 150, 20).build());
        }
        configButton = addRenderableWidget(Button.builder(Component.translatable("fml.menu.mods.config"),
                b -> minecraft.setScreen(selected.getCustomExtension(IConfigScreenFactory.class).orElseThrow()
                        .createScreen(selected, this))).bounds(width - 110, height - 52, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width - 110, height - 28, 100, 20).build());
        select(selected);
    }

    private void select(ModContainer mod) {
        selected = mod;
        configButton.active = mod != null && mod.getCustomExtension(IConfigScreenFactory.class).isPresent();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 10, 0xFFFFFF);
        if (selected != null) {
            guiGraphics.drawString(font, selected.getModInfo().getDisplayName() + " " + selected.getModInfo().getVersion(),
                    170, 30, 0xFFFFFF);
        }
    }
}
