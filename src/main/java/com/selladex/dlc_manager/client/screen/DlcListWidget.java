/*
 * Adapts a fixed list of DlcListRow objects to a malilib WidgetListBase and creates one
 * DlcListEntry widget per row. Rows keep their given order because sorting and multi-selection are
 * turned off.
 */
package com.selladex.dlc_manager.client.screen;

import fi.dy.masa.malilib.gui.widgets.WidgetListBase;

import java.util.Collection;
import java.util.List;

public class DlcListWidget extends WidgetListBase<DlcListRow, DlcListEntry> {
    private final List<DlcListRow> rows;

    public DlcListWidget(int x, int y, int width, int height, List<DlcListRow> rows) {
        super(x, y, width, height, null);
        // The list is held by reference, so getAllEntries returns whatever the caller's list
        // contains at that moment.
        this.rows = rows;
        this.browserEntryHeight = 22;
        this.allowMultiSelection = false;
        this.shouldSortList = false;
        this.browserPaddingX = 4;
        this.browserPaddingY = 0;
    }

    @Override
    protected Collection<DlcListRow> getAllEntries() {
        return this.rows;
    }

    @Override
    protected DlcListEntry createListEntryWidget(int x, int y, int listIndex, boolean isOdd, DlcListRow entry) {
        return new DlcListEntry(x, y, this.browserEntryWidth, this.getBrowserEntryHeightFor(entry), isOdd, entry, listIndex);
    }

    @Override
    protected int getBrowserEntryHeightFor(DlcListRow entry) {
        // The three header kinds get 18 pixels; item and redirect item rows fall through to 22.
        if (entry.getType() == DlcListRow.RowType.GROUP_HEADER) {
            return 18;
        }
        if (entry.getType() == DlcListRow.RowType.REDIRECT_HEADER) {
            return 18;
        }
        if (entry.getType() == DlcListRow.RowType.PATH_HEADER) {
            return 18;
        }
        return 22;
    }

    @Override
    protected List<String> getEntryStringsForFilter(DlcListRow entry) {
        // Filter text is the item's name for item rows, otherwise the label; rows with neither
        // give an empty list.
        if (entry.getType() == DlcListRow.RowType.ITEM && entry.getItem() != null) {
            return List.of(entry.getItem().getName());
        }
        if (entry.getLabel() != null) {
            return List.of(entry.getLabel());
        }
        return List.of();
    }
}
