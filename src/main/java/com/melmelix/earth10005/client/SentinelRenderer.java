package com.melmelix.earth10005.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.earth10005.SentinelLayout;
import com.melmelix.earth10005.SentinelRise;
import com.melmelix.earth10005.SentinelWreckEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a Sentinel from {@link SentinelMesh}: the body texture, then, while
 * powered, the glow texture unlit over it and halos at its lights.
 */
public class SentinelRenderer extends EntityRenderer<SentinelWreckEntity> {
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/sentinel/sentinel.png");
    /** The glow layer: drawn again over the body, unlit. */
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/sentinel/sentinel_glow.png");
    /**
     * Vertex offset along the normal for the glow layer; halos are lifted three times this, 0.36
     * units.
     */
    private static final float GLOW_PUSH = 0.12f;
    private static final ResourceLocation HALO =
            MelmeLixMod.id("textures/misc/soft_glow.png");
    /** Halo colours for core and eye lights. */
    private static final float[] CORE = {1f, 0.60f, 0.20f};
    private static final float[] EYE = {0.12f, 1f, 0.42f};
    /** Halo half-size per unit of light size. */
    private static final float HALO_PER_SIZE = 1.1f;
    private static final float EYE_HALO = 1.25f;
    /** Halo scale for palm lights. */
    private static final float PALM_HALO = 0.8f;

