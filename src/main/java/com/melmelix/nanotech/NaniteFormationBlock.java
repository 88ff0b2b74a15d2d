package com.melmelix.nanotech;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * One block of a grown construct. Inert matter: it only glints.
 *
 * <p>When a player breaks one, it leaves a {@linkplain NaniteScarBlock scar} carrying the same
 * {@linkplain #spire spire} flag, so a broken tip stays a tip.
 */
public class NaniteFormationBlock extends Block {

    /**
     * The codec always builds the non-spire variant; the spire flag is not part of the properties
     * it carries.
     */
    public static final MapCodec<NaniteFormationBlock> CODEC =
            simpleCodec(p -> new NaniteFormationBlock(p, false));

    private static final Vector3f GLINT = new Vector3f(0.72F, 0.90F, 1.0F);

    private final boolean spire;

    public NaniteFormationBlock(BlockBehaviour.Properties properties, boolean spire) {
        super(properties);
        this.spire = spire;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    public boolean spire() {
        return spire;
    }

    @Override
    public void playerDestroy(
            Level level,
            Player player,
            BlockPos pos,
            BlockState state,
            BlockEntity be,
            ItemStack tool) {
        super.playerDestroy(level, player, pos, state, be, tool);
        // Placed only if the break really left air, so a block something else has since filled
        // stays as it is.
        if (!level.isClientSide && level.getBlockState(pos).isAir()) {
            level.setBlock(pos,
                    NanoRegistry.NANITE_SCAR.get()
                            .defaultBlockState()
                            .setValue(NaniteScarBlock.SPIRE, spire),
                    Block.UPDATE_ALL);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Only a small chance per tick, so the formation glints rather than strobes.
        if (random.nextInt(spire ? 3 : 9) != 0) {
            return;
        }
        double x = pos.getX() + random.nextDouble();
        double y = pos.getY() + random.nextDouble();
        double z = pos.getZ() + random.nextDouble();
        // Of the spire's glints, about one in three is an upward end-rod spark just above the top
        // face rather than dust.
        if (spire && random.nextInt(3) == 0) {
            // A spire sometimes discharges upward from its top face.
            level.addParticle(ParticleTypes.END_ROD, x, pos.getY() + 1.05, z, 0.0, 0.01, 0.0);
        } else {
            level.addParticle(new DustParticleOptions(GLINT, 0.45F), x, y, z, 0.0, 0.0, 0.0);
        }
    }
}
