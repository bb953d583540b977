// Stand-in for MaLiLib's SliderCallbackInteger: a slider over an integer option's range; the reset button follows.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

public class SliderCallbackInteger implements ISliderCallback {
    private final IConfigInteger config;
    private final ButtonBase resetButton;

    public SliderCallbackInteger(IConfigInteger config, ButtonBase resetButton) {
        this.config = config;
        this.resetButton = resetButton;
    }

    @Override
    public double getValueRelative() {
        double range = (double) this.config.getMaxIntegerValue() - this.config.getMinIntegerValue();
        return range <= 0 ? 0 : (this.config.getIntegerValue() - (double) this.config.getMinIntegerValue()) / range;
    }

    @Override
    public void setValueRelative(double relativeValue) {
        double range = (double) this.config.getMaxIntegerValue() - this.config.getMinIntegerValue();
        this.config.setIntegerValue((int) Math.round(this.config.getMinIntegerValue() + relativeValue * range));
        this.resetButton.setEnabled(this.config.isModified());
    }

    @Override
    public String getFormattedDisplayValue() {
        return String.valueOf(this.config.getIntegerValue());
    }
}
