package com.melmelix.ultron.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.realm.chronopolis.client.TyrantModel;
import com.melmelix.quantum.realm.chronopolis.client.TyrantRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Poses the shared {@link UMesh} body through the entity's {@link UltronAnimator} and draws it with
 * per-part glow.
 *
 * <p>Holds the per-pose bone buffers (sized from {@code bones()} at pose time) plus the draw and
 * socket/bone read-out.</p>
 */
public final class UltronRig {
    /** Glow push — how far each emissive pass is pushed out from the shell. */
    private static final float GLOW_PUSH = 0.03F;

    public static TyrantModel.Data model() {
        return UMesh.prime();
    }

    /** The emitter amounts per glow channel: ch1 face, ch2 core, ch3 ring, ch4 veins, ch5 palms.
     *  The entity decides how strongly each part glows right now. */
    public static final class Glow {
        /**
         * Values above 1 are allowed; draw clamps each channel to 0..1 and uses only the core's
         * excess for an extra shell.
         */
        public float face, core, ring, vein, palm;

        public static Glow standard(float power) {
            Glow g = new Glow();
            // Fixed ratios against power: at power 1 the channels are 1, 0.95, 0.85, 0.6 and 0.3.
            g.face = power; g.core = 0.95F * power; g.ring = 0.85F * power; g.vein = 0.6F * power; g.palm = 0.3F * power;
            return g;
        }

        /** In-place set (one instance per entity, no per-frame allocation). */
        public Glow set(float face, float core, float ring, float vein, float palm) {
            this.face = face; this.core = core; this.ring = ring; this.vein = vein; this.palm = palm;
            return this;
        }
    }

    private float[] rot = new float[0];
    private float[] pos = new float[0];
    private Matrix4f[] mats = new Matrix4f[0];
    private final float[] glow = new float[6]; // raw 1..5 → mesh ch1..5 (ch0 pad)
    private TyrantModel.Data data;
    private float bodyYaw;
    private float size = 1f;

    /** Pose the rig for this entity's clip. Returns {@code false} while the model isn't loaded (nothing
     *  is drawn until then). */
    public boolean pose(Entity e, int token, String clip, float clipTime, float blendTicks, float partial, UltronAnimator.Motion m) {
        TyrantModel.Data d = model();
        if (d == null) return false;
        data = d;
        int nb = d.bones();
        // Buffers are reallocated only when the bone count changes, so one rig reuses the same
        // arrays and matrices every frame; rot and pos hold three floats per bone.
        if (rot.length != nb * 3) { // bone-count change → resize the buffers exactly
            rot = new float[nb * 3];
            pos = new float[nb * 3];
            mats = new Matrix4f[nb];
            for (int i = 0; i < nb; i++) mats[i] = new Matrix4f();
        }
        // The animator writes the pose into rot and pos in place, and the matrices are rebuilt
        // from those arrays right after, so the order matters.
        UltronAnimator.of(e).pose(d, e, token, clip, clipTime, blendTicks, partial, m,
                ShaderCompat.shadowPass(), rot, pos);
        TyrantModel.matrices(d, rot, pos, mats);
        // A living entity's body yaw is interpolated with the partial tick, taking the short way
        // round; any other entity uses its plain yaw.
        bodyYaw = e instanceof LivingEntity l ? Mth.rotLerp(partial, l.yBodyRotO, l.yBodyRot) : e.getYRot();
        // The model's own scale is multiplied by the entity scale, so a half-scale model on a
        // double-scale entity gives size 1.
        size = d.scale * (e instanceof LivingEntity l2 ? l2.getScale() : 1f);
        return true;
    }

    public float[] rot() { return rot; }

    public float[] pos() { return pos; }

    /** Rebuild the bone matrices from the rotation/position arrays — for callers that change this rig's
     *  per-bone state after {@link #pose}. */
    public void rebuild() {
        if (data != null) TyrantModel.matrices(data, rot, pos, mats);
    }

    public float bodyYaw() { return bodyYaw; }

    public TyrantModel.Data data() { return data; }

