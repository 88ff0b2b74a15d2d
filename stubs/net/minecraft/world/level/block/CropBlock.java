// Stand-in for the host's CropBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class CropBlock {
}
