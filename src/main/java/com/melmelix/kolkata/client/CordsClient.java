package com.melmelix.kolkata.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.ShaderCompat;
import com.melmelix.gamma.BruteSockets;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.plan.HuntPlan;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * draws the cords fired at the beast: each one shoots out from its trap anchor with a sag,
 * then wraps a loop around the body, strains while he is stuck, and falls slack once broken.
 * drawn once after entities, never under the shadow pass.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CordsClient {
    /**
     * Static holder only; all state lives in static fields set through set().
     */
    private CordsClient() {}

    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");
    private static final float R = 0.06f;          // cable radius (thin rope, not a beam)

    // cord colour, and the colour of the occasional tracer twist
    private static final int[] RUBBER = { 34, 34, 38 };
    private static final int[] TRACER = { 150, 120, 30 };

    // timing, in ticks: the cord shoots out, then wraps the beast; after breaking it falls
    // slack over SNAP ticks and then stops being drawn.
    private static final float SHOOT = 3f;
    private static final float WRAP  = 6f;
    private static final float SNAP  = 8f;

    private static int beast = -1;                // -1 none
    private static int stuck = -1;                // tick the line goes taut and strains
    private static int broke = -1;                // tick they start snapping home
    /**
     * Per-trap fire ticks, indexed like HuntPlan.TRAP_X; a negative entry means that trap has not
     * fired.
     */
    private static int[] fired = new int[0];

    /**
     * Copies the fired array so later changes by the caller cannot alter what is drawn; a null
     * array becomes empty, so nothing is drawn.
     */
    public static void set(int beastId, int[] firedAt, int stuckAt, int brokeAt) {
        beast = beastId;
        fired = firedAt == null ? new int[0] : firedAt.clone();
        stuck = stuckAt;
        broke = brokeAt;
    }

    // never carry these across worlds — a stale beast id would pull cords to whatever entity
    // happens to own that id otherwise
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        set(-1, null, -1, -1);
    }

    /**
     * True only with a beast id set and at least one trap fired; lets the render hook bail out
     * before touching the level.
     */
    private static boolean any() {
        if (beast < 0) return false;
        for (int f : fired) if (f >= 0) return true;
        return false;
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Only the after-entities stage draws, so cords are emitted once per frame; the shadow
        // pass is skipped so cords cast no shadow geometry there.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || !any()
                || ShaderCompat.shadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !Kolkata.isLevel(mc.level)) return;
        // The beast may be unloaded or not yet synced on this client; draw nothing rather than aim
        // at a stale position.
        Entity e = mc.level.getEntity(beast);
        if (e == null) return;

        // Fractional tick so fire, stuck and broke ticks, all whole game ticks, can be compared
        // against a smooth time.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float now = mc.level.getGameTime() + partial;
        // after the last snap these have all fallen home — stop drawing them
        if (broke >= 0 && now - broke > SNAP) return;
        Vec3 cam = event.getCamera().getPosition();

        // FxPass.end sits in finally so the pass is closed even if drawing throws.
        var pose = FxPass.begin(event);
        var buffers = FxPass.buffers();
        try {
            // white sprite + vertex colour -> a flat-shaded cylinder in the cord's own colour
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
            draw(mc, vc, pose.last(), e, partial, now, cam);
        } finally {
            FxPass.end();
        }
    }

    /** a point in the beast's body space (rotated by body yaw) -> interpolated world position. */
    private static Vec3 onHim(Entity e, float partial, float bodyYaw, float x, float y, float z) {
        // Body-space offset is rotated by yaw at scale 1, then added to the interpolated entity
        // position so cords follow him between ticks.
        float[] w = BruteSockets.toWorld(new float[] { x, y, z }, bodyYaw, 1f);
        return new Vec3(Mth.lerp(partial, e.xo, e.getX()) + w[0],
                Mth.lerp(partial, e.yo, e.getY()) + w[1],
                Mth.lerp(partial, e.zo, e.getZ()) + w[2]);
    }

    private static void draw(Minecraft mc, VertexConsumer vc, PoseStack.Pose pose, Entity e,
                             float partial, float now, Vec3 cam) {
        // Living entities use interpolated body yaw, so the attach points turn with the body, not
        // the head; others fall back to entity yaw.
        float bodyYaw = e instanceof LivingEntity le
                ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot) : e.getYRot();
        boolean straining = stuck >= 0 && now >= stuck;
        // Snap runs 0 to 1 over SNAP ticks after breaking; for example 4 ticks past broke gives
        // 0.5.
        float snap = broke >= 0 ? Mth.clamp((now - broke) / SNAP, 0, 1) : 0;
        // Bounded by both arrays, so a fired list longer than the trap table is ignored, not
        // indexed out of range.
        for (int i = 0; i < fired.length && i < HuntPlan.TRAP_X.length; i++) {
            // Future fire ticks are skipped, so a cord scheduled ahead appears only when its tick
            // arrives.
            if (fired[i] < 0 || now < fired[i]) continue;
            float age = now - fired[i];
            float shoot = ease(Mth.clamp(age / SHOOT, 0f, 1f));    // cord shoots out to the beast
            // Wrapping begins only once the shot finishes: at age 6 with SHOOT 3 and WRAP 6, wrap
            // is 0.5.
            float wrap  = Mth.clamp((age - SHOOT) / WRAP, 0f, 1f); // then winds around him
            // Trap X is an offset from a fixed world origin of 6144; the +0.5 centres the anchor
            // in its block.
            double x = 6144 + HuntPlan.TRAP_X[i] + 0.5;
            for (int k = 0; k < HuntPlan.TRAP_HEIGHTS.length; k++) {
                int h = HuntPlan.TRAP_HEIGHTS[k];
                // attach height on the body per trap height, spread slightly by trap index
                float ty = h == 1 ? 0.95f + 0.20f * i
                         : h == 3 ? 2.25f - 0.15f * i
                         : 3.15f + 0.08f * i;
                // half-width and half-depth of the body at that height
                float rx = h == 1 ? 0.75f : h == 3 ? 1.20f : 1.05f;
                float rz = h == 1 ? 0.55f : 0.8f;
                // Per-trap and per-height phase offsets keep the strained cords from trembling in
                // unison.
                float jitter = straining ? 0.035f * Mth.sin(now * 2.9f + i * 1.7f + k) : 0f;
                // one cord from each side wall
                for (int side = -1; side <= 1; side += 2) {
                    // Anchors sit just inside two fixed wall planes on either side of the beast.
                    double wz = side < 0 ? 27.02 : 31.98;
                    Vec3 anchor = new Vec3(x, 9 + h + 0.5, wz);
                    // Each side aims at the body edge facing it, so the cords do not cross through
                    // him.
                    float sx = side < 0 ? rx : -rx;
                    Vec3 target = onHim(e, partial, bodyYaw, sx + jitter, ty + jitter, 0.05f);
                    if (snap > 0) {
                        // broken: the line goes limp, shrinking back toward the anchor and sagging below.
                        Vec3 tip = anchor.lerp(target, (1 - snap) * 0.6f).add(0, -0.6 * snap, 0);
                        cable(mc, vc, pose, cam, anchor, tip, 0.25f, 6, i * 7 + k);
                    } else {
                        Vec3 tip = anchor.lerp(target, shoot);
                        cable(mc, vc, pose, cam, anchor, tip,
                                shoot >= 1 ? (straining ? 0.01f : 0.05f) : 0.0f,
                                10, i * 7 + k);
                        // wrap a loop around the body, once per pair
                        if (wrap > 0 && side < 0) {
                            loop(mc, vc, pose, cam, e, partial, bodyYaw, ty + 0.06f * i, rx, rz, wrap, jitter, i * 7 + k);
                        }
                    }
                }
            }
        }
    }

    /** a ring around the body, growing with wrap until it closes. */
    private static void loop(Minecraft mc, VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Entity e,
                             float partial, float bodyYaw, float y, float rx, float rz, float wrap,
                             float jitter, int seed) {
        int n = 16;
        // At least one segment is drawn as soon as wrap is above 0; at wrap 1 all 16 segments
        // close the ring.
        int upto = Math.max(1, Math.round(n * wrap));   // wrap grows until the loop is closed
        Vec3 prev = null;
        for (int j = 0; j <= upto; j++) {
            double a = (double) j / n * Math.PI * 2;
            float px = (float) Math.cos(a) * (rx + 0.04f);  // clear of the surface for z-fight
            float pz = (float) Math.sin(a) * (rz + 0.04f);
            // Each step rises 0.12/n, so the ring spirals slightly upward instead of closing flat.
            Vec3 p = onHim(e, partial, bodyYaw, px + jitter, y + 0.12f * j / n, pz);
            // The first point only seeds prev; a tracer segment falls on every ninth
            // seed-plus-step.
            if (prev != null) segment(mc, vc, pose, cam, prev, p, (seed + j) % 9 == 0);
            prev = p;
        }
    }

    /** one cord as a swept cylinder, sagging toward the floor; a rare twist runs a tracer. */
    private static void cable(Minecraft mc, VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                              Vec3 a, Vec3 b, float sag, int n, int seed) {
        double len = a.distanceTo(b);
        // Cords shorter than 0.05 blocks are skipped, so a fresh shot with its tip still at the
        // anchor draws nothing.
        if (len < 0.05) return;
        Vec3 prev = a;
        for (int j = 1; j <= n; j++) {
            double t = (double) j / n;
            // The sag peaks at the midpoint at sag times length; a 10-block cord with sag 0.05
            // dips 0.5 blocks.
            Vec3 p = a.lerp(b, t).add(0, -4.0 * t * (1 - t) * sag * len, 0);  // parabolic sag ∝ length
            segment(mc, vc, pose, cam, prev, p, (seed + j) % 7 == 0);
            prev = p;
        }
    }

    /** a rubber stick between two points, drawn camera-relative — square 4-gon, flat facets. */
    private static void segment(Minecraft mc, VertexConsumer vc, PoseStack.Pose pose, Vec3 cam,
                                Vec3 a, Vec3 b, boolean tracer) {
        Vec3 d = b.subtract(a);
        double len = d.length();
        if (len < 1e-4) return;
        Vec3 dir = d.scale(1 / len);
        // Switches the helper axis when the cord is near vertical, so the cross product does not
        // collapse to zero.
        Vec3 up = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 u = dir.cross(up).normalize().scale(R);
        Vec3 v = dir.cross(u).normalize().scale(R);

        // Light is sampled at the segment midpoint, so long cords shade by where they pass.
        int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(a.add(b).scale(0.5)));
        int[] c = tracer ? TRACER : RUBBER;
        // Positions are made camera-relative, matching the camera-relative pose of this render
        // stage.
        Vec3 a0 = a.subtract(cam), b0 = b.subtract(cam);

        // square cross-section: four outward corners, four side facets, each with its own normal.
        Vec3[] ring = { u.add(v), u.subtract(v), u.scale(-1).subtract(v), v.subtract(u) };
        for (int s = 0; s < 4; s++) {
            Vec3 o0 = ring[s], o1 = ring[(s + 1) % 4];
            // Facet normal bisects its two corners, giving flat shading per side.
            Vec3 nrm = o0.add(o1).normalize();
            float shade = (float) (0.75 + 0.25 * nrm.y);    // upward facets brighter
            quad(vc, pose, a0.add(o0), b0.add(o0), b0.add(o1), a0.add(o1), nrm, c, shade, light);
        }
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose,
                             Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, Vec3 n, int[] c, float shade, int light) {
        // Shade scales the base colour; for example rubber 34 at shade 0.5 becomes 17.
        int r = Math.round(c[0] * shade), g = Math.round(c[1] * shade), bl = Math.round(c[2] * shade);
        vert(vc, pose, p0, 0, 0, n, r, g, bl, light);
        vert(vc, pose, p1, 1, 0, n, r, g, bl, light);
        vert(vc, pose, p2, 1, 1, n, r, g, bl, light);
        vert(vc, pose, p3, 0, 1, n, r, g, bl, light);
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose pose, Vec3 p,
                             float u, float v, Vec3 n, int r, int g, int b, int light) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(r, g, b, 255).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }

    /** ease-out for the cord's shot. */
    private static float ease(float k) { return 1 - (1 - k) * (1 - k); }
}
