// Stand-in for the host's ComputeFovModifierEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class ComputeFovModifierEvent {
}
