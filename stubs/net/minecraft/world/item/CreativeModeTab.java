// Stand-in for the host's CreativeModeTab: only the members this mod calls.
package net.minecraft.world.item;

public class CreativeModeTab {
}
