/*
 * Draws, on the client, a voxel model coming apart into one of four forms picked by draw: drifting
 * chunks of cubes, translucent bubbles, scattered petals, or coiled tubes traced around each
 * horizontal slice. Each form's pieces are built once from the model's voxels, with random values
 * seeded from id and piece index, then stored on the model and reused by later frames, by pieces()
 * for bounds and by pops() for particles. Progress k becomes per-piece progress through local and
 * each piece's m.up height, and glow adds a band tracking that front plus expanding floor rings.
 * When an UnravelPhysics is given, each piece index is loaded into it and the simulated offset,
 * weighted by w, is blended into the drawn position.
 */
package com.melmelix.ability.stone.reality.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.StoneColours;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

final class UnravelDraw {

    /**
     * Holds only static helpers; the private constructor keeps it from being instantiated.
     */
    private UnravelDraw() {
    }

    /**
     * Texture for every entity render type in this class; colour comes from vertex colours, and
     * each vertex samples the single point UV 0.5,0.5.
     */
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    // Progress of one piece: higher pieces (larger hn) start later.
    static float local(float k, float hn) {
        // Example: at k = 0.5 a piece with hn 0 is at 0.8 and one with hn 1 is at 0.2. A piece
        // with hn 1 starts only at k = 0.375 and finishes exactly at k = 1, and hn 0 finishes at k
        // = 0.625, so at k = 1 every piece with hn up to 1 is fully done.
        return Mth.clamp(k * 1.6F - hn * 0.6F, 0F, 1F);
    }

    /**
     * Smoothstep: 0 to 0, 0.5 to 0.5, 1 to 1, with zero slope at both ends, so motion eases in and
     * out.
     */
    private static float ease(float t) { return t * t * (3F - 2F * t); }

    /**
     * Base tint of the effect. Callers pass a clone through StoneColours.shift so the shared array
     * itself is never handed over.
     */
    private static final float[] CRIMSON = {0.86F, 0.08F, 0.14F};

    /**
     * Brighter core colour for glow's sweeping band, shifted the same way as CRIMSON.
     */
    private static final float[] HOT = {1.00F, 0.45F, 0.50F};

    private static final float SPREAD = 0.6F;

    // Blends a colour towards crimson, strongest halfway through the transition.
    private static float[] tinted(int argb, float kl,
                                  float[] crimson, float alpha) {
        // The blend weight is 0 at kl 0 and 1 and peaks at 0.85 when kl is 0.5, so pieces flush
        // crimson mid-change and return to their own colour when done.
        float band = Mth.sin(kl * Mth.PI) * 0.85F;
        // Only the RGB bytes are read; the alpha byte of argb is ignored and the alpha argument is
        // used instead. Each call returns a new array, which callers then adjust in place.
        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        return new float[]{
                Mth.lerp(band, r, crimson[0]),
                Mth.lerp(band, g, crimson[1]),
                Mth.lerp(band, b, crimson[2]),
                alpha};
    }

    private static long seed(int id, int i) {
        // Same id and index always give the same random stream, so rebuilding a form for an entity
        // reproduces its layout.
        return id * 341873128712L + i * 132897987541L;
    }

    static void draw(int form, UnravelModel m, PoseStack pose,
                     MultiBufferSource buffers, int light,
                     float k, float time, int id,
                     UnravelPhysics phys) {
        // Shifted once per draw call and shared by all pieces of the chosen form.
        float[] crimson = StoneColours.shift(GemType.REALITY,
                CRIMSON.clone());
        // 1 is cubes, 2 foam, 3 petals; any other value, including 0 or a negative one, falls
        // through to coils.
        switch (form) {
            case 1 -> cubes(m, pose, buffers, light, k, time, id, crimson,
                    phys);
            case 2 -> foam(m, pose, buffers, light, k, time, id, crimson,
                    phys);
            case 3 -> petals(m, pose, buffers, light, k, time, id, crimson,
                    phys);
            default -> coils(m, pose, buffers, light, k, time, id, crimson,
                    phys);
        }
    }

    // Each piece as {x, y, z, half width, half height, normalised height}.
    static float[][] pieces(int form, UnravelModel m, int id) {
        // Pieces come out in the same order as the cached lists the draw methods walk, so index i
        // here is the index those methods pass to phys.load.
        List<float[]> out = new ArrayList<>();
        switch (form) {
            case 1 -> {
                for (Chunk c : chunks(m, id)) {
                    // Half extents are the largest horizontal and vertical distances from a voxel
                    // centre to the chunk centroid.
                    float hw = 0F, hh = 0F;
                    for (UnravelModel.Voxel v : c.voxels()) {
                        hw = Math.max(hw, Math.max(
                                Math.abs(v.x - c.cx()),
                                Math.abs(v.z - c.cz())));
                        hh = Math.max(hh, Math.abs(v.y - c.cy()));
                    }
                    // Half a cell is added so the bounds reach the outer faces of the edge voxels,
                    // which cubes draws with half size of at most cell/2.
                    out.add(new float[]{c.cx(), c.cy(), c.cz(),
                            hw + m.cell * 0.5f, hh + m.cell * 0.5f,
                            m.up(c.cy())});
                }
            }
            case 2 -> {
                // A bubble is round, so its radius serves as both half width and half height.
                for (Bubble b : bubbles(m, id))
                    out.add(new float[]{b.x(), b.y(), b.z(), b.r(),
                            b.r(), b.hn()});
            }
            case 3 -> {
                // A flat box roughly around the diamond that petal draws, about 0.64 of size wide.
                for (Petal p : petals(m, id))
                    out.add(new float[]{p.x(), p.y(), p.z(),
                            p.size() * 0.4f, p.size() * 0.25f, p.hn()});
            }
            default -> {
                for (Loop l : loops(m, id)) {
                    // Starting at one cell means a loop never reports a radius below m.cell even
                    // if all its bins are smaller.
                    float r = m.cell;
                    for (float rr : l.rad()) r = Math.max(r, rr);
                    // Loops are thin rings, so the vertical half extent is fixed at 0.3 cell.
                    out.add(new float[]{l.cx(), l.y(), l.cz(), r,
                            m.cell * 0.3f, l.hn()});
                }
            }
        }
        return out.toArray(new float[0][]);
    }

