/*
 * Draws the sentry as a uniformly scaled player model with a full-bright glow pass, then draws a
 * beam ribbon from just ahead of its eyes to whichever entity its beam target id names. The beam
 * is drawn after super.render, so its points are kept relative to the entity's interpolated
 * position and used in the same pose stack.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.power.BeamCut;
import com.melmelix.westview.UltronSentryEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class UltronSentryRenderer extends HumanoidMobRenderer<UltronSentryEntity, PlayerModel<UltronSentryEntity>> {

    private static final ResourceLocation SKIN = MelmeLixMod.id("textures/entity/npc/ultron_sentry.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/entity/npc/ultron_sentry_glow.png");

    private static final float SCALE = 1.4983333f;

    public UltronSentryRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.7f);

        // Redraws the whole model a second time with the glow texture in the eyes render type, so
        // the glowing parts appear over the skin.
        addLayer(new RenderLayer<>(this) {
            @Override
            public void render(PoseStack pose, MultiBufferSource buffer, int light, UltronSentryEntity s,
                               float limb, float limbAmount, float partial, float age, float headYaw, float headPitch) {
                getParentModel().renderToBuffer(pose,
                        buffer.getBuffer(RenderType.eyes(GLOW)),
                        15728640, OverlayTexture.NO_OVERLAY);
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(UltronSentryEntity e) {
        return SKIN;
    }

    @Override
    protected void scale(UltronSentryEntity e, PoseStack pose, float partial) {
        pose.scale(SCALE, SCALE, SCALE);
    }

    @Override
    public void render(UltronSentryEntity s, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
        super.render(s, yaw, partial, pose, buffer, light);

        Vec3 origin = s.getPosition(partial);
        // The start point is origin-relative: eye height plus 0.3 blocks along the interpolated
        // view vector.
        Vec3 from = new Vec3(0, s.getEyeHeight(), 0).add(s.getViewVector(partial).scale(0.3));
        float t = s.tickCount + partial;
        int id = s.beamTarget();
        // A negative id, or an id that no longer resolves in the level, means no beam; the body
        // has already been drawn by then.
        Entity target = id < 0 ? null : s.level().getEntity(id);
        if (target == null) return;

        // Aims at 55% of the target's height, so a 1.8-block-tall target is hit 0.99 blocks above
        // its feet.
        Vec3 to = target.getPosition(partial).add(0, target.getBbHeight() * 0.55, 0).subtract(origin);

        // Stop the beam at whatever blocks it on the way
        BeamCut.Cut cut = BeamCut.intercept(s.level(), from.add(origin), to.add(origin), s);
        // BeamCut works in world coordinates, so both ends get the origin added back, and a hit
        // point is turned back into an origin-relative end.
        if (cut != null) to = cut.point().subtract(origin);

        // The pulse swings the ribbon widths between 0.85 and 1.15 times their base.
        float pulse = 1f + 0.15f * Mth.sin(t * 1.4f);
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());

        if (LowPerf.on()) {
            // Low settings: one warm ribbon
            RibbonDraw.ribbon(vc, pose.last().pose(), from, to, 0.12f, 1f, 0.6f, 0.3f, 0.95f);
            return;
        }

        // A wide, half-transparent outer ribbon goes first, then a thin, near-opaque bright core
        // over it.
        RibbonDraw.ribbon(vc, pose.last().pose(), from, to, 0.20f * pulse, 1f, 0.35f, 0.08f, 0.45f);
        RibbonDraw.ribbon(vc, pose.last().pose(), from, to, 0.08f * pulse, 1f, 0.85f, 0.6f, 0.95f);
    }
}
