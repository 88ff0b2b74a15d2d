package com.melmelix.ironman.suit.client;

import com.melmelix.ironman.fab.CustomSuitItem;
import com.melmelix.ironman.fab.client.FabClient;
import com.melmelix.ironman.suit.Mark1Armor;
import com.melmelix.ironman.suit.MarkSuit;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Client helper for suited arms that wear the full armour layer. Its look comes from the
 * chest as a {@link SuitDesign}: the Mark 1 wears its own model, a base Mark wears
 * {@link MarkSuitLooks}, a custom suit wears its fabricated look, anything else isn't a
 * full-armour suit.
 */
public final class SuitArmClient {
    private SuitArmClient() {}

    /** True when this player wears an arm-covering suit (any supported shape). */
    public static boolean wears(Player player) {
        // Same test as design, so wears and drawArm agree on which chests count.
        return design(player.getItemBySlot(EquipmentSlot.CHEST)) != null;
    }

    /** The look for this chest, or null unless it's a full-arm-covering suit. */
    public static SuitDesign design(ItemStack chest) {
        // Order matters: the Mark 1 check comes before the generic Mark lookup so it keeps its own
        // model.
        if (chest.isEmpty()) return null;
        if (Mark1Armor.is(chest)) return Mark1Model.DESIGN;
        MarkSuit mark = MarkSuit.of(chest);
        if (mark != null) return MarkSuitLooks.design(mark);
        if (CustomSuitItem.is(chest)) return FabClient.look(chest);
        return null;
    }

    /**
     * Draw the player skin arm and the suited arm over it, for one arm. Returns
     * false when this player wears no arm-covering suit, so the caller can fall back to
     * the vanilla arm draw.
     */
    public static boolean drawSuited(PoseStack pose, MultiBufferSource buffer, int light,
            AbstractClientPlayer player, boolean right) {
        if (!wears(player)) return false;
        // Only a player renderer has the player model whose arm pose is copied; any other renderer
        // falls back to the vanilla draw.
        if (!(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player)
                instanceof PlayerRenderer renderer)) return false;

        PlayerModel<AbstractClientPlayer> m = renderer.getModel();
        ModelPart skin = right ? m.rightArm : m.leftArm;
        // Clears swing, crouch and swim state so setupAnim gives a neutral arm pose instead of the
        // player's world animation.
        m.attackTime = 0.0F;
        m.crouching = false;
        m.swimAmount = 0.0F;
        m.setupAnim(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);

        skin.visible = true;
        // setupAnim can tilt the arm; zero pitch keeps the skin arm, and the armour copied from
        // it, straight.
        skin.xRot = 0.0F;
        skin.render(pose, buffer.getBuffer(RenderType.entitySolid(player.getSkin().texture())),
                light, OverlayTexture.NO_OVERLAY);

        drawArm(pose, buffer, light, player, right, skin);
        return true;
    }

    /** Draw this suit's armour arm in the pose of the given skin arm. All of the arm's parts
     *  are forced visible for the draw, then their visibility and the arm pose are restored. */
    public static void drawArm(PoseStack pose, MultiBufferSource buffer, int light, Player player,
            boolean right, ModelPart skinArm) {
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        SuitDesign look = design(chest);
        if (look == null) return;
        HumanoidModel<LivingEntity> model = look.outer();
        ModelPart arm = right ? model.rightArm : model.leftArm;
        List<ModelPart> parts = arm.getAllParts().toList();
        boolean[] visible = new boolean[parts.size()];
        boolean[] skip = new boolean[parts.size()];
        // Saves each part's visible and skipDraw flags, then forces every part drawable so hidden
        // pieces still appear in this view.
        for (int i = 0; i < parts.size(); i++) { visible[i] = parts.get(i).visible; skip[i] = parts.get(i).skipDraw; parts.get(i).visible = true; parts.get(i).skipDraw = false; }

        PartPose was = arm.storePose();
        // The armour arm takes the skin arm's pose so it overlays it exactly.
        arm.copyFrom(skinArm);
        VertexConsumer armour = ItemRenderer.getArmorFoilBuffer(buffer,
                RenderType.armorCutoutNoCull(look.outerTexture), chest.hasFoil());
        arm.render(pose, armour, light, OverlayTexture.NO_OVERLAY);
        // Restores the pose and flags because the model is shared by the look and also used for
        // the worn-armour draw.
        arm.loadPose(was);
        for (int i = 0; i < parts.size(); i++) { parts.get(i).visible = visible[i]; parts.get(i).skipDraw = skip[i]; }
    }
}
