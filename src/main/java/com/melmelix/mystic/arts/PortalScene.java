/*
 * Builds a preview of the area around a portal's destination and sends it to the player who asked
 * for it. request limits how often each player may ask, finds the portal entity, and reuses or
 * rebuilds a cached block snapshot keyed by portal UUID and box half-width. It then sends
 * environment values and nearby entities every time, and sends the snapshot only when the client's
 * hash differs. snapshot reads blocks and light chunk by chunk, adds biome tints, writes varints
 * and deflates the result. CACHE and ASKED are static concurrent maps shared by all callers, and
 * are pruned once they grow.
 */
package com.melmelix.mystic.arts;

import com.melmelix.mystic.portal.PortalView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side snapshot of the area around a portal's destination, sent to the client for the
 * portal preview.
 *
 * <p>The snapshot is a box of block states with packed sky and block light per cell and a grid of
 * biome tints, deflated into one payload and cached per portal and size. Environment values and the
 * living entities in the box are sent with every request.</p>
 */
public final class PortalScene {
    /**
     * at is the server tick when the snapshot was built; hash repeats the scene's hash so it can
     * be compared with the client's value.
     */
    private record Cached(long at, int hash, ArtsNet.Scene scene) {}

    /**
     * Keyed by "portalUUID:half" using the clamped half, so requests that clamp to the same size
     * share an entry.
     */
    private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();
    /**
     * Tick of each player's last accepted request.
     */
    private static final Map<UUID, Long> ASKED = new ConcurrentHashMap<>();

    private PortalScene() {}

    /**
     * entityId is a portal entity in the player's own level, half is the requested half-width and
     * have is the scene hash the client already holds. The method returns without sending anything
     * when the feature is off, the entity is not a PortalView or is over 128 blocks away, the
     * player is rate-limited, or the destination level is missing.
     */
    static void request(ServerPlayer p, int entityId, int half, int have) {
        if (!ArtsConfig.b(ArtsConfig.PORTAL_SCENE)) return;
        Entity e = p.serverLevel().getEntity(entityId);
        if (!(e instanceof PortalView pv) || e.distanceToSqr(p) > 128.0 * 128.0) return;
        long now = p.server.getTickCount();
        // At most one request per player every 10 ticks.
        Long last = ASKED.get(p.getUUID());
        // If the tick count is below the stored tick, the limit does not block the request.
        if (last != null && now - last < 10 && now >= last) return;
        // The stamp is written before the destination check, so failed lookups also count toward
        // the limit.
        ASKED.put(p.getUUID(), now);
        ServerLevel dest = p.server.getLevel(pv.portalDestDim());
        if (dest == null) return;
        // For example, a request of 40 with a configured limit of 32 becomes 32, and a request of
        // 4 becomes 8.
        half = Mth.clamp(half, 8, ArtsConfig.i(ArtsConfig.SCENE_HALF));
        String key = e.getUUID() + ":" + half;
        Cached c = CACHE.get(key);
        // The refresh interval grows with the area of the box.
        int refresh = Math.max(ArtsConfig.i(ArtsConfig.SCENE_REFRESH), 60 * (half * half) / (28 * 28));
        // With half 28 the area term is 60*784/784 = 60 ticks; half 56 gives 240. A scene built
        // while chunks were unloaded is rebuilt after only 20 ticks, so missing chunks are picked
        // up sooner.
        if (c == null || now - c.at >= refresh || now < c.at
                || (!c.scene.complete() && now - c.at >= 20)) {
            ArtsNet.Scene made = snapshot(dest, pv, entityId, half);
            // Shrink the box by 3/4 per step until the compressed data fits in one payload.
            int h = half * 3 / 4;
            // From half 32 the retries use 24, 18, 13 and 9, then stop because 6 is below 8. If
            // the last try is still too large, that scene is kept anyway.
            while (made.data().length > 1_044_480 && h >= 8) {
                made = snapshot(dest, pv, entityId, h);
                h = h * 3 / 4;
            }
            // A shrunk scene is stored under the key of the requested half, so later requests
            // reuse the smaller box.
            c = new Cached(now, made.hash(), made);
            CACHE.put(key, c);
            // Pruning only happens above 48 entries. It drops entries older than 1200 ticks and
            // entries stamped with a later tick than now.
            if (CACHE.size() > 48) {
                CACHE.entrySet().removeIf(en -> now - en.getValue().at > 1200L || now < en.getValue().at);
            }
            if (ASKED.size() > 256) {
                ASKED.entrySet().removeIf(en -> now - en.getValue() > 1200L);
            }
        }
        // Environment and entities are always sent; the cached block snapshot only when the
        // client's hash differs.
        PacketDistributor.sendToPlayer(p, new ArtsNet.SceneEnts(entityId, daylight(dest),
                env(dest, pv), dest.dimensionTypeRegistration().unwrapKey()
                        .map(k -> k.location().toString()).orElse(""),
                entities(dest, c.scene, p)));
        // snapshot never produces hash 0, so a have value of 0 never matches and the scene is
        // sent.
        if (c.hash != have) PacketDistributor.sendToPlayer(p, c.scene);
    }

