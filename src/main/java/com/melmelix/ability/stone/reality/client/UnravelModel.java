/*
 * Turns a living entity into a cloud of coloured cubes by running its own renderer into a
 * recording buffer source rather than a real one. capture drives the work: Capture hands out a
 * Sink for each buffer request, each Sink groups incoming vertices into four-corner Quads, and
 * finish flushes the last quad of every sink. voxelise then samples each quad on a grid, reads
 * texel colours through a texture cache kept for one capture, and bins opaque samples into cubic
 * cells. The resulting Voxel list fixes the model's vertical bounds, horizontal centre and radius,
 * and the static capturing flag is true only while the entity's renderer runs.
 */
package com.melmelix.ability.stone.reality.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.arcade.TexturePixels;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * An entity, captured into a grid of coloured voxels so the Stone can unravel
 * it.
 *
 * The entity's own {@link EntityRenderer} is run into a recording
 * {@link MultiBufferSource}; every quad it puts down is read back out, sampled
 * against its texture and binned into cells.
 */
final class UnravelModel {

    /**
     * Upper bound on voxel count before capture coarsens the grid; the smaller budget below
     * applies when LowPerf.on() is true.
     */
    private static final int MAX_VOXELS = 1800;
    private static final int MAX_VOXELS_LOW = 700;

    /**
     * Edge length of one cubic cell in entity-local units, the value voxelise finally succeeded
     * with.
     */
    final float cell;
    final List<Voxel> voxels;
    /**
     * Bounds derived once in the constructor from the voxel list; minY and maxY include the outer
     * half cell of the lowest and highest voxels.
     */
    final float minY, maxY, centreX, centreZ, radius;

    /** Per-effect state, filled in by other code. */
    Object coils, chunks, foam, petals;

    /** One opaque cell of what the renderer drew, with its colour and averaged normal. */
    static final class Voxel {
        final float x, y, z, nx, ny, nz;
        final int ix, iy, iz, argb;

        Voxel(int ix, int iy, int iz, float cell, int argb, float nx, float ny, float nz) {
            this.ix = ix;
            this.iy = iy;
            this.iz = iz;
            // Position is the cell's centre, so index 2 with cell 0.1 gives x = 0.25.
            x = (ix + 0.5f) * cell;
            y = (iy + 0.5f) * cell;
            z = (iz + 0.5f) * cell;
            this.argb = argb;
            // A normal summed to nearly zero cannot be normalised, so it falls back to straight up
            // (0, 1, 0).
            float l = Mth.sqrt(nx * nx + ny * ny + nz * nz);
            this.nx = l < 0.0001f ? 0f : nx / l;
            this.ny = l < 0.0001f ? 1f : ny / l;
            this.nz = l < 0.0001f ? 0f : nz / l;
        }
    }

    private UnravelModel(float cell, List<Voxel> voxels) {
        this.cell = cell;
        this.voxels = voxels;
        // lo and hi track voxel centre heights; sx and sz sum centres so their mean gives the
        // horizontal centre.
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE, sx = 0, sz = 0;
        for (Voxel v : voxels) {
            lo = Math.min(lo, v.y);
            hi = Math.max(hi, v.y);
            sx += v.x;
            sz += v.z;
        }
        // Guarding n with 1 keeps an empty list from dividing by zero, leaving the centre at 0 and
        // the radius at one cell.
        int n = Math.max(1, voxels.size());
        minY = voxels.isEmpty() ? 0f : lo - cell * 0.5f;
        maxY = voxels.isEmpty() ? 1f : hi + cell * 0.5f;
        centreX = sx / n;
        centreZ = sz / n;
        float r = 0f;
        for (Voxel v : voxels) {
            // Radius is the largest horizontal distance from the mean centre; the extra cell added
            // below covers the outer half of the farthest voxel and some margin.
            r = Math.max(r, Mth.sqrt((v.x - centreX) * (v.x - centreX) + (v.z - centreZ) * (v.z - centreZ)));
        }
        radius = r + cell;
    }

