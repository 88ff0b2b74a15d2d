// Stand-in for the host's EntityTeleportEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent {
}
