// Stand-in for the host's WallBannerBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class WallBannerBlock {
}
