// Stand-in for the host's ItemUtils: only the members this mod calls.
package net.minecraft.world.item;

public class ItemUtils {
}
