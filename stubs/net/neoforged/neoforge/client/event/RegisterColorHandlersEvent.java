// Stand-in for the host's RegisterColorHandlersEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterColorHandlersEvent {
}
