// Stand-in for the host's DropExperienceBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.util.valueproviders.IntProvider;


public class DropExperienceBlock extends Block {
    private final IntProvider xpRange;

    public DropExperienceBlock(IntProvider xpRange, Properties properties) {
        super(properties);
        this.xpRange = xpRange;
    }
}
