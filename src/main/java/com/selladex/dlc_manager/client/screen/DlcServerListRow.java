/*
 * An immutable model of one row in the server DLC list, which is a group header, a path header or
 * a single item. Each factory fills only the fields its kind uses and leaves the others null or
 * false, so callers must check getType before reading them.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerItem;
import com.selladex.dlc_manager.core.DlcType;

import java.util.List;

public class DlcServerListRow {
    private final RowType type;
    private final String label;
    private final DlcType groupType;
    private final DlcServerItem item;
    private final List<DlcServerItem> items;
    private final boolean rootPath;

    private DlcServerListRow(RowType type, String label, DlcType groupType, DlcServerItem item, List<DlcServerItem> items, boolean rootPath) {
        this.type = type;
        this.label = label;
        this.groupType = groupType;
        this.item = item;
        this.items = items;
        this.rootPath = rootPath;
    }

    public static DlcServerListRow groupHeader(DlcType type) {
        return new DlcServerListRow(RowType.GROUP_HEADER, null, type, null, null, false);
    }

    /**
     * The item list is kept by reference, not copied. A root path passes true, and entries then
     * give it no group button.
     */
    public static DlcServerListRow pathHeader(String label, List<DlcServerItem> items, boolean rootPath) {
        return new DlcServerListRow(RowType.PATH_HEADER, label, null, null, items, rootPath);
    }

    public static DlcServerListRow item(DlcServerItem item) {
        return new DlcServerListRow(RowType.ITEM, null, null, item, null, false);
    }

    public RowType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public DlcType getGroupType() {
        return groupType;
    }

    public DlcServerItem getItem() {
        return item;
    }

    public List<DlcServerItem> getItems() {
        return items;
    }

    public boolean isRootPath() {
        return rootPath;
    }

    public enum RowType {
        GROUP_HEADER,
        PATH_HEADER,
        ITEM
    }
}
