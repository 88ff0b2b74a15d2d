// Stand-in for the host's RegisterClientReloadListenersEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterClientReloadListenersEvent {
}
