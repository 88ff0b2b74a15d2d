package com.melmelix.mystic.arts.client;

import com.melmelix.client.LateGlow;
import com.melmelix.mystic.MysticConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Draws a whip as a bundle of fine strands along a path: a soft underglow, a few slow ordered
 * threads, a set of wandering filaments and translucent tube sleeves around them. The bundle
 * pinches in toward both ends.
 */
final class WhipStrands {

    static final class Bundle {
        float spread = 0.03F;        // base half-width of the bundle
        float minPx = 2.6F;          // floor of the half-width, in pixels at its depth
        float maxPx = 11.0F;         // ceiling of the half-width, in pixels at its depth
        // 0 keeps the hot palette; 1 shifts the colours fully toward the worn skin tones.
        float cool;
        int strands = 6;             // wandering filaments
        int threads = 3;             // ordered threads
        float halo = 0.13F;          // strength of the soft underglow
        float sleeve = 0.2F;         // opacity of the tube sleeves
        float sleeveFit = 1.4F;      // sleeve radius scale; 1.4 is the neutral fit
        float gatherStart = 0.75F;   // 1 = pinched to a point at the start, 0 = full width
        float gatherEnd = 0.75F;     // 1 = pinched to a point at the end, 0 = full width
        float time;
        long seed;
    }

    private static final float[] SKIN_WORN = {0.78F, 0.25F, 0.05F};
    private static final float[] EMBER = {1.0F, 0.58F, 0.2F};
    static final float THICK = 1.05F; // width multiplier for thread and strand lines

    // Sides of each tube's cross-section, normal and low detail.
    private static final int TUBE_SIDES = 6;
    private static final int TUBE_SIDES_LOW = 4;

    private WhipStrands() {}

    /** A strand's offset at distance {@code r} along the path: {@code {x, y}} in its frame, clamped to {@code [-1,1]}. */
    static float[] place(long seed, int k, int count, float r, float time) {
        float h1 = ArtsDraw.hash(seed, 400L + k);
        float h2 = ArtsDraw.hash(seed, 420L + k);
        float h3 = ArtsDraw.hash(seed, 440L + k);
        // Lanes spread the strands evenly across [-0.72, 0.72], and a single strand sits at the
        // centre.
        float lane = (count <= 1) ? 0.0F : ((k / (count - 1.0F)) * 2.0F - 1.0F) * 0.72F;
        float y = lane * 0.9F
                + 0.36F * Mth.sin(r * (1.1F + 1.5F * h1) + h2 * 6.283F - time * (0.012F + 0.02F * h3))
                + 0.12F * Mth.sin(r * (3.3F + 2.0F * h3) + h1 * 6.283F + time * 0.03F);
        float x = (h2 * 2.0F - 1.0F) * 0.45F + 0.5F * Mth.sin(r * (0.8F + 1.2F * h3) + h1 * 6.283F + time * (0.01F + 0.015F * h2));
        // The clamp holds x and y within [-1, 1], since the summed waves can reach about 1.13 in y
        // and 0.95 in x.
        return new float[] {Mth.clamp(x, -1.0F, 1.0F), Mth.clamp(y, -1.0F, 1.0F)};
    }

