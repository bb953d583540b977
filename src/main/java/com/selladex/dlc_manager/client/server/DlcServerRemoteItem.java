/*
 * Tracks one item's byte progress and outcome; displayNames starts as an immutable empty map, so
 * putting into it throws until the field is replaced.
 */
package com.selladex.dlc_manager.client.server;

import java.util.Collections;
import java.util.Map;

public class DlcServerRemoteItem {
    public String key;
    public String name;
    public Map<String, String> displayNames = Collections.emptyMap();
    public long totalBytes;
    public long downloadedBytes;
    public boolean done;
    public boolean success;
    public String error;
}
