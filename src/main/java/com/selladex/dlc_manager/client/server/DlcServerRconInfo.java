/*
 * Holds an enabled flag, a port and a password-set flag, with no logic.
 */
package com.selladex.dlc_manager.client.server;

public class DlcServerRconInfo {
    public boolean enabled;
    public int port;
    public boolean passwordSet;
}
