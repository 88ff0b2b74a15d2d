// Stand-in for the host's FlatLevelSource: only the members this mod calls.
package net.minecraft.world.level.levelgen;

public class FlatLevelSource {
}