    /**
     * Centroid, unit outward push direction, unit spin axis, animation phase in radians, push
     * distance in cells, and the voxels drawn with this chunk.
     */
    private record Chunk(float cx, float cy, float cz,
                         float ox, float oy, float oz,
                         float ax, float ay, float az,
                         float phase, float push,
                         List<UnravelModel.Voxel> voxels) {
    }

    private static List<Chunk> chunks(UnravelModel m, int id) {
        // Once a list is stored on the model, it is returned as is and the id passed on later
        // calls no longer affects it.
        if (m.chunks != null) return (List) m.chunks;

        // Group voxels into 3x3x3 cells, packing the cell coordinates into one key.
        Map<Long, List<UnravelModel.Voxel>> groups = new HashMap<>();
        for (UnravelModel.Voxel v : m.voxels) {
            // floorDiv keeps negative coordinates together: ix -1 to -3 all go to cell -1, stored
            // as 2047 after the 2048 offset that keeps each field non-negative.
            long key = (((long) Math.floorDiv(v.ix, 3) + 2048) << 32)
                    | ((((long) Math.floorDiv(v.iy, 3) + 2048)) << 16)
                    | ((long) Math.floorDiv(v.iz, 3) + 2048);
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(v);
        }
        // Vertical middle of the model, used so chunks push up from the top half and down from the
        // bottom half.
        float midY = (m.minY + m.maxY) / 2F;
        List<Chunk> out = new ArrayList<>();
        int i = 0;
        for (List<UnravelModel.Voxel> g : groups.values()) {
            float sx = 0F, sy = 0F, sz = 0F;
            for (UnravelModel.Voxel v : g) {
                sx += v.x;
                sy += v.y;
                sz += v.z;
            }
            float cx = sx / g.size(), cy = sy / g.size(),
                    cz = sz / g.size();
            float ox = cx - m.centreX;
            // Vertical offset is scaled by 0.6 so chunks spread more sideways than up or down.
            float oy = (cy - midY) * 0.6F;
            float oz = cz - m.centreZ;
            float ol = Mth.sqrt(ox * ox + oy * oy + oz * oz);
            // A chunk whose centroid sits on the model centre has no direction to push along, so
            // it is pushed straight up instead of dividing by zero.
            if (ol < 1.0e-3F) {
                ox = 0F;
                oy = 1F;
                oz = 0F;
                ol = 1F;
            }
            // Chunk index order follows the HashMap's value iteration, and each index gets its own
            // seeded stream.
            RandomSource r = RandomSource.create(seed(id, i++));
            float ax = r.nextFloat() - 0.5f;
            float ay = r.nextFloat() - 0.5f;
            float az = r.nextFloat() - 0.5f;
            // The tiny addition keeps the division finite if all three random components come out
            // near zero.
            float al = Mth.sqrt(ax * ax + ay * ay + az * az) + 1.0e-4F;
            // Phase is 0 to 2π and push is 0.8 to 1.7 cells.
            out.add(new Chunk(cx, cy, cz, ox / ol, oy / ol, oz / ol,
                    ax / al, ay / al, az / al,
                    r.nextFloat() * Mth.TWO_PI,
                    0.8F + r.nextFloat() * 0.9F, g));
        }
        // Stored so later frames, pieces() and physics all see the same chunk list and order.
        m.chunks = out;
        return out;
    }

    private static void cubes(UnravelModel m, PoseStack pose,
                              MultiBufferSource buffers, int light,
                              float k, float time, int id,
                              float[] crimson, UnravelPhysics phys) {
        VertexConsumer vc = buffers.getBuffer(
                RenderType.entitySolid(WHITE));
        float cell = m.cell;
        List<Chunk> list = chunks(m, id);
        for (int idx = 0; idx < list.size(); idx++) {
            Chunk c = list.get(idx);
            // Progress uses the chunk centroid's height, so every voxel in one chunk moves
            // together.
            float kl = local(k, m.up(c.cy()));
            float e = ease(kl);
            // Example: a chunk with push 1.2 at full ease moves 1.2 cells along its outward
            // direction.
            float sep = cell * c.push() * e;
            float bob = Mth.sin(time * 0.05f + c.phase())
                    * cell * 0.35f * e;
            float angle = e * (0.30f * Mth.sin(time * 0.03f + c.phase())
                    + 0.12f);
            // Cubes shrink to 86% of a cell as they separate, opening visible gaps.
            float half = cell * 0.5f * (1f - 0.14f * e);
            // Extra pulse of crimson between 0 and 0.14, applied on top of tinted's blend.
            float glow = e * (0.5f + 0.5f * Mth.sin(time * 0.18f + c.phase()))
                    * 0.14f;
            float tx = c.cx() + c.ox() * sep;
            float ty = c.cy() + c.oy() * sep + bob;
            float tz = c.cz() + c.oz() * sep;
            // The physics fields are read only after load(idx) returns true for this chunk's
            // index; otherwise the animation alone drives it.
            float sim = phys != null && phys.load(idx) ? phys.w : 0F;
            pose.pushPose();
            // At sim 1 the chunk sits exactly at the simulated point and takes the simulated
            // rotation.
            if (sim > 0F) {
                // Blend from the animated spot towards the simulated one.
                pose.translate(Mth.lerp(sim, tx, phys.lx),
                        Mth.lerp(sim, ty, phys.ly),
                        Mth.lerp(sim, tz, phys.lz));
                pose.mulPose(phys.lrot);
            } else {
                pose.translate(tx, ty, tz);
            }
            // Applied after the translation so the spin pivots on the chunk centroid; it fades out
            // as sim rises, leaving only the simulated rotation at sim 1.
            pose.mulPose(new Quaternionf().rotationAxis(
                    angle * (1f - sim), c.ax(), c.ay(), c.az()));
            PoseStack.Pose at = pose.last();
            for (UnravelModel.Voxel v : c.voxels()) {
                float[] col = tinted(v.argb, kl, crimson, 1f);
                col[0] = Mth.lerp(glow, col[0], crimson[0]);
                col[1] = Mth.lerp(glow, col[1], crimson[1]);
                col[2] = Mth.lerp(glow, col[2], crimson[2]);
                // Voxels are placed relative to the centroid because the pose already stands at
                // the chunk's moved position.
                float x = v.x - c.cx(), y = v.y - c.cy(),
                        z = v.z - c.cz();
                FxDraw.box(vc, at, x - half, y - half, z - half,
                        x + half, y + half, z + half, col, light,
                        OverlayTexture.NO_OVERLAY);
            }
            pose.popPose();
        }
    }

