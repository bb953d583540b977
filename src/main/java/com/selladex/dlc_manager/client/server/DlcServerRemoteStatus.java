/*
 * Aggregate progress record with counts, byte totals and error text; items starts as an empty
 * mutable list so callers can add to it without a null check.
 */
package com.selladex.dlc_manager.client.server;

import java.util.ArrayList;
import java.util.List;

public class DlcServerRemoteStatus {
    public boolean running;
    public boolean finished;
    public boolean success;
    public int totalCount;
    public int completedCount;
    public long totalBytes;
    public long downloadedBytes;
    public List<DlcServerRemoteItem> items = new ArrayList<>();
    public String error;
}
