// Stand-in for the host's Climate: only the members this mod calls.
package net.minecraft.world.level.biome;

public class Climate {
}
