// Stand-in for MaLiLib's SliderCallbackDouble: a slider over a decimal option's range; the reset button follows.
package fi.dy.masa.malilib.config.gui;

import java.util.Locale;

import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

public class SliderCallbackDouble implements ISliderCallback {
    private final IConfigDouble config;
    private final ButtonBase resetButton;

    public SliderCallbackDouble(IConfigDouble config, ButtonBase resetButton) {
        this.config = config;
        this.resetButton = resetButton;
    }

    @Override
    public double getValueRelative() {
        double range = this.config.getMaxDoubleValue() - this.config.getMinDoubleValue();
        return range <= 0 ? 0 : (this.config.getDoubleValue() - this.config.getMinDoubleValue()) / range;
    }

    @Override
    public void setValueRelative(double relativeValue) {
        double range = this.config.getMaxDoubleValue() - this.config.getMinDoubleValue();
        this.config.setDoubleValue(this.config.getMinDoubleValue() + relativeValue * range);
        this.resetButton.setEnabled(this.config.isModified());
    }

    @Override
    public String getFormattedDisplayValue() {
        return String.format(Locale.ROOT, "%.2f", this.config.getDoubleValue());
    }
}
