/*
 * Tracks one item's byte progress, completion and error text as public fields.
 */
package com.selladex.dlc_manager.client.server;

public class DlcServerRequiredProgressItem {
    public String id;
    public String name;
    public long totalBytes;
    public long downloadedBytes;
    public boolean done;
    public boolean success;
    public String error;
}
