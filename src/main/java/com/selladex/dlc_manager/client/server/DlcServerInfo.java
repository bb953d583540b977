/*
 * Holds public fields only: version strings, two counts, a flag and a list of DlcServerItem
 * records.
 */
package com.selladex.dlc_manager.client.server;

import java.util.List;

public class DlcServerInfo {
    public String baseVersion;
    public String dlcVersion;
    public String modpackUrl;
    public String updateGithubRepo;
    public int remoteMissing;
    public int requiredMissing;
    public boolean hasRequired;
    public List<DlcServerItem> items;
}
