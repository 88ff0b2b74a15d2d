/*
 * Lets a player leave a ship interior through the hatch. The block has no state properties; on the
 * server, a right-click by a ServerPlayer passes that player and the clicked position to
 * InteriorTransfer.useHatch.
 */
package com.melmelix.space.ship.interior;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The hatch inside a ship's interior; right-click steps out of the interior ({@link InteriorTransfer#useHatch}). */
public class HatchFieldBlock extends Block {

    public HatchFieldBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
            BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            InteriorTransfer.useHatch(sp, pos);
        }
        // Succeeds on both sides, so the client swings the arm even though the transfer runs only
        // on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
