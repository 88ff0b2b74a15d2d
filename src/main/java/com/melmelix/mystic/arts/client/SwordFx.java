package com.melmelix.mystic.arts.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The conjured sword: blade, hilt, glyph and swing smear, drawn in the world
 *  or in the first-person hand. Every extent scales with {@code size}. */
final class SwordFx extends ArtsFx.Effect {
    static final float TEXEL = 0.016875f;
    /** Blade length at size 1. */
    static final float LENGTH = 1.35f;
    /** Half the blade quad's width at size 1. */
    static final float HALF_W = 0.3375f;
    /** Texture column of the blade's centre line. */
    static final float AX = 32f;
    /** Hilt quad half-size, and how far the hilt sits below the blade base. */
    static final float HILT_HALF = 0.20250002f, HILT_DROP = 0.1434375f;
    /** Ticks for the blade to form. */
    static final float FORM = 10f;

    static final ResourceLocation VBLADE = MelmeLixMod.id("textures/mystic/arts/vishanti_blade.png");
    static final ResourceLocation VHILT = MelmeLixMod.id("textures/mystic/arts/vishanti_hilt.png");

    /** Centre line of the blade, in texture columns, at normalised length {@code s}. */
    static float centre(float s) {
        return 32f + 10f * Mth.sin(Mth.PI * Math.min(1f, s * 1.1f)) * (1f - 0.3f * s)
                - 22f * (float) Math.pow(s, 2.4);
    }

    /** Half the blade width in texels at normalised length {@code s}: widest at
     *  0.66, then tapering to the point. */
    static float half(float s) {
        if (s < 0.66f) return 5.5f + 7f * (float) Math.pow(s / 0.66f, 0.9);
        float u = (s - 0.66f) / 0.34f;
        return 12.5f * (1f - (float) Math.pow(u, 1.7));
    }
    /** Back and edge rims, in texture columns. */
    static float back(float s) {
        return centre(s) - half(s) * 0.8f;
    }
    static float edge(float s) {
        return centre(s) + half(s) * 1.2f;
    }

    /** Offset across the blade, in world units, of a texture column. */
    private float across(float texels) {
        return (texels - 32f) / 128f * LENGTH * size;
    }

    /** A point on the blade: {@code s} along the axis from {@code o}, at texture column {@code texels}. */
    private Vector3f on(Vector3f o, float s, float texels) {
        float l = LENGTH * size * s;
        float x = across(texels);
        return new Vector3f(o.x + axis.x * l + flat.x * x, o.y + axis.y * l + flat.y * x, o.z + axis.z * l + flat.z * x);
    }

    /** Ticks for the blade to drain away once ended. */
    static final float UNCAST = 9f;

    // ── state ───────────────────────────────────────────────────────────────

    private final int duration;
    private final long seed;
    float endAt = -1f;
    private int endReason;

    private float swingAt = -100f;
    private int swingIndex;
    /** Where the blade's point was at the last tick, in the world. */
    private Vec3 lastTipAt;

    private Vector3f base, axis, flat, normal;

    /** Swing trail samples {@code {mx,my,mz,tx,ty,tz,t}}: {@code smear} in world
     *  space, {@code smearView} in the first-person view frame. */
    private final List<float[]> smear = new ArrayList<>();
    private final List<float[]> smearView = new ArrayList<>();
    private float size = 1f;

    SwordFx(int caster, float born, int duration, long seed) {
        super(caster, born);
        this.duration = duration;
        this.seed = seed;
        Player p = ArtsFx.player(caster);
        if (p != null && duration > 0 && p == Minecraft.getInstance().player)
            SwordMoves.reset(p.level().getGameTime());
        if (p != null && duration > 0) {
            Vec3 f = HandAnchors.fist(p, true, 0f);
            for (int i = 0; i < 12; i++) {
                Vec3 off = new Vec3(ArtsFx.rng().nextGaussian(), ArtsFx.rng().nextGaussian(), ArtsFx.rng().nextGaussian()).normalize().scale(0.7);
                ArtsFx.Spark s = ArtsFx.spark(f.add(off), off.scale(-0.14), 6f, 0.06f, 0);
                s.drag = 0.95f; s.stretch = 2.6f;
            }
        }
    }

