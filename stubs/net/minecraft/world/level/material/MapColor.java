// Stand-in for the host's MapColor: only the members this mod calls.
package net.minecraft.world.level.material;

public class MapColor {
}
