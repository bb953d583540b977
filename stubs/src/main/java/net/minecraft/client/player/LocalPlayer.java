// Stand-in for Minecraft's LocalPlayer: this client's player in a world, with the permission level the server gave it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    /**
     * The level is fixed when this stub is built. Minecraft updates it when the server sends a new
     * one.
     */
    private final int permissionLevel;

    public LocalPlayer(GameProfile gameProfile, int permissionLevel) {
        super(gameProfile);
        this.permissionLevel = permissionLevel;
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }
}
