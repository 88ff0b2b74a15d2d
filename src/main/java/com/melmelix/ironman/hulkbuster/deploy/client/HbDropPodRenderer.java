package com.melmelix.ironman.hulkbuster.deploy.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;
import com.melmelix.ironman.hulkbuster.client.HbPodDraw;
import com.melmelix.ironman.hulkbuster.client.HulkbusterAnimator;
import com.melmelix.ironman.hulkbuster.deploy.HbDropPodEntity;
import com.melmelix.ironman.hulkbuster.deploy.HbRegion;
import com.melmelix.ironman.hulkbuster.deploy.HbRegionPodEntity;
import com.melmelix.ironman.suit.client.ReactorColours;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Hulkbuster drop pod: an octagonal base and centre deck, eight hinged petals, the region cradles and
 * capsules, and the suit assembling inside it.
 */
public class HbDropPodRenderer extends EntityRenderer<HbDropPodEntity> {
    public static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/hulkbuster/drop_pod.png");
    public static final ResourceLocation GLOW = MelmeLixMod.id("textures/entity/hulkbuster/drop_pod_glow.png");
    /** The soft glow drawn as the reactor halo. */
    private static final ResourceLocation HALO = MelmeLixMod.id("textures/misc/soft_glow.png");

    private static final float T = 256f;

    /* UV zones {u, v, width, height} in the 256x256 pod texture. */

    /** Petal, outer face. */
    static final int[] P_OUT = {0, 0, 48, 80};
    /** Petal tip, outer face. */
    static final int[] P_TIP = {48, 0, 48, 48};
    static final int[] TIP_IN = {48, 48, 48, 32};
    /** Petal, inner face. */
    static final int[] P_IN = {96, 0, 48, 80};
    static final int[] EDGE = {144, 0, 16, 80};

    static final int[] DECK_TOP = {160, 0, 32, 32};
    static final int[] DECK_SIDE = {192, 0, 64, 16};
    static final int[] CRADLE = {160, 32, 32, 48};

    static final int[] BASE_TOP = {0, 96, 112, 112};
    static final int[] BASE_SIDE = {112, 96, 128, 12};

    static final int[] FOOT = {112, 112, 32, 32};
    static final int[] NOZZLE = {144, 112, 32, 32};

    /* Model dimensions, blocks. */
    private static final float BASE_R = 3.1f;
    private static final float DECK_R = 0.62f;
    private static final float THICK = 0.18f;
    private static final float APEX_R = 0.60f;
    /** Width of one octagon face at apothem 2.80. */
    private static final float PETAL_W = 2.80f * 2f * (float) Math.tan(Math.PI / 8);
    /** Width of one octagon face at the apex radius. */
    private static final float APEX_W = APEX_R * 2f * (float) Math.tan(Math.PI / 8);

    /** How far the nose petal opens. */
    private static final float RAMP_DEG = 93f;
    /** How far the other petals open. */
    private static final float PETAL_DEG = 80f;
    /** How far the nose tip unfolds about its own hinge once the nose is fully open. */
    private static final float TIP_UNFOLD = (float) Math.toDegrees(Math.atan2(2.1999998092651367, 1.549999713897705));

    /** Animators per pod entity id; stale entries are pruned once more than eight are held. */
    private static final Map<Integer, HulkbusterAnimator> ANIMS = new HashMap<>();

    public HbDropPodRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 3.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(HbDropPodEntity pod) {
        return TEX;
    }

    @Override
    protected float getShadowRadius(HbDropPodEntity pod) {
        float t = pod.time(0f);
        // No shadow once dispersing; otherwise it fades as the pod rises.
        float lift = HbDropPodEntity.lift(pod.state(), t);
        // The lift is computed before the state check, but a dispersing pod returns no shadow
        // regardless of it.
        if (pod.state() == HbDropPodEntity.State.DISPERSE) return 0f;
        // The shadow shrinks linearly with lift and is gone at 40 blocks; at lift 10 it is 3.0 *
        // 0.75 = 2.25.
        return this.shadowRadius * Math.max(0f, 1f - lift / 40f);
    }

