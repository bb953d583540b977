// Stand-in for Minecraft's PackRepository: the built-in "vanilla" pack plus "file/<name>" for each pack (folder or zip with pack.mcmeta) in a folder, and the selected ids.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

public class PackRepository {
    private static final String BUILT_IN = "vanilla";

    private final Path folder;
    private final Set<String> available = new LinkedHashSet<>();
    private List<String> selected = new ArrayList<>(List.of(BUILT_IN));

    /**
     * Takes one folder here; Minecraft's constructor takes repository sources.
     */
    public PackRepository(Path folder) {
        this.folder = folder;
    }

    /**
     * Only vanilla and folder packs are listed here; Minecraft also offers its built-in feature
     * packs, and NeoForge adds packs for mods.
     */
    public void reload() {
        available.clear();
        available.add(BUILT_IN);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                files.filter(PackRepository::isPack).sorted()
                        .forEach(file -> available.add("file/" + file.getFileName()));
            } catch (IOException e) {
                System.out.println("[resources] could not list " + folder + ": " + e);
            }
        }
        setSelected(selected);
    }

    private static boolean isPack(Path file) {
        if (Files.isDirectory(file)) {
            return Files.isRegularFile(file.resolve("pack.mcmeta"));
        }
        try (ZipFile zip = new ZipFile(file.toFile())) {
            return zip.getEntry("pack.mcmeta") != null;
        } catch (IOException e) {
            return false;
        }
    }

    public Collection<String> getAvailableIds() {
        return List.copyOf(available);
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    public boolean isAvailable(String id) {
        return available.contains(id);
    }

    public void setSelected(Collection<String> ids) {
        Set<String> kept = new LinkedHashSet<>();
        kept.add(BUILT_IN);
        for (String id : ids) {
            if (available.contains(id)) {
                kept.add(id);
            }
        }
        selected = new ArrayList<>(kept);
    }
}
