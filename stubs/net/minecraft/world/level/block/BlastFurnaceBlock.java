// Stand-in for the host's BlastFurnaceBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class BlastFurnaceBlock extends AbstractFurnaceBlock {
    public BlastFurnaceBlock(Properties properties) {
        super(properties);
    }
}
