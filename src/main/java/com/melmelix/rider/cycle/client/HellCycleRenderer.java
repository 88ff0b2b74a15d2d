package com.melmelix.rider.cycle.client;

import com.melmelix.flashback.hellfire.client.BikeDraw;
import com.melmelix.rider.cycle.CycleSurface;
import com.melmelix.rider.cycle.HellCycleEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Draws the hell bike model with BikeDraw, tilted by the surface attitude and scaled
 *  while it arrives or leaves. */
public class HellCycleRenderer extends EntityRenderer<HellCycleEntity> {

    public HellCycleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.6f;
    }

    @Override
    public boolean shouldRender(HellCycleEntity e, Frustum frustum, double x, double y, double z) {
        // The culling box is enlarged so flames and the tilted model outside the entity box are
        // not culled early.
        return frustum.isVisible(e.getBoundingBoxForCulling().inflate(2.6, 2.4, 2.6));
    }

    /** The vehicle never shows a nametag. */
    @Override
    protected boolean shouldShowName(HellCycleEntity e) { return false; }

    @Override
    public void render(HellCycleEntity e, float yaw, float pt, PoseStack ps, MultiBufferSource buffers, int light) {
        float arrive = e.arrive(pt);
        float leave = e.leave(pt);
        // Smoothstep of arrive. The scale runs from 0.55 up to 1, then shrinks by 1 - leave
        // squared. For example arrive 1 and leave 0.5 give 0.75.
        float a = arrive * arrive * (3f - 2f * arrive);
        float scale = (0.55f + 0.45f * a) * (1f - leave * leave);   // grow in / shrink away
        // A near-zero scale skips drawing, and it also skips super.render, so no name or shadow is
        // drawn for that frame.
        if (scale <= 0.02f) return;

        ps.pushPose();
        // the bike's own attitude, so the model tilts with the surface it rides on
        Matrix4f att = CycleSurface.attitude(e, pt);
        if (att != null) ps.mulPose(att);
        if (scale < 0.999f) {
            // Lifting the model by half the lost scale keeps a shrunken bike from sinking into the
            // ground. For example scale 0.6 lifts it 0.2.
            ps.translate(0, 0.5f * (1f - scale), 0);
            ps.scale(scale, scale, scale);
        }
        BikeDraw.draw(e, e, pt, ps, buffers, light, true);
        ps.popPose();
        super.render(e, yaw, pt, ps, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(HellCycleEntity e) {
        return BikeDraw.HELL;
    }
}
