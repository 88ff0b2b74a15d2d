package com.melmelix.ironman.accelerator.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ModRenderTypes;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.accelerator.AcceleratorBlock;
import com.melmelix.ironman.accelerator.AcceleratorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Renders the accelerator ring and its animated parts in the controller's
 * local space.
 */
public class AcceleratorRenderer implements BlockEntityRenderer<AcceleratorBlockEntity> {

    static final ResourceLocation TUBE = MelmeLixMod.id("textures/block/accelerator/tube.png");
    static final ResourceLocation STEEL = MelmeLixMod.id("textures/block/accelerator/steel.png");
    static final ResourceLocation GLASS = MelmeLixMod.id("textures/block/accelerator/glass.png");
    static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    static final ResourceLocation SOFT = MelmeLixMod.id("textures/block/accelerator/glow.png");

    static final int FULL = 15728880;

    /** Geometry, all in the controller's local space. */
    static final float R = 6f;
    static final float Y = 1.5f;
    static final float TUBE_R = 0.30f;
    static final float CLAMP_R = 0.42f;
    static final float WIN_HALF = 0.083333336f;
    static final float PORT_HALF = 0.04f;
    static final float JOINT = (float) (Math.PI / 6);
    static final float WINDOW_A = (float) (-Math.PI / 2);

    /** The joint gaps that carry a glass port. */
    static final int[] PORTS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    static final float DISC_Y = 1.45f;
    static final float DISC_R = 0.62f;
    static final float DISC_T = 0.12f;
    static final float TRI = 0.13f;

    static final int STEEL_C = 0xD2D7DE;
    static final int STEEL_DARK = 0x7A8089;
    static final int DARK = 0x2C3036;
    static final int BLACK = 0x18191C;
    static final int CLAMP_BLUE = 0x2257D0;
    static final int CLAMP_BLUE_DARK = 0x173E99;
    static final int ORANGE = 0xEE7A1E;
    static final int RED = 0xB3291F;
    static final int CORE_OFF = 0x3A3F47;
    static final int CRYSTAL = 0xB48BF0;
    static final int CRYSTAL_DARK = 0x7F55C8;
    static final int CRYSTAL_LIGHT = 0xE2D2FF;
    static final int TAG_OFF = 0xBFC6CC;

    public AcceleratorRenderer(BlockEntityRendererProvider.Context context) {}

    /** Not frustum-culled: the ring reaches far past the block itself. */
    @Override
    public boolean shouldRenderOffScreen(AcceleratorBlockEntity be) {
        return true;
    }

    public int getViewDistance() {
        return 96;
    }

    /** Covers the whole ring around the controller. */
    @Override
    public AABB getRenderBoundingBox(AcceleratorBlockEntity be) {
        BlockPos o = be.getBlockPos();
        // A radius of 8 covers the ring at R = 6 plus the clamp radius. y from -1 to +4 covers the
        // stands, the casing and the valve up to about 2.3.
        int r = 8;
        return new AABB(o.getX() - r, o.getY() - 1, o.getZ() - r, o.getX() + r + 1, o.getY() + 4, o.getZ() + r + 1);
    }

    /**
     * One frame's look at the chamber, bundled so the pose pass and the late
     * fx pass take a single argument instead of a growing parameter list.
     */
    record Look(int phase, float age, float time, float valve, boolean crystal, boolean formed) {}

    @Override
    public void render(AcceleratorBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers, int light,
                       int overlay) {
        Level level = be.getLevel();
        if (level == null || !(be.getBlockState().getBlock() instanceof AcceleratorBlock)) return;

        BlockPos o = be.getBlockPos();
        int rot = be.rot();
        Look look = new Look(be.phase(), be.age(pt), level.getGameTime() + pt,
                Mth.lerp(pt, be.valveShownO, be.valveShown), be.hasCrystal(), be.isFormedLook());

        // Light lookups come in local space; turn them back into world space.
        AccelDraw.Light lights = (lx, ly, lz) -> {
            // Local offsets are measured from the block centre, hence the +0.5 on x and z; y is
            // taken from the block's floor because the pose is not shifted vertically.
            float[] w = turn(lx, lz, rot);
            return LevelRenderer.getLightColor(level,
                    BlockPos.containing(o.getX() + 0.5 + w[0], o.getY() + ly, o.getZ() + 0.5 + w[1]));
        };
        // The camera's position in local space.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        // The inverse of the world-facing turn: (4 - rot) & 3 undoes rot quarter turns, so the
        // camera ends up in the same local frame the geometry is drawn in. For rot = 1 it turns by
        // 3.
        float[] c = turn((float) (cam.x - o.getX() - 0.5), (float) (cam.z - o.getZ() - 0.5), (4 - rot) & 3);
        Vector3f camLocal = new Vector3f(c[0], (float) (cam.y - o.getY()), c[1]);

        pose.pushPose();
        pose.translate(0.5f, 0f, 0.5f);
        // Turns by -90° per rot step to match the local-to-world mapping in turn(); if the sign or
        // the direction of either changes, light lookups and the camera end up on the wrong side
        // of the ring.
        pose.mulPose(Axis.YP.rotationDegrees(-90f * rot));

        // The deferred glow pass is not queued during a shader shadow pass.
        boolean shadow = ShaderCompat.shadowPass();
        // When shadow is true, late is false, and draw() queues nothing to LateGlow.
        draw(pose, buffers, lights, look, camLocal, !shadow);
        pose.popPose();
    }

