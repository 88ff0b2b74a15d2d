// Stand-in for the host's WaterBoundPathNavigation: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class WaterBoundPathNavigation {
}
