// Stand-in for MaLiLib's IConfigResettable: an option that knows whether it differs from its default and can go back to it.
package fi.dy.masa.malilib.config;

public interface IConfigResettable {
    boolean isModified();

    void resetToDefault();
}