    public SentinelRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f;
    }

    private final Matrix4f[] riseMats = new Matrix4f[SentinelLayout.BONES.length];
    private final Matrix3f[] riseNormals = new Matrix3f[SentinelLayout.BONES.length];
    /**
     * -1 if the layout has no such bone; look() indexes rise matrices with these.
     */
    private static final int NECK = Arrays.asList(SentinelLayout.BONES).indexOf("neck");
    private static final int HEAD = Arrays.asList(SentinelLayout.BONES).indexOf("head");
    private static final float LOOK_MAX = 1.05f;

    @Override
    public void render(SentinelWreckEntity e, float entityYaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        if (SentinelMesh.data() == null) {
            return; // mesh missing or broken
        }
        int index = e.index();
        int poseIndex = SentinelLayout.pose(index);
        float yaw = SentinelLayout.PLACE[index][2];
        // Model units to blocks: one block is about 6 model units.
        float scale = 0.166625f;
        boolean low = LowPerf.on();
        // In low-performance mode, fingers and detail quads are drawn only within 64 blocks of the
        // camera.
        boolean fingers = !low
                || Minecraft.getInstance().gameRenderer
                        .getMainCamera().getPosition().distanceToSqr(e.position()) < 64.0 * 64.0;

        float rise = e.riseTick(partial);
        // Falls back to the stored pose when the rise clip can't be loaded or the rise hasn't
        // started.
        boolean moving = rise >= 0 && SentinelRiseAnim.pose(index, rise, riseMats, riseNormals);
        Matrix4f[] mats = moving ? riseMats : SentinelMesh.matrices(poseIndex);
        Matrix3f[] normals = moving ? riseNormals : SentinelMesh.normalMatrices(poseIndex);
        if (moving) {
            // Edits riseMats and riseNormals in place, so it runs before they are handed to
            // render().
            look(e, index, rise, partial, yaw, scale);
        }
        pose.pushPose();
        pose.mulPose(Axis.YP.rotation(yaw));
        pose.scale(scale, scale, scale);
        // While moving, only quads buried in every pose are hidden.
        SentinelMesh.render(pose, mats, normals, 1 << poseIndex, moving,
                buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)),
                light, OverlayTexture.NO_OVERLAY, false, 0f, 0xFFFFFFFF, fingers, fingers);
        float p = power(e, index, partial);
        // The glow and halos are skipped during a shader pack's shadow pass.
        if (p > 0f && !ShaderCompat.shadowPass()) {
            // Power sets the glow layer's grey tint.
            int v = Math.round(Math.max(0f, Math.min(1f, p)) * 255f);
            int argb = (0xFF << 24) | (v << 16) | (v << 8) | v;
            SentinelMesh.render(pose, mats, normals, 1 << poseIndex,
                    moving, buffers.getBuffer(RenderType.eyes(GLOW)),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY,
                    true, GLOW_PUSH, argb, fingers, fingers);
            if (!low) {
                // Receives the unclamped power so the halos can grow past full strength.
                halos(pose, buffers, mats, p);
            }
        }
        pose.popPose();
    }

    /**
     * The glow's strength: zero until awake; over the first 34 ticks of the
     * wake a scattered flicker that fills in; then a slow pulse, with a
     * swell around the end of the rise.
     */
    public static float power(SentinelWreckEntity e, int index, float partial) {
        if (!e.awake()) {
            return 0f;
        }
        float age = e.wakeAge(partial);
        if (age < 0) {
            return 0f;
        }
        float t = (e.tickCount + partial) / 20f;
        if (age < 34f) {
            // Flicker on in a fixed pseudo-random order, more often as the
            // wake goes on.
            float k = age / 34f;
            var h = Mth.getSeed((int) (age / 2f), index * 31, 7);
            float seq = (h >>> 8 & 0xFFFF) / 65535f;
            // The threshold rises from 0.12 at age 0 to 1.22 at age 34, so late in the flicker
            // every step is lit.
            if (seq > 0.12f + k * k * 1.1f) {
                return 0.03f;
            }
            return 0.35f + 0.65f * k  // the run-up
                    + 0.25f * (float) Math.sin(age * 2.7f);
        }
        // The phase offset per index keeps neighbouring Sentinels from pulsing in step.
        float b = 0.92f + 0.08f * (float) Math.sin(t * 2.1f + index * 1.7f);
        float end = e.riseTick(partial) - SentinelRise.TICKS[index];
        // end is negative before the rise finishes; the swell ramps in from 12 ticks before and
        // fades with a 26-tick scale after 4 ticks before.
        if (end > -12f) {
            // Swell in near the end of the rise, then fade back.
            b += 0.75f * (float) Math.exp(-Math.max(0f, end + 4f) / 26f)
                    * Math.min(1f, (end + 12f) / 8f) + 0.06f;
        }
        return b;
    }

    /**
     * Near the end of the rise, turn the neck and head toward the local
     * player, easing in over 30 ticks.
     */
    private void look(SentinelWreckEntity e, int index, float rise, float partial,
                      float yaw, float scale) {
        int total = SentinelRise.TICKS[index];
        // The blend starts 26 ticks before the rise ends and reaches 1 thirty ticks later, 4 ticks
        // past the end.
        float w = Mth.clamp(
                (rise - (total - 26f)) / 30f, 0f, 1f);
        var player = Minecraft.getInstance().player;
        if (w <= 0f || player == null) {
            return;
        }
        // Smoothstep easing: w = 0.5 stays 0.5, w = 0.25 becomes 0.156.
        w = w * w * (3f - 2f * w);
        var eye = player.getEyePosition(partial).subtract(e.getPosition(partial));
        // Into the Sentinel's scaled, model-yaw space (world +Y untouched).
        float c = (float) Math.cos(yaw), s = (float) Math.sin(yaw);
        var target = new Vector3f(
                (float) (eye.x * c - eye.z * s) / scale,
                (float) eye.y / scale,
                (float) (eye.x * s + eye.z * c) / scale);
        // The neck takes 35% of the angle and at most 35% of LOOK_MAX; the head then takes the
        // rest.
        turnToward(NECK, target, LOOK_MAX * 0.35f * w, 0.35f);
        turnToward(HEAD, target, LOOK_MAX * w, 1f);
    }

    private void turnToward(int bone, Vector3f target, float max, float share) {
        var at = riseMats[bone].getTranslation(new Vector3f());
        // The bone's forward axis is taken as its local -Z.
        var front = riseNormals[bone].transform(new Vector3f(0, 0, -1));
        var want = new Vector3f(target).sub(at);
        if (want.lengthSquared() < 1e-4f) {
            return;
        }
        want.normalize();
        float angle = front.angle(want);
        if (angle < 0.001f) {
            return;
        }
        float turn = Math.min(angle * share, max);
        var axis = front.cross(want, new Vector3f());
        // Front and target are nearly opposite or parallel here, so no stable turn axis exists.
        if (axis.lengthSquared() < 1e-8f) {
            return;
        }
        var q = new Quaternionf().rotationAxis(turn, axis.normalize());
        var r = new Matrix3f().rotation(q);
        // The turn is applied in world space, before the bone's existing rotation.
        riseNormals[bone] = r.mul(riseNormals[bone], new Matrix3f());
        riseMats[bone] = new Matrix4f().translation(at).mul(new Matrix4f(riseNormals[bone]));
        if (bone == NECK) {
            // Carry the head around the turned neck so it stays seated.
            var hp = riseMats[HEAD].getTranslation(new Vector3f()).sub(at);
            r.transform(hp).add(at);
            riseNormals[HEAD] = r.mul(riseNormals[HEAD], new Matrix3f());
            riseMats[HEAD] = new Matrix4f().translation(hp)
                    .mul(new Matrix4f(riseNormals[HEAD]));
        }
    }

    private static void halos(PoseStack pose, MultiBufferSource buffers,
                              Matrix4f[] mats, float p) {
        boolean defer = LateGlow.deferring();
        // Past full power the halos grow instead of brightening.
        float size = p > 1f ? 1f + (p - 1f) * 1.6f : 1f;
        p = Math.min(p, 1f);
        for (float[] l : SentinelLayout.LIGHTS) {
            int bone = (int) l[0];
            // Entries with a ninth value give the kind explicitly: 0 core, 1 eye, 2 palm.
            int kind = l.length > 8 ? (int) l[8]
                    : l[7] > 10f ? 0 : 1; // no kind given: large lights are cores
            boolean eye = kind == 1;
            float[] col = eye ? EYE : CORE;
            float a = p * (kind == 0 ? 0.6f : kind == 2 ? 0.45f : 0.55f);
            float[] rgba = {col[0] * a, col[1] * a, col[2] * a, a};
            float half = l[7] * HALO_PER_SIZE
                    * (eye ? EYE_HALO : kind == 2 ? PALM_HALO : 1f) * size;
            pose.pushPose();
            pose.last().pose().mul(mats[bone]);
            pose.last().normal().mul(new Matrix3f(mats[bone]));
            // Lift the halo off the surface along the light's normal.
            pose.translate(l[1] + l[4] * GLOW_PUSH * 3f, l[2] + l[5] * GLOW_PUSH * 3f,
                    l[3] + l[6] * GLOW_PUSH * 3f);
            // quad() faces unit +Z: rotate it onto the light's normal.
            pose.mulPose(new Quaternionf()
                    .rotationTo(0f, 0f, 1f, l[4], l[5], l[6]));
            if (defer) {
                // The pose is captured now, since the stack is popped before the deferred draw
                // runs.
                LateGlow.defer(pose.last(),
                        (ps, bufs) -> FxDraw.quad(
                                bufs.getBuffer(RenderType.eyes(HALO)),
                                ps.last(), half, rgba, LightTexture.FULL_BRIGHT));
            } else {
                FxDraw.quad(buffers.getBuffer(RenderType.eyes(HALO)),
                        pose.last(), half, rgba, LightTexture.FULL_BRIGHT);
            }
            pose.popPose();
        }
    }

    @Override
    public ResourceLocation getTextureLocation(SentinelWreckEntity entity) {
        return TEXTURE;
    }

}
