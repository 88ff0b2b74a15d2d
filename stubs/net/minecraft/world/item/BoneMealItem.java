// Stand-in for the host's BoneMealItem: bone meal used on a block that can be fertilised.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * On a block that takes bone meal: one meal is spent and, on the server, the block grows when
     * its own roll succeeds. Anything else passes.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BonemealableBlock block) || !block.isValidBonemealTarget(level, pos, state)) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel server) {
            if (block.isBonemealSuccess(level, server.random, pos, state)) {
                block.performBonemeal(server, server.random, pos, state);
            }
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
