// Stand-in for MaLiLib's IConfigValue: an option whose value reads and writes as a string (what the config rows edit).
package fi.dy.masa.malilib.config;

public interface IConfigValue extends IConfigBase, IConfigResettable {
    String getStringValue();

    void setValueFromString(String value);
}
