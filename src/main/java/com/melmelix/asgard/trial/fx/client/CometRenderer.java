/*
 * Renders an elemental comet entity on the client. It rebuilds the comet's trail around the
 * interpolated position, lets FxArena.comet write quads into a Batches collector, and submits them
 * to the entity render buffers. The entity pose already sits at the comet, so the collector origin
 * is zero and every trail point is an offset from the current position.
 */
package com.melmelix.asgard.trial.fx.client;

import com.melmelix.asgard.trial.fx.ElementalCometEntity;
import com.melmelix.asgard.trial.fx.FxArena;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the comet through {@link FxArena#comet}, with its trail history
 * made relative to the interpolated current position.
 */
public final class CometRenderer extends EntityRenderer<ElementalCometEntity> {
    public CometRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(ElementalCometEntity e, Frustum frustum,
                                double x, double y, double z) {
        // The frustum is ignored; only a camera distance under 220 blocks decides.
        return e.distanceToSqr(x, y, z) < 220.0 * 220.0;
    }

    @Override
    public void render(ElementalCometEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (ShaderCompat.shadowPass()) {
            return;
        }
        double t = e.tickCount + partial;
        Vec3 now = new Vec3(Mth.lerp(partial, e.xo, e.getX()),
                Mth.lerp(partial, e.yo, e.getY()),
                Mth.lerp(partial, e.zo, e.getZ()));
        // Slot 0 is the head itself at offset zero. Each later slot is a trail point minus the
        // interpolated position, e.g. a point at x=10 with now.x=12 gives -2.
        double[][] trail = new double[e.trail.size() + 1][];
        trail[0] = new double[]{0.0, 0.0, 0.0};
        int i = 1;
        for (Vec3 p : e.trail) {
            trail[i++] = new double[]{p.x - now.x, p.y - now.y, p.z - now.z};
        }
        TrialFxArena.Batches b = new TrialFxArena.Batches(Vec3.ZERO);
        FxArena.comet(b, e.element(), t, trail, LowPerf.on());
        b.emit(pose, buffers);
    }

    @Override
    public ResourceLocation getTextureLocation(ElementalCometEntity e) {
        // This texture is only reported; the quads pick their own sheets through the batches.
        return FxDraw.FIRE;
    }
}
