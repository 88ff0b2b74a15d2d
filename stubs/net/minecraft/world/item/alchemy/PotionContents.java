// Stand-in for the host's PotionContents: only the members this mod calls.
package net.minecraft.world.item.alchemy;

public class PotionContents {
}
