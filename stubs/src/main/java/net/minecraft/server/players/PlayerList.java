// Stand-in for Minecraft's PlayerList: the players online, the operators and the banned names.
package net.minecraft.server.players;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final int maxPlayers;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Operators and bans are bare ids kept in memory. Minecraft's op entries also hold a
     * permission level, its ban entries a reason and expiry, and both lists are saved to JSON
     * files.
     */
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Set<UUID> banned = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    /**
     * Returns an immutable copy, where Minecraft hands out its live list.
     */
    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.getGameProfile().getId().equals(id)).findFirst().orElse(null);
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    /** Bans a name; false if it already was (the stand-in's own helper for the ban command). */
    public boolean ban(GameProfile profile) {
        return banned.add(profile.getId());
    }

    /** A player logs in: refused if banned, else added and PlayerLoggedInEvent is posted (the stand-in's join step). */
    public ServerPlayer placeNewPlayer(GameProfile profile) {
        if (banned.contains(profile.getId())) {
            System.out.println(profile.getName() + " lost connection: You are banned from this server.");
            return null;
        }
        ServerPlayer player = new ServerPlayer(server, profile);
        players.add(player);
        System.out.println(profile.getName() + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void remove(ServerPlayer player, String reason) {
        if (players.remove(player)) {
            System.out.println(player.getGameProfile().getName() + " left the game" + (reason == null ? "" : " (" + reason + ")"));
        }
    }
}