    void end(float now, int reason) {
        // Only the first end counts. A second call keeps the original time and reason, so the
        // drain and the shatter play once.
        if (endAt >= 0) return;
        endAt = now;
        endReason = reason;
        if (base != null) { // the cast comes apart: a shatter, not a fade
            // No level means no shatter sparks. The end time is still recorded.
            int n = Minecraft.getInstance().level == null ? 0 : 5;
            for (int i = 0; i < n; i++) {
                float s = 0.7f + 0.3f * ArtsFx.rng().nextFloat();
                Vec3 at = ArtsDraw.vec(on(base, s, centre(s)));
                Vec3 v = new Vec3(ArtsFx.rng().nextGaussian(), ArtsFx.rng().nextGaussian() + 0.3, ArtsFx.rng().nextGaussian())
                        .normalize().scale(0.06 + ArtsFx.rng().nextFloat() * 0.08);
                ArtsFx.Spark sp = ArtsFx.spark(at, v, 10 + ArtsFx.rng().nextInt(8), 0.09f + ArtsFx.rng().nextFloat() * 0.07f, i);
                sp.frag = true; sp.grav = 0.006f; sp.drag = 0.9f;
            }
        }
    }

    /** The blade's midpoint in the world, or null before it is placed. */
    Vec3 mid() {
        return base == null ? null : new Vec3(
                base.x + axis.x * LENGTH * size * 0.5f,
                base.y + axis.y * LENGTH * size * 0.5f,
                base.z + axis.z * LENGTH * size * 0.5f);
    }

    void swing(float now, int index) {
        swingAt = now;
        // floorMod keeps the index in 0..3 even for negative input: -1 becomes 3. Index 2 adds a
        // spin effect and 3 adds a wave.
        swingIndex = Math.floorMod(index, 4);
        if (swingIndex == 2) ArtsFx.EFFECTS.add(new SwordWaveFx.Spin(caster, now));
        else if (swingIndex == 3) ArtsFx.EFFECTS.add(new SwordWaveFx.Wave(caster, now + 0.5f * SwordMoves.ticks(3), seed ^ (long) (now * 31f)));
    }

    /** Whether the current swing is in its cutting phase. */
    private boolean cutting(float time) {
        float u = (time - swingAt) / SwordMoves.ticks(swingIndex);
        return endAt < 0f && u >= 0.2f && u < 0.78f;
    }

    @Override
    void tick(float now) {
        // The shatter: motes fly off the blade as it drains, and gravity carries them.
        if (endAt >= 0 && now - endAt > 15f) { dead = true; return; }
        if (endAt >= 0 && base != null && now - endAt <= 9f && Minecraft.getInstance().level != null) {
            // at runs from 1 to 0 over the 9-tick drain, so motes come off the point first,
            // matching the fill drain in drawCore.
            float at = 1f - (now - endAt) / 9f;
            for (int i = 0; i < (LowPerf.on() ? 1 : 3); i++) {
                float s = Mth.clamp(at + (ArtsFx.rng().nextFloat() - 0.5f) * 0.16f, 0f, 1f);
                Vec3 q = ArtsDraw.vec(on(base, s, centre(s) + (ArtsFx.rng().nextFloat() - 0.5f) * half(s)));
                Vec3 v = new Vec3(ArtsFx.rng().nextGaussian() * 0.04, 0.02 + ArtsFx.rng().nextFloat() * 0.06, ArtsFx.rng().nextGaussian() * 0.04)
                        .add(axis.x * 0.03, axis.y * 0.03, axis.z * 0.03);
                ArtsFx.Spark sp = ArtsFx.spark(q, v, 12 + ArtsFx.rng().nextInt(10), 0.08f + ArtsFx.rng().nextFloat() * 0.08f, i);
                sp.frag = true; sp.grav = 0.005f; sp.drag = 0.93f;
            }
        }
        // The timed cast dies 40 ticks past its duration even if end was never called. A duration
        // of 0 or less never times out here.
        if (duration > 0 && now - born > duration + 40) { dead = true; return; }

        // Glitter off the edge: thrown along the sweep while swung, drifting
        // off the flat otherwise.
        if (base != null && endAt < 0) {
            Vec3 tipNow = ArtsDraw.vec(on(base, 1f, centre(1f)));
            Vec3 sweep = lastTipAt == null ? Vec3.ZERO : tipNow.subtract(lastTipAt);
            lastTipAt = tipNow;
            double sw = sweep.length();
            // Tip moves under 0.25 per tick count as still. Those over 4 are taken as jumps, such
            // as the first sample or a teleport, not as swings.
            boolean swung = sw > 0.25 && sw < 4.0;
            int n = swung ? (LowPerf.on() ? 3 : 9) : ((int) now + caster) % 2 == 0 ? 2 : 1;
            for (int i = 0; i < n; i++) {
                float s = 0.12f + ArtsFx.rng().nextFloat() * 0.86f;
                float side = 1f;
                Vec3 at = ArtsDraw.vec(on(base, s, edge(s)));
                Vec3 v = swung
                        ? sweep.scale(0.22 * s / Math.max(0.6, sw)).add(0.0, 0.01, 0.0)
                        : new Vec3(flat.x * side * 0.06, flat.y * side * 0.06 + 0.02, flat.z * side * 0.06);
                ArtsFx.spray(at, v, 1, 0.3f, swung ? 8f : 6f, 0.045f * size, swung ? 1.0f : 0.85f);
            }
        }
        // Samples older than 7 ticks are dropped. They are drawn only up to 5 or 6 ticks, so the
        // extra margin is never visible.
        smear.removeIf(p -> now - p[6] > 7f);
        smearView.removeIf(p -> now - p[6] > 7f);
    }

