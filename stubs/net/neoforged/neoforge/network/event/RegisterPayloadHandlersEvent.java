// Stand-in for the host's RegisterPayloadHandlersEvent: only the members this mod calls.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