    /** Environment values the client applies to the destination sky. */
    private static float[] env(ServerLevel level, PortalView pv) {
        // Open sky requires sky light and no ceiling.
        boolean hasSky = level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling();
        // The order of the array is fixed for the receiver: time of day, rain, thunder, ambient
        // light, moon phase, the sky marker, and day time modulo 192000, which is eight 24000-tick
        // days.
        return new float[] {
            level.getTimeOfDay(1),
            level.getRainLevel(1),
            level.getThunderLevel(1),
            level.dimensionType().ambientLight(),
            level.getMoonPhase(),
            // NaN when the dimension has no open sky.
            hasSky ? 192.0F : Float.NaN,
            (float) (level.getDayTime() % 192000)
        };
    }

    /**
     * Returns the scene record whose data holds the palette, cell ids, light and tints, laid out
     * as described below.
     */
    private static ArtsNet.Scene snapshot(ServerLevel level, PortalView pv, int entityId, int half) {
        Vec3 d = pv.portalDestPos();
        // For half 24: down = 10 and up = 22, so the box is 48 by 32 by 48, which is 73728 cells.
        int down = Mth.clamp(half * 5 / 12, 4, 22), up = Mth.clamp(half * 11 / 12, 8, 38);
        int sx = half * 2, sz = half * 2, sy = down + up;
        // The destination is centred in x and z, and sits `down` layers above the floor of the
        // box.
        int ox = Mth.floor(d.x) - half, oy = Mth.floor(d.y) - down, oz = Mth.floor(d.z) - half;
        // Raising the floor keeps sy unchanged, so a box cut off at the bottom reaches higher
        // instead.
        oy = Math.max(oy, level.getMinBuildHeight());

        // Optionally load the centre chunk and ticket the area around it.
        if (ArtsConfig.b(ArtsConfig.SCENE_LOAD)) {
            net.minecraft.core.BlockPos centre = net.minecraft.core.BlockPos.containing(d);
            // Passing true makes the server load or generate the chunk synchronously, which can
            // stall this call.
            level.getChunkSource().getChunk(
                    centre.getX() >> 4, centre.getZ() >> 4,
                    net.minecraft.world.level.chunk.status.ChunkStatus.FULL, true);
            // For half 24 the radius is 39/16 + 1 = 3 chunks, capped at 6.
            level.getChunkSource().addRegionTicket(net.minecraft.server.level.TicketType.PORTAL,
                    new net.minecraft.world.level.ChunkPos(centre),
                    Math.min(6, (half + 15) / 16 + 1), centre);
        }

        int cells = sx * sy * sz;
        // Cell index is x + sx*(z + sz*y) relative to the origin, so x varies fastest.
        int[] ids = new int[cells];
        // Each byte holds sky light in its high nibble and block light in its low nibble.
        byte[] light = new byte[cells];
        List<BlockState> palette = new ArrayList<>();
        // Compared by reference, since each block state is one shared instance.
        Map<BlockState, Integer> index = new IdentityHashMap<>();
        // Whether each palette entry is a full occluder, computed once per state.
        List<Boolean> solid = new ArrayList<>();
        BlockState air = Blocks.AIR.defaultBlockState();
        // Air is fixed at id 0, so cells that are never written read as air.
        palette.add(air);
        index.put(air, 0);
        solid.add(false);
        // Cleared when any chunk is not loaded; it becomes flag bit 2 and triggers the 20-tick
        // retry in request.
        boolean complete = true;
        boolean skyLit = level.dimensionType().hasSkyLight();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // yEnd clips the box to the build limit; layers above it are never read from chunks.
        int top = level.getMaxBuildHeight(), yEnd = Math.min(oy + sy, top);
        // Layers above the build limit get full sky light.
        for (int y = Math.max(0, top - oy); y < sy; y++) {
            // For example, with oy 300 and top 320, layers 20 and above are filled; when the box
            // lies fully below top, no layer is.
            java.util.Arrays.fill(light, sx * sz * y, sx * sz * (y + 1), (byte) 0xF0);
        }
        var skyData = level.getLightEngine().getLayerListener(LightLayer.SKY);
        var blockData = level.getLightEngine().getLayerListener(LightLayer.BLOCK);
        // Runs of the same state along x reuse the last id without a map lookup.
        BlockState lastState = air;
        int lastId = 0;
        boolean lastSolid = false;
        // Sky light per column, sampled at the section's lowest y when the section has no sky
        // light layer.
        int[] columnSky = new int[16 * 16];
        // The shift floors negative coordinates too: ox = -5 is in chunk -1.
        for (int cx = ox >> 4; cx <= (ox + sx - 1) >> 4; cx++) {
            for (int cz = oz >> 4; cz <= (oz + sz - 1) >> 4; cz++) {
                // Clips the box to this chunk column.
                int x0 = Math.max(ox, cx << 4), x1 = Math.min(ox + sx, (cx << 4) + 16);
                int z0 = Math.max(oz, cz << 4), z1 = Math.min(oz + sz, (cz << 4) + 16);
                // getChunkNow does not load, so chunks that are not in memory are counted as
                // missing.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    complete = false;
                    // Unloaded chunks are left as air with full sky light.
                    for (int y = 0; y < sy; y++) {
                        for (int z = z0; z < z1; z++) {
                            // row is the start of this x row minus ox, so adding a world x gives
                            // the cell index.
                            int row = sx * (z - oz + sz * y) - ox;
                            java.util.Arrays.fill(light, row + x0, row + x1, (byte) 0xF0);
                        }
                    }
                    continue;
                }
                LevelChunkSection[] sections = chunk.getSections();
                for (int secY = oy >> 4; secY <= (yEnd - 1) >> 4; secY++) {
                    int si = chunk.getSectionIndexFromSectionY(secY);
                    // Sections outside the chunk's height range are skipped and keep their default
                    // values.
                    if (si < 0 || si >= sections.length) continue;
                    LevelChunkSection sec = sections[si];
                    // Empty sections leave ids at 0 but still get their light read.
                    boolean empty = sec == null || sec.hasOnlyAir();
                    var skySection = skyLit ? skyData.getDataLayerData(net.minecraft.core.SectionPos.of(cx, secY, cz)) : null;
                    var blockSection = blockData.getDataLayerData(net.minecraft.core.SectionPos.of(cx, secY, cz));
                    int y0 = Math.max(oy, secY << 4), y1 = Math.min(yEnd, (secY << 4) + 16);
                    // When there is no sky layer, every column in the section uses the sky light
                    // at y0.
                    if (skyLit && skySection == null) {
                        for (int z = z0; z < z1; z++) {
                            for (int x = x0; x < x1; x++) {
                                columnSky[(x & 15) | ((z & 15) << 4)] =
                                    level.getBrightness(LightLayer.SKY, pos.set(x, y0, z));
                            }
                        }
                    }
                    for (int y = y0; y < y1; y++) {
                        for (int z = z0; z < z1; z++) {
                            // Index of the first cell in this row, at x0.
                            int cell = x0 - ox + sx * (z - oz + sz * (y - oy));
                            for (int x = x0; x < x1; x++, cell++) {
                                if (!empty) {
                                    BlockState s = sec.getBlockState(x & 15, y & 15, z & 15);
                                    if (s != lastState) {
                                        lastState = s;
                                        // Every air variant maps to id 0, so air never takes a
                                        // palette entry.
                                        if (s.isAir()) {
                                            lastId = 0;
                                            lastSolid = false;
                                        } else {
                                            Integer found = index.get(s);
                                            if (found == null) {
                                                found = palette.size();
                                                palette.add(s);
                                                index.put(s, found);
                                                // Tested against an empty world at the origin, so
                                                // the result depends only on the state.
                                                solid.add(s.canOcclude() && s.isSolidRender(
                                                        net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                                                        net.minecraft.core.BlockPos.ZERO));
                                            }
                                            lastId = found;
                                            lastSolid = solid.get(found);
                                        }
                                    }
                                    // Solid cells skip the light step below and keep light 0,
                                    // unless the layer above the build limit was pre-filled.
                                    ids[cell] = lastId;
                                    // Solid cells keep zero light.
                                    if (lastSolid) continue;
                                }
                                // Dimensions without sky light get sky 0; otherwise the section
                                // layer is used, then the column sample.
                                int sky = !skyLit ? 0 : skySection != null ? skySection.get(x & 15, y & 15, z & 15)
                                    : columnSky[(x & 15) | ((z & 15) << 4)];
                                int blk = blockSection == null ? 0 : blockSection.get(x & 15, y & 15, z & 15);
                                // For example, sky 12 and block 5 pack to 0xC5.
                                light[cell] = (byte) (sky << 4 | blk);
                            }
                        }
                    }
                }
            }
        }
        // Biome tints per 4x4 column: grass, foliage, water.
        int gx = (sx + 3) / 4, gz = (sz + 3) / 4;
        // Nine bytes per grid cell: three RGB colours. A width of 48 gives a 12 by 12 grid.
        byte[] tints = new byte[gx * gz * 9];
        for (int i = 0; i < gx; i++) {
            for (int j = 0; j < gz; j++) {
                // Each grid cell is sampled at its centre column, at the destination's y.
                pos.set(ox + i * 4 + 2, Mth.floor(d.y), oz + j * 4 + 2);
                Biome b = level.getBiome(pos).value();
                // The grid index runs i fastest, then j.
                int o = (i + gx * j) * 9;
                put(tints, o, b.getGrassColor(pos.getX(), pos.getZ()));
                put(tints, o + 3, b.getFoliageColor());
                put(tints, o + 6, b.getWaterColor());
            }
        }

