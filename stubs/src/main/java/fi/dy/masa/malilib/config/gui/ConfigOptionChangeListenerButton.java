// Stand-in for MaLiLib's ConfigOptionChangeListenerButton: after a config row's button changed its option, the reset
// button is enabled only while the option differs from its default.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

public class ConfigOptionChangeListenerButton implements IButtonActionListener {
    private final IConfigResettable config;
    private final ButtonBase resetButton;
    private final Runnable changeListener;

    /** @param changeListener run after each change; may be null (the project passes null) */
    public ConfigOptionChangeListenerButton(IConfigResettable config, ButtonBase resetButton, Runnable changeListener) {
        this.config = config;
        this.resetButton = resetButton;
        this.changeListener = changeListener;
    }

    @Override
    public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
        this.resetButton.setEnabled(this.config.isModified());
        if (this.changeListener != null) {
            this.changeListener.run();
        }
    }
}
