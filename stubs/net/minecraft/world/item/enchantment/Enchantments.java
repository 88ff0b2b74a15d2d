// Stand-in for the host's Enchantments: only the members this mod calls.
package net.minecraft.world.item.enchantment;

public class Enchantments {
}
