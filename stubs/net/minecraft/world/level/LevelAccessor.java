// Stand-in for the host's LevelAccessor: only the members this mod calls.
package net.minecraft.world.level;

public class LevelAccessor {
}
