// Stand-in for MaLiLib's ButtonGeneric: a plain text button (the project passes no hover lines).
package fi.dy.masa.malilib.gui.button;

public class ButtonGeneric extends ButtonBase {
    public ButtonGeneric(int x, int y, int width, int height, String text, String... hoverStrings) {
        super(x, y, width, height, text);
    }
}
