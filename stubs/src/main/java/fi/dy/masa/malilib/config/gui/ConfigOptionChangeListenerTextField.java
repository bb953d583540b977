// Stand-in for MaLiLib's ConfigOptionChangeListenerTextField: while the text of a config row is edited, the reset
// button is enabled when the option differs from its default or the text differs from the option.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;

public class ConfigOptionChangeListenerTextField implements ITextFieldListener {
    private final IConfigValue config;
    private final GuiTextFieldGeneric textField;
    private final ButtonBase resetButton;

    public ConfigOptionChangeListenerTextField(IConfigValue config, GuiTextFieldGeneric textField, ButtonBase resetButton) {
        this.config = config;
        this.textField = textField;
        this.resetButton = resetButton;
    }

    @Override
    public boolean onTextChange(GuiTextFieldGeneric textField) {
        this.resetButton.setEnabled(this.config.isModified() || !this.textField.getValue().equals(this.config.getStringValue()));
        return true;
    }
}
