// Stand-in for the host's EnchantmentEffectComponents: only the members this mod calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentEffectComponents {
}
