// Stand-in for the host's ItemStack: only the members this mod calls.
package net.minecraft.world.item;

public class ItemStack {
}
