// Stand-in for the host's WitherSkeleton: only the members this mod calls.
package net.minecraft.world.entity.monster;

public class WitherSkeleton {
}
