/*
 * Reuses the vanilla wolf renderer and model for Aether hounds, swapping in one fixed skin and
 * adding an emissive eyes layer; create adapts the Wolf-typed renderer to the hound entity type.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.chambers.AetherHoundEntity;

import net.minecraft.client.model.WolfModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WolfRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Wolf;

/**
 * Aether hounds render as a wolf with their own skin and a glowing eye overlay.
 */
public class AetherHoundRenderer extends WolfRenderer {
    private static final ResourceLocation SKIN = MelmeLixMod.id("textures/entity/aether_hound.png");
    private static final ResourceLocation EYES = MelmeLixMod.id("textures/entity/aether_hound_eyes.png");

    public AetherHoundRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Emissive eye overlay.
        this.addLayer(new EyesLayer<Wolf, WolfModel<Wolf>>(this) {
            @Override
            public RenderType renderType() {
                return RenderType.eyes(EYES);
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static EntityRenderer<AetherHoundEntity> create(EntityRendererProvider.Context context) {
        // The raw cast skips generic checking. It holds only while the entities handed to this
        // renderer are Wolf instances, since its methods take a Wolf.
        return (EntityRenderer) new AetherHoundRenderer(context);
    }

    @Override
    public ResourceLocation getTextureLocation(Wolf wolf) {
        // Every hound gets this skin whether tame or angry, replacing WolfRenderer's per-wolf
        // texture choice.
        return SKIN;
    }
}
