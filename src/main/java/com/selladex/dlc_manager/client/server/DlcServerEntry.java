/*
 * Mutable record for one saved server; host and port form its identity key, and a non-blank name
 * replaces that pair only when displayed.
 */
package com.selladex.dlc_manager.client.server;

public class DlcServerEntry {
    public String name;
    public String host;
    public int port;
    public String password;
    public boolean useTcp = true;
    public int rconPort = 25575;
    public String rconPassword = "";

    /**
     * Falls back to the same text as getKey when name is null or blank, so a null host with port
     * 25565 shows ":25565".
     */
    public String getDisplayName() {
        if (name != null && !name.isBlank()) {
            return name;
        }
        String hostValue = host == null ? "" : host;
        return hostValue + ":" + port;
    }

    public String getKey() {
        String hostValue = host == null ? "" : host;
        return hostValue + ":" + port;
    }
}
