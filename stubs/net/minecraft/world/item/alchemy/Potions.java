// Stand-in for the host's Potions: only the members this mod calls.
package net.minecraft.world.item.alchemy;

public class Potions {
}
