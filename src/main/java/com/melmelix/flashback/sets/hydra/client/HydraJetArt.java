/*
 * Draws the Hydra jet and its smoke trail from a bit mask of GEAR, ENGINE, GUNS and SMOKE, using a
 * lazily built HydraJetModel. render draws the hull, gear and glow part in the cutout pass. When
 * the engine runs or the guns fire, it reuses the model's flame cube through stretched, scaled
 * lengthwise, as exhaust and muzzle flashes on the eyes layer. time also drives the bomber's
 * animation, and particles places the nozzle using the same scale and ground line as render.
 */
package com.melmelix.flashback.sets.hydra.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Standalone render and particle recipe for the Hydra jet.
 */
public final class HydraJetArt
{
    private HydraJetArt() {}

    public static final ResourceLocation TEX =
            MelmeLixMod.id("textures/entity/setpiece/hydra_jet.png");

    /**
     * 16 model pixels span 2.4 world blocks.
     */
    public static final float SCALE = 2.4F;

    public static final int GEAR   = 1 << 0;
    public static final int ENGINE = 1 << 1;
    public static final int GUNS   = 1 << 2;
    public static final int SMOKE  = 1 << 3;

    /* Exhaust nozzle and gun muzzle positions in model space. */
    private static final float NOZZLE_Y = 15.5F;
    private static final float NOZZLE_Z = 25.0F;
    private static final float GUN_X = 5.5F;
    private static final float GUN_Y = 18.0F;
    private static final float GUN_Z = -9.0F;

    /**
     * Baked on first use and shared by every render call.
     */
    private static HydraJetModel model;

    private static HydraJetModel model()
    {
        if (model == null)
        {
            model = new HydraJetModel(HydraJetModel.createLayer().bakeRoot());
        }
        return model;
    }

    /**
     * Taking game time modulo 24000 keeps the value small enough for a float to still resolve
     * partialTick, which it could not once the count passes 2^24; phases jump once every 24000
     * ticks when the value wraps. With no level loaded, only partialTick is returned, so the
     * animations barely move.
     */
    static float time(float partialTick)
    {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null
                ? partialTick
                : mc.level.getGameTime() % 24000L + partialTick;
    }

    public static void render(
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            float partialTick,
            int anim)
    {
        HydraJetModel mdl = model();
        pose.pushPose();
        pose.scale(SCALE, -SCALE, -SCALE);
        /* Puts model y = 24 on the entity origin. */
        pose.translate(0.0F, -1.5F, -0.0F);
        final int overlay = OverlayTexture.NO_OVERLAY;
        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(TEX));
        mdl.body.render(pose, solid, light, overlay);
        if ((anim & GEAR) != 0)
        {
            mdl.gear.render(pose, solid, light, overlay);
        }
        /* The glow part goes full-bright while the engine runs. */
        boolean burning = (anim & ENGINE) != 0;
        // The glow part stays in the cutout pass; only its light switches to full bright.
        mdl.glow.render(pose, solid, burning ? 0x00F000F0 : light, overlay);

        if (!ShaderCompat.shadowPass() && (burning || (anim & GUNS) != 0))
        {
            float time = time(partialTick);
            VertexConsumer glow = buffers.getBuffer(RenderType.eyes(TEX));
            if (burning)
            {
                // Exhaust length factor of 0.45..1.15, fixed at 1 under LowPerf.
                float flicker = LowPerf.on()
                        ? 1.0F
                        : 0.8F + 0.35F * Mth.sin(time * 2.3F) * Mth.sin(time * 0.7F + 1.0F);
                stretched(pose, glow, mdl, 0.0F, NOZZLE_Y, NOZZLE_Z, flicker);
            }

            /* Guns wink on and off every other tick. */
            if ((anim & GUNS) != 0 && ((int) time & 1) == 0)
            {
                // The negative scale flips the flame along z and cuts it to 35 % length, so the
                // muzzle flashes at z -9, x ±5.5 point the opposite way from the exhaust. Time
                // 100.0..100.99 truncates to 100, which is even, so the flashes show; at 101 they
                // are hidden.
                stretched(pose, glow, mdl, GUN_X, GUN_Y, GUN_Z, -0.35F);
                stretched(pose, glow, mdl, -GUN_X, GUN_Y, GUN_Z, -0.35F);
            }
        }
        pose.popPose();
    }

    /** Re-scales the flame cube about a point so the layer modulates length. */
    private static void stretched(
            PoseStack pose, VertexConsumer glow, HydraJetModel mdl,
            float x, float y, float z, float lengthScale)
    {
        // Translates to the target, scales z, then subtracts the flame's pivot; render adds that
        // pivot back, so the cube's geometry relative to its pivot lands on (x, y, z) and is
        // scaled along z about that point. The inputs are model pixels, hence the division by 16.
        pose.pushPose();
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        pose.scale(1.0F, 1.0F, lengthScale);
        pose.translate(
                -mdl.flame.x / 16.0F,
                -mdl.flame.y / 16.0F,
                -mdl.flame.z / 16.0F);
        mdl.flame.render(pose, glow, 0x00F000F0, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /**
     * Emits only when SMOKE is set, and under LowPerf only on odd game ticks. Before rotation the
     * nozzle offset is (0, (24 - 15.5) / 16 × 2.4, -25 / 16 × 2.4) = (0, 1.275, -3.75), where 24
     * is the same ground line render puts on the entity origin.
     */
    public static void particles(Level level, Vec3 entityPos, float yRotDeg, int anim)
    {
        if ((anim & SMOKE) == 0 || level == null)
        {
            return;
        }
        if (LowPerf.on() && (level.getGameTime() & 1) == 0)
        {
            return;
        }
        /* Smoke trails from the tail nozzle. */
        Vec3 nozzle = new Vec3(0.0, (24.0 - NOZZLE_Y) / 16.0 * SCALE, -NOZZLE_Z / 16.0 * SCALE)
                .yRot(-yRotDeg * Mth.DEG_TO_RAD);
        // One puff per call, drifting slowly upward.
        level.addParticle(ParticleTypes.LARGE_SMOKE,
                entityPos.x + nozzle.x, entityPos.y + nozzle.y, entityPos.z + nozzle.z,
                0.0, 0.030, 0.0);
    }
}
