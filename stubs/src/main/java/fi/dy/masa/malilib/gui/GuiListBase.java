// Stand-in for MaLiLib's GuiListBase: a MaLiLib screen with one list widget at (listX, listY). The list is drawn as
// the screen's contents; its rows' buttons and fields count among the screen's widgets; wheel, clicks outside any
// widget and scroll-bar drags go to the list.
package fi.dy.masa.malilib.gui;

import java.util.ArrayList;
import java.util.List;

import fi.dy.masa.malilib.gui.widgets.WidgetListBase;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;

public abstract class GuiListBase<TYPE, WIDGET extends WidgetListEntryBase<TYPE>, WIDGETLIST extends WidgetListBase<TYPE, WIDGET>>
        extends GuiBase {
    private WIDGETLIST listWidget;
    private int listX;
    private int listY;

    protected GuiListBase(int listX, int listY) {
        this.listX = listX;
        this.listY = listY;
    }

    protected abstract WIDGETLIST createListWidget(int listX, int listY);

    protected abstract int getBrowserWidth();

    protected abstract int getBrowserHeight();

    protected void setListPosition(int listX, int listY) {
        this.listX = listX;
        this.listY = listY;
        if (this.listWidget != null) {
            this.listWidget.setPosition(listX, listY);
        }
    }

    public WIDGETLIST getListWidget() {
        return this.listWidget;
    }

    protected void reCreateListWidget() {
        this.listWidget = this.createListWidget(this.listX, this.listY);
        if (this.listWidget != null) {
            this.listWidget.initGui();
        }
    }

    @Override
    public void initGui() {
        super.initGui();
        if (this.listWidget == null) {
            this.reCreateListWidget();
        } else {
            this.listWidget.setPosition(this.listX, this.listY);
            this.listWidget.setSize(this.getBrowserWidth(), this.getBrowserHeight());
            this.listWidget.initGui();
        }
    }

    @Override
    protected void drawContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (this.listWidget != null) {
            this.listWidget.drawContents(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public List<? extends GuiEventListener> children() {
        List<GuiEventListener> all = new ArrayList<>(super.children());
        if (this.listWidget != null) {
            for (WIDGET row : this.listWidget.getListWidgets()) {
                all.addAll(row.getSubWidgets());
            }
        }
        return all;
    }

    @Override
    public boolean onMouseScrolled(int mouseX, int mouseY, double horizontalAmount, double verticalAmount) {
        if (this.listWidget != null && this.listWidget.onMouseScrolled(mouseX, mouseY, verticalAmount)) {
            if (this.getFocused() != null && !this.children().contains(this.getFocused())) {
                this.setFocused(null);
            }
            return true;
        }
        return super.onMouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return this.listWidget != null && this.listWidget.onMouseClicked((int) mouseX, (int) mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.listWidget != null && this.listWidget.onMouseDragged((int) mouseY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (this.listWidget != null) {
            this.listWidget.onMouseReleased();
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }
}
