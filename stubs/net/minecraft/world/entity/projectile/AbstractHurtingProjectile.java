// Stand-in for the host's AbstractHurtingProjectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class AbstractHurtingProjectile {
}
