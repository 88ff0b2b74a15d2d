package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.CasinoJackpot;
import com.melmelix.registry.ModItems;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * The jackpot's cosmic being: the rift it tears through, the being itself,
 * the streaks, the blessing beams and the gauntlet it hands over.
 *
 * <h2>Timeline (ticks of the scene)</h2>
 * <pre>
 * 100..150   the rift opens; streaks burst out
 * 160..260   the being emerges from the rift, growing to full size
 * 260..370   it moves out to hover in front of the stage
 * 370..410   the hands reach forward and clap together
 * 420..530   the hands open; the gauntlet rises between them
 * 530..600   the gauntlet flies to its rest position
 * 600..690   the being withdraws into the rift and fades
 * 680..720   the rift closes, followed by a short flash
 * </pre>
 *
 * In {@link LowPerf} mode fewer panes, particles and layers are drawn.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CosmicBeingFx {

    private CosmicBeingFx() {
    }

    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final ResourceLocation STAR = MelmeLixMod.id("textures/misc/star_glow.png");
    private static final ResourceLocation FLARE = MelmeLixMod.id("textures/misc/star_flare.png");
    private static final ResourceLocation NEBULA = MelmeLixMod.id("textures/misc/cosmic_nebula.png");
    private static final ResourceLocation STARS = MelmeLixMod.id("textures/misc/cosmic_stars.png");
    private static final ResourceLocation GALAXY = MelmeLixMod.id("textures/misc/multiverse_galaxy.png");
    private static final ResourceLocation WORLD = MelmeLixMod.id("textures/misc/multiverse_world.png");

    /** Full bright light. */
    private static final int FB = 15728880;

    /** Rift half-extents at full opening. */
    private static final float RIFT_W = 13f;
    private static final float RIFT_H = 30f;

    /** The gauntlet stack, created on first use. */
    private static ItemStack stack;

    static void reset() {
        stack = null;
    }

    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // Smoothstep: 0 at 0, 1 at 1, zero slope at both ends; input is clamped first, so callers
        // may pass values outside 0..1.
        return x * x * (3f - 2f * x);
    }

    private static float ramp(float t, float a, float b) {
        // Undefined when a == b; every caller passes a strictly smaller a.
        return Mth.clamp((t - a) / (b - a), 0f, 1f);
    }

    /** Cheap integer hash → 0..1, stable per particle. */
    private static float hash(int i, int salt) {
        int h = i * 0x27d4eb2d ^ salt * 0x165667b1;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        h *= 0x297a2d39;
        h ^= h >>> 15;
        // The top 24 bits of the mixed hash divided by 2^24 give a value in [0, 1); 1.0 itself is
        // never returned, so callers scaling by a length stay in range.
        return (h >>> 8) / 16777216f;
    }

    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return a.add(b.subtract(a).scale(t));
    }

    // =====================================================================
    //  Where the being is — one track, in world space
    // =====================================================================

    private record Body(Vec3 root, float scale, float alpha, float lean) {
    }

    /**
     * The being's position, scale, opacity and lean. {@code null} outside 160..690.
     *
     * <ul>
     *   <li>160..260 emerges from the rift, growing;</li>
     *   <li>260..370 moves out to hover in front of the stage;</li>
     *   <li>600..690 returns into the rift, shrinking and fading.</li>
     * </ul>
     */
    private static Body body(CasinoJackpotClient.Scene s, float t) {
        // Outside 160..690 there is no body; callers treat null as "not on stage" and use fallback
        // points.
        if (t < 160f || t > 690f) return null;

        Vec3 hover = s.stageEye.add(s.fwd.scale(31.0))
                .subtract(0, 13.6, 0);
        // Vertical bob of ±0.6 blocks; it is scaled in by u while emerging and out by (1 - u)
        // while leaving, so it never pops.
        Vec3 bob = UP.scale(0.6 * Mth.sin(t * 0.05f));

        if (t < 260f) {
            float u = smooth(ramp(t, 160f, 260f));
            // Scale grows from 0.3 to 1.0; the root drops by 11 * sc so the shrunken figure stays
            // centred on the rift's height.
            float sc = 0.3f + 0.7f * u;
            Vec3 root = s.rift.subtract(s.fwd.scale(2.0 + 6.0 * u)).subtract(0, 11.0 * sc, 0);
            // Alpha reaches full at u ≈ 0.45 (smooth of 2.2 u clamps at 1), so the being is opaque
            // well before it finishes growing.
            return new Body(root.add(bob.scale(u)), sc, smooth(u * 2.2f), 0f);
        }
        if (t < 370f) {
            float u = smooth(ramp(t, 260f, 370f));
            // Equals the emerge phase's end at u = 1 (offset 2 + 6 = 8, drop 11 at scale 1),
            // keeping the track continuous at 260.
            Vec3 from = s.rift.subtract(s.fwd.scale(8)).subtract(0, 11.0, 0);
            // The lean rises and returns to zero through sin(PI u), a forward tilt only while
            // moving.
            return new Body(lerp(from, hover, u).add(bob), 1f, 1f, 0.24f * Mth.sin(Mth.PI * u));
        }
        if (t < 600f) {
            return new Body(hover.add(bob), 1f, 1f, 0.04f * Mth.sin(t * 0.03f));
        }
        float u = smooth(ramp(t, 600f, 690f));
        float sc = 1f - 0.7f * u;
        // Mirrors the emerge start (2 blocks in front of the rift, drop scaled by sc), so the
        // being shrinks back into the same spot.
        Vec3 to = s.rift.subtract(s.fwd.scale(2)).subtract(0, 11.0 * sc, 0);
        // Fade starts only after u = 0.55; smooth clamps negative inputs to 0, so alpha stays 1
        // before then and reaches 0 at 690.
        return new Body(lerp(hover, to, u).add(bob.scale(1f - u)), sc, 1f - smooth((u - 0.55f) / 0.45f),
                -0.18f * Mth.sin(Mth.PI * u));
    }

    // =====================================================================
    //  The pose — shoulder / elbow / roll per arm
    // =====================================================================

    /** One arm's pose, in degrees. */
    private record Arm(float pitch, float yawIn, float spread, float elbow, float roll) {
        Arm to(Arm b, float w) {
            return new Arm(Mth.lerp(w, pitch, b.pitch), Mth.lerp(w, yawIn, b.yawIn),
                    Mth.lerp(w, spread, b.spread), Mth.lerp(w, elbow, b.elbow), Mth.lerp(w, roll, b.roll));
        }
    }

    /** Arms spread wide, pulling the rift open. */
    private static final Arm TEARING = new Arm(-62f, 0f, 58f, 30f, 0f);
    /** Arms reaching forward. */
    private static final Arm REACH = new Arm(-82f, -28f, 0f, 12f, 0f);
    /** Hands together. */
    private static final Arm CLAPPED = new Arm(-88f, 20.5f, 0f, 6f, 0f);
    /** Hands opened, palms rolled outward. */
    private static final Arm OPENED = new Arm(-68f, 7f, 0f, 24f, 80f);

    /** Skeleton indices: the root, then the joints of one side. */
    private static final int ROOT = 0;
    private static final int UPPER = 1;
    private static final int FORE = 2;
    private static final int HAND = 3;
    private static final int THIGH = 4;
    private static final int SHIN = 5;
    private static final int PER_SIDE = 5;

    /** The hovering pose, with a slow breathing motion. */
    private static Arm idle(float t) {
        return new Arm(-12f + 4f * Mth.sin(t * 0.05f), 0f, 16f + 3f * Mth.sin(t * 0.04f), 20f, 0f);
    }

    /** The arm pose at time {@code t}. */
    private static Arm arm(float t) {
        int tear = 160, through = 260, approach = 370, clap = 410, open = 420, opened = 530, given = 600;
        // Until 210 the arms hold the tearing pose, matching the rift's pull-open which runs to
        // 220.
        if (t < tear + 50) return TEARING;
        if (t < through) return TEARING.to(idle(t), smooth(ramp(t, tear + 50, through)));
        if (t < approach - 40) return idle(t);
        if (t < approach) return idle(t).to(REACH, smooth(ramp(t, approach - 40, approach)));
        if (t < clap) {
            float w = ramp(t, approach, clap);
            // Cubic easing makes the hands accelerate into the clap instead of slowing before
            // contact.
            return REACH.to(CLAPPED, w * w * w);
        }
        if (t < open) {
            // A half-sine bump over 410..420 pulls yawIn in by up to 1.5 degrees as a recoil after
            // the clap, returning to CLAPPED at 420.
            float k = Mth.sin(Mth.PI * ramp(t, clap, open));
            return new Arm(CLAPPED.pitch, CLAPPED.yawIn - k * 1.5f, 0f, CLAPPED.elbow, 0f);
        }
        if (t < opened) return CLAPPED.to(OPENED, smooth(ramp(t, open, opened)));
        if (t < given) return OPENED;
        // After 600 the arms ease back to the breathing pose over 40 ticks, then stay idle until
        // the body ends at 690.
        return OPENED.to(idle(t), smooth(ramp(t, given, given + 40)));
    }

    /**
     * Builds the skeleton: one matrix per joint, relative to {@code base}.
     * Index: [0]=root, then {@link #PER_SIDE} joints per side.
     */
    private static Matrix4f[] rig(Body b, CasinoJackpotClient.Scene s, float t, Vec3 base) {
        // One root plus five joints for each of two sides: 1 + 5 * 2 = 11 matrices.
        Matrix4f[] m = new Matrix4f[1 + PER_SIDE * 2];

        /* Root: into place, turned by the scene's yaw, then leaned and scaled. */
        Matrix4f root = new Matrix4f()
                .translate((float) (b.root.x - base.x), (float) (b.root.y - base.y), (float) (b.root.z - base.z))
                .rotateY(Mth.PI - s.yaw * (float) (Math.PI / 180.0))
                .rotateX(b.lean)
                .scale(b.scale);
        m[ROOT] = root;

        Arm a = arm(t);
        for (int side = 0; side < 2; side++) {
            // Mirrors every X offset and the yaw, spread and roll angles, so one pose drives both
            // arms symmetrically.
            float sg = side == 0 ? 1f : -1f;
            // Offset into the per-side block: 0 for the first side, 5 for the second; added to the
            // 1-based joint constants, so slot 0 stays the root.
            int o = side * PER_SIDE;

            /* Arm chain: shoulder, elbow, wrist roll. */
            Matrix4f upper = new Matrix4f(root)
                    .translate(sg * 8.6f, 14.6f, 0f)
                    .rotateY(-sg * a.yawIn * Mth.DEG_TO_RAD)
                    .rotateX(a.pitch * Mth.DEG_TO_RAD)
                    .rotateZ(sg * a.spread * Mth.DEG_TO_RAD);
            Matrix4f fore = new Matrix4f(upper).translate(0, -10f, 0).rotateX(-a.elbow * Mth.DEG_TO_RAD);
            Matrix4f hand = new Matrix4f(fore).translate(0, -9f, 0).rotateY(sg * a.roll * Mth.DEG_TO_RAD);
            m[o + UPPER] = upper;
            m[o + FORE] = fore;
            m[o + HAND] = hand;

            /* Legs: bent forward with a slow sway. */
            float swing = Mth.sin(t * 0.05f + sg);
            Matrix4f thigh = new Matrix4f(root)
                    .translate(sg * 2.9f, -2.6f, 0f)
                    .rotateX((22f + 4f * swing) * Mth.DEG_TO_RAD)
                    .rotateZ(sg * 4f * Mth.DEG_TO_RAD);
            Matrix4f shin = new Matrix4f(thigh)
                    .translate(0, -11f, 0)
                    .rotateX((18f + 5f * Mth.sin(t * 0.05f + 1f + sg)) * Mth.DEG_TO_RAD);
            m[o + THIGH] = thigh;
            m[o + SHIN] = shin;
        }
        return m;
    }

    private static Matrix4f part(Matrix4f[] m, int side, int which) {
        // Maps a side (0 or 1) and a joint constant (UPPER..SHIN, 1..5) onto the rig array; for
        // example side 1, HAND gives 1 + 5 + 3 - 1 = 8. Passing ROOT here would alias the previous
        // side's SHIN, so the root is read as m[ROOT] directly.
        return m[1 + side * PER_SIDE + which - 1];
    }

    /** A point on a joint, offset by {@code base}. */
    private static Vec3 point(Matrix4f m, float x, float y, float z, Vec3 base) {
        Vector3f v = m.transformPosition(new Vector3f(x, y, z));
        return new Vec3(base.x + v.x, base.y + v.y, base.z + v.z);
    }

    /** Where the chest is; the rift's position when the being is not on stage. */
    static Vec3 chestAt(CasinoJackpotClient.Scene s, float t) {
        Body b = body(s, t);
        if (b == null) return s.rift;
        // Rigged against stageEye and shifted back by it, so the returned point is in world space
        // regardless of the camera.
        return point(rig(b, s, t, s.stageEye)[ROOT], 0, 11f, 0, s.stageEye);
    }

    /** The midpoint of the palms. */
    static Vec3 handsAt(CasinoJackpotClient.Scene s, float t) {
        Body b = body(s, t);
        // Fallback when the being is absent: nine blocks in front of the stage eye, so callers
        // such as beams and gauntletAt always get a point.
        if (b == null) return s.stageEye.add(s.fwd.scale(9));
        Matrix4f[] m = rig(b, s, t, s.stageEye);
        // The palm is three units down the hand joint; averaging both hands gives the point
        // between them, which is where the clap flash and gauntlet appear.
        return lerp(point(part(m, 0, HAND), 0, -3f, 0, s.stageEye),
                point(part(m, 1, HAND), 0, -3f, 0, s.stageEye), 0.5);
    }

    /**
     * The gauntlet's position: rising above the hands, then flying to its rest
     * position and bobbing there.
     *
     * @return {@code null} outside 450..955
     */
    static Vec3 gauntletAt(CasinoJackpotClient.Scene s, float t, float partial) {
        // The upper bound 955 reaches past the being's exit at 690, so the gauntlet keeps bobbing
        // at its rest position after the being has gone.
        if (t < 450f || t >= 955f) return null;

        // From 450 to 530 the gauntlet follows the live hands, rising 1.0 to 2.5 blocks above them
        // as the hands open.
        if (t < 530f) {
            return handsAt(s, t).add(0, 1.0 + 1.5 * smooth(ramp(t, 420f, 530f)), 0);
        }
        // The rest position follows the viewer's interpolated eye and yaw, so it is recomputed
        // every frame rather than fixed in the world.
        Vec3 rest = CasinoJackpot.gauntletRest(s.eye(partial), s.yaw);
        if (t < 600f) {
            float u = smooth(ramp(t, 530f, 600f));
            // Starts 2.5 above the hands, exactly where the previous phase ended at 530, so there
            // is no jump at the handover.
            Vec3 from = handsAt(s, t).add(0, 2.5, 0);
            /* Arcs upward on the way. */
            return lerp(from, rest, u).add(0, 1.5 * Mth.sin(Mth.PI * u), 0);
        }
        return rest.add(0, 0.06 * Mth.sin(t * 0.15f), 0);
    }

    // =====================================================================
    //  Geometry
    // =====================================================================

    private static void vtx(VertexConsumer vc, PoseStack.Pose pose, Vec3 p, float u, float v, float[] c) {
        // All vertices use full-bright light so the effect ignores world lighting.
        FxDraw.vertex(vc, pose, (float) p.x, (float) p.y, (float) p.z, u, v, c[0], c[1], c[2], c[3], FB);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float[] ca, float[] cb, float[] cc, float[] cd, float[] uv) {
        vtx(vc, pose, a, uv[0], uv[1], ca);
        vtx(vc, pose, b, uv[2], uv[3], cb);
        vtx(vc, pose, c, uv[4], uv[5], cc);
        vtx(vc, pose, d, uv[6], uv[7], cd);
        // The quad is emitted twice with reversed winding so it shows from both sides even where
        // back faces are culled.
        vtx(vc, pose, d, uv[6], uv[7], cd);
        vtx(vc, pose, c, uv[4], uv[5], cc);
        vtx(vc, pose, b, uv[2], uv[3], cb);
        vtx(vc, pose, a, uv[0], uv[1], ca);
    }

    private static final float[] UV = {0, 0, 1, 0, 1, 1, 0, 1};

    /** A strand between two points, as a two-sided quad tapering from {@code wa} to {@code wb}. */
    private static void ribbon(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b,
                               float wa, float wb, float[] ca, float[] cb) {
        /* Width direction: perpendicular to the strand and to its midpoint (camera-relative). */
        Vec3 side = b.subtract(a).cross(a.add(b).scale(0.5));
        double len = side.length();
        // A strand pointing straight at the camera, or of zero length, has no usable width
        // direction, so nothing is drawn.
        if (len < 1.0E-6) return;
        side = side.scale(1.0 / len);

        quad(vc, pose,
                a.subtract(side.scale(wa)), b.subtract(side.scale(wb)),
                b.add(side.scale(wb)), a.add(side.scale(wa)),
                ca, cb, cb, ca, new float[]{0, 0, 1, 0, 1, 1, 0, 1});
    }

    /** A camera-facing quad built from the camera's left and up vectors. */
    private static void sprite(VertexConsumer vc, PoseStack.Pose pose, Camera cam, Vec3 p, float h, float[] c) {
        Vector3f l = cam.getLeftVector();
        Vector3f u = cam.getUpVector();
        // Half-size h: the sprite spans 2h on each side.
        Vec3 left = new Vec3(l.x(), l.y(), l.z()).scale(h);
        Vec3 up = new Vec3(u.x(), u.y(), u.z()).scale(h);
        quad(vc, pose,
                p.add(left).subtract(up), p.subtract(left).subtract(up),
                p.subtract(left).add(up), p.add(left).add(up),
                c, c, c, c, UV);
    }

    private static float[] rgba(float r, float g, float b, float a) {
        return new float[]{r, g, b, a};
    }

    /** Additive colour: brightness is folded into the RGB, alpha stays opaque. */
    private static float[] add(float r, float g, float b, float bright) {
        // With additive render types the colour itself carries the intensity; bright 0 yields
        // black, which adds nothing.
        return new float[]{r * bright, g * bright, b * bright, 1f};
    }

    // =====================================================================
    //  Render
    // =====================================================================

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Drawing after particles lets the effect overlay them within the world pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        CasinoJackpotClient.Scene s = CasinoJackpotClient.active();
        // Nothing is drawn into a shader pack's shadow pass, so the effect casts no shadows.
        if (s == null || ShaderCompat.shadowPass()) return;

        Minecraft mc = Minecraft.getInstance();
        // Partial tick smooths all motion between game ticks.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float t = s.time(partial);
        if (t < 0) return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        boolean low = LowPerf.on();

        PoseStack pose = new PoseStack();
        // The event's model-view is copied onto the local pose stack, so every vertex is
        // camera-relative.
        pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
        /* The view matrix goes on the pose stack; the global model-view is reset and fog pushed out of range. */
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        // The global model-view is reset to identity so the view transform is not applied twice.
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // Fog start and end are pushed a million blocks out so the effect is never fogged; they
        // are restored in finally.
        RenderSystem.setShaderFogStart(1e6f);
        RenderSystem.setShaderFogEnd(2e6f);

        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        try {
            rift(s, t, cam, pose, buffer, camera, low);

            Body b = body(s, t);
            if (b != null && b.alpha > 0.01f) {
                being(s, b, t, cam, pose, buffer, camera, low);
            }

            streaks(s, t, cam, pose, buffer, low);
            beams(s, t, cam, pose, buffer, camera, low);
            gauntlet(s, t, partial, cam, pose, buffer, camera, low);

            // Flushes every render type used above while the identity model-view and disabled fog
            // are still in place.
            buffer.endBatch();
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    // ---------------------------------------------------------------------
    //  Rift
    // ---------------------------------------------------------------------

    /** Opening as {width, height} fractions; {@code null} when closed (outside 100..720). */
    private static float[] riftOpen(float t) {
        // Closed outside 100..720; rift() uses null to draw only the closing flash.
        if (t < 100f || t > 720f) return null;
        float o = smooth(ramp(t, 100f, 150f));
        // The width first opens to 80% and the arms then pull it to 100% over 160..220.
        float pull = 0.8f + 0.2f * smooth(ramp(t, 160f, 220f));
        float c = 1f - smooth(ramp(t, 680f, 720f));
        float w = o * pull * c;
        /* Height opens faster than width and collapses later. */
        float h = Math.min(1f, o * 1.6f) * Math.min(1f, c * 2.5f);
        // Returning null at near-zero size avoids drawing degenerate fans.
        return w > 0.002f || h > 0.002f ? new float[]{w, h} : null;
    }

    /**
     * The rift's outline: a pointed ellipse with a deterministic jagged edge.
     * Returns {@code n} points as (x, y) in the rift's own plane.
     */
    private static float[][] outline(float t, float w, float h, int n) {
        float[][] p = new float[n][2];
        for (int i = 0; i < n; i++) {
            // The angle runs from the top (cos = 1) around the loop; each i gives a fixed point
            // whose jag comes from hash, so the outline is repeatable per frame.
            float a = Mth.TWO_PI * i / n;
            /* Jagged towards the sides, with a slight flicker. */
            float sn = Mth.sin(a);
            float jag = 1f + 0.36f * (hash(i, 7) - 0.5f) * Math.abs(sn) + 0.03f * Mth.sin(t * 0.4f + i);
            // Raising |sin| to 0.35 fattens the sides, and multiplying by sin again keeps the top
            // and bottom pointed.
            float x = RIFT_W * w * sn * (float) Math.pow(Math.abs(sn), 0.35) * jag;
            float y = RIFT_H * h * Mth.cos(a) * (1f + 0.06f * (hash(i, 9) - 0.5f));
            p[i][0] = x;
            p[i][1] = y;
        }
        return p;
    }

    private static void rift(CasinoJackpotClient.Scene s, float t, Vec3 cam, PoseStack pose,
                             MultiBufferSource.BufferSource buffer, Camera camera, boolean low) {
        float[] open = riftOpen(t);
        Vec3 c = s.rift.subtract(cam);
        PoseStack.Pose p = pose.last();

        /* Closed: a short fading flash right after it shuts (720..734). */
        if (open == null) {
            float f = 1f - ramp(t, 720f, 734f);
            // The flash is drawn only after closing, not before 100, since both ends return null.
            if (t >= 720f && f > 0f) {
                sprite(buffer.getBuffer(RenderType.eyes(GLOW)), p, camera, c,
                        26f * f + 4f, add(0.9f, 0.8f, 1f, f));
            }
            return;
        }

        // The outline point count sets the fan, pane and teeth quads, so low mode halves all of
        // them.
        int n = low ? 28 : 56;
        float[][] o = outline(t, open[0], open[1], n);

        Vec3 right = s.right;
        Vec3 up = UP;
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            pts[i] = c.add(right.scale(o[i][0])).add(up.scale(o[i][1]));
        }

        /* The hole itself: a near-black fan behind the panes. */
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(WHITE));
        float[] dark = rgba(0.02f, 0.01f, 0.06f, 0.96f);
        for (int i = 0; i < n; i++) {
            Vec3 a = pts[i], b = pts[(i + 1) % n];
            // Each fan slice is a triangle from the centre; the quad repeats b as its fourth
            // corner.
            quad(vc, p, c, a, b, b, dark, dark, dark, dark, UV);
        }

        /* Camera offset from the rift, used for parallax between the panes. */
        Vec3 off = cam.subtract(s.rift);
        // Horizontal parallax uses the offset along the rift's right axis; vertical uses world Y.
        float px = (float) off.dot(right), py = (float) off.y;

        // Column order is texture, r, g, b, bright, depth, scale, mirror; the loop reads them by
        // index and casts, so a reordered row fails at runtime.
        Object[][] panes = { // texture, r, g, b, bright, depth, scale, mirror
                {STARS,  0.6f, 0.75f, 1.0f, 0.8f, 1.0f, 18.0f, false},
                {GALAXY, 1.0f, 0.45f, 0.9f, 0.7f, 2.0f, 30.0f, false},
                {WORLD,  0.35f, 0.95f, 0.85f, 0.65f, 3.0f, 26.0f, true},
                {GALAXY, 1.0f, 0.8f, 0.4f, 0.5f, 4.5f, 44.0f, true},
                {STARS,  1.0f, 1.0f, 1.0f, 0.5f, 0.4f, 12.0f, false},
        };
        if (low) panes = new Object[][] {
                {STARS,  0.6f, 0.75f, 1.0f, 0.8f, 1.0f, 18.0f, false},
                {GALAXY, 1.0f, 0.45f, 0.9f, 0.75f, 2.5f, 30.0f, false},
        };

        for (int k = 0; k < panes.length; k++) {
            Object[] pane = panes[k];
            float depth = (float) pane[5];
            float scale = (float) pane[6];
            boolean mirror = (boolean) pane[7];
            float[] col = add((float) pane[1], (float) pane[2], (float) pane[3],
                    (float) pane[4] * Math.min(1f, open[0] * 2f));

            /* Parallax by depth, plus a slow drift when not in low mode. */
            float du = -px * depth * 0.006f + (low ? 0 : t * 0.0006f * (k + 1));
            float dv = py * depth * 0.006f + (low ? 0 : t * 0.0003f * (k % 2 == 0 ? 1 : -1));

            vc = buffer.getBuffer(RenderType.eyes((ResourceLocation) pane[0]));
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                /* UV from the outline's own coordinates, so nothing stretches as it opens. */
                float u0 = du, v0 = 0.5f + dv;
                float ua = (mirror ? -o[i][0] : o[i][0]) / scale + du;
                float va = -o[i][1] / scale + 0.5f + dv;
                float ub = (mirror ? -o[j][0] : o[j][0]) / scale + du;
                float vb = -o[j][1] / scale + 0.5f + dv;
                quad(vc, p, c, pts[i], pts[j], pts[j], col, col, col, col,
                        new float[]{u0, v0, ua, va, ub, vb, ub, vb});
            }
        }

        float breathe = 0.5f + 0.15f * Mth.sin(t * 0.12f);
        /* A soft glow over the opening, wider than the rift itself. */
        vc = buffer.getBuffer(RenderType.eyes(GLOW));
        // The glow is 1.3 times the rift's width but only 0.9 times its height.
        float gw = RIFT_W * open[0] * 1.3f, gh = RIFT_H * open[1] * 0.9f;
        float[] gc = add(0.55f, 0.35f, 1f, breathe * Math.min(1f, open[0] * 3f));
        quad(vc, p, c.add(right.scale(-gw)).add(up.scale(-gh)), c.add(right.scale(gw)).add(up.scale(-gh)),
                c.add(right.scale(gw)).add(up.scale(gh)), c.add(right.scale(-gw)).add(up.scale(gh)),
                gc, gc, gc, gc, UV);

        /* Glowing teeth along the edge, two passes, larger during the opening burst. */
        vc = buffer.getBuffer(RenderType.eyes(WHITE));
        // Teeth start 2.5 times longer at 100 and shrink to normal by 140.
        float burst = 1f + 1.5f * (1f - ramp(t, 100f, 140f));
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                // Pass 0 draws short bright teeth (0.5..1.6), pass 1 longer dim ones (2.5..4.5).
                float ti = (pass == 0 ? 0.5f + 1.1f * hash(i, 3) : 2.5f + 2f * hash(i, 5))
                        * (1f + 0.35f * Mth.sin(t * 0.5f + i * 1.7f)) * burst;
                float tj = (pass == 0 ? 0.5f + 1.1f * hash(j, 3) : 2.5f + 2f * hash(j, 5))
                        * (1f + 0.35f * Mth.sin(t * 0.5f + j * 1.7f)) * burst;

                /*
                 * Teeth point outward from the centre. Points on the centre itself
                 * have no direction, so they fall back to {@code right} rather than
                 * normalizing a zero vector.
                 */
                Vec3 ni = pts[i].subtract(c), nj = pts[j].subtract(c);
                ni = ni.lengthSqr() < 1.0E-6 ? right : ni.normalize();
                nj = nj.lengthSqr() < 1.0E-6 ? right : nj.normalize();
                float[] in = pass == 0 ? add(1f, 0.92f, 1f, 1f) : add(0.6f, 0.3f, 1f, 0.55f);
                // Zero brightness at the tips fades each tooth out to nothing additively.
                float[] out = add(0.4f, 0.15f, 0.9f, 0f);
                quad(vc, p, pts[i], pts[j], pts[j].add(nj.scale(tj)), pts[i].add(ni.scale(ti)),
                        in, in, out, out, UV);
            }
        }

        /* Opening flash (100..120). */
        float f = 1f - ramp(t, 100f, 120f);
        if (f > 0f) {
            sprite(buffer.getBuffer(RenderType.eyes(GLOW)), p, camera, c,
                    40f * (1.2f - f), add(0.95f, 0.85f, 1f, f));
        }
    }

    // ---------------------------------------------------------------------
    //  Streaks
    // ---------------------------------------------------------------------

    private static final float[][] STREAK_COLOURS = {
            {1.0f, 1.0f, 1.0f},   // white
            {0.55f, 0.85f, 1.0f}, // ice blue
            {0.75f, 0.5f, 1.0f},  // violet
            {1.0f, 0.85f, 0.5f},  // warm gold
            {1.0f, 0.55f, 0.9f},  // rose
    };

    /**
     * Streaks flying out of the rift (100..330): a fast burst first (100..170),
     * then slower, dimmer ones (160..320).
     */
    private static void streaks(CasinoJackpotClient.Scene s, float t, Vec3 cam, PoseStack pose,
                                MultiBufferSource.BufferSource buffer, boolean low) {
        // Last burst streaks are born by 170 and live at most 36; late ones are born by 320 and
        // live at most 60, so some are still cut at 330.
        if (t < 100 || t > 330) return;

        /* Three quarters of the streaks belong to the burst. */
        int total = low ? 40 : 120;
        // With 120 streaks, 90 form the burst; in low mode 30 of 40.
        int burst = total * 3 / 4;
        Vec3 c = s.rift.subtract(cam);
        Vec3 toward = s.fwd.scale(-1);
        VertexConsumer vc = buffer.getBuffer(RenderType.eyes(FLARE));
        PoseStack.Pose p = pose.last();

        for (int i = 0; i < total; i++) {
            boolean wild = i < burst;
            float born = wild
                    ? 100 + hash(i, 1) * 70
                    : 160 + hash(i, 1) * 160;
            float life = wild ? 22 + 14 * hash(i, 2) : 40 + 20 * hash(i, 2);
            float age = t - born;
            // Each streak is visible only within its own lifetime, derived from its index alone,
            // so no state is kept.
            if (age < 0 || age > life) continue;

            /* A random direction on the sphere, biased towards the viewer's side. */
            double th = hash(i, 3) * Math.PI * 2;
            // A uniform z with a uniform angle gives uniform directions on the sphere before the
            // viewer bias.
            double z = hash(i, 4) * 2 - 1;
            double r = Math.sqrt(1 - z * z);
            Vec3 dir = new Vec3(r * Math.cos(th), z, r * Math.sin(th)).add(toward.scale(0.7)).normalize();

            float speed = wild ? 4f + 3f * hash(i, 5) : 0.8f + 0.7f * hash(i, 5);
            float len = wild ? 18f : 6f;
            Vec3 start = c.add(s.right.scale((hash(i, 6) - 0.5) * RIFT_W))
                    .add(UP.scale((hash(i, 7) - 0.5) * RIFT_H * 0.8));

            Vec3 head = start.add(dir.scale(speed * age));
            // The tail is clamped to the distance travelled so a new streak never extends behind
            // its origin.
            Vec3 tail = head.subtract(dir.scale(Math.min(len, speed * age)));
            float k = (1f - age / life) * (wild ? 1f : 0.6f);

            /* Bright at the head, fading to nothing at the tail. */
            float[] col = STREAK_COLOURS[(int) (hash(i, 8) * STREAK_COLOURS.length) % STREAK_COLOURS.length];
            float w = wild ? 0.5f + 0.4f * hash(i, 9) : 0.3f;
            ribbon(vc, p, tail, head, w * 0.4f, w,
                    add(col[0], col[1], col[2], 0f), add(col[0], col[1], col[2], k));
        }
    }

    // ---------------------------------------------------------------------
    //  The being
    // ---------------------------------------------------------------------

    /**
     * One box in local space. Each face is mapped by spatial position — faces
     * perpendicular to Y onto XZ, the others onto X or Z against -Y — tiled every
     * {@code tile} units and offset by {@code du}, {@code dv}.
     */
    private static void box(VertexConsumer vc, PoseStack.Pose pose,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            float tile, float du, float dv, float[] c) {
        float[][] faces = {
                {0, 1, 0, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0}, // top
                {0, -1, 0, x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1}, // bottom
                {0, 0, -1, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0}, // front
                {0, 0, 1, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1},  // back
                {-1, 0, 0, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1}, // left
                {1, 0, 0, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0},  // right
        };
        for (float[] f : faces) {
            for (int k = 0; k < 4; k++) {
                float x = f[3 + k * 3], y = f[4 + k * 3], z = f[5 + k * 3];
                float u, v;
                // Texture coordinates come from position, so adjoining boxes continue the nebula
                // pattern across seams.
                if (f[1] != 0) {
                    u = x;
                    v = z;
                } else if (f[2] != 0) {
                    u = x;
                    v = -y;
                } else {
                    u = z;
                    v = -y;
                }
                vc.addVertex(pose.pose(), x, y, z)
                        .setColor(c[0], c[1], c[2], c[3])
                        .setUv(u / tile + du, v / tile + dv)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(FB)
                        .setNormal(pose, f[0], f[1], f[2]);
            }
        }
    }

    /** minX, minY, minZ, maxX, maxY, maxZ, brightness. */
    private static final float[][] TORSO = {
            {-5.0f, -3.0f, -2.6f, 5.0f, 0.0f, 2.6f, 1.00f},   // hips
            {-4.5f,  0.0f, -2.8f, 4.5f, 7.0f, 2.8f, 1.00f},   // waist
            {-7.0f,  7.0f, -3.8f, 7.0f, 16.0f, 3.8f, 1.00f},  // chest
            {-9.2f, 13.0f, -2.7f, 9.2f, 16.6f, 2.7f, 1.00f},  // shoulders
            {-1.8f, 16.0f, -1.8f, 1.8f, 17.8f, 1.8f, 1.00f},  // neck
            {-3.4f, 17.6f, -3.4f, 3.4f, 24.4f, 3.4f, 1.00f},  // head
    };
    private static final float[][] UPPER_ARM = {{-2.0f, -10.4f, -2.0f, 2.0f, 1.0f, 2.0f, 1.00f}};
    private static final float[][] FOREARM = {{-1.7f, -9.4f, -1.7f, 1.7f, 0.3f, 1.7f, 1.00f}};
    private static final float[][] HAND_BOX = {{-0.8f, -6.2f, -1.9f, 0.8f, 0.2f, 1.9f, 1.00f}};
    private static final float[][] THIGH_BOX = {{-2.3f, -11.0f, -2.3f, 2.3f, 0.5f, 2.3f, 1.00f}};
    /** The shin tapers and dims towards a point. */
    private static final float[][] SHIN_BOX = {
            {-1.9f, -4.0f, -1.9f, 1.9f, 0.3f, 1.9f, 0.95f},
            {-1.4f, -8.0f, -1.4f, 1.4f, -4.0f, 1.4f, 0.75f},
            {-0.8f, -11.5f, -0.8f, 0.8f, -8.0f, 0.8f, 0.45f},
    };

    /** Star positions on the torso, in root space. */
    private static final float[][] TORSO_STARS = {
            {-6.2f, 14.8f, 3.9f},  // left shoulder
            {6.2f, 14.8f, 3.9f},   // right shoulder
            {0.0f, 12.2f, 3.9f},   // collar
            {-2.6f, 9.0f, 3.9f},
            {2.6f, 9.0f, 3.9f},
            {0.0f, 4.5f, 2.9f},
            {-3.6f, -1.5f, 2.7f},
            {3.6f, -1.5f, 2.7f},
    };
    /** Constellation lines between {@link #TORSO_STARS}. */
    private static final int[][] TORSO_LINES = {
            {0, 2}, {1, 2},       // collar
            {2, 3}, {2, 4},       // down the chest
            {3, 5}, {4, 5},
            {5, 6}, {5, 7},       // down to the hips
    };

    /** Draws boxes under a joint, grown by {@code grow}; brightness goes into RGB when additive, else alpha. */
    private static void drawBoxes(VertexConsumer vc, PoseStack pose, Matrix4f m, float[][] boxes,
                                  float grow, float tile, float du, float dv, float[] c, boolean additive) {
        pose.pushPose();
        pose.mulPose(m);
        for (float[] b : boxes) {
            // Additive layers dim through RGB, since their alpha is ignored; translucent layers
            // dim through alpha.
            float[] col = additive
                    ? new float[]{c[0] * b[6], c[1] * b[6], c[2] * b[6], c[3]}
                    : new float[]{c[0], c[1], c[2], c[3] * b[6]};
            // Grow enlarges every box on all sides, so the shell layer sits just outside the body
            // surface.
            box(vc, pose.last(), b[0] - grow, b[1] - grow, b[2] - grow,
                    b[3] + grow, b[4] + grow, b[5] + grow, tile, du, dv, col);
        }
        pose.popPose();
    }

    private static void bodyBoxes(VertexConsumer vc, PoseStack pose, Matrix4f[] m, float grow,
                                  float tile, float du, float dv, float[] c, boolean additive) {
        drawBoxes(vc, pose, m[ROOT], TORSO, grow, tile, du, dv, c, additive);
        for (int side = 0; side < 2; side++) {
            drawBoxes(vc, pose, part(m, side, UPPER), UPPER_ARM, grow, tile, du, dv, c, additive);
            drawBoxes(vc, pose, part(m, side, FORE), FOREARM, grow, tile, du, dv, c, additive);
            drawBoxes(vc, pose, part(m, side, HAND), HAND_BOX, grow, tile, du, dv, c, additive);
            drawBoxes(vc, pose, part(m, side, THIGH), THIGH_BOX, grow, tile, du, dv, c, additive);
            drawBoxes(vc, pose, part(m, side, SHIN), SHIN_BOX, grow, tile, du, dv, c, additive);
        }
    }

    private static void line(VertexConsumer vc, PoseStack.Pose pose,
                             Vector3f a, Vector3f b, float w, float[] c) {
        Vector3f d = new Vector3f(b).sub(a);
        if (d.lengthSquared() < 1.0E-6f) return;
        d.normalize();
        // Falls back to the X axis when the line is near Z so the cross product never collapses.
        Vector3f n1 = new Vector3f(d).cross(Math.abs(d.z) < 0.9f ? new Vector3f(0, 0, 1) : new Vector3f(1, 0, 0)).normalize(w);
        // Two perpendicular strips form a cross, so the line stays visible from any angle.
        Vector3f n2 = new Vector3f(d).cross(n1).normalize(w);
        for (Vector3f n : new Vector3f[]{n1, n2}) {
            Vector3f[] q = {new Vector3f(a).sub(n), new Vector3f(b).sub(n),
                    new Vector3f(b).add(n), new Vector3f(a).add(n)};
            float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
            for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                FxDraw.vertex(vc, pose, q[k].x, q[k].y, q[k].z, uv[k][0], uv[k][1],
                        c[0], c[1], c[2], c[3], FB);
            }
        }
    }

    private static void star(VertexConsumer vc, PoseStack.Pose pose, Vector3f p, float h, float[] c) {
        /* Three planes: it reads from every side instead of turning to a sliver. */
        float[][][] planes = {
                {{-h, -h, 0}, {h, -h, 0}, {h, h, 0}, {-h, h, 0}},
                {{0, -h, -h}, {0, -h, h}, {0, h, h}, {0, h, -h}},
                {{-h, 0, -h}, {h, 0, -h}, {h, 0, h}, {-h, 0, h}},
        };
        float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
        for (float[][] q : planes) {
            for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                FxDraw.vertex(vc, pose, p.x + q[k][0], p.y + q[k][1], p.z + q[k][2], uv[k][0], uv[k][1],
                        c[0], c[1], c[2], c[3], FB);
            }
        }
    }

    private static void being(CasinoJackpotClient.Scene s, Body b, float t, Vec3 cam, PoseStack pose,
                              MultiBufferSource.BufferSource buffer, Camera camera, boolean low) {
        // Rigged against the camera, so the joint matrices plug straight into the camera-relative
        // pose stack.
        Matrix4f[] m = rig(b, s, t, cam);
        float a = b.alpha;

        /* The body: scrolling nebula texture, faded by the body's alpha. */
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucentCull(NEBULA));
        // Cull is used so the translucent boxes don't show their inner faces through the front.
        bodyBoxes(vc, pose, m, 0.0f, 8f, t * 0.0015f, t * 0.0025f, rgba(1, 1, 1, a), false);

        if (!low) {
            vc = buffer.getBuffer(RenderType.eyes(STARS));
            /* A starfield shell just outside the body. */
            bodyBoxes(vc, pose, m, 0.04f, 6f, -t * 0.002f, t * 0.001f, add(0.9f, 0.95f, 1f, 0.8f * a), true);
        }

        float twinkle = 0.75f + 0.25f * Mth.sin(t * 0.2f);
        float[] lineCol = add(0.6f, 0.85f, 1f, 0.9f * a);

        /* The constellation lines, slightly proud of the faces. */
        vc = buffer.getBuffer(RenderType.eyes(WHITE));
        pose.pushPose();
        pose.mulPose(m[ROOT]);
        for (int[] l : TORSO_LINES) {
            float[] p0 = TORSO_STARS[l[0]], p1 = TORSO_STARS[l[1]];
            // The 0.05 Z offset keeps the lines in front of the chest face at 3.8 and avoids
            // z-fighting.
            line(vc, pose.last(), new Vector3f(p0[0], p0[1], p0[2] + 0.05f),
                    new Vector3f(p1[0], p1[1], p1[2] + 0.05f), 0.14f, lineCol);
        }
        /* The face: a bright, slowly pulsing quad on the front of the head. */
        float face = (0.8f + 0.2f * Mth.sin(t * 0.07f)) * a;
        float[] faceCol = add(1f, 0.95f, 0.8f, face);
        PoseStack.Pose rp = pose.last();
        quad(vc, rp, new Vec3(-2.7, 18.4, 3.45), new Vec3(2.7, 18.4, 3.45),
                new Vec3(2.7, 23.6, 3.45), new Vec3(-2.7, 23.6, 3.45), faceCol, faceCol, faceCol, faceCol, UV);
        /* The halo: two rotating rings behind the head. */
        pose.pushPose();
        pose.translate(0, 21.0f, -4.8f);
        pose.mulPose(Axis.ZP.rotation(t * 0.01f));
        FxDraw.ring(vc, pose.last(), 6.3f, 7.0f, 64, 1.0f, 0.0f,
                add(1f, 0.9f, 0.6f, 0.9f * a), add(1f, 0.8f, 0.4f, 0.2f * a), FB);
        FxDraw.ring(vc, pose.last(), 7.7f, 7.95f, 64, 1.0f, 0.0f,
                add(0.7f, 0.8f, 1f, 0.7f * a), add(0.7f, 0.8f, 1f, 0.7f * a), FB);
        pose.popPose();
        // Pops both the halo and the root pushes; the limbs below use their own joint matrices.
        pose.popPose();

        /* Lines down the limbs. */
        for (int side = 0; side < 2; side++) {
            lineIn(vc, pose, part(m, side, UPPER), 0, 0, 2.05f, 0, -10.0f, 2.05f, lineCol);
            lineIn(vc, pose, part(m, side, FORE), 0, 0, 1.75f, 0, -9.0f, 1.75f, lineCol);
            lineIn(vc, pose, part(m, side, THIGH), 0, 0, 2.35f, 0, -11.0f, 2.35f, lineCol);
            lineIn(vc, pose, part(m, side, SHIN), 0, 0, 1.95f, 0, -11.0f, 0.85f,
                    add(0.6f, 0.85f, 1f, 0.5f * a));
        }

        vc = buffer.getBuffer(RenderType.eyes(STAR));
        float[] starCol = add(1, 1, 1, twinkle * a);
        pose.pushPose();
        pose.mulPose(m[ROOT]);
        for (float[] st : TORSO_STARS) {
            star(vc, pose.last(), new Vector3f(st[0], st[1], st[2] + 0.1f), 0.9f, starCol);
        }
        /* A small ring of stars orbiting on the halo. */
        for (int i = 0; i < 8; i++) {
            float ang = t * 0.01f + i * Mth.TWO_PI / 8f;
            star(vc, pose.last(), new Vector3f(7.35f * Mth.cos(ang), 21.0f + 7.35f * Mth.sin(ang), -4.8f), 0.7f,
                    add(1f, 0.9f, 0.6f, a));
        }
        pose.popPose();
        /* Stars at the elbows, hands and knees. */
        for (int side = 0; side < 2; side++) {
            starIn(vc, pose, part(m, side, UPPER), 0, -10.0f, 2.1f, starCol);
            starIn(vc, pose, part(m, side, FORE), 0, -9.0f, 1.8f, starCol);
            starIn(vc, pose, part(m, side, HAND), 0, -3.0f, 0, starCol);
            starIn(vc, pose, part(m, side, THIGH), 0, -11.0f, 2.4f, starCol);
        }

        vc = buffer.getBuffer(RenderType.eyes(GLOW));
        PoseStack.Pose p = pose.last();

        /* A warm glow over the face. */
        Vec3 faceAt = point(m[ROOT], 0, 21.0f, 4.0f, Vec3.ZERO);
        sprite(vc, p, camera, faceAt, 6.0f * b.scale, add(1f, 0.9f, 0.7f, 0.6f * face));

        /* Dust trailing backwards and down from the feet. */
        Vec3 back = s.fwd.add(0, -0.45, 0).normalize();
        int n = low ? 8 : 26;
        for (int side = 0; side < 2; side++) {
            Vec3 tip = point(part(m, side, SHIN), 0, -11.0f, 0, Vec3.ZERO);
            dust(vc, p, camera, tip, back, b, t, n, side * 100, a);
        }
        /* And a fainter trail off the waist. */
        Vec3 waist = point(m[ROOT], 0, 2.0f, -2.0f, Vec3.ZERO);
        dust(vc, p, camera, waist, back, b, t, n / 2, 300, a * 0.6f);
    }

    private static void dust(VertexConsumer vc, PoseStack.Pose p, Camera camera, Vec3 from,
                             Vec3 back, Body b, float t, int n, int salt, float a) {
        float[][] tints = {{0.55f, 0.4f, 1f}, {0.4f, 0.65f, 1f}, {0.9f, 0.85f, 1f}, {0.9f, 0.45f, 0.9f}};
        for (int i = 0; i < n; i++) {
            // Each particle loops from 0 to 1 with its own offset; t contributes 0.012 per tick,
            // so a full cycle takes about 83 ticks.
            float ph = (t * 0.012f + i / (float) n + hash(i, salt)) % 1f;
            Vec3 j = new Vec3(hash(i, salt + 1) - 0.5, hash(i, salt + 2) - 0.5, hash(i, salt + 3) - 0.5)
                    .scale((2.0 + ph * 8.0) * b.scale);
            Vec3 at = from.add(back.scale(ph * 24.0 * b.scale)).add(j);
            float[] c = tints[i % tints.length];
            /* Brightest at its birth and gone by the end of its travel. */
            sprite(vc, p, camera, at, (0.8f + ph * 3f) * b.scale, add(c[0], c[1], c[2], (1 - ph) * 0.45f * a));
        }
    }

    /** A line between two points in a joint's local space. */
    private static void lineIn(VertexConsumer vc, PoseStack pose, Matrix4f m,
                               float x0, float y0, float z0, float x1, float y1, float z1, float[] c) {
        pose.pushPose();
        pose.mulPose(m);
        line(vc, pose.last(), new Vector3f(x0, y0, z0), new Vector3f(x1, y1, z1), 0.14f, c);
        pose.popPose();
    }

    /** A star at x, y, z in a joint's local space. */
    private static void starIn(VertexConsumer vc, PoseStack pose, Matrix4f m,
                               float x, float y, float z, float[] c) {
        pose.pushPose();
        pose.mulPose(m);
        star(vc, pose.last(), new Vector3f(x, y, z), 0.8f, c);
        pose.popPose();
    }

    // ---------------------------------------------------------------------
    //  Blessing beams
    // ---------------------------------------------------------------------

    /**
     * The blessing from the hands (410..630): a flash and shockwave ring when the
     * hands meet, then a spray of streaks and a glow above the hands.
     */
    private static void beams(CasinoJackpotClient.Scene s, float t, Vec3 cam, PoseStack pose,
                              MultiBufferSource.BufferSource buffer, Camera camera, boolean low) {
        if (t < 410 || t > 630) return;

        Vec3 h = handsAt(s, t).subtract(cam);
        PoseStack.Pose p = pose.last();

        /* The flash as the hands meet (410..432). */
        float sm = ramp(t, 410, 432);
        if (sm < 1f) {
            sprite(buffer.getBuffer(RenderType.eyes(GLOW)), p, camera, h,
                    3f + 14f * sm, add(1f, 0.95f, 0.85f, 1f - sm));

            /* An expanding shockwave ring, turned with the scene's yaw. */
            VertexConsumer vc = buffer.getBuffer(RenderType.eyes(WHITE));
            pose.pushPose();
            pose.translate(h.x, h.y, h.z);
            // The same yaw turn as the body root, so the ring lies in the being's own frame.
            pose.mulPose(Axis.YP.rotation(Mth.PI - s.yaw * (float) (Math.PI / 180.0)));
            float r = 1f + 34f * sm;
            FxDraw.ring(vc, pose.last(), r * 0.9f, r, 48, 1f, 0f,
                    add(0.8f, 0.85f, 1f, 0.9f * (1f - sm)), add(0.5f, 0.4f, 1f, 0f), FB);
            pose.popPose();
        }

        /* The spray, from 420 on, fading out over 600..630. */
        if (t < 420) return;
        float fade = 1f - ramp(t, 600, 630);
        int n = low ? 8 : 24;
        VertexConsumer vc = buffer.getBuffer(RenderType.eyes(FLARE));
        Vec3 toward = s.fwd.scale(-1);
        for (int i = 0; i < n; i++) {
            /* Each streak starts with its own delay. */
            float delay = hash(i, 21) * 50;
            // A delay of up to 50 ticks also lengthens the ramp to 110 - delay/2 ticks, so later
            // streaks grow faster.
            float u = smooth(ramp(t, 420 + delay, 530 + delay * 0.5f));
            if (u <= 0) continue;

            /* An upward direction, biased towards the viewer's side. */
            double th = hash(i, 22) * Math.PI * 2;
            // z of at least 0.2 keeps every spray streak pointing upward.
            double z = 0.2 + 0.8 * hash(i, 23);
            double r = Math.sqrt(1 - z * z);
            Vec3 dir = new Vec3(r * Math.cos(th), z, r * Math.sin(th)).add(toward.scale(0.4)).normalize();
            float len = (10f + 18f * hash(i, 24)) * u;
            float k = (0.5f + 0.5f * Mth.sin(t * 0.15f + i)) * fade;
            float[] col = STREAK_COLOURS[i % STREAK_COLOURS.length];
            ribbon(vc, p, h, h.add(dir.scale(len)), 0.15f, 0.9f,
                    add(col[0], col[1], col[2], k), add(col[0], col[1], col[2], 0f));
        }

        /* A glow just above the hands. */
        float g = smooth(ramp(t, 420, 530)) * fade;
        sprite(buffer.getBuffer(RenderType.eyes(GLOW)), p, camera, h.add(0, 1.5, 0),
                5f + Mth.sin(t * 0.2f), add(1f, 0.8f, 0.45f, 0.7f * g));
    }

    // ---------------------------------------------------------------------
    //  Gauntlet
    // ---------------------------------------------------------------------

    /**
     * The gauntlet item: grows above the being's hands (450..510), then shrinks
     * while flying to its rest position (530..600), with a gold glow behind it.
     */
    private static void gauntlet(CasinoJackpotClient.Scene s, float t, float partial, Vec3 cam,
                                 PoseStack pose, MultiBufferSource.BufferSource buffer,
                                 Camera camera, boolean low) {
        Vec3 at = gauntletAt(s, t, partial);
        if (at == null) return;

        // Created lazily on the first frame and kept; reset() clears it.
        if (stack == null) stack = new ItemStack(ModItems.CREATIVE_GAUNTLET.get());

        float grow = smooth(ramp(t, 450f, 510f));
        // Grows to 2.4 by 510, holds, then shrinks to 1.3 during the flight so it arrives at its
        // resting size.
        float size = t < 530f ? 2.4f * grow
                : Mth.lerp(smooth(ramp(t, 530f, 600f)), 2.4f, 1.3f);

        /* A pulsing gold glow behind the item. */
        Vec3 rel = at.subtract(cam);
        float k = 0.55f + 0.15f * Mth.sin(t * 0.3f);
        sprite(buffer.getBuffer(RenderType.eyes(GLOW)), pose.last(), camera, rel,
                1.1f * size, add(k, k * 0.78f, k * 0.25f, 1f));

        pose.pushPose();
        pose.translate(rel.x, rel.y, rel.z);
        if (low) {
            /* No spinning: faces the camera. */
            pose.mulPose(camera.rotation());
            // camera.rotation() alone would show the item's back; the extra half-turn puts the
            // front toward the viewer.
            pose.mulPose(Axis.YP.rotationDegrees(180f));
        } else {
            pose.mulPose(Axis.YP.rotationDegrees(t * 3f));
            pose.mulPose(Axis.ZP.rotationDegrees(8f * Mth.sin(t * 0.12f)));
        }
        pose.scale(size, size, size);

        Minecraft mc = Minecraft.getInstance();
        mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                FB, OverlayTexture.NO_OVERLAY, pose, buffer, mc.level, 0);

        pose.popPose();
    }
}
