/*
 * Renders each clone on the slim player model, picking one of three skins by the clone's look
 * value and forcing a translucent render type. getTextureLocation maps the look to a texture, and
 * getRenderType calls it again, so the translucent type always binds the same skin the model
 * shows.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.sanctum.SorcererClone;
import com.melmelix.soulstone.forms.client.SoulBuffer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * The Sorcerer's clones: her figure in the look the clone was made with (living, undead or a
 * soul), always drawn translucent as the conjured copies they are.
 */
public class SorcererCloneRenderer extends HumanoidMobRenderer<SorcererClone, PlayerModel<SorcererClone>> {
    private static final ResourceLocation LIVING =
            MelmeLixMod.id("textures/entity/npc/ancient_one.png");
    private static final ResourceLocation UNDEAD =
            MelmeLixMod.id("textures/entity/npc/undead_ancient_one.png");
    private static final ResourceLocation SOUL = SoulBuffer.soul("ancient_one");

    public SorcererCloneRenderer(EntityRendererProvider.Context ctx) {
        // true picks the slim-armed model; the shadow radius is 0.4.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER_SLIM), true), 0.4F);
    }

    @Override
    public ResourceLocation getTextureLocation(SorcererClone e) {
        // Any look other than the undead and soul constants, unknown values included, falls back
        // to the living skin.
        return switch (e.look()) {
            case SorcererClone.LOOK_UNDEAD -> UNDEAD;
            case SorcererClone.LOOK_SOUL -> SOUL;
            default -> LIVING;
        };
    }

    @Override
    protected RenderType getRenderType(SorcererClone e, boolean visible, boolean trans, boolean glow) {
        // A visible clone and an invisible one that the viewer may still see through both get the
        // translucent type; otherwise null is returned and the body is not drawn.
        return visible || trans ? RenderType.entityTranslucent(getTextureLocation(e)) : null;
    }
}
