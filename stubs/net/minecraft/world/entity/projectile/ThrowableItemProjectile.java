// Stand-in for the host's ThrowableItemProjectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class ThrowableItemProjectile {
}
