// Stand-in for the host's RenderTooltipEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderTooltipEvent {
}
