// Stand-in for the host's BowItem: only the members this mod calls.
package net.minecraft.world.item;

public class BowItem {
}
