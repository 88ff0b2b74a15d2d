// Stand-in for the host's RenderBlockScreenEffectEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderBlockScreenEffectEvent {
}
