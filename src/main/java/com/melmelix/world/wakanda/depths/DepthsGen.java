/*
 * Writes the blocks of a planned underground structure into chunks along three paths: during
 * generation (populate), into an overworld chunk near the gate with an offset (populateSurface),
 * and into loaded chunks of a running level (write, reached through ensure, rewrite and the tick
 * queue). Each path fills a ChronoBuf for one chunk from DepthsPlan using the map's base height.
 * It then walks each column from the buffer's lowest to highest y, clamped to the build range and
 * to -192..255, and skips id -1. A reinforced deepslate block at SENTINEL_Y on the chunk's minimum
 * corner marks a chunk as done, and written() reads that marker to decide what still needs
 * writing. A server tick handler fills the static QUEUE for chunks of older worlds, and the queue
 * is cleared when the server stops.
 */
package com.melmelix.world.wakanda.depths;

import com.melmelix.quantum.realm.chronopolis.ChronoBuf;
import com.melmelix.quantum.realm.chronopolis.ChronopolisGen;
import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.WakandaMap;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@EventBusSubscriber(modid = "melmelix")
public final class DepthsGen {

    private static final Logger LOGGER = LogUtils.getLogger();

    // A block placed below the structure marks the written chunks.
    static final int SENTINEL_Y = -191;
    // Build height before the floor moved.
    static final int OLD_FLOOR = -64;
    /**
     * written() checks only the block type, so any reinforced deepslate at that spot counts as a
     * marker.
     */
    static final BlockState SENTINEL = Blocks.REINFORCED_DEEPSLATE.defaultBlockState();
    // Last v row of the hall that is written into the overworld in full.
    public static final int SURFACE_HALL_V = 10;

