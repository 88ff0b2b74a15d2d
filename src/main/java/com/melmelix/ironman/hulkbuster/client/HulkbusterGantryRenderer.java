/*
 * Draws a hulkbuster assembly gantry block entity in three layers: a static frame mesh built once
 * and cached, an animated overlay rebuilt into a scratch mesh on every call, and the suit itself
 * shown part by part. The build progress from the block entity is split into four equal segments,
 * one per suit part. Within each segment, a phase of 0 to 1 drives the hook hoist (0 to 0.25), the
 * clamp rams (0.2 to 0.9) and the two welding arms (0.25 to 0.85). Smoothed hook, ram and arm
 * positions are kept per block position in a static map, so every gantry animates on its own. Glow
 * flares and weld sparks are computed here and drawn later through a deferred LateGlow callback.
 */
package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.hulkbuster.HulkbusterGantryBlockEntity;
import com.melmelix.ironman.hulkbuster.HulkbusterGantryDesign;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class HulkbusterGantryRenderer implements BlockEntityRenderer<HulkbusterGantryBlockEntity> {

    public static final ResourceLocation ATLAS = MelmeLixMod.id("textures/entity/hulkbuster/gantry.png");

    /**
     * Top of the deck in blocks, equal to the upper face of the deck-top box. Suit parts, weld
     * heights and hook stops are raised by this amount.
     */
    private static final float DECK = 0.375f;

    /* ---------------- static mesh ---------------- */
    private static final float[] WHITE = HulkbusterGantryMesh.WHITE;
    /**
     * Warm tint for the ceiling lamp panels once the gantry is built.
     */
    private static final float[] LAMP = {1.0f, 0.95f, 0.8f, 1f};
    /** Cyan tint for the lit floor ring and the welding torch. */
    private static final float[] BLUEISH = {0.7f, 0.9f, 1.0f, 1.0f};

    /* ---------------- animated-geometry constants ---------------- */
    /** Arm shoulder pivot in block space, y up. */
    private static final float SHOULDER_Y = 4.1f, SHOULDER_X = 2.45f;

    /**
     * Upper-arm and forearm lengths used by the two-bone solver in arm(). The target distance is
     * capped at L1 + L2 - 0.05 = 3.25 blocks, so the triangle can always close.
     */
    private static final float L1 = 1.75f, L2 = 1.55f;

    /** Per-segment top, weld height and weld half-spread, in blocks. */
    private static final float[] SEGMENT_TOP = new float[4], WELD_Y = new float[4], WELD_SPREAD = new float[4];

    /** Outer x of the clamp rams; they extend inward from here. */
    private static final float RAM_FACE = 2.35f;
    private static final float PAD = 0.12f;
    private static final float RAM_REST = 0.25f;    // retracted clamp reach

    /**
     * The hook returns here between segments and when unbuilt, and bobs around it while idle.
     */
    private static final float HOOK_REST = 5.3f;    // idle hook height

    static {
        // Converts the suit's segment sizes from model units (1/16 block) to blocks. The weld
        // height sits 60% of the way up each segment. For example, a bottom of 0 and a top of 16
        // gives a weld height of 0.6. The weld spread is 75% of the segment half width.
        for (int i = 0; i < 4; i++) {
            float t = HulkbusterModel.SEGMENT_TOP[i] / 16f, b = HulkbusterModel.SEGMENT_BOTTOM[i] / 16f;
            SEGMENT_TOP[i] = t;
            WELD_Y[i] = b + 0.6f * (t - b);
            WELD_SPREAD[i] = 0.75f * HulkbusterModel.SEGMENT_HALF_WIDTH[i] / 16f;
        }
    }

    /**
     * One reusable mesh for the animated overlay. It is cleared at the start of every render call,
     * so its contents last for one call only.
     */
    private final HulkbusterGantryMesh scratch = new HulkbusterGantryMesh();

    /** Per-gantry animation smoothing: arm targets, clamp reach and hook height. */
    private static final class Smooth {
        /**
         * NaN marks an arm target that has never been set, so the first frame snaps to the target
         * instead of sweeping in from the origin.
         */
        final Vector3f[] arm = {new Vector3f(Float.NaN), new Vector3f(Float.NaN)};
        /**
         * A NaN lastT gives the first frame a fixed step of one tick (0.05 s).
         */
        float reach = RAM_REST, hook = HOOK_REST, lastT = Float.NaN;
    }

    /**
     * Keyed by the immutable block position. render() prunes stale entries once there are more
     * than 16.
     */
    private static final Map<BlockPos, Smooth> SMOOTH = new HashMap<>();

    public HulkbusterGantryRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public boolean shouldRenderOffScreen(HulkbusterGantryBlockEntity be) {
        // The frame reaches well beyond its own block, so it keeps rendering when the block itself
        // is off screen.
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(HulkbusterGantryBlockEntity be) {
        // Culling uses the full gantry bounds rather than the single block.
        return HulkbusterGantryDesign.bounds(be.getBlockPos());
    }

    @Override
    public int getViewDistance() {
        return 96;
    }

    /* ---------------- shared geometry ---------------- */
    private static HulkbusterGantryMesh frame;

    /**
     * Built lazily on the first call and then shared by every renderer instance, because the frame
     * never moves relative to the block.
     */
    private static HulkbusterGantryMesh frame() {
        if (frame == null) {
            frame = new HulkbusterGantryMesh();
            buildFrame(frame);
        }
        return frame;
    }

    /**
     * The static frame, built once in local space (origin under the centre of
     * the deck).
     */
    private static void buildFrame(HulkbusterGantryMesh m) {
        Matrix4f id = new Matrix4f();
        final float EPS = 0.02f;
        // TOP is the height of the back wall and lamp housings, WALL the base of the roof, and
        // ROOF its top. PW and RW are the inner and outer x of the side pillars, and WX is the
        // pillar width.
        float TOP = 6f, WALL = 6f, ROOF = 7f, PW = 2.5f, RW = 3.5f, WX = 1f;

        // (A) foundation: deck, deck top, floor strips and the floor ring
        m.box(id, new int[] {-1, 11, 11, 11, 11, 11}, -2.5f, 0, -2.5f, 2.5f, 0.255f, 2.5f, WHITE, false);
        m.box(id, new int[] {0, -1, 2, 2, 2, 2}, -2.5f, 0.255f, -2.5f, 2.5f, 0.375f, 2.5f, WHITE, false);
        // Three floor strips centred at x = -2, 0 and 2. Each is inset by EPS on both sides and is
        // 0.01 thick on the deck top.
        for (int x = -2; x <= 2; x += 2) m.box(
            id, 9, x - 0.5f + EPS, DECK, -PW, x + 0.5f - EPS, DECK + 0.01f, PW, WHITE, false);
        ringBoxes(m, id, 15, false);

        // (B-D) side pillars: base lining, rails, posts, clamp housings, side strips.
        for (int s = -1; s <= 1; s += 2) {
            // For s = -1 this gives x0 = -3.5, x1 = -2.5 and in = -2.5. For s = 1 it gives x0 =
            // 2.5, x1 = 3.5 and in = 2.5. So in is always the pillar face toward the bay.
            float x0 = s < 0 ? -RW : PW, x1 = x0 + WX, in = s < 0 ? x1 : x0;
            m.box(id, new int[] {3, -1, 1, 1, 1, 1}, x0, 0, -1.5f, x1, WALL, 1.5f, WHITE, false);
            m.box(id, 2, x0 - 0.01f, 0, -1.51f, x1 + 0.01f, 0.6f, 1.51f, WHITE, false); // lining
            m.box(id, 17, x0 - 0.02f, 0.7f, -1.3f, x1 + 0.02f, 1.7f, 1.3f, WHITE, false); // lower rail
            m.box(id, 17, x0 - 0.02f, 4.5f, -1.3f, x1 + 0.02f, 5.5f, 1.3f, WHITE, false); // upper rail
            m.box(id, 19, x0 - 0.02f, 2.0f, -1.2f, x1 + 0.02f, 2.6f, -0.4f, WHITE, false);
            m.box(id, 19, x0 - 0.02f, 2.0f, 0.4f, x1 + 0.02f, 2.6f, 1.2f, WHITE, false);
            for (float z : new float[] {-1.1f, 1.1f}) // inner posts
                m.box(id, 5, in - 0.08f, 0.7f, z - 0.08f, in + 0.08f, 5.6f, z + 0.08f, WHITE, false);
            // Places the 0.3-wide clamp housing inside the bay on both sides: from -2.5 to -2.2 on
            // the left and from 2.2 to 2.5 on the right.
            float tx = in + (s < 0 ? 0f : -0.3f);
            m.box(id, 15, tx, 3.55f, -0.55f, tx + 0.3f, 4.65f, 0.55f, WHITE, false);
            m.box(
                id, new int[] {3, 4, 3, 3, 3, 3}, tx, 2.9f, -0.4f, tx + 0.3f, 3.6f, 0.4f, WHITE, false);
            // Side strips on the outer face of the pillar: left of x0 on the left pillar and right
            // of x1 on the right.
            m.box(id, 6, s < 0 ? x0 - 0.1f : x1, 0.6f, -0.9f, s < 0 ? x0 : x1 + 0.1f, 5.9f, -0.7f, WHITE, false);
            m.box(id, 6, s < 0 ? x0 - 0.1f : x1, 0.6f, 0.5f, s < 0 ? x0 : x1 + 0.1f, 5.9f, 0.7f, WHITE, false);
            m.box(id, 15, x0 + 0.35f, TOP, -0.15f, x1 - 0.35f, TOP + 0.15f, 0.15f, WHITE, false);
        }

        // (E) side pedestal and its post.
        m.box(id, new int[] {12, 12, 12, 13, 12, 12}, PW + 0.1f, 1.1f, 1.5f, PW + 0.9f, 2.3f, 1.85f, WHITE, false);
        m.box(id, 6, PW + 0.45f, 0, 1.55f, PW + 0.55f, 1.1f, 1.65f, WHITE, false);

        // (F) roofline: slabs, centre cover, ribs, under-strip, coping.
        for (float z : new float[] {-1.25f, 0.85f})
            m.box(id, new int[] {0, 1, 1, 1, 2, 2}, -RW, WALL, z, RW, ROOF, z + 0.4f, WHITE, false);
        m.box(id, new int[] {0, 10, -1, -1, 1, 1}, -RW, ROOF - 0.25f, -0.85f, RW, ROOF, 0.85f, WHITE, false);
        // Five ribs, at x = -3, -1.5, 0, 1.5 and 3.
        for (float x = -3; x <= 3; x += 1.5f)
            m.box(id, new int[] {-1, -1, 10, 10, 1, 1}, x - 0.08f, WALL, -0.85f, x + 0.08f, ROOF - 0.25f, 0.85f, WHITE,
                  false);
        m.box(id, new int[] {-1, 20, 1, 1, 1, 1}, -3.2f, WALL - 0.18f, -0.2f, 3.2f, WALL, 0.2f, WHITE, false);
        m.box(id, 18, -RW, ROOF, -0.4f, RW, ROOF + 0.2f, 0.4f, WHITE, false); // coping

        // (G) ceiling lamp housings.
        for (float x : new float[] {-2.2f, 2.2f})
            for (float z : new float[] {-1.05f, 1.05f})
                m.box(id, new int[] {1, -1, 1, 1, 1, 1}, x - 0.3f, 5.55f, z - 0.25f, x + 0.3f, TOP, z + 0.25f, WHITE,
                      false);

        // (H) back wall: panel, posts, cross rails and diagonal braces.
        m.box(id, new int[] {-1, -1, 10, 10, -1, -1}, -PW, 1f, -2.05f, PW, TOP, -1.95f, WHITE, false);
        for (float x : new float[] {-2.4f, -0.8f, 0.8f, 2.4f}) {
            m.box(id, 1, x - 0.12f, DECK, -2.4f, x + 0.12f, TOP, -2.16f, WHITE, false);
            m.box(id, 1, x - 0.12f, DECK, -1.84f, x + 0.12f, TOP, -1.6f, WHITE, false);
        }
        for (float y : new float[] {1.5f, 3f, 4.5f, 6f}) {
            m.box(id, new int[] {3, 4, 3, 3, 3, 3}, -PW, y - 0.1f, -2.45f, PW, y + 0.1f, -2.25f, WHITE, false);
            m.box(id, new int[] {3, 4, 3, 3, 3, 3}, -PW, y - 0.1f, -1.75f, PW, y + 0.1f, -1.55f, WHITE, false);
        }
        // Three braces centred at x = -1.6, 0 and 1.6, at heights 2.25, 3.75 and 2.25, tilted by
        // +0.75, -0.75 and +0.75 rad. Each brace is drawn as two boxes, one on each side of the
        // wall plane at z = -2.
        for (int i = 0; i < 3; i++) {
            float xc = -1.6f + i * 1.6f, yc = 2.25f + i % 2 * 1.5f;
            Matrix4f b = new Matrix4f().translate(xc, yc, -2f).rotateZ((i % 2 == 0 ? 1f : -1f) * 0.75f);
            m.box(b, 1, -1.05f, -0.08f, -0.5f, 1.05f, 0.08f, -0.35f, WHITE, false);
            m.box(b, 1, -1.05f, -0.08f, 0.35f, 1.05f, 0.08f, 0.5f, WHITE, false);
        }

        // (I) back wall fittings and upper trim.
        m.box(id, 0, -2.2f, 1.9f, -1.6f, -0.3f, 2f, -1.3f, WHITE, false);
        // Four fittings, at x = -2, -1.5, -1 and -0.5.
        for (float x = -2f; x <= -0.5f; x += 0.5f)
            m.box(id, 5, x - 0.05f, 1.3f, -1.5f, x + 0.05f, 1.9f, -1.4f, WHITE, false);
        m.box(id, 6, 0.6f, 1.4f, -1.65f, 2f, 2.6f, -1.3f, WHITE, false);
        m.box(id, 15, 1.2f, 1.9f, -1.7f, 1.4f, 2.1f, -1.25f, WHITE, false);
        m.box(id, 18, -PW, 5.6f, -1.6f, PW, 5.85f, -1.3f, WHITE, false);
    }

    /**
     * Eight 1.6-wide pads, each rotated by 45 degrees, forming a ring 1.55 to 1.75 from the
     * centre. The ring sits 0.38 up, just above the deck top and floor strips. Setting bright
     * switches the tint to BLUEISH and passes the flag on to box.
     */
    private static void ringBoxes(HulkbusterGantryMesh m, Matrix4f id, int cell, boolean bright) {
        float[] c = bright ? BLUEISH : WHITE;
        for (int i = 0; i < 8; i++) {
            Matrix4f r = new Matrix4f(id).translate(0, 0.38f, 0).rotateY(i * (float) Math.PI / 4f);
            m.box(r, cell, -0.8f, 0f, 1.55f, 0.8f, 0.03f, 1.75f, c, bright);
        }
    }

    /**
     * Returns 1 - (1 - k)^3, minus a sine bump over the last fifth. The bump is zero at both k =
     * 0.8 and k = 1, so the curve stays continuous and still ends at exactly 1. For example, k =
     * 0.9 gives 0.999 - 0.035 × 1 × 0.75 ≈ 0.973.
     */
    private static float descent(float k) { // cubic ease-out with a small dip near the end
        k = Mth.clamp(k, 0f, 1f);
        float e = 1f - (1f - k) * (1f - k) * (1f - k);
        if (k > 0.8f) {
            float b = (k - 0.8f) / 0.2f;
            e -= 0.035f * Mth.sin(b * (float) Math.PI) * (1f - b * 0.5f);
        }
        return e;
    }

    /**
     * When idle (seg < 0), the hook bobs 0.03 around rest. Over phase 0 to 0.25 it descends to 0.3
     * above the segment top. Over 0.25 to 0.5 it eases back up, and after that ease clamps to 1
     * and holds it at rest. For example, a segment top of 1.0 gives top = 1.675. At in = 0.125,
     * descent(0.5) = 0.875, so the height is 5.3 - 3.625 × 0.875 ≈ 2.13.
     */
    private static float hookHeight(int seg, float in, float t) {
        if (seg < 0) return HOOK_REST + 0.03f * Mth.sin(t * 0.05f);
        float top = SEGMENT_TOP[seg] + DECK + 0.3f; // just above the segment top
        float hoistEnd = 0.25f;
        if (in < hoistEnd) return HOOK_REST + (top - HOOK_REST) * descent(in / hoistEnd);
        float k = ease((in - hoistEnd) / 0.25f);
        return top + (HOOK_REST - top) * k;
    }

    /**
     * Height (blocks) the hoisted part still has to descend; zero once the
     * hoist is over.
     */
    private static float segmentDrop(int seg, float in) {
        float hoistEnd = 0.25f;
        if (in >= hoistEnd) return 0f;
        // The part starts so its top is at 5.0. For a segment top of 1.0, the start drop is 5.0 -
        // 1.375 = 3.625 blocks. The dip in descent() makes the drop briefly grow again near the
        // end, which gives a small settle.
        float start = Math.max(0f, 5.0f - (SEGMENT_TOP[seg] + DECK));
        return start * (1f - descent(in / hoistEnd));
    }

    /**
     * Smoothstep (3k² - 2k³), clamped to 0..1. For example, 0.5 maps to 0.5.
     */
    private static float ease(float k) {
        k = Mth.clamp(k, 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /**
     * Exponential smoothing that does not depend on frame rate: each call closes the fraction 1 -
     * e^(-rate·dt) of the gap. At dt = 0.05, a rate of 14 closes about 50% of the gap and a rate
     * of 4 about 18%.
     */
    private static float approach(float v, float target, float dt, float rate) {
        return v + (target - v) * (1f - (float) Math.exp(-rate * dt));
    }

    /**
     * Per-arm head target: a weld path around the current segment while
     * welding, a parked pose otherwise during assembly, or a small idle sway.
     */
    private static Vector3f armTarget(int s, int seg, float in, float t, boolean built) {
        // s is -1 or 1 and picks the arm. sx is that arm's shoulder x.
        float sx = s * SHOULDER_X;
        if (built && seg >= 0) {
            float weldStart = 0.25f, weldEnd = 0.85f;
            // Parks the arm above and beside the part until 70% of the hoist (in = 0.175) and
            // again from in = 0.93, slightly after welding ends.
            if (in < weldStart * 0.7f || in > weldEnd + 0.08f) return new Vector3f(sx - s * 0.7f, 5.6f, -0.3f);
            // k ramps from 0 to 1 over in = 0.175 to 0.25, blending from the parked pose onto the
            // weld path so the arm never jumps.
            float k = Mth.clamp((in - weldStart * 0.7f) / (weldStart * 0.3f), 0f, 1f);
            float y0 = WELD_Y[seg];
            float spread = WELD_SPREAD[seg];
            // along runs from 0 to 1 across the weld window. It is negative during the blend-in
            // and exceeds 1 up to in = 0.93, so the path simply keeps going.
            float along = (in - weldStart) / (weldEnd - weldStart);
            float wy = y0 + DECK + 0.6f * Mth.sin(along * 9f + s) + 0.3f * Mth.sin(t * 0.21f);
            float wx = s * (spread + 0.15f * Mth.sin(t * 0.17f));
            float wz = 0.9f * Mth.sin(along * 5f + 1.3f * s) + 0.2f * Mth.sin(t * 0.13f);
            Vector3f rest = new Vector3f(sx - s * 0.7f, 5.6f, -0.3f);
            return rest.lerp(new Vector3f(wx, wy, wz), k);
        }
        // Idle sway. This is also used while assembling on an unbuilt gantry, because the weld
        // path needs built.
        return new Vector3f(sx - s * 0.9f, 5.7f + 0.08f * Mth.sin(t * 0.04f + s), 0.6f);
    }

    /**
     * Two-bone arm solved towards the target (block space).
     * Returns the welding torch tip in render space for the flare.
     */
    private static Vec3 arm(HulkbusterGantryMesh m, int s, Vector3f target, boolean welding, float t) {
        float sx = s * SHOULDER_X;
        // d is the target relative to the shoulder. h is its horizontal length, used to get the
        // elevation.
        Vector3f d = new Vector3f(target).sub(sx, SHOULDER_Y, 0f);
        float h = (float) Math.sqrt(d.x * d.x + d.z * d.z);
        float dist = Math.min(d.length(), L1 + L2 - 0.05f);
        // The yaw uses -z because a positive rotateY turns +X toward -Z.
        float yaw = (float) Math.atan2(-d.z, d.x);
        float elev = (float) Math.atan2(d.y, h);
        // Law of cosines for the elbow's inner angle. The clamp keeps rounding from pushing acos
        // outside -1..1. For example, at the full reach of 3.25, cosE ≈ -0.94 and elbow ≈ 2.79
        // rad.
        float cosE = Mth.clamp((L1 * L1 + L2 * L2 - dist * dist) / (2f * L1 * L2), -1f, 1f);
        float elbow = (float) Math.acos(cosE);
        // The angle between the shoulder-to-target line and the upper arm. Adding it to the
        // elevation bends the elbow upward.
        float cosS = Mth.clamp((dist * dist + L1 * L1 - L2 * L2) / (2f * dist * L1), -1f, 1f);
        float shoulder = elev + (float) Math.acos(cosS);

        // Upper arm along local +X (shoulder → elbow).
        Matrix4f up = new Matrix4f().translate(sx, SHOULDER_Y, 0).rotateY(yaw).rotateZ(shoulder);
        m.box(up, 15, -0.3f, -0.3f, -0.3f, 0.3f, 0.3f, 0.3f, WHITE, false); // shoulder knuckle
        m.box(
            up, new int[] {3, 4, 3, 3, 4, 3}, 0f, -0.22f, -0.24f, L1, 0.22f, 0.24f, WHITE, false); // I-beam body
        m.box(up, 5, 0.3f, -0.34f, -0.07f, 1.45f, -0.22f, 0.07f, WHITE, false); // under-rib
        m.box(up, 6, 0.2f, 0.22f, -0.05f, 1.55f, 0.3f, 0.05f, WHITE, false); // piston fairing

        // Rotating by -(π - elbow) leaves the forearm straight when elbow = π. At elbow = 2.79 it
        // bends about 0.35 rad back toward the target.
        Matrix4f fore = new Matrix4f(up).translate(L1, 0, 0).rotateZ(-(Mth.PI - elbow));
        m.box(fore, 15, -0.26f, -0.26f, -0.3f, 0.26f, 0.26f, 0.3f, WHITE, false); // elbow knuckle
        m.box(
            fore, new int[] {3, 4, 3, 3, 4, 3}, 0f, -0.17f, -0.18f, 1.25f, 0.17f, 0.18f, WHITE, false); // forearm
        m.box(fore, 5, 0.25f, 0.17f, -0.06f, 1.05f, 0.27f, 0.06f, WHITE, false); // piston fairing
        m.box(fore, 15, 1.25f, -0.2f, -0.2f, 1.4499999f, 0.2f, 0.2f, WHITE, false); // pad block
        m.box(fore, 22, 1.4499999f, -0.09f, -0.09f, 1.8f, 0.09f, 0.09f, WHITE, false); // torch barrel
        // The nozzle turns cyan and passes the welding flag to box only while welding.
        m.box(fore, 5, 1.8f, -0.04f, -0.04f, 1.9699999f, 0.04f, 0.04f, welding ? BLUEISH : WHITE,
              welding);

        // The nozzle's end point, transformed by the forearm matrix into the gantry's local space.
        // It is used later for flares and sparks.
        Vector4f tip = new Vector4f(1.9699999f, 0f, 0f, 1f).mul(fore);
        return new Vec3(tip.x, tip.y, tip.z);
    }

    /* ---------------- render ---------------- */
    @Override
    public void render(
        HulkbusterGantryBlockEntity be,
        float partial,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        int overlay) {
        Direction facing = be.facing();
        pose.pushPose();
        // Moves to the block's bottom centre, which is the frame's origin, and turns the frame by
        // the block facing. toWorld repeats the same rotation.
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));

        // Frame: dimmed while unbuilt, brightening as it is paid for.
        boolean built = be.built();
        float paid = built ? 1f : be.framePaid();
        // Unbuilt frames go from 0.4 brightness to 0.85 as payment grows. For example, paid = 0.5
        // gives 0.625. Built frames use 1.
        float dim = built ? 1f
            : 0.4f + 0.45f * paid;
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(ATLAS));
        frame().emit(vc, pose.last(), light, dim);

        // Animation clock: world time, wrapped to one day, plus the partial tick.
        float t = (be.getLevel() == null ? 0 : be.getLevel().getGameTime() % 24000L) + partial;
        Smooth sm = SMOOTH.computeIfAbsent(be.getBlockPos().immutable(), k -> new Smooth());
        // dt is in seconds (ticks / 20) and clamped to 0..0.25. A backwards jump at the day wrap
        // gives 0, and a long pause cannot overshoot the smoothing.
        float dt = Float.isNaN(sm.lastT) ? 0.05f
            : Mth.clamp((t - sm.lastT) / 20f, 0f, 0.25f);
        sm.lastT = t;
        // Removes gantries not rendered for over 100 ticks, measured against this gantry's clock.
        // It runs only while more than 16 are stored.
        if (SMOOTH.size() > 16) SMOOTH.entrySet().removeIf(e -> t - e.getValue().lastT > 100f);

        float prog = be.progress(partial); // build phase, negative when idle
        // Splits progress into four equal segments. The min keeps prog = 1 on the last segment
        // with in = 1. For example, prog = 0.6 gives 2.4, so seg = 2 and in = 0.4, which is inside
        // the weld window.
        int seg = prog < 0 ? -1
            : Math.min(3, (int) (prog * 4f));
        float in = prog < 0 ? 0f
            : prog * 4f - seg;
        boolean welding = seg >= 0 && in >= 0.25f && in < 0.85f;
        boolean hoisting = seg >= 0 && in < 0.25f; // the segment rides the hooks

        // ---- animated overlay (identity pose) ----
        scratch.clear();
        Matrix4f id = new Matrix4f();

        // Floor ring, lit once built.
        ringBoxes(scratch, id, built ? 16 : 15, built);

        // Ceiling lamps, lit once built.
        for (float x : new float[] {-2.2f, 2.2f}) for (float z : new float[] {-1.05f, 1.05f})
            scratch.box(
                id, new int[] {-1, built ? 23 : 7, -1, -1, -1, -1}, x - 0.26f, 5.54f, z - 0.21f, x + 0.26f, 5.56f,
                z + 0.21f, built ? LAMP : WHITE, built);
        // Roof beacons (blink faster during assembly).
        boolean beaconOn = built && (seg >= 0 ? ((int) (t / 6f)) % 2 == 0 : ((int) (t / 20f)) % 4 == 0);
        for (float x : new float[] {-3f, 3f})
            scratch.box(
                id, beaconOn ? 14 : 15, x - 0.15f, 6.15f, -0.15f, x + 0.15f, 6.45f, 0.15f, WHITE,
                beaconOn);

        // Overhead hook + cables.
        sm.hook = approach(sm.hook, built ? hookHeight(seg, in, t) : HOOK_REST, dt, 14f);
        float hookY = sm.hook;
        scratch.box(
            id, new int[] {1, 1, 1, 1, 3, 3}, -0.45f, 5.45f, -0.35f, 0.45f, 5.82f, 0.35f, WHITE, false); // trolley
        // The cables run from the crossbar top (hookY + 0.25) up to the fixed trolley bottom at
        // 5.45, so they shorten as the hook rises.
        scratch.box(id, new int[] {-1, -1, 21, 21, 21, 21}, -0.12f, hookY + 0.25f, -0.12f, 0.12f, 5.45f, 0.12f, WHITE,
                    false); // cables
        scratch.box(
            id, new int[] {3, 4, 3, 3, 3, 3}, -0.5f, hookY, -0.3f, 0.5f, hookY + 0.25f, 0.3f, WHITE, false); // crossbar
        scratch.box(id, 4, -0.9f, hookY - 0.35f, -0.12f, -0.5f, hookY + 0.1f, 0.12f, WHITE, false); // yoke
        scratch.box(id, 4, 0.5f, hookY - 0.35f, -0.12f, 0.9f, hookY + 0.1f, 0.12f, WHITE, false);

        // Side clamps: the rams extend to grip the current part during most of
        // its cycle, then retract.
        boolean clamp = built && seg >= 0 && in >= 0.20f && in < 0.90000004f;
        float grip = seg >= 0 ? gripReach(seg) : RAM_REST;
        float rest = Math.min(RAM_REST, grip); // never rest further out than the grip
        // The reach chases the grip while clamped and the rest reach otherwise. Its rate of 4
        // makes the rams slower than the hook.
        sm.reach = approach(sm.reach, rest + (grip - rest) * (clamp ? 1f : 0f), dt, 4f);
        float reach = sm.reach;
        for (int s = -1; s <= 1; s += 2) {
            // For s = -1 the rail runs from -2.35 inward by reach, and for s = 1 from 2.35 inward
            // by reach. The min and max in the box call keep the corners ordered.
            float x0 = s < 0 ? -RAM_FACE : RAM_FACE - reach, x1 = s < 0 ? -RAM_FACE + reach : RAM_FACE;
            scratch.box(
                id, 5, Math.min(x0, x1), 3.1f, -0.18f, Math.max(x0, x1), 3.4f, 0.18f,
                WHITE, false); // sliding rail
            float px = s < 0 ? x1 : x0; // pad at the inner end
            scratch
                .box(id, new int[] {3, 4, 3, 3, 3, 3}, px - 0.12f, 2.95f, -0.45f, px + 0.12f, 3.55f, 0.45f, WHITE, false);
        }

        // Two welding arms; smoothed targets, arm tips are the torches.
        Vec3[] torches = new Vec3[2];
        // Slot 0 holds the s = -1 arm. Each target is smoothed with the same exponential step as
        // approach, at rate 5, before the bones are solved.
        for (int s = -1; s <= 1; s += 2) {
            Vector3f want = armTarget(s, seg, in, t, built);
            Vector3f cur = sm.arm[s < 0 ? 0 : 1];
            if (Float.isNaN(cur.x)) cur.set(want);
            cur.lerp(want, 1f - (float) Math.exp(-5f * dt));
            torches[s < 0 ? 0 : 1] = arm(scratch, s, new Vector3f(cur), welding, t);
        }
        // The overlay goes into the same buffer as the frame, with the same light and dimming.
        scratch.emit(vc, pose.last(), light, dim);

        // ---- Hulkbuster: assembled onto the hooks, segment by segment ----
        if (seg >= 0) drawSuit(pose, buffers, light, seg, in, hoisting);

        // Emissive layer: lamp and beacon flares, plus the torch flashes while
        // welding.
        if (built && !ShaderCompat.shadowPass()) {
            // Flares are drawn later, in a callback with its own pose stack. So their local
            // positions are turned into world space with origin and yaw, then made camera-relative
            // in flare().
            Vec3 origin = Vec3.atLowerCornerOf(be.getBlockPos()).add(0.5, 0.0, 0.5);
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            float yaw = facing.toYRot();
            List<float[]> flares = new ArrayList<>(); // local {x,y,z,r,cr,cg,cb,a}
            for (float x : new float[] {-2.2f, 2.2f})
                for (float z : new float[] {-1.05f, 1.05f})
                    flares.add(new float[] {x, 5.45f, z, 0.9f, 1f, 0.93f, 0.75f, 0.55f});
            if (beaconOn) {
                flares.add(new float[] {-3f, 6.3f, 0f, 0.7f, 1f, 0.55f, 0.15f, 0.8f});
                flares.add(new float[] {3f, 6.3f, 0f, 0.7f, 1f, 0.55f, 0.15f, 0.8f});
            }
            if (welding) {
                // The flicker stays within 0.5 to 1. It scales both the torch flare size and its
                // alpha.
                float flick = 0.5f + 0.5f * Mth.abs(Mth.sin(t * 2.3f) * Mth.sin(t * 5.1f));
                for (Vec3 tp : torches) {
                    flares.add(new float[] {(float) tp.x, (float) tp.y, (float) tp.z, 0.5f + 0.6f * flick, 0.85f, 0.95f,
                        1f, 0.6f + 0.4f * flick});
                }
                // On about one render in three, each torch sheds a spark at its world position.
                // The spark drifts up to ±0.15 sideways and falls at 0.1 to 0.3 downward.
                if (be.getLevel() != null && be.getLevel().random.nextInt(3) == 0) for (Vec3 tp : torches) {
                    Vec3 w = toWorld(
                        origin, yaw, tp);
                    be.getLevel()
                        .addParticle(
                            ParticleTypes.ELECTRIC_SPARK, w.x, w.y, w.z, (be.getLevel().random.nextDouble() - 0.5) * 0.3,
                            -0.1 - be.getLevel().random.nextDouble() * 0.2,
                            (be.getLevel().random.nextDouble() - 0.5) * 0.3
                        );
                }
            }
            // Read once here so the buffer choice and the vertex layout inside the callback agree.
            boolean emissive = LateGlow.emissive();
            LateGlow.defer((ps, bufs) -> {
                VertexConsumer g = bufs.getBuffer(
                    emissive ? RenderType.eyes(MelmeLixMod.id("textures/misc/white.png"))
                        : LateGlow.glowType());
                Matrix4f m = ps.last().pose();
                for (float[] fl : flares) {
                    Vec3 w = toWorld(origin, yaw, new Vec3(fl[0], fl[1], fl[2]));
                    flare(g, m, w, cam, fl[3], new float[] {fl[4], fl[5], fl[6]}, fl[7], emissive);
                }
            });
        }
        pose.popPose();
    }

    private static Vec3 toWorld(Vec3 origin, float yawDeg, Vec3 p) {
        // Rotates by -yaw about y and then adds the origin, matching the pose rotation in render.
        // For example, at yaw 90, local (1, 0, 0) maps to origin + (0, 0, 1).
        double a = Math.toRadians(-yawDeg), c = Math.cos(a), s = Math.sin(a);
        return new Vec3(origin.x + p.x * c + p.z * s, origin.y + p.y, origin.z - p.x * s + p.z * c);
    }

    /**
     * Clamp reach (blocks) from the ram face to the side of the widest part
     * attached so far, less a small gap.
     */
    private static float gripReach(int seg) {
        // Half widths are in model units. The torso's width sets the grip, and from segment 2 on,
        // the wider of torso and arms sets it.
        float half = HulkbusterModel.SEGMENT_HALF_WIDTH[1]; // torso width
        if (seg >= 2) half = Math.max(half, HulkbusterModel.SEGMENT_HALF_WIDTH[2]); // arms attached: widest part
        // Reach measured from the ram face, clamped at 0. For example, a half width of 8 gives
        // 2.23 - 0.5 - 0.02 = 1.71.
        return Math.max(0f, 2.23f - half / 16f - 0.02f);
    }

    /**
     * Draw the suit on the rig: parts up to {@code seg} are shown; the current
     * part rides down while hoisting ({@code in} 0..0.25f); later parts are
     * hidden. The visor glow shows only once the head is on and not hoisting.
     */
    private static void drawSuit(
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        int seg,
        float in,
        boolean hoisting) {
        HulkbusterDraw.model(); // make sure the shared model is built
        // Resets all ten bones, which clears the drop offsets left by the previous call on the
        // shared model.
        for (int b = 0; b < 10; b++) HulkbusterDraw.bone(b).resetPose();
        ModelPart head = HulkbusterDraw.bone(0), torso = HulkbusterDraw.bone(1);
        ModelPart rArm = HulkbusterDraw.bone(2), lArm = HulkbusterDraw.bone(4);
        ModelPart rLeg = HulkbusterDraw.bone(6), lLeg = HulkbusterDraw.bone(8);
        // Parts appear in build order: legs, then torso, then arms, then head.
        rLeg.visible = lLeg.visible = seg >= 0;
        torso.visible = seg >= 1;
        rArm.visible = lArm.visible = seg >= 2;
        head.visible = seg >= 3;

        // The part being hoisted is raised by its remaining drop (model units).
        float drop = hoisting ? segmentDrop(seg, in) * 16f
            : 0f;
        switch (seg) {
            case 0:
                // Model y grows downward in this flipped space, so subtracting the drop lifts the
                // part above its fitted spot.
                rLeg.y -= drop;
                lLeg.y -= drop;
                break;
            case 1:
                torso.y -= drop;
                break;
            case 2:
                rArm.y -= drop;
                lArm.y -= drop;
                break;
            default:
                head.y -= drop;
                break;
        }

        pose.pushPose();
        pose.translate(0f, DECK, 0f);
        // The 180-degree turn followed by scale(-1, -1, 1) leaves x as it was and flips y and z
        // into model orientation. The 1.501 shift then lifts the model that far above the deck.
        pose.mulPose(Axis.YP.rotationDegrees(180f)); // flip into model space
        pose.scale(-1f, -1f, 1f);
        pose.translate(0f, -1.501f, 0f);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(HulkbusterDraw.TEXTURE));
        HulkbusterDraw.renderSolid(pose, vc, light, OverlayTexture.NO_OVERLAY);
        // The visor glow needs the head attached and settled, and it is skipped during the shadow
        // pass.
        if (seg >= 3 && !hoisting && !ShaderCompat.shadowPass()) {
            VertexConsumer eyes = buffers.getBuffer(RenderType.eyes(HulkbusterDraw.GLOW));
            HulkbusterDraw.renderGlow(pose, eyes);
        }
        pose.popPose();

        // Restores full visibility on the shared model, so other draws of it are not left missing
        // parts.
        head.visible = true;
        lArm.visible = true;
        rArm.visible = true;
        torso.visible = true;
        lLeg.visible = true;
        rLeg.visible = true;
    }

    private static void flare(
        VertexConsumer vc, Matrix4f m, Vec3 at, Vec3 cam, float r, float[] c, float a, boolean emissive) {
        // p is the flare centre relative to the camera. A flare sitting exactly at the camera has
        // no facing and is skipped.
        Vector3f p = new Vector3f((float) (at.x - cam.x), (float) (at.y - cam.y), (float) (at.z - cam.z));
        Vector3f toCam = new Vector3f(p).negate();
        if (toCam.lengthSquared() < 1e-6f) return;
        toCam.normalize();
        // Builds a billboard basis facing the camera. When looking straight up or down the cross
        // product vanishes, so x is used instead.
        Vector3f right = new Vector3f(toCam).cross(0f, 1f, 0f);
        if (right.lengthSquared() < 1e-6f) right.set(1f, 0f, 0f);
        right.normalize().mul(r);
        Vector3f up = new Vector3f(toCam).cross(right).normalize().mul(r);
        // Each slice is a quad with the centre written twice, making a triangle. The centre has
        // full alpha and the rim fades to 0.
        int n = 10; // fan of quads around the centre so the flare reads as a disc
        for (int i = 0; i < n; i++) {
            float a0 = (float) (i * Math.PI * 2 / n), a1 = (float) ((i + 1) * Math.PI * 2 / n);
            Vector3f e0 = new Vector3f(p).add(new Vector3f(right).mul(Mth.cos(a0)))
                .add(new Vector3f(up).mul(Mth.sin(a0)));
            Vector3f e1 = new Vector3f(p).add(new Vector3f(right).mul(Mth.cos(a1)))
                .add(new Vector3f(up).mul(Mth.sin(a1)));
            vertex(vc, m, p.x, p.y, p.z, c, a, emissive);
            vertex(vc, m, p.x, p.y, p.z, c, a, emissive);
            vertex(vc, m, e0.x, e0.y, e0.z, c, 0f, emissive);
            vertex(vc, m, e1.x, e1.y, e1.z, c, 0f, emissive);
        }
    }

    /**
     * One flare vertex, colour premultiplied by alpha. The emissive variant
     * (see {@link LateGlow#emissive()}) also writes uv, overlay, full-bright
     * light and normal.
     */
    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float z, float[] c, float a, boolean emissive) {
        // Alpha is clamped and folded into the colour, and the vertex alpha is always 1. The light
        // value packs 15 into both the block and sky fields for full brightness.
        a = Mth.clamp(a, 0f, 1f);
        if (emissive) vc.addVertex(m, x, y, z).setColor(c[0] * a, c[1] * a, c[2] * a, 1f).setUv(0.5f, 0.5f)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15 << 20 | 15 << 4).setNormal(0f, 1f, 0f);
        else vc.addVertex(m, x, y, z).setColor(c[0] * a, c[1] * a, c[2] * a, 1f);
    }
}
