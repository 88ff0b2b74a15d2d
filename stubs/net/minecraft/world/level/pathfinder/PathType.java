// Stand-in for the host's PathType: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public class PathType {
}
