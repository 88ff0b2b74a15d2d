// Stand-in for the host's PathfinderMob: only the members this mod calls.
package net.minecraft.world.entity;

public class PathfinderMob {
}
