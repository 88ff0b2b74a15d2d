package com.melmelix.quantum.realm.islands;

import com.melmelix.quantum.realm.QuantumIslands;
import com.melmelix.quantum.realm.QuantumRealm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registry, shape cache, and the per-player spawn manager for drifting islands. Every
 *  {@link #PERIOD} ticks the manager spawns islands near players, and each entity discards
 *  itself once no player is within range. */
public final class DriftIslands {

    private DriftIslands() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "melmelix");

    public static final DeferredHolder<EntityType<?>, EntityType<DriftIslandEntity>> DRIFT_ISLAND =
            ENTITIES.register("drift_island", () -> EntityType.Builder
                    .of(DriftIslandEntity::new, MobCategory.MISC)
                    .sized(1.0f, 1.0f).fireImmune().noSummon().noSave()
                    .clientTrackingRange(12).updateInterval(20)
                    .build("drift_island"));

    /** Spawning/despawning distance from players, in blocks (horizontally). */
    public static final int RANGE = 150, KEEP = 220;
    /** Per-player candidate cap and global cap. */
    public static final int PER_PLAYER = 8, MAX = 48;
    /** Manager cadence in ticks. */
    public static final int PERIOD = 20;

    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        NeoForge.EVENT_BUS.addListener(DriftIslands::onLevelTick);
    }

    // ---- shape cache ----------------------------------------------------------------------

    private static final Map<Long, QuantumIslands.Shape> SHAPES = new ConcurrentHashMap<>();

    /** The island's shape, memoised per grid cell; the cache is cleared once it grows past 4096. */
    public static QuantumIslands.Shape shape(QuantumIslands.Drift d) {
        // The high 32 bits hold gx and the low 32 bits hold gz masked to unsigned, so a negative
        // gz cannot sign-extend into gx's half.
        long key = ((long) d.gx << 32) ^ (d.gz & 0xffffffffL);
        // The whole map is cleared rather than evicting entries, which caps memory and costs a
        // rebuild of the shapes in use.
        if (SHAPES.size() > 4096) SHAPES.clear();
        return SHAPES.computeIfAbsent(key, k -> QuantumIslands.shape(d));
    }

    // ---- the manager ----------------------------------------------------------------------

    private static final Map<Long, DriftIslandEntity> ACTIVE = new HashMap<>();

    private static long key(int gx, int gz) { return ((long) gx << 32) ^ (gz & 0xffffffffL); }

    private static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !QuantumRealm.isLevel(level)) return;
        // Runs once per PERIOD, at game time 7 mod 20.
        if (level.getGameTime() % PERIOD != 7) return;

        // Forget islands that self-despawned or left this level.
        ACTIVE.values().removeIf(e -> e.isRemoved() || e.level() != level);
        if (level.players().isEmpty()) return;

        double[] at = new double[3];
        long now = level.getGameTime();
        for (ServerPlayer p : level.players()) {
            // Candidates near this player, nearest (horizontally) first; only the first
            // PER_PLAYER of them are considered.
            List<QuantumIslands.Drift> near = new ArrayList<>(QuantumIslands.driftsNear(p.getX(), p.getZ(), RANGE));
            near.sort(Comparator.comparingDouble(
                    d -> (d.ax - p.getX()) * (d.ax - p.getX()) + (d.az - p.getZ()) * (d.az - p.getZ())));
            int n = 0;
            for (QuantumIslands.Drift d : near) {
                // n counts every candidate, including those already active, so a player never
                // looks past the nearest eight.
                if (++n > PER_PLAYER || ACTIVE.size() >= MAX) break;
                long k = key(d.gx, d.gz);
                if (ACTIVE.containsKey(k)) continue;
                QuantumIslands.pos(d, now, at);
                BlockPos probe = BlockPos.containing(at[0], at[1], at[2]);
                // Spawning in a chunk that isn't entity-ticking would stall the entity; the cell
                // is retried on a later pass.
                if (!level.isPositionEntityTicking(probe)) continue; // not ticking yet: try on a later pass
                DriftIslandEntity e = DriftIslandEntity.create(level, d);
                if (e != null && level.addFreshEntity(e)) { ACTIVE.put(k, e); }
            }
        }
    }

    /** Called by the entity every 40 ticks: is this drift still relevant (and not a duplicate)? */
    static boolean wanted(DriftIslandEntity e) {
        QuantumIslands.Drift d = e.drift();
        // A null drift or a level outside the realm means despawn.
        if (d == null || !QuantumRealm.isLevel(e.level())) return false;
        DriftIslandEntity live = ACTIVE.get(key(d.gx, d.gz));
        // A different live entry for the same cell in the same level means this entity is a
        // duplicate and is discarded.
        if (live != null && live != e && !live.isRemoved() && live.level() == e.level()) return false; // dupe
        for (Player p : e.level().players()) {
            double dx = p.getX() - d.ax, dz = p.getZ() - d.az;
            // Uses the anchor point (ax, az), not the current position, with KEEP above RANGE so
            // islands don't flicker at the edge.
            if (dx * dx + dz * dz < (double) KEEP * KEEP) {
                // Re-adopts a kept island the map had lost track of.
                if (live == null) ACTIVE.put(key(d.gx, d.gz), e);
                return true;
            }
        }
        return false;
    }

    // ---- rider support --------------------------------------------------------------------

    private static Field aboveGround;
    private static boolean aboveGroundFailed;

    /** Reset the server's "above ground" tick counter for a rider, reflectively by field name.
     *  Best effort: any failure disables the reset for good instead of breaking the tick. */
    static void riding(ServerPlayer p) {
        p.resetFallDistance();
        if (aboveGroundFailed || p.connection == null) return;
        try {
            if (aboveGround == null) {
                // The lookup uses the field name, so it fails where names differ; the catch below
                // then turns the reset off for good.
                aboveGround = ServerGamePacketListenerImpl.class
                        .getDeclaredField("aboveGroundTickCount");
                aboveGround.setAccessible(true);
            }
            aboveGround.setInt(p.connection, 0);
        } catch (Throwable t) {
            aboveGroundFailed = true;
        }
    }
}
