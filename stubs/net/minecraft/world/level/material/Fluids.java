// Stand-in for the host's Fluids: only the members this mod calls.
package net.minecraft.world.level.material;

public class Fluids {
}
