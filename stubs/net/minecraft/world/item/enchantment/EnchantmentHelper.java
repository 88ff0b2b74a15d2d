// Stand-in for the host's EnchantmentHelper: only the members this mod calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
