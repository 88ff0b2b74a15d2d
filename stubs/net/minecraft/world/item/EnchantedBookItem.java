// Stand-in for the host's EnchantedBookItem: only the members this mod calls.
package net.minecraft.world.item;

public class EnchantedBookItem {
}