    /** Clock of the last first-person draw; while recent, the hand owns the blade. */
    private long handFrame = -10;

    private boolean inHand(Player p) {
        Minecraft mc = Minecraft.getInstance();
        return !HandAnchors.forceThird && p == mc.player && mc.options.getCameraType().isFirstPerson()
                && CastAnim.clock() - handFrame <= 2;
    }

    /** Third-person blade axis and edge, in the arm's local frame. */
    private static final Vector3f AXIS_3P = new Vector3f(0, 0.10f, -1).normalize();
    private static final Vector3f EDGE_3P = new Vector3f(-0.30f, 0.92f, 0f).normalize();

    // ── the slash: axis leads, the edge follows ─────────────────────────────
    // Everything below is local to the hand.

    /** How far, in radians, a slash tilts the blade up at its peak. */
    private static final float LEAN = 0.62f;
    /** Least distance from the grip point to the blade base, before scaling. */
    private static final float GRIP = 0.16f;

    private static float slashEnv(float u) {
        if (u <= 0 || u >= 1) return 0f;
        // The envelope rises over u 0–0.2 and falls over 0.68–1, and is 0 outside (0,1). It is
        // full strength only in between. cutting() uses a similar 0.2–0.78 window.
        return ArtsDraw.smooth(u / 0.2f) * (1f - ArtsDraw.smooth((u - 0.68f) / 0.32f));
    }

    /** The axis in the hand's own frame, at swing progress {@code u};
     *  {@code u} outside (0,1) is the static hold. */
    private static Vector3f axisLocal(boolean fp, float u) {
        Vector3f a = new Vector3f(fp ? FpArm.BLADE_LOCAL : AXIS_3P);
        float env = slashEnv(u);
        if (env > 1e-3f) {
            Vector3f y = new Vector3f(0, 1, 0);
            // This subtracts the axis component from up, giving the direction to lean toward. If
            // the axis is vertical, nothing is left and no lean is applied.
            y.sub(new Vector3f(a).mul(a.y)); // up, made perpendicular to the heading
            if (y.lengthSquared() > 1e-6f) {
                float th = LEAN * env, c = Mth.cos(th), s = Mth.sin(th);
                // Rotates the axis by th toward that perpendicular up, in the plane they span. At
                // env 1 the blade tilts 0.62 rad, about 35.5 degrees.
                a.mul(c).add(y.normalize().mul(s)).normalize();
            }
        }
        return a;
    }

