// Stand-in for the host's AbstractBannerBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class AbstractBannerBlock extends BaseEntityBlock {
    public AbstractBannerBlock(Properties properties) {
        super(properties);
    }
}