    /**
     * One coil per connected part of a slice: its height, centre, per-bin radius and colour around
     * the circle, phase, whether its tail rises, and its m.up height.
     */
    private record Loop(float y, float cx, float cz, float[] rad,
                        int[] col, float phase, boolean drifts,
                        float hn) {
    }

    private static List<Loop> loops(UnravelModel m, int id) {
        if (m.coils != null) return (List) m.coils;
        // Angular bins around each loop; fewer under LowPerf.
        int bins = LowPerf.on() ? 12 : 20;
        Map<Integer, List<UnravelModel.Voxel>> slices = new HashMap<>();
        for (UnravelModel.Voxel v : m.voxels) {
            // Slices are keyed by integer voxel layer iy.
            slices.computeIfAbsent(v.iy, x -> new ArrayList<>()).add(v);
        }
        List<Loop> out = new ArrayList<>();
        int n = 0;
        for (var slice : slices.entrySet()) {
            // floorMod makes negative odd layers such as -1 count as odd too, so LowPerf drops
            // every other layer.
            if (LowPerf.on() && Math.floorMod(slice.getKey(), 2) == 1)
                continue;
            for (List<UnravelModel.Voxel> part : parts(slice.getValue())) {
                float sx = 0, sz = 0;
                for (UnravelModel.Voxel v : part) {
                    sx += v.x;
                    sz += v.z;
                }
                float cx = sx / part.size(), cz = sz / part.size();
                float[] rad = new float[bins];
                int[] col = new int[bins];
                boolean[] set = new boolean[bins];
                // Outermost voxel per angular bin gives the loop's radius there.
                for (UnravelModel.Voxel v : part) {
                    float dx = v.x - cx, dz = v.z - cz;
                    // Adding 0.55 cell puts the radius past the outer face of the voxel rather
                    // than at its centre.
                    float d = Mth.sqrt(dx * dx + dz * dz)
                            + m.cell * 0.55f;
                    // atan2 gives -π to π, so the bin index runs from -bins/2 to bins/2; floorMod
                    // wraps it. With 20 bins, an angle of -π/2 gives -5, which becomes bin 15.
                    int b = Math.floorMod(Mth.floor(
                            (float) (Mth.atan2(dz, dx)
                                    / (Mth.TWO_PI)) * bins), bins);
                    if (!set[b] || d > rad[b]) {
                        rad[b] = d;
                        col[b] = v.argb;
                        set[b] = true;
                    }
                }
                // Bins with no voxel are filled from neighbours; the radius floor is 0.6 cell, and
                // the first voxel's colour is the fallback when nothing is set.
                fill(rad, col, set, m.cell * 0.6f, part.get(0).argb);
                RandomSource r = RandomSource.create(seed(id, n++));
                // Loop height is the middle of the voxel layer, in cell units.
                float y = (slice.getKey() + 0.5f) * m.cell;
                out.add(new Loop(y, cx, cz, rad, col,
                        r.nextFloat() * Mth.TWO_PI,
                        r.nextFloat() < 0.3f, m.up(y)));
            }
        }
        m.coils = out;
        return out;
    }

    // Fills empty bins from their neighbours, then smooths the radii.
    private static void fill(float[] rad, int[] col, boolean[] set,
                             float least, int colour) {
        int bins = rad.length;
        boolean any = false;
        for (boolean s : set) any |= s;
        // With no bin set there is nothing to spread, so every bin takes the floor radius and the
        // fallback colour.
        if (!any) {
            Arrays.fill(rad, least);
            Arrays.fill(col, colour);
            return;
        }
        // Each pass fills only bins next to a bin set in the previous pass, so a gap closes by one
        // bin per side per pass and bins passes are always enough. Example with 20 bins and only
        // bin 0 set: pass 1 fills 1 and 19, pass 2 fills 2 and 18, and so on.
        for (int pass = 0; pass < bins; pass++) {
            boolean done = true;
            // Writes go to a copy so bins filled this pass do not feed their neighbours until the
            // next pass.
            boolean[] now = set.clone();
            for (int b = 0; b < bins; b++) {
                if (set[b]) continue;
                int l = Math.floorMod(b - 1, bins);
                int r = (b + 1) % bins;
                if (!set[l] && !set[r]) {
                    done = false;
                    continue;
                }
                // Between two set neighbours the radius is their average; with one, it copies that
                // one.
                rad[b] = set[l] && set[r] ? (rad[l] + rad[r]) / 2f
                        : set[l] ? rad[l] : rad[r];
                // Colour prefers the left neighbour when both are set.
                col[b] = set[l] ? col[l] : col[r];
                now[b] = true;
            }
            System.arraycopy(now, 0, set, 0, bins);
            if (done) break;
        }
        // A 1-2-1 weighted average around the ring, read from the unsmoothed copy: radii 1, 2, 1
        // give 1.5 for the middle bin, never below least.
        float[] smooth = rad.clone();
        for (int b = 0; b < bins; b++) {
            smooth[b] = Math.max(least,
                    (rad[Math.floorMod(b - 1, bins)] + rad[b] * 2
                            + rad[(b + 1) % bins]) / 4f);
        }
        System.arraycopy(smooth, 0, rad, 0, bins);
    }

