// Stand-in for the host's RandomState: only the members this mod calls.
package net.minecraft.world.level.levelgen;

public class RandomState {
}
