// Stand-in for the host's WorldGenLevel: only the members this mod calls.
package net.minecraft.world.level;

public class WorldGenLevel {
}
