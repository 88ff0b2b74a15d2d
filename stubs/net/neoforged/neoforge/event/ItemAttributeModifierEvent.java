// Stand-in for the host's ItemAttributeModifierEvent: only the members this mod calls.
package net.neoforged.neoforge.event;

public class ItemAttributeModifierEvent {
}
