// Stand-in for the host's ProjectileWeaponItem: only the members this mod calls.
package net.minecraft.world.item;

public class ProjectileWeaponItem {
}
