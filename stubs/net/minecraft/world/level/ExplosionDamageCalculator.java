// Stand-in for the host's ExplosionDamageCalculator: only the members this mod calls.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
