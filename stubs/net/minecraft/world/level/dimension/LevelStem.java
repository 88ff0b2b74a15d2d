// Stand-in for the host's LevelStem: only the members this mod calls.
package net.minecraft.world.level.dimension;

public class LevelStem {
}
