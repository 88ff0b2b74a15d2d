package com.melmelix.ironman.suitfx.hud.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The suit diagram on the HUD: a miniature of the wearer, each part tinted by the wear of the
 * armour piece over it. Outside low-performance mode it slowly turns and a scan line sweeps up
 * the frame.
 */
public final class HaloHologram {
    private HaloHologram() {}

    private static final ResourceLocation TEX = MelmeLixMod.id("textures/gui/suit_holo.png");
    /** Full block and sky light, so the hologram never darkens with the surroundings. */
    private static final int LIGHT = 0x00F000F0;

    private static final int W = 44;
    private static final int H = 52;

    private static PlayerModel<Player> model;

    /**
     * The wear colour for a piece at {@code v} of its durability (0..1): red when spent, amber at
     * half, cyan when whole.
     */
    public static int wear(float v) {
        v = Mth.clamp(v, 0f, 1f);
        int a = v < 0.5f ? 0xFF3030 : 0xFFB040;
        int b = v < 0.5f ? 0xFFB040 : 0x60D8FF;
        float t = v < 0.5f ? v * 2f : (v - 0.5f) * 2f;
        int r = (int) Mth.lerp(t, a >> 16 & 255, b >> 16 & 255);
        int g = (int) Mth.lerp(t, a >> 8 & 255, b >> 8 & 255);
        int bl = (int) Mth.lerp(t, a & 255, b & 255);
        return r << 16 | g << 8 | bl;
    }

    /** The remaining durability of the piece in {@code slot}; 1 for an empty or unbreakable slot. */
    private static float left(Player player, EquipmentSlot slot) {
        ItemStack s = player.getItemBySlot(slot);
        if (s.isEmpty() || !s.isDamageableItem()) return 1f;
        return 1f - (float) s.getDamageValue() / Math.max(1, s.getMaxDamage());
    }

    private static int tint(float v, float alpha) {
        return Mth.clamp((int) (alpha * 255f), 0, 255) << 24 | wear(v);
    }

    /** Draws the diagram with its bottom-left corner at (x, bottom). */
    public static void draw(GuiGraphics g, Player player, int x, int bottom, int rgb, float partial) {
        if (model == null) {
            model = new PlayerModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
        }
        float age = player.tickCount + partial;
        int top = bottom - H;
        boolean low = LowPerf.on();

        // Dark backdrop, a tinted bottom rim and corner brackets.
        g.fill(x, top, x + W, bottom, 0x38000814);
        int frame = 0x50000000 | (rgb & 0x00FFFFFF);
        g.fill(x, bottom - 1, x + W, bottom, 0x90000000 | (rgb & 0x00FFFFFF));
        g.fill(x, top, x + 4, top + 1, frame);
        g.fill(x, top, x + 1, top + 4, frame);
        g.fill(x + W - 4, top, x + W, top + 1, frame);
        g.fill(x + W - 1, top, x + W, top + 4, frame);

        float head = left(player, EquipmentSlot.HEAD), chest = left(player, EquipmentSlot.CHEST);
        float legs = left(player, EquipmentSlot.LEGS), feet = left(player, EquipmentSlot.FEET);

        PoseStack pose = g.pose();
        pose.pushPose();
        float s = 23f;
        pose.translate(x + W / 2f, top + 4f, 200f);
        // Negative z scale flips depth so the model faces the GUI camera.
        pose.scale(s, s, -s);
        pose.mulPose(Axis.XP.rotationDegrees(10f));
        float yaw = low ? 28f : 28f + 22f * Mth.sin(age * 0.025f);
        pose.mulPose(Axis.YP.rotationDegrees(180f + yaw));
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buffers = g.bufferSource();
        parts(pose, buffers.getBuffer(RenderType.entityTranslucent(TEX)), head, chest, legs, feet, 0.8f);
        g.flush();
        if (!low) {
            parts(pose, buffers.getBuffer(RenderType.eyes(TEX)), head, chest, legs, feet, 0.38f);
            g.flush();
        }
        Lighting.setupFor3DItems();
        pose.popPose();

        if (!low) {
            // A scan line sweeps up the frame every 60 ticks.
            float sweep = (age % 60f) / 60f;
            int sy = top + 2 + (int) (sweep * (H - 4f));
            pose.pushPose();
            pose.translate(0, 0, 400f);
            g.fill(x + 2, sy, x + W - 2, sy + 1, 0x5096E6FF);
            pose.popPose();
        }
    }

    private static void parts(PoseStack pose, VertexConsumer vc, float head, float chest, float legs, float feet, float alpha) {
        part(model.head, pose, vc, tint(head, alpha));
        part(model.body, pose, vc, tint(chest, alpha));
        part(model.rightArm, pose, vc, tint(chest, alpha));
        part(model.leftArm, pose, vc, tint(chest, alpha));
        // The legs show the worse of the leggings and the boots.
        part(model.rightLeg, pose, vc, tint(Math.min(legs, feet), alpha));
        part(model.leftLeg, pose, vc, tint(Math.min(legs, feet), alpha));
    }

    private static void part(ModelPart p, PoseStack pose, VertexConsumer vc, int argb) {
        p.render(pose, vc, LIGHT, OverlayTexture.NO_OVERLAY, argb);
    }
}
