// Stand-in for the host's EventHooks: only the members this mod calls.
package net.neoforged.neoforge.event;

public class EventHooks {
}
