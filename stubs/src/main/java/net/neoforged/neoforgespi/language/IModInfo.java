// Stand-in for NeoForge's IModInfo: a mod's id, version and display name from its neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

/**
 * Unlike NeoForge's interface, a class holding only four fixed values.
 */
public class IModInfo {
    private final String modId;
    private final String version;
    private final String displayName;
    private final IModFileInfo owningFile;

    public IModInfo(String modId, String version, String displayName, IModFileInfo owningFile) {
        this.modId = modId;
        this.version = version;
        this.displayName = displayName;
        this.owningFile = owningFile;
    }

    public String getModId() {
        return modId;
    }

    public String getVersion() {
        return version;
    }

    public String getDisplayName() {
        return displayName;
    }

    public IModFileInfo getOwningFile() {
        return owningFile;
    }
}
