// Stand-in for the host's Projectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class Projectile {
}
