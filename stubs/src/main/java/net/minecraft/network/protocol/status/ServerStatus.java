// Stand-in for Minecraft's ServerStatus: what the server list shows, here its description (MOTD). The mod sets the
// description by reflection (DlcServerService.updateServerStatus), so the stand-in has a setter.
package net.minecraft.network.protocol.status;

import net.minecraft.network.chat.Component;

public class ServerStatus {
    private volatile Component description;

    public ServerStatus(Component description) {
        this.description = description;
    }

    public Component description() {
        return description;
    }

    public void setDescription(Component description) {
        this.description = description;
    }
}