    /** Blade axis and edge in the hand's frame. During a slash the edge is
     *  turned toward the direction the axis is travelling, more so the faster
     *  it moves; it is always kept perpendicular to the axis. */
    static void bladeLocal(boolean fp, int index, float u, Vector3f axis, Vector3f edge) {
        axis.set(axisLocal(fp, u));
        Vector3f e = new Vector3f(fp ? FpArm.EDGE_LOCAL : EDGE_3P);
        float env = slashEnv(u);
        if (env > 1e-3f) {
            float d = 0.03f;
            float[] a0 = CastAnim.slashAngles(index, u - d), a1 = CastAnim.slashAngles(index, u + d),
                    am = CastAnim.slashAngles(index, u);
            Vector3f p0 = turn(a0).transform(axisLocal(fp, u - d)), p1 = turn(a1).transform(axisLocal(fp, u + d));
            // The travel of the axis tip is estimated by central difference over u±0.03 in the arm
            // frame. It is then rotated back by the mid-swing turn into the swung hand frame.
            Vector3f lead = turn(am).conjugate().transform(p1.sub(p0)); // in the swung frame
            // Speed is in hand units per unit of u. At 1.6 and above, smooth() saturates and the
            // edge leans fully, up to 0.9 of env.
            float speed = lead.length() / (2f * d);
            lead.sub(new Vector3f(axis).mul(lead.dot(axis))); // the part across the axis
            if (lead.lengthSquared() > 1e-8f) {
                float k = env * ArtsDraw.smooth(speed / 1.6f) * 0.9f;
                e.mul(1f - k).add(lead.normalize().mul(k));
            }
        }
        // Gram-Schmidt step: after blending toward the lead, the edge is made perpendicular to the
        // axis again. This keeps flat and normal an orthogonal frame.
        e.sub(new Vector3f(axis).mul(e.dot(axis)));           // perpendicular to the axis
        // When the blended edge is parallel to the axis, the rest edge is re-projected instead, so
        // normalize never runs on a zero vector.
        if (e.lengthSquared() < 1e-8f)                        // degenerate: fall back to the rest edge
            e.set(fp ? FpArm.EDGE_LOCAL : EDGE_3P).sub(new Vector3f(axis).mul(axis.dot(fp ? FpArm.EDGE_LOCAL : EDGE_3P)));
        edge.set(e.normalize());
    }

    /** Slash rotation from angles {@code {x, y, z}}. */
    private static Quaternionf turn(float[] a) {
        return new Quaternionf().rotationZYX(a[2], a[1], a[0]);
    }

    /** Progress of the current swing in (0,1), or -1 when not swinging. */
    private float slashU(float time) {
        float u = (time - swingAt) / SwordMoves.ticks(swingIndex);
        return endAt < 0 && u > 0f && u < 1f ? u : -1f;
    }

    private void hold(Matrix4f arm, boolean fp, float time, Vector3f outBase, Vector3f outAxis, Vector3f outFlat) {
        Vector3f la = new Vector3f(), le = new Vector3f();
        bladeLocal(fp, swingIndex, slashU(time), la, le);
        arm.transformDirection(la, outAxis).normalize();
        arm.transformDirection(le, outFlat);
        outFlat.sub(new Vector3f(outAxis).mul(outFlat.dot(outAxis)));
        // Fallback when the arm maps the edge parallel to the axis: the arm's local x direction is
        // used as the flat.
        if (outFlat.lengthSquared() < 1e-10f) arm.transformDirection(1, 0, 0, outFlat);
        outFlat.normalize();
        // The grip: out along the axis from the hand, clear of the fist.
        arm.transformPosition(-0.0625f, 0.625f, 0f, outBase);
        // halfFist is 2/16 of the arm's scaled y unit. The base sits at least 0.015 beyond it, or
        // GRIP·size if that is farther, so the hilt clears the fist at any arm scale.
        float halfFist = arm.transformDirection(0f, 1f, 0f, new Vector3f()).length() * 2f / 16f;
        outBase.add(new Vector3f(outAxis).mul(Math.max(GRIP * size, halfFist + 0.015f)));
    }

