package com.melmelix.flashback.hellfire.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.flashback.hellfire.LuciferShadeEntity;
import com.melmelix.rider.lucifer.client.LuciferModel;
import com.melmelix.rider.lucifer.client.LuciferRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A shade wearing Lucifer's body: the same model and texture, with
 * everything that makes it read as a ghost applied on top - tint, wavering
 * geometry, inflated echo shells, glowing eyes, a halo and smoke wisps.
 */
public class ShadeRenderer extends EntityRenderer<LuciferShadeEntity> {

    static final ResourceLocation SMOKE = MelmeLixMod.id(
        "textures/entity/hellfire/shade_smoke.png");
    static final ResourceLocation GLOW = MelmeLixMod.id(
        "textures/entity/hellfire/shade_glow.png");
    static final ResourceLocation EYES = MelmeLixMod.id(
        "textures/entity/lucifer/lucifer_glow.png");

    private static final int BRIGHT = 0xF000F0;

    private final LuciferModel model;

    public ShadeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.model = new LuciferModel(LuciferModel.createLayer().bakeRoot());
        this.shadowRadius = 0f;
    }

    @Override
    public ResourceLocation getTextureLocation(LuciferShadeEntity entity) {
        return LuciferRenderer.TEXTURE;
    }

    @Override
    public void render(LuciferShadeEntity e, float yaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int light) {
        // Both fades are sampled with partialTick so they stay smooth between ticks.
        float vis = e.vis(partialTick);
        float focus = e.focus(partialTick);
        // Near-zero visibility skips everything, halo and wisps included.
        if (vis <= 0.01f) {
            return;
        }

        float age = e.tickCount + partialTick;
        boolean low = LowPerf.on();
        // camera-relative position of the entity
        Vector3f origin = ps.last().pose().getTranslation(new Vector3f());

        // Drawn before the model transforms are pushed, in plain entity space where +Y is up.
        halo(ps, buffer, origin, age, vis, focus);

        ps.pushPose();
        // the usual living-entity model frame: turned to the yaw, flipped
        // upside down and lifted a block and a half
        ps.mulPose(Axis.YP.rotationDegrees(180f - e.getYRot()));
        // The scale flip turns model-space Y (downward) into world up; the 1.501 lift then puts
        // the model's feet at the entity's feet.
        ps.scale(-1f, -1f, 1f);
        // slightly under-sized
        float shrink = 0.99375f;
        ps.scale(shrink, shrink, shrink);
        ps.translate(0f, -1.501f, 0f);

        posture(age, focus);

        ResourceLocation tex = LuciferRenderer.TEXTURE;

        // the main form
        VertexConsumer core = new Waver(buffer.getBuffer(
            RenderType.entityTranslucent(tex)),
            origin, age, 0.045f, 0f, 12, 7, 9, (int) (225 * vis));
        // Drawn full-bright so world light never darkens the shade.
        this.model.renderToBuffer(ps, core, BRIGHT, OverlayTexture.NO_OVERLAY);

        // echo shells: the same mesh, inflated and fainter with each step
        int shells = low ? 1 : 3;
        for (int i = 1; i <= shells; i++) {
            ps.pushPose();
            float inflate = 1f + 0.04f * i;
            // Scaling about a pivot 0.95 up keeps each shell centred on the body instead of
            // swelling from the feet.
            ps.translate(0f, 0.95f, 0f);
            ps.scale(inflate, 1f + 0.025f * i, inflate);
            ps.translate(0f, -0.95f, 0f);
            // Each shell wavers harder and with its own phase so the shells drift apart from the
            // core; alphas 105, 62, 34 fade outward.
            VertexConsumer shell = new Waver(buffer.getBuffer(
                RenderType.entityTranslucent(tex)),
                origin, age, 0.06f + 0.075f * i, i * 1.9f, 18, 11, 13,
                (int) (vis * (i == 1 ? 105 : i == 2 ? 62 : 34)));
            this.model.renderToBuffer(ps, shell, BRIGHT,
                OverlayTexture.NO_OVERLAY);
            ps.popPose();
        }

        // eyes: brighter with focus, slowly breathing, with brief dips
        float breathe = 0.86f + 0.14f * Mth.sin(age * 0.11f)
            + (Mth.sin(age * 1.7f) > 0.93f ? -0.25f : 0f);
        float eye = vis * (0.26f + 0.42f * focus) * breathe;
        // breathe can reach 1.0 and focus 1, so eye peaks at vis*0.68; the clamp still guards the
        // byte range.
        int ev = Mth.clamp((int) (255 * eye), 0, 255);
        VertexConsumer eyes = new Waver(buffer.getBuffer(
            RenderType.eyes(EYES)), origin, age, 0.045f, 0f, ev,
            (int) (ev * 0.8f), (int) (ev * 0.62f), 255);
        this.model.renderToBuffer(ps, eyes, BRIGHT, OverlayTexture.NO_OVERLAY);

        ps.popPose();

        // smoke wisps rising around the shade
        wisps(ps, buffer, age, vis, low ? 4 : 9);
    }

    /**
     * Idle pose with a slow breath; the head lifts as focus rises.
     */
    private void posture(float age, float focus) {
        // The model is shared across all shades, so every pose field is reset each frame instead
        // of trusting leftovers from another entity.
        this.model.young = false;
        this.model.riding = false;
        this.model.crouching = false;
        this.model.attackTime = 0f;

        float breath = Mth.sin(age * 0.05f);
        this.model.head.xRot = 0.12f - 0.08f * focus
            + breath * 0.02f;
        this.model.head.yRot = Mth.sin(age * 0.021f) * 0.05f;
        this.model.head.zRot = 0f;
        this.model.body.xRot = 0f;
        this.model.body.yRot = 0f;
        this.model.rightArm.xRot = -0.06f + breath * 0.02f;
        this.model.rightArm.yRot = 0f;
        this.model.rightArm.zRot = 0.12f;
        this.model.leftArm.xRot = -0.06f - breath * 0.02f;
        this.model.leftArm.yRot = 0f;
        this.model.leftArm.zRot = -0.12f;
        this.model.rightLeg.xRot = 0f;
        this.model.leftLeg.xRot = 0f;
        this.model.rightLeg.yRot = 0.06f;
        this.model.leftLeg.yRot = -0.06f;
        // Copied last, after the head rotations above, so the hat layer tracks the head.
        this.model.hat.copyFrom(this.model.head);
    }

    // camera-facing glow behind the shade, pushed away from the viewer and
    // tinted by vertex color
    private void halo(PoseStack ps, MultiBufferSource buffer, Vector3f origin,
                      float age, float vis, float focus) {
        float len = origin.length();
        // A camera sitting exactly at the origin falls back to +Z to avoid dividing by zero.
        Vector3f away = len > 0.001f
            ? new Vector3f(origin).div(len) : new Vector3f(0f, 0f, 1f);
        // warm tint, stronger with focus and slowly pulsing
        float k = vis * (0.58f + 0.25f * focus)
            * (0.9f + 0.1f * Mth.sin(age * 0.13f));
        int r = Mth.clamp((int) (255 * k), 0, 255);
        int g = (int) (r * 0.55f);
        int b = (int) (r * 0.4f);

        ps.pushPose();
        // Pushing 0.7 along the view ray keeps the glow behind the body from the viewer's side;
        // 1.15 centres it near chest height.
        ps.translate(away.x * 0.7f, 1.15f + away.y * 0.7f,
            away.z * 0.7f);
        ps.mulPose(this.entityRenderDispatcher.cameraOrientation());

        Matrix4f m = ps.last().pose();
        VertexConsumer vc = buffer.getBuffer(RenderType.eyes(GLOW));
        float w = 1.45f;
        float h = 2.0f;
        // 1.45 by 2.0 half-extents make a 2.9 by 4 block billboard.
        quad(vc, ps, m, -w, -h, w, h, 0f, 0f, 1f, 1f, r, g, b, 255);
        ps.popPose();
    }

    // camera-facing smoke puffs rising off the shade, animated over four
    // frames of the SMOKE texture
    private void wisps(PoseStack ps, MultiBufferSource buffer, float age,
                       float vis, int count) {
        VertexConsumer vc = buffer.getBuffer(
            RenderType.entityTranslucent(SMOKE));
        for (int i = 0; i < count; i++) {
            float period = 46f + i * 9f;
            // progress of this puff's rise, 0..1
            float ph = ((age + i * 37f) % period) / period;
            float y = 0.25f + ph * 2.6f;
            float x = Mth.sin(i * 2.3f + ph * 3f) * 0.42f;
            float z = Mth.cos(i * 1.7f + ph * 2.4f) * 0.34f;
            float size = 0.32f + ph * 0.75f;
            // brightest at mid-rise and invisible at both ends, so the
            // wrap back to the start is unseen
            int a = (int) (vis * Mth.sin(ph * (float) Math.PI) * 150f);
            // Puffs at alpha 2 or less are skipped, saving four vertices for something unseen.
            if (a <= 2) {
                continue;
            }

            // & 3 wraps the frame to 0..3; frames step every 7 ticks and are offset per puff.
            int frame = (i + (int) (age / 7f)) & 3;
            ps.pushPose();
            ps.translate(x, y, z);
            ps.mulPose(this.entityRenderDispatcher.cameraOrientation());
            ps.mulPose(Axis.ZP.rotationDegrees(
                Mth.sin(i + age * 0.02f) * 12f));
            Matrix4f m = ps.last().pose();
            quad(vc, ps, m, -size * 0.5f, -size * 0.5f, size * 0.5f,
                size * 0.5f, frame / 4f, 0f, (frame + 1) / 4f, 1f,
                22, 16, 18, a);
            ps.popPose();
        }
    }

    /**
     * Corners run counter-clockwise with v1 at the bottom edge so the texture appears upright; the
     * normal is fixed at +Y.
     */
    private static void quad(VertexConsumer vc, PoseStack ps, Matrix4f m,
                             float x0, float y0, float x1, float y1,
                             float u0, float v0, float u1, float v1,
                             int r, int g, int b, int a) {
        PoseStack.Pose last = ps.last();
        vc.addVertex(m, x0, y0, 0f).setColor(r, g, b, a)
            .setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(BRIGHT).setNormal(last, 0f, 1f, 0f);
        vc.addVertex(m, x1, y0, 0f).setColor(r, g, b, a)
            .setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(BRIGHT).setNormal(last, 0f, 1f, 0f);
        vc.addVertex(m, x1, y1, 0f).setColor(r, g, b, a)
            .setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(BRIGHT).setNormal(last, 0f, 1f, 0f);
        vc.addVertex(m, x0, y1, 0f).setColor(r, g, b, a)
            .setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(BRIGHT).setNormal(last, 0f, 1f, 0f);
    }

    /**
     * Vertex consumer that drifts every vertex by a sinusoidal offset and
     * replaces its color with a fixed tint, scaling alpha. Offsets are
     * computed relative to the entity's origin so they do not depend on
     * where the shade stands.
     */
    static final class Waver implements VertexConsumer {

        private final VertexConsumer inner;
        private final Vector3f origin;
        private final float age;
        private final float amp;
        private final float phase;
        private final int r;
        private final int g;
        private final int b;
        private final int alpha;

        Waver(VertexConsumer inner, Vector3f origin, float age, float amp,
              float phase, int r, int g, int b, int alpha) {
            this.inner = inner;
            this.origin = origin;
            this.age = age;
            this.amp = amp;
            this.phase = phase;
            this.r = r;
            this.g = g;
            this.b = b;
            // Clamped so the alpha scaling below stays in 0..255 for any input alpha.
            this.alpha = Mth.clamp(alpha, 0, 255);
        }

        /**
         * Displacement for a point at height {@code ly} and horizontal
         * position {@code lx} relative to the origin. Grows with height and
         * is sinusoidal in all three axes - no randomness, so it is a pure
         * function of its inputs.
         */
        static float[] offset(float ly, float lx, float age, float amp,
                              float phase) {
            // Offsets below the origin use height 0, so feet waver least (0.35 of amp) and sway
            // grows with height.
            float rise = amp * (0.35f + Math.max(0f, ly) * 0.38f);
            float dx = rise * (Mth.sin(ly * 3.1f + age * 0.23f + phase)
                + 0.5f * Mth.sin(ly * 7.3f - age * 0.41f + phase * 1.3f));
            float dz = rise * Mth.cos(ly * 2.7f + age * 0.19f
                + phase * 1.7f);
            float dy = rise * 0.25f * Mth.sin(lx * 5.0f + age * 0.3f + phase);
            return new float[]{dx, dy, dz};
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Subtracting the origin makes the motion independent of where the shade stands;
            // vertices here arrive already in camera space.
            float[] o = offset(y - this.origin.y, x - this.origin.x,
                this.age, this.amp, this.phase);
            this.inner.addVertex(x + o[0], y + o[1], z + o[2]);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int a) {
            // Incoming RGB is dropped for the fixed tint; incoming alpha is kept and scaled, e.g.
            // 255 at alpha 105 gives 105.
            this.inner.setColor(this.r, this.g, this.b,
                a * this.alpha / 255);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.inner.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            this.inner.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            this.inner.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            this.inner.setNormal(x, y, z);
            return this;
        }
    }
}
