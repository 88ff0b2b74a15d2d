// Stand-in for the host's ChiseledBookShelfBlock: only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class ChiseledBookShelfBlock extends BaseEntityBlock {
    public static final List<BooleanProperty> SLOT_OCCUPIED_PROPERTIES = List.of(BlockStateProperties.CHISELED_BOOKSHELF_SLOT_0_OCCUPIED, BlockStateProperties.CHISELED_BOOKSHELF_SLOT_1_OCCUPIED, BlockStateProperties.CHISELED_BOOKSHELF_SLOT_2_OCCUPIED, BlockStateProperties.CHISELED_BOOKSHELF_SLOT_3_OCCUPIED, BlockStateProperties.CHISELED_BOOKSHELF_SLOT_4_OCCUPIED, BlockStateProperties.CHISELED_BOOKSHELF_SLOT_5_OCCUPIED);

    public ChiseledBookShelfBlock(Properties properties) {
        super(properties);
        BlockState s = defaultBlockState();
        for (BooleanProperty slot : SLOT_OCCUPIED_PROPERTIES) {
            s = s.setValue(slot, false);
        }
        registerDefaultState(s);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The host's state also holds a horizontal FACING property; this stub registers only the
        // six slot flags.
        builder.add(SLOT_OCCUPIED_PROPERTIES.toArray(new BooleanProperty[0]));
    }
}
