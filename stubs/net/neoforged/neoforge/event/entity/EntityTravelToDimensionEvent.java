// Stand-in for the host's EntityTravelToDimensionEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityTravelToDimensionEvent {
}
