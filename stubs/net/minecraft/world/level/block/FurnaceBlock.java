// Stand-in for the host's FurnaceBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class FurnaceBlock extends AbstractFurnaceBlock {
    public FurnaceBlock(Properties properties) {
        super(properties);
    }
}
