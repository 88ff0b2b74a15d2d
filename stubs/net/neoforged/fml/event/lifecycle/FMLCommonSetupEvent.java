// Stand-in for the host's FMLCommonSetupEvent: only the members this mod calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
