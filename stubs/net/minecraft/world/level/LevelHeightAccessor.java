// Stand-in for the host's LevelHeightAccessor: only the members this mod calls.
package net.minecraft.world.level;

public class LevelHeightAccessor {
}
