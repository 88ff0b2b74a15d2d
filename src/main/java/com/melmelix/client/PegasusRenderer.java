/*
 * Draws the pegasus with its own model, a 0.9 shadow radius, a uniform 1.1 scale and a coat
 * texture chosen from the entity's coat value.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.valkyrie.PegasusEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the winged steed in one of four coats, picked per animal.
 */
public class PegasusRenderer extends MobRenderer<PegasusEntity, PegasusModel> {

    /**
     * Index order matters, because getTextureLocation maps coat values onto positions in this
     * array.
     */
    private static final ResourceLocation[] COATS = {
            MelmeLixMod.id("textures/entity/pegasus/white.png"),
            MelmeLixMod.id("textures/entity/pegasus/grey.png"),
            MelmeLixMod.id("textures/entity/pegasus/black.png"),
            MelmeLixMod.id("textures/entity/pegasus/palomino.png")
    };

    public PegasusRenderer(EntityRendererProvider.Context ctx) {
        // The model layer is built and baked here directly from createLayer.
        super(ctx, new PegasusModel(PegasusModel.createLayer().bakeRoot()), 0.9f);
    }

    @Override
    public ResourceLocation getTextureLocation(PegasusEntity entity) {
        // floorMod wraps any coat value into range, including negatives: 5 gives grey and -1 gives
        // palomino.
        return COATS[Math.floorMod(entity.coat(), COATS.length)];
    }

    @Override
    protected void scale(PegasusEntity entity, PoseStack pose, float partialTick) {
        pose.scale(1.1f, 1.1f, 1.1f);
    }
}
