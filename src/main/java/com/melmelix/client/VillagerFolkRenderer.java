/*
 * Renders each villager with the wide-armed player model and a 0.5 shadow radius, looking up its
 * skin texture by name in a cache shared by every instance, and scaling the pose before the model
 * is drawn.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.tonsberg.VillagerFolkEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * A town villager: the player model with a per-entity skin. Children draw at
 * 0.6, kinds 1 and 3 at 0.95, everyone else at full size.
 */
public class VillagerFolkRenderer extends HumanoidMobRenderer<VillagerFolkEntity, PlayerModel<VillagerFolkEntity>> {

    public VillagerFolkRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
    }

    private static final Map<String, ResourceLocation> SKINS =
            new HashMap<>();

    @Override
    public ResourceLocation getTextureLocation(VillagerFolkEntity e) {
        // The path is built once per distinct skin name and reused after that; nothing removes
        // entries, so the map only grows.
        return SKINS.computeIfAbsent(e.skinName(),
                n -> MelmeLixMod.id("textures/entity/npc/" + n + ".png"));
    }

    @Override
    protected void scale(VillagerFolkEntity e, PoseStack pose, float partialTick) {
        // The child check comes first, so a child of kind 1 still draws at 0.6, not 0.95.
        float s = e.child() ? 0.6f : e.kind() == 1
                || e.kind() == 3 ? 0.95f : 1f;
        pose.scale(s, s, s);
    }
}
