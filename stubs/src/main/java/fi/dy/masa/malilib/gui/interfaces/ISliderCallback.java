// Stand-in for MaLiLib's ISliderCallback: what a slider reads and sets, as a position from 0 to 1.
package fi.dy.masa.malilib.gui.interfaces;

public interface ISliderCallback {
    double getValueRelative();

    void setValueRelative(double relativeValue);

    String getFormattedDisplayValue();
}
