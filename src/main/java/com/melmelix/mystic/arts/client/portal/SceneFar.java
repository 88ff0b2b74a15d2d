/*
 * Turns compressed tile batches from the server into drawable far-terrain meshes. accept inflates
 * and parses a batch, stores each tile in the concurrent tile map and marks the 64x64-block
 * regions around it dirty. frame, called once per render frame, advances the construction value,
 * re-dirties regions when the snapshot box changes, uploads finished meshes and starts up to three
 * background builds, nearest first. Those builds read tiles and the look cache from executor
 * threads, which is why both maps are concurrent, and never touch the region map. each hands the
 * uploaded buffers to a drawer, and close cancels builds and resets everything.
 */
package com.melmelix.mystic.arts.client.portal;

import com.melmelix.mystic.arts.PortalFar;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Renders a portal's far surroundings: height tiles decoded from the server's
 * compressed packets, meshed asynchronously into 64x64-block region buffers and
 * drawn as one prebuilt buffer per region. Each tile sample gets a tinted top
 * quad plus side strips down to its lower neighbours; columns inside the
 * snapshot box are cut off at the box top.
 */
final class SceneFar {

    /** Height sentinel for a sample with no block. */
    private static final int NONE = -32768;

    /** One chunk tile: per-sample top heights plus the block state there. */
    static final class Tile {
        /**
         * Chunk coordinates of the tile.
         */
        final int cx, cz;
        /**
         * Samples per side: 16, 8 or 4, so each sample covers 16 / n blocks.
         */
        final int n;
        /**
         * Indexed i + n * j, with x along i; NONE where the sample has no block.
         */
        final short[] h;
        final BlockState[] st;
        /**
         * Packed RGB biome tints, copied into SceneTint while meshing this tile.
         */
        final int grass, foliage, water;
        Tile(int cx, int cz, int n, short[] h, BlockState[] st, int grass, int foliage, int water) {
            this.cx = cx; this.cz = cz; this.n = n; this.h = h; this.st = st;
            this.grass = grass; this.foliage = foliage; this.water = water;
        }
    }

    /** {@code topTint}/{@code sideTint} are -1 for untinted quads. */
    private record Look(TextureAtlasSprite top, TextureAtlasSprite side,
                        int topTint, int sideTint, boolean water, int glow) {}

    /** One chunk-local mesh region; rebuilt async, swapped in on completion. */
    private static final class Region {
        /**
         * Null until the first mesh is uploaded; the upload reuses the existing buffer.
         */
        VertexBuffer vertexBuffer;
        /**
         * Non-null while a build is in flight; frame never starts a second build for the same
         * region.
         */
        CompletableFuture<SceneMesher.Mesh> pending;
        /**
         * Starts true so a newly created region is built on the next frame.
         */
        boolean dirty = true;
    }

    /** All decoded tiles, keyed {@link ChunkPos#asLong}. */
    private final ConcurrentHashMap<Long, Tile> tiles = new ConcurrentHashMap<>();
    /**
     * Keyed by region coordinates (chunk >> 2) packed with ChunkPos.asLong.
     */
    private final Map<Long, Region> regions = new HashMap<>();
    /**
     * Concurrent because look() is called from background builds.
     */
    private final ConcurrentHashMap<BlockState, Look> looks = new ConcurrentHashMap<>();
    /** Construction front reported by the server. */
    int done;
    /**
     * Eased toward done by frame at up to 160 units per second.
     */
    float shown;
    /**
     * Lowest height a side strip may reach.
     */
    int minY = -64;
    /** Centre used to prioritise region builds. */
    double centreX, centreZ;

    /** Number of stored tiles. */
    int count() {
        return tiles.size();
    }

