package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.client.cape.CapeRigs;
import com.melmelix.ironman.hulkbuster.anim.HbRig;
import com.melmelix.ironman.suit.client.ReactorColours;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Builds, poses and draws the Hulkbuster model. */
public final class HulkbusterDraw {
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/hulkbuster/mark44.png");
    /** Emissive texture layer. */
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/hulkbuster/mark44_glow.png");
    /** Push the glow pass past the mesh so the emissive never z-fights the plates. */
    public static final float GLOW_PUSH = 0.03f;

    // Bone index -> part, in anim.pose() order.
    // 0 head 1 torso 2 r_arm 3 r_forearm 4 l_arm 5 l_forearm 6 r_leg 7 r_shin 8 l_leg 9 l_shin
    private static ModelPart root;
    private static ModelPart[] bones;

    private HulkbusterDraw() {}

    public static ModelPart model() {
        if (root == null) {
            root = HulkbusterModel.build();
            bones = new ModelPart[10];
            // Built once and cached; bones holds references into this same tree, so the indices
            // stay valid for as long as root does.
            bones[0] = root.getChild("head");
            bones[1] = root.getChild("torso");
            bones[2] = root.getChild("right_arm");
            // Forearms are children of the arm parts, so their pose is relative to the arm and
            // chain() must list the arm first.
            bones[3] = bones[2].getChild("right_forearm");
            bones[4] = root.getChild("left_arm");
            bones[5] = bones[4].getChild("left_forearm");
            bones[6] = root.getChild("right_leg");
            bones[7] = bones[6].getChild("right_shin");
            bones[8] = root.getChild("left_leg");
            bones[9] = bones[8].getChild("left_shin");
        }
        return root;
    }

    /** Bone part by index — for callers outside this package. */
    public static ModelPart bone(int boneIdx) {
        model();
        // No bounds check: boneIdx must be 0 to 9, and anything else throws.
        return bones[boneIdx];
    }

    /** Push an animator pose onto the rig: six values (rotation, then offset) per bone. */
    public static void apply(HulkbusterAnimator anim) {
        model();
        float[] p = anim.pose();
        for (int i = 0; i < 10; i++) {
            ModelPart b = bones[i];
            // Each frame starts from the rest pose; without the reset the += below would pile up
            // across frames.
            b.resetPose();
            // The pose array holds 60 floats: bone i reads slots i*6 to i*6+5 as xRot, yRot, zRot,
            // x, y, z. For example bone 3 reads slots 18 to 23.
            int k = i * 6;
            b.xRot += p[k];
            b.yRot += p[k + 1];
            b.zRot += p[k + 2];
            b.x += p[k + 3];
            b.y += p[k + 4];
            b.z += p[k + 5];
            if (i == 2 || i == 4) { // rigid arms — deltoid mass follows the lift
                // HbRig.shoulder writes the offset into the shared SHIFT buffer, which is read
                // back straight away, so this is single-threaded render use only.
                HbRig.shoulder(p[k + 2], i == 2, SHIFT);
                b.x += SHIFT[0];
                b.y += SHIFT[1];
                b.z += SHIFT[2];
            }
        }
    }

    /**
     * Reused scratch buffer that avoids an allocation per arm per frame.
     */
    private static final float[] SHIFT = new float[3];