    /**
     * An exception is logged and skips the marker, so ensure or the tick scan can write the chunk
     * later.
     */
    public static void populate(WorldGenLevel level, ChunkAccess chunk) {
        ChunkPos cp = chunk.getPos();
        if (!DepthsPlan.touches(cp.x, cp.z)) return;
        try {
            WakandaMap map = WakandaMap.get(level.getSeed());
            ChronoBuf buf = new ChronoBuf(cp.x, cp.z);
            DepthsPlan.build(buf, map::baseHeight);

            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            int minY = Math.max(level.getMinBuildHeight(), -192);
            int maxY = Math.min(level.getMaxBuildHeight() - 1, 255);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int y = Math.max(minY, buf.lowest(x, z));
                    int top = Math.min(maxY, buf.highest(x, z));
                    for (; y <= top; y++) {
                        short id = buf.raw(x, y, z);
                        // An id of -1 means the plan leaves this block as generated.
                        if (id == -1) continue;
                        BlockState state = ChronopolisGen.state(id);
                        mp.set(buf.x0 + x, y, buf.z0 + z);
                        // States with a block entity go through the level's setBlock, and all
                        // others are set on the chunk directly.
                        if (state.hasBlockEntity()) level.setBlock(mp, state, Block.UPDATE_CLIENTS);
                        else chunk.setBlockState(mp, state, false);
                    }
                }
            }
            // Marks the chunk as written.
            chunk.setBlockState(mp.set(buf.x0, SENTINEL_Y, buf.z0), SENTINEL, false);
        } catch (RuntimeException e) {
            LOGGER.warn("The Vibranium Depths: couldn't write {} at generation", cp, e);
        }
    }

    // Writes the part of the plan near the gate into an overworld chunk, shifted by (ox, oz).
    public static void populateSurface(WorldGenLevel level, ChunkAccess chunk, int lcx, int lcz,
                                       int ox, int oz) {
        // Only z up to 1232 (v up to 16) is written: chunk z 77 starts at 1232 and keeps one row,
        // while chunk 78 starts at 1248 and is skipped.
        if (!DepthsPlan.touches(lcx, lcz) || (lcz << 4) > 1232) return;
        try {
            WakandaMap map = WakandaMap.get(level.getSeed());
            ChronoBuf buf = new ChronoBuf(lcx, lcz);
            DepthsPlan.build(buf, map::baseHeight);
            BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
            // The lowest layer of the build range is left untouched here, unlike in populate.
            int minY = Math.max(level.getMinBuildHeight() + 1, -192);
            int maxY = Math.min(level.getMaxBuildHeight() - 1, 255);
            int tunnelTopV = 104;
            BlockState circuitry = ChronopolisGen.state(DM.PLATE);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // v is z measured from 1216, so z 1226 gives v 10, the last hall row.
                    int v = buf.z0 + z - 1216;
                    if (v > 16) continue;
                    int y = Math.max(minY, buf.lowest(x, z));
                    int top = Math.min(maxY, buf.highest(x, z));
                    for (; y <= top; y++) {
                        short id = buf.raw(x, y, z);
                        if (id == -1) continue;
                        // Past the hall, below its top only the plate row at v == 11 is kept.
                        BlockState state = ChronopolisGen.state(id);
                        // For example, v 11, x 905 and y 95 becomes plate; x 911 or y 80 at v 11
                        // is skipped, as is every y up to 104 for v 12 to 16.
                        if (v > SURFACE_HALL_V && y <= tunnelTopV) {
                            if (v == SURFACE_HALL_V + 1 && Math.abs(buf.x0 + x - 900) <= 9
                                    && y >= 88) state = circuitry;
                            else continue;
                        }
                        // Plan coordinates are shifted by (ox, oz) only when placed, so the buffer
                        // and v still use plan positions.
                        mp.set(buf.x0 + x + ox, y, buf.z0 + z + oz);
                        if (state.hasBlockEntity()) level.setBlock(mp, state, Block.UPDATE_CLIENTS);
                        else chunk.setBlockState(mp, state, false);
                    }
                }
            }
        } catch (RuntimeException e) {
            LOGGER.warn("The Vibranium Depths: couldn't write the gate at {} in the overworld", chunk.getPos(), e);
        }
    }

    /**
     * Without a box, writes the whole chunk, fills the old void if needed and sets the marker. A
     * box {minX, minY, minZ, maxX, maxY, maxZ} in inclusive block coordinates limits the write and
     * skips both. Returns the number of blocks changed.
     */
    static int write(ServerLevel level, ChunkPos cp, int[] box) {
        // In a world from before the floor moved, the space below the old floor is still empty.
        boolean old = box == null && level.getMinBuildHeight() < OLD_FLOOR
                && level.getBlockState(new BlockPos((cp.x << 4) + 8, OLD_FLOOR - 4, (cp.z << 4) + 8)).isAir();
        ChronoBuf buf = new ChronoBuf(cp.x, cp.z);
        DepthsPlan.build(buf, WakandaMap.get(level.getSeed())::baseHeight);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int minY = Math.max(level.getMinBuildHeight(), -192);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, 255);
        if (box != null) {
            minY = Math.max(minY, box[1]);
            maxY = Math.min(maxY, box[4]);
        }
        int written = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int ax = buf.x0 + x, az = buf.z0 + z;
                if (box != null && (ax < box[0] || ax > box[3] || az < box[2] || az > box[5])) continue;
                int y = Math.max(minY, buf.lowest(x, z));
                int top = Math.min(maxY, buf.highest(x, z));
                for (; y <= top; y++) {
                    short id = buf.raw(x, y, z);
                    if (id == -1) continue;
                    BlockState state = ChronopolisGen.state(id);
                    mp.set(ax, y, az);
                    // Block states are shared instances, so == detects an unchanged block, which
                    // is neither set again nor counted.
                    if (level.getBlockState(mp) == state) continue;
                    level.setBlock(mp, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    written++;
                }
            }
        }
        if (box == null) {
            // Without the marker, the scan would queue this chunk again.
            written += old ? fillVoid(level, buf) : 0;
            level.setBlock(mp.set(buf.x0, SENTINEL_Y, buf.z0), SENTINEL,
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        return written;
    }

    // Fills the empty space up to the old floor with deepslate, then the spaces of the old
    // complex that the plan leaves empty.
    private static int fillVoid(ServerLevel level, ChronoBuf buf) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        BlockState rock = Blocks.DEEPSLATE.defaultBlockState();
        int n = 0;
        // The first pass fills only the positions the plan leaves as -1 that are air, or bedrock
        // at y -64.
        int min = level.getMinBuildHeight() + 1;
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int y = min; y <= OLD_FLOOR; y++) {
                    if (buf.raw(x, y, z) != -1) continue;
                    mp.set(buf.x0 + x, y, buf.z0 + z);
                    BlockState cur = level.getBlockState(mp);
                    if (!cur.isAir() && !(y == OLD_FLOOR && cur.is(Blocks.BEDROCK))) continue;
                    level.setBlock(mp, rock, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    n++;
                }
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) {
                // The second pass uses plan coordinates from (900, 1216) and covers a disc of
                // radius 66 centred at cv 352, or a strip with |cu| <= 41 and cv <= 344, both with
                // cv >= 262. For example, (0, 300) lies in the strip; (50, 300) is skipped because
                // hypot(50, 52) is about 72.1 and |cu| > 41.
                int cu = buf.x0 + x - 900, cv = buf.z0 + z - 1216;
                if (cv < 262 || !(Math.hypot(cu, cv - 352) <= 66.0
                        || (Math.abs(cu) <= 41 && cv <= 344))) continue;
                for (int y = -63; y <= 70; y++) {
                    if (buf.raw(x, y, z) != -1) continue;
                    mp.set(buf.x0 + x, y, buf.z0 + z);
                    BlockState cur = level.getBlockState(mp);
                    // Anything other than deepslate or stone, including air, becomes deepslate
                    // where the plan leaves the block as -1.
                    if (cur.is(Blocks.DEEPSLATE) || cur.is(Blocks.STONE)) continue;
                    level.setBlock(mp, rock, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    n++;
                }
            }
        return n;
    }

    static boolean written(ServerLevel level, int cx, int cz) {
        return level.getBlockState(new BlockPos(cx << 4, SENTINEL_Y, cz << 4)).is(Blocks.REINFORCED_DEEPSLATE);
    }

    // Writes the chunks around a point that are not written yet.
    public static void ensure(ServerLevel level, double bx, double bz, int radius) {
        // Floor before the shift keeps negative positions in the right chunk: bx -0.5 floors to
        // -1, which is chunk -1.
        int cx0 = (int) Math.floor(bx) >> 4, cz0 = (int) Math.floor(bz) >> 4;
        for (int cx = cx0 - radius; cx <= cx0 + radius; cx++)
            for (int cz = cz0 - radius; cz <= cz0 + radius; cz++) {
                if (!DepthsPlan.touches(cx, cz)) continue;
                // Loads the chunk, generating it if needed, so the marker check reads real blocks;
                // a chunk generated here may already be marked by populate.
                level.getChunk(cx, cz);
                if (written(level, cx, cz)) continue;
                try {
                    write(level, new ChunkPos(cx, cz), null);
                } catch (RuntimeException e) {
                    LOGGER.warn("The Vibranium Depths: couldn't write {}", new ChunkPos(cx, cz), e);
                }
            }
    }

    // Puts every block in the box back to what the plan says, in loaded chunks already written.
    public static int rewrite(ServerLevel level, int[] box) {
        int written = 0;
        for (int cx = box[0] >> 4; cx <= box[3] >> 4; cx++)
            for (int cz = box[2] >> 4; cz <= box[5] >> 4; cz++) {
                if (!DepthsPlan.touches(cx, cz) || !level.hasChunk(cx, cz)) continue;
                if (!written(level, cx, cz)) continue;
                written += write(level, new ChunkPos(cx, cz), box);
            }
        return written;
    }

    // Chunks of older worlds waiting to be written.
    private static final ArrayDeque<ChunkPos> QUEUE = new ArrayDeque<>();
    /**
     * Holds the ChunkPos.asLong key of each position in QUEUE so that scan never adds the same
     * chunk twice.
     */
    private static final Set<Long> QUEUED = new HashSet<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel wakanda = event.getServer().getLevel(Wakanda.KEY);
        // Nothing runs while the Wakanda level is missing or has no players.
        if (wakanda == null || wakanda.players().isEmpty()) return;
        int tick = event.getServer().getTickCount();
        // Every two seconds, scan the site if a player is near it.
        if (tick % 40 == 31) {
            // Per its use here, footprint returns {minX, minZ, maxX, maxZ} in block coordinates,
            // and a player counts as near within 200 blocks of that rectangle.
            int[] site = DepthsSite.footprint();
            boolean near = false;
            for (ServerPlayer p : wakanda.players()) {
                if (p.getX() > site[0] - 200 && p.getX() < site[2] + 200
                        && p.getZ() > site[1] - 200 && p.getZ() < site[3] + 200) {
                    near = true;
                    break;
                }
            }
            if (near) scan(wakanda, site);
        }
        // Write one queued chunk every three ticks.
        if (tick % 3 == 1 && !QUEUE.isEmpty()) {
            ChunkPos cp = QUEUE.poll();
            QUEUED.remove(cp.toLong());
            // A chunk that is unloaded or already marked is dropped; because its key is already
            // removed, a later scan can queue it again.
            if (!wakanda.hasChunk(cp.x, cp.z) || written(wakanda, cp.x, cp.z)) return;
            try {
                write(wakanda, cp, null);
            } catch (RuntimeException e) {
                LOGGER.warn("The Vibranium Depths: couldn't write {} into an older world", cp, e);
            }
        }
    }

    /**
     * Queues every loaded, unmarked chunk that the plan touches inside the site rectangle.
     */
    private static void scan(ServerLevel level, int[] site) {
        for (int cx = site[0] >> 4; cx <= site[2] >> 4; cx++)
            for (int cz = site[1] >> 4; cz <= site[3] >> 4; cz++) {
                if (!DepthsPlan.touches(cx, cz) || !level.hasChunk(cx, cz)) continue;
                long key = ChunkPos.asLong(cx, cz);
                if (QUEUED.contains(key) || written(level, cx, cz)) continue;
                QUEUE.add(new ChunkPos(cx, cz));
                QUEUED.add(key);
            }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both collections are static, so clearing them keeps chunk positions from a stopped
        // server out of the next one.
        QUEUE.clear();
        QUEUED.clear();
    }

    private DepthsGen() {
    }
}
