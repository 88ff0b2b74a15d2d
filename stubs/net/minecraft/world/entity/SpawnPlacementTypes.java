// Stand-in for the host's SpawnPlacementTypes: only the members this mod calls.
package net.minecraft.world.entity;

public class SpawnPlacementTypes {
}