    // Splits a horizontal slice into groups of voxels lying within two cells of each other.
    private static List<List<UnravelModel.Voxel>> parts(
            List<UnravelModel.Voxel> slice) {
        // Packs ix into the high 32 bits and iz into the low 32, so each column in the slice has
        // one key.
        Map<Long, UnravelModel.Voxel> at = new HashMap<>();
        for (UnravelModel.Voxel v : slice)
            at.put(((long) v.ix << 32) ^ (v.iz & 0xFFFFFFFFL), v);
        List<List<UnravelModel.Voxel>> out = new ArrayList<>();
        Set<UnravelModel.Voxel> seen = new HashSet<>();
        // Breadth-first flood fill; any voxel not yet reached starts a new part, so every voxel
        // ends up in exactly one part.
        for (UnravelModel.Voxel start : slice) {
            if (!seen.add(start)) continue;
            List<UnravelModel.Voxel> part = new ArrayList<>();
            ArrayDeque<UnravelModel.Voxel> todo = new ArrayDeque<>();
            todo.add(start);
            while (!todo.isEmpty()) {
                UnravelModel.Voxel v = todo.poll();
                part.add(v);
                // Checks the 5×5 square around each voxel, so parts bridge single-cell gaps.
                for (int dx = -2; dx <= 2; dx++)
                    for (int dz = -2; dz <= 2; dz++) {
                        UnravelModel.Voxel w = at.get((((long) (v.ix
                                + dx) << 32) ^ ((v.iz + dz) & 0xFFFFFFFFL)));
                        if (w != null && seen.add(w)) todo.add(w);
                    }
            }
            out.add(part);
        }
        return out;
    }

    private static void coils(UnravelModel m, PoseStack pose,
                              MultiBufferSource buffers, int light,
                              float k, float time, int id,
                              float[] crimson, UnravelPhysics phys) {
        VertexConsumer vc = buffers.getBuffer(
                RenderType.entitySolid(WHITE));
        float cell = m.cell;
        // Tube width is 0.34 of a cell.
        float w = cell * 0.34f;
        List<Loop> list = loops(m, id);
        for (int idx = 0; idx < list.size(); idx++) {
            Loop l = list.get(idx);
            float kl = local(k, l.hn());
            float e = ease(kl);
            // Loops that have barely started are not drawn at all.
            if (e <= 0.01f) continue;
            pose.pushPose();

            // Moving by (simulated point − loop centre) × w places the loop centre at lerp(w,
            // centre, simulated point).
            if (phys != null && phys.load(idx) && phys.w > 0F)
                pose.translate((phys.lx - l.cx()) * phys.w,
                        (phys.ly - l.y()) * phys.w,
                        (phys.lz - l.cz()) * phys.w);
            PoseStack.Pose at = pose.last();
            int bins = l.rad().length;
            // Fraction of the circle drawn: it grows with ease and breathes between 70% and 100%
            // of it.
            float cover = e * (1f - 0.3f
                    * (0.5f + 0.5f * Mth.sin(time * 0.045f + l.phase())));
            // At least two segments, so a started loop always has points for the tail.
            int steps = Math.max(2, Mth.ceil(bins * cover));
            Vec3 prev = null, last = null, before = null;
            for (int s = 0; s <= steps; s++) {
                // Example with 20 bins and cover 0.53: 11 steps, and the last point stops at f =
                // 10.6 rather than 11, so the arc ends exactly at the covered fraction.
                float f = Math.min(s, bins * cover);
                float a = f * Mth.TWO_PI / bins + l.phase() * 0.3f;
                // Radius follows the interpolated bin outline, enlarged 4%, with a small ripple of
                // up to 0.06 cell.
                float rr = radius(l.rad(), a, bins) * 1.04f
                        + Mth.sin(time * 0.08f + s * 0.9f
                        + l.phase()) * cell * 0.06f;
                // The coil climbs 0.45 cell over a full turn, starting 0.22 cell below the loop
                // height, which makes a helix.
                float y = l.y() + (f / bins) * cell * 0.45f - cell * 0.22f;
                Vec3 p = new Vec3(l.cx() + Mth.cos(a) * rr, y,
                        l.cz() + Mth.sin(a) * rr);
                if (prev != null) {
                    // Colour comes from the bin under the segment's end point, wrapped for angles
                    // past 2π.
                    int argb = l.col()[Math.floorMod(
                            Mth.floor(a / Mth.TWO_PI * bins), bins)];
                    float[] col = tinted(argb, kl, crimson, 1f);
                    // Every other segment is darkened to 88%, which gives the coil stripes.
                    float twist = (s & 1) == 0 ? 0.88f : 1f;
                    col[0] *= twist;
                    col[1] *= twist;
                    col[2] *= twist;
                    tube(vc, at, prev, p, w, col, light);
                }
                // Keeps the last two points so the tail can continue along the coil's final
                // direction.
                before = prev;
                prev = p;
                last = p;
            }
            if (last != null && before != null)
                tail(vc, at, l, before, last, w, time, kl, crimson,
                        light, cell);
            pose.popPose();
        }
    }

    private static float radius(float[] rad, float a, int bins) {
        // Linear interpolation between neighbouring bins, wrapping past the last: with 20 bins, f
        // = 3.25 gives a quarter of the way from bin 3 to bin 4, and f = 19.5 blends bin 19 with
        // bin 0.
        float f = a / Mth.TWO_PI * bins;
        int b0 = Math.floorMod(Mth.floor(f), bins);
        int b1 = (b0 + 1) % bins;
        float t = f - Mth.floor(f);
        return Mth.lerp(t, rad[b0], rad[b1]);
    }

    private static void tail(VertexConsumer vc, PoseStack.Pose at, Loop l,
                             Vec3 before, Vec3 end, float w, float time,
                             float kl, float[] crimson, int light,
                             float cell) {
        Vec3 tangent = end.subtract(before);
        // A zero-length last segment gives no direction, so no tail is drawn.
        if (tangent.lengthSqr() < 1.0e-8) return;
        tangent = tangent.normalize();
        // Horizontal direction from the loop centre to the coil end; zero when the end sits over
        // the centre.
        Vec3 out = new Vec3(end.x - l.cx(), 0.0, end.z - l.cz());
        out = out.lengthSqr() < 1.0e-8 ? Vec3.ZERO : out.normalize();
        // Horizontal vector across the tangent, used for side-to-side sway.
        Vec3 side = tangent.cross(new Vec3(0.0, 1.0, 0.0));
        int argb = l.col()[0];
        Vec3 p = end;
        int links = LowPerf.on() ? 3 : 5;
        for (int j = 1; j <= links; j++) {
            float sway = Mth.sin(time * 0.12f + l.phase() + j * 0.7f)
                    * (l.drifts() ? 0.55f : 0.30f);
            // Each link mixes the tangent, the outward push, a vertical rise or droop that grows
            // with j, and sway, then is normalised.
            Vec3 dir = tangent.scale(0.6).add(out.scale(0.45))
                    .add(0.0, l.drifts() ? 0.35 * j : -0.28 * j, 0.0)
                    .add(side.scale(sway));
            // Links are 0.55 cell long at full progress and shorter before, so the tail grows in.
            Vec3 q = p.add(dir.normalize().scale(cell * 0.55 * kl));
            float[] col = tinted(argb, kl, crimson, 1f);
            // Width tapers 10% per link, down to half width on the fifth.
            tube(vc, at, p, q, w * (1f - 0.10f * j), col, light);
            p = q;
        }
    }

