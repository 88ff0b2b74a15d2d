// Stand-in for the host's FenceBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class FenceBlock extends CrossCollisionBlock {
    public FenceBlock(Properties properties) {
        super(properties);
    }
}
