/*
 * Turns a SceneSnapshot into two vertex buffers, one for opaque geometry and one for translucent
 * geometry, plus a short list of block entities. build creates a mesher whose constructor
 * classifies every palette entry once: occluding, translucent, model-rendered and fluid state. run
 * then walks the grid in y, z, x order and hands each cell to fluid and to quad. Those two derive
 * each vertex colour from tint, directional shade and ambient occlusion, and each lightmap value
 * from the snapshot's light, which is read as sky light above bit four and block light in the low
 * four bits. Vertex positions are local to the snapshot; the world origin is added only for seeds
 * and tint lookups.
 */
package com.melmelix.mystic.arts.client.portal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Terrain mesher that draws a {@link SceneSnapshot} directly, one block at a time, into an opaque
 * and a translucent vertex list (position, texture, colour and lightmap per vertex).
 */
final class SceneMesher {

    /** One block render-type bucket: a vertex list plus its per-vertex colour and lightmap. */
    static final class Mesh {
        /** x, y, z, u, v floats per vertex. */
        float[] v = new float[1 << 14];
        /** Packed ARGB per vertex (alpha 0xFF). */
        int[] c = new int[1 << 12];
        /** Packed lightmap per vertex (high 16 bits = sky, low = block, each 0..240). */
        int[] l = new int[1 << 12];
        /**
         * Number of vertices written so far; vertex i occupies v[i*5..i*5+4], c[i] and l[i].
         */
        int count;

        void add(float x, float y, float z, float u, float vv, int argb, int lightmap) {
            // Only v is checked because it fills first: v holds v.length/5 vertices while c and l
            // hold v.length/4, and all three double together so that ratio stays. At count 3276
            // the check reads 16385 > 16384, so v grows to 32768 while c and l grow from 4096 to
            // 8192.
            if (count * 5 + 5 > v.length) {
                v = Arrays.copyOf(v, v.length * 2);
                c = Arrays.copyOf(c, c.length * 2);
                l = Arrays.copyOf(l, l.length * 2);
            }
            l[count] = lightmap;
            int o = count * 5;
            v[o] = x;
            v[o + 1] = y;
            v[o + 2] = z;
            v[o + 3] = u;
            v[o + 4] = vv;
            c[count++] = argb;
        }
    }

    /** Output of one mesh build. */
    static final class Result {
        /**
         * Quads of non-translucent models and all lava faces land here; water faces and
         * translucent models go to translucent.
         */
        final Mesh opaque = new Mesh();
        final Mesh translucent = new Mesh();
        float day;
        int hash;
        /** Block entities as (x, y, z, id) entries. */
        int[] blockEntities = new int[0];
        SceneSnapshot snap;
    }

    private static final Direction[] DIRS = Direction.values();
    /** Ambient occlusion factor by number of occluding neighbours. */
    private static final float[] AO = {1f, 0.8f, 0.64f, 0.50f};
    /**
     * Combined opaque and translucent vertex count above which run stops; it is tested before each
     * block, so the total can overshoot by one block's vertices.
     */
    private static final int MAX_VERTS = 1_200_000;

    private final SceneSnapshot scene;
    private final float day;
    private final boolean[] opaque;
    private final boolean[] translucent;
    private final boolean[] model;
    private final BakedModel[] models;
    private final FluidState[] fluids;
    private final boolean flat;
    private final ArrayList<int[]> bes = new ArrayList<>();
    private final SceneTint tints;
    private final BlockPos.MutableBlockPos tintPos = new BlockPos.MutableBlockPos();

    /**
     * Everything per block type is resolved here once per palette index, so run does only array
     * lookups per cell. Air entries keep false flags and a null model but still record their fluid
     * state.
     */
    private SceneMesher(SceneSnapshot snap, float day, boolean flat) {
        this.flat = flat;
        this.scene = snap;
        this.tints = new SceneTint(snap);
        this.day = day;
        int n = snap.palette.length;
        opaque = new boolean[n];
        translucent = new boolean[n];
        model = new boolean[n];
        models = new BakedModel[n];
        fluids = new FluidState[n];
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < n; i++) {
            BlockState state = snap.palette[i];
            fluids[i] = state.getFluidState();
            if (state.isAir()) {
                continue;
            }
            // Occluding needs both canOcclude and a solid render shape, tested against an empty
            // world at the origin so the result depends on the state alone; this flag culls
            // neighbour faces and blocks ambient light samples.
            opaque[i] = state.canOcclude() && state.isSolidRender(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            model[i] = state.getRenderShape() == RenderShape.MODEL;
            if (model[i]) {
                models[i] = mc.getBlockRenderer().getBlockModel(state);
                boolean tr;
                try {
                    // Render types are queried with a fixed seed so the classification is
                    // repeatable; if the model throws, the chunk render type from
                    // ItemBlockRenderTypes decides instead.
                    tr = models[i].getRenderTypes(state, RandomSource.create(42L), ModelData.EMPTY)
                            .contains(RenderType.translucent());
                } catch (RuntimeException e) {
                    tr = ItemBlockRenderTypes.getChunkRenderType(state) == RenderType.translucent();
                }
                translucent[i] = tr;
            }
        }
    }

