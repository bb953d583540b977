// Stand-in for MaLiLib's WidgetListConfigOptions: the list of a config screen, one row per option of the screen; it
// remembers the options' values to tell what was modified.
package fi.dy.masa.malilib.gui.widgets;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiConfigsBase.ConfigOptionWrapper;

public abstract class WidgetListConfigOptions extends WidgetListConfigOptionsBase<ConfigOptionWrapper, WidgetConfigOption> {
    protected final GuiConfigsBase parent;
    private final Map<IConfigValue, String> savedValues = new IdentityHashMap<>();

    /** zLevel and useKeybindSearch are taken as given; this stand-in has neither layers nor a search bar. */
    public WidgetListConfigOptions(int x, int y, int width, int height, int configWidth, float zLevel,
                                   boolean useKeybindSearch, GuiConfigsBase parent) {
        super(x, y, width, height, configWidth);
        this.parent = parent;
        this.clearConfigsModifiedFlag();
    }

    @Override
    protected Collection<ConfigOptionWrapper> getAllEntries() {
        return this.parent.getConfigs();
    }

    /** The widest option label, in pixels. */
    public int getMaxNameLengthWrapped(List<ConfigOptionWrapper> wrappers) {
        int max = 0;
        for (ConfigOptionWrapper wrapper : wrappers) {
            if (wrapper.getConfig() != null) {
                max = Math.max(max, this.textRenderer.width(wrapper.getConfig().getConfigGuiDisplayName()));
            }
        }
        return max;
    }

    @Override
    protected void refreshEntries() {
        this.applyPendingModifications();
        this.maxLabelWidth = this.getMaxNameLengthWrapped(List.copyOf(this.getAllEntries()));
        super.refreshEntries();
    }

    @Override
    public boolean wereConfigsModified() {
        for (WidgetConfigOption row : this.listWidgets) {
            if (row.hasPendingModifications()) {
                return true;
            }
        }
        for (Map.Entry<IConfigValue, String> saved : this.savedValues.entrySet()) {
            if (!Objects.equals(saved.getKey().getStringValue(), saved.getValue())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void applyPendingModifications() {
        for (WidgetConfigOption row : this.listWidgets) {
            row.applyNewValueToConfig();
        }
    }

    @Override
    public void clearConfigsModifiedFlag() {
        this.savedValues.clear();
        for (ConfigOptionWrapper wrapper : this.getAllEntries()) {
            IConfigBase config = wrapper.getConfig();
            if (config instanceof IConfigValue value) {
                this.savedValues.put(value, value.getStringValue());
            }
        }
    }
}
