// Stand-in for the host's AbstractCauldronBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class AbstractCauldronBlock extends Block {
    public AbstractCauldronBlock(Properties properties) {
        super(properties);
    }
}
