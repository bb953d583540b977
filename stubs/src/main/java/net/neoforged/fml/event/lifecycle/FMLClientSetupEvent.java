// Stand-in for NeoForge's FMLClientSetupEvent: posted on each mod's bus once the client has loaded the mods.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLClientSetupEvent extends Event {
}
