// Stand-in for the host's FallingBlockEntity: only the members this mod calls.
package net.minecraft.world.entity.item;

public class FallingBlockEntity {
}
