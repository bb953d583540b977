// Stand-in for MaLiLib's ConfigString: a text option with a default.
package fi.dy.masa.malilib.config.options;

public class ConfigString extends ConfigBase {
    private final String defaultValue;
    private String value;

    public ConfigString(String name, String defaultValue, String comment) {
        super(name, comment, name);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public String getStringValue() {
        return this.value;
    }

    @Override
    public void setValueFromString(String value) {
        // Stores the text without running the value-changed callback that MaLiLib's ConfigString
        // runs on a change.
        this.value = value == null ? "" : value;
    }

    @Override
    public boolean isModified() {
        return !this.value.equals(this.defaultValue);
    }

    @Override
    public void resetToDefault() {
        this.value = this.defaultValue;
    }
}