    // Square-section tube from a to b.
    private static void tube(VertexConsumer vc, PoseStack.Pose at,
                             Vec3 a, Vec3 b, float w, float[] c, int light) {
        Vec3 d = b.subtract(a);
        if (d.lengthSqr() < 1.0e-10) return;
        d = d.normalize();
        // Uses the x axis as reference when the tube is nearly vertical, where crossing with the y
        // axis would give a near-zero vector.
        Vec3 ref = Math.abs(d.y) > 0.9 ? new Vec3(1, 0, 0)
                : new Vec3(0, 1, 0);
        // u and v are perpendicular to the tube and to each other, each half the width long, so
        // the square section is w across.
        Vec3 u = d.cross(ref).normalize().scale(w / 2.0);
        Vec3 v = d.cross(u).normalize().scale(w / 2.0);
        // The four corners of the square section, in order around it.
        Vec3[] around = {u.add(v), u.subtract(v), u.scale(-1.0).subtract(v),
                v.subtract(u)};
        Matrix4f mat = at.pose();
        for (int i = 0; i < 4; i++) {
            Vec3 o0 = around[i], o1 = around[(i + 1) % 4];
            // The sum of two adjacent corner offsets points straight out of that face, so it
            // serves as the face normal.
            Vec3 n = o0.add(o1).normalize();
            // One quad per face from a to b; the ends are left open.
            Vec3[] q = {a.add(o0), b.add(o0), b.add(o1), a.add(o1)};
            for (Vec3 p : q)
                vc.addVertex(mat, (float) p.x, (float) p.y, (float) p.z)
                        .setColor(c[0], c[1], c[2], c[3]).setUv(0.5F, 0.5F)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(at, (float) n.x, (float) n.y, (float) n.z);
        }
    }

    /**
     * Centre, radius, packed RGB without alpha, cycle length and offset in time units, and m.up
     * height of the centre.
     */
    record Bubble(float x, float y, float z, float r, int rgb, float period,
                  float phase, float hn) {
        // Position within this bubble's life cycle, 0 to 1.
        float cycle(float time) {
            // Example: period 100, time 250, phase 30 gives 280 % 100 = 80, so 0.8; a negative
            // remainder is moved up by one period.
            float u = (time + phase) % period;
            return (u < 0F ? u + period : u) / period;
        }
    }

    static List<Bubble> bubbles(UnravelModel m, int id) {
        if (m.foam != null) return (List) m.foam;
        // Grid cells of 2 voxels per side, or 3 under LowPerf, giving fewer and larger bubbles.
        int g = LowPerf.on() ? 3 : 2;
        Map<Long, List<UnravelModel.Voxel>> groups = new HashMap<>();
        for (UnravelModel.Voxel v : m.voxels) {
            long key = (((long) Math.floorDiv(v.ix, g) + 2048) << 32)
                    | ((((long) Math.floorDiv(v.iy, g) + 2048)) << 16)
                    | ((long) Math.floorDiv(v.iz, g) + 2048);
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(v);
        }
        List<Bubble> out = new ArrayList<>();
        int i = 0;
        for (List<UnravelModel.Voxel> grp : groups.values()) {
            float sx = 0, sy = 0, sz = 0, nx = 0, ny = 0, nz = 0;
            float cr = 0, cg = 0, cb = 0;
            for (UnravelModel.Voxel v : grp) {
                sx += v.x;
                sy += v.y;
                sz += v.z;
                nx += v.nx;
                ny += v.ny;
                nz += v.nz;
                cr += (v.argb >> 16) & 0xFF;
                cg += (v.argb >> 8) & 0xFF;
                cb += v.argb & 0xFF;
            }
            int n = grp.size();
            // Length of the summed normals; the small addition keeps the division finite when they
            // cancel.
            float nl = Mth.sqrt(nx * nx + ny * ny + nz * nz) + 1.0e-4F;
            RandomSource r = RandomSource.create(seed(id, i++));
            // Radius is 0.45 to 0.8 of the grid cell's width.
            float size = m.cell * g * (0.45f + r.nextFloat() * 0.35f);
            // The bubble sits at the group's centroid, lifted 0.3 cell along the averaged normal,
            // so it rests on the surface.
            float x = sx / n + nx / nl * m.cell * 0.30f;
            float y = sy / n + ny / nl * m.cell * 0.30f;
            float z = sz / n + nz / nl * m.cell * 0.30f;
            // Average colour moved 45% of the way to white: a channel averaging 100 becomes 169.
            int rgb = (Mth.floor(Mth.lerp(0.45F, cr / n, 255))) << 16
                    | (Mth.floor(Mth.lerp(0.45F, cg / n, 255))) << 8
                    | Mth.floor(Mth.lerp(0.45F, cb / n, 255));
            // Cycle length is 70 to 130 time units and the offset up to 200, so bubbles pop at
            // different times.
            out.add(new Bubble(x, y, z, size, rgb,
                    70F + r.nextFloat() * 60F, r.nextFloat() * 200F,
                    m.up(y)));
        }
        m.foam = out;
        return out;
    }

