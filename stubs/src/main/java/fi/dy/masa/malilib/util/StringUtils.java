// Stand-in for MaLiLib's StringUtils: translation through the game's language and text width in the game's font.
package fi.dy.masa.malilib.util;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class StringUtils {
    private StringUtils() {
    }

    public static String translate(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    public static int getStringWidth(String text) {
        return Minecraft.getInstance().font.width(text);
    }
}
