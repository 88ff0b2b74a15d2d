// Stand-in for the host's ShieldItem: only the members this mod calls.
package net.minecraft.world.item;

public class ShieldItem {
}
