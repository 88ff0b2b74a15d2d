// Stand-in for the host's RegisterDimensionSpecialEffectsEvent: only the members this mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterDimensionSpecialEffectsEvent {
}