    static Result build(SceneSnapshot snap, float day, boolean flat) {
        SceneMesher m = new SceneMesher(snap, day, flat);
        Result r = new Result();
        r.day = day;
        r.hash = snap.hash;
        r.snap = snap;
        // run must finish first, because it fills both meshes and the bes list that is ranked
        // below.
        m.run(r);
        // keep the block entities nearest the scene centre, then serialise
        float mx = snap.sx * 0.5f, mz = snap.sz * 0.5f;
        // Ranks by squared horizontal distance to the centre, ignoring y; with sx = 16 the centre
        // x is 8, so an entry at x = 3 on the centre z scores 25.
        m.bes.sort(Comparator.comparingDouble(t -> (t[0] - mx) * (t[0] - mx) + (t[2] - mz) * (t[2] - mz)));
        // At most 160 entries are kept, each flattened into four consecutive ints.
        int k = Math.min(160, m.bes.size());
        r.blockEntities = new int[k * 4];
        for (int i = 0; i < k; i++) {
            System.arraycopy(m.bes.get(i), 0, r.blockEntities, i * 4, 4);
        }
        return r;
    }

    /**
     * Cells outside the scene count as not solid, so faces and ambient occlusion at the border see
     * open space.
     */
    private boolean solid(int x, int y, int z) {
        return scene.inside(x, y, z) && opaque[scene.id(x, y, z)];
    }

    private void run(Result r) {
        Minecraft mc = Minecraft.getInstance();
        BlockColors colors = mc.getBlockColors();
        RandomSource rand = RandomSource.create(42L);
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        // Fluid faces use the particle sprite of the default water and lava models as their
        // texture.
        TextureAtlasSprite water = mc.getBlockRenderer().getBlockModel(Blocks.WATER.defaultBlockState()).getParticleIcon();
        TextureAtlasSprite lava = mc.getBlockRenderer().getBlockModel(Blocks.LAVA.defaultBlockState()).getParticleIcon();

        for (int y = 0; y < scene.sy; y++) {
            for (int z = 0; z < scene.sz; z++) {
                for (int x = 0; x < scene.sx; x++) {
                    int id = scene.id(x, y, z);
                    // Palette index 0 is skipped outright, including any fluid it carries.
                    if (id == 0) {
                        continue;
                    }
                    // Returning here leaves every remaining cell of the grid unmeshed.
                    if (r.opaque.count + r.translucent.count > MAX_VERTS) {
                        return; // degenerate / absurd scene: cap rather than blow memory
                    }
                    BlockState state = scene.palette[id];
                    FluidState fluid = fluids[id];
                    if (!fluid.isEmpty()) {
                        // Fluid is meshed before the model check, so a block with a fluid state
                        // gets both its fluid faces and its model quads.
                        fluid(r, x, y, z, id, fluid, fluid.is(FluidTags.LAVA) ? lava : water, fluid.is(FluidTags.LAVA));
                    }
                    // Block entities are collected only for states whose render shape is not
                    // MODEL; model blocks are meshed as quads and never listed.
                    if (!model[id]) {
                        if (state.hasBlockEntity()) {
                            bes.add(new int[]{x, y, z, id});
                        }
                        continue;
                    }
                    BakedModel bm = models[id];
                    Mesh mesh = translucent[id] ? r.translucent : r.opaque;
                    mut.set(scene.ox + x, scene.oy + y, scene.oz + z);
                    // The position seed reseeds rand before each getQuads call, so every direction
                    // and the unculled pass see the same random sequence for a given position.
                    long seed = state.getSeed(mut);

                    // face-culled quads (a face at the scene edge, against a solid neighbour or
                    // against a same-type translucent neighbour is dropped)
                    for (int d = 0; d <= DIRS.length; d++) {
                        // d runs one past the last direction, and that final pass with a null cull
                        // fetches the quads that belong to no face.
                        Direction cull = d < DIRS.length ? DIRS[d] : null;
                        if (cull != null) {
                            int nx = x + cull.getStepX(), ny = y + cull.getStepY(), nz = z + cull.getStepZ();
                            if (!scene.inside(nx, ny, nz)) {
                                continue;
                            }
                            int nid = scene.id(nx, ny, nz);
                            if (opaque[nid] || (translucent[id] && state.getBlock() == scene.palette[nid].getBlock())) {
                                continue;
                            }
                        }
                        rand.setSeed(seed);
                        List<BakedQuad> quads = bm.getQuads(state, cull, rand);
                        int n = quads.size();
                        for (int q = 0; q < n; q++) {
                            quad(mesh, quads.get(q), cull, state, colors, x, y, z, id);
                        }
                    }
                }
            }
        }
    }

