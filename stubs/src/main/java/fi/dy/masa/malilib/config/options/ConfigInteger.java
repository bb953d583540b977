// Stand-in for MaLiLib's ConfigInteger: an integer option kept within [min, max]; text that is not a number is ignored.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.config.IConfigSlider;

public class ConfigInteger extends ConfigBase implements IConfigInteger, IConfigSlider {
    private final int defaultValue;
    private final int minValue;
    private final int maxValue;
    private int value;

    public ConfigInteger(String name, int defaultValue, int minValue, int maxValue, String comment) {
        super(name, comment, name);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = this.clamp(defaultValue);
        this.value = this.defaultValue;
    }

    private int clamp(int value) {
        return Math.max(this.minValue, Math.min(this.maxValue, value));
    }

    @Override
    public int getIntegerValue() {
        return this.value;
    }

    @Override
    public void setIntegerValue(int value) {
        this.value = this.clamp(value);
    }

    @Override
    public int getMinIntegerValue() {
        return this.minValue;
    }

    @Override
    public int getMaxIntegerValue() {
        return this.maxValue;
    }

    /** Options made with this constructor are edited in a text field. */
    @Override
    public boolean shouldUseSlider() {
        return false;
    }

    @Override
    public String getStringValue() {
        return String.valueOf(this.value);
    }

    @Override
    public void setValueFromString(String value) {
        try {
            this.setIntegerValue(Integer.parseInt(value.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            // not a number: the option keeps its value
        }
    }

    @Override
    public boolean isModified() {
        return this.value != this.defaultValue;
    }

    @Override
    public void resetToDefault() {
        this.value = this.defaultValue;
    }
}
