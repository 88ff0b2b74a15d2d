package com.melmelix.client;

import com.melmelix.eye.EyeAbilities;
import com.melmelix.eye.EyeItem;
import com.melmelix.ironman.fab.client.SuitHides;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.item.ItemStack;

/**
 * The Eye of Agamotto worn on the chest (in the chest slot or the accessory slot), drawn with
 * {@link EyeModel}: shut, opening with the awaken gesture, its gem glowing while the Time Stone
 * is in it and brighter while a held power runs.
 */
public class EyeAmuletLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final float PX = 1 / 16f; // model pixels to blocks
    /** The emblem's rim is 1 unit wide; scaled to about 4 model pixels. */
    private static final float SCALE = 0.25f;

    public EyeAmuletLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack eye = EyeAbilities.worn(player);
        if (eye.isEmpty() || player.isInvisible() || SuitHides.hides(player)) return;
        int state = EyeItem.state(eye);
        // Openness: the gestures ease it open or shut; otherwise it follows the stored look.
        float gate = EyeItem.isOpened(eye) ? 1f : 0f;
        if (ClientFx.has(player, 0x10000000)) gate = Math.max(gate, 0.5f);
        if (ClientFx.has(player, 0x20000000)) gate = Math.min(gate, 0.5f);
        // The gem shows while the stone is in it; held powers make it blaze.
        float emit = state == EyeItem.EMPTY ? 0f : ClientFx.has(player, 0x40000000) ? 1f : gate * 0.6f;
        if (ShaderCompat.shadowPass()) emit = 0f;

        pose.pushPose();
        // Follows the body, hung on the chest just in front of it.
        getParentModel().body.translateAndRotate(pose);
        pose.translate(0f, 4.5f * PX, -2.2f * PX);
        // Model space has y down and faces -z: turn the emblem upright, facing out.
        pose.scale(SCALE, -SCALE, -SCALE);
        EyeModel.draw(pose, buffer, light, ageInTicks, state, gate, emit);
        pose.popPose();
    }
}
