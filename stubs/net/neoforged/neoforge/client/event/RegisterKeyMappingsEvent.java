// Stand-in for the host's RegisterKeyMappingsEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent {
}