    /** Store a tile batch from the server and dirty the covering regions. */
    void accept(PortalFar.Tiles m, double centreX, double centreZ) {
        this.centreX = centreX;
        this.centreZ = centreZ;
        minY = m.minY();
        done = Math.max(0, m.doneFront());
        // inflate returns null on corrupt, truncated or over-8 MiB data, so the whole batch is
        // dropped.
        byte[] raw = inflate(m.data());
        if (raw == null) return;
        int[] at = {0};
        // Header is tile count and palette size as varints; a truncated varint yields -1 and fails
        // the check below.
        int count = varint(raw, at), np = varint(raw, at);
        if (count < 0 || np < 1 || np > 65536 || count > 4096) return;
        BlockState[] palette = new BlockState[np];
        for (int i = 0; i < np; i++) {
            int id = varint(raw, at);
            // Palette slot 0, non-positive ids and air all map to null, meaning no block.
            BlockState s = (i == 0 || id <= 0) ? null : Block.stateById(id);
            palette[i] = (s == null || s.isAir()) ? null : s;
        }
        // If a palette varint ran off the end, at[0] is -1 and the loop condition stops before any
        // tile is read.
        int o = at[0];
        for (int t = 0; t < count && o >= 0; t++) {
            // Each tile has a 12-byte header: dx and dz biased by 128 (byte 126 gives -2), n, then
            // three RGB triples.
            if (o + 12 > raw.length) return;
            int dx = (raw[o] & 0xff) - 128, dz = (raw[o + 1] & 0xff) - 128;
            int n = raw[o + 2] & 0xff;
            // Any other resolution aborts the rest of the batch; tiles already stored stay.
            if (n != 16 && n != 8 && n != 4) return;
            int grass = rgb(raw, o + 3), foliage = rgb(raw, o + 6), water = rgb(raw, o + 9);
            o += 12;
            // n * n * 4 covers the heights and the state indices, two big-endian bytes each.
            if (o + n * n * 4 > raw.length) return;
            short[] h = new short[n * n];
            BlockState[] st = new BlockState[n * n];
            // Heights are unsigned 16-bit values cast to short, so bytes 0x00 0x48 give 72.
            for (int i = 0; i < n * n; i++)
                h[i] = (short) (((raw[o + i * 2] & 0xff) << 8) | (raw[o + i * 2 + 1] & 0xff));
            o += n * n * 2;
            for (int i = 0; i < n * n; i++) {
                // State indices outside the palette count as empty.
                int k = ((raw[o + i * 2] & 0xff) << 8) | (raw[o + i * 2 + 1] & 0xff);
                st[i] = k < np ? palette[k] : null;
                // Forcing NONE lets build and top skip the sample by height alone.
                if (st[i] == null) h[i] = SceneFar.NONE;
            }
            o += n * n * 2;
            int cx = m.cx0() + dx, cz = m.cz0() + dz;
            // A newer tile replaces the old one at that chunk. In the loop below, + binds tighter
            // than >>, so the region is (cx + ax) >> 2, which floors for negatives: chunk -1 lands
            // in region -1.
            tiles.put(ChunkPos.asLong(cx, cz), new Tile(cx, cz, n, h, st, grass, foliage, water));
            // A tile can touch its own region plus neighbours through shared edges.
            for (int ax = -1; ax <= 1; ax++) for (int az = -1; az <= 1; az++)
                dirty(cx + ax >> 2, cz + az >> 2);
        }
    }

    /**
     * Creates the region if absent, so tiles arriving in a new area get a region to build.
     */
    private void dirty(int rx, int rz) {
        regions.computeIfAbsent(ChunkPos.asLong(rx, rz), k -> new Region()).dirty = true;
    }

