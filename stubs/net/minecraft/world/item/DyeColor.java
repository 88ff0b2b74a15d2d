// Stand-in for the host's DyeColor: only the members this mod calls.
package net.minecraft.world.item;

public class DyeColor {
}
