// Stand-in for the host's AbstractArrow: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class AbstractArrow {
    public static class Pickup {
    }
}