    /** Draws the whip along {@code pts}; {@code ws} scales its width and {@code ks} its opacity per point (null means 1). */
    static void draw(ArtsDraw.Ctx c, List<Vector3f> pts, float[] ws, float[] ks, Bundle f) {
        int n = pts.size();
        // A path needs at least two points to form a segment.
        if (n < 2) return;
        boolean pack = LateGlow.emissive();
        float bold = ArtsDraw.boldness() * ArtsDraw.cfg(MysticConfig.WHIP_WIDTH, 1.0F);
        float glow = ArtsDraw.cfg(MysticConfig.WHIP_GLOW, 1.0F);
        float[] half = new float[n], a = new float[n], eye = new float[n], run = new float[n], ends = new float[n];
        boolean any = false;
        for (int i = 0; i < n; i++) {
            float k = (ks == null) ? 1.0F : ks[i];
            float wi = (ws == null) ? 1.0F : ws[i];
            eye[i] = pts.get(i).distance(c.eye) * c.px;
            // Half-width, held between a pixel floor and a pixel ceiling at this depth.
            float floor = eye[i] * f.minPx * (0.5F + 0.5F * Math.min(1.0F, wi));
            // The floor wins over the ceiling when they cross, so a line never drops below minPx
            // even if maxPx is set lower.
            half[i] = Math.min(Math.max(f.spread * bold * wi, floor), Math.max(eye[i] * f.maxPx, floor));
            a[i] = Mth.clamp(k, 0.0F, 1.0F);
            any |= a[i] > 0.003F;
            run[i] = (i == 0) ? 0.0F : run[i - 1] + pts.get(i).distance(pts.get(i - 1));
            // Pinch toward both ends of the path.
            float s = i / (float) (n - 1);
            // Each end factor reaches full width once s is 0.2 from that end, since smooth()
            // saturates at 5 * 0.2 = 1. With a gather of 0.75, the tip is left at 0.25 of full
            // width.
            ends[i] = (1.0F - f.gatherStart * (1.0F - ArtsDraw.smooth(s * 5.0F)))
                    * (1.0F - f.gatherEnd * (1.0F - ArtsDraw.smooth((1.0F - s) * 5.0F)));
        }
        // Nothing is drawn when every point is at or below 0.003 opacity.
        if (!any) return;
        // The 0.05 floor keeps the dash length and the pulse sweep from collapsing on a path whose
        // points nearly coincide.
        float total = Math.max(0.05F, run[n - 1]);
        float cool = Mth.clamp(f.cool, 0.0F, 1.0F);

        // Soft underglow beneath the bundle, dimmer when an emissive pack is active.
        if (f.halo > 0.0F && glow > 0.01F) {
            float[] hw = new float[n], hk = new float[n];
            for (int i = 0; i < n; i++) {
                // The underglow widens with the end factor and adds up to 0.03 of padding that
                // grows with distance.
                hw[i] = half[i] * (1.4F + 1.4F * ends[i]) + Math.min(0.03F, eye[i] * 5.0F);
                hk[i] = a[i] * f.halo * glow * (pack ? 0.4F : 1.0F);
            }
            ArtsDraw.ribbon(c.glow(ArtsDraw.SOFT), c, pts, 1.0F, hw, hk, mix(ArtsDraw.ORANGE, SKIN_WORN, cool), 1.0F, 0.0F);
        }

        Vector3f[] ns = new Vector3f[n];
        Vector3f[] bs = new Vector3f[n];
        frames(pts, ns, bs);

        // Low detail drops one thread and caps the strands at four.
        int threads = Math.max(0, Math.min(f.threads, ArtsDraw.cfg(MysticConfig.WHIP_THREADS, 3) - (c.low ? 1 : 0)));
        // There is always at least one strand, even when f.strands is zero or negative.
        int strands = Math.max(1, c.low ? Math.min(4, f.strands) : f.strands);
        int count = threads + strands;
        List<List<Vector3f>> lines = new ArrayList<>(count);
        float[][] lw = new float[count][n];
        float[][] lk = new float[count][n];

        // Ordered threads: thin, slowly undulating lines inside the bundle.
        for (int k = 0; k < threads; k++) {
            float h1 = ArtsDraw.hash(f.seed, 300L + k);
            float h2 = ArtsDraw.hash(f.seed, 310L + k);
            List<Vector3f> line = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                float y = 0.95F * Mth.sin(run[i] * (4.2F + 2.6F * h1) + h2 * 6.283F + f.time * (0.05F + 0.03F * k));
                float x = 0.6F * Mth.sin(run[i] * (2.7F + 1.9F * h2) + h1 * 6.283F - f.time * 0.04F);
                line.add(offset(pts.get(i), ns[i], bs[i], x * half[i] * ends[i], y * half[i] * ends[i]));
                lw[k][i] = Math.max(Math.min(half[i], 0.05F) * 0.07F, eye[i] * 0.8F) * THICK;
                lk[k][i] = a[i] * (0.3F + 0.25F * Mth.sin(run[i] * 3.1F - f.time * (0.3F + 0.1F * k) + k * 2.3F));
            }
            lines.add(line);
        }

