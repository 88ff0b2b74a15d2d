/*
 * Renders worker or queen ants from one class, chosen by the queen flag. The flag sets textures,
 * glow texture, shadow size and render scale, and only workers get the saddle layer.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.quantum.realm.creature.QuantumAntEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class QuantumAntRenderer extends MobRenderer<QuantumAntEntity, QuantumAntModel> {
    /** Render scale of a worker ant. */
    public static final float SCALE = 2.0F;
    private final boolean queen;

    public QuantumAntRenderer(EntityRendererProvider.Context context, boolean queen) {
        // Both builds bake the same LAYER, and the model's queen flag decides which parts show.
        // The shadow radius is 1.6 for the queen and 1.0 for workers.
        super(context, new QuantumAntModel(context.bakeLayer(QuantumAntModel.LAYER), queen),
                queen ? 1.6F : 1.0F);
        this.queen = queen;
        // The glow turns opaque white while the ant is angry, and is 0xFFD8E0F0 otherwise.
        this.addLayer(new GlowLayer<>(this,
                e -> queen ? QuantumAntModel.QUEEN_GLOW : QuantumAntModel.GLOW, e -> e.angry() ? 0xFFFFFFFF : 0xFFD8E0F0));
        if (!queen) this.addLayer(new AntSaddleLayer(this, context));
    }

    @Override
    public ResourceLocation getTextureLocation(QuantumAntEntity e) {
        return queen ? QuantumAntModel.QUEEN_TEXTURE : QuantumAntModel.TEXTURE;
    }

    @Override
    protected void scale(QuantumAntEntity e, PoseStack pose, float partial) {
        // The queen scales to 2.0 × 1.6 = 3.2 and a worker to SCALE = 2.0, applied equally on all
        // axes.
        float s = queen ? 2.0F * 1.6F : SCALE;
        pose.scale(s, s, s);
    }

    @Override
    protected boolean shouldShowName(QuantumAntEntity e) {
        return e.hasCustomName();
    }
}