    /** Rotates an (x, z) offset by `rot` quarter turns. */
    static float[] turn(float x, float z, int rot) {
        // Masking with & 3 keeps negative or large rot values valid: rot = 5 acts as 1 and rot =
        // -1 acts as 3.
        return switch (rot & 3) {
            case 1 -> new float[]{-z, x};
            case 2 -> new float[]{-x, -z};
            case 3 -> new float[]{z, -x};
            default -> new float[]{x, z};
        };
    }

    /**
     * Draw the whole animated part of the ring in its local space.
     */
    public static void draw(PoseStack pose, MultiBufferSource buffers, AccelDraw.Light lights, Look look,
                            Vector3f camLocal, boolean late) {
        // An unformed ring draws only the crystal and skips all tube, rig and steel geometry. It
        // uses the same -R translate as the formed path, but looks up light at height 1.5 rather
        // than Y.
        if (!look.formed()) {
            // Not formed: only the crystal is drawn, if there is one.
            if (look.crystal()) {
                VertexConsumer flat = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
                pose.pushPose();
                pose.translate(0f, 0f, -R);
                crystal(flat, pose.last(), lights.at(0, 1.5f, -R), 1f);
                pose.popPose();
            }
            return;
        }

        // ── The torus tube ───────────────────────────────────────────────
        VertexConsumer tube = buffers.getBuffer(RenderType.entityCutoutNoCull(TUBE));
        ring(tube, pose, lights);

        VertexConsumer steel = buffers.getBuffer(RenderType.entityCutoutNoCull(STEEL));
        clamps(steel, pose, lights);

        // ── Stands, rig and casing (steel); AO only on stands and rig ────
        AccelDraw.ao = true;
        stands(steel, pose, lights);
        rigSteel(steel, pose, lights);
        AccelDraw.ao = false;
        casing(steel, pose, lights);

        // ── Flat-coloured parts ──────────────────────────────────────────
        VertexConsumer flat = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        // Only phases 2 through 4 count as running. The tags show charge only in that range and
        // stay unlit in every other phase.
        boolean running = look.phase() >= AcceleratorBlockEntity.SPIN && look.phase() <= AcceleratorBlockEntity.LOCKED;

        // The tags light up with the charge while running.
        tags(flat, pose, lights, running ? AcceleratorBlockEntity.charge(look.phase(), look.age()) : 0f);

        // The hatch wheel, turned by the valve state.
        valve(flat, pose, lights, look.valve());

        // The crystal on its plate.
        pose.pushPose();
        pose.translate(0f, 0f, -R);
        crystal(flat, pose.last(), lights.at(0, Y, -R), 1f);
        pose.popPose();

        rigFlat(flat, pose, lights, look);

        // Glow and glass are deferred to the late pass.
        if (late) LateGlow.defer(pose.last(), (lp, b) -> {
            AcceleratorGlow.glow(lp, b, look, camLocal);
            b.endBatch();
            VertexConsumer glass = b.getBuffer(ModRenderTypes.decal(GLASS));
            glass(glass, lp, lights);
            b.endBatch();
        });
    }

    // ── Steel layer ──────────────────────────────────────────────────────

    /** A point on the ring at angle {@code a}, offset radially and vertically. */
    static Vector3f on(float a, float dr, float dy) {
        return new Vector3f((R + dr) * Mth.cos(a), Y + dy, (R + dr) * Mth.sin(a));
    }

    private static boolean inPort(int gap) {
        for (int p : PORTS) if (p == gap) return true;
        return false;
    }

