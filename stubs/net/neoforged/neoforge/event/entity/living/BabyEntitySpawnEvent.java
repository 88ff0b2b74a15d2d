// Stand-in for the host's BabyEntitySpawnEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class BabyEntitySpawnEvent {
}
