/*
 * Holds version strings, two link strings, a DlcUpdateMeta history list and DlcServerUpdateInfo
 * entries; both lists start null.
 */
package com.selladex.dlc_manager.client.server;

import com.selladex.dlc_manager.client.update.DlcUpdateMeta;

import java.util.List;

public class DlcServerUpdateState {
    public String baseVersion;
    public String dlcVersion;
    public String rollbackFrom;
    public String modpackUrl;
    public String updateGithubRepo;
    public List<DlcUpdateMeta> history;
    public List<DlcServerUpdateInfo> updates;
}
