package com.melmelix.knowhere.restaurant;

import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.realm.Realm;
import com.mojang.logging.LogUtils;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Rebuilds the Boot of Jemiah in Knowhere once: when every chunk of its
 * cuboid is loaded, the cuboid is repainted from the "knowhere" realm, players
 * stuck in walls are moved to the door, and the refit is recorded.
 */
@EventBusSubscriber(modid = "melmelix")
public final class JemiahWorld {
    private JemiahWorld() {}

    /** Marker recorded in the artifact registry once the rebuild is done. */
    public static final String REFIT_KEY = "knowhere_jemiah_1";

    /** The rebuilt cuboid, inclusive. */
    public static final int BX0 = -38;
    public static final int BX1 = -5;
    public static final int BZ0 = -47;
    public static final int BZ1 = -3;
    public static final int BY0 = 123;
    public static final int BY1 = 139;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Only checks every 100 ticks per player; the offset of 23 spreads the check away from
        // other periodic work.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 100 == 23
                && Restaurant.isKnowhere(player.level())) {
            ensure(player.serverLevel());
        }
    }

    public static void ensure(ServerLevel level) {
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        // Runs once per world; after the marker is set, later ticks return here.
        if (registry.isPlaced(REFIT_KEY)) return;
        // Every footprint chunk must be loaded before anything is touched.
        for (int cx = SectionPos.blockToSectionCoord(BX0); cx <= SectionPos.blockToSectionCoord(BX1); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(BZ0); cz <= SectionPos.blockToSectionCoord(BZ1); cz++) {
                // Tests one block in each chunk; the y of 124 is the floor, but any height works
                // for a loaded check.
                if (!level.isLoaded(new BlockPos(cx << 4, 124, cz << 4))) return;
            }
        }
        Realm realm = Realm.byId("knowhere");
        // With the realm missing nothing is recorded, so the rebuild is retried on a later check.
        if (realm == null) return;
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int changed = 0;
        // Paint the realm's state (air where it has none) and count real changes.
        // Flags 18: notify clients, skip neighbour shape updates.
        for (int y = BY0; y <= BY1; y++) {
            for (int x = BX0; x <= BX1; x++) {
                for (int z = BZ0; z <= BZ1; z++) {
                    BlockState want = realm.at(x, y, z);
                    if (want == null) want = air;
                    m.set(x, y, z);
                    // Identity comparison is enough, since block states are shared instances.
                    if (level.getBlockState(m) != want) {
                        // The old block entity is removed first so it does not survive under a
                        // different block.
                        level.removeBlockEntity(m);
                        level.setBlock(m, want, 18);
                        changed++;
                    }
                }
            }
        }
        // Players left inside a wall by the repaint are moved to the door.
        double[] in = JemiahSpots.DOOR_IN;
        for (ServerPlayer player : level.players()) {
            // BX1 + 1 and BZ1 + 1 include the full width of the last blocks.
            if (player.getX() >= BX0 && player.getX() <= BX1 + 1
                    && player.getZ() >= BZ0 && player.getZ() <= BZ1 + 1
                    && player.isInWall()) {
                player.teleportTo(in[0], in[1], in[2]);
            }
        }
        // Recorded even if no block changed, so the rebuild never runs twice.
        registry.placed(REFIT_KEY, level.dimension(), BlockPos.containing(in[0], in[1], in[2]));
        if (changed > 0) {
            LogUtils.getLogger().info("Infinity Bound: Knowhere's Boot of Jemiah rebuilt ({} blocks)", changed);
        }
    }
}
