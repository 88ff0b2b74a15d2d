// Stand-in for the host's EntityStruckByLightningEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityStruckByLightningEvent {
}
