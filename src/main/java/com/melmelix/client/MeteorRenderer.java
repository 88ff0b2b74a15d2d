/*
 * Draws a meteor entity as a rock cube that tumbles on two axes, wrapped in a fire quad that
 * always faces the camera, plus a wider tinted glow quad for meteors whose six() is true. Each
 * part sits inside its own push/pop, so the tumble never reaches the camera-facing quads. Every
 * part uses full-bright light, not the light passed in. Low-perf mode turns off the flicker and
 * skips the glow quad.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemType;
import com.melmelix.power.MeteorEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** The meteor: a tumbling rock cube inside a flickering fire billboard. */
public class MeteorRenderer extends EntityRenderer<MeteorEntity> {

    private static final ResourceLocation ROCK = MelmeLixMod.id("textures/misc/meteor.png");
    private static final ResourceLocation FIRE = MelmeLixMod.id("textures/misc/fire_glow.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");

    public MeteorRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A zero radius turns off the ground shadow under the meteor.
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(MeteorEntity e, Frustum frustum, double x, double y, double z) {
        // Culled with wide margins so the meteor stays visible from far away.
        return FxCull.visible(e, frustum, x, y, z, 48, 256);
    }

    @Override
    public void render(MeteorEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        float s = e.size();
        // Adding the partial tick keeps the spin smooth between ticks; for example, tickCount 20
        // at partial 0.5 gives t = 20.5.
        float t = e.tickCount + partialTick;

        pose.pushPose();
        // Yaw grows 9 degrees per tick, and the id times 37 offsets each meteor's start angle so
        // meteors don't spin in step; for example, id 2 at t = 10 gives 90 + 74 = 164 degrees.
        pose.mulPose(Axis.YP.rotationDegrees(t * 9 + e.getId() * 37));
        pose.mulPose(Axis.XP.rotationDegrees(t * 13));
        VertexConsumer rock = buffer.getBuffer(RenderType.entityCutout(ROCK));
        // 15728880 is the packed full-bright light value, so the rock ignores world lighting.
        FxDraw.cube(rock, pose.last(), s / 2f, new float[]{1, 1, 1, 1}, 15728880, OverlayTexture.NO_OVERLAY);
        // Popping here keeps the tumble rotation away from the camera-facing quads below.
        pose.popPose();

        pose.pushPose();
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        VertexConsumer fire = buffer.getBuffer(RenderType.eyes(FIRE));
        // The flicker multiplier swings between 0.88 and 1.12, and the meteor id shifts its phase.
        float flicker = LowPerf.on() ? 1f : 1f + 0.12f * (float) Math.sin(t * 1.7f + e.getId());
        FxDraw.quad(fire, pose.last(), s * 1.3f * flicker, new float[]{1, 1, 1, 1}, 15728880);
        // Meteors flagged six() get an extra purple corona.
        if (e.six() && !LowPerf.on()) {
            VertexConsumer corona = buffer.getBuffer(RenderType.eyes(GLOW));
            // At 1.9 times the size against 1.3 for the fire, the glow quad extends past the fire
            // quad.
            FxDraw.quad(corona, pose.last(), s * 1.9f * flicker,
                    StoneColours.shift(GemType.POWER, new float[]{0.9f, 0.6f, 1.0f, 0.55f}), 15728880);
        }
        pose.popPose();

        // The superclass render still runs after the custom drawing, which lets it draw the name
        // tag.
        super.render(e, yaw, partialTick, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(MeteorEntity e) {
        return ROCK;
    }
}
