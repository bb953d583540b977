// Stand-in for MaLiLib's GuiConfigsBase: a MaLiLib list screen whose list shows config options, one row each, the
// value column configWidth wide. When the screen is left, text typed into its rows is written into the options.
package fi.dy.masa.malilib.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOption;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions;

public abstract class GuiConfigsBase extends GuiListBase<GuiConfigsBase.ConfigOptionWrapper, WidgetConfigOption, WidgetListConfigOptions> {
    private int configWidth = 204;

    protected GuiConfigsBase(int listX, int listY) {
        super(listX, listY);
    }

    public abstract List<ConfigOptionWrapper> getConfigs();

    public int getConfigWidth() {
        return this.configWidth;
    }

    public void setConfigWidth(int configWidth) {
        this.configWidth = configWidth;
    }

    /** There is no search bar in this stand-in, so never a keybind search. */
    public boolean useKeybindSearch() {
        return false;
    }

    @Override
    protected int getBrowserWidth() {
        return this.width - 20;
    }

    @Override
    protected int getBrowserHeight() {
        return this.height - 80;
    }

    @Override
    public void removed() {
        if (this.getListWidget() != null) {
            this.getListWidget().applyPendingModifications();
        }
        super.removed();
    }

    public static class ConfigOptionWrapper {
        private final IConfigBase config;

        public ConfigOptionWrapper(IConfigBase config) {
            this.config = config;
        }

        public IConfigBase getConfig() {
            return this.config;
        }

        public static List<ConfigOptionWrapper> createFor(Collection<? extends IConfigBase> configs) {
            List<ConfigOptionWrapper> wrappers = new ArrayList<>();
            for (IConfigBase config : configs) {
                wrappers.add(new ConfigOptionWrapper(config));
            }
            return wrappers;
        }
    }
}
