/*
 * Holds one item's description as public fields with no logic; the maps and lists start null and
 * are never initialized here.
 */
package com.selladex.dlc_manager.client.server;

import java.util.List;
import java.util.Map;

public class DlcServerItem {
    public String id;
    public String name;
    public String identifier;
    public String type;
    public boolean enabled;
    public String path;
    public Map<String, String> displayNames;
    public Map<String, String> tips;
    public List<String> dependencies;
    public List<String> conflicts;
    public boolean allowEnableByAll;
    public boolean alarm;
}
