// Stand-in for the host's CraftingTableBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class CraftingTableBlock extends Block {
    public CraftingTableBlock(Properties properties) {
        super(properties);
    }
}