    /** Draws the blade in the first-person hand, posed by the arm matrix. */
    void drawHand(PoseStack ps, MultiBufferSource src, Matrix4f arm, float partial) {
        size = FpArm.constructScale();
        float time = CastAnim.now(partial);
        Vector3f vb = new Vector3f(), va = new Vector3f(), vf = new Vector3f();
        hold(arm, true, time, vb, va, vf);
        drawHeld(ps, src, vb, va, vf, partial);
        size = FpArm.constructScale();
    }

    /** How far the swung arm is through its strike, whatever swings it. */
    float heldSwing(Player p, float partial) {
        float u = slashU(CastAnim.now(partial));
        return u >= 0f ? u : p.getAttackAnim(partial);
    }
    int swingIndex() { return swingIndex; }

    /** Draws the blade from a view-space hold. The world pose is kept for
     *  particles; the drawing itself happens in view space, and the swing
     *  trail is sampled in view space too. */
    void drawHeld(PoseStack ps, MultiBufferSource src,
                  Vector3f vb, Vector3f va, Vector3f vf, float partial) {
        Minecraft mc = Minecraft.getInstance();
        handFrame = CastAnim.clock();
        // drawHeld shrinks the blade to 0.82 of the construct scale. drawHand sets size again
        // after returning, so world-unit offsets computed later use the unshrunk value.
        size = FpArm.constructScale() * 0.82f;
        float time = CastAnim.now(partial);
        va = new Vector3f(va).normalize();
        vf = new Vector3f(vf).sub(new Vector3f(va).mul(vf.dot(va))).normalize();
        Vector3f vn = new Vector3f(va).cross(vf).normalize();
        Matrix4f w = HandAnchors.viewToWorld(mc.gameRenderer.getMainCamera());
        // The world pose is derived from the view-space hold every frame the hand draws. It is
        // what sample() would otherwise set, so particles still spawn where the blade appears.
        this.base = w.transformPosition(new Vector3f(vb));
        this.axis = w.transformDirection(new Vector3f(va)).normalize();
        this.flat = w.transformDirection(new Vector3f(vf)).normalize();
        this.normal = new Vector3f(axis).cross(flat).normalize();
        if (cutting(time)) {
            Vector3f mid = new Vector3f(vb).add(new Vector3f(va).mul(LENGTH * size * 0.42f));
            Vector3f tip = new Vector3f(vb).add(new Vector3f(va).mul(LENGTH * size))
                    .add(new Vector3f(vf).mul(across(centre(1f))));
            // A new sample is added only after more than 0.15 ticks have passed since the last,
            // which bounds the trail length per frame rate.
            if (smearView.isEmpty() || time - smearView.get(smearView.size() - 1)[6] > 0.15f)
                smearView.add(new float[] {mid.x, mid.y, mid.z, tip.x, tip.y, tip.z, time});
        }
        Player p = ArtsFx.player(caster);
        if (p == null) return;
        // The world pose is saved before the swap. The view-space smear sample above was already
        // taken from vb/va/vf, not from these fields.
        Vector3f wb = base, wa = axis, wf = flat, wn = normal;
        // The view-space hold is swapped into the fields only for this draw. The finally block
        // restores the world pose, so tick and end keep placing particles in the world.
        base = vb; axis = va; flat = vf; normal = vn;
        try {
            ArtsDraw.Ctx c = ArtsDraw.Ctx
                    .inPlace(ps, src, Vec3.ZERO, new Vector3f(-1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, 0, -1), partial, time);
            drawCore(c, time, smearView);
        } finally {
            base = wb; axis = wa; flat = wf; normal = wn;
        }
    }

    void sample(float time, float partial) {
        Player p = ArtsFx.player(caster);
        if (p == null) return;
        // While the first-person hand draws the blade, it also places it.
        if (inHand(p)) return;
        size = 1f;
        // The view-space trail belongs to the hand pose. It is dropped once the world path takes
        // over, so stale view samples don't appear on a later return to first person.
        smearView.clear();
        Matrix4f m = HandAnchors.arm(p, true, partial);
        Vector3f b = new Vector3f(), ax = new Vector3f(), fl = new Vector3f();
        hold(m, false, time, b, ax, fl);
        this.base = b;
        this.axis = ax;
        this.flat = fl;
        this.normal = new Vector3f(ax).cross(fl).normalize();
        // The tip leaves a smear of its own arc while it cuts.
        if (cutting(time)) {
            // 0.567 is 0.42 of LENGTH at size 1, the same midpoint fraction drawHeld uses. This
            // path always has size 1.
            Vector3f mid = new Vector3f(base).add(new Vector3f(axis).mul(0.567f));
            Vector3f tip = on(base, 1f, centre(1f));
            if (smear.isEmpty() || time - smear.get(smear.size() - 1)[6] > 0.15f)
                smear.add(new float[] {mid.x, mid.y, mid.z, tip.x, tip.y, tip.z, time});
        }
    }