    /** Render the full Hulkbuster; {@code anim} drives the pose. */
    public static void render(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                              HulkbusterAnimator anim, float scale, boolean emissiveDetail) {
        apply(anim);
        pose.pushPose();
        pose.scale(scale, scale, scale);
        // 57.295776 is 180 over pi, so radians become degrees; 0.5 rad gives about 28.6 degrees.
        pose.mulPose(Axis.ZP.rotationDegrees(anim.rootRz * 57.295776f)); // bank
        if (Math.abs(anim.rootRx) > 1e-4f) { // lean
            // Translate, rotate, translate back pitches about y = PITCH_PIVOT instead of the
            // origin.
            pose.translate(0, PITCH_PIVOT, 0);
            pose.mulPose(Axis.XP.rotationDegrees(-anim.rootRx * 57.295776f));
            pose.translate(0, -PITCH_PIVOT, 0);
        }
        // Flips the Y-down model space into world space; flame directions and LIGHTS are written
        // in the flipped space.
        pose.scale(-1, -1, 1);
        // Root offsets are in model pixels, 16 per block, so rootY = 8 lifts the model by half a
        // block.
        pose.translate(anim.rootX / 16f, -1.501f + anim.rootY / 16f, anim.rootZ / 16f);
        // Runs after apply() so the cape reads this frame's bone pose.
        CapeRigs.mark44(pose, root, bones);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        HulkbusterMesh.render(pose, root, bones, vc, light, overlay, false, 0);
        // no emissive layers in the shadow pass
        if (emissiveDetail && !ShaderCompat.shadowPass()) {
            renderGlow(pose, buffers.getBuffer(RenderType.eyes(GLOW)));
            lights(pose, buffers, anim.reactorGlow);
            // The summed threshold skips the jet setup while every thruster is near idle; jets()
            // checks each one again.
            if (anim.thrustBoots + anim.thrustPalms + anim.thrustBack > 0.02f) {
                jets(pose, buffers, anim, scale);
            }
        }
        pose.popPose();
    }

    // --- real lights ----------------------------------------------------------------------------

    private static final ResourceLocation HALO =
            MelmeLixMod.id("textures/misc/soft_glow.png");
    /** Halo size per light size. */
    private static final float HALO_PER_SIZE = 0.95f;
    /** Chest-core halo boost. */
    private static final float CORE_HALO = 2.4f;

    /**
     * Draws a halo quad at each model light, facing along the light's normal; the chest core is
     * larger, and everything grows and brightens with {@code overdrive}.
     */
    private static void lights(PoseStack pose, MultiBufferSource buffers, float overdrive) {
        // Under LowPerf the halos come back once overdrive reaches 0.05.
        if (LowPerf.on() && overdrive < 0.05f) return; // LowPerf skips the halos unless overdriven
        // idle shimmer, faster with overdrive
        float t = (System.nanoTime() % 100_000_000_000L) / 1e9f;
        // The phase wraps every 100 s so the float keeps enough precision; k stays within 0.7 to
        // 1.0.
        float k = 0.85f + 0.15f * (float) Math.sin(t * (4f + 10f * overdrive));
        boolean deferred = LateGlow.deferring();
        for (float[] l : HulkbusterModel.LIGHTS) {
            int bone = (int) l[0];
            // translateAndRotate works down from the root, so a shin needs its parent leg applied
            // first.
            ModelPart[] chain = bone == 7 ? chain(6, 7)   // shin lights need the leg transform first
                              : bone == 9 ? chain(8, 9)
                              : chain(bone);
            // A light is hidden if the root or any bone in its chain is hidden.
            boolean on = root.visible;
            for (ModelPart part : chain) on &= part.visible;
            if (!on) continue;
            boolean core = bone == 1;
            // queue is floored at -0.6 so that 1 + 0.9 * queue stays at or above 0.46 and the halo
            // never flips or collapses.
            float queue = Math.max(-0.6f, core ? overdrive : overdrive * 0.4f);
            // Light size is floored at 2 px. For example a 2 px core at queue 0 gives 2 * 0.95 *
            // 2.4 / 16 ≈ 0.285 blocks.
            float half = Math.max(l[7], 2f) * HALO_PER_SIZE * (core ? CORE_HALO : 1f) * (1f + 0.9f * queue) / 16f;
            float[] c = ReactorColours.halo(
                    Math.min(1.6f, (core ? k : k * 0.8f) * (1f + 0.6f * queue)));
            pose.pushPose();
            root.translateAndRotate(pose);
            for (ModelPart part : chain) part.translateAndRotate(pose);
            // Pushed out along the light normal by twice the mesh glow offset so the halo sits in
            // front of the glow layer.
            pose.translate((l[1] + l[4] * GLOW_PUSH * 2f) / 16f,
                    (l[2] + l[5] * GLOW_PUSH * 2f) / 16f,
                    (l[3] + l[6] * GLOW_PUSH * 2f) / 16f);
            // Turns the quad's +Z to face along the light normal.
            pose.mulPose(new Quaternionf().rotationTo(0, 0, 1, l[4], l[5], l[6]));
            if (deferred) {
                // The pose is snapshotted now; the callback draws later with that snapshot.
                LateGlow.defer(pose.last(), (ps, b) -> FxDraw.quad(
                        b.getBuffer(RenderType.eyes(HALO)), ps.last(), half, c, 0xF000F0));
            } else {
                FxDraw.quad(buffers.getBuffer(RenderType.eyes(HALO)), pose.last(), half, c, 0xF000F0);
            }
            pose.popPose();
        }
    }