    private static void foam(UnravelModel m, PoseStack pose,
                             MultiBufferSource buffers, int light,
                             float k, float time, int id,
                             float[] crimson, UnravelPhysics phys) {
        List<Bubble> list = bubbles(m, id);
        int slices = LowPerf.on() ? 6 : 9;
        int stacks = LowPerf.on() ? 4 : 6;

        VertexConsumer vc = buffers.getBuffer(
                RenderType.entityTranslucentCull(WHITE));
        // Sizes and physics offsets from the first pass are kept so the highlight pass reuses them
        // without loading physics again.
        float[] sizes = new float[list.size()];
        float[] off = new float[list.size() * 3];
        for (int i = 0; i < list.size(); i++) {
            Bubble b = list.get(i);
            float kl = local(k, b.hn());
            float s = bubbleScale(b, time) * ease(kl);
            sizes[i] = s;
            // Bubbles this small are skipped here and again in the highlight pass.
            if (s <= 0.02f) continue;
            // Offsets stay zero when there is no physics or load fails.
            if (phys != null && phys.load(i)) {
                off[i * 3] = phys.lx * phys.w;
                off[i * 3 + 1] = phys.ly * phys.w;
                off[i * 3 + 2] = phys.lz * phys.w;
            }
            float sheen = time * 0.05f + b.phase();
            // Bubbles are translucent at alpha 0.42.
            float[] col = tinted(0xFF000000 | b.rgb(), kl, crimson, 0.42f);
            // Three sines a third of a cycle apart shift the hue over time; blue also gets a small
            // lift, all clamped to 1.
            col[0] = Math.min(1f, col[0] * (0.82f + 0.18f * Mth.sin(sheen)));
            col[1] = Math.min(1f, col[1]
                    * (0.86f + 0.14f * Mth.sin(sheen + 2.1f)));
            col[2] = Math.min(1f, col[2]
                    * (0.9f + 0.1f * Mth.sin(sheen + 4.2f)) + 0.06f);
            float bob = Mth.sin(time * 0.06f + b.phase()) * m.cell * 0.15f;
            // Drawn straight into the current pose with the offsets added to the coordinates, so
            // no push or pop is needed.
            sphere(vc, pose.last(), b.x() + off[i * 3],
                    b.y() + bob + off[i * 3 + 1],
                    b.z() + off[i * 3 + 2], b.r() * s,
                    slices, stacks, col, light);
        }

        // Camera-facing highlight on each visible bubble.
        VertexConsumer glint = buffers.getBuffer(
                RenderType.entityTranslucentEmissive(WHITE));
        // Turning the pose by the camera orientation makes the highlight quad face the viewer.
        Quaternionf cam = Minecraft.getInstance().getEntityRenderDispatcher()
                .cameraOrientation();
        float[] white = {1F, 1F, 1F, 0.75f};
        for (int i = 0; i < list.size(); i++) {
            Bubble b = list.get(i);
            float s = sizes[i];
            if (s <= 0.02f) continue;
            float r = b.r() * s;
            // Same bob as the sphere, so the highlight stays on its bubble.
            float bob = Mth.sin(time * 0.06f + b.phase()) * m.cell * 0.15f;
            pose.pushPose();
            pose.translate(b.x() + off[i * 3], b.y() + bob + off[i * 3 + 1],
                    b.z() + off[i * 3 + 2]);
            pose.mulPose(cam);

            // Moved up and left of the centre and 0.9 radius toward the viewer, which puts it just
            // in front of the near surface.
            pose.translate(-r * 0.35f, r * 0.38f, r * 0.9f);
            // Light value 0xF000F0 is full brightness, so the highlight does not darken in shadow.
            FxDraw.quad(glint, pose.last(), r * 0.16f, white, 0xF000F0);
            pose.popPose();
        }
    }

    // Grows in, swells near the end and vanishes at the pop point.
    static float bubbleScale(Bubble b, float time) {
        // Example: u = 0.05 gives ease(0.5) = 0.5 of full size; u = 0.9 gives a swell of 1.128.
        float u = b.cycle(time);
        // At the pop point the bubble vanishes in the frame the particle spawns.
        if (u >= POP) return 0F;
        float grow = u < 0.1f ? ease(u / 0.1f) : 1f;
        // Past 0.82 of the cycle the bubble swells, reaching about 1.18 at the pop point.
        float swell = u > 0.82f ? 1f + (u - 0.82f) * 1.6f : 1f;
        // A further 4% shimmer on top.
        return grow * swell * (1f + 0.04f * Mth.sin(time * 0.35f
                + b.phase()));
    }

    private static void sphere(VertexConsumer vc, PoseStack.Pose at,
                               float cx, float cy, float cz, float r,
                               int slices, int stacks, float[] c, int light) {
        Matrix4f mat = at.pose();
        // Latitude-longitude grid; at the poles two corners of each quad land on the same point.
        for (int i = 0; i < stacks; i++) {
            float t0 = Mth.PI * i / stacks;
            float t1 = Mth.PI * (i + 1) / stacks;
            for (int j = 0; j < slices; j++) {
                float p0 = Mth.TWO_PI * j / slices;
                float p1 = Mth.TWO_PI * (j + 1) / slices;
                // Each corner lies on the unit sphere, so its direction also serves as its normal.
                float[][] q = {dir(t0, p0), dir(t1, p0), dir(t1, p1),
                        dir(t0, p1)};
                for (float[] n : q)
                    vc.addVertex(mat, cx + n[0] * r, cy + n[1] * r,
                            cz + n[2] * r)
                            .setColor(c[0], c[1], c[2], c[3])
                            .setUv(0.5F, 0.5F)
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(light)
                            .setNormal(at, n[0], n[1], n[2]);
            }
        }
    }

    private static float[] dir(float theta, float phi) {
        // y is the polar axis: theta 0 points straight up and theta π straight down.
        return new float[]{Mth.sin(theta) * Mth.cos(phi), Mth.cos(theta),
                Mth.sin(theta) * Mth.sin(phi)};
    }

    /**
     * Shared by bubbleScale and pops, so a bubble disappears in the same frame its particle
     * spawns.
     */
    static final float POP = 0.93f;

    // Spawns a pop particle for each bubble whose cycle crossed the pop point.
    static void pops(UnravelModel m, Entity e, float before, float now,
                     float k, UnravelPhysics phys) {
        // Nothing pops until foam has been built and overall progress reaches 0.6.
        if (m.foam == null || k < 0.6F) return;
        // Under LowPerf, ticks with an even tickCount spawn no pops.
        if (LowPerf.on() && (e.tickCount % 2 == 0)) return;
        Level level = e.level();
        List<Bubble> list = (List) m.foam;
        // Called once with the current time and entity position, before any load below.
        if (phys != null) phys.frame(now, 1F, e.getX(), e.getY(), e.getZ());
        for (int i = 0; i < list.size(); i++) {
            Bubble b = list.get(i);
            // A pop fires only when the cycle goes from below POP at the previous time to at or
            // above it now.
            if (b.cycle(before) < POP && b.cycle(now) >= POP) {
                boolean moved = phys != null && phys.load(i);
                float w = moved ? phys.w : 0F;
                // Bubble offsets are added to the entity position, plus the weighted physics
                // offset when one loaded; the particle drifts slowly upward.
                level.addParticle(ParticleTypes.BUBBLE_POP,
                        e.getX() + b.x() + (moved ? phys.lx * w : 0F),
                        e.getY() + b.y() + (moved ? phys.ly * w : 0F),
                        e.getZ() + b.z() + (moved ? phys.lz * w : 0F),
                        0.0, 0.02, 0.0);
            }
        }
    }