    @Override
    Vec3 at() {
        return base == null ? null : new Vec3(base.x, base.y, base.z);
    }

    @Override
    void draw(ArtsDraw.Ctx c, float now) {
        if (base == null) return;
        // Drawn in the world only while the hand isn't drawing it.
        Player p = ArtsFx.player(caster);
        if (p == null || p.isInvisible()) return;
        if (inHand(p)) return;
        drawCore(c, now, smear);
    }

    /** The blade: face, glow ribbons, forming front, hilt, glyph and smear.
     *  Everything here is {@code size}-relative. */
    private void drawCore(ArtsDraw.Ctx c, float now, List<float[]> smear) {
        float t = now - born;
        float LENGTH = SwordFx.LENGTH * size;
        float HALF_W = SwordFx.HALF_W * size;
        // Casts with no positive duration skip the forming animation and draw fully formed.
        boolean late = duration < 0 || duration == 0;
        float form = late ? 1f : Mth.clamp(t / FORM, 0f, 1f);
        float edges = late ? 1f : ArtsDraw.easeOut(t / 6f);
        float fill = late ? 1f : ArtsDraw.easeOut(Mth.clamp((t - 2f) / 8f, 0f, 1f));
        float fade = 1f;
        if (endAt >= 0) {
            float te = now - endAt;
            // The blade drains from the point back, flickering as it goes.
            float left = 1f - ArtsDraw.smooth(te / 9f);
            fill *= left;
            // Every third step of now·1.7 dims the blade to 0.7, giving the flicker while it
            // drains.
            fade = (0.55f + 0.45f * left) * ((int) (now * 1.7f) % 3 == 0 ? 0.7f : 1f);
            // Once drained, only the glyph remains, fading and widening.
            if (left <= 0.02f) {
                // After the drain ends at te 9, the glyph fades over 5 ticks and grows by 0.25 per
                // tick. At te 13 it is at 0.2 strength and scale 2.
                drawGlyph(c, now, Math.max(0f, 1f - (te - 9f) / 5f), 1f + (te - 9f) * 0.25f);
                return;
            }
        }
        // Flickers as the duration runs out.
        if (duration > 0 && endAt < 0f && t > duration - 50)
            fade *= (int) (now * 0.7f) % 4 == 0 ? 0.55f : 1f;

        float shimmer = 0.85f + 0.1f * Mth.sin(now * 0.31f + seed);

        Vector3f o = new Vector3f(base).sub(c.rel0());
        float len = LENGTH * fill;
        if (len > 0.01f) {
            // The face: the blade texture on one quad, revealed as it fills.
            Vector3f ctr = new Vector3f(o).add(new Vector3f(axis).mul(len * 0.5f));
            Vector3f a = new Vector3f(flat).mul(HALF_W), b = new Vector3f(axis).mul(len * 0.5f);
            // The v range goes from 1-fill to 1, so the texture is revealed from the base while
            // the quad grows with len.
            ArtsDraw.quad(c.glow(VBLADE), c, ctr, a, b, 0f, 1f - fill, 1f, 1f,
                    ArtsDraw.col(WHITE_HOT, shimmer * fade));
            int n = c.low ? 8 : 16;
            List<Vector3f> edgeLine = new ArrayList<>(n + 1);
            List<Vector3f> spine = new ArrayList<>(n + 1);
            List<Vector3f> mid = new ArrayList<>(n + 1);
            float[] ke = new float[n + 1], kg = new float[n + 1], we = new float[n + 1];
            for (int i = 0; i <= n; i++) {
                float s = fill * i / n;
                edgeLine.add(on(o, s, edge(s) - 1.6f));
                spine.add(on(o, s, back(s) + 1.2f));
                mid.add(on(o, s, centre(s)));
                // a bright run that scrolls along the edge
                float run = (now * 0.045f + (seed & 0xF) * 0.1f) % 1.6f;
                ke[i] = fade * (0.85f + 0.5f * Math.max(0f, 1f - Math.abs(s - run) * 5f));
                kg[i] = fade * (0.28f - 0.12f * s);
                we[i] = 0.35f + 0.65f * Math.min(1f, half(s) / 8f);
            }
            // soft glow along the centre line
            ArtsDraw.ribbon(c.glow(ArtsDraw.SOFT), c, mid, 0.62f * size, we, kg, ArtsDraw.ORANGE, 1f, 0f);
            // the back
            ArtsDraw.ribbon(c.glow(ArtsDraw.ARC), c, spine, 0.025312502f * size / 0.62f, null, scale(ke, 0.6f), ArtsDraw.GOLD, 3f, 0f);
            // the edge
            ArtsDraw.ribbon(c.glow(ArtsDraw.ARC), c, edgeLine, 0.03375f * size / 0.62f, null, ke, ArtsDraw.HOT, 3f, -now * 0.05f);
        }

        // While forming: a bright front at the filling tip, and a leading edge line.
        if (form < 1f) {
            Vector3f seed = on(o, fill, centre(fill));
            // The front is at least 0.02 wide, so it still shows at fill 0, where half() is
            // narrow.
            ArtsDraw.quad(c.pixels(), c, seed, new Vector3f(flat).mul(Math.max(0.02f, across(AX + half(fill)) * 1.5f)),
                    new Vector3f(axis).mul(0.018f * size), 0f, 0f, 1f, 1f, ArtsDraw.col(ArtsDraw.HOT, 1.2f));
            int n = 10;
            List<Vector3f> lead = new ArrayList<>(n + 1);
            float[] kl = new float[n + 1];
            for (int i = 0; i <= n; i++) {
                float s = edges * i / n;
                lead.add(on(o, s, edge(s)));
                kl[i] = 1f - form * 0.5f;
            }
            ArtsDraw.ribbon(c.glow(ArtsDraw.ARC), c, lead, 0.05f * size, null, kl, ArtsDraw.HOT, 2f, 0f);
        }

        // The hilt, with a soft glow behind it.
        Vector3f hc = new Vector3f(o).sub(new Vector3f(axis).mul(HILT_DROP * size));
        ArtsDraw.quad(c.glow(VHILT), c, hc, new Vector3f(flat).mul(HILT_HALF * size), new Vector3f(axis).mul(HILT_HALF * size),
                0f, 0f, 1f, 1f, ArtsDraw.col(WHITE_HOT, Math.min(1f, form * 2f) * fade));
        float[] era = ArtsDraw.col(ArtsDraw.ORANGE, 0.3f * Math.min(1f, form * 2f) * fade);
        ArtsDraw.sprite(c.glow(ArtsDraw.SOFT), c, hc, 0.27f * size, 0, 1, 0f, era);

        drawGlyph(c, now, fade * Math.min(1f, form * 1.5f + 0.2f), late ? 1f : ArtsDraw.pop(t / 5f));

        drawSmear(c, now, smear);
    }

