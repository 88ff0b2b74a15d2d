// Stand-in for the host's ChainBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class ChainBlock extends RotatedPillarBlock {
    public ChainBlock(Properties properties) {
        super(properties);
    }
}
