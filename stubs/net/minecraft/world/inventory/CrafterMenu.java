// Stand-in for the host's CrafterMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class CrafterMenu {
}
