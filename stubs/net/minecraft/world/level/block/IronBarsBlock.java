// Stand-in for the host's IronBarsBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class IronBarsBlock extends CrossCollisionBlock {
    public IronBarsBlock(Properties properties) {
        super(properties);
    }
}
