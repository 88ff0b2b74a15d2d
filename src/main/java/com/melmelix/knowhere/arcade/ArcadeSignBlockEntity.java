/*
 * Block entity that ArcadeSignBlock creates for each sign; it stores no fields of its own and is
 * tied to ArcadeSign.SIGN_BE.
 */
package com.melmelix.knowhere.arcade;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity of the Arcade sign. */
public class ArcadeSignBlockEntity extends BlockEntity {

    public ArcadeSignBlockEntity(BlockPos pos, BlockState state) {
        super(ArcadeSign.SIGN_BE.get(), pos, state);
    }
}