    private static void ring(VertexConsumer vc, PoseStack pose, AccelDraw.Light lights) {
        PoseStack.Pose p = pose.last();
        // The tube is clipped to this span so it stops at the window casing at -Z instead of
        // running through it. Gap 0 starts at WINDOW_A (-π/2) and gap 11 would end at 3π/2, so
        // both ends are trimmed by about 0.083, which is WIN_HALF.
        float start = -1.487463f;
        for (int gap = 0; gap < 12; gap++) {
            float g0 = WINDOW_A + gap * JOINT;
            float g1 = g0 + JOINT;
            float a0 = Math.max(g0, start);
            float a1 = Math.min(g1, 4.6290555f);
            // a0 and a1 are already clipped, so in gaps 0 and 11 the half-arcs still start and
            // stop at the casing edge.
            if (inPort(gap)) {
                // The tube skips the port's middle, where the glass goes.
                float mid = (g0 + g1) * 0.5f;
                arc(vc, p, a0, mid - PORT_HALF, lights);
                arc(vc, p, mid + PORT_HALF, a1, lights);
            } else {
                arc(vc, p, a0, a1, lights);
            }
        }
    }

    private static void arc(VertexConsumer vc, PoseStack.Pose p, float a0, float a1, AccelDraw.Light lights) {
        // Skips spans that are empty or reversed, which clipping can produce at the ends, so torus
        // is never asked for a zero-length arc.
        if (a1 - a0 < 1e-4f) return;
        // About one segment per 0.05 radians, with at least one. A full joint of π/6 (about 0.524)
        // gives 11 steps.
        int steps = Math.max(1, (int) Math.ceil((a1 - a0) / 0.05f));
        AccelDraw.torus(vc, p, R, Y, TUBE_R, a0, a1, steps, 12, 0xFFFFFF, 1f, lights, 2f);
    }

    private static void clamps(VertexConsumer vc, PoseStack pose, AccelDraw.Light lights) {
        PoseStack.Pose p = pose.last();

        // A banded clamp with four bolts at every joint.
        for (int k = 1; k < 12; k++) {
            float a = WINDOW_A + k * JOINT;
            int l = lights.at(R * Mth.cos(a), Y, R * Mth.sin(a));
            // The band spans ±d around the joint and the darker lips reach out to ±lip. At R = 6
            // these are about 0.08 and 0.13 blocks along the ring.
            float d = 0.013333333f, lip = 0.021666666f;
            AccelDraw.cylinder(vc, p, on(a - d, 0, 0), on(a + d, 0, 0), CLAMP_R, 16, STEEL_C, 1f, l, 1f, true);
            AccelDraw.cylinder(vc, p, on(a - lip, 0, 0), on(a - d, 0, 0), 0.36f, 16, STEEL_DARK, 1f, l, 1f, false);
            AccelDraw.cylinder(vc, p, on(a + d, 0, 0), on(a + lip, 0, 0), 0.36f, 16, STEEL_DARK, 1f, l, 1f, false);
            for (int i = 0; i < 4; i++) {
                // Places the four bolts at 45°, 135°, 225° and 315° around the tube cross-section,
                // on a 0.38 circle just inside CLAMP_R.
                float t = (float) Math.PI / 2 * i + (float) Math.PI / 4;
                float dr = 0.38f * Mth.cos(t), dy = 0.38f * Mth.sin(t);
                AccelDraw.cylinder(vc, p, on(a - 0.023333333f, dr, dy), on(a + 0.023333333f, dr, dy),
                        0.035f, 6, STEEL_DARK, 1f, l, 1f, true);
            }
        }

        // Collars on both sides of each port.
        for (int gap : PORTS) {
            // A port sits in the middle of its gap. Keep this formula in step with ring() and
            // glass() so collars, holes and glass panes stay lined up.
            float mid = WINDOW_A + (gap + 0.5f) * JOINT;
            for (int s = -1; s <= 1; s += 2) {
                float a = mid + s * PORT_HALF;
                int l = lights.at(R * Mth.cos(a), Y, R * Mth.sin(a));
                AccelDraw.cylinder(vc, p, on(a - 0.0058333334f, 0, 0), on(a + 0.0058333334f, 0, 0),
                        0.355f, 16, STEEL_C, 1f, l, 1f, true);
            }
        }
    }

