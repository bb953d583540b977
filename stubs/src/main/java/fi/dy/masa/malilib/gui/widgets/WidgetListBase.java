// Stand-in for MaLiLib's WidgetListBase: a scrolling list. It lays out one row widget per entry from the scroll
// position down to its bottom edge, draws them with a scroll bar, scrolls on the wheel or bar, and selects the row
// clicked (clicks on a row's buttons reach the buttons first, as the screen's own widgets).
package fi.dy.masa.malilib.gui.widgets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import fi.dy.masa.malilib.gui.GuiScrollBar;
import fi.dy.masa.malilib.gui.interfaces.ISelectionListener;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public abstract class WidgetListBase<TYPE, WIDGET extends WidgetListEntryBase<TYPE>> {
    private static final int SCROLLBAR_WIDTH = 8;
    protected final Minecraft mc;
    protected final Font textRenderer;
    protected final List<WIDGET> listWidgets = new ArrayList<>();
    protected int posX;
    protected int posY;
    protected int totalWidth;
    protected int totalHeight;
    protected int browserEntryWidth;
    protected int browserEntryHeight = 20;
    protected int browserPaddingX = 2;
    protected int browserPaddingY = 2;
    protected boolean allowMultiSelection;
    protected boolean shouldSortList;
    private final GuiScrollBar scrollBar = new GuiScrollBar();
    private final ISelectionListener<TYPE> selectionListener;
    private final Set<TYPE> selectedEntries = new LinkedHashSet<>();
    private int laidOutFrom = -1;

    public WidgetListBase(int x, int y, int width, int height, ISelectionListener<TYPE> selectionListener) {
        this.mc = Minecraft.getInstance();
        this.textRenderer = this.mc.font;
        this.posX = x;
        this.posY = y;
        this.totalWidth = width;
        this.totalHeight = height;
        this.selectionListener = selectionListener;
    }

    protected abstract Collection<TYPE> getAllEntries();

    protected abstract WIDGET createListEntryWidget(int x, int y, int listIndex, boolean isOdd, TYPE entry);

    protected int getBrowserEntryHeightFor(TYPE entry) {
        return this.browserEntryHeight;
    }

    protected List<String> getEntryStringsForFilter(TYPE entry) {
        return Collections.emptyList();
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void setSize(int width, int height) {
        this.totalWidth = width;
        this.totalHeight = height;
    }

    public GuiScrollBar getScrollbar() {
        return this.scrollBar;
    }

    public void initGui() {
        this.refreshEntries();
    }

    /** The row widgets now shown, laid out again first if the scroll position changed. */
    public List<WIDGET> getListWidgets() {
        if (this.scrollBar.getValue() != this.laidOutFrom) {
            this.refreshEntries();
        }
        return this.listWidgets;
    }

    private List<TYPE> getSortedEntries() {
        // Every entry is kept, unlike MaLiLib's list, which leaves out entries whose filter
        // strings don't match the search bar's text.
        List<TYPE> entries = new ArrayList<>(this.getAllEntries());
        if (this.shouldSortList) {
            entries.sort(Comparator.comparing(
                    (TYPE e) -> this.getEntryStringsForFilter(e).stream().findFirst().orElse(""), String.CASE_INSENSITIVE_ORDER));
        }
        return entries;
    }

    protected void refreshEntries() {
        List<TYPE> entries = this.getSortedEntries();
        this.browserEntryWidth = this.totalWidth - this.browserPaddingX * 2 - SCROLLBAR_WIDTH;
        int usable = this.totalHeight - this.browserPaddingY * 2;
        int lastStart = entries.size();
        for (int used = 0; lastStart > 0; lastStart--) {
            used += this.getBrowserEntryHeightFor(entries.get(lastStart - 1));
            if (used > usable) {
                break;
            }
        }
        this.scrollBar.setMaxValue(Math.min(lastStart, Math.max(0, entries.size() - 1)));
        this.listWidgets.clear();
        int bottom = this.posY + this.browserPaddingY + usable;
        int y = this.posY + this.browserPaddingY;
        for (int i = this.scrollBar.getValue(); i < entries.size(); i++) {
            TYPE entry = entries.get(i);
            int height = this.getBrowserEntryHeightFor(entry);
            if (y + height > bottom && !this.listWidgets.isEmpty()) {
                break;
            }
            this.listWidgets.add(this.createListEntryWidget(this.posX + this.browserPaddingX, y, i, (i & 1) != 0, entry));
            y += height;
        }
        this.laidOutFrom = this.scrollBar.getValue();
    }

    private boolean isInside(int mouseX, int mouseY) {
        return mouseX >= this.posX && mouseX < this.posX + this.totalWidth
                && mouseY >= this.posY && mouseY < this.posY + this.totalHeight;
    }

    private int getScrollbarX() {
        return this.posX + this.totalWidth - SCROLLBAR_WIDTH;
    }

    public boolean onMouseScrolled(int mouseX, int mouseY, double amount) {
        if (amount == 0 || !this.isInside(mouseX, mouseY)) {
            return false;
        }
        int rows = (int) -Math.round(amount);
        this.scrollBar.offsetValue(rows != 0 ? rows : amount > 0 ? -1 : 1);
        this.getListWidgets();
        return true;
    }

    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        if (!this.isInside(mouseX, mouseY)) {
            return false;
        }
        if (mouseX >= this.getScrollbarX() && this.scrollBar.getMaxValue() > 0) {
            this.scrollBar.setDragging(true);
            this.scrollBar.setValueFromMouse(mouseY, this.posY, this.totalHeight);
            return true;
        }
        for (WIDGET widget : this.getListWidgets()) {
            if (mouseY >= widget.y && mouseY < widget.y + widget.height) {
                this.select(widget.getEntry());
                return true;
            }
        }
        return false;
    }

    public boolean onMouseDragged(int mouseY) {
        if (!this.scrollBar.isDragging()) {
            return false;
        }
        this.scrollBar.setValueFromMouse(mouseY, this.posY, this.totalHeight);
        return true;
    }

    public void onMouseReleased() {
        this.scrollBar.setDragging(false);
    }

    private void select(TYPE entry) {
        boolean wasSelected = this.selectedEntries.contains(entry);
        if (!this.allowMultiSelection) {
            this.selectedEntries.clear();
        }
        if (wasSelected) {
            this.selectedEntries.remove(entry);
        } else {
            this.selectedEntries.add(entry);
        }
        if (this.selectionListener != null) {
            this.selectionListener.onSelectionChange(wasSelected ? null : entry);
        }
    }

    public void drawContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (WIDGET widget : this.getListWidgets()) {
            boolean selected = this.selectedEntries.contains(widget.getEntry());
            if (selected) {
                graphics.fill(widget.x, widget.y, widget.x + widget.width, widget.y + widget.height, 0x40FFFFFF);
            }
            widget.render(mouseX, mouseY, selected, graphics);
        }
        if (this.scrollBar.getMaxValue() > 0) {
            this.scrollBar.render(graphics, this.getScrollbarX(), this.posY, SCROLLBAR_WIDTH, this.totalHeight);
        }
    }
}
