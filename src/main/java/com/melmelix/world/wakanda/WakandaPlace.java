package com.melmelix.world.wakanda;

import com.melmelix.MelmeLixMod;
import com.melmelix.world.wakanda.city.WakandaCity;
import com.melmelix.world.wakanda.depths.DepthsGen;
import com.melmelix.world.wakanda.region.WakandaRegions;
import com.mojang.logging.LogUtils;

import java.io.File;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;

/**
 * Wakanda's place in the overworld: a seed-derived point, chosen once, saved
 * with the overworld's data and sent to clients on login.
 *
 * <p>The nation's own geometry runs in a local frame centred on that point;
 * the helpers here convert between local and world coordinates.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class WakandaPlace {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String NAME = "melmelix_wakanda_place";

    /** Minimum distance from the world origin, in blocks. */
    public static final int MIN_OUT = 7_000;
    /** Border margin, in blocks, used by the zone and exclusion checks. */
    public static final int EDGE = 192;
    /** Radius of the superellipse containment outline. */
    private static final double R_MAX = 4_390;
    /** Half-width of the square around the center that can hold nation content. */
    public static final int REACH = 4_622;

    /** Server: the placement, resolved on world load. */
    private static volatile boolean ready;
    private static volatile int ox;
    private static volatile int oz;
    private static volatile long seed;
    private static volatile ChunkGenerator generator;
    private static volatile RandomState randomState;
    private static volatile LevelHeightAccessor heights;
    /** Client: the placement, from the sync payload. */
    private static volatile boolean clientReady;
    private static volatile int clientOx;
    private static volatile int clientOz;

    private WakandaPlace() {}

    /** Resolve the placement and wire the shared state once the overworld loads. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (level.dimension() != Level.OVERWORLD) return;
        try {
            // computeIfAbsent loads the saved placement if one exists, so the choice runs only
            // once per world. Later loads reuse the stored x and z even if the choice logic
            // changes.
            Saved s = level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                    Saved::new, Saved::read, null), NAME);
            // s.set separates an unset record from one legitimately placed at 0, 0.
            if (!s.set) {
                File regions = null;
                try {
                    regions = level.getServer().getWorldPath(LevelResource.ROOT)
                            .resolve("region").toFile();
                } catch (RuntimeException ignored) {
                    // Without a region directory the choice ignores existing terrain.
                }
                int[] o = choose(level.getSeed(), regions);
                s.x = o[0];
                s.z = o[1];
                s.set = true;
                // Without setDirty the new placement would not be written and would be chosen
                // again on the next load.
                s.setDirty();
                LOGGER.info("Wakanda is placed in the overworld at {}, {} (border at least {} blocks out)",
                        o[0], o[1], (int) nearestBorder(o[0], o[1]));
            }
            // The static fields are assigned before ready is set true, so a reader that sees ready
            // also sees a filled placement.
            seed = level.getSeed();
            ox = s.x;
            oz = s.z;
            generator = level.getChunkSource().getGenerator();
            randomState = level.getChunkSource().randomState();
            heights = level;
            // Reads the real overworld surface height at a local position.
            final int fx = s.x, fz = s.z;
            final ChunkGenerator g = generator;
            final RandomState rs = randomState;
            final LevelHeightAccessor ha = level;
            WakandaMap.outer = (lx, lz) -> {
                // floor rather than a cast keeps negative local coordinates on the correct block:
                // -0.5 goes to -1, not 0.
                final int bx = fx + (int) Math.floor(lx);
                final int bz = fz + (int) Math.floor(lz);
                try {
                    // One below the ocean-floor height gives the top solid block.
                    return g.getBaseHeight(bx, bz, Heightmap.Types.OCEAN_FLOOR_WG, ha, rs) - 1;
                } catch (RuntimeException e) {
                    // NaN tells callers that the height is unavailable instead of throwing.
                    return Double.NaN;
                }
            };
            // ready is set after WakandaMap.outer is in place. City and region setup run after it,
            // so those pieces may briefly see ready while still unprepared.
            ready = true;
            WakandaCity.prepare(level.getSeed());
            WakandaRegions.prepare(level.getSeed());
        } catch (RuntimeException e) {
            LOGGER.error("Wakanda: couldn't place the nation in the overworld", e);
        }
    }

    /** Drop server-side state so the next world starts fresh. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ready = false;
        generator = null;
        randomState = null;
        heights = null;
        WakandaMap.outer = null;
    }

    /** Hand a joining player the address. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Players who join before the placement resolves get no Sync, and ready() stays false on
        // their client.
        if (event.getEntity() instanceof ServerPlayer p && ready) {
            PacketDistributor.sendToPlayer(p, new Sync(ox, oz));
        }
    }

    private static long mix(long v) {
        v = (v ^ (v >>> 33)) * 0xff51afd7ed558ccdL;
        v = (v ^ (v >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return v ^ (v >>> 33);
    }

    /** Distance from (cx, cz) to the superellipse containment outline, sampled at 720 points. */
    public static double nearestBorder(double cx, double cz) {
        double best = Double.MAX_VALUE;
        // 720 samples put consecutive points half a degree apart.
        for (int i = 0; i < 720; i++) {
            double a = Math.PI * i / 360.0;
            double c = Math.cos(a), s = Math.sin(a);
            // The square-rooted cos and sin give |x|^4 + |z|^4 = R_MAX^4 with x and z scaled by
            // R_MAX, a rounded square rather than a circle.
            double bx = R_MAX * Math.signum(c) * Math.sqrt(Math.abs(c));
            double bz = R_MAX * Math.signum(s) * Math.sqrt(Math.abs(s));
            // The outline points are added, not subtracted, so this measures from the outline
            // centred on the world origin to (-cx, -cz). By symmetry of the superellipse the
            // result equals the distance from the origin to the outline centred at (cx, cz).
            best = Math.min(best, Math.hypot(cx + bx, cz + bz));
        }
        return best;
    }

    /**
     * The placement for a world seed. Up to 64 candidates are tried, 16
     * bearings around a seed-derived angle on four rings 3000 blocks apart;
     * the first candidate whose reach touches no existing region file wins,
     * otherwise the one touching the fewest. {@code regions} may be null, in
     * which case the first candidate is taken.
     */
    public static int[] choose(long seed, File regions) {
        long h = mix(seed ^ 0x57414B414E4441L); // "WAKANDA"
        // The low 16 bits set the base bearing; bits 16..25 set the ring offset, so both vary with
        // the seed but never with the region files.
        double th0 = (h & 0xFFFFL) / 65536.0 * Math.PI * 2;
        // out lies in 7064..8087, so the outline is at least 64 blocks beyond MIN_OUT on the first
        // ring.
        int out = 7_064 + (int) ((h >>> 16) & 1023);
        String[] files = null;
        try {
            files = regions != null && regions.isDirectory() ? regions.list() : null;
        } catch (RuntimeException ignored) {
            files = null;
        }
        int[] best = null;
        int bestN = Integer.MAX_VALUE;
        for (int k = 0; k < 64; k++) {
            int dir = k & 15;
            int ring = k >> 4;
            // Bearings alternate either side of th0 in steps of pi/8.
            double th = th0 + (dir + 1) / 2 * (Math.PI / 8) * (((dir) & 1) == 0 ? 1 : -1);
            double c = Math.cos(th), s = Math.sin(th);
            int x = 0;
            int z = 0;
            // Walks outward from out + 4000 in 32-block steps, snapping to a 64-block grid, until
            // the outline clears the ring's minimum. If no step clears it, the last point tried
            // (just under out + 6400) is kept.
            for (double d = out + 4000 + ring * 3000.0; d < out + 6400 + ring * 3000.0; d += 32) {
                x = (int) Math.round(c * d / 64) * 64;
                z = (int) Math.round(s * d / 64) * 64;
                if (nearestBorder(x, z) >= out + ring * 3000.0) break;
            }
            // A null file list counts as zero, so the first candidate returns at once.
            int n = covered(files, x, z);
            if (n < bestN) {
                bestN = n;
                best = new int[]{x, z};
                if (n == 0) {
                    // Returning at the first zero keeps the choice stable: the same seed and the
                    // same untouched world give the same point.
                    return best;
                }
            }
        }
        // best is never null here, since any first count is below Integer.MAX_VALUE.
        return best;
    }

    /** Number of region files ("r.X.Z.mca") overlapping the reach square around (x, z). */
    private static int covered(String[] files, int x, int z) {
        if (files == null) {
            return 0;
        }
        int n = 0;
        for (String f : files) {
            String[] p = f.split("\\.");
            if (p.length == 4 && p[0].equals("r") && p[3].equals("mca")) {
                try {
                    // Region files cover 512 x 512 blocks; r.-1.0.mca spans x -512..-1.
                    int rx = Integer.parseInt(p[1]) * 512;
                    int rz = Integer.parseInt(p[2]) * 512;
                    // This is an inclusive overlap test between the region's block span and the
                    // square x +/- REACH, z +/- REACH.
                    if (rx + 511 >= x - REACH && rx <= x + REACH && rz + 511 >= z - REACH && rz <= z + REACH) {
                        n++;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return n;
    }

    /** True once the placement is resolved (server) or synced (client). */
    public static boolean ready() {
        return ready || clientReady;
    }

    /** True world x of local x 0. */
    public static int ox() {
        // With neither placement known, the offset is 0, so local and world coordinates coincide.
        return ready ? ox : clientReady ? clientOx : 0;
    }

    /** True world z of local z 0. */
    public static int oz() {
        return ready ? oz : clientReady ? clientOz : 0;
    }

    /** True for the overworld once the placement is known. */
    public static boolean isSurface(Level level) {
        return level != null && level.dimension() == Level.OVERWORLD && ready();
    }

    public static boolean isSurface(ResourceKey<Level> key) {
        return key == Level.OVERWORLD && ready();
    }

    /** True for the depths, or for the overworld once the placement is known. */
    public static boolean holds(Level level) {
        return level != null && (Wakanda.isLevel(level) || isSurface(level));
    }

    /** Offset from local to world x in this level: the placement in the overworld, 0 elsewhere. */
    public static int dx(Level level) {
        return level != null && level.dimension() == Level.OVERWORLD ? ox() : 0;
    }

    /** Offset from local to world z in this level: the placement in the overworld, 0 elsewhere. */
    public static int dz(Level level) {
        return level != null && level.dimension() == Level.OVERWORLD ? oz() : 0;
    }

    public static int dx(LevelAccessor level) {
        // The world-generation regions are ServerLevelAccessor but not Level; they are resolved
        // through their backing level.
        return level instanceof Level l ? dx(l) : level instanceof ServerLevelAccessor a ? dx(a.getLevel()) : 0;
    }

    public static int dz(LevelAccessor level) {
        return level instanceof Level l ? dz(l) : level instanceof ServerLevelAccessor a ? dz(a.getLevel()) : 0;
    }

    public static double wx(double localX) {
        return localX + ox();
    }

    public static double wz(double localZ) {
        return localZ + oz();
    }

    public static double lx(double worldX) {
        return worldX - ox();
    }

    public static double lz(double worldZ) {
        return worldZ - oz();
    }

    /** Local position to world position. */
    public static BlockPos toWorld(int lx, int y, int lz) {
        return new BlockPos(lx + ox(), y, lz + oz());
    }

    public static Vec3 toWorld(Vec3 local) {
        return new Vec3(local.x + ox(), local.y, local.z + oz());
    }

    public static boolean near(double worldX, double worldZ) {
        return ready() && Math.abs(worldX - ox()) <= REACH && Math.abs(worldZ - oz()) <= REACH;
    }

    /**
     * True inside the nation's footprint on the surface. Clients use the
     * radial shape; the server uses the map's border distance.
     */
    public static boolean inNation(Level level, double x, double z) {
        if (!isSurface(level) || !near(x, z)) return false;
        if (level.isClientSide()) {
            // The client has no seed-derived map, so it tests the radial shape against 4300
            // instead.
            return WakandaMap.rho(x - ox(), z - oz()) < 4300.0;
        }
        // The local offset is the world position minus the placement.
        return WakandaMap.get(seed).borderDistance(x - ox(), z - oz()) > 0;
    }

    public static boolean inNation(Entity e) {
        return e != null && inNation(e.level(), e.getX(), e.getZ());
    }

    /** The nation map for the level's seed. */
    public static WakandaMap map(ServerLevel level) {
        return WakandaMap.get(level.getSeed());
    }

    // --- Level lookups ------------------------------------------------------

    /** The overworld. */
    public static ServerLevel surface(MinecraftServer server) {
        return server == null ? null : server.getLevel(Level.OVERWORLD);
    }

    /** The depths dimension. */
    public static ServerLevel depths(MinecraftServer server) {
        return server == null ? null : server.getLevel(Wakanda.KEY);
    }

    /** First-arrival point, as a copy of the access arrival coordinates. */
    public static int[] cityArrival(ServerLevel overworld) {
        int[] a = WakandaAccess.arrival(overworld);
        return new int[]{a[0], a[1], a[2]};
    }

    /**
     * True when the chunk at the given chunk coordinates lies within the
     * nation's footprint plus the {@link #EDGE} margin. Never true on a client.
     */
    public static boolean zoneChunk(int cx, int cz) {
        if (!ready) return false;
        // The test uses the chunk's centre block: chunk 0 gives block 8.
        int x = ((cx << 4) + 8) - ox;
        int z = ((cz << 4) + 8) - oz;
        // Anything outside the reach square is rejected before the costlier map lookup.
        if (Math.abs(x) > REACH || Math.abs(z) > REACH) return false;
        // Fast accept for the interior.
        if (WakandaMap.rho(x, z) < 4194.0) return true;
        // A negative border distance means outside, so this accepts points up to EDGE blocks
        // beyond the border.
        return WakandaMap.get(seed).borderDistance(x, z) > -EDGE;
    }

    /** True if the world column lies within the footprint widened by {@link #EDGE} plus {@code margin}. */
    public static boolean excludes(int worldX, int worldZ, int margin) {
        if (!ready) return false;
        int x = worldX - ox;
        int z = worldZ - oz;
        if (Math.abs(x) > REACH + margin || Math.abs(z) > REACH + margin) return false;
        // Adding 0.5 samples the column centre.
        return WakandaMap.get(seed).borderDistance(x + 0.5, z + 0.5) > -(EDGE + margin);
    }

    /** True for the overworld generator captured on load. */
    public static boolean ours(ChunkGenerator g) {
        // This is an identity comparison with the generator captured on overworld load, so other
        // dimensions' generators never match.
        return ready && g == generator;
    }

    // --- Mines gate placement ----------------------------------------------

    /** World position of the mines gate. */
    public static BlockPos minesGate() {
        return toWorld(900, 90, 1216);
    }

    /** Landing spot in front of the mines gate. */
    public static Vec3 minesForecourt() {
        // The forecourt is six blocks toward negative z from the gate, one block above its y,
        // centred on the block.
        return new Vec3(ox() + 900 + 0.5, 91, oz() + 1216 - 6 + 0.5);
    }

    /** True when the player is on the surface within {@code r} blocks of the mines gate. */
    public static boolean atMinesGate(ServerPlayer p, double r) {
        if (p == null || !isSurface(p.level())) return false;
        BlockPos g = minesGate();
        return p.distanceToSqr(g.getX() + 0.5, g.getY() + 1, g.getZ() + 0.5) <= r * r;
    }

    /** True for anyone inside the mines. */
    public static boolean inMines(Entity e) {
        return e != null && Wakanda.isLevel(e.level());
    }

    // --- Mines travel ---------------------------------------------------------

    /** Sends the player into the mines, generating the landing area first. */
    public static boolean enterMines(ServerPlayer p) {
        ServerLevel d = depths(p == null ? null : p.getServer());
        // A confirmed reset closes the mines until the restart.
        if (d == null || WakandaReset.pending()) return false;
        double x = 900.5;
        double z = 1220.5;
        try {
            // Generation failure is ignored, so the teleport still happens onto whatever terrain
            // exists.
            DepthsGen.ensure(d, x, z, 2);
        } catch (RuntimeException ignored) {
        }
        WakandaSeam.pass(p);
        p.teleportTo(d, x, 91, z, 0f, 0f);
        return true;
    }

    /** Returns the player to the surface in front of the mines gate. */
    public static boolean exitMines(ServerPlayer p) {
        ServerLevel o = p == null ? null : surface(p.getServer());
        // exitMines needs the server placement, because minesForecourt would otherwise land at
        // local coordinates 0, 0.
        if (o == null || !ready) return false;
        Vec3 f = minesForecourt();
        WakandaSeam.pass(p);
        p.teleportTo(o, f.x, f.y, f.z, 0f, 0f);
        return true;
    }

    // --- Networking ---------------------------------------------------------

    static void register(IEventBus modBus) {
        modBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("wkplace1")
                .playToClient(Sync.TYPE, Sync.CODEC, (Sync payload, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
                    clientOx = payload.x();
                    clientOz = payload.z();
                    // clientReady is set last so readers never see it with stale offsets.
                    clientReady = true;
                })));
    }

    /** Reset client-side state on disconnect. */
    public static void clientLeft() {
        clientReady = false;
    }

    // --- Saved data ---------------------------------------------------------

    static final class Saved extends SavedData {
        int x;
        int z;
        boolean set;

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("set", set);
            tag.putInt("x", x);
            tag.putInt("z", z);
            return tag;
        }

        static Saved read(CompoundTag tag, HolderLookup.Provider registries) {
            Saved s = new Saved();
            s.set = tag.getBoolean("set");
            s.x = tag.getInt("x");
            s.z = tag.getInt("z");
            return s;
        }
    }

    /** The placement, sent to each player on login. */
    public record Sync(int x, int z) implements CustomPacketPayload {

        public static final Type<Sync> TYPE = new Type<>(MelmeLixMod.id("wakanda_place"));

        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // Write order must match the read order in the decoder: x, then z.
                    buf.writeInt(p.x());
                    buf.writeInt(p.z());
                },
                buf -> new Sync(buf.readInt(), buf.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
