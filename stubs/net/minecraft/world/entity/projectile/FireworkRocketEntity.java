// Stand-in for the host's FireworkRocketEntity: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class FireworkRocketEntity {
}
