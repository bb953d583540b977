// Stand-in for Minecraft's SystemToast: a title and an optional message shown in a corner toast.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    private final Component title;
    private final Component message;

    public SystemToast(SystemToastId id, Component title, Component message) {
        this.title = title;
        this.message = message;
    }

    public static void add(ToastComponent toasts, SystemToastId id, Component title, Component message) {
        toasts.addToast(new SystemToast(id, title, message));
    }

    /** A toast of the same id still on screen would be updated in the game; either way the new text is shown. */
    public static void addOrUpdate(ToastComponent toasts, SystemToastId id, Component title, Component message) {
        add(toasts, id, title, message);
    }

    String describe() {
        return title.getString() + (message == null ? "" : " | " + message.getString());
    }

    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
    }
}
