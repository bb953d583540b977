/*
 * Mod entry point whose constructor runs once when the loader builds the mod. It initialises
 * platform services first, then core bootstrap, then hands this mod's event bus to the client
 * entrypoint, and finally registers world syncing and server commands, in that order.
 */
package com.selladex.dlc_manager;

import com.selladex.dlc_manager.bootstrap.DlcBootstrap;
import com.selladex.dlc_manager.platform.NeoForgePlatformServices;
import com.selladex.dlc_manager.server.DlcServerCommands;
import com.selladex.dlc_manager.world.DlcWorldSync;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;

@Mod(DlcManager.MOD_ID)
public class DlcManager {
    public static final String MOD_ID = "dlc_manager";

    public DlcManager() {
        NeoForgePlatformServices.init();
        DlcBootstrap.initializeCore();
        // The active container while this constructor runs is this mod's own, so this is the mod
        // event bus, not the game-wide bus.
        IEventBus modBus = ModLoadingContext.get().getActiveContainer().getEventBus();
        DlcBootstrap.initializeClientEntrypoint(IEventBus.class, modBus);
        DlcWorldSync.register();
        DlcServerCommands.register();
    }

}