        // Layout: palette size, the block id of each palette entry as varints, the cell ids, the
        // light bytes, then the tints.
        ByteArrayOutputStream raw = new ByteArrayOutputStream(cells * 2 + 1024);
        varint(raw, palette.size());
        for (BlockState s : palette) varint(raw, Block.getId(s));
        // More than 256 palette entries need two bytes per cell.
        boolean wide = palette.size() > 256;
        // In wide mode each cell takes two bytes, low byte first.
        byte[] cellBytes = new byte[wide ? cells * 2 : cells];
        if (wide) {
            for (int i = 0; i < cells; i++) {
                cellBytes[i * 2] = (byte) ids[i];
                cellBytes[i * 2 + 1] = (byte) (ids[i] >> 8);
            }
        } else {
            // Ids are below 256 here, so one byte per cell is enough.
            for (int i = 0; i < cells; i++) cellBytes[i] = (byte) ids[i];
        }
        raw.write(cellBytes, 0, cellBytes.length);
        raw.write(light, 0, light.length);
        raw.write(tints, 0, tints.length);
        byte[] data = deflate(raw.toByteArray());

        pos.set(Mth.floor(d.x), Mth.floor(d.y), Mth.floor(d.z));
        Biome here = level.getBiome(pos).value();
        boolean hasSky = level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling();
        float day = daylight(level);
        // Bits: 1 open sky, 2 all chunks loaded, 4 ultraWarm, 8 ceiling.
        int flags = (hasSky ? 1 : 0) | (complete ? 2 : 0)
            | (level.dimensionType().ultraWarm() ? 4 : 0)
            | (level.dimensionType().hasCeiling() ? 8 : 0);
        // Flags and origin are mixed in so that identical data at another position, or with other
        // flags, gets a different hash.
        int hash = java.util.Arrays.hashCode(data) * 31 + flags * 977 + ox * 7 + oy * 13 + oz * 17;
        if (hash == 0) hash = 1; // keep the hash nonzero
        return new ArtsNet.Scene(entityId, hash, ox, oy, oz, sx, sy, sz, flags,
            here.getSkyColor(), here.getFogColor(), day, data);
    }

    private static float daylight(ServerLevel level) {
        // Sky brightness from 0 to 1; 0 for dimensions without open sky.
        boolean hasSky = level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling();
        // Darken 0 gives 1 and darken 11 gives 0; darken 4 gives about 0.64.
        return hasSky ? Mth.clamp(1f - level.getSkyDarken() / 11f, 0, 1) : 0f;
    }

    /**
     * Writes the low 24 bits as red, green and blue bytes, ignoring the top byte.
     */
    private static void put(byte[] into, int o, int rgb) {
        into[o] = (byte) (rgb >> 16);
        into[o + 1] = (byte) (rgb >> 8);
        into[o + 2] = (byte) rgb;
    }

    /**
     * Writes seven bits per byte, low bits first, with the high bit marking that more bytes
     * follow; 300 becomes 0xAC 0x02. The unsigned shift ends negative values after five bytes.
     */
    private static void varint(ByteArrayOutputStream out, int v) {
        while ((v & ~0x7F) != 0) { out.write((v & 0x7F) | 0x80); v >>>= 7; }
        out.write(v);
    }

    /**
     * Produces zlib-wrapped deflate output at the fastest level, reading the output in 8192-byte
     * chunks until the stream is finished.
     */
    private static byte[] deflate(byte[] raw) {
        Deflater def = new Deflater(Deflater.BEST_SPEED);
        try {
            def.setInput(raw);
            def.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 8 + 256);
            byte[] buf = new byte[8192];
            while (!def.finished()) out.write(buf, 0, def.deflate(buf));
            return out.toByteArray();
        } finally {
            // Frees the deflater's native memory even if compression throws.
            def.end();
        }
    }

    /** Living entities in the box, nearest the centre first, at most 48. */
    private static List<ArtsNet.SceneEnt> entities(ServerLevel level, ArtsNet.Scene s, ServerPlayer viewer) {
        List<ArtsNet.SceneEnt> out = new ArrayList<>();
        // Returns an empty list when entity sending is disabled in the config.
        if (!ArtsConfig.b(ArtsConfig.SCENE_ENTITIES)) return out;
        // Uses the scene's own origin and size, so a shrunk snapshot also narrows the entity
        // search.
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
            s.ox(), s.oy(), s.oz(), s.ox() + s.sx(), s.oy() + s.sy(), s.oz() + s.sz());
        List<Entity> found = level.getEntities((Entity) null, box,
            x -> (x instanceof LivingEntity) && x.isAlive() && !x.isInvisible() && !x.isSpectator());
        double mx = s.ox() + s.sx() * 0.5, mz = s.oz() + s.sz() * 0.5;
        // Sorting uses horizontal distance only; height does not affect the order.
        found.sort(Comparator.comparingDouble(x -> (x.getX() - mx) * (x.getX() - mx) + (x.getZ() - mz) * (x.getZ() - mz)));
        for (Entity e : found) {
            if (out.size() >= 48) break;
            // Kind 0 is a player, 1 is an enemy, 2 is any other living entity.
            int kind = e instanceof Player ? 0 : (e instanceof Enemy ? 1 : 2);
            // Only players carry their UUID; other entities send zeros for both halves.
            UUID u = e instanceof Player ? e.getUUID() : null;
            // Positions are relative to the box origin, and the yaw sent is the body rotation.
            out.add(new ArtsNet.SceneEnt(e.getId(), kind,
                (float) (e.getX() - s.ox()), (float) (e.getY() - s.oy()), (float) (e.getZ() - s.oz()),
                e.getBbWidth(), e.getBbHeight(),
                e instanceof LivingEntity l ? l.yBodyRot : e.getYRot(),
                BuiltInRegistries.ENTITY_TYPE.getId(e.getType()),
                u == null ? 0 : u.getMostSignificantBits(), u == null ? 0 : u.getLeastSignificantBits(),
                e.getYHeadRot(), e.getXRot()));
        }
        return out;
    }
}
