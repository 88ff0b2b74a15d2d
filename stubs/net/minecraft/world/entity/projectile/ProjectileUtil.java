// Stand-in for the host's ProjectileUtil: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
