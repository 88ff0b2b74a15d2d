// Stand-in for the host's ServerAboutToStartEvent: only the members this mod calls.
package net.neoforged.neoforge.event.server;

public class ServerAboutToStartEvent {
}
