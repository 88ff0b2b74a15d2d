// Stand-in for the host's SwordItem: only the members this mod calls.
package net.minecraft.world.item;

public class SwordItem {
}
