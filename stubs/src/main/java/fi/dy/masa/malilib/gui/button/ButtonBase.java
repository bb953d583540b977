// Stand-in for MaLiLib's ButtonBase: a game widget (so the screen lists it and routes clicks to it) that fires its
// action listener when clicked while enabled and visible.
package fi.dy.masa.malilib.gui.button;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class ButtonBase extends AbstractWidget {
    private IButtonActionListener actionListener;

    protected ButtonBase(int x, int y, int width, int height, String text) {
        super(x, y, width, height, Component.literal(text));
    }

    public void setActionListener(IButtonActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setEnabled(boolean enabled) {
        this.active = enabled;
    }

    public void setDisplayString(String text) {
        this.setMessage(Component.literal(text));
    }

    /** Brings the label up to date with what the button shows (a no-op for plain buttons). */
    public void updateDisplayString() {
    }

    /** The button's own reaction to a click, before its listener runs. */
    protected void onPressed(int mouseButton) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
        if (!this.active || !this.visible || !this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        this.onPressed(mouseButton);
        if (this.actionListener != null) {
            this.actionListener.actionPerformedWithButton(this, mouseButton);
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = this.getX();
        int y = this.getY();
        int background = !this.active ? 0xFF2A2A2A : this.isHovered() ? 0xFF5C6A86 : 0xFF484848;
        graphics.fill(x, y, x + this.getWidth(), y + this.getHeight(), 0xFF000000);
        graphics.fill(x + 1, y + 1, x + this.getWidth() - 1, y + this.getHeight() - 1, background);
        graphics.drawCenteredString(Minecraft.getInstance().font, this.getMessage(), x + this.getWidth() / 2,
                y + (this.getHeight() - 8) / 2, this.active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
