/*
 * Registers the /dlcmanager command tree through Architectury's command registration event, so
 * register must be called before that event fires. The server node requires permission level 2. On
 * its own it runs the manager handler, and its update, updatemanager, selfupdate and push children
 * each map to their matching handler.
 */
package com.selladex.dlc_manager.server;

import dev.architectury.event.events.common.CommandRegistrationEvent;

import net.minecraft.commands.Commands;

public final class DlcServerCommands {
    private DlcServerCommands() {
    }

    public static void register() {
        // The registryAccess and environment parameters are not used.
        CommandRegistrationEvent.EVENT.register((dispatcher, registryAccess, environment) -> {
            // The root literal has no executes of its own, and the permission check on the server
            // node also guards every child below it.
            dispatcher.register(Commands.literal("dlcmanager")
                    .then(Commands.literal("server")
                            .requires(source -> source.hasPermission(2))
                            .executes(ctx -> DlcServerCommandHandlers.handleServerManager(ctx.getSource()))
                            .then(Commands.literal("update")
                                    .executes(ctx -> DlcServerCommandHandlers.handleServerUpdate(ctx.getSource())))
                            .then(Commands.literal("updatemanager")
                                    .executes(ctx -> DlcServerCommandHandlers.handleServerUpdateManager(ctx.getSource())))
                            .then(Commands.literal("selfupdate")
                                    .executes(ctx -> DlcServerCommandHandlers.handleServerSelfUpdate(ctx.getSource())))
                            .then(Commands.literal("push")
                                    .executes(ctx -> DlcServerCommandHandlers.handleServerPush(ctx.getSource())))
                    )
            );
        });
    }
}
