// Stand-in for NeoForge's ModList: the loaded mods (the game itself as "minecraft" and "neoforge", then each mod found).
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();
    private final List<ModContainer> ordered = new ArrayList<>();

    private ModList() {
        reset();
    }

    public static ModList get() {
        return INSTANCE;
    }

    synchronized void reset() {
        containers.clear();
        ordered.clear();
        Path gameJar = Path.of(ModList.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        IModFileInfo file = new IModFileInfo(new IModFile(gameJar));
        add(new ModContainer(new IModInfo("minecraft", FMLLoader.versionInfo().mcVersion(), "Minecraft", file)));
        add(new ModContainer(new IModInfo("neoforge", FMLLoader.versionInfo().neoForgeVersion(), "NeoForge", file)));
    }

    synchronized void add(ModContainer container) {
        containers.put(container.getModId(), container);
        ordered.add(container);
    }

    /** The loaded mods in load order (the stand-in's own helper for the mods list). */
    public synchronized List<ModContainer> containers() {
        return List.copyOf(ordered);
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public IModFileInfo getModFileById(String modId) {
        ModContainer container = containers.get(modId);
        return container == null ? null : container.getModInfo().getOwningFile();
    }

    public List<IModInfo> getMods() {
        return containers().stream().map(ModContainer::getModInfo).toList();
    }
}
