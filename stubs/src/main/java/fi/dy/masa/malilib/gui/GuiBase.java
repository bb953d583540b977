// Stand-in for MaLiLib's GuiBase: a game screen with a title string, a parent to go back to, and MaLiLib buttons.
// The buttons are the screen's own widgets (listed, clicked and focused as the game does); initGui() builds the
// screen on every init; ESC closes it to the parent.
package fi.dy.masa.malilib.gui;

import java.util.ArrayList;
import java.util.List;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class GuiBase extends Screen {
    protected final Minecraft mc;
    protected final Font textRenderer;
    private final List<ButtonBase> buttons = new ArrayList<>();
    private String titleString = "";
    private Screen parent;

    protected GuiBase() {
        super(Component.empty());
        this.mc = Minecraft.getInstance();
        this.textRenderer = this.mc.font;
    }

    public void setTitle(String title) {
        this.titleString = title == null ? "" : title;
    }

    public String getTitleString() {
        return this.titleString;
    }

    @Override
    public Component getTitle() {
        return Component.literal(this.titleString);
    }

    public void setParent(Screen parent) {
        this.parent = parent;
    }

    public Screen getParent() {
        return this.parent;
    }

    @Override
    protected void init() {
        this.initGui();
    }

    public void initGui() {
        this.clearButtons();
    }

    public <T extends ButtonBase> T addButton(T button, IButtonActionListener listener) {
        button.setActionListener(listener);
        this.buttons.add(button);
        this.addWidget(button);
        return button;
    }

    protected void clearButtons() {
        for (ButtonBase button : this.buttons) {
            this.removeWidget(button);
        }
        this.buttons.clear();
    }

    /** A copy, so that a button's action may rebuild the screen while the game walks the widgets. */
    @Override
    public List<? extends GuiEventListener> children() {
        return new ArrayList<>(super.children());
    }

    public int getStringWidth(String text) {
        return this.textRenderer.width(text);
    }

    public void drawString(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.drawString(this.textRenderer, text, x, y, color);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        this.drawTitle(graphics, mouseX, mouseY, partialTick);
        this.drawContents(graphics, mouseX, mouseY, partialTick);
        for (ButtonBase button : this.buttons) {
            button.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    protected void drawTitle(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!this.titleString.isEmpty()) {
            this.drawString(graphics, this.titleString, 20, 10, 0xFFFFFFFF);
        }
    }

    protected void drawContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return this.onMouseScrolled((int) mouseX, (int) mouseY, horizontalAmount, verticalAmount);
    }

    public boolean onMouseScrolled(int mouseX, int mouseY, double horizontalAmount, double verticalAmount) {
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void onClose() {
        this.closeGui(true);
    }

    /** Leaves this screen: back to the parent, or to no screen at all. */
    protected void closeGui(boolean showParent) {
        this.mc.setScreen(showParent ? this.parent : null);
    }
}
