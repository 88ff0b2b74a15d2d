// Stand-in for the host's XoroshiroRandomSource: only the members this mod calls.
package net.minecraft.world.level.levelgen;

public class XoroshiroRandomSource {
}
