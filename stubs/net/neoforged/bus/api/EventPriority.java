// Stand-in for the host's EventPriority: only the members this mod calls.
package net.neoforged.bus.api;

public class EventPriority {
}
