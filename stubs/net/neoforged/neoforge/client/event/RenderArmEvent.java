// Stand-in for the host's RenderArmEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RenderArmEvent {
}
