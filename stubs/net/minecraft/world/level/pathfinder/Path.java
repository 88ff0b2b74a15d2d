// Stand-in for the host's Path: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public class Path {
}
