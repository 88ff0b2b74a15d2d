// Stand-in for the host's Inventory: only the members this mod calls.
package net.minecraft.world.entity.player;

public class Inventory {
}