    /** Per-frame maintenance: construction wave, box re-carve, upload finished builds, and (re)build a bounded number of dirty regions. */
    void frame(SceneSnapshot snap) {
        long now = Util.getNanos();
        // The first frame assumes 50 ms; later gaps are capped at 0.25 s so a stall cannot jump
        // the construction far ahead.
        float dt = lastNanos == 0 ? 0.05f : Math.min(0.25f, (now - lastNanos) / 1e9f);
        lastNanos = now;
        // Construction: advance toward the front at a bounded rate; drop back at once if the front moved back.
        shown = shown > done ? done : Math.min(done, shown + dt * 160f);
        // A null snapshot hashes to 0, which matches the initial boxKey.
        int key = snap == null ? 0 : (((snap.ox * 31 + snap.oz) * 31 + snap.sx) * 31 + snap.sz) * 31 + (snap.oy + snap.sy * 7919);
        if (key != boxKey) {
            boxKey = key;
            // Re-carve: dirty regions touching the old and new boxes.
            for (int rx = boxArea[0]; rx <= boxArea[1]; rx++)
                for (int rz = boxArea[2]; rz <= boxArea[3]; rz++) {
                    Region r = regions.get(ChunkPos.asLong(rx, rz));
                    if (r != null) r.dirty = true;
                }
            // Pads the box by 64 blocks per side before the >> 6. Example: ox 100, sx 20 gives rx
            // 0 to 2.
            boxArea = snap == null ? new int[]{0, -1, 0, -1} : new int[]{(snap.ox - 64) >> 6,
                (snap.ox + snap.sx + 64) >> 6, (snap.oz - 64) >> 6, (snap.oz + snap.sz + 64) >> 6};
            // The old range was dirtied above so regions left by the box are rebuilt uncut; this
            // dirties the new range.
            if (snap != null) for (int rx = (snap.ox - 64) >> 6; rx <= (snap.ox + snap.sx + 64) >> 6; rx++)
                for (int rz = (snap.oz - 64) >> 6; rz <= (snap.oz + snap.sz + 64) >> 6; rz++) {
                    Region r = regions.get(ChunkPos.asLong(rx, rz));
                    if (r != null) r.dirty = true;
                }
        }
        // Harvest finished async builds (main thread uploads).
        int running = 0;
        for (Region r : regions.values()) {
            if (r.pending == null) continue;
            if (r.pending.isDone()) {
                // Failed builds become null through exceptionally, which leaves the previous
                // buffer in place.
                SceneMesher.Mesh mesh = r.pending.getNow(null);
                r.pending = null;
                if (mesh != null) r.vertexBuffer = SceneRenderer.upload(r.vertexBuffer, mesh);
            } else running++;
        }
        // At most three builds run at once across all regions.
        if (running >= 3) return;
        // Schedule nearest-first, at most three builds at a time.
        Long best;
        // Each pass scans every region for the dirty, idle one whose centre (rx * 64 + 32) is
        // closest in squared distance to centreX/centreZ.
        do {
            best = null;
            double bestD = Double.MAX_VALUE;
            for (Map.Entry<Long, Region> en : regions.entrySet()) {
                Region r = en.getValue();
                if (!r.dirty || r.pending != null) continue;
                int rx = ChunkPos.getX(en.getKey()), rz = ChunkPos.getZ(en.getKey());
                double dx = rx * 64.0 + 32 - centreX, dz = rz * 64.0 + 32 - centreZ;
                double d = dx * dx + dz * dz;
                if (d < bestD) {
                    bestD = d;
                    best = en.getKey();
                }
            }
            if (best == null) break;
            Region r = regions.get(best);
            // Cleared before submitting, so a tile arriving mid-build sets it again and triggers
            // another build afterwards.
            r.dirty = false;
            int rx = ChunkPos.getX(best), rz = ChunkPos.getZ(best);
            SceneSnapshot box = snap;
            // Runs on the shared background executor with the snapshot captured at scheduling
            // time.
            r.pending = CompletableFuture.supplyAsync(() -> build(rx, rz, box), Util.backgroundExecutor())
                .exceptionally(t -> null);
            running++;
        } while (running < 3);
    }

    private int boxKey;
    /** Region range (rx min, rx max, rz min, rz max) dirtied for the current box; empty when none. */
    private int[] boxArea = {0, -1, 0, -1};
    /**
     * Zero means no previous frame.
     */
    private long lastNanos;

    /** Hand every uploaded region buffer to {@code draw} together with its block origin. */
    void each(BiConsumer<VertexBuffer, int[]> draw) {
        for (Map.Entry<Long, Region> en : regions.entrySet()) {
            VertexBuffer vb = en.getValue().vertexBuffer;
            if (vb == null) continue;
            // Vertices are region-local, so the origin is the region coordinate times 64 in
            // blocks.
            draw.accept(vb, new int[]{ChunkPos.getX(en.getKey()) << 6, ChunkPos.getZ(en.getKey()) << 6});
        }
    }

