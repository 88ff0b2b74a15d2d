/*
 * Draws every folk species with one renderer by swapping the active model for each entity before
 * the base mob rendering runs. The constructor bakes one model per species into an enum map, and
 * the Vellumi model also serves as the initial model given to the super constructor. Textures come
 * from sheet, which builds a path from the species id, a role suffix and an optional glow suffix
 * and caches the result. getTextureLocation asks for the base sheet, and the attached glow layer
 * asks for the glow sheet.
 */
package com.melmelix.space.civ.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.civ.CivFolkEntity;
import com.melmelix.space.civ.CivRole;
import com.melmelix.space.civ.CivSpecies;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderer shared by the four folk species. Picks the species model
 * from a per-species map, draws a role-specific texture, and appends the
 * glow layer.
 */
public class CivFolkRenderer extends MobRenderer<CivFolkEntity, EntityModel<CivFolkEntity>> {

    private final Map<CivSpecies, EntityModel<CivFolkEntity>> models = new EnumMap<>(CivSpecies.class);
    // sheet ids are interned per (species, role, glow-variant) key
    private static final Map<String, ResourceLocation> SHEETS = new HashMap<>();

    public CivFolkRenderer(EntityRendererProvider.Context context) {
        super(context, new VellumiModel(context.bakeLayer(VellumiModel.LAYER)), 0.5f);
        // model is the field set by the super constructor, so VELLUMI reuses that instance instead
        // of baking a second copy.
        models.put(CivSpecies.VELLUMI, model);
        models.put(CivSpecies.MURROW, new MurrowModel(context.bakeLayer(MurrowModel.LAYER)));
        models.put(CivSpecies.OOMRA, new OomraModel(context.bakeLayer(OomraModel.LAYER)));
        models.put(CivSpecies.QUILLICK, new QuillickModel(context.bakeLayer(QuillickModel.LAYER)));
        // The glow layer asks for the _glow variant of the same species and role sheet that this
        // renderer draws as the base texture.
        addLayer(new CivGlowLayer<>(this, e -> sheet(e, true)));
    }

    /**
     * Texture sheet for an entity's role, optionally the emissive
     * (…_glow.png) variant the glow layer draws over the base sheet.
     */
    static ResourceLocation sheet(CivFolkEntity entity, boolean glow) {
        CivSpecies species = entity.species();
        CivRole role = entity.role();
        String variant = switch (species) {
            case VELLUMI -> role == CivRole.GUARD ? "_guard"
                    : role == CivRole.MERCHANT ? "_merchant" : "";
            case MURROW -> role == CivRole.MERCHANT ? "_merchant" : "";
            case OOMRA -> "";
            case QUILLICK -> role == CivRole.MERCHANT ? "_merchant"
                    : role == CivRole.BOARD ? "_board" : "";
        };
        // For a QUILLICK merchant with glow set, key is the species id followed by _merchant_glow.
        // Roles not matched by the switch fall back to the plain species sheet.
        String key = species.id() + variant + (glow ? "_glow" : "");
        // Each key is turned into a ResourceLocation only once, and later calls with the same key
        // return the cached instance.
        return SHEETS.computeIfAbsent(key,
                k -> MelmeLixMod.id("textures/entity/civ/" + k + ".png"));
    }

    @Override
    public void render(CivFolkEntity entity, float yaw, float partial, PoseStack stack,
                       MultiBufferSource buffers, int packedLight) {
        // The swap has to happen before super.render, which animates and draws whatever model
        // holds at that moment; the glow layer's getParentModel then returns the same model.
        model = models.get(entity.species());
        super.render(entity, yaw, partial, stack, buffers, packedLight);
    }

    @Override
    protected float getShadowRadius(CivFolkEntity entity) {
        // The shadow radius scales with species width, so a width of 1.0 gives a radius of 0.6.
        return entity.species().width * 0.6f;
    }

    @Override
    public ResourceLocation getTextureLocation(CivFolkEntity entity) {
        return sheet(entity, false);
    }
}
