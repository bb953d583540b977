package com.selladex.dlc_manager.client.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Last server info fetched per server key ("host:port"), kept for this game session.
 */
public final class DlcServerCache {
    private static final Map<String, DlcServerInfo> INFOS = new ConcurrentHashMap<>();

    private DlcServerCache() {
    }

    public static void put(String key, DlcServerInfo info) {
        if (key != null && info != null) {
            INFOS.put(key, info);
        }
    }
}
