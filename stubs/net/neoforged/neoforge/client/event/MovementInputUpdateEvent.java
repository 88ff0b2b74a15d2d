// Stand-in for the host's MovementInputUpdateEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class MovementInputUpdateEvent {
}
