// Stand-in for the host's ServerStartedEvent: only the members this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStartedEvent {
}