    void close() {
        for (Region r : regions.values()) {
            // cancel(false) does not interrupt a running build; its result is never harvested
            // because the regions are cleared below.
            if (r.pending != null) r.pending.cancel(false);
            if (r.vertexBuffer != null) {
                // Exceptions are swallowed so the remaining buffers still get closed.
                try { r.vertexBuffer.close(); } catch (RuntimeException ignored) {}
            }
        }
        regions.clear();
        tiles.clear();
        looks.clear();
        done = 0;
        shown = 0;
    }

    /** Top boundary (+1) at a world column from the local tiles; MAX when unknown. */
    private int top(int wx, int wz) {
        // >> 4 floors for negative coordinates, so block -1 is in chunk -1.
        Tile t = tiles.get(ChunkPos.asLong(wx >> 4, wz >> 4));
        if (t == null) return Integer.MAX_VALUE;
        int step = 16 / t.n;
        // Example: n 4 gives step 4; local x 9 and z 13 give index 2 + 4 * 3 = 14.
        int h = t.h[(wx & 15) / step + t.n * ((wz & 15) / step)];
        // NONE is passed through so callers can tell an empty sample from a missing tile.
        return h == NONE ? NONE : h + 1;
    }

    /** Cached material look derived from a real baked model or fluid sprite. */
    private Look look(BlockState st) {
        // computeIfAbsent runs the model lookup once per state; the result is reused by every
        // later build.
        return looks.computeIfAbsent(st, s -> {
            Minecraft mc = Minecraft.getInstance();
            // Fluids without a block model use the plain water or lava sprite. Lava is full-bright
            // and untinted (0xFFFFFFFF is -1); water uses tint index 0 and is flagged so its top
            // is lowered.
            if (!s.getFluidState().isEmpty() && s.getRenderShape() != RenderShape.MODEL) {
                boolean lava = s.getFluidState().is(FluidTags.LAVA);
                TextureAtlasSprite sp = mc.getBlockRenderer()
                    .getBlockModel((lava ? Blocks.LAVA : Blocks.WATER).defaultBlockState())
                    .getParticleIcon();
                return new Look(sp, sp, lava ? 0xFFFFFFFF : 0, lava ? 0xFFFFFFFF : 0, !lava, lava ? 15 : 0);
            }
            BakedModel bm = mc.getBlockRenderer().getBlockModel(s);
            // A fixed seed makes quad selection repeatable for models with random variants.
            RandomSource rand = RandomSource.create(42);
            TextureAtlasSprite top = null, side = null;
            int topTint = -1, sideTint = -1;
            List<BakedQuad> up = bm.getQuads(s, Direction.UP, rand);
            // Falls back to the unculled quads when no quad is culled against UP.
            if (up.isEmpty()) for (BakedQuad q : bm.getQuads(s, null, rand))
                if (q.getDirection() == Direction.UP) {
                    up = List.of(q);
                    break;
                }
            if (!up.isEmpty()) {
                top = up.get(0).getSprite();
                topTint = up.get(0).isTinted() ? up.get(0).getTintIndex() : -1;
            }
            // The north face stands in for all four sides.
            List<BakedQuad> north = bm.getQuads(s, Direction.NORTH, rand);
            if (!north.isEmpty()) {
                side = north.get(0).getSprite();
                sideTint = north.get(0).isTinted() ? north.get(0).getTintIndex() : -1;
            }
            // Without an up-facing quad, the particle sprite is used, tinted like the first
            // unculled quad.
            if (top == null) {
                top = bm.getParticleIcon();
                List<BakedQuad> any = bm.getQuads(s, null, rand);
                topTint = (!any.isEmpty() && any.get(0).isTinted()) ? any.get(0).getTintIndex() : -1;
            }
            if (side == null) {
                side = top;
                sideTint = topTint;
            }
            return new Look(top, side, topTint, sideTint, false, s.getLightEmission());
        });
    }