    private record Petal(float x, float y, float z, float yaw, float pitch,
                         float roll, float size, int rgb, float phase,
                         boolean falls, float hn) {
    }

    /**
     * Packed RGB tones that each petal is partly blended toward.
     */
    private static final int[] PETAL_TONES = {
            0xF7A1C4, 0xD8234A, 0xF5EEF0, 0xE05A7A, 0xF2C14E};

    private static List<Petal> petals(UnravelModel m, int id) {
        if (m.petals != null) return (List) m.petals;
        List<Petal> out = new ArrayList<>();
        int i = 0;
        int visited = 0;
        for (UnravelModel.Voxel v : m.voxels) {
            // The counter advances for every voxel, while i advances only for kept ones, so kept
            // petals still get consecutive seeds.
            if (LowPerf.on() && (visited++ & 1) == 1) continue;
            RandomSource r = RandomSource.create(seed(id, i++));
            int tone = PETAL_TONES[r.nextInt(PETAL_TONES.length)];
            // Each petal keeps 35% to 55% of its voxel's colour and takes the rest from the tone.
            float mix = 0.45f + r.nextFloat() * 0.20f;
            int rgb = blend(v.argb, tone, mix);
            // Petals float 0.15 to 0.4 cell out along the voxel normal.
            float lift = m.cell * (0.15f + r.nextFloat() * 0.25f);
            // Random yaw and roll are full turns, pitch is within ±π/2, size is 0.85 to 1.4 cells,
            // and about 14% of petals fall.
            out.add(new Petal(v.x + v.nx * lift, v.y + v.ny * lift,
                    v.z + v.nz * lift,
                    r.nextFloat() * Mth.TWO_PI,
                    (r.nextFloat() - 0.5f) * Mth.PI,
                    r.nextFloat() * Mth.TWO_PI,
                    m.cell * (0.85f + r.nextFloat() * 0.55f), rgb,
                    r.nextFloat() * 100F, r.nextFloat() < 0.14f,
                    m.up(v.y)));
        }
        m.petals = out;
        return out;
    }

