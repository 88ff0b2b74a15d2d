// Stand-in for the host's StandingAndWallBlockItem: only the members this mod calls.
package net.minecraft.world.item;

public class StandingAndWallBlockItem {
}
