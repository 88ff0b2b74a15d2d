// Stand-in for the host's ServerStartingEvent: only the members this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStartingEvent {
}