    /**
     * The tags: eleven small plates just outside the ring, one per joint.
     * While {@code charge} is above zero they are fully lit and tinted by it.
     */
    private static void tags(VertexConsumer vc, PoseStack pose, AccelDraw.Light lights, float charge) {
        // The tint fades from the paler blue at charge 1 toward the deeper blue as the charge
        // falls. Exactly zero uses the unlit colour and world light instead.
        int colour = charge > 0f ? mix(0xBFE6FF, 0x8FD2FF, 1f - charge) : TAG_OFF;
        for (int j = 1; j < 12; j++) {
            float a = WINDOW_A + j * JOINT;
            pose.pushPose();
            pose.translate((R + CLAMP_R) * Mth.cos(a), Y, (R + CLAMP_R) * Mth.sin(a));
            // Turns the plate's local +Z to face outward from the ring at angle a. The stands use
            // the same turn.
            pose.mulPose(Axis.YP.rotation((float) (Math.PI / 2) - a));
            int l = charge > 0f ? FULL : lights.at(R * Mth.cos(a), Y, R * Mth.sin(a));
            AccelDraw.box(vc, pose.last(), -0.06f, -0.04f, -0.010f, 0.06f, 0.04f, 0.012f, colour, l);
            pose.popPose();
        }
    }

    private static void stands(VertexConsumer vc, PoseStack pose, AccelDraw.Light lights) {
        for (int i = 0; i < 8; i++) {
            // Eight stands, evenly spaced at 45°, with stand 0 at the window angle.
            float a = WINDOW_A + i * (float) Math.PI / 4f;
            int l = lights.at(R * Mth.cos(a), 0.5f, R * Mth.sin(a));
            pose.pushPose();
            pose.translate(R * Mth.cos(a), 0, R * Mth.sin(a));
            pose.mulPose(Axis.YP.rotation((float) (Math.PI / 2) - a));
            PoseStack.Pose p = pose.last();
            AccelDraw.box(vc, p, -0.36f, 0f, -0.42f, 0.36f, 0.08f, 0.42f, STEEL_DARK, l); // base
            AccelDraw.box(vc, p, -0.17f, 0.08f, -0.21f, 0.17f, 0.98f, 0.21f, STEEL_C, l); // leg
            AccelDraw.box(vc, p, -0.20f, 0.60f, -0.24f, 0.20f, 0.66f, 0.24f, STEEL_DARK, l); // cross strap
            if (i != 0) { // stand 0 sits under the window casing
                AccelDraw.box(vc, p, -0.22f, 0.98f, -0.38f, 0.22f, 1.10f, 0.38f, STEEL_DARK, l); // cuff
                AccelDraw.box(vc, p, -0.12f, 1.10f, 0.30f, 0.12f, 1.56f, 0.38f, STEEL_C, l); // jaw face +Z
                AccelDraw.box(vc, p, -0.12f, 1.10f, -0.38f, 0.12f, 1.56f, -0.30f, STEEL_C, l); // jaw face -Z
                AccelDraw.box(vc, p, -0.06f, 1.79f, -0.32f, 0.06f, 1.85f, 0.32f, STEEL_C, l); // top bar
                AccelDraw.box(vc, p, -0.06f, 1.50f, 0.30f, 0.06f, 1.85f, 0.34f, STEEL_C, l); // side +Z
                AccelDraw.box(vc, p, -0.06f, 1.50f, -0.34f, 0.06f, 1.85f, -0.30f, STEEL_C, l); // side -Z
            }
            pose.popPose();
        }
    }

    /** The window casing's local frame: at -Z on the ring, turned half around. */
    static void windowFrame(PoseStack pose) {
        pose.translate(0, 0, -R);
        pose.mulPose(Axis.YP.rotation((float) Math.PI));
    }

