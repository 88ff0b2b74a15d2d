// Stand-in for the host's PlayerSetSpawnEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerSetSpawnEvent {
}
