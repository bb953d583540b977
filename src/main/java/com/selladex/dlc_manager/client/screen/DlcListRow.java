/*
 * Describes one row of a flat DLC list: a group header for a DlcType, a path header carrying a
 * label, its items and a root flag, a single item, a redirect header with a label, or a redirect
 * entry. Rows are built only through the static factories, and each factory fills just the fields
 * its kind uses, leaving the rest null or false.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRedirectEntry;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcType;

import java.util.List;

public class DlcListRow {
    public enum RowType {
        GROUP_HEADER,
        PATH_HEADER,
        ITEM,
        REDIRECT_HEADER,
        REDIRECT_ITEM
    }

    private final RowType type;
    private final String label;
    private final DlcType groupType;
    private final DlcItem item;
    private final List<DlcItem> items;
    private final DlcRedirectEntry redirectEntry;
    /**
     * True only for path headers created with rootPath set.
     */
    private final boolean rootPath;

    private DlcListRow(RowType type, String label, DlcType groupType, DlcItem item, List<DlcItem> items, DlcRedirectEntry redirectEntry, boolean rootPath) {
        this.type = type;
        this.label = label;
        this.groupType = groupType;
        this.item = item;
        this.items = items;
        this.redirectEntry = redirectEntry;
        this.rootPath = rootPath;
    }

    public static DlcListRow groupHeader(DlcType type) {
        return new DlcListRow(RowType.GROUP_HEADER, null, type, null, null, null, false);
    }

    public static DlcListRow pathHeader(String label, List<DlcItem> items, boolean rootPath) {
        return new DlcListRow(RowType.PATH_HEADER, label, null, null, items, null, rootPath);
    }

    public static DlcListRow item(DlcItem item) {
        return new DlcListRow(RowType.ITEM, null, null, item, null, null, false);
    }

    public static DlcListRow redirectHeader(String label) {
        return new DlcListRow(RowType.REDIRECT_HEADER, label, null, null, null, null, false);
    }

    public static DlcListRow redirectItem(DlcRedirectEntry entry) {
        return new DlcListRow(RowType.REDIRECT_ITEM, null, null, null, null, entry, false);
    }

    public RowType getType() {
        return type;
    }

    public String getLabel() {
        // Set only by pathHeader and redirectHeader; null for every other kind.
        return label;
    }

    public DlcType getGroupType() {
        return groupType;
    }

    public DlcItem getItem() {
        return item;
    }

    public List<DlcItem> getItems() {
        // Set only for path headers and is the same list that was passed in; null otherwise.
        return items;
    }

    public DlcRedirectEntry getRedirectEntry() {
        return redirectEntry;
    }

    public boolean isRootPath() {
        return rootPath;
    }
}
