/*
 * Lists the categories the scanner groups items into, each carrying the key used for its group's
 * display name.
 */
package com.selladex.dlc_manager.core;

public enum DlcType {
    MOD("dlc_manager.group.mods"),
    RESOURCE_PACK("dlc_manager.group.resource_packs"),
    DATA_PACK("dlc_manager.group.data_packs"),
    TACZ_PACK("dlc_manager.group.tacz_packs"),
    UNKNOWN("dlc_manager.group.other");

    private final String displayKey;

    DlcType(String displayKey) {
        this.displayKey = displayKey;
    }

    public String getDisplayKey() {
        return displayKey;
    }
}
