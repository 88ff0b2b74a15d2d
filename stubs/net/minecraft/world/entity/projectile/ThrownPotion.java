// Stand-in for the host's ThrownPotion: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class ThrownPotion {
}