    /** Mesh one region: a top per covered sample plus visible-side strips tiled by material. */
    private SceneMesher.Mesh build(int rx, int rz, SceneSnapshot box) {
        SceneMesher.Mesh mesh = new SceneMesher.Mesh();
        BlockColors colours = Minecraft.getInstance().getBlockColors();
        SceneTint tint = new SceneTint(null);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x0 = rx << 6, z0 = rz << 6;
        // MIN_VALUE when there is no box, so nothing is cut.
        int boxTop = box == null ? Integer.MIN_VALUE : box.oy + box.sy;
        // A region is 4 by 4 chunks.
        for (int cx = rx << 2; cx < (rx << 2) + 4; cx++) for (int cz = rz << 2; cz < (rz << 2) + 4; cz++) {
            Tile t = tiles.get(ChunkPos.asLong(cx, cz));
            if (t == null) continue;
            tint.grass = t.grass;
            tint.foliage = t.foliage;
            tint.water = t.water;
            int step = 16 / t.n;
            for (int j = 0; j < t.n; j++) for (int i = 0; i < t.n; i++) {
                int h = t.h[i + t.n * j];
                BlockState st = t.st[i + t.n * j];
                if (h == NONE || st == null) continue;
                int wx = (cx << 4) + i * step, wz = (cz << 4) + j * step;
                // top is one above the surface block; floor stays MIN_VALUE outside the box.
                int top = h + 1, floor = Integer.MIN_VALUE;
                // Inside the snapshot box: skip columns below its top, otherwise cut them off there.
                if (box != null && wx >= box.ox && wz >= box.oz
                    && wx + step <= box.ox + box.sx && wz + step <= box.oz + box.sz) {
                    // Only samples whose whole footprint is inside the box are affected: those at
                    // or below the box top are dropped, and taller ones have their sides stopped
                    // at the box top.
                    if (top <= boxTop) continue;
                    floor = boxTop;
                }
                Look look = look(st);
                pos.set(wx, h, wz);
                int ct = look.topTint < 0 ? 0xFFFFFF : tint.colour(colours, st, pos, look.topTint);
                // Reuses the top colour when both faces share a tint index, which skips a second
                // colour lookup.
                int cs = look.sideTint == look.topTint ? ct
                    : look.sideTint < 0 ? 0xFFFFFF : tint.colour(colours, st, pos, look.sideTint);
                // Block light is glow * 16, capped at 240, in the low bits, with full sky light in
                // bits 20 and up. Glow 15 gives 240.
                int light = (Math.min(240, look.glow * 16)) | (15 << 20);
                float lx = wx - x0, lz = wz - z0;
                // Water tops sit 0.11 below the block top.
                float ty = look.water ? top - 0.11f : top;
                TextureAtlasSprite sp = look.top;
                // A factor of 1 keeps the colour and only forces opaque alpha.
                int col = shade(ct, 1f);
                mesh.add(lx, ty, lz, sp.getU0(), sp.getV0(), col, light);
                mesh.add(lx, ty, lz + step, sp.getU0(), sp.getV1(), col, light);
                mesh.add(lx + step, ty, lz + step, sp.getU1(), sp.getV1(), col, light);
                mesh.add(lx + step, ty, lz, sp.getU1(), sp.getV0(), col, light);
                // Visible-side strips per direction, down to the lowest neighbour along the edge.
                for (int d = 0; d < 4; d++) {
                    // Sides are checked in this order: 0 is west (-x), 1 east, 2 north (-z), 3
                    // south.
                    int low = Integer.MAX_VALUE;
                    // Samples the neighbour at offsets 0 and step / 2, for example 0 and 2 when
                    // step is 4; when step is 1 only offset 0 is used.
                    for (int k = 0; k < step; k += Math.max(1, step / 2)) {
                        int nx = d == 0 ? wx - 1 : d == 1 ? wx + step : wx + k;
                        int nz = d == 2 ? wz - 1 : d == 3 ? wz + step : wz + k;
                        int nt = top(nx, nz);
                        // An empty neighbour counts as a 24-block drop. An unknown neighbour gives
                        // MAX_VALUE, so no strip is drawn toward missing tiles.
                        low = Math.min(low, nt == NONE ? top - 24 : nt);
                    }
                    low = Math.max(Math.max(low, floor), minY);
                    // West and east are shaded 0.6, north and south 0.8.
                    if (low < top) side(mesh, look.side, shade(cs, d < 2 ? 0.6f : 0.8f), light,
                        d, lx, lz, step, low, ty);
                }
            }
        }
        return mesh;
    }

