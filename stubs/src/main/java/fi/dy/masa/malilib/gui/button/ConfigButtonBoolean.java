// Stand-in for MaLiLib's ConfigButtonBoolean: the button of a boolean config row; a click flips the option.
package fi.dy.masa.malilib.gui.button;

import fi.dy.masa.malilib.config.options.ConfigBoolean;

public class ConfigButtonBoolean extends ButtonBase {
    private final ConfigBoolean config;

    public ConfigButtonBoolean(int x, int y, int width, int height, ConfigBoolean config) {
        super(x, y, width, height, config.getStringValue());
        this.config = config;
    }

    @Override
    protected void onPressed(int mouseButton) {
        this.config.setBooleanValue(!this.config.getBooleanValue());
        this.updateDisplayString();
    }

    @Override
    public void updateDisplayString() {
        this.setDisplayString(this.config.getStringValue());
    }
}
