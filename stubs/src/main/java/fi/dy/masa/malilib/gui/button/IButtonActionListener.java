// Stand-in for MaLiLib's IButtonActionListener: what a MaLiLib button runs when it is clicked.
package fi.dy.masa.malilib.gui.button;

public interface IButtonActionListener {
    void actionPerformedWithButton(ButtonBase button, int mouseButton);
}
