package com.melmelix.mystic.portal;

import com.melmelix.mystic.MysticConfig;
import com.melmelix.travel.TravelMenus;
import com.melmelix.world.TeleportLock;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

/**
 * Which dimensions a gate may use, and where a body can safely arrive.
 */
public final class PortalSafety {

    private PortalSafety() {}

    /**
     * May a gate sit in this dimension at all?
     *
     * <p>The dimension must exist on the server, must not be on the configured blocklist
     * ({@link MysticConfig#blockedDimensions}), and must not have "flashback" in its path.
     *
     * @return whether a gate may be opened here
     */
    public static boolean dimensionPermitted(MinecraftServer server, ResourceKey<Level> dim) {
        // An unloaded or unknown dimension key is refused before the blocklist is read.
        if (server.getLevel(dim) == null) return false;

        // Blocklist entries must be full "namespace:path" ids; the match is exact and
        // case-sensitive.
        String id = dim.location().toString();
        for (String blocked : MysticConfig.blockedDimensions()) {
            if (id.equals(blocked)) return false;
        }
        // Any namespace whose path contains "flashback" is refused, even if it is not listed.
        return !dim.location().getPath().contains("flashback");
    }

    /** Whether the player's current spot may be saved as a destination. */
    public static boolean maySaveHere(ServerPlayer p) {
        // The search runs without loading, so an unloaded spot cannot be saved.
        return dimensionPermitted(p.server, p.level().dimension())
                && !TravelMenus.hidden(p.level())
                && !TeleportLock.locked(p)
                && safeNear(p.serverLevel(), p.position(), false) != null;
    }

    /** Load the chunk at a point and add a portal ticket keeping the area around it loaded. */
    public static void hold(ServerLevel level, Vec3 at) {
        BlockPos b = BlockPos.containing(at);
        // Block to chunk coordinates: x = 37 gives chunk 2. The chunk is generated up to FULL if
        // needed.
        level.getChunkSource().getChunk(b.getX() >> 4, b.getZ() >> 4, ChunkStatus.FULL, true);
        // Radius 2 keeps a 5 by 5 chunk square around the target loaded until the ticket expires.
        level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(b), 2, b);
    }

    /**
     * The nearest place to stand that is not inside solid blocks, hazards, or outside the
     * build height. Null means nowhere suitable was found.
     *
     * <p>{@code load} forces the target chunk in first; without it an unloaded chunk
     * yields null.
     */
    public static Vec3 safeNear(ServerLevel level, Vec3 at, boolean load) {
        // The small lift keeps a point sitting exactly on a block top, e.g. y = 64.0 from float
        // error 63.9999, in the right block.
        BlockPos feet = BlockPos.containing(at.x, at.y + 0.01, at.z);
        if (load) {
            hold(level, at);
        } else if (!level.hasChunkAt(feet)) {
            return null;
        }

        if (standable(level, feet)) {
            // The caller's x and z are kept; only y snaps to the block floor.
            return new Vec3(at.x, feet.getY(), at.z);
        }

        // Search outward in rings of growing radius, alternating below and above.
        for (int r = 1; r <= 3; r++) {
            for (int dy = 0; dy <= 4; dy++) {
                for (int s = -1; s <= 1; s += 2) {
                    int y = dy * s;
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            // At dy = 0 only the ring edge is tried, since inner cells were
                            // covered by smaller rings; at other heights the full square is tried.
                            if (Math.max(Math.abs(dx), Math.abs(dz)) != r && dy == 0) continue;
                            BlockPos p = feet.offset(dx, y, dz);
                            if (!level.hasChunkAt(p)) continue;
                            if (standable(level, p)) {
                                // Found cells are centred in the block, e.g. (10, 64, -3) gives
                                // (10.5, 64, -2.5).
                                return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                            }
                        }
                    }
                }
            }
        }

        // Finally, look straight down a few blocks.
        for (int dy = 1; dy <= 6; dy++) {
            // Reaches past the 4-block ring search, down to 6 below the feet.
            BlockPos p = feet.below(dy);
            if (level.hasChunkAt(p) && standable(level, p)) {
                return new Vec3(at.x, p.getY(), at.z);
            }
        }
        return null;
    }

    public static boolean standable(ServerLevel level, BlockPos feet) {
        // Needs room for feet and head plus a floor inside the build range; the bottom layer
        // itself is never used.
        if (feet.getY() <= level.getMinBuildHeight()
                || feet.getY() + 2 >= level.getMaxBuildHeight()) {
            return false;
        }
        return clear(level, feet) && clear(level, feet.above()) && floor(level, feet.below());
    }

    private static boolean clear(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // Passable but harmful blocks are refused as well as solid ones.
        return s.getCollisionShape(level, p).isEmpty()
                && !s.getFluidState().is(FluidTags.LAVA)
                && !s.is(BlockTags.FIRE)
                && !s.is(Blocks.SWEET_BERRY_BUSH)
                && !s.is(Blocks.POWDER_SNOW)
                && !s.is(Blocks.CACTUS);
    }

    private static boolean floor(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        if (s.getFluidState().is(FluidTags.LAVA)) return false;
        if (s.is(Blocks.MAGMA_BLOCK) || s.is(BlockTags.CAMPFIRES)) return false;
        // Water counts as a floor even with no collision shape; lava, magma and campfires never
        // do.
        return !s.getCollisionShape(level, p).isEmpty() || s.getFluidState().is(FluidTags.WATER);
    }
}
