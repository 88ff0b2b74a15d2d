/*
 * Draws the elf wizard on the standard player mesh with a fixed robe skin, leaving posing, held
 * items and shadow to HumanoidMobRenderer.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.world.asgard.wizard.ElfWizardEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/** The elf wizard: a player-model humanoid in his robes. */
public class ElfWizardRenderer extends HumanoidMobRenderer<ElfWizardEntity, PlayerModel<ElfWizardEntity>> {
    private static final ResourceLocation SKIN =
            MelmeLixMod.id("textures/entity/npc/elf_wizard.png");

    public ElfWizardRenderer(EntityRendererProvider.Context ctx) {
        // False selects the wide-armed PlayerModel; 0.5 is the shadow radius in blocks, the same
        // as the courier's.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
    }

    @Override public ResourceLocation getTextureLocation(ElfWizardEntity e) { return SKIN; }
}