    private static final float[] WHITE_HOT = {1f, 1f, 1f};

    /**
     * Returns a new array; the caller's array is left untouched, so the edge's brightness ke can
     * be reused dimmed for the back.
     */
    private static float[] scale(float[] a, float k) {
        float[] o = new float[a.length];
        for (int i = 0; i < a.length; i++) o[i] = a[i] * k;
        return o;
    }

    /** The glyph: a rune ring and a counter-turning core at the blade's base. */
    private void drawGlyph(ArtsDraw.Ctx c, float now, float k, float scale) {
        if (k <= 0.01f || base == null) return;
        float t = now - born;
        Vector3f o = new Vector3f(base).sub(c.rel0()).add(new Vector3f(axis).mul(0.03f * size));
        // Spins in fast, then settles to a slow turn.
        float settle = 1f - ArtsDraw.easeOut(t / 12f);
        float spin = ArtsDraw.cadence(now) * 0.12f + settle * 9f;
        float r = 0.18f * scale * size;
        ArtsDraw.disc(c.glow(ArtsDraw.RING_RUNES), c, o, flat, normal, r, spin, ArtsDraw.col(ArtsDraw.GOLD, k));
        ArtsDraw.disc(c.glow(ArtsDraw.RING_CORE), c, o, flat, normal, r * 0.5f, -spin * 1.8f, ArtsDraw.col(ArtsDraw.PALE, k * 0.9f));
    }

