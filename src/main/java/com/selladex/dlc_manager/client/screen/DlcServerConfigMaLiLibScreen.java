/*
 * Edits one remote server's settings in a MaLiLib config list split across four tabs. Each tab is
 * a separate screen instance whose option list is fixed in its constructor. The first `initGui`
 * pulls the server's current config into the shared `DlcServerConfigClient` values. Switching tabs
 * writes pending edits into those shared values, then opens a new instance that skips the reload
 * and carries the modified flag over. Save serializes the shared values and sends them to the
 * server. Cancel and every reset button go through a `ConfirmScreen` before they act.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.config.DlcServerConfigClient;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.google.gson.JsonObject;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigSlider;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerButton;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerTextField;
import fi.dy.masa.malilib.config.gui.ConfigOptionListenerResetConfig;
import fi.dy.masa.malilib.config.gui.GuiModConfigs;
import fi.dy.masa.malilib.config.gui.SliderCallbackDouble;
import fi.dy.masa.malilib.config.gui.SliderCallbackInteger;
import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOption;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptionsBase;
import fi.dy.masa.malilib.gui.widgets.WidgetSlider;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerConfigMaLiLibScreen extends GuiModConfigs {
    private final Screen parent;
    private final DlcServerEntry entry;
    /**
     * Never null: `resolveTab` maps a null argument to SERVER.
     */
    private final Tab currentTab;

    /**
     * Starts at 220 but is recomputed on every `initGui` from the tab's labels and the current
     * browser width.
     */
    private int maxLabelWidth;
    private WidgetListConfigOptionsBase<?, ?> listWidget;
    private ButtonGeneric selfUpdateCheckButton;
    private ButtonGeneric saveButton;
    private ButtonGeneric cancelButton;
    /**
     * Set after the first `initGui` so a resize or re-init does not fetch from the server again
     * and overwrite edits; `openTab` presets it on the next instance.
     */
    private boolean configLoaded;
    /**
     * Modified state inherited from the tab screen that opened this one, since the new list widget
     * starts with its own modified flag clear.
     */
    private boolean carriedModified;

    public DlcServerConfigMaLiLibScreen(Screen parent, DlcServerEntry entry) {
        this(parent, entry, Tab.SERVER);
    }

    public DlcServerConfigMaLiLibScreen(Screen parent, DlcServerEntry entry, Tab tab) {
        // The option list goes to the superclass before any field is set, which is why
        // `buildOptions` and `resolveTab` are static and `resolveTab` is called twice.
        super("dlc_manager", buildOptions(resolveTab(tab)), false, "dlc_manager.server.config_title");
        this.parent = parent;
        this.entry = entry;
        this.currentTab = resolveTab(tab);
        this.setParent(parent);
        this.setTitle(StringUtils.translate("dlc_manager.server.config_title"));
        this.maxLabelWidth = 220;
    }

    @Override
    public void initGui() {
        // Loads server values before `super.initGui` so the option widgets show them.
        if (!configLoaded) {
            loadFromServer();
            configLoaded = true;
        }

        int x = 10;
        int y = 28;
        int height = 20;
        int gap = 4;

        // The list starts 10 px below the tab row: 28 + 20 + 10 = 58.
        int listY = y + height + 10;
        this.setListPosition(10, listY);

        int browserWidth = getBrowserWidth();
        // `createListWidget` reads `maxLabelWidth` and the config width, so both are set before
        // `super.initGui`. Example: browser width 400 and a longest label of 200 give a label
        // width of 210, available = 400 − 210 − 80 = 110, and a config width of 110 (clamped to
        // 110..320).
        this.maxLabelWidth = computeDynamicLabelWidth(currentTab, browserWidth);
        int available = browserWidth - this.maxLabelWidth - 80;
        int configWidth = Math.max(110, Math.min(320, available));
        this.setConfigWidth(configWidth);

        super.initGui();

        // Each call returns the x just past its button, so the four tabs sit in a row with a 4 px
        // gap.
        x = addTabButton(Tab.SERVER, x, y, height);
        x += gap;
        x = addTabButton(Tab.UI, x, y, height);
        x += gap;
        x = addTabButton(Tab.PATHS, x, y, height);
        x += gap;
        addTabButton(Tab.DOWNLOADS, x, y, height);

        int buttonWidth = 80;
        int buttonHeight = 20;
        int buttonY = this.height - 28;
        int centerX = this.width / 2;
        int spacing = 10;
        // The self-update button widens to fit its translated label plus 12, but is never narrower
        // than 110; the three bottom buttons are then centred as one group.
        int checkWidth = Math.max(110, StringUtils.getStringWidth(StringUtils.translate("dlc_manager.self_update.button")) + 12);
        int totalWidth = checkWidth + spacing + buttonWidth + spacing + buttonWidth;
        int startX = centerX - totalWidth / 2;
        int checkX = startX;
        int saveX = startX + checkWidth + spacing;
        int cancelX = saveX + buttonWidth + spacing;

        this.selfUpdateCheckButton = new ButtonGeneric(checkX, buttonY, checkWidth, buttonHeight, StringUtils.translate("dlc_manager.self_update.button"));
        this.saveButton = new ButtonGeneric(saveX, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.config.save"));
        this.cancelButton = new ButtonGeneric(cancelX, buttonY, buttonWidth, buttonHeight, StringUtils.translate("dlc_manager.config.cancel"));
        this.addButton(this.selfUpdateCheckButton, new SelfUpdateButtonListener());
        this.addButton(this.saveButton, new SaveButtonListener());
        this.addButton(this.cancelButton, new CancelButtonListener());

        updateSaveButtonState();
    }

    @Override
    public void tick() {
        super.tick();
        // Re-evaluated every tick because edits in the list widget do not notify this screen
        // directly.
        updateSaveButtonState();
    }

    protected void drawTitle(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.drawString(guiGraphics, StringUtils.translate("dlc_manager.server.config_title"), 10, 10, 0xFFFFFF);
    }

    protected int getBrowserHeight() {
        // Leaves room for the title and tab row above and the bottom button row below.
        return this.height - 90;
    }

    @Override
    protected WidgetListConfigOptions createListWidget(int x, int y) {
        // Kept in a field so save, cancel, tab switching and the save button state can query and
        // flush the same widget.
        this.listWidget = new DlcServerConfigListWidget(x, y, getBrowserWidth(), getBrowserHeight(), getConfigWidth(), 0f,
                useKeybindSearch(), this, this.maxLabelWidth);
        return (WidgetListConfigOptions) this.listWidget;
    }

    private void updateSaveButtonState() {
        if (this.saveButton == null) {
            return;
        }
        this.saveButton.setEnabled(isModified());
    }

    private boolean isModified() {
        // True if an earlier tab screen had edits or this tab's list reports changes; with no list
        // widget yet, only the carried flag counts.
        return this.carriedModified || (this.listWidget != null && this.listWidget.wereConfigsModified());
    }

    private class SelfUpdateButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(fi.dy.masa.malilib.gui.button.ButtonBase button, int mouseButton) {
            // A null preset makes the update screen run its own check; this screen is its parent,
            // so back returns here.
            Minecraft.getInstance().setScreen(new DlcSelfUpdateScreen(DlcServerConfigMaLiLibScreen.this, null));
        }
    }

    private class SaveButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(fi.dy.masa.malilib.gui.button.ButtonBase button, int mouseButton) {
            saveAndClose();
        }
    }

    private class CancelButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(fi.dy.masa.malilib.gui.button.ButtonBase button, int mouseButton) {
            cancelAndClose();
        }
    }

    public enum Tab {
        SERVER("dlc_manager.config.tab.server"),
        UI("dlc_manager.config.tab.ui"),
        PATHS("dlc_manager.config.tab.paths"),
        DOWNLOADS("dlc_manager.config.tab.download");

        private final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }
    }

    private int addTabButton(Tab tab, int x, int y, int height) {
        String label = StringUtils.translate(tab.labelKey);
        // Tab width is the label width plus 10, at least 60; the current tab's button is disabled
        // so it marks the active tab.
        int width = Math.max(60, getStringWidth(label) + 10);
        ButtonGeneric button = new ButtonGeneric(x, y, width, height, label);
        button.setEnabled(tab != this.currentTab);
        this.addButton(button, new TabButtonListener(tab));
        return x + width;
    }

    private static Tab resolveTab(Tab tab) {
        return tab == null ? Tab.SERVER : tab;
    }

    private static List<GuiConfigsBase.ConfigOptionWrapper> buildOptions(Tab tab) {
        List<IConfigBase> configs = getConfigsForTab(tab);
        return new ArrayList<>(GuiConfigsBase.ConfigOptionWrapper.createFor(configs));
    }

    private static List<IConfigBase> getConfigsForTab(Tab tab) {
        return switch (tab) {
            case SERVER -> DlcServerConfigClient.getServerConfigs();
            case UI -> DlcServerConfigClient.getUiConfigs();
            case PATHS -> DlcServerConfigClient.getPathConfigs();
            case DOWNLOADS -> DlcServerConfigClient.getDownloadConfigs();
        };
    }

    /**
     * Measures each config's display name, falling back to its internal name when blank, and skips
     * null entries.
     */
    private int computeDynamicLabelWidth(Tab tab, int browserWidth) {
        int longest = 0;
        for (IConfigBase config : getConfigsForTab(tab)) {
            if (config == null) {
                continue;
            }
            String label = config.getConfigGuiDisplayName();
            if (label == null || label.isBlank()) {
                label = config.getName();
            }
            longest = Math.max(longest, getStringWidth(label));
        }

        // Adds 14 px of padding and caps the result so at least 80 + 110 px of browser width
        // remains for the value column; both bounds are floored at 60. Example: longest 200 and
        // width 400 give desired 214 and a layout cap of 210, so 210 is used.
        int desired = longest + 14;
        int maxByLayout = Math.max(60, browserWidth - 80 - 110);
        return Math.max(60, Math.min(desired, maxByLayout));
    }

    /**
     * Wraps a MaLiLib reset listener so the reset happens only after a yes in a confirmation
     * dialog.
     */
    private static class ConfirmResetListener implements IButtonActionListener {
        private final ConfigOptionListenerResetConfig delegate;

        private ConfirmResetListener(ConfigOptionListenerResetConfig delegate) {
            this.delegate = delegate;
        }

        @Override
        public void actionPerformedWithButton(fi.dy.masa.malilib.gui.button.ButtonBase button, int mouseButton) {
            Minecraft mc = Minecraft.getInstance();
            // Captured before the dialog replaces it, so either answer returns to the screen the
            // reset button lived on.
            Screen returnScreen = mc.screen;
            Component title = Component.translatable("dlc_manager.config.reset_title");
            Component message = Component.translatable("dlc_manager.config.reset_prompt");
            Component yes = Component.translatable("dlc_manager.config.reset_yes");
            Component no = Component.translatable("dlc_manager.config.reset_no");
            mc.setScreen(new ConfirmScreen(confirmed -> {
                mc.setScreen(returnScreen);
                if (!confirmed) {
                    return;
                }
                this.delegate.actionPerformedWithButton(button, mouseButton);
                // After resetting, the config screen is re-initialized so its widgets and
                // reset-button states show the restored values.
                if (returnScreen instanceof DlcServerConfigMaLiLibScreen screen) {
                    screen.initGui();
                }
            }, title, message, yes, no));
        }
    }

    private static class DlcServerConfigListWidget extends WidgetListConfigOptions {
        private final int labelWidthCap;

        public DlcServerConfigListWidget(int x, int y, int width, int height, int configWidth, float zLevel,
                                         boolean useKeybindSearch, DlcServerConfigMaLiLibScreen parent, int labelWidthCap) {
            super(x, y, width, height, configWidth, zLevel, useKeybindSearch, parent);
            this.labelWidthCap = labelWidthCap;
        }

        @Override
        public int getMaxNameLengthWrapped(List<GuiConfigsBase.ConfigOptionWrapper> options) {
            // Caps how wide the name column can grow, so long names cannot push the value column
            // past the width chosen in `initGui`.
            return Math.min(super.getMaxNameLengthWrapped(options), this.labelWidthCap);
        }

        @Override
        protected WidgetConfigOption createListEntryWidget(int x, int y, int listIndex, boolean isOdd,
                                                           GuiConfigsBase.ConfigOptionWrapper wrapper) {
            // Builds each row with the option widget below so every reset button gets the
            // confirmation wrapper.
            return new DlcServerConfigOptionWidget(x, y, this.browserEntryWidth, this.browserEntryHeight, this.maxLabelWidth,
                    this.configWidth, wrapper, listIndex, this.parent, this);
        }
    }

    private static class DlcServerConfigOptionWidget extends WidgetConfigOption {
        public DlcServerConfigOptionWidget(int x, int y, int width, int height, int maxLabelWidth, int configWidth,
                                           GuiConfigsBase.ConfigOptionWrapper wrapper, int listIndex, GuiConfigsBase parent,
                                           WidgetListConfigOptionsBase<?, ?> list) {
            super(x, y, width, height, maxLabelWidth, configWidth, wrapper, listIndex, parent, list);
        }

        /**
         * Button-type options: the change listener keeps the reset button's state in sync, while
         * the reset button itself goes through `ConfirmResetListener`.
         */
        protected void addConfigButtonEntry(int x, int y, IConfigResettable config, ButtonBase configButton) {
            ButtonGeneric resetButton = createResetButtonLocal(x, y, config);
            ConfigOptionChangeListenerButton changeListener = new ConfigOptionChangeListenerButton(config, resetButton, null);
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(config,
                    new ConfigOptionListenerResetConfig.ConfigResetterButton(configButton), resetButton, null);
            this.addButton(configButton, changeListener);
            this.addButton(resetButton, new ConfirmResetListener(resetListener));
        }

        protected void addConfigTextFieldEntry(int x, int y, int resetButtonX, int width, int height, IConfigValue config) {
            // The text field is inset by 1 px on top and shrunk by 4 px wide and 3 px high inside
            // its slot.
            GuiTextFieldGeneric textField = this.createTextField(x, y + 1, width - 4, height - 3);
            textField.setMaxLength(this.maxTextfieldTextLength);
            textField.setValue(config.getStringValue());
            ButtonGeneric resetButton = createResetButtonLocal(resetButtonX, y, config);
            ConfigOptionChangeListenerTextField changeListener = new ConfigOptionChangeListenerTextField(config, textField, resetButton);
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(config,
                    new ConfigOptionListenerResetConfig.ConfigResetterTextField(config, textField), resetButton, null);
            this.addTextField(textField, changeListener);
            this.addButton(resetButton, new ConfirmResetListener(resetListener));
        }

        protected void addConfigSliderEntry(int x, int y, int resetButtonX, int width, int height, IConfigSlider config) {
            ButtonGeneric resetButton = createResetButtonLocal(resetButtonX, y, config);
            ISliderCallback callback;
            // Only double and integer sliders get a callback; for any other slider type the method
            // returns without adding a slider or a reset button.
            if (config instanceof IConfigDouble) {
                callback = new SliderCallbackDouble((IConfigDouble) config, resetButton);
            } else if (config instanceof IConfigInteger) {
                callback = new SliderCallbackInteger((IConfigInteger) config, resetButton);
            } else {
                return;
            }
            WidgetSlider slider = new WidgetSlider(x, y, width, height, callback);
            // A null resetter is passed here, unlike the button and text-field cases.
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(config, null, resetButton, null);
            this.addWidget(slider);
            this.addButton(resetButton, new ConfirmResetListener(resetListener));
        }

        private ButtonGeneric createResetButtonLocal(int x, int y, IConfigResettable config) {
            String label = StringUtils.translate("dlc_manager.config.reset");
            int width = Math.max(36, StringUtils.getStringWidth(label) + 10);
            ButtonGeneric resetButton = new ButtonGeneric(x, y, width, 20, label);
            // Starts enabled only if the value already differs from its default; the change
            // listeners update it after edits.
            resetButton.setEnabled(config.isModified());
            return resetButton;
        }
    }

    private void loadFromServer() {
        Minecraft.getInstance();
        try {
            // A null reply or any exception leaves the shared values as they were, so the screen
            // then shows the last loaded or default values.
            JsonObject json = DlcServerConnection.fetchServerConfig(entry, 5000);
            if (json != null) {
                DlcServerConfigClient.loadFromJson(json);
            }
        } catch (Exception ignored) {
            // Keep the current values if the server config cannot be fetched.
        }
    }

    private void saveAndClose() {
        if (this.listWidget != null) {
            // Pending edits are pushed into the shared config values first, so `toJson` serializes
            // what the user typed.
            this.listWidget.applyPendingModifications();
            this.listWidget.clearConfigsModifiedFlag();
        }
        JsonObject json = DlcServerConfigClient.toJson();
        Minecraft mc = Minecraft.getInstance();
        boolean ok;
        try {
            // Any exception from the connection is treated the same as a false reply.
            ok = DlcServerConnection.saveServerConfig(entry, 5000, json);
        } catch (Exception ignored) {
            ok = false;
        }
        if (ok) {
            this.mc.setScreen(getParent());
            return;
        }
        Component title = Component.translatable("dlc_manager.server.config_save_failed");
        Component message = Component.translatable("dlc_manager.server.config_save_failed");
        Component okText = Component.translatable("gui.ok");
        Component backText = Component.translatable("gui.back");
        // Both buttons of the failure dialog return to this screen, keeping the edits so the user
        // can retry or cancel.
        mc.setScreen(new ConfirmScreen(yes -> mc.setScreen(DlcServerConfigMaLiLibScreen.this), title, message, okText, backText));
    }

    private void cancelAndClose() {
        // With nothing modified on this or an earlier tab, it closes without asking.
        if (!isModified()) {
            this.mc.setScreen(getParent());
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Screen returnScreen = mc.screen;
        Component title = Component.translatable("dlc_manager.config.cancel_title");
        Component message = Component.translatable("dlc_manager.config.cancel_prompt");
        Component yes = Component.translatable("dlc_manager.config.cancel_yes");
        Component no = Component.translatable("dlc_manager.config.cancel_no");
        // Declining returns to the config screen; confirming leaves for the parent without sending
        // anything to the server.
        mc.setScreen(new ConfirmScreen(confirmed -> {
            mc.setScreen(returnScreen);
            if (!confirmed) {
                return;
            }
            mc.setScreen(getParent());
        }, title, message, yes, no));
    }

    private class TabButtonListener implements IButtonActionListener {
        private final Tab target;

        private TabButtonListener(Tab target) {
            this.target = target;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // Ignores the active tab, whose button is also disabled.
            if (target == currentTab) {
                return;
            }
            openTab(target);
        }
    }

    private void openTab(Tab tab) {
        if (this.listWidget != null) {
            // Without this flush, edits in the current tab's list would be lost, because the next
            // screen builds its widgets from the shared config values.
            this.listWidget.applyPendingModifications();
        }
        DlcServerConfigMaLiLibScreen next = new DlcServerConfigMaLiLibScreen(getParent(), entry, tab);
        // Skips the server fetch in the new tab so values already edited in other tabs are not
        // overwritten.
        next.configLoaded = true;
        // Carries the unsaved state forward so save stays enabled and cancel still asks for
        // confirmation.
        next.carriedModified = isModified();
        this.mc.setScreen(next);
    }
}
