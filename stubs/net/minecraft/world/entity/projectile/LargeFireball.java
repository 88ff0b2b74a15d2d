// Stand-in for the host's LargeFireball: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class LargeFireball {
}
