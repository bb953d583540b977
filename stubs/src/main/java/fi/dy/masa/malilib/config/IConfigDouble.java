// Stand-in for MaLiLib's IConfigDouble: a decimal option with its bounds.
package fi.dy.masa.malilib.config;

public interface IConfigDouble extends IConfigValue {
    double getDoubleValue();

    void setDoubleValue(double value);

    double getMinDoubleValue();

    double getMaxDoubleValue();
}
