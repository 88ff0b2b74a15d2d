// Stand-in for the host's ServerStoppedEvent: only the members this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}
