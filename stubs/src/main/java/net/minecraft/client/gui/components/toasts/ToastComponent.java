// Stand-in for Minecraft's toast manager: keeps a log of the toasts shown, which the console's show prints.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<String> shown = new ArrayList<>();

    public synchronized void addToast(SystemToast toast) {
        shown.add(toast.describe());
    }

    /** Toasts shown since the last call (the stand-in console's own helper). */
    public synchronized List<String> takeShown() {
        List<String> result = new ArrayList<>(shown);
        shown.clear();
        return result;
    }
}
