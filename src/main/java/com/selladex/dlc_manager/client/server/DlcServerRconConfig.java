/*
 * Holds a host, port and password as public fields with no logic.
 */
package com.selladex.dlc_manager.client.server;

public class DlcServerRconConfig {
    public String host;
    public int port;
    public String password;
}
