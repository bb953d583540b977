/*
 * Holds one file-system listing row as public fields, with no logic.
 */
package com.selladex.dlc_manager.client.server;

public class DlcServerFileEntry {
    public String name;
    public boolean dir;
    public long size;
    public long modified;
}
