// Stand-in for the host's DiggerItem: only the members this mod calls.
package net.minecraft.world.item;

public class DiggerItem {
}
