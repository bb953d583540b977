/*
 * Hooks into server lifecycle events on the NeoForge bus; register must be called once for any of
 * these handlers to run. Before a server starts, a dedicated server first downloads and applies
 * required updates. Every server, integrated ones included, then mirrors the DLC data packs into
 * the world's datapacks folder. Once a dedicated server has started, its status is recorded and
 * the DLC server service starts. The service is stopped when any server stops, and each joining
 * player is passed to the update notifier.
 */
package com.selladex.dlc_manager.world;

import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcItem;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcScanner;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.server.DlcServerDownloadService;
import com.selladex.dlc_manager.server.DlcServerService;
import com.selladex.dlc_manager.server.DlcServerUpdateNotifier;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

public final class DlcWorldSync {
    private static final Logger LOGGER = LogUtils.getLogger();

    private DlcWorldSync() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DlcWorldSync::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(DlcWorldSync::onServerStarted);
        NeoForge.EVENT_BUS.addListener(DlcWorldSync::onServerStopping);
        NeoForge.EVENT_BUS.addListener(DlcWorldSync::onPlayerLoggedIn);
    }

    private static void onServerAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        if (server.isDedicatedServer()) {
            // Comes before syncDatapacks, so any changes it makes to the staging packs are copied
            // during this same start.
            DlcServerDownloadService.downloadAndApplyRequired(DlcPathConfig.getDlcRoot());
        }
        syncDatapacks(server.getWorldPath(LevelResource.DATAPACK_DIR));
    }

    private static void onServerStarted(ServerStartedEvent event) {
        if (!event.getServer().isDedicatedServer()) {
            return;
        }
        DlcServerService.updateServerStatus(event.getServer());
        DlcServerService.start();
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        DlcServerService.stop();
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DlcServerUpdateNotifier.onPlayerJoin(player);
        }
    }

    /**
     * Copies the enabled DLC data packs from the staging folder into the world's datapacks folder
     * and removes the disabled ones from it, so that the world picks them up when it is (re)opened.
     */
    private static void syncDatapacks(Path worldDatapacks) {
        Path staging = DlcPathConfig.getDatapackRoot().toAbsolutePath().normalize();
        Path target = worldDatapacks.toAbsolutePath().normalize();
        // When the world's folder is the staging folder itself, the loop below would delete each
        // pack before copying it onto itself, so nothing is done.
        if (staging.equals(target)) {
            return;
        }
        List<DlcItem> packs = new DlcScanner().scan().getOrDefault(DlcType.DATA_PACK, List.of());
        for (DlcItem pack : packs) {
            String name = pack.getSourcePath().getFileName().toString();
            Path worldPack = target.resolve(name);
            try {
                // Deleting first drops files the staging copy no longer has and removes disabled
                // packs, which are then not copied back.
                DlcUpdateService.deleteRecursive(worldPack);
                if (pack.isEnabled()) {
                    copyTree(staging.resolve(name), worldPack);
                    LOGGER.info("[dlc-manager] data pack {} copied into {}", name, target);
                }
            } catch (IOException e) {
                // A failure is logged for this pack only, and the loop goes on with the next one.
                LOGGER.warn("[dlc-manager] data pack sync failed for {}", name, e);
            }
        }
    }

    private static void copyTree(Path source, Path target) throws IOException {
        // The parent is created here because the walk's first entry is source itself, which maps
        // to target. For a zipped pack that one copy is the whole job; for a folder it creates
        // target.
        Files.createDirectories(target.getParent());
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                Path to = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
