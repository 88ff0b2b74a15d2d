/*
 * Draws a hero chest piece's custom armour arm over the first-person arm, and replaces the vanilla
 * arm only when such a model exists. onRenderArm filters out invisible players, chest items that
 * are not hero armour, and renderers that are not player renderers. draw() then finds the same
 * armour model and texture the world render uses. It puts the player model in a neutral pose and
 * draws the skin arm, plus the sleeve in some cases. Last it copies the skin arm's pose onto the
 * armour arm and renders it. The visibility and pose changes to model parts are undone afterwards
 * because those parts are shared with the world render.
 */
package com.melmelix.herosuit.client;

import com.melmelix.herosuit.HeroSuits;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.RenderArmEvent;

/**
 * Draws a hero chest piece's custom armour model over the first-person
 * arm. Pieces without a custom model keep the vanilla arm.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HeroArmFp {

    private HeroArmFp() {}

    /**
     * LOWEST priority makes this run after any listener of higher priority on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // heroPiece accepts undying pieces and Super Soldier pieces, and the ArmorItem pattern
        // binds the item needed for the material lookup.
        if (!HeroSuits.heroPiece(chest)
                || !(chest.getItem() instanceof ArmorItem armour)
                || player.isInvisible()) {
            return;
        }
        if (!(Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(player) instanceof PlayerRenderer renderer)) {
            return;
        }
        // The vanilla arm is suppressed only when draw actually rendered a replacement.
        if (draw(event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight(), player, renderer, chest, armour,
                event.getArm() == HumanoidArm.RIGHT)) {
            event.setCanceled(true);
        }
    }

    /** Draws the arm; returns false when there is nothing custom to draw. */
    private static boolean draw(PoseStack pose, MultiBufferSource buffers,
                                int light, AbstractClientPlayer player,
                                PlayerRenderer renderer, ItemStack chest,
                                ArmorItem armour, boolean right) {
        PlayerModel<AbstractClientPlayer> playerModel = renderer.getModel();

        // The armour model the world render uses for this piece.
        Model raw = ClientHooks.getArmorModel(
                player, chest, EquipmentSlot.CHEST, playerModel);
        // When a piece has no custom model, getArmorModel hands back the default model it was
        // given, which is the player model here, so the identity check detects that case.
        if (!(raw instanceof HumanoidModel<?> model) || model == playerModel) {
            return false;    // no custom model — leave the vanilla arm
        }

        // Same texture resolution as the armour render layer.
        List<ArmorMaterial.Layer> layers =
                armour.getMaterial().value().layers();
        // Without a material layer there is no texture to use, so the vanilla arm is kept.
        if (layers.isEmpty()) return false;
        // Only the first layer, in its outer (non-inner) form, textures the chest arm.
        ResourceLocation texture = ClientHooks.getArmorTexture(
                player, chest, layers.get(0), false, EquipmentSlot.CHEST);

        // Neutral pose before reading the arm parts.
        playerModel.attackTime = 0.0f;
        playerModel.crouching = false;
        playerModel.swimAmount = 0.0f;
        // With attack, crouch and swim cleared and every motion argument at zero, setupAnim leaves
        // the arms in their resting rotation.
        playerModel.setupAnim(player, 0, 0, 0, 0, 0);

        // Skin arm first; the sleeve layer only for non-undying pieces,
        // and only when the player shows it.
        ModelPart skin = right ? playerModel.rightArm : playerModel.leftArm;
        ModelPart sleeve =
                right ? playerModel.rightSleeve : playerModel.leftSleeve;
        // The player renderer may have hidden this part, so it is forced visible for the draw and
        // restored afterwards.
        boolean skinWas = skin.visible;
        skin.visible = true;
        skin.xRot = 0.0f;
        ResourceLocation skinTex = player.getSkin().texture();
        skin.render(pose, buffers.getBuffer(RenderType.entitySolid(skinTex)),
                light, OverlayTexture.NO_OVERLAY);
        skin.visible = skinWas;
        // The sleeve overlay is drawn only under Super Soldier pieces, and only when the player's
        // skin settings leave it visible.
        if (!HeroSuits.undying(chest)
                && sleeve.visible) {
            sleeve.xRot = 0.0f;
            sleeve.render(pose,
                    buffers.getBuffer(RenderType.entityTranslucent(skinTex)),
                    light, OverlayTexture.NO_OVERLAY);
        }

        // Armour arm posed like the skin arm, then restored.
        ModelPart arm = right ? model.rightArm : model.leftArm;
        PartPose was = arm.storePose();
        boolean visible = arm.visible;
        // copyFrom takes the skin arm's rotation and position, so the armour sleeve lines up with
        // the arm drawn beneath it.
        arm.copyFrom(skin);
        arm.visible = true;
        // getArmorFoilBuffer adds the enchantment glint when chest.hasFoil() is true.
        arm.render(pose,
                ItemRenderer.getArmorFoilBuffer(buffers,
                        RenderType.armorCutoutNoCull(texture), chest.hasFoil()),
                light, OverlayTexture.NO_OVERLAY);
        arm.loadPose(was);
        arm.visible = visible;
        return true;
    }
}
