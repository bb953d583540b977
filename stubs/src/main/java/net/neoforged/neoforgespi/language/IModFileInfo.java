// Stand-in for NeoForge's IModFileInfo: the file a mod came from.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public class IModFileInfo {
    private final IModFile file;

    public IModFileInfo(IModFile file) {
        this.file = file;
    }

    public IModFile getFile() {
        return file;
    }
}
