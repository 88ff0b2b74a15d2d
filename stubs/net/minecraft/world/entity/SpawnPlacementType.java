// Stand-in for the host's SpawnPlacementType: only the members this mod calls.
package net.minecraft.world.entity;

public interface SpawnPlacementType {
}