    @Override
    public void render(HbDropPodEntity pod, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        HbDropPodEntity.State state = pod.state();
        float t = pod.time(partial);
        // The glow layers are skipped in a shader pack's shadow pass.
        boolean lit = !ShaderCompat.shadowPass();
        pose.pushPose();
        pose.translate(0f, HbDropPodEntity.lift(state, t), 0f);
        pose.mulPose(Axis.YP.rotationDegrees(180f - pod.facing()));

        // Dispersal time, or -1 while the pod is not dispersing.
        float disperse = state == HbDropPodEntity.State.DISPERSE ? t : -1f;

        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
        base(pose, solid, null, light, disperse);
        deck(pose, solid, null, light, state, t);
        cradles(pose, solid, light, disperse);
        for (int i = 0; i < 8; i++) petal(pose, solid, null, light, pod, state, t, i);
        if (lit) {
            VertexConsumer glow = buffers.getBuffer(RenderType.eyes(GLOW));
            // The glow pass reruns the same geometry code with solid output sent to DISCARD, so
            // solid quads are not drawn twice and only the glow calls emit vertices.
            base(pose, DISCARD, glow, light, disperse);
            deck(pose, DISCARD, glow, light, state, t);
            for (int i = 0; i < 8; i++) petal(pose, DISCARD, glow, light, pod, state, t, i);
        }

        capsulesAndPieces(pod, pose, buffers, light, state, t, partial);

        // Four retro jets under the base, late in the drop and while departing.
        if (state == HbDropPodEntity.State.DROP && t > 22f || state == HbDropPodEntity.State.DEPART) {
            float throttle = state == HbDropPodEntity.State.DROP
                    ? Math.min(1f, (t - 44f + 22f) / 4f) : 1f;
            for (int i = 0; i < 4; i++) {
                // The jets sit on the four diagonals, 45, 135, 225 and 315 degrees, at radius 1.9,
                // matching the nozzles drawn under the base.
                double a = Math.toRadians(45 + 90 * i);
                HbPodDraw.jet(pose, buffers, new Vector3f((float) Math.sin(a) * 1.9f,
                        -0.22f, (float) -Math.cos(a) * 1.9f),
                        new Vector3f(0, -1, 0), 2.6f * throttle, 0.34f, throttle);
            }
        }
        // While dispersing, each petal fires a jet downward at its hinge as it flies off.
        if (state == HbDropPodEntity.State.DISPERSE) {
            for (int i = 0; i < 8; i++) {
                // A petal jet fires only from three ticks after that petal's lag until its flight
                // completes, so each petal lights up in its own turn.
                if (t > HbDropPodEntity.petalLag(i) + 3f && HbDropPodEntity.petalFly(i, t) < 1f) {
                    Vec3 h = HbDropPodEntity.petalHinge(i, t);
                    HbPodDraw.jet(pose, buffers, new Vector3f((float) h.x, (float) h.y - 0.1f, (float) h.z),
                            new Vector3f(0, -1, 0), 1.6f, 0.2f, 0.85f);
                }
            }
        }
        pose.popPose();
        super.render(pod, yaw, partial, pose, buffers, light);
    }

    /** A sink that drops every vertex, so the glow pass can reuse the solid geometry code. */
    private static final VertexConsumer DISCARD = new VertexConsumer() {
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    };

    private static float[] corner(int k, float r) {
        double a = Math.toRadians(22.5 + 45 * k);
        // Dividing the apothem by cos(22.5 degrees) gives the corner radius; corners sit at 22.5 +
        // 45k degrees so the faces centre on the axes.
        float rr = r / (float) Math.cos(Math.PI / 8); // r is the apothem
        return new float[]{(float) Math.sin(a) * rr, -(float) Math.cos(a) * rr};
    }

