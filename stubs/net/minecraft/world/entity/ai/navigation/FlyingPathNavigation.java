// Stand-in for the host's FlyingPathNavigation: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation {
}
