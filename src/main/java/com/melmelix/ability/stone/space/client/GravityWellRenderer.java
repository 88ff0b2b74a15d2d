/*
 * Draws a gravity well in two phases chosen from the age t in partial ticks. Before t reaches 40,
 * it draws two tilted swirl rings, a camera-facing disc and a faint edge ring, all scaled by a
 * 10-tick grow-in factor. From t = 40 on, it draws a single ring that eases outward to the entity
 * radius and fades over 14 ticks. Low-perf mode freezes rotation, drops the breathing pulse and
 * skips the edge ring. Every pass uses emissive translucent layers at full-bright light.
 */
package com.melmelix.ability.stone.space.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.space.GravityWellEntity;
import com.melmelix.client.FxCull;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LowPerf;
import com.melmelix.client.StoneColours;
import com.melmelix.client.StoneTextures;
import com.melmelix.gauntlet.GemType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders the gravity well. For the first 40 ticks: twin orbital swirls, a
 * billboarded rotating disc and (unless low-perf) a faint edge ring. After that, an
 * expanding, fading ring.
 */
public class GravityWellRenderer extends EntityRenderer<GravityWellEntity> {

    private static final ResourceLocation DISC =
            MelmeLixMod.id("textures/entity/rift.png");
    private static final ResourceLocation SWIRL =
            MelmeLixMod.id("textures/entity/rift_swirl.png");
    private static final ResourceLocation WHITE =
            MelmeLixMod.id("textures/misc/white.png");

    public GravityWellRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(GravityWellEntity e, Frustum frustum, double x, double y, double z) {
        // The margin passed is radius plus one, so a well whose edge ring reaches its radius is
        // not culled while its centre is just off-screen.
        return FxCull.visible(e, frustum, x, y, z, e.radius() + 1.0, 128.0);
    }

    @Override
    public void render(GravityWellEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int packedLight) {
        boolean cheap = LowPerf.on();
        float t = entity.tickCount + partialTick;
        // Only spin is frozen in low-perf mode; t still drives grow, the edge shrink and the
        // end-phase fade.
        float spin = cheap ? 0.0f : t; // low-perf: no spin
        float r = entity.radius();

        // Active phase: grows in over the first 10 ticks.
        if (t < 40f) {
            // At t = 5, grow is 0.5, and from t = 10 it stays at 1.
            float grow = Mth.clamp(t / 10f, 0f, 1f);
            // The pulse ranges from 0.94 to 1.06 and scales the swirl outer radius and the disc
            // size.
            float breathe = cheap ? 1f : 1f + 0.06f * Mth.sin(t * 0.8f);

            // Twin orbital swirls: two tilted spirals (opposite spins).
            VertexConsumer swirlBuf = buffer.getBuffer(RenderType.entityTranslucentEmissive(StoneTextures.of(GemType.SPACE, SWIRL)));
            float[] swA = FxDraw.rgba(StoneColours.shift(GemType.SPACE, 0xBFE6FF), 0.85f);
            float[] swB = FxDraw.rgba(StoneColours.shift(GemType.SPACE, 0x3F8CFF), 0.20f);
            for (int s = 0; s < 2; s++) {
                pose.pushPose();
                // The two swirls tilt to 108 and 66 degrees about X and turn at 14 and -9 degrees
                // per tick, so they cross and counter-rotate.
                pose.mulPose(Axis.XP.rotationDegrees(90f + (s == 0 ? 18f : -24f)));
                pose.mulPose(Axis.ZP.rotationDegrees(spin * (s == 0 ? 14f : -9f)));
                // Inner radius is 0.7 * grow. Outer radius is 2.2 for the first swirl and 2.8 for
                // the second, times grow and breathe. 240 | (240 << 16) packs block and sky light
                // at full brightness.
                FxDraw.ring(swirlBuf, pose.last(), 0.7f * grow, (2.2f + s * 0.6f) * grow * breathe, 32, 3f, 0f, swA, swB, 240 | (240 << 16));
                pose.popPose();
            }

            // Billboarded rotating disc.
            pose.pushPose();
            // Applying the camera orientation turns the quad to face the viewer before it spins
            // about its own Z.
            pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
            pose.mulPose(Axis.ZP.rotationDegrees(spin * 6f));
            VertexConsumer rotatingBuffer = buffer.getBuffer(RenderType.entityTranslucentEmissive(StoneTextures.of(GemType.SPACE, DISC)));
            FxDraw.quad(rotatingBuffer, pose.last(), 0.9f * grow * breathe, new float[]{1f, 1f, 1f, 1f},
                    240 | (240 << 16));
            pose.popPose();

            // Faint edge ring that slowly draws in toward the centre.
            if (!cheap) {
                float k = t / 40f;
                // The ring creeps in from r toward 0.85r over the 40 ticks. For r = 6 at t = 20, k
                // is 0.5 and edgeR is 5.55, so the band runs from 5.3 to 5.55.
                float edgeR = r * (1f - 0.15f * k);
                pose.pushPose();
                pose.mulPose(Axis.XP.rotationDegrees(90f));
                VertexConsumer edgeBuf = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
                float a = 0.18f * grow;
                FxDraw.ring(edgeBuf, pose.last(), edgeR - 0.25f, edgeR, 48, 1f, 0f,
                        FxDraw.rgba(StoneColours.shift(GemType.SPACE, 0x3F8CFF), 0f),
                        FxDraw.rgba(StoneColours.shift(GemType.SPACE, 0xBFE6FF), a),
                        240 | (240 << 16));
                pose.popPose();
            }
        } else {
            // End phase: a ring expands outward and fades over 14 ticks.
            float k = Mth.clamp((t - 40f) / 14f, 0f, 1f);
            // At k = 0.5, eased is 0.75. With r = 6, that gives ringR = 5.0 and fade = 0.5.
            float eased = 1f - (1f - k) * (1f - k); // ease-out
            float ringR = 0.5f + r * eased;
            float fade = 1f - k;

            pose.pushPose();
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            VertexConsumer ring = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
            // At k = 0, ringR is 0.5, so ringR - 1.2 would be negative. The max keeps the inner
            // radius at 0 and draws a filled disc instead.
            FxDraw.ring(ring, pose.last(), Math.max(0f, ringR - 1.2f), ringR, 48, 1f, 0f,
                    FxDraw.rgba(StoneColours.shift(GemType.SPACE, 0x3F8CFF), 0f),
                    FxDraw.rgba(StoneColours.shift(GemType.SPACE, 0xBFE6FF), 0.8f * fade),
                    240 | (240 << 16));
            pose.popPose();
        }
        super.render(entity, entityYaw, partialTick, pose, buffer, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(GravityWellEntity entity) {
        // render picks its own textures per pass; this value is only what the base renderer is
        // given.
        return DISC;
    }
}
