/*
 * Renders dark elves with the vanilla player model in its wide-arm form and a shadow radius of
 * 0.5, choosing one of two skin textures for each entity from its skin value.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.svartalfheim.DarkElfEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/** Dark elf on the player model, wearing one of two skins. */
public class DarkElfRenderer extends HumanoidMobRenderer<DarkElfEntity, PlayerModel<DarkElfEntity>> {

    private static final ResourceLocation[] SKINS = {
            MelmeLixMod.id("textures/entity/npc/dark_elf_1.png"),
            MelmeLixMod.id("textures/entity/npc/dark_elf_2.png"),
    };

    public DarkElfRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(DarkElfEntity entity) {
        // floorMod keeps any skin value, including negative or large ones, inside the array: 3
        // selects index 1, and -1 also selects index 1.
        return SKINS[Math.floorMod(entity.skin(), SKINS.length)];
    }
}