    float height() {
        // At least one cell, so up() never divides by zero; a single voxel already spans exactly
        // cell.
        return Math.max(cell, maxY - minY);
    }

    /** Where a part sits up the body, 0 at the feet, 1 at the crown. */
    float up(float y) {
        // With minY 0 and maxY 1.8, y = 0.9 gives 0.5; heights outside the bounds clamp to 0 or 1.
        return Mth.clamp((y - minY) / height(), 0f, 1f);
    }

    /**
     * Four corners in drawing order: p holds 12 floats (x, y, z per corner) and uv 8; tint and
     * normal are those last set before the quad was flushed.
     */
    private record Quad(float[] p, float[] uv, int tint, ResourceLocation tex,
                        float nx, float ny, float nz) {}

    /**
     * Returns null when the renderer throws, draws nothing usable, or no sample is opaque enough
     * to become a voxel.
     */
    static UnravelModel capture(LivingEntity e, EntityRenderer<?> renderer, float partial, int light) {
        @SuppressWarnings("unchecked")
        EntityRenderer<LivingEntity> r = (EntityRenderer<LivingEntity>) renderer;

        ResourceLocation texture;
        try {
            // A renderer that cannot name a texture leaves main as null, so every quad without a
            // texture in its render type name is coloured by the fallback in colour().
            texture = r.getTextureLocation(e);
        } catch (RuntimeException ex) {
            texture = null;
        }

        Capture capture = new Capture(texture);
        // The flag is cleared in finally so a throwing renderer cannot leave it set.
        capturing = true;
        try {
            float yaw = Mth.rotLerp(partial, e.yRotO, e.getYRot());
            // A fresh PoseStack means vertices arrive relative to the entity's origin, unaffected
            // by camera position.
            r.render(e, yaw, partial, new PoseStack(), capture, light);
        } catch (RuntimeException ex) {
            return null;
        } finally {
            capturing = false;
        }
        // Each sink holds its final quad until a fifth vertex arrives, so without this flush the
        // last quad of every buffer would be lost.
        capture.finish();
        if (capture.quads.isEmpty()) return null;

        float size = Math.max(e.getBbWidth(), e.getBbHeight());
        // A player with height 1.8 gets 1.8 / 14 ≈ 0.129 normally, or 1.8 / 9 = 0.2 in
        // low-performance mode, clamped to 0.05–0.30.
        float cell = Mth.clamp(size / (LowPerf.on() ? 9f : 14f), 0.05f, 0.30f);
        int max = LowPerf.on() ? MAX_VOXELS_LOW : MAX_VOXELS;

        // Shared across attempts so each texture is read at most once per capture.
        Map<ResourceLocation, Pixels> images = new HashMap<>();
        // Coarsen until the count fits, and stop the moment it does.
        for (int attempt = 0; attempt < 5; attempt++) {
            List<Voxel> voxels = voxelise(capture.quads, cell, images, e);
            // The fifth attempt is returned whatever its size; from 0.129 the cell grows 0.167,
            // 0.217, 0.282, 0.367.
            if (voxels.size() <= max || attempt == 4) {
                return voxels.isEmpty() ? null : new UnravelModel(cell, voxels);
            }
            cell *= 1.3f;
        }
        return null;
    }

