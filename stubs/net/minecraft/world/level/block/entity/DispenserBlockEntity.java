// Stand-in for the host's DispenserBlockEntity: only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class DispenserBlockEntity {
}
