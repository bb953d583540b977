// Stand-in for MaLiLib's ConfigBase: the name, comment and display name shared by the option classes.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigValue;

public abstract class ConfigBase implements IConfigValue {
    private final String name;
    private final String comment;
    private final String prettyName;

    protected ConfigBase(String name, String comment, String prettyName) {
        this.name = name;
        this.comment = comment;
        this.prettyName = prettyName;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getComment() {
        return this.comment;
    }

    @Override
    public String getConfigGuiDisplayName() {
        return this.prettyName == null || this.prettyName.isEmpty() ? this.name : this.prettyName;
    }
}
