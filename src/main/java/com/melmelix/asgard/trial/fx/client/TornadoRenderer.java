/*
 * Renders a tornado entity on the client by asking FxArena.tornado for quads and submitting them
 * through a Batches collector at the entity pose. The quads are sized by the entity's grow factor
 * and phased by its interpolated spin.
 */
package com.melmelix.asgard.trial.fx.client;

import com.melmelix.asgard.trial.fx.ElementalTornadoEntity;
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
 * A visual-only storm column reading the entity's grow factor and spin:
 * the geometry comes from {@link FxArena#tornado}, colored by the live element.
 */
public final class TornadoRenderer extends EntityRenderer<ElementalTornadoEntity> {
    public TornadoRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(ElementalTornadoEntity e, Frustum frustum,
                                double x, double y, double z) {
        // Only distance culls, at 220 blocks; the frustum is not consulted.
        return e.distanceToSqr(x, y, z) < 220.0 * 220.0;
    }

    @Override
    public void render(ElementalTornadoEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        if (ShaderCompat.shadowPass()) {
            return;
        }
        float g = e.grown(partial);
        // A grow factor of zero or less draws nothing.
        if (g <= 0F) {
            return;
        }
        // Spin is interpolated between ticks and sped up fourfold. Adding the id times 13 shifts
        // each entity's phase, so two tornadoes with the same spin still differ, e.g. ids 1 and 2
        // are 13 apart.
        double t = Mth.lerp(partial, e.clientSpinO, e.clientSpin) * 4.0 + e.getId() * 13.0;
        boolean low = LowPerf.on();
        TrialFxArena.Batches b = new TrialFxArena.Batches(Vec3.ZERO);
        FxArena.tornado(b, e.element(), t, g, low);
        b.emit(pose, buffers);
    }

    @Override
    public ResourceLocation getTextureLocation(ElementalTornadoEntity e) {
        return FxDraw.sheet(e);
    }
}
