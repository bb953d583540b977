// Stand-in for MaLiLib's IConfigInteger: an integer option with its bounds.
package fi.dy.masa.malilib.config;

public interface IConfigInteger extends IConfigValue {
    int getIntegerValue();

    void setIntegerValue(int value);

    int getMinIntegerValue();

    int getMaxIntegerValue();
}
