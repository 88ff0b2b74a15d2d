// Stand-in for the host's SweetBerryBushBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class SweetBerryBushBlock {
}