    private static void casing(VertexConsumer vc, PoseStack pose, AccelDraw.Light lights) {
        int l = lights.at(0, Y, -R);
        pose.pushPose();
        windowFrame(pose);

        PoseStack.Pose p = pose.last();
        AccelDraw.box(vc, p, -0.50f, 1.00f, -0.44f, 0.50f, 1.12f, 0.44f, STEEL_C, l);   // sill
        AccelDraw.box(vc, p, -0.50f, 1.88f, -0.44f, 0.50f, 2.00f, 0.44f, STEEL_C, l);   // lintel
        for (int s = -1; s <= 1; s += 2) {
            // Side wall.
            AccelDraw.box(vc, p, s < 0 ? -0.50f : 0.38f, 1.12f, -0.44f, s < 0 ? -0.38f : 0.50f, 1.88f, 0.44f, STEEL_C, l);
            // Window frame posts on both faces.
            for (int f = -1; f <= 1; f += 2) {
                float z0 = f < 0 ? -0.44f : 0.38f, z1 = f < 0 ? -0.38f : 0.44f;
                AccelDraw.box(vc, p, s < 0 ? -0.38f : 0.30f, 1.12f, z0, s < 0 ? -0.30f : 0.38f, 1.88f, z1, STEEL_DARK, l);
                for (float y : new float[]{1.20f, 1.50f, 1.80f}) { // bolt caps
                    float x = s * 0.44f, zz = f * 0.445f;
                    AccelDraw.box(vc, p, x - 0.02f, y - 0.02f, zz - 0.01f, x + 0.02f, y + 0.02f, zz + 0.01f, STEEL_DARK, l);
                }
            }
            // Collar where the tube meets the casing.
            Vector3f a = new Vector3f(s * 0.50f, Y, 0), b = new Vector3f(s * 0.60f, Y, 0);
            AccelDraw.cylinder(vc, p, a, b, 0.4f, 16, STEEL_C, 1f, l, 1f, true);
        }
        // Block on the sill, cap on the lintel and the valve stem.
        AccelDraw.box(vc, p, -0.09f, 1.12f, -0.09f, 0.09f, 1.22f, 0.09f, STEEL_DARK, l);
        AccelDraw.box(vc, p, -0.13f, 2.00f, -0.13f, 0.13f, 2.08f, 0.13f, STEEL_C, l);
        AccelDraw.cylinder(vc, p, new Vector3f(0, 2.08f, 0), new Vector3f(0, 2.26f, 0), 0.045f, 8, STEEL_C, 1f, l, 1f, true);
        pose.popPose();
    }

    /**
     * The hatch wheel on top of the casing, turned 15 degrees per notch: a rim,
     * five spokes, a hub and one dark grip on the rim.
     */
    private static void valve(VertexConsumer vc, PoseStack pose, AccelDraw.Light lights, float notches) {
        int l = lights.at(0, 2.2f, -R);
        pose.pushPose();
        windowFrame(pose);
        pose.translate(0, 2.24f, 0);
        // Each notch turns the wheel 15°, so 24 notches make a full turn. Because the valve value
        // is lerped, the wheel turns smoothly between ticks.
        pose.mulPose(Axis.YP.rotationDegrees(-notches * 15f));
        PoseStack.Pose p = pose.last();
        float rim = 0.28f;
        int n = 20;
        for (int i = 0; i < n; i++) { // the rim ring
            float a0 = i * (float) (Math.PI * 2) / n, a1 = (i + 1) * (float) (Math.PI * 2) / n;
            AccelDraw.cylinder(vc, p, new Vector3f(rim * Mth.cos(a0), 0, rim * Mth.sin(a0)),
                    new Vector3f(rim * Mth.cos(a1), 0, rim * Mth.sin(a1)), 0.032f, 6, RED, 1f, l, 1f, false);
        }
        for (int i = 0; i < 5; i++) { // spokes
            float a = i * (float) (Math.PI * 2) / 5f;
            AccelDraw.cylinder(vc, p, new Vector3f(0, 0, 0),
                    new Vector3f(rim * Mth.cos(a), 0, rim * Mth.sin(a)), 0.018f, 6, RED, 1f, l, 1f, false);
        }
        AccelDraw.cylinder(vc, p, new Vector3f(0, -0.04f, 0), new Vector3f(0, 0.05f, 0), 0.065f, 10, RED, 1f, l, 1f, true); // hub
        // the grip keeps its place on the wheel so you can see it turning
        AccelDraw.cylinder(vc, p, new Vector3f(rim, 0, 0), new Vector3f(rim, 0.14f, 0), 0.026f, 8, DARK, 1f, l, 1f, true);
        pose.popPose();
    }