    // --- thruster flames ----------------------------------------------------------------------

    // Model-space nozzle points (16 px/block) and flame directions, taken through the live
    // bone transforms each frame.
    private static final Vector3f SOLE = new Vector3f(-2.092655f, 23.275160f, 5.640615f);
    private static final Vector3f DOWN = new Vector3f(0, 1, 0); // model +Y is flame-down (model is Y-flipped)
    private static final Vector3f PALM = new Vector3f(-2.000892f, 15.813423f, -13.970354f);
    private static final Vector3f BACK_L = new Vector3f(5.101165f, 0.38505f, 17.3556f);
    private static final Vector3f BACK_R = new Vector3f(-5.101165f, 0.38505f, 17.3556f);
    private static final Vector3f BACK_DIR = new Vector3f(0, 0.35f, 1f);
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /** One firing nozzle, in the pose's output space. */
    private record Jet(Vec3 at, Vec3 dir, float size, float power) {}

    private static void jets(PoseStack pose, MultiBufferSource buffers, HulkbusterAnimator anim, float scale) {
        List<Jet> fired = new ArrayList<>(6);
        // Mirroring x gives the left-side nozzle from the right-side point.
        float s = -1; // left-side nozzles mirror the right ones in x
        if (anim.thrustBoots > 0.02f) {
            fired.add(jet(pose, chain(6, 7), SOLE, DOWN, 1.0f, anim.thrustBoots));
            fired.add(jet(pose, chain(8, 9), new Vector3f(SOLE.x * s, SOLE.y, SOLE.z), DOWN, 1.0f, anim.thrustBoots));
        }
        if (anim.thrustPalms > 0.02f) {
            fired.add(jet(pose, chain(2, 3), PALM, DOWN, 0.7f, anim.thrustPalms));
            fired.add(jet(pose, chain(4, 5), new Vector3f(PALM.x * s, PALM.y, PALM.z), DOWN, 0.7f, anim.thrustPalms));
        }
        if (anim.thrustBack > 0.02f) {
            fired.add(jet(pose, chain(1), BACK_L, BACK_DIR, 0.8f, anim.thrustBack));
            fired.add(jet(pose, chain(1), BACK_R, BACK_DIR, 0.8f, anim.thrustBack));
        }
        if (fired.isEmpty()) return;
        // skip when the nozzles land more than 256 blocks out
        if (fired.get(0).at().lengthSqr() > 65536.0) return;
        // Time runs in 50 ms steps, which is one game tick per unit, and wraps every 100 s.
        float t = (System.nanoTime() % 100_000_000_000L) / 50_000_000f;
        boolean emissive = LateGlow.emissive();
        float burn = anim.boostW;
        if (LateGlow.deferring()) {
            LateGlow.defer((ps, b) -> {
                VertexConsumer vc = b.getBuffer(emissive ? RenderType.eyes(WHITE) : LateGlow.glowType());
                for (Jet j : fired) {
                    float pw = Math.min(1f, j.power());
                    HulkbusterFx.jet(vc, ps.last().pose(), j.at(), j.dir(), Vec3.ZERO,
                            (0.45f + 0.9f * pw) * j.size() * scale, 0.13f * j.size() * scale, 0.6f + 0.4f * pw, t, emissive);
                    // afterburner core on the boot and back nozzles only
                    if (burn > 0.02f && j.size() >= 0.8f) afterburner(vc, ps.last().pose(), j, burn, scale, t, emissive);
                }
            });
        } else { // drawn straight into the buffer; the nozzle points are already transformed
            VertexConsumer vc = buffers.getBuffer(RenderType.eyes(WHITE));
            // Identity matrix: jet() already baked the pose into the points, so applying it again
            // would transform them twice.
            Matrix4f id = new Matrix4f();
            for (Jet j : fired) {
                HulkbusterFx.jet(vc, id, j.at(), j.dir(), Vec3.ZERO,
                        (0.45f + 0.9f * j.power()) * j.size() * scale,
                        0.13f * j.size() * scale, 0.6f + 0.4f * j.power(), t, true);
            }
        }
    }

