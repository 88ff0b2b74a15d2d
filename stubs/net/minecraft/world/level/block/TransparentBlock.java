// Stand-in for the host's TransparentBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class TransparentBlock extends HalfTransparentBlock {
    public TransparentBlock(Properties properties) {
        super(properties);
    }
}
