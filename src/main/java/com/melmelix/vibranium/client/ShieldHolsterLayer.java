/*
 * Draws a vibranium shield on the back of any player whose holster look is zero or more. The look
 * is read for each frame and each player. The static LOOKS map, shared by every layer instance, is
 * filled by accept, which VibraniumShieldClient installs as ShieldNetwork.clientHolster. render
 * places the pose on the body part of the parent model, pushes it outward and tilts it, then hands
 * drawing to VibraniumShieldRenderer.draw. Foil and dimming are picked from bits of the look.
 */
package com.melmelix.vibranium.client;

import com.melmelix.vibranium.ShieldHolster;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Draws the shield on a player's back. The local player's look comes from
 * ShieldHolster; other players' looks come from ShieldNetwork updates.
 */
public class ShieldHolsterLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** Holster looks by entity id, last write wins; cleared when it grows past 512 entries. */
    private static final Map<Integer, Integer> LOOKS = new HashMap<>();

    /**
     * The parent's player model provides the body part that the shield is attached to.
     */
    public ShieldHolsterLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * A negative look deletes the entry. For example, accept(42, -1) stops drawing on entity 42,
     * and accept(42, 4) sets a foil look.
     */
    public static void accept(final int entityId, final int look) {
        if (look < 0) {
            LOOKS.remove(entityId);
        } else {
            LOOKS.put(entityId, look);
        }
        // Once a put pushes the map past 512 entries, every entry is dropped. Other players then
        // show no holstered shield until new updates arrive.
        if (LOOKS.size() > 512) {
            LOOKS.clear();
        }
    }

    /**
     * The local player's look is computed directly each frame, so its own holster needs no network
     * update.
     */
    private static int look(final AbstractClientPlayer player) {
        if (player == Minecraft.getInstance().player) {
            return ShieldHolster.holsterLook(player);
        }
        // A player with no stored look gets -1, which render treats as nothing to draw.
        return LOOKS.getOrDefault(player.getId(), -1);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.isInvisible() || player.isSpectator()) {
            return;
        }
        // The look is read before the pose is pushed, so an early return leaves the pose stack
        // untouched.
        int look = look(player);
        if (look < 0) {
            return;
        }
        boolean armour = !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty();

        pose.pushPose();
        // This applies the body part's pivot and rotation, so the shield follows the torso as it
        // turns and bends.
        this.getParentModel().body.translateAndRotate(pose);
        // Behind the back, further out when chest armour is worn.
        float out = 2.0F + (armour ? 1.3F : 0.3F) - 1.05F;
        // The outward offset is in model pixels, divided by 16 to get blocks. Without armour it is
        // 2 + 0.3 - 1.05 = 1.25 px, or about 0.078. With armour it is 2.25 px, or about 0.141.
        pose.translate(0.0F, 0.375F, out / 16.0F);
        // The 180° flip and the -12° tilt combine into a single 168° turn about Z.
        pose.mulPose(Axis.ZP.rotationDegrees(180.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(-12.0F));
        // Bit 4: foil; low bits 2: broken (dimmed).
        VertexConsumer buffer = ItemRenderer.getFoilBufferDirect(
                bufferSource, RenderType.entityCutoutNoCull(VibraniumShieldRenderer.TEXTURE), false, (look & 4) != 0);
        // The overlay uses the player's hurt state, so the shield tints red with the player. A
        // look of 6 is foil and dimmed, and a look of 5 is foil at full brightness.
        VibraniumShieldRenderer.draw(pose, buffer, packedLight, LivingEntityRenderer.getOverlayCoords(player, 0.0F),
                (look & 3) == 2 ? 0.45F : 1.0F, 0.0F, true);
        // Popping restores the pose the layer was given, which the layers drawn after it rely on.
        pose.popPose();
    }
}
