// Stand-in for the host's PathNavigation: only the members this mod calls.
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