    private int tint(BlockState st, BlockColors colors, int index, int x, int y, int z) {
        tintPos.set(scene.ox + x, scene.oy + y, scene.oz + z);
        return tints.colour(colors, st, tintPos, index);
    }

    /**
     * Top 1.0, bottom 0.5, north and south 0.8, east and west 0.6; flat mode sets top and bottom
     * to 0.9.
     */
    private static float shade(Direction d, boolean flat) {
        return switch (d) {
            case UP -> flat ? 0.9f : 1.0f;
            case DOWN -> flat ? 0.9f : 0.5f;
            case NORTH, SOUTH -> 0.8f;
            default -> 0.6f;
        };
    }

    /**
     * Both channels are clamped to 240, block light in the low 16 bits and sky light shifted into
     * the high 16; pack(256, 48) yields 48 | 240 << 16.
     */
    private static int pack(int sky16, int blk16) {
        return Math.min(240, blk16) | (Math.min(240, sky16) << 16);
    }

    private void quad(Mesh mesh, BakedQuad quad, Direction cull, BlockState st, BlockColors colors,
                      int x, int y, int z, int id) {
        int[] vd = quad.getVertices();
        // Fewer than 32 ints means fewer than four vertices of eight ints, which the stride reads
        // below could not serve.
        if (vd.length < 32) {
            return;
        }
        Direction face = quad.getDirection();
        float tr = 1f, tg = 1f, tb = 1f;
        if (quad.isTinted()) {
            int c = tint(st, colors, quad.getTintIndex(), x, y, z);
            tr = ((c >> 16) & 0xFF) / 255f;
            tg = ((c >> 8) & 0xFF) / 255f;
            tb = (c & 0xFF) / 255f;
        }
        float sh = quad.isShade() ? shade(face, flat) : (flat ? 0.9f : 1.0f);
        boolean glow = st.getLightEmission() >= 14;
        // Each vertex spans a quarter of the array, with position at offsets 0 to 2 and texture u,
        // v at 4 and 5.
        int stride = vd.length / 4;
        for (int k = 0; k < 4; k++) {
            int o = k * stride;
            float px = Float.intBitsToFloat(vd[o]);
            float py = Float.intBitsToFloat(vd[o + 1]);
            float pz = Float.intBitsToFloat(vd[o + 2]);
            float u = Float.intBitsToFloat(vd[o + 4]);
            float v = Float.intBitsToFloat(vd[o + 5]);

            float ao = 1f;
            int lm;
            // States emitting light 14 or more get full block light 240 and keep their own cell's
            // sky nibble times 16, so a high nibble of 15 gives sky 240.
            if (glow) {
                lm = pack(scene.light(x, y, z) >> 4 << 4, 240);
            } else if (cull != null) {
                // per-vertex AO + light: average over the cell in front of the face and the
                // side/corner cells the vertex leans towards that are not occluded.
                int bx = x + cull.getStepX(), by = y + cull.getStepY(), bz = z + cull.getStepZ();
                // The two side offsets lie on the axes perpendicular to the face, each pointing
                // toward the half of the block the vertex sits in; on an UP face a vertex at px =
                // 1, pz = 0 gives dx1 = 1 and dz2 = -1, sampling (x+1, y+1, z), (x, y+1, z-1) and
                // the corner (x+1, y+1, z-1).
                int dx1 = 0, dy1 = 0, dz1 = 0, dx2 = 0, dy2 = 0, dz2 = 0;
                switch (cull.getAxis()) {
                    case X -> { dy1 = py > 0.5f ? 1 : -1; dz2 = pz > 0.5f ? 1 : -1; }
                    case Y -> { dx1 = px > 0.5f ? 1 : -1; dz2 = pz > 0.5f ? 1 : -1; }
                    default -> { dx1 = px > 0.5f ? 1 : -1; dy2 = py > 0.5f ? 1 : -1; }
                }
                boolean o1 = solid(bx + dx1, by + dy1, bz + dz1);
                boolean o2 = solid(bx + dx2, by + dy2, bz + dz2);
                // When both side cells are solid the corner counts as occluded without being
                // looked up.
                boolean oc = (o1 && o2) || solid(bx + dx1 + dx2, by + dy1 + dy2, bz + dz1 + dz2);
                int base = scene.light(bx, by, bz);
                // The front cell always counts once; each unoccluded side or corner adds one
                // sample, and a sample outside the scene repeats the front cell's light through
                // lightOr.
                int sum = base >> 4, blk = base & 15, n = 1;
                if (!o1) {
                    int l = lightOr(bx + dx1, by + dy1, bz + dz1, base);
                    sum += l >> 4;
                    blk += l & 15;
                    n++;
                }
                if (!o2) {
                    int l = lightOr(bx + dx2, by + dy2, bz + dz2, base);
                    sum += l >> 4;
                    blk += l & 15;
                    n++;
                }
                if (!oc) {
                    int l = lightOr(bx + dx1 + dx2, by + dy1 + dy2, bz + dz1 + dz2, base);
                    sum += l >> 4;
                    blk += l & 15;
                    n++;
                }
                sum = sum * 16 / n;   // averages scaled to the lightmap range
                blk = blk * 16 / n;
                // Front sky 15 plus one open side with sky 12 gives n = 2 and sum = 27 * 16 / 2 =
                // 216.
                lm = pack(sum, blk);
                // Two solid sides force index 3 and factor 0.5; otherwise each occluded sample
                // adds one, which reaches at most 2 because the corner then needs its own solid
                // lookup.
                int occ = (o1 && o2) ? 3 : (o1 ? 1 : 0) + (o2 ? 1 : 0) + (oc ? 1 : 0);
                ao = AO[occ];
            } else {
                // Unculled quads light from a single cell: an opaque block takes the cell its face
                // points into, falling back to its own cell outside the scene.
                int l = scene.light(x, y, z);
                if (opaque[id]) {
                    l = lightOr(x + face.getStepX(), y + face.getStepY(), z + face.getStepZ(), l);
                } else if (l == 0) {
                    // unlit non-opaque block: borrow the light of the block above
                    l = lightOr(x, y + 1, z, 0);
                }
                // No averaging here, each nibble is just scaled by 16, so block light 15 becomes
                // 240.
                lm = pack((l >> 4) * 16, (l & 15) * 16);
            }
            // Shade and occlusion multiply the tint and each channel is clamped to 1; a white quad
            // on a north face with AO 0.64 gives 0.8 * 0.64 * 255, truncated to 130.
            float k2 = sh * ao;
            int r = (int) (Math.min(1f, tr * k2) * 255f);
            int g = (int) (Math.min(1f, tg * k2) * 255f);
            int b = (int) (Math.min(1f, tb * k2) * 255f);
            // Quad positions are offsets within the block, so adding x, y, z places them in
            // snapshot-local space.
            mesh.add(x + px, y + py, z + pz, u, v, 0xFF000000 | (r << 16) | (g << 8) | b, lm);
        }
    }

