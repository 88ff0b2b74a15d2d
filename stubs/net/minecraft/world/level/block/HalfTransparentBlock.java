// Stand-in for the host's HalfTransparentBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class HalfTransparentBlock extends Block {
    public HalfTransparentBlock(Properties properties) {
        super(properties);
    }
}
