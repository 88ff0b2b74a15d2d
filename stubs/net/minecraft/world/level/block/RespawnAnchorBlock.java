// Stand-in for the host's RespawnAnchorBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class RespawnAnchorBlock {
}
