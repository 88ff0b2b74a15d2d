package com.melmelix.knowhere.casino;

import com.melmelix.knowhere.KnowhereCity;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.realm.Realm;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Rebuilds the Knowhere casino region in the live world from the blocks of
 * the "knowhere" realm. The rebuild runs once and is recorded in the
 * ArtifactRegistry under {@link #REFIT_KEY}; a follow-up cable cleanup is
 * recorded under {@link #CABLES_KEY}.
 */
public final class CasinoWorld {
    /**
     * Changing this key makes worlds that already hold the old record rebuild again.
     */
    public static final String REFIT_KEY = "knowhere_casino_4";
    public static final String CABLES_KEY = "knowhere_sign_cables_1";
    /** The arcade sign's area at x=-25; neither pass touches it. */
    private static boolean arcadeSign(int x, int y, int z) {
        return x == -25 && z >= 45 && z <= 57 && y >= 130 && y <= 137;
    }

    private CasinoWorld() {}

    /** Block bounds of the rebuilt region. */
    public static final int BX0 = -50, BX1 = -24, BZ0 = -1, BZ1 = 48, BY0 = 123, BY1 = 158;

    /** Rebuilds the casino region from the realm once every chunk it touches
     * is loaded; returns early until then, and does nothing once the rebuild
     * is recorded. */
    public static void ensure(ServerLevel level) {
        var registry = ArtifactRegistry.get(level);
        // The registry record is written only after a full pass, so an aborted call retries on a
        // later tick.
        if (registry.isPlaced(REFIT_KEY)) return;
        for (int cx = SectionPos.blockToSectionCoord(BX0);
                cx <= SectionPos.blockToSectionCoord(BX1); cx++)
            for (int cz = SectionPos.blockToSectionCoord(BZ0);
                    cz <= SectionPos.blockToSectionCoord(BZ1); cz++)
                if (!level.isLoaded(new BlockPos(cx << 4, 124, cz << 4))) return;
        var realm = Realm.byId("knowhere");
        // Without the realm nothing is recorded, so the rebuild is tried again later.
        if (realm == null) return;
        BlockState air = Blocks.AIR.defaultBlockState();
        var pos = new BlockPos.MutableBlockPos();
        int changed = 0;
        // Every block of the region is set to the realm's block, or air where the realm has none.
        for (int y = BY0; y <= BY1; y++)
            for (int x = BX0; x <= BX1; x++)
                for (int z = BZ0; z <= BZ1; z++) {
                    if (arcadeSign(x, y, z)) continue; // the arcade owns its signage
                    BlockState want = realm.at(x, y, z);
                    if (want == null) want = air;
                    pos.set(x, y, z);
                    // Comparing by identity works because block states are shared singletons; only
                    // differing blocks are rewritten and counted.
                    if (level.getBlockState(pos) != want) {
                        level.removeBlockEntity(pos); // drop any block entity before replacing
                        level.setBlock(pos, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE); // no neighbour updates during the mass rebuild
                        changed++;
                    }
                }
        // A player standing inside rebuilt geometry gets nudged clear.
        for (ServerPlayer p : level.players())
            if (p.getX() >= BX0 && p.getX() <= BX1 + 1
                    && p.getZ() >= BZ0 && p.getZ() <= BZ1 + 1 && p.isInWall())
                p.teleportTo(-28.5, 125, 22.5);
        registry.placed(REFIT_KEY, level.dimension(), new BlockPos(-29, 125, 22));
        if (changed > 0) LogUtils.getLogger()
                .info("Infinity Bound: Knowhere casino rebuilt ({} blocks)", changed);
    }

    /** One-time pass after the casino rebuild: chains and lanterns left at the
     * dropped cable positions are reset to the realm's block there, or air. */
    public static void cleanCables(ServerLevel level) {
        var registry = ArtifactRegistry.get(level);
        // This pass waits for the rebuild record and runs at most once.
        if (registry.isPlaced(CABLES_KEY) || !registry.isPlaced(REFIT_KEY)) return;
        var dropped = KnowhereCity.droppedCables();
        for (int[] p : dropped) if (!level.isLoaded(new BlockPos(p[0], p[1], p[2]))) return;
        var realm = Realm.byId("knowhere");
        if (realm == null) return;
        var pos = new BlockPos.MutableBlockPos();
        for (int[] p : dropped) {
            if (arcadeSign(p[0], p[1], p[2])) continue; // the arcade owns its cables
            pos.set(p[0], p[1], p[2]);
            var have = level.getBlockState(pos);
            // Only chains and lanterns are reset, so anything else placed at those positions
            // stays.
            if (!have.is(Blocks.CHAIN) && !have.is(Blocks.LANTERN)) continue;
            BlockState want = realm.at(p[0], p[1], p[2]);
            if (want == null) want = Blocks.AIR.defaultBlockState();
            if (have != want) level.setBlock(pos, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        registry.placed(CABLES_KEY, level.dimension(), new BlockPos(-26, 134, 22));
    }
}
