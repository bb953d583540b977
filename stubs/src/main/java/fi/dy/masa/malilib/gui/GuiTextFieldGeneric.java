// Stand-in for MaLiLib's GuiTextFieldGeneric: the game's edit box, placed by MaLiLib's (x, y, width, height, font).
package fi.dy.masa.malilib.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class GuiTextFieldGeneric extends EditBox {
    public GuiTextFieldGeneric(int x, int y, int width, int height, Font font) {
        super(font, x, y, width, height, Component.empty());
    }
}