    /**
     * The crystal: a six-sided prism with a pointed tip at each end, centred
     * at height {@link #Y} and sized by {@code scale}.
     */
    static void crystal(VertexConsumer vc, PoseStack.Pose p, int light, float scale) {
        float rr = 0.10f * scale; // radius of the prism
        float y0 = Y - 0.20f * scale, y1 = Y + 0.20f * scale; // bottom and top of the sides
        int steps = 6;
        float lon0 = 0.3f; // starting angle of the first face
        for (int i = 0; i < steps; i++) {
            float a0 = i * (float) (Math.PI * 2) / steps + lon0;
            float a1 = (i + 1) * (float) (Math.PI * 2) / steps + lon0;
            float x0 = rr * Mth.cos(a0), z0 = rr * Mth.sin(a0);
            float x1 = rr * Mth.cos(a1), z1 = rr * Mth.sin(a1);
            // Face normals point out through the middle of each face. The tips tilt the normal by
            // ±0.6 in y without renormalising.
            float nx = Mth.cos((a0 + a1) * 0.5f), nz = Mth.sin((a0 + a1) * 0.5f);
            int c = i % 3 == 0 ? CRYSTAL_LIGHT : i % 3 == 1 ? CRYSTAL : CRYSTAL_DARK;
            // These local R, G, B hide the class constant R, so the ring radius is not reachable
            // inside this loop.
            float R = AccelDraw.r(c), G = AccelDraw.g(c), B = AccelDraw.b(c);
            // side face
            AccelDraw.v(vc, p, x0, y0, z0, 0, 0, R, G, B, 1f, light, nx, 0f, nz);
            AccelDraw.v(vc, p, x1, y0, z1, 0, 0, R, G, B, 1f, light, nx, 0f, nz);
            AccelDraw.v(vc, p, x1, y1, z1, 0, 0, R, G, B, 1f, light, nx, 0f, nz);
            AccelDraw.v(vc, p, x0, y1, z0, 0, 0, R, G, B, 1f, light, nx, 0f, nz);
            // top tip
            AccelDraw.v(vc, p, x0, y1, z0, 0, 0, R, G, B, 1f, light, nx, 0.6f, nz);
            AccelDraw.v(vc, p, x1, y1, z1, 0, 0, R, G, B, 1f, light, nx, 0.6f, nz);
            // The tip is built as a quad whose last two vertices are the same apex, so each face
            // becomes a triangle within the quad-based buffer.
            AccelDraw.v(vc, p, 0f, y1 + 0.1f * scale, 0f, 0, 0, R, G, B, 1f, light, nx, 0.6f, nz);
            AccelDraw.v(vc, p, 0f, y1 + 0.1f * scale, 0f, 0, 0, R, G, B, 1f, light, nx, 0.6f, nz);
            // bottom tip, darker
            AccelDraw.v(vc, p, x1, y0, z1, 0, 0, R * .8f, G * .8f, B * .8f, 1f, light, nx, -0.6f, nz);
            AccelDraw.v(vc, p, x0, y0, z0, 0, 0, R * .8f, G * .8f, B * .8f, 1f, light, nx, -0.6f, nz);
            AccelDraw.v(vc, p, 0f, y0 - 0.1f * scale, 0f, 0, 0, R * .8f, G * .8f, B * .8f, 1f, light, nx, -0.6f, nz);
            AccelDraw.v(vc, p, 0f, y0 - 0.1f * scale, 0f, 0, 0, R * .8f, G * .8f, B * .8f, 1f, light, nx, -0.6f, nz);
        }
    }

    /**
     * The steel parts of the central rig: base plate, pedestal, posts and the
     * disc with its rings and leads.
     */
    private static void rigSteel(VertexConsumer vc, PoseStack pose, AccelDraw.Light lights) {
        int l = lights.at(0, Y, -0.6f);
        PoseStack.Pose p = pose.last();

        AccelDraw.box(vc, p, -0.48f, 0f, -0.44f, 0.48f, 0.07f, 0.44f, STEEL_DARK, l); // base plate
        AccelDraw.box(vc, p, -0.25f, 0.07f, -0.20f, 0.25f, 0.80f, 0.20f, STEEL_C, l); // pedestal
        AccelDraw.box(vc, p, -0.27f, 0.30f, -0.22f, 0.27f, 0.34f, 0.22f, STEEL_DARK, l); // pedestal band
        AccelDraw.box(vc, p, -0.44f, 0.74f, -0.17f, 0.44f, 0.88f, 0.17f, STEEL_C, l); // cross bar
        AccelDraw.box(vc, p, -0.44f, 0.88f, -0.17f, -0.34f, 1.12f, 0.17f, STEEL_C, l); // -X post
        AccelDraw.box(vc, p, 0.34f, 0.88f, -0.17f, 0.44f, 1.12f, 0.17f, STEEL_C, l); // +X post
        // The disc and the rings on its -Z face.
        AccelDraw.cylinder(vc, p, new Vector3f(0, DISC_Y, -DISC_T), new Vector3f(0, DISC_Y, DISC_T),
                DISC_R, 40, STEEL_C, 1f, l, 3.0f, true);
        // These slightly different negative z offsets stack the annuli just in front of the disc
        // face at -DISC_T, so they don't z-fight with it or with each other.
        AccelDraw.annulus(vc, p, 0, DISC_Y, -0.122999996f, 0.56f, DISC_R, 40, 0xE6EAEE, 1f, l, true); // outer ring
        AccelDraw.annulus(vc, p, 0, DISC_Y, -0.124f, 0.27f, 0.33f, 32, DARK, 1f, l, true);
        AccelDraw.annulus(vc, p, 0, DISC_Y, -0.124f, 0f, 0.24f, 32, 0x1A1D22, 1f, l, true); // dark centre
        AccelDraw.annulus(vc, p, 0, DISC_Y, -0.12799999f, 0.18f, 0.21f, 32, 0xB9C0C8, 1f, l, true); // inner ring
        // Eight short leads around the face.
        for (int i = 0; i < 8; i++) {
            float a = i * (float) (Math.PI * 2) / 8f + 0.2f;
            float x = 0.46f * Mth.cos(a), y = DISC_Y + 0.46f * Mth.sin(a);
            AccelDraw.cylinder(vc, p, new Vector3f(x, y, -DISC_T), new Vector3f(x, y, -0.14999999f),
                    0.03f, 6, STEEL_DARK, 1f, l, 1f, true);
        }
        // Back face ring.
        AccelDraw.annulus(vc, p, 0, DISC_Y, 0.122999996f, 0.15f, 0.3f, 32, STEEL_DARK, 1f, l, false);
    }

