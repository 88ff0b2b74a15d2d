// Stand-in for the host's SubscribeEvent: only the members this mod calls.
package net.neoforged.bus.api;

public @interface SubscribeEvent {
}
