// Stand-in for the host's EntityLeaveLevelEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent {
}
