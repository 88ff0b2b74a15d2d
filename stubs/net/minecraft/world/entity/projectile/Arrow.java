// Stand-in for the host's Arrow: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class Arrow {
}
