// Stand-in for the host's PotionItem: only the members this mod calls.
package net.minecraft.world.item;

public class PotionItem {
}
