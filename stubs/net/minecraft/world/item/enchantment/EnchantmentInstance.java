// Stand-in for the host's EnchantmentInstance: only the members this mod calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentInstance {
}
