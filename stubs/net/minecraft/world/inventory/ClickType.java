// Stand-in for the host's ClickType: only the members this mod calls.
package net.minecraft.world.inventory;

public class ClickType {
}
