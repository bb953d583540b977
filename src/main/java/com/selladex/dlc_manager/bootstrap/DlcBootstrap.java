/*
 * Performs mod startup: core setup applies a pending self-update, then loads server or client path
 * settings and the main config, while the client hook is invoked reflectively and skipped on
 * dedicated servers.
 */
package com.selladex.dlc_manager.bootstrap;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.core.DlcConfig;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

public final class DlcBootstrap {

    private DlcBootstrap() {
    }

    public static void initializeCore() {
        // Called first, ahead of every config load.
        DlcSelfUpdateService.applyPendingUpdate();
        if (CrossPlatformRuntime.isDedicatedServer()) {
            DlcPathConfig.loadServer();
        } else {
            DlcPathConfig.loadClient();
        }
        DlcConfig.load();
    }

    public static <T> void initializeClientEntrypoint(Class<T> modBusClass, T modBus) {
        if (CrossPlatformRuntime.isDedicatedServer()) {
            return;
        }
        // The client entrypoint is resolved by name so it is never linked directly; any failure is ignored.
        try {
            Class<?> client = Class.forName("com.selladex.dlc_manager.DlcManagerClient");
            // The null receiver makes this a static call, and init must declare exactly
            // modBusClass as its parameter, since getMethod matches declared types.
            client.getMethod("init", modBusClass).invoke(null, modBus);
        } catch (Throwable ignored) {
        }
    }
}
