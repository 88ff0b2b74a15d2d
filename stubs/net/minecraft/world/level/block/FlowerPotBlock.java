// Stand-in for the host's FlowerPotBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class FlowerPotBlock extends Block {
    public FlowerPotBlock(Properties properties) {
        super(properties);
    }
}
