// Stand-in for the host's SpawnEggItem: only the members this mod calls.
package net.minecraft.world.item;

public class SpawnEggItem {
}
