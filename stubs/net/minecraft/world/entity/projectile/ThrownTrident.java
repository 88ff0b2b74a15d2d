// Stand-in for the host's ThrownTrident: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class ThrownTrident {
}
