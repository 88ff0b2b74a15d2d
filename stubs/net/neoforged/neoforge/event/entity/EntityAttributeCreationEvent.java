// Stand-in for the host's EntityAttributeCreationEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityAttributeCreationEvent {
}
