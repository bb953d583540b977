// Stand-in for MaLiLib's GuiScrollBar: the first shown row of a list (0..max), drawn as a bar that can be dragged.
package fi.dy.masa.malilib.gui;

import net.minecraft.client.gui.GuiGraphics;

public class GuiScrollBar {
    private int value;
    private int maxValue;
    private boolean dragging;

    public int getValue() {
        return this.value;
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(this.maxValue, value));
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = Math.max(0, maxValue);
        this.setValue(this.value);
    }

    public void offsetValue(int offset) {
        this.setValue(this.value + offset);
    }

    public boolean isDragging() {
        return this.dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /** Sets the value from a mouse position along a bar drawn at barY with the given height. */
    public void setValueFromMouse(int mouseY, int barY, int barHeight) {
        double relative = barHeight <= 0 ? 0 : (mouseY - barY) / (double) barHeight;
        this.setValue((int) Math.round(relative * this.maxValue));
    }

    public void render(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, 0xFF101010);
        int handleHeight = Math.max(10, height / (this.maxValue + 1));
        int handleY = y + (this.maxValue == 0 ? 0 : (height - handleHeight) * this.value / this.maxValue);
        graphics.fill(x + 1, handleY, x + width - 1, handleY + handleHeight, this.dragging ? 0xFFE0E0E0 : 0xFF909090);
    }
}
