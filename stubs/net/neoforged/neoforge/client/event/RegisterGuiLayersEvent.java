// Stand-in for the host's RegisterGuiLayersEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterGuiLayersEvent {
}
