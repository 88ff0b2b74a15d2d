// Stand-in for the host's Node: only the members this mod calls.
package net.minecraft.world.level.pathfinder;

public class Node {
}
