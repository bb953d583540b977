// Stand-in for MaLiLib's ConfigOptionListenerResetConfig: the reset button of a config row puts the option back to its
// default, lets the row's button or text field show it, and disables itself.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

public class ConfigOptionListenerResetConfig implements IButtonActionListener {
    private final IConfigResettable config;
    private final ConfigResetterBase resetter;
    private final ButtonGeneric resetButton;
    private final Runnable changeListener;

    /**
     * @param resetter       updates the row's widget after the reset; may be null (a slider reads the option itself)
     * @param changeListener run after the reset; may be null (the project passes null)
     */
    public ConfigOptionListenerResetConfig(IConfigResettable config, ConfigResetterBase resetter, ButtonGeneric resetButton,
                                           Runnable changeListener) {
        this.config = config;
        this.resetter = resetter;
        this.resetButton = resetButton;
        this.changeListener = changeListener;
    }

    @Override
    public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
        this.config.resetToDefault();
        this.resetButton.setEnabled(this.config.isModified());
        if (this.resetter != null) {
            this.resetter.resetConfigOption();
        }
        if (this.changeListener != null) {
            this.changeListener.run();
        }
    }

    public abstract static class ConfigResetterBase {
        public abstract void resetConfigOption();
    }

    public static class ConfigResetterButton extends ConfigResetterBase {
        private final ButtonBase button;

        public ConfigResetterButton(ButtonBase button) {
            this.button = button;
        }

        @Override
        public void resetConfigOption() {
            this.button.updateDisplayString();
        }
    }

    public static class ConfigResetterTextField extends ConfigResetterBase {
        private final IConfigValue config;
        private final GuiTextFieldGeneric textField;

        public ConfigResetterTextField(IConfigValue config, GuiTextFieldGeneric textField) {
            this.config = config;
            this.textField = textField;
        }

        @Override
        public void resetConfigOption() {
            this.textField.setValue(this.config.getStringValue());
        }
    }
}
