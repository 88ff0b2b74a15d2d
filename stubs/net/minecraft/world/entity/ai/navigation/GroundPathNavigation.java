// Stand-in for the host's GroundPathNavigation: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation {
}
