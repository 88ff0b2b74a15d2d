// Stand-in for the host's Skeleton: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class Skeleton {
}
