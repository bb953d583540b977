/*
 * Immutable pair linking an identifier string to a DlcRequiredEntry; the constructor sets both
 * fields once and the getters only read them.
 */
package com.selladex.dlc_manager.client.required;

/**
 * required 依赖项
 */
public class DlcRequiredDependency {
    private final String identifier;
    private final DlcRequiredEntry entry;

    public DlcRequiredDependency(String identifier, DlcRequiredEntry entry) {
        this.identifier = identifier;
        this.entry = entry;
    }

    public String getIdentifier() {
        return identifier;
    }

    public DlcRequiredEntry getEntry() {
        return entry;
    }
}
