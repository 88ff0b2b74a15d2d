// Stand-in for the host's RenderNameTagEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderNameTagEvent {
}
