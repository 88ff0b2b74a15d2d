// Stand-in for the host's NoiseColumn: only the members this mod calls.
package net.minecraft.world.level;

public class NoiseColumn {
}
