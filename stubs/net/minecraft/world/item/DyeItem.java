// Stand-in for the host's DyeItem: only the members this mod calls.
package net.minecraft.world.item;

public class DyeItem {
}