        // Wandering filaments, each with a travelling pulse and occasional flicker.
        float beat = ArtsDraw.cadence(f.time);
        for (int k = 0; k < strands; k++) {
            float h1 = ArtsDraw.hash(f.seed, 500L + k);
            float h2 = ArtsDraw.hash(f.seed, 520L + k);
            float pace = 0.045F + 0.05F * h1;
            // The head sweeps from 0.6 before the start to 0.6 past the end, so the pulse enters
            // and leaves fully. For example, with total 2.0 the span is 3.2 and head runs from
            // -0.6 to 2.6.
            float head = ((f.time * pace + h2) % 1.0F) * (total + 1.2F) - 0.6F;
            List<Vector3f> line = new ArrayList<>(n);
            float[] w = lw[threads + k], tk = lk[threads + k];
            for (int i = 0; i < n; i++) {
                float[] at = place(f.seed, k, strands, run[i], f.time);
                float jit = 0.06F * Mth.sin(run[i] * 23.0F + f.time * (1.9F + 0.7F * h1) + k * 1.7F);
                line.add(offset(pts.get(i), ns[i], bs[i], at[0] * half[i] * ends[i], (at[1] + jit) * half[i] * ends[i]));
                w[i] = Math.max(Math.min(half[i], 0.05F) * (k < 2 ? 0.13F : 0.09F), eye[i] * (k < 2 ? 1.25F : 0.95F)) * THICK;
                // Pulse falls off linearly over about 0.45 units either side of the head, since 1
                // / 2.2 is roughly 0.45.
                float pulse = Math.max(0.0F, 1.0F - Math.abs(run[i] - head) * 2.2F);
                // Flicker is keyed on the current beat and on groups of three points, so a flicker
                // lights a short run of the strand and holds until the beat changes.
                float flick = ArtsDraw.hash(((long) beat * 31L) + f.seed + k, i / 3) < 0.06F ? 0.3F : 0.0F;
                tk[i] = a[i] * Math.min(1.0F, (k < 2 ? 0.78F : 0.58F)
                        + 0.14F * Mth.sin(run[i] * 2.3F - f.time * (0.35F + 0.12F * k) + k * 1.7F) + 0.45F * pulse + flick);
            }
            lines.add(line);
        }

        float sleeve = f.sleeve * ArtsDraw.cfg(MysticConfig.WHIP_SLEEVE, 1.0F);
        if (sleeve > 0.004F) tubing(c, lines, lw, threads, ns, bs, a, run, eye, f, sleeve * (pack ? 0.6F : 1.0F), cool);