    /** Strips down one tile side, split into a few bands so the texture repeats instead of stretching. */
    private static void side(SceneMesher.Mesh mesh, TextureAtlasSprite sp, int col, int light,
                             int d, float lx, float lz, int step, float low, float top) {
        // Bands are at least step tall, otherwise a sixth of the height rounded up. Example: a
        // 40-block drop with step 4 gives band 7, making five bands of 7 and a final one of 5.
        float band = Math.max(step, (float) Math.ceil((top - low) / 6f));
        float u0 = sp.getU0(), u1 = sp.getU1(), v0 = sp.getV0(), v1 = sp.getV1();
        for (float y1 = top; y1 > low; y1 -= band) {
            float y0 = Math.max(low, y1 - band);
            // A short bottom band uses a proportional slice of V, so 5/7 of the sprite height for
            // the last band above.
            float vb = v0 + (v1 - v0) * Math.min(1f, (y1 - y0) / band);
            // Each case orders its four corners top-left, bottom-left, bottom-right, top-right as
            // seen from that side.
            switch (d) {
                case 0 -> {
                    mesh.add(lx, y1, lz, u0, v0, col, light);
                    mesh.add(lx, y0, lz, u0, vb, col, light);
                    mesh.add(lx, y0, lz + step, u1, vb, col, light);
                    mesh.add(lx, y1, lz + step, u1, v0, col, light);
                }
                case 1 -> {
                    mesh.add(lx + step, y1, lz + step, u0, v0, col, light);
                    mesh.add(lx + step, y0, lz + step, u0, vb, col, light);
                    mesh.add(lx + step, y0, lz, u1, vb, col, light);
                    mesh.add(lx + step, y1, lz, u1, v0, col, light);
                }
                case 2 -> {
                    mesh.add(lx + step, y1, lz, u0, v0, col, light);
                    mesh.add(lx + step, y0, lz, u0, vb, col, light);
                    mesh.add(lx, y0, lz, u1, vb, col, light);
                    mesh.add(lx, y1, lz, u1, v0, col, light);
                }
                default -> {
                    mesh.add(lx, y1, lz + step, u0, v0, col, light);
                    mesh.add(lx, y0, lz + step, u0, vb, col, light);
                    mesh.add(lx + step, y0, lz + step, u1, vb, col, light);
                    mesh.add(lx + step, y1, lz + step, u1, v0, col, light);
                }
            }
        }
    }

    private static int shade(int rgb, float k) {
        // Scales each channel by k; 0xFF at 0.6 gives 153.
        int r = (int) (((rgb >> 16) & 0xff) * k), g = (int) (((rgb >> 8) & 0xff) * k),
            b = (int) ((rgb & 0xff) * k);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static int rgb(byte[] raw, int o) {
        // Three bytes, big-endian RGB.
        return ((raw[o] & 0xff) << 16) | ((raw[o + 1] & 0xff) << 8) | (raw[o + 2] & 0xff);
    }

    private static byte[] inflate(byte[] data) {
        Inflater inf = new Inflater();
        try {
            inf.setInput(data);
            // The initial capacity is only a size guess; the stream grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4 + 1024);
            byte[] buf = new byte[16384];
            while (!inf.finished()) {
                int got = inf.inflate(buf);
                // No output while the inflater wants more input or a dictionary means the data is
                // truncated, so it returns null.
                if (got == 0 && (inf.needsInput() || inf.needsDictionary())) return null;
                out.write(buf, 0, got);
                // Stops at 8 MiB of output.
                if (out.size() > 8 * 1024 * 1024) return null;
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            return null;
        } finally {
            // Frees the inflater's native memory on every path.
            inf.end();
        }
    }

    /**
     * Reads 7-bit groups, low bits first, while the high bit is set. Example: bytes 0xAC 0x02 give
     * 44 | 2 << 7 = 300.
     */
    private static int varint(byte[] raw, int[] at) {
        int v = 0, shift = 0;
        // A negative position from an earlier failure keeps failing; the shift limit allows at
        // most five bytes.
        while (at[0] >= 0 && at[0] < raw.length && shift < 35) {
            int b = raw[at[0]++] & 0xff;
            v |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return v;
            shift += 7;
        }
        // Marks the position as failed so later reads and the tile loop stop.
        at[0] = -1;
        return -1;
    }
}
