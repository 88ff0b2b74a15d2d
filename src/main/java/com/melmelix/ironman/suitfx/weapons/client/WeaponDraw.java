package com.melmelix.ironman.suitfx.weapons.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.ironman.suitfx.SuitEnergy;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Shared draw helpers and palette for the weapon renderers. Everything draws on a white
 *  texture so vertex colour alone decides the look; near-camera attenuation keeps beams
 *  from filling the screen in first person. */
final class WeaponDraw {
    /**
     * Static helper holder with no instances; the emissive flag below is therefore shared by every
     * caller.
     */
    private WeaponDraw() {}

    private static final ResourceLocation WHITE_TEX = MelmeLixMod.id("textures/misc/white.png");

    /** Whether the emissive pass is live this frame, decided once via LateGlow. */
    private static boolean emissive;

    /**
     * Call once per frame before any drawing here, because vertex() picks its vertex layout from
     * this flag. Batches taken from glow() must come after this call, or the vertex layout and the
     * RenderType can disagree.
     */
    static void begin() {
        emissive = LateGlow.emissive();
    }

    /** The glow pass's vertex consumer. */
    static VertexConsumer glow(MultiBufferSource buffer) {
        // The buffer must match the layout vertex() writes for the current emissive flag, so take
        // it only after begin().
        return buffer.getBuffer(glowType());
    }

    /** The RenderType {@link #glow} draws in: the eyes type while emissive, otherwise
     *  LateGlow's glow type. */
    static RenderType glowType() {
        // The eyes type needs UV, overlay, light and normal on each vertex, which vertex() writes
        // only while emissive is set.
        return emissive ? RenderType.eyes(WHITE_TEX) : LateGlow.glowType();
    }

    /** Opaque pass for anything that is metal rather than light. */
    static VertexConsumer solid(MultiBufferSource buffer) {
        return buffer.getBuffer(RenderType.entitySolid(WHITE_TEX));
    }

    static RenderType smokeType() {
        // Draws go through colourVertex() or smokeVertex(), which carry real alpha rather than
        // premultiplied colour.
        return ModRenderTypes.decal(WHITE_TEX);
    }

    /** The player's suit-energy core colour as RGB. */
    static float[] arcCore(Player p) {
        return SuitEnergy.rgb(SuitEnergy.core(p));
    }

    /** The player's suit-energy glow colour as RGB. */
    static float[] arc(Player p) {
        return SuitEnergy.rgb(SuitEnergy.glow(p));
    }

    /** The player's dimmed suit-energy colour as RGB. */
    static float[] arcHalo(Player p) {
        return SuitEnergy.rgb(SuitEnergy.dim(p));
    }

    /** Fixed palette: near-white hot core, pure red glow. */
    static final float[] RED_CORE  = {1.00f, 0.86f, 0.82f};
    static final float[] RED_GLOW  = {1.00f, 0.07f, 0.05f};
    static final float[] WHITE     = {1.00f, 1.00f, 1.00f};
    static final float[] FLAME     = {1.00f, 0.55f, 0.18f};
    static final float[] FLAME_HOT = {1.00f, 0.90f, 0.70f};
    static final float[] FLARE_HOT = {1.00f, 0.75f, 0.65f};
    static final float[] FLARE_RED = {1.00f, 0.10f, 0.06f};
    static final float[] SMOKE_RED = {0.78f, 0.10f, 0.08f};
    static final float[] GOLD      = {0.86f, 0.66f, 0.28f};

    /** Half-widths are capped at this fraction of the camera distance. */
    private static final float NEAR_SPREAD = 0.2f;
    private static final float NEAR_FLARE  = 0.45f;
    /** The cap used instead of {@link #NEAR_SPREAD} while {@link #nearFade} is active. */
    private static final float NEAR_SPREAD_FP = 0.30f;
    /** When positive, the camera distance over which beam glow fades in; zero disables. */
    static float nearFade;

    // ---- easing & animation shaping ------------------------------------------

    /** Fast-in, gentle-out cubic ease. */
    static float easeOut(float t) {
        // Inputs outside 0..1 are clamped, so callers may pass raw ratios. For example 0.5 gives 1
        // - 0.125 = 0.875.
        t = Mth.clamp(t, 0, 1);
        float u = 1 - t;
        return 1 - u * u * u;
    }

    static float easeIn(float t) {
        // Cubic ease-in. 0.5 gives 0.125, and inputs are clamped to 0..1.
        t = Mth.clamp(t, 0, 1);
        return t * t * t;
    }

    /** Hermite smoothstep. */
    static float smooth(float t) {
        t = Mth.clamp(t, 0, 1);
        // 0 maps to 0, 0.5 to 0.5 and 1 to 1, with a zero slope at both ends.
        return t * t * (3 - 2 * t);
    }

