// Stand-in for the host's FishingHook: only the members this mod calls.
package net.minecraft.world.entity.projectile;

public class FishingHook {
}
