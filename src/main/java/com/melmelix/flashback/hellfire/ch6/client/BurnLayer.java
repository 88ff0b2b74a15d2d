/*
 * Draws glowing vein textures over a player's model while a burn is active, reading progress and
 * kind for that player's UUID from Ch6Net. Progress k becomes a fractional stage among eight vein
 * textures and an overall strength, and the two nearest stages are drawn so one fades into the
 * next. Nothing is drawn for negative progress, in a shadow pass or for an invisible player.
 */
package com.melmelix.flashback.hellfire.ch6.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.hellfire.ch6.Ch6Net;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class BurnLayer
    extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
{
    public static final int STAGES = 8;

    /**
     * Index i holds veins_i, so the stage number picks the texture directly.
     */
    private static final ResourceLocation[] VEINS = new ResourceLocation[STAGES];

    static
    {
        for (int i = 0; i < STAGES; i++)
        {
            VEINS[i] = MelmeLixMod.id(
                "textures/entity/hellfire/ch6/veins_" + i + ".png");
        }
    }

    public BurnLayer(RenderLayerParent<AbstractClientPlayer,
        PlayerModel<AbstractClientPlayer>> parent)
    {
        super(parent);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light,
        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
        float partial, float age, float headYaw, float headPitch)
    {
        float k = Ch6Net.burnProgress(player.getUUID());

        if (k < 0 || ShaderCompat.shadowPass() || player.isInvisible())
        {
            return;
        }

        int kind = Ch6Net.burnKind(player.getUUID());
        float stage;
        float baseStrength;

        if (kind == 1)
        {
            // Kind 1 climbs from stage 4 to 7 over the first 20% of progress and fades out over
            // the last half; at k = 0.1, up = 0.5 and down = 1, giving stage 5.5 and strength 0.5.
            float up = Mth.clamp(k / 0.20F, 0F, 1F);
            float down = Mth.clamp((1F - k) / 0.50F, 0F, 1F);
            stage = 4F + up * 3F;
            baseStrength = up * down;
        }
        else if (kind == 2)
        {
            // Kind 2 follows a sine hump that peaks at k = 0.5 with stage 7; strength is scaled by
            // 1.4 and clamped, so it holds at 1 near the peak.
            stage = 2F + 5F * Mth.sin(k * (float) Math.PI);
            baseStrength = Mth.clamp(Mth.sin(k * (float) Math.PI) * 1.4F, 0F, 1F);
        }
        else
        {
            // Other kinds reach the last stage near k = 0.85 (1 / 1.18) and full strength from
            // about k = 0.17.
            stage = Mth.clamp(k * 1.18F, 0F, 1F) * (STAGES - 1);
            baseStrength = Mth.clamp(k * 6F, 0F, 1F);
        }

        // The product of two sines stays within -1 to 1, so flicker ranges from 0.64 to 1.0.
        float flicker = 0.82F + 0.18F
            * Mth.sin(age * 0.9F) * Mth.sin(age * 0.37F + 1.3F);

        // At stage 5.5, lo = 5, hi = 6 and f = 0.5, so stage 5 is drawn at 0.75 of the strength
        // and stage 6 at 0.5; at stage 7, hi equals lo and only one full draw is made.
        int lo = Mth.clamp((int) Math.floor(stage), 0, STAGES - 1);
        int hi = Math.min(STAGES - 1, lo + 1);
        float f = stage - lo;

        draw(pose, buffers, lo, baseStrength * flicker
            * (hi == lo ? 1F : 1F - f * 0.5F));

        if (hi != lo && f > 0.05F)
        {
            draw(pose, buffers, hi, baseStrength * flicker * f);
        }
    }

    private void draw(PoseStack pose, MultiBufferSource buffers,
        int stage, float a)
    {
        if (a <= 0.01F)
        {
            return;
        }

        // Strength is carried as a grey tint with a fixed opaque alpha, and full-bright light
        // 0xF000F0 keeps the veins lit regardless of the world light.
        int c = Mth.clamp((int) (a * 255F), 0, 255);
        VertexConsumer vc = buffers.getBuffer(RenderType.eyes(VEINS[stage]));
        getParentModel().renderToBuffer(pose, vc, 0xF000F0,
            OverlayTexture.NO_OVERLAY, 0xFF000000 | (c << 16) | (c << 8) | c);
    }
}
