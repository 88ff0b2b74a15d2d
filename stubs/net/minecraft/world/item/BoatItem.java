// Stand-in for the host's BoatItem: only the members this mod calls.
package net.minecraft.world.item;

public class BoatItem {
}