    private static List<Voxel> voxelise(List<Quad> quads, float cell, Map<ResourceLocation, Pixels> images, LivingEntity e) {
        Map<Long, Acc> grid = new LinkedHashMap<>();
        for (Quad q : quads) {
            float[] p = q.p();
            // Edge a runs from corner 0 to corner 1 and edge b from corner 0 to corner 3; their
            // lengths set the sample counts.
            float ax = p[3] - p[0], ay = p[4] - p[1], az = p[5] - p[2];
            float bx = p[9] - p[0], by = p[10] - p[1], bz = p[11] - p[2];
            float la = Mth.sqrt(ax * ax + ay * ay + az * az);
            float lb = Mth.sqrt(bx * bx + by * by + bz * bz);
            if (la < 1e-5f && lb < 1e-5f) continue;

            float nx = q.nx(), ny = q.ny(), nz = q.nz();
            // When the renderer supplied no normal, the cross product a × b of the quad's own
            // edges stands in; it need not be unit length because Voxel normalises the sum.
            if (nx * nx + ny * ny + nz * nz < 1e-6f) {
                nx = ay * bz - az * by;
                ny = az * bx - ax * bz;
                nz = ax * by - ay * bx;
            }

            // About one sample per 0.7 of a cell along each edge, capped at 40, so a quad gives at
            // most 1600 samples; edge 0.5 with cell 0.129 gives ceil(5.55) = 6.
            int ns = Mth.clamp(Mth.ceil(la / (cell * 0.7f)), 1, 40);
            int nt = Mth.clamp(Mth.ceil(lb / (cell * 0.7f)), 1, 40);

            Pixels img = image(q.tex(), images, e);
            for (int i = 0; i < ns; i++) {
                float s = (i + 0.5f) / ns;
                for (int j = 0; j < nt; j++) {
                    float t = (j + 0.5f) / nt;
                    float[] at = bilinear(p, 3, s, t);
                    float[] uv = bilinear(q.uv(), 2, s, t);
                    int argb = colour(img, uv[0], uv[1], q.tint());
                    // Samples whose final alpha is below 110 are treated as holes and add nothing.
                    if (argb >>> 24 < 110) continue;

                    int ix = Mth.floor(at[0] / cell), iy = Mth.floor(at[1] / cell), iz = Mth.floor(at[2] / cell);
                    // Each index is offset by 4096 and packed into its own 20-bit field, so
                    // distinct cells keep distinct keys while offsets stay within 20 bits.
                    long key = ((long) (ix + 4096) << 40) | ((long) (iy + 4096) << 20) | (iz + 4096);
                    Acc v = grid.get(key);
                    // The first sample to reach a cell fixes its colour; later ones only add to
                    // its normal, and LinkedHashMap keeps voxels in the order cells were first
                    // hit.
                    if (v == null) {
                        grid.put(key, new Acc(ix, iy, iz, argb, nx, ny, nz));
                    } else {
                        v.nx += nx;
                        v.ny += ny;
                        v.nz += nz;
                    }
                }
            }
        }

        List<Voxel> out = new ArrayList<>(grid.size());
        for (Acc v : grid.values()) {
            out.add(new Voxel(v.ix, v.iy, v.iz, cell, v.argb, v.nx, v.ny, v.nz));
        }
        return out;
    }

    private static final class Acc {
        final int ix, iy, iz, argb;
        float nx, ny, nz;

        Acc(int ix, int iy, int iz, int argb, float nx, float ny, float nz) {
            this.ix = ix;
            this.iy = iy;
            this.iz = iz;
            this.argb = argb;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
        }
    }

    /**
     * Corners are laid out as dim-sized groups 0, 1, 2, 3 round the quad: a runs corner 0 to 1 and
     * b corner 3 to 2 by s, then t blends a to b, so s = t = 0.5 gives the average of all four.
     */
    private static float[] bilinear(float[] c, int dim, float s, float t) {
        float[] out = new float[dim];
        for (int k = 0; k < dim; k++) {
            float a = c[k] + (c[dim + k] - c[k]) * s;
            float b = c[3 * dim + k] + (c[2 * dim + k] - c[3 * dim + k]) * s;
            out[k] = a + (b - a) * t;
        }
        return out;
    }

