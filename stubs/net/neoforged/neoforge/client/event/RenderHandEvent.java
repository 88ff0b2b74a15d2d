// Stand-in for the host's RenderHandEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderHandEvent {
}
