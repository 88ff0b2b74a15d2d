// Stand-in for the host's DispenserBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class DispenserBlock {
}