    private static int colour(Pixels img, float u, float v, int tint) {
        int base;
        if (img == null) {
            // Without a texture, a white tint yields the fixed fallback colour, and any other tint
            // multiplies plain opaque white so the tint itself shows.
            base = (tint & 0xFFFFFF) == 0xFFFFFF ? 0xFF9A9098 : 0xFFFFFFFF;
        } else {
            // UVs are mapped to the nearest texel and clamped, so coordinates outside 0–1 reuse
            // the edge texels rather than wrapping.
            int x = Mth.clamp(Mth.floor(u * img.w), 0, img.w - 1);
            int y = Mth.clamp(Mth.floor(v * img.h), 0, img.h - 1);
            base = img.argb[y * img.w + x];
        }
        // Each channel is multiplied by the tint channel over 255: base 200 with tint 128 gives
        // 100, and the default tint -1 leaves colours unchanged.
        int r = ((base >> 16 & 0xFF) * (tint >> 16 & 0xFF)) / 255;
        int g = ((base >> 8 & 0xFF) * (tint >> 8 & 0xFF)) / 255;
        int b = ((base & 0xFF) * (tint & 0xFF)) / 255;
        int a = ((base >>> 24 & 0xFF) * (tint >>> 24 & 0xFF)) / 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // ------------------------------------------------------------------ textures

    private record Pixels(int w, int h, int[] argb) {}

    private static Pixels image(ResourceLocation tex, Map<ResourceLocation, Pixels> images, LivingEntity e) {
        if (tex == null) return null;
        // containsKey rather than a null check, so a texture that failed to load is cached as null
        // and not retried.
        if (images.containsKey(tex)) return images.get(tex);

        Pixels img = read(tex);
        // Falls back from the resource loader to a texture already registered as dynamic, then for
        // players to their default skin, still cached under the original key.
        if (img == null) img = dynamic(tex);
        if (img == null && e instanceof Player p) {
            img = read(DefaultPlayerSkin.get(p.getUUID()).texture());
        }
        images.put(tex, img);
        return img;
    }

    private static Pixels read(ResourceLocation tex) {
        TexturePixels.Img img = TexturePixels.load(tex);
        // A null result or a zero width or height counts as no image.
        return img != null && img.width > 0 && img.height > 0 ? new Pixels(img.width, img.height, img.argb) : null;
    }

    /** Reads a dynamic texture's pixels, swapping red and blue into ARGB order. */
    private static Pixels dynamic(ResourceLocation tex) {
        try {
            AbstractTexture t = Minecraft.getInstance().getTextureManager().getTexture(tex);
            if (!(t instanceof DynamicTexture d) || d.getPixels() == null) return null;
            NativeImage img = d.getPixels();
            int w = img.getWidth(), h = img.getHeight();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = img.getPixelRGBA(x, y);
                    // Alpha and green bytes stay in place while the lowest byte moves up to bits
                    // 16–23 and bits 16–23 move down to the lowest byte.
                    px[y * w + x] = (c & 0xFF00FF00) | ((c & 0xFF) << 16) | ((c >> 16) & 0xFF);
                }
            }
            return w > 0 && h > 0 ? new Pixels(w, h, px) : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    // ---------------------------------------------------------------- the capture

    /** True while an entity is being rendered into a capture. */
    static boolean capturing;

    /**
     * Picks a namespace:path id out of an Optional[...] fragment in a render type's description.
     */
    private static final Pattern TEXTURE =
            Pattern.compile("Optional\\[([a-z0-9_.\\-]+:[a-z0-9_./\\-]+)\\]");

    private static final class Capture implements MultiBufferSource {

        /**
         * Quads from every sink gather here, up to the 20000 limit enforced in Sink.flush.
         */
        final List<Quad> quads = new ArrayList<>();
        final ResourceLocation main;
        // Keyed on the type itself, not its name.
        final Map<RenderType, ResourceLocation> known = new HashMap<>();
        final List<Sink> sinks = new ArrayList<>();

        Capture(ResourceLocation main) {
            this.main = main;
            if (main != null) {
                // Common entity render types built from the main texture, so they
                // map back to it without parsing their names.
                for (Function<ResourceLocation, RenderType> f : List.<Function<ResourceLocation, RenderType>>of(
                        RenderType::entityCutoutNoCull, RenderType::entityCutout, RenderType::entitySolid,
                        RenderType::entityTranslucent, RenderType::entityTranslucentCull,
                        RenderType::itemEntityTranslucentCull, RenderType::entitySmoothCutout,
                        RenderType::entityTranslucentEmissive, RenderType::eyes)) {
                    // Applying each factory to main creates the keys that a renderer using the
                    // same factory and texture would look up here.
                    known.put(f.apply(main), main);
                }
            }
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Types that were not pre-seeded are recognised only by this string, so filtering and
            // texture lookup both depend on its format.
            String name = type.toString();
            String id = typeName(name);

            // Name tags, glint, leashes, lines and shadows are not part of the body.
            if (id.startsWith("text") || id.contains("glint") || id.contains("leash")
                    || id.equals("lines") || id.equals("line_strip") || id.contains("shadow")) return Sink.NONE;

            ResourceLocation tex = known.get(type);
            if (tex == null) {
                Matcher m = TEXTURE.matcher(name);
                // Without a texture id in the description, the quad is attributed to the main
                // texture; the result is cached per type either way.
                tex = m.find() ? ResourceLocation.tryParse(m.group(1)) : main;
                known.put(type, tex);
            }
            // A fresh sink per call keeps vertices from separate buffer requests out of one
            // another's quads; the list lets finish flush them all.
            Sink sink = new Sink(this, tex);
            sinks.add(sink);
            return sink;
        }

        /** The render type's name without the parameters that follow it. */
        static String typeName(String description) {
            String head = "RenderType[";
            if (description.startsWith(head)) {
                int colon = description.indexOf(':', head.length());
                // For a description beginning RenderType[entity_cutout: this returns
                // entity_cutout; without a colon it keeps the rest of the string.
                return colon > 0 ? description.substring(head.length(), colon) : description.substring(head.length());
            }
            return description;
        }

        void finish() {
            // Flush only records a quad when exactly four vertices are pending, so a partial
            // trailing group is dropped.
            for (Sink sink : sinks) sink.flush();
        }
    }

    /**
     * Records vertices four at a time into quads, whether they arrive through
     * the chained setters or through the single whole-vertex call.
     */
    private static final class Sink implements VertexConsumer {

        /**
         * Shared sink for filtered render types; its null capture makes flush discard everything
         * it receives.
         */
        static final Sink NONE = new Sink(null, null);

        private final Capture into;
        private final ResourceLocation tex;
        private final float[] p = new float[12];
        private final float[] uv = new float[8];
        /**
         * Index of the last vertex written in the current quad, -1 when none; tint starts at -1,
         * opaque white.
         */
        private int n = -1;
        private int tint = -1;
        private float nx, ny, nz;

        Sink(Capture into, ResourceLocation tex) {
            this.into = into;
            this.tex = tex;
        }

        private void next(float x, float y, float z) {
            // A fifth vertex first stores the completed quad, so each quad is recorded only once
            // the next one starts or finish runs.
            if (n == 3) flush();
            n++;
            p[n * 3] = x;
            p[n * 3 + 1] = y;
            p[n * 3 + 2] = z;
        }

        void flush() {
            if (into != null && n == 3 && into.quads.size() < 20000) {
                // Arrays are cloned because this sink overwrites p and uv for its next quad.
                into.quads.add(new Quad(p.clone(), uv.clone(), tint, tex, nx, ny, nz));
            }
            n = -1;
        }

        // Chained form: position first, the other attributes follow in separate calls.
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            next(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            tint = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // UV writes before any vertex are ignored, since there is no corner to attach them to.
            if (n >= 0) {
                uv[n * 2] = u;
                uv[n * 2 + 1] = v;
            }
            return this;
        }

        /**
         * Overlay and light coordinates play no part in the voxel colour, so they are discarded.
         */
        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            // Normal and tint are stored once per sink, not per corner, so the values set for the
            // fourth corner are what the quad keeps.
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        // Whole-vertex form: every attribute in one call.
        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                int overlay, int light, float nx, float ny, float nz) {
            // next runs first so n already points at this corner when its UV is stored.
            next(x, y, z);
            uv[n * 2] = u;
            uv[n * 2 + 1] = v;
            tint = color;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
        }
    }
}
