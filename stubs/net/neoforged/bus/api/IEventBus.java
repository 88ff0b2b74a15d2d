// Stand-in for the host's IEventBus: only the members this mod calls.
package net.neoforged.bus.api;

public class IEventBus {
}
