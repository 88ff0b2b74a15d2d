/*
 * Every 40 ticks on the host level, once the forge hall chunk is loaded and both supporting walls
 * stand, removes every banner in a box of the hall and hangs two red wall banners facing each
 * other. The change is recorded under DONE in the overworld's ArtifactRegistry, which ends all
 * later runs.
 */
package com.melmelix.world.asgard;

import com.melmelix.space.site.SpaceSites;
import com.melmelix.world.ArtifactRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * One-time swap, on the host level, of the banners in the forge hall for two red
 * wall banners; done once recorded in the {@link ArtifactRegistry}.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StaleBanners {

    private StaleBanners() {}

    private static final String DONE = "asgard_forge_banners_v1";

    @SubscribeEvent
    public static void onTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.getGameTime() % 40 != 7 || !SpaceSites.isHost(level)) return;

        // The chunk check covers the whole box: cx 26 >> 4 is chunk 1 (x 16 to 31) and cz -72 >> 4
        // is chunk -5 (z -80 to -65), which hold x 18 to 29 and z -74 to -70.
        int floor = 307, cx = 26, cz = -72;
        if (!level.hasChunk(cx >> 4, cz >> 4)) return;
        // The registry always comes from the overworld, whichever level is ticking.
        ArtifactRegistry reg = ArtifactRegistry.get(level.getServer().overworld());
        if (reg.isPlaced(DONE)) return;

        // Both walls the new banners hang on must be standing.
        BlockPos tripA = new BlockPos(cx, floor + 4, cz - 2);
        BlockPos tripB = new BlockPos(cx, floor + 4, cz + 2);
        // Banner A faces south and hangs on the block north of it, and banner B hangs on the block
        // south of it. If either wall is air, the tick returns and is tried again 40 ticks later.
        if (level.getBlockState(tripA.north()).isAir() || level.getBlockState(tripB.south()).isAir()) {
            return;
        }

        // Clear every banner in the hall section.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The box includes the two new banner spots, so clearing has to happen before placing.
        // Flag 2 sends the change to clients without neighbour updates.
        for (int bx = 18; bx < 30; bx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int k = 1; k <= 6; k++) {
                    p.set(bx, floor + k, cz + dz);
                    if (level.getBlockState(p).getBlock() instanceof AbstractBannerBlock) {
                        level.setBlock(p, Blocks.AIR.defaultBlockState(), 2);
                    }
                }
            }
        }

        level.setBlock(tripA, wall(Direction.SOUTH), 2);
        level.setBlock(tripB, wall(Direction.NORTH), 2);
        // Recording comes last, so an earlier return leaves the swap to be retried.
        reg.placed(DONE, level.dimension(), tripA);
    }

    private static BlockState wall(Direction facing) {
        return Blocks.RED_WALL_BANNER.defaultBlockState()
                .setValue(WallBannerBlock.FACING, facing);
    }
}
