// Stand-in for the host's EntityMobGriefingEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityMobGriefingEvent {
}