    /**
     * The flat-coloured parts of the central rig: the triangle on the disc
     * face (lit by the core glow), three clamps around the disc, the boxes
     * and the cables.
     */
    private static void rigFlat(VertexConsumer vc, PoseStack pose, AccelDraw.Light lights, Look look) {
        int l = lights.at(0, Y, -0.6f);
        PoseStack.Pose p = pose.last();
        float z = -0.14999999f; // in front of the disc's -Z face

        // The triangle brightens with the core glow.
        float g = AcceleratorBlockEntity.coreGlow(look.phase(), look.age());
        // g is scaled by 1.4 so the triangle reaches full brightness once the glow passes about
        // 0.71. While any glow is present it is drawn at full light.
        int tri = g > 0f ? mix(CORE_OFF, 0xE8F6FF, Math.min(1f, g * 1.4f)) : CORE_OFF;
        int triLight = g > 0f ? FULL : l;

        Vector3f[] v = triangle(z);
        for (int i = 0; i < 3; i++) {
            float a = (float) Math.PI / 2 + i * (float) (Math.PI * 2) / 3;
            Vector3f out = new Vector3f(0.19f * Mth.cos(a), DISC_Y + 0.19f * Mth.sin(a), z + 0.01f);
            Vector3f in = new Vector3f(0.075f * Mth.cos(a), DISC_Y + 0.075f * Mth.sin(a), z + 0.01f);
            AccelDraw.cylinder(vc, p, out, in, 0.016f, 4, 0x8C939C, 1f, l, 1f, true); // spoke
            // Edges run from corner i to corner (i+1) % 3, which closes the loop. The spokes point
            // up at π/2, while triangle() starts at -π/2.
            AccelDraw.cylinder(vc, p, v[i], v[(i + 1) % 3], 0.022f, 4, tri, 1f, triLight, 1f, true); // triangle edge
        }

        // Three clamps around the disc rim.
        for (float deg : new float[]{135, 215, 325}) {
            pose.pushPose();
            pose.translate(0, DISC_Y, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(deg));
            PoseStack.Pose q = pose.last();
            AccelDraw.box(vc, q, 0.64f, -0.07f, -0.22f, 0.78f, 0.07f, 0.22f, CLAMP_BLUE, l);
            AccelDraw.box(vc, q, 0.50f, -0.07f, -0.22f, 0.66f, 0.07f, -0.12f, CLAMP_BLUE, l);
            AccelDraw.box(vc, q, 0.50f, -0.07f, 0.12f, 0.66f, 0.07f, 0.22f, CLAMP_BLUE, l);
            AccelDraw.box(vc, q, 0.78f, -0.05f, -0.20f, 0.80f, 0.05f, 0.20f, CLAMP_BLUE_DARK, l);
            AccelDraw.cylinder(vc, q, new Vector3f(0.56f, 0, -0.22f), new Vector3f(0.56f, 0, -0.46f), 0.016f, 6, 0xA9B0B8, 1f, l, 1f, true);
            AccelDraw.cylinder(vc, q, new Vector3f(0.56f, -0.11f, -0.46f), new Vector3f(0.56f, 0.11f, -0.46f), 0.012f, 6, 0xA9B0B8, 1f, l, 1f, true);
            pose.popPose();
        }

        AccelDraw.box(vc, p, 0.16f, 1.74f, 0.12f, 0.46f, 2.02f, 0.40f, BLACK, l);
        AccelDraw.box(vc, p, -0.68f, 1.28f, -0.08f, -0.50f, 1.58f, 0.20f, BLACK, l);
        int glass = 0x9AA1AA;
        AccelDraw.box(vc, p, -0.72f, 1.36f, 0.00f, -0.68f, 1.50f, 0.12f, glass, l);
        for (int i = 0; i < 4; i++) { // four orange cables down to the floor
            float x = -0.27f + i * 0.18f;
            cable(vc, p, l, ORANGE, 0.034f,
                    new Vector3f(x, 1.86f, 0.13f), new Vector3f(x * 1.1f, 2.30f, 0.32f),
                    new Vector3f(x * 1.3f, 1.60f, 0.92f), new Vector3f(x * 1.5f, 0.04f, 1.05f));
        }
        // A black cable from the -X box down to the floor.
        cable(vc, p, l, BLACK, 0.030f,
                new Vector3f(-0.60f, 1.28f, 0.06f), new Vector3f(-0.80f, 0.90f, -0.05f),
                new Vector3f(-0.95f, 0.25f, -0.15f), new Vector3f(-1.10f, 0.03f, -0.30f));
    }

