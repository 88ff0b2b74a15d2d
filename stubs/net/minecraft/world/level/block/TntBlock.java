// Stand-in for the host's TntBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class TntBlock extends Block {
    public TntBlock(Properties properties) {
        super(properties);
    }
}
