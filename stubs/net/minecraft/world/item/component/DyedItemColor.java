// Stand-in for the host's DyedItemColor: only the members this mod calls.
package net.minecraft.world.item.component;

public class DyedItemColor {
}