    private static void base(PoseStack pose, VertexConsumer vc, VertexConsumer glow, int light, float disperse) {
        // While dispersing, the two base halves slide apart and lift away.
        float slide = disperse >= 0 ? HbDropPodEntity.plateSlide(disperse) : 0f;
        float up = disperse >= 0 ? HbDropPodEntity.plateLift(disperse) : 0f;
        // Once the plates have lifted more than 70 blocks, neither half is drawn.
        if (up > 70) return;
        float y0 = 0f, y1 = 0.35f;
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            pose.translate(side * slide, up, 0f);
            PoseStack.Pose p = pose.last();
            // One half of the octagon outline, from the front centre around to the back centre.
            float r = BASE_R;
            float[][] o = new float[6][];
            o[0] = new float[]{0, -r};
            for (int k = 0; k < 4; k++) {
                // The positive half walks corners 0 to 3 and the negative half walks 7 down to 4,
                // so both outlines run from front centre to back centre.
                float[] c = corner(side > 0 ? k : 7 - k, r);
                o[k + 1] = c;
            }
            o[5] = new float[]{0, r};
            for (int i = 0; i + 1 < o.length; i++) {
                float ax = o[i][0], az = o[i][1], bx = o[i + 1][0], bz = o[i + 1][1];
                Vector3f a0 = new Vector3f(ax, y0, az), b0 = new Vector3f(bx, y0, bz);
                Vector3f a1 = new Vector3f(ax, y1, az), b1 = new Vector3f(bx, y1, bz);
                Vector3f c1 = new Vector3f(0, y1, 0), c0 = new Vector3f(0, y0, 0);
                float w = (float) Math.hypot(bx - ax, bz - az);
                // The halves walk the outline in opposite directions, so vertex order is swapped
                // per side to keep every face wound outward.
                if (side > 0) {
                    HbPodDraw.face(vc, p, b0, a0, a1, b1, w, y1, BASE_SIDE, T, light, 0xFFFFFFFF);
                    planar(vc, p, c1, b1, a1, light, 0xFFFFFFFF, BASE_TOP);
                    // The underside reuses the top UVs, darkened by the grey tint.
                    planar(vc, p, c0, a0, b0, light, 0xFF5A5A5A, BASE_TOP);
                } else {
                    HbPodDraw.face(vc, p, a0, b0, b1, a1, w, y1, BASE_SIDE, T, light, 0xFFFFFFFF);
                    planar(vc, p, c1, a1, b1, light, 0xFFFFFFFF, BASE_TOP);
                    planar(vc, p, c0, b0, a0, light, 0xFF5A5A5A, BASE_TOP);
                }
                if (glow != null) { // the glowing top, full bright
                    if (side > 0) planar(glow, p, c1, b1, a1, 0xF000F0, 0xFFFFFFFF, BASE_TOP);
                    else planar(glow, p, c1, a1, b1, 0xF000F0, 0xFFFFFFFF, BASE_TOP);
                }
            }
            // The cut edge where the two halves meet (x=0 plane).
            HbPodDraw.face(vc, p, new Vector3f(0, y0, r), new Vector3f(0, y0, -r), new Vector3f(0, y1, -r),
                    new Vector3f(0, y1, r), r * 2, y1, BASE_SIDE, T, light, 0xFF9A9A9A);
            // Foot pads on the diagonal rim corners of this half.
            for (int k = 0; k < 4; k++) {
                double a = Math.toRadians(45 + 90 * k);
                float fx = (float) Math.sin(a), fz = (float) -Math.cos(a);
                // Each half draws only the foot pads and nozzles on its own side of x = 0, so the
                // two diagonal corners belong to it.
                if (fx * side < 0) continue;
                pose.pushPose();
                pose.translate(fx * 3.15f, y0, fz * 3.15f);
                pose.mulPose(Axis.YP.rotationDegrees(-(float) Math.toDegrees(a)));
                HbPodDraw.box(vc, pose.last(), -0.28f, -0.02f, -0.50f, 0.28f, 0.30f, 0.50f, FOOT, T, light, 0xFFFFFFFF);
                HbPodDraw.box(vc, pose.last(), -0.12f, 0.28f, -0.10f, 0.12f, 0.62f, 0.12f, FOOT, T, light, 0xFFFFFFFF);
                pose.popPose();
                // The nozzle under the base at this corner.
                HbPodDraw.box(vc, pose.last(), fx * 1.90f - 0.26f, -0.20f, fz * 1.90f - 0.26f,
                        fx * 1.90f + 0.26f, 0f, fz * 1.90f + 0.26f, NOZZLE, T, light, 0xFFFFFFFF);
            }
            pose.popPose();
        }
    }

    /** A triangle sent as a quad (last vertex repeated) with a flat face normal; UVs are projected from x/z
     * around the zone's centre. */
    private static void planar(VertexConsumer vc, PoseStack.Pose p, Vector3f a, Vector3f b, Vector3f c,
                                int light, int colour, int[] zone) {
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a)).normalize();
        // The third vertex is repeated so the triangle fits a quad-based render type.
        Vector3f[] v = {a, b, c, c};
        for (Vector3f q : v) {
            // Each block of offset moves the UV by 16 texels from the zone centre, so one texel
            // maps to one sixteenth of a block.
            float u = (zone[0] + zone[2] * 0.5f + q.x * 16f) / T;
            float w = (zone[1] + zone[3] * 0.5f + q.z * 16f) / T;
            vc.addVertex(p, q.x, q.y, q.z).setColor(colour).setUv(u, w)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(p, n.x, n.y, n.z);
        }
    }

    private static void deck(PoseStack pose, VertexConsumer vc, VertexConsumer glow, int light,
                             HbDropPodEntity.State state, float t) {
        // The centre deck sinks toward the base while the pod disperses.
        float top = 1.5f;
        if (state == HbDropPodEntity.State.DISPERSE) {
            // The deck sinks from 1.5 to 0.37 over the first eight ticks of dispersal.
            top = Mth.lerp(HbRegionPodEntity.smooth(t / 8f), 1.5f, 0.37f);
        }
        float y0 = 0.35f;
        PoseStack.Pose p = pose.last();
        Vector3f c = new Vector3f(0, top, 0);
        for (int k = 0; k < 8; k++) {
            float[] a = corner(k, DECK_R), b = corner((k + 1) % 8, DECK_R);
            Vector3f a0 = new Vector3f(a[0], y0, a[1]), b0 = new Vector3f(b[0], y0, b[1]);
            Vector3f a1 = new Vector3f(a[0], top, a[1]), b1 = new Vector3f(b[0], top, b[1]);
            // The face width 0.5146 matches the octagon face width at the deck apothem, 0.62 * 2 *
            // tan(22.5 degrees).
            HbPodDraw.face(vc, p, b0, a0, a1, b1, 0.5146f, top - y0, DECK_SIDE, T, light, 0xFFFFFFFF);
            planar(vc, p, c, b1, a1, light, 0xFFFFFFFF, DECK_TOP);
            // The deck top glows on the eyes pass, pulsing while the pod is ready; dark while dispersing.
            if (glow == null || state == HbDropPodEntity.State.DISPERSE) continue;
            float g = state == HbDropPodEntity.State.READY
                    ? 0.65f + 0.35f * Mth.sin(t * 0.25f) : 0.55f;
            int grey = (int) (255 * g);
            // The glow top is raised by 0.002 so it does not z-fight the solid top beneath it.
            planar(glow, p, new Vector3f(0, top + 0.002f, 0), new Vector3f(b[0], top + 0.002f, b[1]),
                    new Vector3f(a[0], top + 0.002f, a[1]), 0xF000F0,
                    0xFF000000 | (grey << 16) | (grey << 8) | grey, DECK_TOP);
        }
    }

    private static void cradles(PoseStack pose, VertexConsumer vc, int light, float disperse) {
        // The cradles flatten into the base while the pod disperses.
        float sink = disperse >= 0 ? 1f - HbRegionPodEntity.smooth(disperse / 10f) : 1f;
        // Cradles flattened below 2 percent height are skipped entirely.
        if (sink <= 0.02f) return;
        for (HbRegion region : HbRegion.values()) {
            if (region == HbRegion.BACK) continue; // the back plate shares the torso/head cradle
            float[] s = region.slot();
            float x0 = (region.sx + 0.4f) * 0.72f * 0.5f, z0 = (region.sz + 0.4f) * 0.72f * 0.5f;
            // The torso and head cradle is tall enough to hold the back plate as well, since the
            // back plate gets no cradle of its own.
            float h = region == HbRegion.TORSO_HEAD ? HbRegion.TORSO_HEAD.packedHeight() + HbRegion.BACK.packedHeight()
                    : region.packedHeight();
            pose.pushPose();
            pose.translate(s[0], 0.35f, s[2]);
            pose.mulPose(Axis.YP.rotationDegrees(region.slotYaw()));
            pose.scale(1f, sink, 1f);
            PoseStack.Pose p = pose.last();
            // base slab, then the two back posts
            HbPodDraw.box(vc, p, -x0, 0f, -z0, x0, 0.1f, z0, CRADLE, T, light, 0xFFFFFFFF);
            HbPodDraw.box(vc, p, -x0 + 0.02f, 0.1f, z0 - 0.06f, -x0 + 0.16f, h * 0.92f, z0 + 0.08f, CRADLE, T, light, 0xFFFFFFFF);
            HbPodDraw.box(vc, p, x0 - 0.16f, 0.1f, z0 - 0.06f, x0 - 0.02f, h * 0.92f, z0 + 0.08f, CRADLE, T, light, 0xFFFFFFFF);
            // the crossbar joining the posts at the top
            HbPodDraw.box(vc, p, -x0 + 0.02f, h * 0.92f - 0.14f, z0 - 0.34f, x0 - 0.02f, h * 0.92f, z0 + 0.08f, CRADLE, T, light, 0xFFFFFFFF);
            pose.popPose();
        }
    }

    private static void petal(PoseStack pose, VertexConsumer vc, VertexConsumer glow, int light,
                              HbDropPodEntity pod, HbDropPodEntity.State state, float t, int slot) {
        // The nose (slot 0) opens further than the other petals.
        float maxDeg = slot == 0 ? RAMP_DEG : PETAL_DEG;
        float deg = maxDeg * HbDropPodEntity.open(state, t, slot);
        double a = Math.toRadians(45.0 * slot);
        float hx = (float) Math.sin(a) * 2.8f, hy = 0.35f, hz = (float) -Math.cos(a) * 2.8f;
        float tilt = 0f;
        if (state == HbDropPodEntity.State.DISPERSE) {
            // Each petal rears back and flies off along its own hinge path.
            if (HbDropPodEntity.petalFly(slot, t) >= 1f) return; // already gone
            // During flight the petal rears from its open angle back to 6 degrees past closed.
            deg = Mth.lerp(HbDropPodEntity.petalRear(slot, t), maxDeg, -6f);
            Vec3 h = HbDropPodEntity.petalHinge(slot, t);
            hx = (float) h.x; hy = (float) h.y; hz = (float) h.z;
            tilt = 25f * HbDropPodEntity.petalFly(slot, t); // slight tumble
        }
        pose.pushPose();
        pose.translate(hx, hy, hz);
        pose.mulPose(Axis.YP.rotationDegrees(180f - 45f * slot)); // hinge along the rim edge
        pose.mulPose(Axis.XP.rotationDegrees(deg + tilt));

        PoseStack.Pose p = pose.last();
        float half = PETAL_W * 0.5f, height = 4.3f;
        // The tip rises 1.55 and leans inward 2.2; these are the same figures used in TIP_UNFOLD's
        // atan2, so the unfold angle stays consistent with the tip's slope.
        float rise = 5.85f - height, in = 2.1999998f;
        float wt = APEX_W * 0.5f;
        // Flat panel: outer face, inner face and three edges.
        Vector3f o0 = new Vector3f(-half, 0, 0), o1 = new Vector3f(half, 0, 0);
        Vector3f o2 = new Vector3f(half, height, 0), o3 = new Vector3f(-half, height, 0);
        Vector3f i0 = new Vector3f(-half, 0, -THICK), i1 = new Vector3f(half, 0, -THICK);
        Vector3f i2 = new Vector3f(half, height, -THICK), i3 = new Vector3f(-half, height, -THICK);
        HbPodDraw.face(vc, p, o0, o1, o2, o3, PETAL_W, height, P_OUT, T, light, 0xFFFFFFFF);
        HbPodDraw.face(vc, p, i1, i0, i3, i2, PETAL_W, height, P_IN, T, light, 0xFFFFFFFF);
        // The two side edges and the bottom edge close the panel's thickness; the top edge is left
        // open because the tip geometry continues from it.
        HbPodDraw.face(vc, p, i0, o0, o3, i3, THICK, height, EDGE, T, light, 0xFFFFFFFF);
        HbPodDraw.face(vc, p, o1, i1, i2, o2, THICK, height, EDGE, T, light, 0xFFFFFFFF);
        HbPodDraw.face(vc, p, o0, i0, i1, o1, PETAL_W, THICK, EDGE, T, light, 0xFFFFFFFF);

        // Sloped tip leaning inward toward the apex; its inner face is offset by the shell thickness.
        Vector3f n = new Vector3f(0, in, rise).normalize();
        Vector3f t0 = new Vector3f(half, height, 0), t1 = new Vector3f(-half, height, 0);
        Vector3f t2 = new Vector3f(-wt, height + rise, -in), t3 = new Vector3f(wt, height + rise, -in);
        // Offsetting the tip along its inward normal keeps the inner tip face a constant shell
        // thickness away from the outer one.
        Vector3f off = new Vector3f(n).mul(-THICK);
        Vector3f u0 = new Vector3f(t0).add(off), u1 = new Vector3f(t1).add(off);
        Vector3f u2 = new Vector3f(t2).add(off), u3 = new Vector3f(t3).add(off);
        float len = (float) Math.hypot(rise, in);
        PoseStack.Pose panel = p;
        if (slot == 0) {
            // The nose tip unfolds about its own hinge at the top of the panel as the nose opens.
            pose.pushPose();
            pose.translate(0, height, 0);
            // The unfold follows the nose's open fraction, clamped so rearing back past closed
            // during dispersal does not fold the tip the wrong way.
            pose.mulPose(Axis.XP.rotationDegrees(TIP_UNFOLD * Mth.clamp(deg / maxDeg, 0f, 1f)));
            pose.translate(0, -height, 0);
            p = pose.last();
        }
        trap(vc, p, t1, t0, t3, t2, PETAL_W, APEX_W, len, P_TIP, light);
        trap(vc, p, u0, u1, u2, u3, PETAL_W, APEX_W, len, TIP_IN, light);
        HbPodDraw.face(vc, p, u1, t1, t2, u2, THICK, len, EDGE, T, light, 0xFFFFFFFF);
        HbPodDraw.face(vc, p, t0, u0, u3, t3, THICK, len, EDGE, T, light, 0xFFFFFFFF);
        if (slot != 0) {
            // Closes the gap between the panel's inner top edge and the tip's inner face.
            HbPodDraw.face(vc, p, i3, i2, u0, u1, PETAL_W, 0.05f, EDGE, T, light, 0xFFFFFFFF);
        }

        // Glow layer: dimmed while opening, full during drop, depart and close.
        if (glow != null) {
            float g = state != HbDropPodEntity.State.DROP && state != HbDropPodEntity.State.DEPART
                    && state != HbDropPodEntity.State.CLOSE ? 0.6f + 0.4f * HbDropPodEntity.open(state, t, slot) : 1f;
            int c = (int) (255 * g);
            int grey = 0xFF000000 | (c << 16) | (c << 8) | c;
            // The panel glow uses the hinge pose saved before the nose tip joint, so it stays on
            // the flat panel while the tip glow below follows the unfolded tip.
            HbPodDraw.face(glow, panel, o0, o1, o2, o3, PETAL_W, height, P_OUT, T, 0xF000F0, grey);
            HbPodDraw.face(glow, panel, i1, i0, i3, i2, PETAL_W, height, P_IN, T, 0xF000F0, grey);
            trap(glow, p, t1, t0, t3, t2, PETAL_W, APEX_W, len, P_TIP, 0xF000F0);
        }

        // The nose pushed an extra pose for its tip joint, so it must pop twice; popping once here
        // would leave the stack unbalanced for every later petal.
        if (slot == 0) pose.popPose();   // the tip joint
        pose.popPose();                  // the petal's hinge
    }

    /** Quad mapped as a trapezoid: the bottom edge a-b spans wBottom, the top edge c-d spans wTop. */
    private static void trap(VertexConsumer vc, PoseStack.Pose p, Vector3f a, Vector3f b, Vector3f c, Vector3f d,
                             float wBottom, float wTop, float len, int[] zone, int light) {
        float mid = zone[0] + zone[2] * 0.5f;
        // The UV spans are clamped to the zone's size, so a face wider or longer than its zone
        // cannot sample outside it.
        float hb = Math.min(zone[2], wBottom * 16f) * 0.5f;
        float ht = Math.min(zone[2], wTop * 16f) * 0.5f;
        float v1 = zone[1] + zone[3], v0 = v1 - Math.min(zone[3], len * 16f);
        Vector3f n = new Vector3f(b).sub(a).cross(new Vector3f(d).sub(a));
        // A degenerate quad falls back to an up normal instead of normalizing a zero vector.
        if (n.lengthSquared() < 1e-10f) n.set(0, 1, 0);
        n.normalize();
        float[][] uv = {{mid - hb, v1}, {mid + hb, v1}, {mid + ht, v0}, {mid - ht, v0}};
        Vector3f[] v = {a, b, c, d};
        for (int k = 0; k < 4; k++)
            vc.addVertex(p, v[k].x, v[k].y, v[k].z).setColor(0xFFFFFFFF)
                    .setUv(uv[k][0] / T, uv[k][1] / T)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(p, n.x, n.y, n.z);
    }

    private void capsulesAndPieces(HbDropPodEntity pod, PoseStack pose, MultiBufferSource buffers, int light,
                                   HbDropPodEntity.State state, float t, float partial) {
        float ta = HbDropPodEntity.assembleTime(state, t);
        // One capsule per region in its slot; they shrink away while the pod disperses.
        float shrink = state == HbDropPodEntity.State.DISPERSE ? 1f - HbRegionPodEntity.smooth(t / 10f) : 1f;
        if (shrink > 0.02f) for (HbRegion region : HbRegion.values()) {
            // The torso and head capsule takes its opening timing from the torso piece.
            HbDropPodEntity.Piece shell = region == HbRegion.TORSO_HEAD ? HbDropPodEntity.Piece.TORSO : piece(region);
            float open = ta < 0 ? 0f : shell.shellOpen(ta);
            float[] s = region.slot();
            pose.pushPose();
            // Shrinks toward the centre of its packed height.
            pose.translate(s[0], s[1] - (1 - shrink) * region.packedHeight() * 0.5f, s[2]);
            pose.mulPose(Axis.YP.rotationDegrees(region.slotYaw()));
            float k = 0.72f * shrink;
            pose.scale(k, k, k);
            pose.translate(-region.cx, -region.cy, -region.cz);
            HbPodDraw.shell(pose, buffers, light, region.cx, region.cy, region.cz, region.sx, region.sy, region.sz, open, 1f,
                    state != HbDropPodEntity.State.DISPERSE, 0f);
            pose.popPose();
        }
        if (ta < 0) return; // assembly not started yet

        // Once dispersing, the pod's suit goes after ten ticks or as soon as the owner is piloting.
        if (state == HbDropPodEntity.State.DISPERSE) {
            Player owner = pod.level().getEntity(pod.ownerEntityId()) instanceof Player p ? p : null;
            // After the suit disappears no halo is drawn either, since this returns before it.
            if (t > 10 || owner != null && HulkbusterPilot.piloting(owner)) return;
        }
        HulkbusterAnimator anim = ANIMS.computeIfAbsent(pod.getId(), k -> new HulkbusterAnimator());
        // Pruning runs only when more than eight animators are held and removes those whose entity
        // is no longer in the level.
        if (ANIMS.size() > 8) ANIMS.keySet().removeIf(id -> pod.level().getEntity(id) == null);
        // The suit is posed PARKED, facing the pod's way.
        HulkbusterAnimator.Input in = new HulkbusterAnimator.Input();
        in.ageTicks = pod.tickCount + partial;
        in.onGround = true;
        in.action = HulkbusterAction.PARKED.ordinal();
        in.actionTicks = pod.tickCount + partial;
        in.bodyYaw = pod.facing();
        anim.update(in);
        // Power-on timeline: the core flickers before lighting for good, then the knees and eyes follow.
        float power = state == HbDropPodEntity.State.POWER ? t
                : state == HbDropPodEntity.State.DISPERSE ? 24f + t : -1f;
        // Before 12 the core lights only on the flicker ticks; from 12 it stays on, with knees at
        // 13 and eyes at 15.
        boolean core = power >= 12f || power >= 0f && flicker(power);
        boolean knees = power >= 13f;
        boolean eyes = power >= 15f;
        for (HbDropPodEntity.Piece piece : HbDropPodEntity.Piece.values()) {
            // Pieces of the torso and head region wait for the torso capsule's start.
            HbDropPodEntity.Piece shown = piece.region == HbRegion.TORSO_HEAD ? HbDropPodEntity.Piece.TORSO : piece;
            if (ta < shown.start) continue; // its capsule has not started yet
            HbRegion region = piece.region;
            Vec3 h = piece.centre(ta);
            float k = piece.scale(ta);
            pose.pushPose();
            pose.translate(h.x, h.y, h.z);
            pose.mulPose(Axis.YP.rotationDegrees(piece.yaw(ta)));
            pose.scale(k, k, k);
            pose.translate(-region.cx, -region.cy, -region.cz);
            boolean glow = piece == HbDropPodEntity.Piece.TORSO ? core
                    : piece == HbDropPodEntity.Piece.HELMET ? eyes
                    : (piece == HbDropPodEntity.Piece.R_LEG || piece == HbDropPodEntity.Piece.L_LEG) && knees;
            HbPodDraw.region(pose, buffers, light, anim, region, piece.mask, glow);
            pose.popPose();
        }

        if (power >= 0) halo(pose, buffers, power);
    }

    private static HbDropPodEntity.Piece piece(HbRegion r) {
        for (HbDropPodEntity.Piece p : HbDropPodEntity.Piece.values()) if (p.region == r) return p;
        // Regions with no piece fall back to the torso piece.
        return HbDropPodEntity.Piece.TORSO;
    }

    /** The ticks before full power on which the core flashes on. */
    private static boolean flicker(float power) {
        int f = (int) power;
        return f == 2 || f == 3 || f == 6 || f == 8 || f == 9 || f == 11;
    }

    /** The reactor halo on the chest: short flashes while the core flickers, then a flare that settles to a
     * small glow. */
    private static void halo(PoseStack pose, MultiBufferSource buffers, float power) {
        if (ShaderCompat.shadowPass()) return;
        float size, k;
        if (power < 12f) {
            if (!flicker(power)) return; // a dark frame
            size = 0.22f; k = 0.70f;
        } else {
            float f = power - 12f;
            // After full power the halo flares to size 1.8 and fades quadratically to 0.30 over
            // nine ticks; at f = 4.5, s = 0.5 gives size 0.675.
            float s = Math.max(0f, 1f - f / 9f);
            size = 0.30f + 1.50f * s * s;
            k = 1.00f + 0.60f * s;
        }
        // The brightness passed on is capped at 1.6, the flare's peak.
        float[] c = ReactorColours.halo(Math.min(1.6f, k));
        float rad = size;
        pose.pushPose();
        pose.translate(0f, 3.19f, -0.36f);
        pose.mulPose(Axis.YP.rotationDegrees(180f));
        // Drawn later by the late glow pass when it is active.
        if (LateGlow.deferring()) {
            LateGlow.defer(pose.last(), (ps, b) -> FxDraw.quad(
                    b.getBuffer(RenderType.eyes(HALO)),
                    ps.last(), rad, c, 0xF000F0));
        } else {
            FxDraw.quad(buffers.getBuffer(RenderType.eyes(HALO)), pose.last(), rad, c, 0xF000F0);
        }
        pose.popPose();
    }

}
