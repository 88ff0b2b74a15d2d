/*
 * Draws a meteor half that grows in from a factor of 0 to 1. It turns local +x onto the
 * side-signed normal, so the rock box from x = 0 outward puts its cut face at x = 0. It tumbles
 * the rock, draws a tinted overlay and seeded zig-zag lightning just in front of that face, then
 * pops the tumble and draws a camera-facing fire glow. The lightning and glow alpha share one
 * fade, taken from the entity's age and the growth factor.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.storm.MeteorHalfEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A meteor half: a tumbling rock box (or the giant moon face for style 2) with lightning across
 * its cut face and a camera-facing fire glow.
 */
public class MeteorHalfRenderer extends EntityRenderer<MeteorHalfEntity> {
    private static final ResourceLocation POWER_ROCK =
            MelmeLixMod.id("textures/misc/meteor.png");
    private static final ResourceLocation CELESTIAL_ROCK =
            MelmeLixMod.id("textures/entity/celestial/asteroid.png");
    private static final ResourceLocation FIRE =
            MelmeLixMod.id("textures/misc/fire_glow.png");

    public MeteorHalfRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero shadow radius means no ground shadow is drawn under the meteor.
        this.shadowRadius = 0.0F;
    }

    @Override
    public boolean shouldRender(MeteorHalfEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        if (ShaderCompat.shadowPass()) return false; // not drawn in a shader shadow pass
        return FxCull.visible(entity, frustum, camX, camY, camZ, 48.0, 320.0);
    }

    @Override
    public void render(MeteorHalfEntity escort, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffer, int light) {
        float t = escort.tickCount + partial;
        // Growth factor 0..1; nothing is drawn at 0.
        float whole = escort.whole(partial);
        if (whole <= 0.0F) return;
        // The half-extent grows from 35% to 100% of half the size: a size of 4 gives 0.7 just
        // after spawning, 1.35 at whole = 0.5, and 2 at whole = 1.
        float half = escort.size() * 0.5F * (0.35F + 0.65F * whole);
        int side = escort.side();

        // Multiplying by side reverses the normal when side is -1, so each half faces its own way.
        Vec3 n = escort.normal().scale(side);
        pose.pushPose();
        // rotationTo maps local +x onto n, so every later x offset is measured along the normal,
        // with the cut plane at x = 0.
        pose.mulPose(new Quaternionf().rotationTo(1.0F, 0.0F, 0.0F, (float) n.x, (float) n.y, (float) n.z));
        // The spin rate is 6 + 30 / max(1, size) degrees per tick: size 5 gives 12, and sizes of 1
        // or less cap it at 36.
        pose.mulPose(Axis.ZP.rotationDegrees(-t * (6.0F + 30.0F / Math.max(1.0F, escort.size())) - 4.0F));
        // id * 23 % 40 gives each entity a fixed starting angle of 0 to 39 degrees for a
        // non-negative id, so neighbouring halves do not tumble in step.
        pose.mulPose(Axis.XP.rotationDegrees(t * 2.5F * side + escort.getId() * 23 % 40));

        // Style 2 wears the giant moon face texture, double-sided; otherwise a rock texture and an
        // extra box for an uneven shape.
        boolean face = escort.style() == 2;
        VertexConsumer rock = buffer.getBuffer(face
                ? RenderType.entityCutoutNoCull(GiantMoonRenderer.FACE)
                : RenderType.entityCutout(escort.style() == 1 ? CELESTIAL_ROCK : POWER_ROCK));
        float[] white = {1f, 1f, 1f, 1f};
        FxDraw.box(rock, pose.last(), 0.0F, -half, -half, half, half, half,
                white, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        // The second, offset box sticks out past the main box on +y, giving the rock an uneven
        // outline.
        if (!face) FxDraw.box(rock, pose.last(), half * 0.15F, half * 0.2F, -half * 0.55F,
                half * 0.8F, half * 1.25F, half * 0.45F,
                white, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);

        // Lightning across the cut face, fading over the first 30 ticks.
        float fade = Mth.clamp(1.0F - t / 30.0F, 0.25F, 1.0F) * whole;
        // fade is whole at t = 0 and 0.5 × whole at t = 15, and is held at 0.25 × whole from t =
        // 22.5 on.
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        float x = -0.02F;
        float r = half * 0.98F;
        // The overlay square sits at x = -0.02, just outside the rock, and is inset to 98% of the
        // half-extent.
        float[][] f = {{x, -r, -r}, {x, r, -r}, {x, r, r}, {x, -r, r}};
        // The corners are sent once forward and once reversed, so the square has both windings and
        // shows from either side.
        for (int i : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
            vc.addVertex(m, f[i][0], f[i][1], f[i][2]).setColor(0.6F, 0.85F, 1.0F, 0.55F * fade);
        }
        // The seed mixes the id with the tick count halved and truncated, so the bolt shapes stay
        // fixed for two ticks and then jump to a new pattern.
        Random rng = new Random(escort.getId() * 31L + (long) (t / 2.0F));
        for (int b = 0, bolts = LowPerf.on() ? 1 : 3; b < bolts; b++) {
            Vec3 a = new Vec3(x - 0.01, (rng.nextFloat() * 2.0F - 1.0F) * r, (rng.nextFloat() * 2.0F - 1.0F) * r);
            for (int i = 0; i < 4; i++) {
                // Each of the four segments steps up to 0.7 r in y and z from the previous point
                // and is clamped to the face square.
                Vec3 e = new Vec3(x - 0.01, Mth.clamp(a.y + (rng.nextFloat() * 2.0F - 1.0F) * r * 0.7, -r, r),
                        Mth.clamp(a.z + (rng.nextFloat() * 2.0F - 1.0F) * r * 0.7, -r, r));
                RibbonDraw.ribbon(vc, m, a, e, Math.max(0.03F, half * 0.04F), 0.75F, 0.9F, 1.0F, 0.9F * fade);
                // The end of one segment becomes the start of the next, so the segments join into
                // one jagged bolt.
                a = e;
            }
        }
        pose.popPose();
        // Camera-facing fire glow.
        pose.pushPose();
        // This runs after the tumble pose is popped, so the glow faces the camera without
        // spinning.
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        // The glow breathes between 0.85 and 1.15, phase-shifted by the entity id.
        float breathe = LowPerf.on() ? 1.0F : 1.0F + 0.15F * Mth.sin(t * 1.9F + escort.getId());
        FxDraw.quad(buffer.getBuffer(RenderType.eyes(FIRE)), pose.last(),
                half * (face ? 0.6F : 1.3F) * breathe, new float[]{1.0F, 1.0F, 1.0F, 0.6F * fade},
                LightTexture.FULL_BRIGHT);
        pose.popPose();
        // The base renderer is called only after both pose pushes are popped, so it sees the
        // caller's pose.
        super.render(escort, yaw, partial, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(MeteorHalfEntity entity) {
        // The rock texture actually drawn is chosen from style inside render.
        return POWER_ROCK;
    }
}
