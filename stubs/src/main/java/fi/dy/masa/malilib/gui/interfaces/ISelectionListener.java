// Stand-in for MaLiLib's ISelectionListener: told when a list row is selected (null when the selection is cleared).
package fi.dy.masa.malilib.gui.interfaces;

public interface ISelectionListener<T> {
    void onSelectionChange(T entry);
}
