// Stand-in for MaLiLib's GuiModConfigs: the config screen of one mod, showing the given options under a title.
package fi.dy.masa.malilib.config.gui;

import java.util.List;

import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.util.StringUtils;

public abstract class GuiModConfigs extends GuiConfigsBase {
    private final List<ConfigOptionWrapper> configs;

    /** modId and the flag (the project passes false) are taken as given: one flat list under the title. */
    public GuiModConfigs(String modId, List<ConfigOptionWrapper> configs, boolean flag, String titleKey) {
        super(10, 50);
        this.configs = configs;
        this.setTitle(StringUtils.translate(titleKey));
    }

    @Override
    public List<ConfigOptionWrapper> getConfigs() {
        return this.configs;
    }
}