    /** The swing trail: strips between consecutive mid/tip samples, fading with
     *  age, in three passes - a soft body, a gold band and a hot edge. */
    private void drawSmear(ArtsDraw.Ctx c, float now, List<float[]> smear) {
        int n = smear.size();
        if (n < 2) return;
        Vector3f cam = c.rel0();
        // the heavier swings linger a little longer
        float life = swingIndex >= 2 ? 6f : 5f;
        for (int pass = 0; pass < 3; pass++) {
            VertexConsumer vc = c.glow(pass == 0 ? ArtsDraw.SOFT : ArtsDraw.ARC);
            for (int i = 0; i < n - 1; i++) {
                float[] a = smear.get(i), b = smear.get(i + 1);
                float ka = Mth.clamp(1f - (now - a[6]) / life, 0f, 1f), kb = Mth.clamp(1f - (now - b[6]) / life, 0f, 1f);
                // Segments fully faded on both ends are skipped. Older ones ahead of them aren't
                // removed until tick.
                if (ka <= 0 && kb <= 0) continue;
                Vector3f m0 = new Vector3f(a[0], a[1], a[2]).sub(cam);
                Vector3f t0 = new Vector3f(a[3], a[4], a[5]).sub(cam);
                Vector3f m1 = new Vector3f(b[0], b[1], b[2]).sub(cam);
                Vector3f t1 = new Vector3f(b[3], b[4], b[5]).sub(cam);
                if (pass == 0) {
                    quad4(vc, c, m0, t0, t1, m1, 0f, ka * 0.5f, kb * 0.5f, 0f, ArtsDraw.ORANGE);
                } else if (pass == 1) {
                    Vector3f g0 = new Vector3f(t0).lerp(m0, 0.5f);
                    Vector3f g1 = new Vector3f(t1).lerp(m1, 0.5f);
                    quad4(vc, c, g0, t0, t1, g1, 0f, ka * 0.55f, kb * 0.55f, 0f, ArtsDraw.GOLD);
                } else {
                    Vector3f e0 = new Vector3f(t0).lerp(m0, 0.14f);
                    Vector3f e1 = new Vector3f(t1).lerp(m1, 0.14f);
                    quad4(vc, c, e0, t0, t1, e1, ka * 0.4f, ka, kb, kb * 0.4f, ArtsDraw.HOT);
                }
            }
        }
    }

    /** A quad with explicit per-corner alpha and a fixed (0,1,0) normal, drawn
     *  front and back. */
    private static void quad4(VertexConsumer vc, ArtsDraw.Ctx c, Vector3f corner0, Vector3f corner1,
            Vector3f corner2, Vector3f corner3, float alpha0, float alpha1, float alpha2, float alpha3, float[] rgb) {
        Vector3f[] corners = {corner0, corner1, corner2, corner3};
        float[] alphas = {alpha0, alpha1, alpha2, alpha3};
        float[][] uv = {{0f, 1f}, {0f, 0f}, {1f, 0f}, {1f, 1f}};
        // The vertex order is followed by its reverse, so the strip is visible from both sides
        // without disabling culling.
        for (int j : new int[] {0, 1, 2, 3, 3, 2, 1, 0}) {
            float[] col = ArtsDraw.col(rgb, alphas[j]);
            vc.addVertex(c.m, corners[j].x, corners[j].y, corners[j].z)
                    .setColor(col[0], col[1], col[2], col[3]).setUv(uv[j][0], uv[j][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880).setNormal(c.last, 0f, 1f, 0f);
        }
    }
}
