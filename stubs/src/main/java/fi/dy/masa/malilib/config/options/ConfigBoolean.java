// Stand-in for MaLiLib's ConfigBoolean: an on/off option with a default.
package fi.dy.masa.malilib.config.options;

public class ConfigBoolean extends ConfigBase {
    private final boolean defaultValue;
    private boolean value;

    public ConfigBoolean(String name, boolean defaultValue, String comment, String prettyName) {
        super(name, comment, prettyName);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public boolean getBooleanValue() {
        return this.value;
    }

    public void setBooleanValue(boolean value) {
        this.value = value;
    }

    @Override
    public String getStringValue() {
        return String.valueOf(this.value);
    }

    @Override
    public void setValueFromString(String value) {
        // Only stores the value; MaLiLib's ConfigBoolean also runs the option's value-changed
        // callback when the value changes.
        this.value = Boolean.parseBoolean(value == null ? null : value.trim());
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