    /**
     * Returns other for coordinates outside the snapshot, letting each caller pick the fallback
     * light.
     */
    private int lightOr(int x, int y, int z, int other) {
        return scene.inside(x, y, z) ? scene.light(x, y, z) : other;
    }

    /**
     * A fluid cell of the same family (water vs lava) — neither air nor the other fluid.
     * Cells outside the scene count as matching.
     */
    private boolean sameFluid(int x, int y, int z, boolean lava) {
        if (!scene.inside(x, y, z)) {
            return true;
        }
        FluidState f = fluids[scene.id(x, y, z)];
        return !f.isEmpty() && f.is(FluidTags.LAVA) == lava;
    }

    private void fluid(Result r, int x, int y, int z, int id, FluidState fl, TextureAtlasSprite sprite, boolean lava) {
        // Lava goes into the opaque mesh and water into the translucent one.
        Mesh mesh = lava ? r.opaque : r.translucent;
        // full height when the same fluid sits above, otherwise the clamped own height
        boolean above = scene.inside(x, y + 1, z) && sameFluid(x, y + 1, z, lava);
        // An own height of 0.95 clamps to 0.89 and 0.05 to 0.12, so a fluid cell without the same
        // fluid above never reaches the block top and never flattens to nothing.
        float h = above ? 1f : Math.min(0.89f, Math.max(0.12f, fl.getOwnHeight()));
        // Water takes a smoothed tint from the snapshot around (x, z) with argument 2; lava stays
        // white.
        int tint = lava ? 0xFFFFFF : scene.tintSmooth(x, z, 2);
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
        float tr = ((tint >> 16) & 0xFF) / 255f, tg = ((tint >> 8) & 0xFF) / 255f, tb = (tint & 0xFF) / 255f;
        for (Direction d : DIRS) {
            int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
            // the top shows unless the same fluid is above; other faces show unless the
            // neighbour is the same fluid or a solid block
            if (d == Direction.UP ? above : (sameFluid(nx, ny, nz, lava) || solid(nx, ny, nz))) {
                continue;
            }
            // a lowered top takes the brighter of its own light and the light above
            int lv = d == Direction.UP && h < 1f ? Math.max(scene.light(x, y, z), lightOr(nx, ny, nz, 0)) : lightOr(nx, ny, nz, scene.light(x, y, z));
            // Lava faces always get full block light 240, and on the next line they skip
            // directional shade.
            int lu = lava ? pack((lv >> 4) * 16, 240) : pack((lv >> 4) * 16, (lv & 15) * 16);
            float sh = lava ? 1f : shade(d, flat);
            int col = 0xFF000000 | ((int) (tr * sh * 255f) << 16) | ((int) (tg * sh * 255f) << 8) | (int) (tb * sh * 255f);
            // vh scales the sprite's v range by the fluid height so side faces show only the
            // matching part of the texture; h = 0.5 puts vh halfway between v0 and v1.
            float vh = v0 + (v1 - v0) * h;
            // Each face adds its four corners in a fixed order; side faces run top, bottom,
            // bottom, top with u going from u0 to u1.
            switch (d) {
                case UP -> {
                    mesh.add(x, y + h, z, u0, v0, col, lu);
                    mesh.add(x, y + h, z + 1, u0, v1, col, lu);
                    mesh.add(x + 1, y + h, z + 1, u1, v1, col, lu);
                    mesh.add(x + 1, y + h, z, u1, v0, col, lu);
                }
                case DOWN -> {
                    mesh.add(x, y, z + 1, u0, v1, col, lu);
                    mesh.add(x, y, z, u0, v0, col, lu);
                    mesh.add(x + 1, y, z, u1, v0, col, lu);
                    mesh.add(x + 1, y, z + 1, u1, v1, col, lu);
                }
                case NORTH -> {
                    mesh.add(x + 1, y + h, z, u0, v0, col, lu);
                    mesh.add(x + 1, y, z, u0, vh, col, lu);
                    mesh.add(x, y, z, u1, vh, col, lu);
                    mesh.add(x, y + h, z, u1, v0, col, lu);
                }
                case SOUTH -> {
                    mesh.add(x, y + h, z + 1, u0, v0, col, lu);
                    mesh.add(x, y, z + 1, u0, vh, col, lu);
                    mesh.add(x + 1, y, z + 1, u1, vh, col, lu);
                    mesh.add(x + 1, y + h, z + 1, u1, v0, col, lu);
                }
                case WEST -> {
                    mesh.add(x, y + h, z, u0, v0, col, lu);
                    mesh.add(x, y, z, u0, vh, col, lu);
                    mesh.add(x, y, z + 1, u1, vh, col, lu);
                    mesh.add(x, y + h, z + 1, u1, v0, col, lu);
                }
                default -> {
                    mesh.add(x + 1, y + h, z + 1, u0, v0, col, lu);
                    mesh.add(x + 1, y, z + 1, u0, vh, col, lu);
                    mesh.add(x + 1, y, z, u1, vh, col, lu);
                    mesh.add(x + 1, y + h, z, u1, v0, col, lu);
                }
            }
        }
    }
}