    private static int blend(int a, int b, float t) {
        // Example: channels 100 and 200 at t = 0.5 give 150.
        int r = Mth.floor(Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF));
        int g = Mth.floor(Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF));
        int bl = Mth.floor(Mth.lerp(t, a & 0xFF, b & 0xFF));
        // The result has no alpha bits; callers add 0xFF000000 when they need it.
        return (r << 16) | (g << 8) | bl;
    }

    private static void petals(UnravelModel m, PoseStack pose,
                               MultiBufferSource buffers, int light,
                               float k, float time, int id,
                               float[] crimson, UnravelPhysics phys) {
        // Culling is off so petals show from both sides.
        VertexConsumer vc = buffers.getBuffer(
                RenderType.entityCutoutNoCull(WHITE));

        float fallTicks = 60f;
        List<Petal> list = petals(m, id);
        for (int idx = 0; idx < list.size(); idx++) {
            Petal p = list.get(idx);
            float kl = local(k, p.hn());
            float e = ease(kl);
            if (e <= 0.02f) continue;
            // Turns the whole petal cloud about the model's vertical centre line by up to 0.18
            // radians.
            float swirl = e * 0.18f * Mth.sin(time * 0.022f + p.hn() * 4f);
            float dx = p.x() - m.centreX, dz = p.z() - m.centreZ;
            float cs = Mth.cos(swirl), sn = Mth.sin(swirl);
            float x = m.centreX + dx * cs - dz * sn;
            float z = m.centreZ + dx * sn + dz * cs;
            // Up-and-down bob of up to 0.22 cell, growing with progress.
            float y = p.y() + Mth.sin(time * 0.07f + p.phase())
                    * m.cell * 0.22f * e;
            float roll = p.roll() + Mth.sin(time * 0.14f + p.phase())
                    * 0.5f * e;
            float scale = e;
            // Only petals marked to fall, and only once they have fully arrived.
            if (p.falls() && kl >= 1f) {
                // Falling petals drift outwards to the ground and shrink away.
                float f = ((time + p.phase() * 10f) % fallTicks) / fallTicks;
                if (f < 0F) f += 1F;
                // Squaring makes the fall accelerate toward height 0.03.
                float drop = f * f;
                y = Mth.lerp(drop, y, 0.03f);

                // Moves outward by up to 80% of the petal's distance from the centre line, with a
                // sideways wobble in x only.
                x += (x - m.centreX) * f * 0.80f
                        + Mth.sin(time * 0.2f + p.phase())
                        * m.cell * f;
                z += (z - m.centreZ) * f * 0.80f;
                roll += f * 6f;
                // Shrinks over the last 15% of the cycle: f = 0.9 leaves two thirds of the size,
                // and f = 1 leaves none.
                scale *= f > 0.85f ? (1f - f) / 0.15f : 1f;
            }
            // The physics offset is added last, on top of swirl, bob and fall.
            if (phys != null && phys.load(idx)) {
                x += phys.lx * phys.w;
                y += phys.ly * phys.w;
                z += phys.lz * phys.w;
            }
            float[] col = tinted(0xFF000000 | p.rgb(), kl, crimson, 1f);
            pose.pushPose();
            pose.translate(x, y, z);
            // JOML's rotationZYX takes angles about z, y and x, so roll, yaw and pitch here turn
            // about those axes.
            pose.mulPose(new Quaternionf().rotationZYX(roll, p.yaw(),
                    p.pitch()));
            petal(vc, pose.last(), p.size() * scale, col, light);
            pose.popPose();
        }
    }

    private static void petal(VertexConsumer vc, PoseStack.Pose at, float s,
                              float[] c, int light) {
        // Base is darkened to 72%; tip is brightened 8% and clamped to 1.
        float[] base = {c[0] * 0.72f, c[1] * 0.72f, c[2] * 0.72f, 1f};
        float[] tip = {Math.min(1f, c[0] * 1.08f),
                Math.min(1f, c[1] * 1.08f),
                Math.min(1f, c[2] * 1.08f), 1f};
        // A diamond in the local x–y plane, 0.55 size below the pivot and 0.5 above, 0.64 size
        // wide.
        float[][] pts = {{0f, -s * 0.55f}, {s * 0.32f, 0f}, {0f, s * 0.50f},
                {-s * 0.32f, 0f}};
        float[][] cols = {base, c, tip, c};
        Matrix4f mat = at.pose();
        for (int k = 0; k < 4; k++) {
            float[] q = cols[k];
            // Every vertex is fully opaque and faces +z before the pose rotation.
            vc.addVertex(mat, pts[k][0], pts[k][1], 0f)
                    .setColor(q[0], q[1], q[2], 1f).setUv(0.5F, 0.5F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(at, 0f, 0f, 1f);
        }
    }

    static void glow(UnravelModel m, PoseStack pose,
                     MultiBufferSource buffers, float k, float time) {
        float[] crimson = StoneColours.shift(GemType.REALITY,
                CRIMSON.clone());
        float[] hot = StoneColours.shift(GemType.REALITY, HOT.clone());
        // Band radius is 12% beyond the model radius, and never under 0.3.
        float r0 = Math.max(0.3F, m.radius * 1.12F);
        float h = m.height();
        // The band shows only while the change is under way, not at k 0 or 1.
        boolean changing = k > 0F && k < 1F;
        int segs = LowPerf.on() ? 16 : 28;
        LateGlow.energy(pose, buffers, RenderType.lightning(), (mat, vc) -> {
            if (changing) {
                // Glowing band that sweeps up the model during the transition.
                float front = Mth.clamp((k * 1.6F - 0.5F) / 0.6F, 0F, 1F);
                float y = m.minY + h * front;
                // Brightest at k 0.5, fading to nothing at both ends.
                float a = Mth.sin(k * Mth.PI);
                // A narrow, bright core about 0.9 cell tall inside a wider, fainter crimson halo
                // 2.2 cells tall.
                cylinder(mat, vc, m.centreX, y, m.centreZ,
                        r0, m.cell * 0.9F, segs, hot, a * 0.8F);
                cylinder(mat, vc, m.centreX, y, m.centreZ,
                        r0 * 1.06F, m.cell * 2.2F, segs, crimson, a * 0.35F);
            }
            if (k > 0.5F) {
                // Two rings half a cycle apart, so one is always spreading.
                for (int i = 0; i < 2; i++) {
                    // Each ring repeats every 40 time units, the second 20 units behind the first.
                    float u = ((time + i * 20F) % 40F) / 40F;
                    // Radius grows from r0 to 2.6 × r0 over one cycle.
                    float rr = r0 * (1F + 1.6F * u);
                    // Rings fade as they grow and as k falls toward 0.5, reaching full strength
                    // only at k 1.
                    ringFlat(mat, vc, m.centreX, 0.04F, m.centreZ,
                            rr - m.cell * 0.6F, rr, segs, crimson,
                            (1F - u) * 0.5F * (k - 0.5F) * 2F);
                }
            }
        });
    }

    private static void cylinder(Matrix4f mat, VertexConsumer vc,
                                 float cx, float cy, float cz, float r,
                                 float h, int segs, float[] c, float a) {
        // Each segment is two stacked quads: the lower half fades from clear at the bottom to
        // alpha a at the middle, and the upper half fades back to clear at the top.
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs;
            float a1 = Mth.TWO_PI * (i + 1) / segs;
            float x0 = cx + Mth.cos(a0) * r, z0 = cz + Mth.sin(a0) * r;
            float x1 = cx + Mth.cos(a1) * r, z1 = cz + Mth.sin(a1) * r;
            // Only position and colour are written for these vertices.
            vc.addVertex(mat, x0, cy - h / 2F, z0).setColor(c[0], c[1], c[2], 0f);
            vc.addVertex(mat, x1, cy - h / 2F, z1).setColor(c[0], c[1], c[2], 0f);
            vc.addVertex(mat, x1, cy, z1).setColor(c[0], c[1], c[2], a);
            vc.addVertex(mat, x0, cy, z0).setColor(c[0], c[1], c[2], a);
            vc.addVertex(mat, x0, cy, z0).setColor(c[0], c[1], c[2], a);
            vc.addVertex(mat, x1, cy, z1).setColor(c[0], c[1], c[2], a);
            vc.addVertex(mat, x1, cy + h / 2F, z1).setColor(c[0], c[1], c[2], 0f);
            vc.addVertex(mat, x0, cy + h / 2F, z0).setColor(c[0], c[1], c[2], 0f);
        }
    }

    private static void ringFlat(Matrix4f mat, VertexConsumer vc,
                                 float cx, float y, float cz,
                                 float rIn, float rOut,
                                 int segs, float[] c, float a) {
        // A ring at the end of its cycle has alpha 0 and is skipped.
        if (a <= 0F) return;
        // The inner edge is clamped so it never crosses the centre while the ring is small.
        rIn = Math.max(0F, rIn);
        for (int i = 0; i < segs; i++) {
            float a0 = Mth.TWO_PI * i / segs;
            float a1 = Mth.TWO_PI * (i + 1) / segs;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // The inner edge is clear and the outer edge has alpha a, so each ring fades inward.
            vc.addVertex(mat, cx + c0 * rIn, y, cz + s0 * rIn)
                    .setColor(c[0], c[1], c[2], 0f);
            vc.addVertex(mat, cx + c1 * rIn, y, cz + s1 * rIn)
                    .setColor(c[0], c[1], c[2], 0f);
            vc.addVertex(mat, cx + c1 * rOut, y, cz + s1 * rOut)
                    .setColor(c[0], c[1], c[2], a);
            vc.addVertex(mat, cx + c0 * rOut, y, cz + s0 * rOut)
                    .setColor(c[0], c[1], c[2], a);
        }
    }

}
