// Stand-in for Minecraft's KeyboardHandler: the clipboard the screens copy to and paste from (set from the console with `clipboard TEXT`).
package net.minecraft.client;

public class KeyboardHandler {
    private volatile String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }
}
