// Stand-in for the host's EntityMountEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityMountEvent {
}
