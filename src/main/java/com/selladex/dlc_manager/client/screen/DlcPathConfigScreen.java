/*
 * Builds a tabbed configuration screen on malilib's GuiModConfigs, with one screen instance per
 * tab: paths, UI or downloads. The constructor picks the tab's configs, after syncing the
 * client-side config objects from DlcPathConfig. initGui then lays out the option list, a row of
 * tab buttons and a centred Check update / Save / Cancel row. Save pushes pending list edits into
 * the configs, copies them to DlcPathConfig and writes it. Cancel, or a tab switch with unsaved
 * edits, first asks for confirmation. Anchor and notice-display-mode text options become cycling
 * buttons, and every reset button goes through a confirmation screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.config.DlcPathConfigClient;
import com.selladex.dlc_manager.core.DlcPathConfig;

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

/**
 * DLC 管理器配置界面（基于 malilib GUI）。
 */
public class DlcPathConfigScreen extends GuiModConfigs {
    /**
     * Each constant carries the translation key used for its tab button label; the constant passed
     * to the constructor fixes which config list the screen shows.
     */
    public enum Tab {
        PATHS("dlc_manager.config.tab.paths"),
        UI("dlc_manager.config.tab.ui"),
        DOWNLOADS("dlc_manager.config.tab.download");

        private final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }
    }

    /**
     * Never null, because both constructors route the argument through resolveTab; it also
     * disables the matching tab button.
     */
    private final Tab currentTab;
    /**
     * Pixel width of the option label column; initGui recomputes it from the current tab's labels
     * before the base layout runs.
     */
    private int maxLabelWidth;
    /**
     * Kept so the screen can ask whether any row was edited and can apply edits on save; it is
     * null until createListWidget runs, hence the null checks wherever it is read.
     */
    private WidgetListConfigOptionsBase<?, ?> listWidget;
    /**
     * Null before the first initGui, which is why updateSaveButtonState returns early when it is
     * unset.
     */
    private ButtonGeneric saveButton;
    private ButtonGeneric cancelButton;
    private ButtonGeneric checkUpdateButton;
    /**
     * Choices for the two title anchors, with "auto" first so that an unrecognised value maps to
     * index 0 and cycles onward from there.
     */
    private static final String[] ANCHOR_VALUES_WITH_AUTO = {
            "auto", "top_left", "top", "top_right", "left", "center", "right", "bottom_left", "bottom", "bottom_right"
    };
    /**
     * Choices for the notice button and panel anchors, which have no "auto" position.
     */
    private static final String[] ANCHOR_VALUES = {
            "top_left", "top", "top_right", "left", "center", "right", "bottom_left", "bottom", "bottom_right"
    };
    /**
     * Order defines the cycling sequence; the first entry is also the fallback for blank or
     * unknown values.
     */
    private static final String[] NOTICE_DISPLAY_MODE_VALUES = {
            "manager_button", "main_menu_button", "main_menu_panel"
    };

    /**
     * Opening without a tab shows the paths tab.
     */
    public DlcPathConfigScreen(Screen parent) {
        this(parent, Tab.PATHS);
    }

    public DlcPathConfigScreen(Screen parent, Tab tab) {
        // resolveTab is applied here and again below because the super call must come first, so
        // the field cannot be set before the options are built.
        super("dlc_manager", buildOptions(resolveTab(tab)), false, "dlc_manager.config.menu.title");
        this.currentTab = resolveTab(tab);
        setParent(parent);
        setTitle(StringUtils.translate("dlc_manager.config.menu.title"));
        // Provisional width only; initGui replaces it with a value measured from the labels.
        this.maxLabelWidth = 220;
    }

    @Override
    public void initGui() {
        // Tab row sits at y 28 and is 20 high, so the list starts 10 pixels below it at 28 + 20 +
        // 10 = 58.
        int x = 10;
        int y = 28;
        int height = 20;
        int gap = 4;
        int listY = y + height + 10;
        this.setListPosition(10, listY);

        // Example: a 400 wide browser whose longest label measures 150 gives a label width of 164,
        // so available = 400 - 164 - 80 = 156, which lies inside the 110..320 clamp and becomes
        // the config width.
        int browserWidth = this.getBrowserWidth();
        this.maxLabelWidth = computeDynamicLabelWidth(this.currentTab, browserWidth);
        int available = browserWidth - this.maxLabelWidth - 80;
        int configWidth = Math.max(110, Math.min(320, available));
        this.setConfigWidth(configWidth);

        // List position and config width are set before this call so the base initialisation lays
        // out the list with them.
        super.initGui();

        // addTabButton returns the right edge of the button it placed, so each following tab
        // starts 4 pixels further on.
        x = addTabButton(Tab.PATHS, x, y, height);
        x += gap;
        x = addTabButton(Tab.UI, x, y, height);
        x += gap;
        addTabButton(Tab.DOWNLOADS, x, y, height);

        String checkLabel = StringUtils.translate("dlc_manager.config.check_update");
        String saveLabel = StringUtils.translate("dlc_manager.config.save");
        String cancelLabel = StringUtils.translate("dlc_manager.config.cancel");
        // Each bottom button is its label width plus 16 pixels of padding, but never narrower than
        // its minimum (110 for check, 80 for the others).
        int checkWidth = Math.max(110, getStringWidth(checkLabel) + 16);
        int saveWidth = Math.max(80, getStringWidth(saveLabel) + 16);
        int cancelWidth = Math.max(80, getStringWidth(cancelLabel) + 16);
        int buttonHeight = 20;
        int buttonY = this.height - 28;
        int centerX = this.width / 2;
        int spacing = 10;
        // Centres the three buttons as one block. Example: widths 110, 80 and 80 with two 10 pixel
        // gaps total 300; on a 854 wide screen startX = 427 - 150 = 277, giving x = 277, 397 and
        // 487.
        int totalWidth = checkWidth + saveWidth + cancelWidth + spacing * 2;
        int startX = centerX - totalWidth / 2;
        int checkX = startX;
        int saveX = startX + checkWidth + spacing;
        int cancelX = saveX + saveWidth + spacing;

        this.checkUpdateButton = new ButtonGeneric(checkX, buttonY, checkWidth, buttonHeight, checkLabel);
        this.saveButton = new ButtonGeneric(saveX, buttonY, saveWidth, buttonHeight, saveLabel);
        this.cancelButton = new ButtonGeneric(cancelX, buttonY, cancelWidth, buttonHeight, cancelLabel);

        this.addButton(this.checkUpdateButton, new CheckUpdateButtonListener());
        this.addButton(this.saveButton, new SaveButtonListener());
        this.addButton(this.cancelButton, new CancelButtonListener());
        // Sets the initial Save state right after the button is created, so Save starts disabled
        // unless the list already reports edits.
        updateSaveButtonState();
    }

    @Override
    public void tick() {
        // Re-polled every tick so the Save button follows edits made in any row without the rows
        // notifying the screen.
        super.tick();
        updateSaveButtonState();
    }

    /**
     * Draws the translated menu title in white at the top-left corner, above the tab row.
     */
    protected void drawTitle(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.drawString(guiGraphics, StringUtils.translate("dlc_manager.config.menu.title"), 10, 10, 0xFFFFFF);
    }

    /**
     * Leaves 90 pixels outside the list, covering the 58 pixel header and the bottom button row
     * placed at height - 28.
     */
    protected int getBrowserHeight() {
        return this.height - 90;
    }

    @Override
    protected WidgetListConfigOptions createListWidget(int listX, int listY) {
        // The stored object is a DlcConfigListWidget, which extends WidgetListConfigOptions, so
        // the cast on return holds; the label cap passed in is the maxLabelWidth current at
        // creation.
        this.listWidget = new DlcConfigListWidget(listX, listY, this.getBrowserWidth(), this.getBrowserHeight(), this.getConfigWidth(), 0.0f,
                this.useKeybindSearch(), this, this.maxLabelWidth);
        return (WidgetListConfigOptions) this.listWidget;
    }

    /**
     * Save is enabled only while the list reports unsaved modifications; with no list yet it stays
     * disabled.
     */
    private void updateSaveButtonState() {
        if (this.saveButton == null) {
            return;
        }
        boolean modified = this.listWidget != null && this.listWidget.wereConfigsModified();
        this.saveButton.setEnabled(modified);
    }

    /**
     * Button width is the label width plus 10, at least 60. The current tab's button is disabled
     * so it cannot reopen its own tab. Returns x + width for the next button.
     */
    private int addTabButton(Tab tab, int x, int y, int height) {
        String label = StringUtils.translate(tab.labelKey);
        int width = Math.max(60, getStringWidth(label) + 10);
        ButtonGeneric button = new ButtonGeneric(x, y, width, height, label);
        button.setEnabled(tab != this.currentTab);
        this.addButton(button, new TabButtonListener(tab));
        return x + width;
    }

    private static Tab resolveTab(Tab tab) {
        return tab == null ? Tab.PATHS : tab;
    }

    /**
     * Syncs the client config objects from the stored config first, so the rows show current
     * values; the wrappers are copied into a new ArrayList.
     */
    private static java.util.List<GuiConfigsBase.ConfigOptionWrapper> buildOptions(Tab tab) {
        DlcPathConfigClient.syncFromConfig();
        List<IConfigBase> configs = getConfigsForTab(tab);
        return new ArrayList<>(GuiConfigsBase.ConfigOptionWrapper.createFor(configs));
    }

    /**
     * The switch covers all three constants, so every tab maps to one config list from
     * DlcPathConfigClient.
     */
    private static List<IConfigBase> getConfigsForTab(Tab tab) {
        return switch (tab) {
            case PATHS -> DlcPathConfigClient.getPathConfigs();
            case UI -> DlcPathConfigClient.getUiConfigs();
            case DOWNLOADS -> DlcPathConfigClient.getDownloadConfigs();
        };
    }

    /**
     * Label column width is the widest label plus 14, kept between 60 and browserWidth - 190
     * (floored at 60), which leaves room for the 110 minimum config width and 80 for the rest.
     * Example: browserWidth 400 caps at 210, so a 230 pixel label gives min(244, 210) = 210. Null
     * configs are skipped, and a blank display name falls back to getName.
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
        int desired = longest + 14;
        int maxByLayout = Math.max(60, browserWidth - 80 - 110);
        return Math.max(60, Math.min(desired, maxByLayout));
    }

    /**
     * Switches the screen to another tab; one listener is created per tab button.
     */
    private class TabButtonListener implements IButtonActionListener {
        private final Tab target;

        private TabButtonListener(Tab target) {
            this.target = target;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            // Clicking the current tab does nothing; its button is also disabled in addTabButton.
            if (this.target == currentTab) {
                return;
            }
            openTab(this.target);
        }
    }

    /**
     * Without unsaved edits the new tab's screen opens at once. Otherwise the user confirms first,
     * and the new screen rebuilds its options through buildOptions, which resyncs from the stored
     * config.
     */
    private void openTab(Tab tab) {
        if (this.listWidget == null || !this.listWidget.wereConfigsModified()) {
            this.mc.setScreen(new DlcPathConfigScreen(this.getParent(), tab));
            return;
        }
        confirmDiscard(() -> this.mc.setScreen(new DlcPathConfigScreen(this.getParent(), tab)));
    }

    /**
     * Only these four config names are drawn as anchor cycle buttons instead of text fields; null
     * yields false.
     */
    private static boolean isAnchorConfig(IConfigBase config) {
        if (config == null) {
            return false;
        }
        String name = config.getName();
        return "titleAnchor".equals(name) || "titleUpdateAnchor".equals(name)
                || "noticeButtonAnchor".equals(name) || "noticePanelAnchor".equals(name);
    }

    /**
     * Only the two title anchors accept "auto"; every other name gets the nine fixed positions.
     */
    private static String[] anchorValuesForConfig(String configName) {
        if ("titleAnchor".equals(configName) || "titleUpdateAnchor".equals(configName)) {
            return ANCHOR_VALUES_WITH_AUTO;
        }
        return ANCHOR_VALUES;
    }

    private static boolean isNoticeDisplayModeConfig(IConfigBase config) {
        return config != null && "noticeDisplayMode".equals(config.getName());
    }

    /**
     * Trims, lowercases, and turns spaces and hyphens into underscores before matching. For
     * example, " Main Menu-Panel " becomes "main_menu_panel". Blank or unmatched input falls back
     * to "manager_button".
     */
    private static String normalizeNoticeDisplayMode(String value) {
        if (value == null || value.isBlank()) {
            return NOTICE_DISPLAY_MODE_VALUES[0];
        }
        String normalized = value.trim().toLowerCase().replace(' ', '_').replace('-', '_');
        for (String option : NOTICE_DISPLAY_MODE_VALUES) {
            if (option.equals(normalized)) {
                return option;
            }
        }
        return NOTICE_DISPLAY_MODE_VALUES[0];
    }

    /**
     * Advances to the next mode, wrapping at the end. For example, "main_menu_panel" is at index
     * 2, and (2 + 1) % 3 = 0 gives "manager_button". Unknown input is first normalised to
     * "manager_button", so it advances to "main_menu_button".
     */
    private static String nextNoticeDisplayMode(String value) {
        String normalized = normalizeNoticeDisplayMode(value);
        for (int i = 0; i < NOTICE_DISPLAY_MODE_VALUES.length; i++) {
            if (NOTICE_DISPLAY_MODE_VALUES[i].equals(normalized)) {
                return NOTICE_DISPLAY_MODE_VALUES[(i + 1) % NOTICE_DISPLAY_MODE_VALUES.length];
            }
        }
        return NOTICE_DISPLAY_MODE_VALUES[0];
    }

    /**
     * Translates the key built from the normalised mode. When the translation comes back equal to
     * the key, the raw mode id is shown instead.
     */
    private static String noticeDisplayModeLabel(String value) {
        String normalized = normalizeNoticeDisplayMode(value);
        String key = "dlc_manager.config.ui.noticeDisplayMode." + normalized;
        String label = StringUtils.translate(key);
        return label.equals(key) ? normalized : label;
    }

    /**
     * Lowercases and turns spaces into underscores, then maps the listed aliases, for example
     * "Top-Left" → "top-left" → "top_left" and "center_left" → "left". Hyphens elsewhere are left
     * as they are, and blank input becomes "auto".
     */
    private static String normalizeAnchorValue(String value) {
        if (value == null || value.isBlank()) {
            return "auto";
        }
        String normalized = value.trim().toLowerCase().replace(' ', '_');
        return switch (normalized) {
            case "topleft", "top-left" -> "top_left";
            case "topcenter", "top_center" -> "top";
            case "topright", "top-right" -> "top_right";
            case "centerleft", "center_left" -> "left";
            case "centerright", "center_right" -> "right";
            case "bottomleft", "bottom-left" -> "bottom_left";
            case "bottomcenter", "bottom_center" -> "bottom";
            case "bottomright", "bottom-right" -> "bottom_right";
            default -> normalized;
        };
    }

    /**
     * Returns 0 when the normalised value is not in the array, including "auto" looked up in
     * ANCHOR_VALUES.
     */
    private static int indexOfAnchorValue(String value, String[] values) {
        String normalized = normalizeAnchorValue(value);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(normalized)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Example: "bottom_right" is index 8 of the nine fixed values, and (8 + 1) % 9 = 0 gives
     * "top_left". For a title anchor it is index 9, wrapping to "auto". A blank value on a notice
     * anchor normalises to "auto", is not found, counts as index 0, and so advances to "top".
     */
    private static String nextAnchorValue(String configName, String value) {
        String[] values = anchorValuesForConfig(configName);
        int index = indexOfAnchorValue(value, values);
        int nextIndex = (index + 1) % values.length;
        return values[nextIndex];
    }

    /**
     * Any name other than the three notice/update anchors uses the titleAnchor prefix.
     */
    private static String anchorTranslationPrefix(String configName) {
        if ("noticeButtonAnchor".equals(configName)) {
            return "dlc_manager.config.ui.noticeButtonAnchor.";
        }
        if ("noticePanelAnchor".equals(configName)) {
            return "dlc_manager.config.ui.noticePanelAnchor.";
        }
        if ("titleUpdateAnchor".equals(configName)) {
            return "dlc_manager.config.ui.titleUpdateAnchor.";
        }
        return "dlc_manager.config.ui.titleAnchor.";
    }

    /**
     * Translates the prefix plus the normalised value, and falls back to the normalised value
     * itself when the translation equals the key.
     */
    private static String anchorDisplay(String configName, String value) {
        String normalized = normalizeAnchorValue(value);
        String key = anchorTranslationPrefix(configName) + normalized;
        String label = StringUtils.translate(key);
        if (label.equals(key)) {
            return normalized;
        }
        return label;
    }

    /**
     * Order matters: pending row edits are written into the config objects and the modified flag
     * cleared, then the client values are copied to DlcPathConfig and saved before returning to
     * the parent.
     */
    private void saveAndClose() {
        if (this.listWidget != null) {
            this.listWidget.applyPendingModifications();
            this.listWidget.clearConfigsModifiedFlag();
        }
        DlcPathConfigClient.applyToConfig();
        DlcPathConfig.save();
        this.mc.setScreen(this.getParent());
    }

    /**
     * With no edits the screen simply closes. After a confirmed discard, the stored config is
     * reloaded and resynced into the client config objects, overwriting the abandoned edits before
     * returning to the parent.
     */
    private void cancelAndClose() {
        if (this.listWidget == null || !this.listWidget.wereConfigsModified()) {
            this.mc.setScreen(this.getParent());
            return;
        }
        confirmDiscard(() -> {
            DlcPathConfig.load();
            DlcPathConfigClient.syncFromConfig();
            this.mc.setScreen(this.getParent());
        });
    }

    /**
     * The screen showing now is restored before the discard action runs, so "no" returns here with
     * edits intact. On "yes", whatever screen the action opens replaces it.
     */
    private void confirmDiscard(Runnable discard) {
        Minecraft minecraft = Minecraft.getInstance();
        Screen returnScreen = minecraft.screen;
        Component title = Component.translatable("dlc_manager.config.cancel_title");
        Component message = Component.translatable("dlc_manager.config.cancel_prompt");
        Component yes = Component.translatable("dlc_manager.config.cancel_yes");
        Component no = Component.translatable("dlc_manager.config.cancel_no");

        minecraft.setScreen(new ConfirmScreen(confirmed -> {
            minecraft.setScreen(returnScreen);
            if (!confirmed) {
                return;
            }

            discard.run();
        }, title, message, yes, no));
    }

    private class SaveButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            saveAndClose();
        }
    }

    private class CancelButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            cancelAndClose();
        }
    }

    /**
     * Opens the self-update screen with this screen as its parent.
     */
    private class CheckUpdateButtonListener implements IButtonActionListener {
        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            DlcPathConfigScreen.this.mc.setScreen(new DlcSelfUpdateScreen(DlcPathConfigScreen.this, null));
        }
    }

    /**
     * List widget whose label column is capped at the width computed by the screen, and whose rows
     * are DlcConfigOptionWidget instances.
     */
    private static class DlcConfigListWidget extends WidgetListConfigOptions {
        private final int labelWidthCap;

        public DlcConfigListWidget(int x, int y, int width, int height, int configWidth, float zLevel,
                                   boolean useKeybindSearch, DlcPathConfigScreen parent, int labelWidthCap) {
            super(x, y, width, height, configWidth, zLevel, useKeybindSearch, parent);
            this.labelWidthCap = labelWidthCap;
        }

        @Override
        public int getMaxNameLengthWrapped(List<GuiConfigsBase.ConfigOptionWrapper> list) {
            // The label width is the smaller of the base calculation and the cap, so long names
            // wrap rather than squeezing the value column.
            return Math.min(super.getMaxNameLengthWrapped(list), this.labelWidthCap);
        }

        @Override
        protected WidgetConfigOption createListEntryWidget(int x, int y, int listIndex, boolean isOdd,
                                                           GuiConfigsBase.ConfigOptionWrapper wrapper) {
            // Replaces the base row widget so every row gets the confirming reset and the
            // cycle-button handling below.
            return new DlcConfigOptionWidget(
                    x, y, this.browserEntryWidth, this.browserEntryHeight,
                    this.maxLabelWidth, this.configWidth, wrapper, listIndex, this.parent, this
            );
        }
    }

    /**
     * Row widget that routes each reset button through a confirmation screen and draws anchor and
     * notice-mode text options as cycling buttons.
     */
    private static class DlcConfigOptionWidget extends WidgetConfigOption {
        public DlcConfigOptionWidget(int x, int y, int width, int height, int maxLabelWidth, int configWidth,
                                     GuiConfigsBase.ConfigOptionWrapper wrapper, int listIndex,
                                     GuiConfigsBase parent, WidgetListConfigOptionsBase<?, ?> list) {
            super(x, y, width, height, maxLabelWidth, configWidth, wrapper, listIndex, parent, list);
        }

        /**
         * The change listener keeps the reset button state in step with the config button. The
         * reset itself is wrapped so it only runs after confirmation.
         */
        protected void addConfigButtonEntry(int x, int y, IConfigResettable config, ButtonBase configButton) {
            ButtonGeneric resetButton = this.createResetButton(x, y, config);
            ConfigOptionChangeListenerButton changeListener = new ConfigOptionChangeListenerButton(config, resetButton, null);
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(
                    config, new ConfigOptionListenerResetConfig.ConfigResetterButton(configButton), resetButton, null
            );

            this.addButton(configButton, changeListener);
            this.addButton(resetButton, new ConfirmResetListener(resetListener));
        }

        protected void addConfigTextFieldEntry(int x, int y, int resetButtonX, int width, int height, IConfigValue config) {
            // The notice display mode is edited by clicking through the fixed modes instead of
            // typing; its label comes from noticeDisplayModeLabel.
            if (DlcPathConfigScreen.isNoticeDisplayModeConfig(config)) {
                ButtonGeneric modeButton = new ButtonGeneric(x, y, width, height,
                        DlcPathConfigScreen.noticeDisplayModeLabel(config.getStringValue()));
                ButtonGeneric resetButton = this.createResetButton(resetButtonX, y, config);
                this.addButton(modeButton, new NoticeDisplayModeCycleListener(config, modeButton, resetButton));
                this.addButton(resetButton, new ConfirmResetListenerGeneric(
                        new NoticeDisplayModeResetListener(config, modeButton, resetButton)));
                return;
            }
            // Anchor options likewise become a button cycling through the values allowed for that
            // config's name.
            if (DlcPathConfigScreen.isAnchorConfig(config)) {
                ButtonGeneric anchorButton = new ButtonGeneric(x, y, width, height, DlcPathConfigScreen.anchorDisplay(config.getName(), config.getStringValue()));
                ButtonGeneric resetButton = this.createResetButton(resetButtonX, y, config);
                this.addButton(anchorButton, new AnchorCycleListener(config, anchorButton, resetButton));
                this.addButton(resetButton, new ConfirmResetListenerGeneric(new AnchorResetListener(config, anchorButton, resetButton)));
                return;
            }
            // Plain text options keep a text field, inset by one pixel at the top and narrowed
            // slightly inside the row cell.
            GuiTextFieldGeneric textField = this.createTextField(x, y + 1, width - 4, height - 3);
            textField.setMaxLength(this.maxTextfieldTextLength);
            textField.setValue(config.getStringValue());

            ButtonGeneric resetButton = this.createResetButton(resetButtonX, y, config);
            ConfigOptionChangeListenerTextField changeListener = new ConfigOptionChangeListenerTextField(config, textField, resetButton);
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(
                    config,
                    new ConfigOptionListenerResetConfig.ConfigResetterTextField(config, textField),
                    resetButton,
                    null
            );

            this.addTextField(textField, changeListener);
            this.addButton(resetButton, new ConfirmResetListener(resetListener));
        }

        /**
         * Only double and integer sliders get a callback. Any other slider config returns before a
         * slider or reset button is added.
         */
        protected void addConfigSliderEntry(int x, int y, int resetButtonX, int width, int height, IConfigSlider config) {
            ButtonGeneric resetButton = this.createResetButton(resetButtonX, y, config);
            ISliderCallback callback;
            if (config instanceof IConfigDouble doubleConfig) {
                callback = new SliderCallbackDouble(doubleConfig, resetButton);
            } else if (config instanceof IConfigInteger intConfig) {
                callback = new SliderCallbackInteger(intConfig, resetButton);
            } else {
                return;
            }

            WidgetSlider slider = new WidgetSlider(x, y, width, height, callback);
            // No resetter widget is passed; after a confirmed reset, ConfirmResetListener rebuilds
            // the screen through initGui, so the slider is recreated showing the reset value.
            ConfigOptionListenerResetConfig resetListener = new ConfigOptionListenerResetConfig(config, null, resetButton, null);

            this.addWidget(slider);
            this.addButton(resetButton, new ConfirmResetListener(resetListener));
        }
    }

    /**
     * Asks for confirmation before a standard malilib reset. After "yes" it restores the previous
     * screen, runs the reset, and calls initGui on that screen so every row is rebuilt from the
     * reset values.
     */
    private static class ConfirmResetListener implements IButtonActionListener {
        private final ConfigOptionListenerResetConfig delegate;

        private ConfirmResetListener(ConfigOptionListenerResetConfig delegate) {
            this.delegate = delegate;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            Minecraft minecraft = Minecraft.getInstance();
            Screen returnScreen = minecraft.screen;
            Component title = Component.translatable("dlc_manager.config.reset_title");
            Component message = Component.translatable("dlc_manager.config.reset_prompt");
            Component yes = Component.translatable("dlc_manager.config.reset_yes");
            Component no = Component.translatable("dlc_manager.config.reset_no");

            minecraft.setScreen(new ConfirmScreen(confirmed -> {
                minecraft.setScreen(returnScreen);
                if (!confirmed) {
                    return;
                }

                this.delegate.actionPerformedWithButton(button, mouseButton);
                if (returnScreen instanceof DlcPathConfigScreen screen) {
                    screen.initGui();
                }
            }, title, message, yes, no));
        }
    }

    /**
     * Same confirmation flow as ConfirmResetListener, but it wraps any button listener, which lets
     * the custom anchor and notice-mode resets be confirmed too.
     */
    private static class ConfirmResetListenerGeneric implements IButtonActionListener {
        private final IButtonActionListener delegate;

        private ConfirmResetListenerGeneric(IButtonActionListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            Minecraft minecraft = Minecraft.getInstance();
            Screen returnScreen = minecraft.screen;
            Component title = Component.translatable("dlc_manager.config.reset_title");
            Component message = Component.translatable("dlc_manager.config.reset_prompt");
            Component yes = Component.translatable("dlc_manager.config.reset_yes");
            Component no = Component.translatable("dlc_manager.config.reset_no");

            minecraft.setScreen(new ConfirmScreen(confirmed -> {
                minecraft.setScreen(returnScreen);
                if (!confirmed) {
                    return;
                }

                this.delegate.actionPerformedWithButton(button, mouseButton);
                if (returnScreen instanceof DlcPathConfigScreen screen) {
                    screen.initGui();
                }
            }, title, message, yes, no));
        }
    }

    /**
     * Each click stores the next notice mode, relabels the button, and enables reset only while
     * the value differs from the default.
     */
    private static class NoticeDisplayModeCycleListener implements IButtonActionListener {
        private final IConfigValue config;
        private final ButtonGeneric modeButton;
        private final ButtonGeneric resetButton;

        private NoticeDisplayModeCycleListener(IConfigValue config, ButtonGeneric modeButton, ButtonGeneric resetButton) {
            this.config = config;
            this.modeButton = modeButton;
            this.resetButton = resetButton;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            String nextValue = DlcPathConfigScreen.nextNoticeDisplayMode(this.config.getStringValue());
            this.config.setValueFromString(nextValue);
            this.modeButton.setDisplayString(DlcPathConfigScreen.noticeDisplayModeLabel(nextValue));
            this.resetButton.setEnabled(this.config.isModified());
        }
    }

    /**
     * Restores the default mode and relabels the button from the stored value, so a default
     * outside the known modes is shown as "manager_button".
     */
    private static class NoticeDisplayModeResetListener implements IButtonActionListener {
        private final IConfigValue config;
        private final ButtonGeneric modeButton;
        private final ButtonGeneric resetButton;

        private NoticeDisplayModeResetListener(IConfigValue config, ButtonGeneric modeButton, ButtonGeneric resetButton) {
            this.config = config;
            this.modeButton = modeButton;
            this.resetButton = resetButton;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            this.config.resetToDefault();
            this.modeButton.setDisplayString(DlcPathConfigScreen.noticeDisplayModeLabel(this.config.getStringValue()));
            this.resetButton.setEnabled(this.config.isModified());
        }
    }
    /**
     * Each click stores the next anchor for this config's name, relabels the button, and enables
     * reset only while the value differs from the default.
     */
    private static class AnchorCycleListener implements IButtonActionListener {
        private final IConfigValue config;
        private final ButtonGeneric anchorButton;
        private final ButtonGeneric resetButton;

        private AnchorCycleListener(IConfigValue config, ButtonGeneric anchorButton, ButtonGeneric resetButton) {
            this.config = config;
            this.anchorButton = anchorButton;
            this.resetButton = resetButton;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            String nextValue = DlcPathConfigScreen.nextAnchorValue(this.config.getName(), this.config.getStringValue());
            this.config.setValueFromString(nextValue);
            this.anchorButton.setDisplayString(DlcPathConfigScreen.anchorDisplay(this.config.getName(), nextValue));
            this.resetButton.setEnabled(this.config.isModified());
        }
    }

    /**
     * Restores the default anchor and refreshes the label and reset button from the config's value
     * after the reset.
     */
    private static class AnchorResetListener implements IButtonActionListener {
        private final IConfigValue config;
        private final ButtonGeneric anchorButton;
        private final ButtonGeneric resetButton;

        private AnchorResetListener(IConfigValue config, ButtonGeneric anchorButton, ButtonGeneric resetButton) {
            this.config = config;
            this.anchorButton = anchorButton;
            this.resetButton = resetButton;
        }

        @Override
        public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
            this.config.resetToDefault();
            this.anchorButton.setDisplayString(DlcPathConfigScreen.anchorDisplay(this.config.getName(), this.config.getStringValue()));
            this.resetButton.setEnabled(this.config.isModified());
        }
    }
}
