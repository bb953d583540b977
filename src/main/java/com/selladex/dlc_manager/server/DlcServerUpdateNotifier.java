/*
 * Tells operators who join a dedicated server when a self-update is available, as long as server
 * support and the auto-check are both enabled. The first qualifying join starts one async check
 * and stores its result in lastResult. Later joins read that stored result instead of checking
 * again.
 */
package com.selladex.dlc_manager.server;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DlcServerUpdateNotifier {
    /**
     * This flag flips once and is never reset, so the check runs at most once for the life of the
     * process.
     */
    private static final AtomicBoolean CHECKED = new AtomicBoolean(false);
    private static volatile DlcSelfUpdateService.SelfUpdateResult lastResult = null;

    private DlcServerUpdateNotifier() {
    }

    public static void onPlayerJoin(ServerPlayer player) {
        if (!DlcPathConfig.isServerSupportOnServer()) {
            return;
        }
        if (player == null || !player.hasPermissions(2)) {
            return;
        }
        if (!DlcPathConfig.isSelfUpdateAutoCheckOn()) {
            return;
        }
        MinecraftServer server = player.getServer();
        if (server == null || !server.isDedicatedServer()) {
            return;
        }
        // A join that arrives while the first check is still running sees CHECKED true and a null
        // lastResult, so that player gets no message.
        if (CHECKED.get()) {
            sendIfUpdate(player);
            return;
        }
        // compareAndSet lets only one of several concurrent joiners start the check; the others
        // take the else branch.
        if (CHECKED.compareAndSet(false, true)) {
            CompletableFuture.runAsync(() -> {
                DlcSelfUpdateService.SelfUpdateResult result = DlcSelfUpdateService.checkForUpdate();
                lastResult = result;
                if (result != null && result.hasUpdate) {
                    // The message is sent on the server thread, and only to the player whose join
                    // triggered the check.
                    server.execute(() -> sendIfUpdate(player));
                }
            });
        } else {
            sendIfUpdate(player);
        }
    }

    private static void sendIfUpdate(ServerPlayer player) {
        DlcSelfUpdateService.SelfUpdateResult result = lastResult;
        if (result == null || !result.hasUpdate) {
            return;
        }
        // Null version strings are shown as empty text in the message.
        String current = result.currentVersion == null ? "" : result.currentVersion;
        String latest = result.latestVersion == null ? "" : result.latestVersion;
        player.sendSystemMessage(Component.translatable("dlc_manager.server.self_update_available", current, latest));
    }
}
