/*
 * A plain build block whose one behaviour is an empty-handed click, passed straight to
 * ArcGenerators.clicked with the level, position and player.
 */
package com.melmelix.ironman.lab.generator;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Palladium block, a build material of the ARC Generator pattern. An empty-handed click tries
 * to form the generator ({@link ArcGenerators#clicked}).
 */
public class PalladiumBlock extends Block {
    /**
     * Built by simpleCodec from the constructor that takes only properties; codec() returns this
     * shared instance.
     */
    public static final MapCodec<PalladiumBlock> CODEC = simpleCodec(PalladiumBlock::new);

    public PalladiumBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The block state and hit result are not passed on, so the click's outcome depends only on
        // the level, position and player.
        return ArcGenerators.clicked(level, pos, player);
    }
}
