// Stand-in for NeoForge's IEventBus: listeners registered by @SubscribeEvent methods or by event type, called in order on post.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> T post(T event);
}