        // All lines share one vertex consumer, so threads and strands go into the same buffer.
        VertexConsumer vc = c.body(ArtsDraw.ARC);
        float[] tw = new float[n];
        for (int k = 0; k < count; k++) {
            // The line width is converted to the strip's width, dividing by 0.62 and doubling. For
            // example, a width of 0.01 becomes about 0.032.
            for (int i = 0; i < n; i++) tw[i] = lw[k][i] * 2.0F / 0.62F;
            if (k < threads) {
                // Threads alternate orange and amber.
                ArtsDraw.strip(vc, c, lines.get(k), tw, lk[k], 0.8F, (k & 1) == 0 ? mix(ArtsDraw.ORANGE, SKIN_WORN, cool) : mix(ArtsDraw.AMBER, SKIN_WORN, cool), true, total * 0.6F, -f.time * (0.1F + 0.05F * k));
            } else {
                // The first two strands are hot; the rest alternate pale and gold.
                int j = k - threads;
                float[] rgb = (j < 2) ? mix(ArtsDraw.HOT, EMBER, cool) : ((j & 1) == 0 ? mix(ArtsDraw.PALE, EMBER, cool) : mix(ArtsDraw.GOLD, SKIN_WORN, cool));
                ArtsDraw.strip(vc, c, lines.get(k), tw, lk[k], 0.97F, rgb, true, total * 0.6F, -f.time * (0.15F + 0.06F * j));
            }
        }
    }

    /** Wraps a translucent tube around each line; at low detail only around the strands. */
    private static void tubing(ArtsDraw.Ctx c, List<List<Vector3f>> lines, float[][] lw, int threads, Vector3f[] ns, Vector3f[] bs, float[] a, float[] run, float[] eye, Bundle f, float opacity, float cool) {
        int n = a.length;
        int sides = c.low ? TUBE_SIDES_LOW : TUBE_SIDES;
        int first = c.low ? threads : 0;
        int tubes = lines.size() - first;
        if (tubes <= 0) return;

        float[][] ring = new float[tubes * n * sides][3];
        float[] alpha = new float[tubes * n * sides];
        float[] rim = mix(mix(ArtsDraw.PALE, ArtsDraw.GOLD, 0.5F), SKIN_WORN, cool);
        float[] deep = mix(ArtsDraw.ORANGE, SKIN_WORN, cool);
        // Dividing by 1.4 makes the default sleeveFit a factor of 1.
        float fit = f.sleeveFit / 1.4F;

        float[] cs = new float[sides], sn = new float[sides];
        for (int j = 0; j < sides; j++) {
            cs[j] = Mth.cos(j * Mth.TWO_PI / sides);
            sn[j] = Mth.sin(j * Mth.TWO_PI / sides);
        }
        Vector3f toEye = new Vector3f(), dir = new Vector3f();

        for (int k = 0; k < tubes; k++) {
            int line = first + k;
            List<Vector3f> pts = lines.get(line);
            // Tubes around threads are drawn at 0.55 of the strand opacity, so the threads sit
            // visually behind the filaments.
            float own = (line < threads) ? 0.55F : 1.0F; // tubes around threads are fainter
            float phase = ArtsDraw.hash(f.seed, 700L + line) * Mth.TWO_PI;
            for (int i = 0; i < n; i++) {
                Vector3f p = pts.get(i);
                float hw = lw[line][i];
                // Slow wave along the tube that swells its radius and opacity.
                float flow = Mth.sin(run[i] * 2.6F - f.time * 0.42F + phase);
                // The radius is at least 2.3 times the line half-width, or the line plus 1.35
                // pixels, whichever is larger, so thin lines still get a visible sleeve.
                float r = Math.max(hw * 2.3F, hw + eye[i] * 1.35F) * fit * (1.0F + 0.07F * flow);
                toEye.set(c.eye).sub(p);
                // When the eye sits on the point, the reverse of the look direction stands in, so
                // normalize() never sees a zero vector.
                if (toEye.lengthSquared() < 1.0e-10F) toEye.set(c.look).negate();
                toEye.normalize();
                float band = a[i] * opacity * own * (0.74F + 0.26F * flow);
                // The rings are stored flat with sides entries per point and n points per tube,
                // and the quad pass below indexes them the same way.
                int at = (k * n + i) * sides;
                for (int j = 0; j < sides; j++) {
                    dir.set(ns[i]).mul(cs[j]).add(bs[i].x * sn[j], bs[i].y * sn[j], bs[i].z * sn[j]);
                    float[] v = ring[at + j];
                    v[0] = p.x + dir.x * r;
                    v[1] = p.y + dir.y * r;
                    v[2] = p.z + dir.z * r;
                    // Brighter where the surface is seen edge-on, so the tube reads as a rim.
                    float graze = 1.0F - Math.abs(dir.dot(toEye));
                    alpha[at + j] = Mth.clamp(band * (0.3F + 2.2F * graze * graze), 0.0F, 1.0F);
                }
            }
        }

        // Body pass, plus a glow pass unless an emissive pack is active.
        boolean emissive = LateGlow.emissive();
        // With emissive active only the body pass runs, because pass 1 would be the glow pass.
        for (int pass = 0; pass < (emissive ? 1 : 2); pass++) {
            VertexConsumer vc = (pass == 0) ? c.body(ArtsDraw.WHITE) : c.glow(ArtsDraw.WHITE);
            for (int k = 0; k < tubes; k++) {
                for (int i = 0; i < n - 1; i++) {
                    // A segment is skipped only when both of its end points are effectively
                    // invisible.
                    if (a[i] <= 0.003F && a[i + 1] <= 0.003F) continue;
                    int r0 = (k * n + i) * sides, r1 = r0 + sides;
                    for (int j = 0; j < sides; j++) {
                        // The index wraps to zero so the last side closes the ring.
                        int j1 = (j + 1) % sides;
                        corner(vc, c, ring, alpha, r0 + j, pass, opacity, deep, rim);
                        corner(vc, c, ring, alpha, r0 + j1, pass, opacity, deep, rim);
                        corner(vc, c, ring, alpha, r1 + j1, pass, opacity, deep, rim);
                        corner(vc, c, ring, alpha, r1 + j, pass, opacity, deep, rim);
                    }
                }
            }
        }
    }

    private static void corner(VertexConsumer vc, ArtsDraw.Ctx c, float[][] ring, float[] alpha, int k, int pass, float opacity, float[] deep, float[] rim) {
        float al = alpha[k], r, g, b, o;
        if (pass == 0) {
            // The ratio of alpha to opacity picks where the colour falls between deep and rim; the
            // 0.001 floor prevents division by zero.
            float t = Mth.clamp(al / Math.max(0.001F, opacity) * 0.6F, 0.0F, 1.0F);
            r = Mth.lerp(t, deep[0], rim[0]);
            g = Mth.lerp(t, deep[1], rim[1]);
            b = Mth.lerp(t, deep[2], rim[2]);
            o = al;
        } else {
            float[] col = ArtsDraw.col(deep, al * 0.3F);
            r = col[0]; g = col[1]; b = col[2]; o = col[3];
        }
        vc.addVertex(c.m, ring[k][0], ring[k][1], ring[k][2])
                .setColor(r, g, b, o)
                .setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(15728880)
                .setNormal(c.last, 0.0F, 1.0F, 0.0F);
    }

    /** {@code q} nudged by {@code x} along {@code nn} and {@code y} along {@code bb}. */
    private static Vector3f offset(Vector3f q, Vector3f nn, Vector3f bb, float x, float y) {
        return new Vector3f(q.x + nn.x * x + bb.x * y, q.y + nn.y * x + bb.y * y, q.z + nn.z * x + bb.z * y);
    }

    private static float[] mix(float[] a, float[] b, float t) {
        return new float[] {Mth.lerp(t, a[0], b[0]), Mth.lerp(t, a[1], b[1]), Mth.lerp(t, a[2], b[2])};
    }

    /** Normal and binormal at every point, carried along the path so lines sharing it stay parallel instead of twisting. */
    private static void frames(List<Vector3f> pts, Vector3f[] ns, Vector3f[] bs) {
        int n = pts.size();
        Vector3f t = new Vector3f(), nn = new Vector3f(), bb = new Vector3f();
        for (int i = 0; i < n; i++) {
            // Central differences are used, falling back to one-sided differences at both ends.
            Vector3f pa = pts.get(Math.max(0, i - 1)), pb = pts.get(Math.min(n - 1, i + 1));
            t.set(pb).sub(pa);
            // A zero tangent from duplicate points is replaced by up, so normalize() stays
            // defined.
            if (t.lengthSquared() < 1.0e-12F) t.set(0.0F, 1.0F, 0.0F);
            t.normalize();
            if (i == 0) {
                // The first normal is up crossed with the tangent, or the x axis when the tangent
                // is nearly vertical.
                nn.set(0.0F, 1.0F, 0.0F).cross(t);
                if (nn.lengthSquared() < 1.0e-6F) nn.set(1.0F, 0.0F, 0.0F).cross(t);
            } else {
                // The previous normal is projected off the new tangent, which carries the frame
                // along the path without any twist.
                nn.sub(new Vector3f(t).mul(nn.dot(t)));
                // When the tangent turns onto the old normal, the projection vanishes and the
                // frame is rebuilt from world axes.
                if (nn.lengthSquared() < 1.0e-8F) {
                    nn.set(0.0F, 1.0F, 0.0F).cross(t);
                    if (nn.lengthSquared() < 1.0e-6F) nn.set(1.0F, 0.0F, 0.0F).cross(t);
                }
            }
            nn.normalize();
            bb.set(t).cross(nn).normalize();
            ns[i] = new Vector3f(nn);
            bs[i] = new Vector3f(bb);
        }
    }
}