    /** Draws the body, then a glow pass with each channel clamped to 0..1; a core value above 1 adds a
     *  second, further pushed glow shell on the core channel. No glow in the shadow pass. */
    public void draw(PoseStack pose, MultiBufferSource buffers, int light, int overlay, Glow g) {
        if (data == null) return;
        boolean shadow = ShaderCompat.shadowPass();
        boolean low = LowPerf.on();
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
        pose.scale(size, size, size);
        TyrantModel.render(data, pose, mats, buffers.getBuffer(RenderType.entityCutoutNoCull(TyrantRenderer.TEX)),
                light, overlay, null, 0f, -1, !low);
        if (!shadow && g != null) {
            glow[1] = Mth.clamp(g.face, 0f, 1f);
            glow[2] = Mth.clamp(g.core, 0f, 1f);
            glow[3] = Mth.clamp(g.ring, 0f, 1f);
            glow[4] = Mth.clamp(g.vein, 0f, 1f);
            glow[5] = Mth.clamp(g.palm, 0f, 1f);
            // The glow pass is skipped when the clamped channels add up to 0.01 or less, so an
            // all-dark entity costs no extra draw.
            if (glow[1] + glow[2] + glow[3] + glow[4] + glow[5] > 0.01f)
                TyrantModel.render(data, pose, mats, buffers.getBuffer(RenderType.eyes(TyrantRenderer.GLOW)), 0xF000F0,
                        OverlayTexture.NO_OVERLAY, glow, GLOW_PUSH, -1, !low);
            if (g.core > 1f) { // core past 1: an extra core-only glow shell
                // The shared glow array is cleared so that only the core channel shows in the
                // second shell.
                Arrays.fill(glow, 0f);
                // The excess over 1 drives the shell, capped at 1: a core of 1.4 gives 0.4 here
                // and 1 in the first pass.
                glow[2] = Math.min(1f, g.core - 1f);
                TyrantModel.render(data, pose, mats, buffers.getBuffer(RenderType.eyes(TyrantRenderer.GLOW)), 0xF000F0,
                        OverlayTexture.NO_OVERLAY, glow, GLOW_PUSH * 2f, -1, !low);
            }
        }
        pose.popPose();
    }

    /** A glow-only afterimage of the current pose at {@code offset}, turned to {@code yaw}, with strength
     *  {@code k}. Skipped when faint, in the shadow pass and in low-perf mode. */
    public void ghost(PoseStack pose, MultiBufferSource buffers, Vec3 offset, float yaw, float k) {
        if (data == null || k <= 0.02f || ShaderCompat.shadowPass() || LowPerf.on()) return;
        pose.pushPose();
        pose.translate(offset.x, offset.y, offset.z);
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.scale(size, size, size);
        float v = Mth.clamp(k, 0f, 1f);
        // The strength is clamped to 0..1 and written to every slot before channel 0 is cleared.
        Arrays.fill(glow, v);
        glow[0] = 0f; // channel 0 stays off — only the glow channels show
        TyrantModel.render(data, pose, mats, buffers.getBuffer(RenderType.eyes(TyrantRenderer.GLOW)), 0xF000F0,
                OverlayTexture.NO_OVERLAY, glow, GLOW_PUSH * 4f, -1, false);
        pose.popPose();
    }

    /** A named socket relative to the model root, scaled and turned by the body yaw. A missing socket
     *  falls back to a head-height offset above the body. */
    public Vec3 socket(String name) {
        if (data == null) return Vec3.ZERO;
        Vector3f v = TyrantModel.socket(data, mats, name);
        // A missing socket returns this fixed offset unscaled and unturned.
        if (v == null) return new Vec3(0, 1.7, 0);
        Vector3f w = v.mul(size).rotateY(-bodyYaw * Mth.DEG_TO_RAD);
        return new Vec3(w.x, w.y, w.z);
    }

    /** A bone's posed pivot relative to the model root, scaled and turned by the body yaw — lets effects
     *  follow a bone. */
    public Vec3 bone(String name) {
        if (data == null) return Vec3.ZERO;
        int b = data.bone(name);
        // The bone's rest pivot is read from the flat pivot array, three floats per bone, and
        // moved by that bone's posed matrix.
        Vector3f v = mats[b].transformPosition(new Vector3f(data.pivot[b * 3], data.pivot[b * 3 + 1], data.pivot[b * 3 + 2]));
        Vector3f w = v.mul(size).rotateY(-bodyYaw * Mth.DEG_TO_RAD);
        return new Vec3(w.x, w.y, w.z);
    }
}
