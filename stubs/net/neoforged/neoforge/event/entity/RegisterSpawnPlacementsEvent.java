// Stand-in for the host's RegisterSpawnPlacementsEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity;

public class RegisterSpawnPlacementsEvent {
}
