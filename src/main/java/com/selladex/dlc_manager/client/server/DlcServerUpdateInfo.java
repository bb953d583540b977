/*
 * Holds one update's old and new version strings, a changelog map and a hidden flag.
 */
package com.selladex.dlc_manager.client.server;

import java.util.Map;

public class DlcServerUpdateInfo {
    public String name;
    public String baseOld;
    public String baseNew;
    public String dlcOld;
    public String dlcNew;
    public Map<String, String> changelog;
    public boolean hidden;
}
