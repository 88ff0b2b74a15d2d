/*
 * Draws the spirit pegasus through the standard mob renderer: its baked model is scaled evenly on
 * all axes, a Glow layer picks its colour from the entity's enraged flag on each render, and name
 * tags and the death tip-over are turned off.
 */
package com.melmelix.asgard.trial.client;

import com.melmelix.asgard.trial.SpiritPegasusEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer for the spirit pegasus boss: scaled model with a glow layer that turns full white
 * when enraged.
 */
public final class SpiritPegasusRenderer extends MobRenderer<SpiritPegasusEntity, SpiritPegasusModel> {
    public static final float SCALE = 4.5F;

    public SpiritPegasusRenderer(EntityRendererProvider.Context context) {
        super(context, new SpiritPegasusModel(context.bakeLayer(SpiritPegasusModel.LAYER)), 6F);
        // The colour keeps alpha in the top byte, as in the Cerberus renderer; both values here
        // are fully opaque, so rage changes only the RGB part.
        addLayer(new TrialRenderers.Glow<>(this, SpiritPegasusModel.GLOW,
                entity -> entity.enraged() ? 0xFFFFFFFF : 0xFFC8D0E0));
    }

    @Override
    protected void scale(SpiritPegasusEntity entity, PoseStack pose, float partialTick) {
        pose.scale(SCALE, SCALE, SCALE);
    }

    /** No death flip. */
    @Override
    protected float getFlipDegrees(SpiritPegasusEntity entity) {
        return 0F;
    }

    @Override
    public ResourceLocation getTextureLocation(SpiritPegasusEntity entity) {
        return SpiritPegasusModel.TEXTURE;
    }

    @Override
    protected boolean shouldShowName(SpiritPegasusEntity entity) {
        // Returning false hides the name even when the entity has a custom name.
        return false;
    }
}
