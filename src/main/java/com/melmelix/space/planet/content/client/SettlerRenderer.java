/*
 * Draws settlers with the vanilla player model and builds the texture path from the entity's look
 * and role, caching each path by its key. Surveyors reuse the plain settler skin, and a nameplate
 * shows only on the entity under the crosshair.
 */
package com.melmelix.space.planet.content.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.planet.content.SettlerEntity;
import com.melmelix.space.planet.content.SettlerRole;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/** Renders settlers on the player model with one skin per look and role. */
public class SettlerRenderer extends LivingEntityRenderer<SettlerEntity, PlayerModel<SettlerEntity>> {
    /**
     * Static, so shared by all renderer instances; each distinct look-plus-role key builds its
     * path once and reuses it after.
     */
    private static final Map<String, ResourceLocation> SKINS = new HashMap<>();

    public SettlerRenderer(EntityRendererProvider.Context context) {
        // false selects the wide-arm player model rather than the slim one.
        super(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(SettlerEntity e) {
        // A look named X with role id y gives key x_y and path textures/entity/settler/x_y.png;
        // SURVEYOR is mapped first so it shares the SETTLER file.
        SettlerRole r = e.role() == SettlerRole.SURVEYOR ? SettlerRole.SETTLER : e.role();
        String key = e.look().name().toLowerCase(Locale.ROOT) + "_" + r.id();
        return SKINS.computeIfAbsent(key, k ->
                MelmeLixMod.id("textures/entity/settler/" + k + ".png"));
    }

    @Override
    protected void scale(SettlerEntity e, PoseStack pose, float partial) {
        // 0.9375 is 15/16 of full size.
        pose.scale(0.9375F, 0.9375F, 0.9375F); // slightly smaller than a player
    }

    @Override
    protected boolean shouldShowName(SettlerEntity e) {
        return e == entityRenderDispatcher.crosshairPickEntity; // nameplates on crosshair only
    }
}
