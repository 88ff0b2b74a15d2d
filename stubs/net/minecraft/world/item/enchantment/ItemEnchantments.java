// Stand-in for the host's ItemEnchantments: only the members this mod calls.
package net.minecraft.world.item.enchantment;

public class ItemEnchantments {
}