    /** Afterburner palette: orange flame and hot core. */
    private static final float[] BURN = {1.0f, 0.55f, 0.18f};
    private static final float[] BURN_HOT = {1.0f, 0.93f, 0.75f};

    /**
     * Holding boost lights the flame up — a hot afterburner core rides the normal emitter
     * flame. Same nozzles, same vertex format; only the core geometry and palette change.
     */
    private static void afterburner(VertexConsumer vc, Matrix4f m, Jet j, float burn,
                                    float scale, float t, boolean emissive) {
        // per-nozzle flicker phase from its x position — otherwise all engines pulse in lockstep
        float flick = 0.9f + 0.1f * (float) Math.sin(t * 3.1f + j.at().x * 5.0);
        // At full burn with size 1 and no flicker the afterburner is 3.0 * scale long.
        float len = (1.6f + 1.4f * burn) * j.size() * scale * flick; // whole afterburner, nozzle to tip
        HulkbusterFx.jet(vc, m, j.at(), j.dir(), Vec3.ZERO,
                len, 0.2f * j.size() * scale * burn, 0.9f * burn, t, emissive, BURN, BURN_HOT);
        if (LowPerf.on()) return;
        // hot shock diamonds at spaced slots down the column, fading further out
        for (int k = 1; k <= 3; k++) {
            // Diamonds sit at 22%, 44% and 66% of len; their alpha scales by 0.8, 0.6 and 0.4.
            Vec3 at = j.at().add(j.dir().scale(len * 0.22f * k));
            HulkbusterFx.jet(vc, m, at, j.dir(), Vec3.ZERO,
                    0.18f * scale, 0.09f * j.size() * scale * burn,
                    0.7f * burn * (1f - 0.2f * k), t, emissive, BURN_HOT, BURN_HOT);
        }
    }

    /**
     * Callers list parents before children, since the order is the order transforms apply.
     */
    private static ModelPart[] chain(int... idx) {
        ModelPart[] out = new ModelPart[idx.length];
        for (int i = 0; i < idx.length; i++) out[i] = bones[idx[i]];
        return out;
    }

    private static Jet jet(PoseStack pose, ModelPart[] chain, Vector3f offset, Vector3f dir, float size, float power) {
        pose.pushPose();
        // The root transform is not applied here, so the points come out in the space of the
        // current pose.
        for (ModelPart p : chain) p.translateAndRotate(pose);
        Matrix4f m = pose.last().pose();
        Vector3f at = m.transformPosition(new Vector3f(offset.x / 16f, offset.y / 16f, offset.z / 16f));
        // transformDirection ignores translation; normalize undoes any scale.
        Vector3f d = m.transformDirection(new Vector3f(dir)).normalize();
        pose.popPose();
        return new Jet(new Vec3(at.x, at.y, at.z),
                new Vec3(d.x, d.y, d.z), size, power);
    }

    /** Fullbright emissive pass pushed just ahead of the mesh. */
    static void renderGlow(PoseStack pose, VertexConsumer glowVc) {
        model();
        HulkbusterMesh.render(pose, root, bones, glowVc, 0xF000F0,
                OverlayTexture.NO_OVERLAY, true, GLOW_PUSH);
    }

    /** Draws the model with the given tints. */
    static void renderTinted(PoseStack pose, VertexConsumer vc, int light, int overlay, int[] argb) {
        model();
        HulkbusterMesh.renderTinted(pose, root, bones, vc, light, overlay, argb);
    }

    /** Draws the plain model into the given consumer. */
    static void renderSolid(PoseStack pose, VertexConsumer vc, int light, int overlay) {
        model();
        HulkbusterMesh.render(pose, root, bones, vc, light, overlay, false, 0);
    }

    /** Lean pivot y for the root pitch. */
    public static final float PITCH_PIVOT = 2.235938f;
}
