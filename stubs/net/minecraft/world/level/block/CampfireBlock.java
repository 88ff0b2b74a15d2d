// Stand-in for the host's CampfireBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class CampfireBlock {
}
