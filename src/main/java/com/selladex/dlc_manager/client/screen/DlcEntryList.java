/*
 * Provides a scrollable, selectable list whose rows are group headers, indented path headers or
 * DLC item rows with a checkbox. setEntries replaces every row and rebuilds a parallel list of the
 * DlcItems behind the item rows, so callers can read back the items whose enabled flags the
 * checkboxes write.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;

public class DlcEntryList extends ObjectSelectionList<DlcEntryList.Entry> {
    /**
     * Holds only the items from DlcItemEntry rows, in row order; setEntries rebuilds it.
     */
    private final List<DlcItem> items = new ArrayList<>();

    public DlcEntryList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
        super(minecraft, width, height, top, itemHeight);
    }

    public void setEntries(List<Entry> entries) {
        this.clearEntries();
        this.items.clear();
        for (Entry entry : entries) {
            this.addEntry(entry);
            if (entry instanceof DlcItemEntry itemEntry) {
                items.add(itemEntry.getItem());
            }
        }
    }

    public List<DlcItem> getItems() {
        // Returns the internal list itself, so its contents change on the next setEntries.
        return items;
    }

    @Override
    protected int getScrollbarPosition() {
        // Places the scrollbar 6 pixels in from the list's right edge.
        return this.width - 6;
    }

    public abstract static class Entry extends ObjectSelectionList.Entry<Entry> {
        @Override
        public Component getNarration() {
            // Every row kind gives an empty narration.
            return Component.empty();
        }
    }

    public static class GroupHeaderEntry extends Entry {
        private final Component label;

        public GroupHeaderEntry(Component label) {
            this.label = label;
        }

        @Override
        public void render(GuiGraphics guiGraphics, int index, int y, int x, int width, int height,
                            int mouseX, int mouseY, boolean hovered, float partialTick) {
            int color = 0xFFD0D0D0;
            guiGraphics.drawString(Minecraft.getInstance().font, label, x + 4, y + 6, color, false);
        }
    }

    public static class PathHeaderEntry extends Entry {
        private final Component label;

        public PathHeaderEntry(Component label) {
            this.label = label;
        }

        @Override
        public void render(GuiGraphics guiGraphics, int index, int y, int x, int width, int height,
                            int mouseX, int mouseY, boolean hovered, float partialTick) {
            int color = 0xFF9AA7B1;
            // Text is drawn at x+14, 10 pixels right of group header text at x+4.
            guiGraphics.drawString(Minecraft.getInstance().font, label, x + 14, y + 6, color, false);
        }
    }

    public static class DlcItemEntry extends Entry {
        private final DlcItem item;
        private final Checkbox checkbox;

        public DlcItemEntry(DlcItem item) {
            this.item = item;
            // The checkbox starts from the item's enabled flag; its position is a placeholder
            // until render moves it.
            this.checkbox = Checkbox.builder(Component.empty(), Minecraft.getInstance().font)
                    .pos(0, 0)
                    .selected(item.isEnabled())
                    .build();
        }

        public DlcItem getItem() {
            return item;
        }

        @Override
        public void render(GuiGraphics guiGraphics, int index, int y, int x, int width, int height,
                           int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Moved on every frame because the row's current x and y are only known at render time
            // and change while scrolling.
            checkbox.setX(x + 6);
            checkbox.setY(y + 3);
            checkbox.render(guiGraphics, mouseX, mouseY, partialTick);

            int color = 0xFFE0E0E0;
            guiGraphics.drawString(Minecraft.getInstance().font, DlcTextFormatter.parse(item.getName()), x + 30, y + 7, color, false);

            // The type label appears 110 pixels from the row's right edge, and only while the row
            // is hovered.
            if (hovered) {
                int infoColor = 0xFF7AA2FF;
                guiGraphics.drawString(Minecraft.getInstance().font, Component.translatable(item.getType().getDisplayKey()), x + width - 110, y + 7, infoColor, false);
            }

            // Copies the checkbox state into the item on every frame, so the item follows the
            // checkbox even if the checkbox changes without passing through mouseClicked here.
            item.setEnabled(checkbox.selected());
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Clicks go to the checkbox first; when it handles one, the new state is written to
            // the item at once and the row consumes the click.
            if (checkbox.mouseClicked(mouseX, mouseY, button)) {
                item.setEnabled(checkbox.selected());
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
    }
}
