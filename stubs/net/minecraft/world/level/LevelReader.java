// Stand-in for the host's LevelReader: only the members this mod calls.
package net.minecraft.world.level;

public class LevelReader {
}
