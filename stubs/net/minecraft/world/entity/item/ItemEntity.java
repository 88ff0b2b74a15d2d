// Stand-in for the host's ItemEntity: only the members this mod calls.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
