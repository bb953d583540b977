// Stand-in for NeoForge's ModLoadingContext: the container of the mod being constructed or receiving its mod-bus event.
package net.neoforged.fml;

import java.util.function.Supplier;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    /**
     * One value shared by all threads here, whereas NeoForge keeps the active container per
     * thread.
     */
    private static volatile ModContainer active;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    static void setActiveContainer(ModContainer container) {
        active = container;
    }

    /** The mod being loaded; outside mod loading, the game's own "minecraft" container. */
    public ModContainer getActiveContainer() {
        ModContainer container = active;
        return container != null ? container : ModList.get().getModContainerById("minecraft").orElseThrow();
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        getActiveContainer().registerExtensionPoint(point, extension);
    }
}
