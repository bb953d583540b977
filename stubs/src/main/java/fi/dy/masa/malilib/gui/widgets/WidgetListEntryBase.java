// Stand-in for MaLiLib's WidgetListEntryBase: one row of a MaLiLib list at x, y, width, height; it draws its text and
// the buttons/widgets it added, which the screen lists among its own widgets so clicks reach them.
package fi.dy.masa.malilib.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

public abstract class WidgetListEntryBase<TYPE> {
    protected final Minecraft mc;
    protected final Font textRenderer;
    protected final TYPE entry;
    protected final int listIndex;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private final List<AbstractWidget> subWidgets = new ArrayList<>();

    public WidgetListEntryBase(int x, int y, int width, int height, TYPE entry, int listIndex) {
        this.mc = Minecraft.getInstance();
        this.textRenderer = this.mc.font;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.entry = entry;
        this.listIndex = listIndex;
    }

    public TYPE getEntry() {
        return this.entry;
    }

    /** The buttons, text fields and sliders of this row, in the order they were added. */
    public List<AbstractWidget> getSubWidgets() {
        return this.subWidgets;
    }

    public <T extends ButtonBase> T addButton(T button, IButtonActionListener listener) {
        button.setActionListener(listener);
        this.subWidgets.add(button);
        return button;
    }

    public <T extends AbstractWidget> T addWidget(T widget) {
        this.subWidgets.add(widget);
        return widget;
    }

    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics graphics) {
        for (AbstractWidget widget : this.subWidgets) {
            widget.render(graphics, mouseX, mouseY, 0f);
        }
    }

    public void drawString(int x, int y, int color, String text, GuiGraphics graphics) {
        graphics.drawString(this.textRenderer, text, x, y, color, false);
    }

    public void drawStringWithShadow(int x, int y, int color, String text, GuiGraphics graphics) {
        graphics.drawString(this.textRenderer, text, x, y, color, true);
    }
}
