// Stand-in for the host's SmallFireball: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class SmallFireball {
}
