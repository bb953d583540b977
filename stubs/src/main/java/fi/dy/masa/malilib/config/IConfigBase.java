// Stand-in for MaLiLib's IConfigBase: a named config option with a label and a comment for the config screens.
package fi.dy.masa.malilib.config;

public interface IConfigBase {
    String getName();

    String getComment();

    String getConfigGuiDisplayName();
}
