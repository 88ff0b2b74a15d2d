// Stand-in for the host's EntityJoinLevelEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent {
}
