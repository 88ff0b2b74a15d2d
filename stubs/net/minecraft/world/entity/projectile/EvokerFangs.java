// Stand-in for the host's EvokerFangs: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class EvokerFangs {
}
