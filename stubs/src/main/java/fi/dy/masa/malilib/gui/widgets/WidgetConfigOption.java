// Stand-in for MaLiLib's WidgetConfigOption: one row of a config screen: the option's label (its comment as a tooltip)
// and, by the option's kind, a toggle button (booleans), a slider (numbers that ask for one) or a text field (other
// values), each built by the hook the screen supplies. Text typed into the row's field is pending until applied.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigSlider;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiConfigsBase.ConfigOptionWrapper;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.ConfigButtonBoolean;
import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class WidgetConfigOption extends WidgetListEntryBase<ConfigOptionWrapper> {
    protected final ConfigOptionWrapper wrapper;
    protected final int labelWidth;
    protected int maxTextfieldTextLength = 256;
    private GuiTextFieldGeneric textField;
    private String shownText;

    /** host and parent (the screen and the list) are taken as given; the row needs neither. */
    public WidgetConfigOption(int x, int y, int width, int height, int labelWidth, int configWidth,
                              ConfigOptionWrapper wrapper, int listIndex, GuiConfigsBase host,
                              WidgetListConfigOptionsBase<?, ?> parent) {
        super(x, y, width, height, wrapper, listIndex);
        this.wrapper = wrapper;
        this.labelWidth = labelWidth;

        IConfigBase config = wrapper.getConfig();
        int configX = x + labelWidth + 10;
        int resetX = configX + configWidth + 4;
        int rowHeight = 20;
        if (config instanceof ConfigBoolean bool) {
            this.addConfigButtonEntry(resetX, y, bool, new ConfigButtonBoolean(configX, y, configWidth, rowHeight, bool));
        } else if (config instanceof IConfigSlider slider && slider.shouldUseSlider()) {
            this.addConfigSliderEntry(configX, y, resetX, configWidth, rowHeight, slider);
        } else if (config instanceof IConfigValue value) {
            this.addConfigTextFieldEntry(configX, y, resetX, configWidth, rowHeight, value);
        }
    }

    protected abstract void addConfigButtonEntry(int xReset, int yReset, IConfigResettable config, ButtonBase optionButton);

    protected abstract void addConfigTextFieldEntry(int x, int y, int resetX, int configWidth, int configHeight, IConfigValue config);

    protected abstract void addConfigSliderEntry(int x, int y, int resetX, int configWidth, int configHeight, IConfigSlider config);

    protected ButtonGeneric createResetButton(int x, int y, IConfigResettable config) {
        String label = "Reset";
        ButtonGeneric button = new ButtonGeneric(x, y, this.textRenderer.width(label) + 10, 20, label);
        button.setEnabled(config.isModified());
        return button;
    }

    protected GuiTextFieldGeneric createTextField(int x, int y, int width, int height) {
        return new GuiTextFieldGeneric(x, y, width, height, this.textRenderer);
    }

    protected void addTextField(GuiTextFieldGeneric field, ITextFieldListener listener) {
        if (listener != null) {
            field.setResponder(text -> listener.onTextChange(field));
        }
        this.textField = field;
        this.shownText = field.getValue();
        this.addWidget(field);
    }

    /** Whether the text in the row's field was edited since the row showed it. */
    public boolean hasPendingModifications() {
        return this.textField != null && !this.textField.getValue().equals(this.shownText);
    }

    /** Writes the edited text into the option, then shows the value the option took. */
    public void applyNewValueToConfig() {
        if (this.hasPendingModifications() && this.wrapper.getConfig() instanceof IConfigValue value) {
            value.setValueFromString(this.textField.getValue());
            this.textField.setValue(value.getStringValue());
            this.shownText = this.textField.getValue();
        }
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, GuiGraphics graphics) {
        IConfigBase config = this.wrapper.getConfig();
        if (config == null) {
            return;
        }
        this.drawString(this.x, this.y + 6, 0xFFFFFFFF, config.getConfigGuiDisplayName(), graphics);
        super.render(mouseX, mouseY, selected, graphics);
        String comment = config.getComment();
        if (comment != null && !comment.isBlank() && mouseX >= this.x && mouseX < this.x + this.labelWidth
                && mouseY >= this.y && mouseY < this.y + this.height) {
            graphics.renderTooltip(this.textRenderer, this.textRenderer.split(Component.literal(comment), 250), mouseX, mouseY);
        }
    }
}
