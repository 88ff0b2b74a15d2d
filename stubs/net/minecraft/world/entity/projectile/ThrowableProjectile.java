// Stand-in for the host's ThrowableProjectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class ThrowableProjectile {
}
