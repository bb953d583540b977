// Stand-in for MaLiLib's IConfigSlider: a number option that a config row may show as a slider instead of a text field.
package fi.dy.masa.malilib.config;

public interface IConfigSlider extends IConfigValue {
    boolean shouldUseSlider();
}