    /** Ease-in to {@code 1} on {@code age / inTicks}; once no longer {@code on}, ease out
     *  from there on {@code since / outTicks}. */
    static float ramp(float age, float inTicks, boolean on, float since, float outTicks) {
        // With inTicks 10 and age 5 this gives 0.875. The fade-out multiplies whatever level was
        // reached, so releasing early fades out from a partial level.
        float up = easeOut(age / inTicks);
        if (on) return up;
        // Once since reaches outTicks the result is exactly 0.
        return up * (1 - smooth(since / outTicks));
    }

    /** Camera-relative offset as a Vector3f. */
    static Vector3f rel(Vec3 world, Vec3 cam) {
        // The camera sits at the origin of this space; near(), side(), flare() and ring() all rely
        // on that.
        return new Vector3f((float) (world.x - cam.x), (float) (world.y - cam.y), (float) (world.z - cam.z));
    }

    /**
     * Alpha is premultiplied into RGB and the written alpha is always 1, so these layers add
     * light. A vertex with alpha 0 adds nothing.
     */
    private static void vertex(VertexConsumer vc, Matrix4f m, Vector3f p, float[] c, float a) {
        a = Mth.clamp(a, 0f, 1f);
        // The emissive branch adds the extra fields the eyes format needs, lit at full brightness.
        // The other branch writes only position and colour to suit LateGlow's type.
        if (emissive) {
            // Emissive format: alpha is premultiplied into the colour, full brightness.
            vc.addVertex(m, p.x, p.y, p.z).setColor(c[0] * a, c[1] * a, c[2] * a, 1f)
                    .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0x00F000F0).setNormal(0f, 1f, 0f);
        } else {
            vc.addVertex(m, p.x, p.y, p.z).setColor(c[0] * a, c[1] * a, c[2] * a, 1f);
        }
    }

    private static void solidVertex(VertexConsumer vc, Matrix4f m, Vector3f p, Vector3f n, float[] c, int light) {
        vc.addVertex(m, p.x, p.y, p.z).setColor(c[0], c[1], c[2], 1f).setUv(0f, 0f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(n.x, n.y, n.z);
    }

    private static void face(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b, Vector3f c, Vector3f d,
            float[] col, int light, float shade) {
        // The face normal comes from the winding a→b→d. A degenerate quad has a zero normal and is
        // skipped rather than normalised.
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a), new Vector3f());
        if (n.lengthSquared() < 1.0e-10f) return;
        n.normalize();
        // A fresh array is built so the caller's colour is not scaled in place.
        float[] k = {col[0] * shade, col[1] * shade, col[2] * shade};
        solidVertex(vc, m, a, n, k, light);
        solidVertex(vc, m, b, n, k, light);
        solidVertex(vc, m, c, n, k, light);
        solidVertex(vc, m, d, n, k, light);
    }

    /** Opaque box from {@code o} spanned by {@code ax/ay/az}, each face flat-shaded by a
     *  fixed factor on top of real normals. */
    static void box(VertexConsumer vc, Matrix4f m, Vector3f o, Vector3f ax, Vector3f ay,
            Vector3f az, float[] col, int light) {
        // Corners are named by their multiples of ax, ay and az; p110, for example, is o + ax +
        // ay.
        Vector3f p000 = new Vector3f(o);
        Vector3f p100 = new Vector3f(o).add(ax);
        Vector3f p010 = new Vector3f(o).add(ay);
        Vector3f p001 = new Vector3f(o).add(az);
        Vector3f p110 = new Vector3f(p100).add(ay);
        Vector3f p101 = new Vector3f(p100).add(az);
        Vector3f p011 = new Vector3f(p010).add(az);
        Vector3f p111 = new Vector3f(p110).add(az);
        face(vc, m, p010, p011, p111, p110, col, light, 1.00f); // top
        face(vc, m, p000, p100, p101, p001, col, light, 0.50f); // bottom
        face(vc, m, p000, p010, p110, p100, col, light, 0.80f); // front/back
        face(vc, m, p001, p101, p111, p011, col, light, 0.80f);
        face(vc, m, p000, p001, p011, p010, col, light, 0.65f); // sides
        face(vc, m, p100, p110, p111, p101, col, light, 0.65f);
    }

    /** A plate hinged at {@code hinge}, lifted by {@code angle} radians about the axis
     *  {@code across}; the angle rotates the plate itself. */
    static void plate(VertexConsumer vc, Matrix4f m, Vector3f hinge, Vector3f along,
            Vector3f across, float length, float width, float thick, float angle,
            float[] col, int light) {
        // The inputs are normalised, so only the direction of along and across matters. They must
        // not be parallel, or up becomes a zero vector.
        Vector3f a = new Vector3f(along).normalize();
        Vector3f x = new Vector3f(across).normalize();
        Vector3f up = x.cross(a, new Vector3f()).normalize();
        // At angle 0 the plate lies along `along`. Positive angles tilt it toward x × along.
        Vector3f lifted = new Vector3f(a).mul(Mth.cos(angle)).add(new Vector3f(up).mul(Mth.sin(angle)));
        Vector3f lift = x.cross(lifted, new Vector3f()).normalize();
        // The hinge point is the centre of the plate's width, so the box origin is moved back by
        // half the width.
        Vector3f o = new Vector3f(hinge).sub(new Vector3f(x).mul(width * 0.5f));
        box(vc, m, o, new Vector3f(lifted).mul(length), new Vector3f(lift).mul(thick),
                new Vector3f(x).mul(width), col, light);
    }

    /** Clamp a half-width relative to camera distance so close geometry does not
     *  cover the screen. */
    private static float near(Vector3f p, float w) {
        // A 1.0 half-width at distance 2 is capped to 0.4, or to 0.6 while nearFade is active. At
        // the camera itself the width drops to 0.
        return Math.min(w, p.length() * (nearFade > 0 ? NEAR_SPREAD_FP : NEAR_SPREAD));
    }

    /** Near-camera glow fade (0 close to the camera → 1 at {@link #nearFade}). */
    private static float nearGlow(Vector3f p) {
        // This expects nearFade to be above 0.35. With nearFade 2, a point at distance 0.35 or
        // closer gives 0, at 1.175 gives 0.5, and at 2 or farther gives 1.
        return nearFade > 0 ? smooth((p.length() - 0.35f) / (nearFade - 0.35f)) : 1f;
    }

    private static Vector3f side(Vector3f dir, Vector3f at, float w) {
        // The view vector from the camera is `at`, so dir × at is perpendicular to both the beam
        // and the line of sight. That makes the strip face the camera.
        Vector3f side = dir.cross(at, new Vector3f());
        if (side.lengthSquared() < 1.0e-10f) {
            // When looking straight down the segment a world axis is used instead, and X is chosen
            // when dir is near vertical.
            side = dir.cross(dir.y * dir.y > 0.81f * dir.lengthSquared() ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0), new Vector3f());
        }
        if (side.lengthSquared() < 1e-12f) side.set(0f, 1f, 0f); // collinear: any side will do
        return side.normalize().mul(w);
    }

    /** One soft camera-facing strip across a segment. */
    static void strip(VertexConsumer vc, Matrix4f m, Vector3f p0, Vector3f p1,
            float w0, float w1, float[] c0, float[] c1, float a0, float a1) {
        // Strips whose ends are both effectively invisible are skipped.
        if (a0 <= 0.002f && a1 <= 0.002f) return;
        Vector3f dir = new Vector3f(p1).sub(p0);
        if (dir.lengthSquared() < 1.0e-10f) return;

        Vector3f s0 = side(dir, p0, near(p0, w0));
        Vector3f s1 = side(dir, p1, near(p1, w1));
        softQuad(vc, m, p0, p1, s0, s1, c0, c1, a0, a1);
    }

    private static void softQuad(VertexConsumer vc, Matrix4f m, Vector3f p0, Vector3f p1,
            Vector3f s0, Vector3f s1, float[] c0, float[] c1, float a0, float a1) {
        // Each quad is two halves sharing the centre line: the centre carries full alpha and the
        // outer edges carry 0, so the strip feathers on both sides.
        vertex(vc, m, new Vector3f(p0).sub(s0), c0, 0f);
        vertex(vc, m, new Vector3f(p1).sub(s1), c1, 0f);
        vertex(vc, m, p1, c1, a1);
        vertex(vc, m, p0, c0, a0);

        vertex(vc, m, p0, c0, a0);
        vertex(vc, m, p1, c1, a1);
        vertex(vc, m, new Vector3f(p1).add(s1), c1, 0f);
        vertex(vc, m, new Vector3f(p0).add(s0), c0, 0f);
    }

    static float[] mix(float[] a, float[] b, float t) {
        // t = 0 returns a copy of a and t = 1 a copy of b; the result is always a new array.
        return new float[] {Mth.lerp(t, a[0], b[0]), Mth.lerp(t, a[1], b[1]), Mth.lerp(t, a[2], b[2])};
    }

    /** Layered plasma bloom along a→b: stacked soft layers from the wide halo in to the
     *  hot core, fading toward {@code tail} and narrowing toward {@code taper} at b.
     *  {@code bunch} (>1) compresses the wide layers toward the core. */
    static void bloom(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b,
            float core, float halo, float bunch, float strength, float[] coreCol, float[] glowCol,
            float alpha, float tail, float taper) {
        beam(vc, m, a, b, core, halo, bunch, strength, coreCol, glowCol, alpha, tail, taper, 1f, 0f);
    }

    /** {@link #bloom} with an opening section: over the first {@code openLen} the width
     *  eases from {@code startW} × the nominal width to the full width (smoothstep).
     *  {@code startW = 1} or {@code openLen = 0} reproduces plain {@link #bloom}. */
    static void beam(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b,
            float core, float halo, float bunch, float strength, float[] coreCol, float[] glowCol,
            float alpha, float tail, float taper, float startW, float openLen) {
        drawBeam(vc, m, a, b, core, halo, bunch, strength, coreCol, glowCol, alpha, tail, taper, startW, openLen, null);
    }

    /** Live plasma animation for a beam (null = static).
     *  @param swell fractional radius surge at the pulse peak (0 = flat)
     *  @param spin  helix rotation rate
     *  @param pitch helix length per full turn */
    static record Plasma(float time, float spacing, float speed, float swell,
            float spin, float pitch) {}

    /** {@link #beam} plus animated plasma (see {@link Plasma}): pulses travelling along
     *  the width profile and a two-strand helix around the beam. */
    static void plasma(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b,
            float core, float halo, float bunch, float strength, float[] coreCol, float[] glowCol,
            float alpha, float tail, float taper, float startW, float openLen, Plasma fx) {
        drawBeam(vc, m, a, b, core, halo, bunch, strength, coreCol, glowCol, alpha, tail, taper, startW, openLen, fx);
    }

    /** One plasma pulse crest — a cubed raised cosine, so most of the period is the dim
     *  waist with a short swollen burst per pulse. */
    private static float pulse(float u) {
        // Period 1: u = 0 gives 1, u = 0.25 gives 0.125, and u = 0.5 gives 0.
        float c = 0.5f + 0.5f * Mth.cos(Mth.TWO_PI * u);
        return c * c * c;
    }

    private static void drawBeam(VertexConsumer vc, Matrix4f m, Vector3f a, Vector3f b,
            float core, float halo, float bunch, float strength, float[] coreCol, float[] glowCol,
            float alpha, float tail, float taper, float startW, float openLen, Plasma fx) {
        // Nothing is drawn for near-zero alpha, zero core width or a near-zero-length beam.
        if (alpha <= 0.002f || core <= 0f) return;
        Vector3f dir = new Vector3f(b).sub(a);
        float len = dir.length();
        if (len < 1.0e-4f) return;
        boolean low = LowPerf.on();
        if (fx != null) {
            // Faint two-frequency opacity flicker so the body reads as charged.
            float tt = fx.time();
            // This flicker varies alpha by at most ±8.5%. It still applies in low-perf mode, where
            // fx is then dropped.
            alpha *= 1f + 0.05f * Mth.sin(tt * 4.3f) + 0.035f * Mth.sin(tt * 7.9f + 1.3f);
            if (low) fx = null; // low perf: drop the pulses and the helix
        }

        int layers = low ? 2 : 5;
        // A 20-long beam gets 20/2 + 4 = 14 intervals, so 15 points. The count stays within 5..19
        // points, and low-perf mode always uses 5.
        int samples = (low ? 4 : Mth.clamp((int) (len / 2.0f) + 4, 4, 18)) + 1;
        if (fx != null) {
            // Plasma pulses need denser sampling along the axis.
            samples = Mth.clamp((int) (len / (fx.spacing() * 0.2f)) + 6, samples, 64) + 1;
        }

        // Precompute the axis points and the per-sample width/fade envelopes once;
        // every layer reuses them.
        Vector3f[] pts = new Vector3f[samples];
        float[] shape = new float[samples];
        float[] fade = new float[samples];
        float[] swellAt = (fx != null) ? new float[samples] : null;
        for (int i = 0; i < samples; i++) {
            // The power above 1 packs samples toward the root, where width and fade change
            // fastest. Plasma uses a milder curve so the pulses stay sampled further out.
            float t = (fx != null)
                    ? (float) Math.pow(i / (float) (samples - 1), 1.25)
                    : (float) Math.pow(i / (float) (samples - 1), 1.6);
            pts[i] = new Vector3f(a).lerp(b, t);
            // With openLen 4 and startW 0.3 the width starts at 0.3× and reaches full width 4
            // units out. Past openLen, smooth() clamps to 1.
            float open = openLen > 0f ? Mth.lerp(smooth(t * len / openLen), startW, 1f) : 1f;
            shape[i] = open * Mth.lerp(t, 1f, taper); // thick at root, thin at tip
            fade[i] = Mth.lerp(t, 1f, tail);          // opaque at root, faint at tip
            if (fx != null) {
                // Pulses scroll along the beam; the swell grows in over the first stretch
                // from the root.
                float d = t * len;
                // The second term scrolls the pattern from the root toward b at `speed` units per
                // time unit. One pulse crest appears every `spacing` along the beam.
                float u = d / fx.spacing() - fx.time() * fx.speed() / fx.spacing();
                // The swell is held to 0 at the root and grows in over at least 0.5 units, so the
                // muzzle does not pulse.
                float q = pulse(u - (float) Math.floor(u)) * smooth(d / Math.max(0.5f, fx.spacing() * 0.6f));
                swellAt[i] = q;
                shape[i] *= 1f + fx.swell() * q;
                fade[i] *= 1f + 0.45f * fx.swell() * q; // crests brighten, not just widen
            }
        }
        // Only the glow layers and the sheath get the near-camera fade; the core stays.
        float[] glowShape = shape, glowFade = fade;
        float[] sheathShape = shape, sheathFade = fade;
        if (nearFade > 0) {
            glowShape = new float[samples];
            glowFade = new float[samples];
            sheathShape = new float[samples];
            sheathFade = new float[samples];
            for (int i = 0; i < samples; i++) {
                float g = nearGlow(pts[i]);
                glowShape[i] = shape[i] * (0.5f + 0.5f * g);
                glowFade[i] = fade[i] * g;
                // sheath: milder narrowing and an alpha floor
                sheathShape[i] = shape[i] * (0.85f + 0.15f * g);
                // The sheath keeps at least 20% of its alpha and 85% of its width even at the
                // camera.
                sheathFade[i] = fade[i] * (0.2f + 0.8f * g);
            }
        }

        float inner = core * 2.4f; // width of the innermost glow layer
        // With alpha 1, strength 1 and 5 layers, each glow layer gets 0.3, for 1.5 in total.
        float per = alpha * strength * 1.5f / layers; // total glow alpha spread over the layers

        // Outer to inner glow layers, then the sheath, the core and the spine.
        for (int i = layers; i >= 1; i--) {
            // The widest layer (i = layers) is exactly halo wide, and narrower layers approach
            // inner. With 5 layers and bunch 2, i = 1 sits only 4% of the way from inner to halo.
            float f = (float) Math.pow(i / (float) layers, bunch);
            float w = inner + (halo - inner) * f;
            // The layers are drawn from outer to inner. Since all glow is added, this order sets
            // the draw order, not the final colour.
            ribbon(vc, m, pts, glowShape, glowFade, dir,
                    w * 0.5f, glowCol, per);
        }
        ribbon(vc, m, pts, sheathShape, sheathFade, dir, inner * 0.5f, mix(coreCol, glowCol, 0.45f), alpha * 0.9f);
        ribbon(vc, m, pts, shape, fade, dir, core * 0.5f, coreCol, alpha);
        // A narrower second core pass doubles the brightness along the centre line.
        ribbon(vc, m, pts, shape, fade, dir, core * 0.3f, coreCol, alpha);

        if (fx != null) {
            // Runs only with fx, because helix() reads swellAt, which exists only then.
            helix(vc, m, pts, sheathShape, sheathFade, swellAt, dir, len, inner, core, coreCol, glowCol, alpha, fx);
        }
    }

    /** Two phase-opposed strands spiralling around the beam, swelling with the pulses. */
    private static void helix(VertexConsumer vc, Matrix4f m, Vector3f[] pts, float[] shape, float[] fade,
            float[] swellAt, Vector3f dir, float len, float inner, float core,
            float[] coreCol, float[] glowCol, float alpha, Plasma fx) {
        Vector3f d = new Vector3f(dir).normalize();
        // This basis is fixed to the beam, not to the camera, so the strands wind in 3D; when the
        // beam is near vertical the X axis is used instead.
        Vector3f u = d.cross(Math.abs(d.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0), new Vector3f()).normalize();
        Vector3f v = d.cross(u, new Vector3f()).normalize();
        float[] col = mix(coreCol, glowCol, 0.3f);
        float radius = inner * 0.42f;
        float half = core * 0.32f;                   // strand half-width
        int n = pts.length;
        Vector3f[] at = new Vector3f[n];
        float[] lit = new float[n];
        for (int s = 0; s < 2; s++) {
            // The second strand is offset by π, so the two strands sit on opposite sides.
            float base = s * Mth.PI + fx.time() * fx.spin();
            for (int i = 0; i < n; i++) {
                // Phase follows distance along the beam, not the sample index.
                float dist = new Vector3f(pts[i]).sub(pts[0]).length();
                // Samples are spaced unevenly, so the phase uses real distance to keep one turn
                // per `pitch` units.
                float th = base + Mth.TWO_PI * dist / fx.pitch();
                float c = Mth.cos(th), sn = Mth.sin(th);
                float r = radius * shape[i] * (1f + 0.35f * swellAt[i]);
                Vector3f off = new Vector3f(u).mul(c * r).add(new Vector3f(v).mul(sn * r));
                at[i] = new Vector3f(pts[i]).add(off);
                // Brighter on the side facing the camera (origin).
                float eye = pts[i].length();
                // This is the cosine between the strand offset and the direction to the camera,
                // from -1 to 1. It makes lit range from 0.1 to 1 of fade before the swell boost.
                float toward = eye > 1e-4f && r > 1e-6f ? -off.dot(pts[i]) / (eye * r) : 0f;
                // the swell also brightens the crest
                lit[i] = fade[i] * (0.55f + 0.45f * toward) * (1f + 0.5f * swellAt[i]);
            }
            for (int i = 0; i < n - 1; i++) {
                float a0 = alpha * 0.70f * lit[i], a1 = alpha * 0.70f * lit[i + 1];
                // The strands go through strip(), so each segment faces the camera on its own and
                // gets the near() width cap.
                strip(vc, m, at[i], at[i + 1], half * shape[i], half * shape[i + 1], col, col, a0, a1);
            }
        }
    }

    private static void ribbon(VertexConsumer vc, Matrix4f m, Vector3f[] pts, float[] shape, float[] fade,
            Vector3f dir, float half, float[] col, float alpha) {
        // `prev` carries each sample's side vector into the next quad, so each sample's side is
        // computed only once.
        if (alpha <= 0.002f || half <= 0f) return;
        Vector3f prev = side(dir, pts[0], near(pts[0], half * shape[0]));
        for (int i = 0; i < pts.length - 1; i++) {
            Vector3f next = side(dir, pts[i + 1], near(pts[i + 1], half * shape[i + 1]));
            float a0 = alpha * fade[i], a1 = alpha * fade[i + 1];
            // Invisible segments are skipped, but prev still advances so the following quads stay
            // aligned.
            if (a0 > 0.002f || a1 > 0.002f) {
                softQuad(vc, m, pts[i], pts[i + 1], prev, next, col, col, a0, a1);
            }
            prev = next;
        }
    }

    /** Camera-facing soft glow disc at point {@code p} in colour {@code c}. */
    static void flare(VertexConsumer vc, Matrix4f m, Vector3f p, float r, float[] c, float alpha) {
        if (alpha <= 0.002f || r <= 0f) return;
        Vector3f n = new Vector3f(p).negate();
        if (n.lengthSquared() < 1e-6f) return;
        // The radius is capped at 0.45 × the camera distance, so a flare 1 unit away never grows
        // past 0.45.
        r = Math.min(r, n.length() * 0.45f);
        n.normalize();
        // build disc plane perpendicular to view direction
        Vector3f up = Math.abs(n.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        // This builds a plane facing the camera. When the view is near vertical the helper axis
        // switches to X to avoid a zero cross product.
        Vector3f right = up.cross(n, new Vector3f()).normalize();
        Vector3f upv = n.cross(right, new Vector3f()).normalize();

        int seg = LowPerf.on() ? 8 : 16;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            Vector3f e0 = new Vector3f(right).mul(Mth.cos(a0) * r).add(new Vector3f(upv).mul(Mth.sin(a0) * r)).add(p);
            Vector3f e1 = new Vector3f(right).mul(Mth.cos(a1) * r).add(new Vector3f(upv).mul(Mth.sin(a1) * r)).add(p);
            // centre bright, edge to 0 at r
            vertex(vc, m, p, c, alpha);
            vertex(vc, m, e0, c, 0f);
            vertex(vc, m, e1, c, 0f);
            vertex(vc, m, p, c, alpha);
        }
    }

    /** Spark: two nested glow flares with a small hot centre. */
    static void spark(VertexConsumer vc, Matrix4f m, Vector3f p, float r, float[] hot, float[] glow, float alpha) {
        // Stacks three additive flares at 1, 0.45 and 0.2 of r; the hot colour is used only in the
        // smallest.
        flare(vc, m, p, r, glow, 0.55f * alpha);
        flare(vc, m, p, r * 0.45f, glow, 0.6f * alpha);
        flare(vc, m, p, r * 0.2f, hot, alpha);
    }

    /** Camera-facing soft ring centred at p: full alpha along radius {@code r}, fading
     *  to 0 at {@code r - width} and {@code r + width}. */
    static void ring(VertexConsumer vc, Matrix4f m, Vector3f p, float r, float width, float[] c, float alpha) {
        if (alpha <= 0.002f) return;
        Vector3f n = new Vector3f(p).negate();  // view direction: origin is the camera
        if (n.lengthSquared() < 1e-6f) return;
        n.normalize();

        Vector3f up = Math.abs(n.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f right = up.cross(n, new Vector3f()).normalize();
        Vector3f upv = n.cross(right, new Vector3f()).normalize();

        int seg = LowPerf.on() ? 12 : 28;
        // rIn is clamped to 0, so a width larger than r fills in toward the centre instead of
        // folding over.
        float rIn = Math.max(0f, r - width), rOut = r + width;

        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;

            // unit-length radial offsets for this sector
            Vector3f d0 = new Vector3f(right).mul(Mth.cos(a0)).add(new Vector3f(upv).mul(Mth.sin(a0)));
            Vector3f d1 = new Vector3f(right).mul(Mth.cos(a1)).add(new Vector3f(upv).mul(Mth.sin(a1)));

            // centre-ring vertices at radius r
            Vector3f m0 = new Vector3f(d0).mul(r).add(p);
            Vector3f m1 = new Vector3f(d1).mul(r).add(p);

            // inner boundary at radius rIn, alpha 0
            vertex(vc, m, new Vector3f(d0).mul(rIn).add(p), c, 0f);
            vertex(vc, m, new Vector3f(d1).mul(rIn).add(p), c, 0f);
            // centre at alpha
            vertex(vc, m, m1, c, alpha);
            vertex(vc, m, m0, c, alpha);

            // repeat centre
            vertex(vc, m, m0, c, alpha);
            vertex(vc, m, m1, c, alpha);
            // outer boundary at radius rOut, alpha 0
            vertex(vc, m, new Vector3f(d1).mul(rOut).add(p), c, 0f);
            vertex(vc, m, new Vector3f(d0).mul(rOut).add(p), c, 0f);
        }
    }

    private static float[] circle(int n) {
        float[] o = new float[n * 2];
        for (int i = 0; i < n; i++) {
            // Unit points starting at angle 0 and going counter-clockwise, with no repeated
            // closing point.
            o[i * 2] = Mth.cos(Mth.TWO_PI * i / n);
            o[i * 2 + 1] = Mth.sin(Mth.TWO_PI * i / n);
        }
        return o;
    }

    /** Soft outline around point {@code p} in the plane facing {@code dir}, traced through
     *  the 2D {@code outline} points (x, y pairs) scaled by {@code size}; a 12-point circle
     *  when {@code outline} is null. */
    static void frame(VertexConsumer vc, Matrix4f m, Vector3f p, Vector3f dir, float[] outline,
            float size, float width, float[] c, float alpha) {
        Vector3f d = new Vector3f(dir);
        if (d.lengthSquared() < 1e-6f) return;
        d.normalize();
        // The helper axis here is Z, not X, when dir is near vertical. The outline orientation
        // therefore changes at that threshold.
        Vector3f up = Math.abs(d.y) > 0.95f ? new Vector3f(0, 0, 1) : new Vector3f(0, 1, 0);
        Vector3f u = up.cross(d, new Vector3f()).normalize();
        Vector3f v = d.cross(u, new Vector3f()).normalize();

        float[] o = outline != null ? outline : circle(12);
        // Outline entries are x, y pairs, and a trailing odd value is ignored.
        int n = o.length / 2;
        for (int i = 0; i < n; i++) {
            // Index j wraps to 0, so the last point joins the first and the outline is closed.
            int j = (i + 1) % n;
            Vector3f p0 = new Vector3f(p)
                    .add(new Vector3f(u).mul(o[i * 2] * size))
                    .add(new Vector3f(v).mul(-o[i * 2 + 1] * size)); // outline Y maps to -v
            Vector3f p1 = new Vector3f(p)
                    .add(new Vector3f(u).mul(o[j * 2] * size))
                    .add(new Vector3f(v).mul(-o[j * 2 + 1] * size));
            strip(vc, m, p0, p1, width, width, c, c, alpha, alpha);
        }
    }

    /** Camera-facing smoke trail through {@code pts}, widening from {@code w0} to
     *  {@code w1}, in a neutral {@code grey} tone.
     *  @param a0 peak opacity; the trail fades in quickly and out toward the end */
    static void smoke(VertexConsumer vc, Matrix4f m, List<Vector3f> pts, float w0, float w1, float a0, float grey,
            int light) {
        int n = pts.size();
        // A trail needs at least two points.
        if (n < 2 || a0 <= 0.002f) return;
        Vector3f[] sides = new Vector3f[n];
        for (int i = 0; i < n; i++) {
            // Central difference through the neighbours; the end points use a one-sided
            // difference. The widths face the camera the same way side() does.
            Vector3f prev = pts.get(Math.max(0, i - 1));
            Vector3f next = pts.get(Math.min(n - 1, i + 1));
            Vector3f dir = new Vector3f(next).sub(prev);
            Vector3f side = dir.cross(pts.get(i), new Vector3f());
            // After this fallback the width lies along world Y.
            if (side.lengthSquared() < 1.0e-10f) side.set(0f, 1f, 0f);
            float t = i / (float) (n - 1);
            // The trail widens linearly from w0 to w1, and half of that is applied to each side.
            sides[i] = side.normalize().mul(Mth.lerp(t, w0, w1) * 0.5f);
        }
        for (int i = 0; i < n - 1; i++) {
            float t0 = i / (float) (n - 1);
            float t1 = (i + 1) / (float) (n - 1);
            float al0 = a0 * smokeAlpha(t0);
            float al1 = a0 * smokeAlpha(t1);
            Vector3f p0 = pts.get(i);
            Vector3f p1 = pts.get(i + 1);
            smokeVertex(vc, m, new Vector3f(p0).sub(sides[i]), grey, al0, light);
            smokeVertex(vc, m, new Vector3f(p1).sub(sides[i + 1]), grey, al1, light);
            smokeVertex(vc, m, new Vector3f(p1).add(sides[i + 1]), grey, al1, light);
            smokeVertex(vc, m, new Vector3f(p0).add(sides[i]), grey, al0, light);
        }
    }

    /** A camera-facing soft smoke puff at point {@code p}: opaque centre, transparent rim,
     *  meant for the {@link #smokeType} pass. */
    static void puff(VertexConsumer vc, Matrix4f m, Vector3f p, float r, float[] rgb, float a, int light) {
        if (a <= 0.002f || r <= 0f) return;
        Vector3f n = new Vector3f(p).negate();
        if (n.lengthSquared() < 1e-6f) return;
        n.normalize();
        Vector3f up = Math.abs(n.y) > 0.95f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f right = up.cross(n, new Vector3f()).normalize();
        Vector3f upv = n.cross(right, new Vector3f()).normalize();

        int seg = LowPerf.on() ? 8 : 12;
        float ri = r * 0.45f;            // inner core radius
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg, a1 = Mth.TWO_PI * (i + 1) / seg;
            Vector3f d0 = new Vector3f(right).mul(Mth.cos(a0)).add(new Vector3f(upv).mul(Mth.sin(a0)));
            Vector3f d1 = new Vector3f(right).mul(Mth.cos(a1)).add(new Vector3f(upv).mul(Mth.sin(a1)));
            Vector3f i0 = new Vector3f(d0).mul(ri).add(p), i1 = new Vector3f(d1).mul(ri).add(p);
            // Centre → core at a → a·0.85; core → rim at a·0.85 → 0. Two quads per sector.
            colourVertex(vc, m, p, rgb, a, light);
            colourVertex(vc, m, i0, rgb, a * 0.85f, light);
            colourVertex(vc, m, i1, rgb, a * 0.85f, light);

            colourVertex(vc, m, p, rgb, a, light);
            colourVertex(vc, m, i0, rgb, a * 0.85f, light);
            colourVertex(vc, m, new Vector3f(d0).mul(r).add(p), rgb, 0f, light);
            colourVertex(vc, m, new Vector3f(d1).mul(r).add(p), rgb, 0f, light);
            colourVertex(vc, m, i1, rgb, a * 0.85f, light);
        }
    }

    /** Vertex with its own RGB and clamped alpha, for the puff. */
    private static void colourVertex(VertexConsumer vc, Matrix4f m, Vector3f p, float[] c, float a, int light) {
        vc.addVertex(m, p.x, p.y, p.z).setColor(c[0], c[1], c[2], Mth.clamp(a, 0f, 1f))
                .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0f, 1f, 0f);
    }

    /** Smoke opacity along the trail: quick fade-in from 0 at the root, then a smooth
     *  fade to 0 at the tip. */
    private static float smokeAlpha(float t) {
        // Alpha reaches full at t = 1/6. At t = 0.5 it is 0.5, and it is 0 at both ends.
        return Mth.clamp(t * 6f, 0f, 1f) * (1f - smooth(t));
    }

    /** Neutral grey smoke vertex with a slight blue tint. */
    private static void smokeVertex(VertexConsumer vc, Matrix4f m, Vector3f p, float grey, float a, int light) {
        // The blue channel can slightly exceed 1 when grey is near 1.
        vc.addVertex(m, p.x, p.y, p.z).setColor(grey, grey, grey * 1.02f, Mth.clamp(a, 0f, 1f))
                .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0f, 1f, 0f);
    }
}
