// Stand-in for MaLiLib's WidgetSlider: a game widget; a click or drag sets the value at the mouse's position.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class WidgetSlider extends AbstractWidget {
    private static final int HANDLE_WIDTH = 6;
    private final ISliderCallback callback;

    public WidgetSlider(int x, int y, int width, int height, ISliderCallback callback) {
        super(x, y, width, height, Component.literal(callback.getFormattedDisplayValue()));
        this.callback = callback;
    }

    private void setFromMouse(double mouseX) {
        double relative = (mouseX - this.getX() - HANDLE_WIDTH / 2.0) / (this.getWidth() - HANDLE_WIDTH);
        this.callback.setValueRelative(Math.max(0, Math.min(1, relative)));
        this.setMessage(Component.literal(this.callback.getFormattedDisplayValue()));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!this.active || !this.visible || button != 0 || !this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        this.setFromMouse(mouseX);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!this.active || !this.visible || button != 0) {
            return false;
        }
        this.setFromMouse(mouseX);
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.setMessage(Component.literal(this.callback.getFormattedDisplayValue()));
        int x = this.getX();
        int y = this.getY();
        int handleX = x + (int) Math.round(this.callback.getValueRelative() * (this.getWidth() - HANDLE_WIDTH));
        graphics.fill(x, y, x + this.getWidth(), y + this.getHeight(), 0xFF202020);
        graphics.fill(handleX, y, handleX + HANDLE_WIDTH, y + this.getHeight(), 0xFFA0A0A0);
        graphics.drawCenteredString(Minecraft.getInstance().font, this.getMessage(), x + this.getWidth() / 2,
                y + (this.getHeight() - 8) / 2, 0xFFFFFFFF);
    }
}
