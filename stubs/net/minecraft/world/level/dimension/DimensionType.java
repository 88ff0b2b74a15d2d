// Stand-in for the host's DimensionType: only the members this mod calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
}
