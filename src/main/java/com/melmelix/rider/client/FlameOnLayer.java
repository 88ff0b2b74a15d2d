package com.melmelix.rider.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.rider.Rider;
import com.melmelix.rider.moves.client.RiderHeadDrive;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Flame On head, drawn on every player renderer (see {@link RiderClient}). While the flame
 * comes up the head breaks out ({@link HeadShatter}) and catches fire ({@link HeadFire}); a
 * registered {@link HellfireHead} override may draw the head instead.
 */
public class FlameOnLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** The flame atlas: two columns, eight frames down. */
    public static final ResourceLocation FLAMES = tex("flames");

    /** How many burn stages the char and crack overlays have. */
    public static final int STAGES = 4;

    /** Progress from which the head fire grows to full length. */
    private static final float GROW_FROM = 0.36f, GROW_SPAN = 0.34f;

    /**
     * Flame anchors in head-model blocks (y down, front toward -z): position, unit direction,
     * base length, phase seed and vent code (0 tongue, 2 mouth jet, 3 eye jet).
     */
    private static final List<float[]> ANCHORS = List.of(
            // the crown, licking upward
            new float[] { 0.0f, -0.5f, 0.0f, 0.0f, -1.0f, 0.0f, 0.55f, 0.10f, 0f },
            new float[] { -0.17f, -0.5f, -0.17f, -0.3f, -0.95f, -0.3f, 0.42f, 0.35f, 0f },
            new float[] { 0.17f, -0.5f, -0.17f, 0.3f, -0.95f, -0.3f, 0.42f, 0.60f, 0f },
            new float[] { -0.17f, -0.5f, 0.17f, -0.3f, -0.95f, 0.3f, 0.45f, 0.85f, 0f },
            new float[] { 0.17f, -0.5f, 0.17f, 0.3f, -0.95f, 0.3f, 0.45f, 0.20f, 0f },
            // the sides of the skull
            new float[] { -0.25f, -0.3f, 0.0f, -0.6f, -0.8f, 0.0f, 0.30f, 0.45f, 0f },
            new float[] { 0.25f, -0.3f, 0.0f, 0.6f, -0.8f, 0.0f, 0.30f, 0.70f, 0f },
            new float[] { 0.0f, -0.3f, 0.25f, 0.0f, -0.8f, 0.6f, 0.32f, 0.95f, 0f },
            // the mouth
            new float[] { 0.0f, -0.08f, -0.25f, 0.0f, -0.45f, -0.89f, 0.22f, 0.50f, 2f },
            // the eyes
            new float[] { -0.125f, -0.25f, -0.25f, 0.0f, 0.0f, -1.0f, 0.35f, 0.15f, 3f },
            new float[] { 0.125f, -0.25f, -0.25f, 0.0f, 0.0f, -1.0f, 0.35f, 0.65f, 3f });

    public FlameOnLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    private static ResourceLocation tex(String name) {
        return MelmeLixMod.id("textures/entity/rider/head/" + name + ".png");
    }

    /** The burn stage, 0 to {@link #STAGES} - 1, for a flame progress. */
    public static int stage(float progress) {
        return Mth.clamp((int) (progress * STAGES), 0, STAGES - 1);
    }

    /** The charred-skin overlay of a stage. */
    public static ResourceLocation charTexture(int stage) {
        return tex("char_" + stage);
    }

    /** The glowing crack mask of a stage. */
    public static ResourceLocation crackTexture(int stage) {
        return tex("crack_" + stage);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        float p = Rider.flameProgress(player, partialTick);
        if (p <= 0f) return;
        Rider.ClientFlame f = Rider.CLIENT.get(player.getUUID());
        boolean on = f != null && f.on();
        PlayerModel<AbstractClientPlayer> model = getParentModel();

        pose.pushPose();
        model.head.translateAndRotate(pose);
        HellfireHead.HeadOverride override = HellfireHead.active(player, p);
        boolean drawn = override != null && override.render(player, model, pose, buffers, light, p, ageInTicks);
        if (!drawn) HeadShatter.render(player, pose, buffers, light, p, ageInTicks, on);
        if (!drawn || !override.ownsFlames(player)) {
            float grow = Mth.clamp((p - GROW_FROM) / GROW_SPAN, 0f, 1f);
            HeadFire.render(player, pose.last(), buffers, ANCHORS, ageInTicks, p, grow,
                    HeadFire.burst(p, on), on, RiderHeadDrive.of(player, partialTick));
        }
        pose.popPose();
    }
}
