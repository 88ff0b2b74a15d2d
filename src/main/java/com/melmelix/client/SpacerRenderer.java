/*
 * Draws each spacer on the wide-armed player model with a skin chosen by its kind. The texture
 * path is built once per kind from the enum name and kept in a shared map, so later frames reuse
 * the same location object.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.SpacerEntity;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/** A Knowhere spacer: a player-model humanoid in the skin of its kind. */
public class SpacerRenderer extends HumanoidMobRenderer<SpacerEntity, PlayerModel<SpacerEntity>> {
    private static final Map<SpacerEntity.Kind, ResourceLocation> SKINS = new EnumMap<>(SpacerEntity.Kind.class);

    public SpacerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(SpacerEntity e) {
        // computeIfAbsent fills the cache on first use; a kind named DRIFTER would map to
        // textures/entity/npc/spacer_drifter.png under the mod's id, and Locale.ROOT keeps that
        // lower-casing the same on any system locale.
        return SKINS.computeIfAbsent(e.kind(), k -> MelmeLixMod.id(
                "textures/entity/npc/spacer_" + k.name().toLowerCase(Locale.ROOT) + ".png"));
    }
}