    /** The triangle's three corners at depth {@code z}, one corner straight down. */
    static Vector3f[] triangle(float z) {
        Vector3f[] v = new Vector3f[3];
        for (int i = 0; i < 3; i++) {
            float a = -(float) Math.PI / 2 + i * (float) (Math.PI * 2) / 3;
            v[i] = new Vector3f(TRI * Mth.cos(a), DISC_Y + TRI * Mth.sin(a), z);
        }
        return v;
    }

    /** A cubic-bezier tube through four control points, in twelve segments. */
    private static void cable(VertexConsumer vc, PoseStack.Pose p, int light, int rgb, float radius,
                              Vector3f a, Vector3f b, Vector3f c, Vector3f d) {
        Vector3f prev = a;
        int n = 12;
        for (int i = 1; i <= n; i++) {
            // t runs from 1/12 to 1, and the starting point a is the first prev, so the twelve
            // pieces are joined end to end from a to d.
            float t = i / (float) n, u = 1 - t;
            // bezier: u³a + 3u²t·b + 3ut²·c + t³·d
            Vector3f q = new Vector3f(a).mul(u * u * u)
                    .add(new Vector3f(b).mul(3f * u * u * t))
                    .add(new Vector3f(c).mul(3f * u * t * t))
                    .add(new Vector3f(d).mul(t * t * t));
            AccelDraw.cylinder(vc, p, prev, q, radius, 6, rgb, 1f, light, 1f, false);
            prev = q;
        }
    }

    // ── Glass layer ──────────────────────────────────────────────────────

    /**
     * The translucent glass: a tube section over each port and the two window
     * panes in the casing.
     */
    private static void glass(VertexConsumer vc, PoseStack late, AccelDraw.Light lights) {
        PoseStack.Pose p = late.last();
        for (int gap : PORTS) {
            float mid = WINDOW_A + (gap + 0.5f) * JOINT;
            AccelDraw.torus(vc, p, R, Y, 0.31f, mid - PORT_HALF, mid + PORT_HALF,
                    4, 12, 0xD8F0FF, 0.42f, lights, 1f);
        }

        int l = lights.at(0, Y, -R);
        late.pushPose();
        windowFrame(late);
        PoseStack.Pose w = late.last();
        for (int f = -1; f <= 1; f += 2) { // the pane, both faces
            float z = f * 0.41f;
            // Both faces are drawn at z = ±0.41 with the normal's z set to f, so the pane shows
            // from either side of the casing.
            AccelDraw.v(vc, w, -0.30f, 1.12f, z, 0, 1, 0.85f, 0.94f, 1f, 0.40f, l, 0, 0, f);
            AccelDraw.v(vc, w, 0.30f, 1.12f, z, 1, 1, 0.85f, 0.94f, 1f, 0.40f, l, 0, 0, f);
            AccelDraw.v(vc, w, 0.30f, 1.88f, z, 1, 0, 0.85f, 0.94f, 1f, 0.40f, l, 0, 0, f);
            AccelDraw.v(vc, w, -0.30f, 1.88f, z, 0, 0, 0.85f, 0.94f, 1f, 0.40f, l, 0, 0, f);
        }
        late.popPose();
    }

    /** Per-channel linear blend between two packed RGB colours. */
    static int mix(int a, int b, float t) {
        // The clamp keeps the blend inside the two colours. For example, callers passing g * 1.4
        // above 1 get exactly b. The casts truncate, so a channel mix can fall one short of a
        // rounded value.
        t = Mth.clamp(t, 0f, 1f);
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int c = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | c;
    }

}
