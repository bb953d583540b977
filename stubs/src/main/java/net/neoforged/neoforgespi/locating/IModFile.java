// Stand-in for NeoForge's IModFile: where a mod's files are (its jar, or the class-path folder in a dev run).
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public class IModFile {
    private final Path filePath;

    public IModFile(Path filePath) {
        this.filePath = filePath;
    }

    public Path getFilePath() {
        return filePath;
    }
}
