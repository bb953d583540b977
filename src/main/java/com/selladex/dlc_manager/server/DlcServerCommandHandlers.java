/*
 * Implements the dlcmanager server subcommands. Every handler first requires a dedicated server
 * and the server-support config flag, and sends a failure message and returns 0 if either check
 * fails. The update, update-manager and self-update handlers schedule their work with
 * CompletableFuture.runAsync on the common pool and return 1 at once. Their results are then
 * posted back to the server thread through execute before any reply is sent. Return values follow
 * the Brigadier convention: 1 for success, 0 for failure.
 */
package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public final class DlcServerCommandHandlers {
    private DlcServerCommandHandlers() {
    }

    public static int handleServerManager(CommandSourceStack source) {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"));
            return 0;
        }
        if (!isServerSupportEnabled(source)) {
            return 0;
        }
        // Only sends a hint message and performs no other work.
        sendSuccess(source, Component.translatable("dlc_manager.server.command_open_hint"));
        return 1;
    }

    public static int handleServerUpdate(CommandSourceStack source) {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"));
            return 0;
        }
        if (!isServerSupportEnabled(source)) {
            return 0;
        }
        // The applying message goes out before the check runs, so it appears even when no updates
        // are later found.
        sendSuccess(source, Component.translatable("dlc_manager.update.applying"));
        CompletableFuture.runAsync(() -> {
            DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates();
            // A null check result is treated the same as having no updates.
            boolean hasUpdate = check != null && check.hasUpdates();
            if (!hasUpdate) {
                execute(source, () -> sendSuccess(source, Component.translatable("dlc_manager.update.no_updates")));
                return;
            }
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(check.getUpdates(), false);
            // Outcomes are tested in this order: success gives two messages, missing gives the
            // missing-title failure, and anything else gives the generic failure.
            if (result.isSuccess()) {
                execute(source, () -> {
                    sendSuccess(source, Component.translatable("dlc_manager.update.success"));
                    sendSuccess(source, Component.translatable("dlc_manager.update.restart"));
                });
                return;
            }
            if (result.isMissing()) {
                execute(source, () -> sendFailure(source, Component.translatable("dlc_manager.update.missing_title")));
                return;
            }
            execute(source, () -> sendFailure(source, Component.translatable("dlc_manager.update.failed")));
        });
        // The return value of 1 only means the work was scheduled; the real outcome arrives later
        // as a message.
        return 1;
    }

    public static int handleServerUpdateManager(CommandSourceStack source) {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"));
            return 0;
        }
        if (!isServerSupportEnabled(source)) {
            return 0;
        }
        // When the update manager is off, the no-updates text is sent as a failure and the command
        // returns 0.
        if (!DlcPathConfig.isUpdateManagerOn()) {
            sendFailure(source, Component.translatable("dlc_manager.update.no_updates"));
            return 0;
        }
        CompletableFuture.runAsync(() -> {
            DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates();
            if (check != null && check.hasUpdates()) {
                // A null list counts as zero. For example, three pending updates send the
                // update-list message with the argument 3.
                int count = check.getUpdates() == null ? 0 : check.getUpdates().size();
                execute(source, () -> sendSuccess(source, Component.translatable("dlc_manager.server.command_update_list", count)));
                return;
            }
            execute(source, () -> sendSuccess(source, Component.translatable("dlc_manager.update.no_updates")));
        });
        return 1;
    }

    public static int handleServerSelfUpdate(CommandSourceStack source) {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"));
            return 0;
        }
        if (!isServerSupportEnabled(source)) {
            return 0;
        }
        sendSuccess(source, Component.translatable("dlc_manager.self_update.checking"));
        CompletableFuture.runAsync(() -> {
            DlcSelfUpdateService.SelfUpdateResult result = DlcSelfUpdateService.checkForUpdate();
            // A null result or hasUpdate false leads to the none message. Otherwise the outcome
            // depends on the download's success flag.
            if (result != null && result.hasUpdate) {
                DlcSelfUpdateService.DownloadResult download = DlcSelfUpdateService.downloadUpdate(result);
                if (download.success) {
                    execute(source, () -> sendSuccess(source, Component.translatable("dlc_manager.self_update.restart")));
                } else {
                    execute(source, () -> sendFailure(source, Component.translatable("dlc_manager.self_update.failed")));
                }
                return;
            }
            execute(source, () -> sendSuccess(source, Component.translatable("dlc_manager.self_update.none")));
        });
        return 1;
    }

    public static int handleServerPush(CommandSourceStack source) {
        if (!isDedicatedServer(source)) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_dedicated_only"));
            return 0;
        }
        if (!isServerSupportEnabled(source)) {
            return 0;
        }
        sendFailure(source, Component.translatable("dlc_manager.server.command_push_unavailable"));
        return 0;
    }

    /**
     * Returns false for a null source and for a non-dedicated server, such as an integrated
     * singleplayer host.
     */
    private static boolean isDedicatedServer(CommandSourceStack source) {
        if (source == null) {
            return false;
        }
        MinecraftServer server = source.getServer();
        return server != null && server.isDedicatedServer();
    }

    private static boolean isServerSupportEnabled(CommandSourceStack source) {
        if (!DlcPathConfig.isServerSupportOnServer()) {
            sendFailure(source, Component.translatable("dlc_manager.server.command_disabled"));
            return false;
        }
        return true;
    }

    /**
     * Posts the runnable to the server thread so replies are not sent from the async thread.
     * Without a server, the runnable runs on the calling thread.
     */
    private static void execute(CommandSourceStack source, Runnable runnable) {
        MinecraftServer server = source.getServer();
        if (server != null) {
            server.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Passing false keeps the message from being broadcast to other operators.
     */
    private static void sendSuccess(CommandSourceStack source, Component message) {
        source.sendSuccess(() -> message, false);
    }

    private static void sendFailure(CommandSourceStack source, Component message) {
        source.sendFailure(message);
    }
}
