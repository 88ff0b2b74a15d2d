package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.knowhere.SlotMachine;
import com.melmelix.registry.ModItems;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * A spinning creative gauntlet that drops from above onto the slot machine's mirage target
 * for a given number of ticks, trailing particles.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class GauntletMirage {

    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final ResourceLocation SPRITE =
          MelmeLixMod.id("textures/item/creative_infinity_gauntlet.png");

    /** How far the mirage starts above the machine. */
    private static final float DROP = 6f;

    /**
     * -1 means no mirage; active() sets it back to -1 once the flight is over.
     */
    private static long startTick = -1L;
    private static int duration;
    private static Vec3 target;
    private static ItemStack stack;

    private GauntletMirage() {}

    public static void start(int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        startTick = mc.level.getGameTime();
        // At least 1 tick, so progress() never divides by zero.
        duration = Math.max(1, ticks);
        // The target is fixed at the start and does not follow the player afterwards.
        target = SlotMachine.mirageTarget(mc.player);
        stack = new ItemStack(ModItems.CREATIVE_GAUNTLET.get());
    }

    private static boolean active(Minecraft mc) {
        if (startTick < 0 || mc.level == null) return false;
        long age = mc.level.getGameTime() - startTick;
        // A negative age comes from the game time going backwards, for example in a new world;
        // that also ends the mirage.
        if (age < 0 || age >= duration) {
            startTick = -1L;
            return false;
        }
        return true;
    }

    /** How far along its flight, from 0 to 1. */
    private static float progress(Minecraft mc, float partial) {
        // Partial ticks make the motion smooth between ticks; clamped so it never passes the
        // target.
        float t = (mc.level.getGameTime() - startTick + partial) / duration;
        return Mth.clamp(t, 0f, 1f);
    }

    private static Vec3 position(float t) {
        /* Quadratic out: it falls fast at first and slows as it reaches the machine. */
        float down = 1f - (1f - t) * (1f - t);
        // At t 0 it is 6 blocks above; at t 0.5 down is 0.75, so 1.5 blocks remain.
        return target.add(0.0, DROP * (1f - down), 0.0);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.isPaused() || !active(mc)) return;

        Vec3 p = position(progress(mc, 0f));
        RandomSource r = mc.level.random;
        // Three particles normally, possibly fewer under low performance; every third one is wax.
        int n = LowPerf.particles(3);
        for (int i = 0; i < n; i++) {
            double dx = (r.nextDouble() - 0.5) * 0.7;
            double dy = (r.nextDouble() - 0.5) * 0.7;
            double dz = (r.nextDouble() - 0.5) * 0.7;
            // Each particle drifts outward in the direction it was placed, with a slight rise.
            mc.level.addParticle(i % 3 == 2 ? ParticleTypes.WAX_ON : ParticleTypes.END_ROD,
                  p.x + dx, p.y + dy, p.z + dz, dx * 0.02, 0.01, dz * 0.02);
        }
    }

    /** Leaving a world mid-spin must not leave the next one already remembering the throw. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        startTick = -1L;
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Skipped in shader shadow passes so the mirage does not cast a shadow or draw twice.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
              || !active(mc) || ShaderCompat.shadowPass()) return;

        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float prog = progress(mc, partial);
        /* Continuous age in ticks, driving the pulse and the spin. */
        float time = mc.level.getGameTime() - startTick + partial;

        Vec3 cam = event.getCamera().getPosition();
        Vec3 at = position(prog).subtract(cam);

        /* Low quality draws a flat sprite instead of the glow and the spinning item. */
        boolean low = LowPerf.on();

        PoseStack pose = new PoseStack();
        // Copied, so transforming the pose does not change the event's matrix.
        pose.mulPose(new Matrix4f(event.getModelViewMatrix()));
        pose.translate(at.x, at.y, at.z);

        /* The pose already carries the view matrix, so the global model-view is reset for this draw. */
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        // Pushed so that the finally block can restore the caller's model-view even if drawing
        // throws.
        RenderSystem.applyModelViewMatrix();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        try {
            if (low) {
                /* A single camera-facing plane of the gauntlet sprite, unlit. */
                pose.mulPose(event.getCamera().rotation());
                // Flipped so the sprite faces the camera rather than showing its back.
                pose.mulPose(Axis.YP.rotationDegrees(180f));
                FxDraw.quad(buffer.getBuffer(RenderType.entityCutoutNoCull(
                            GauntletColours.texture(SPRITE))),
                      pose.last(), 0.4f, new float[] {1f, 1f, 1f, 1f}, 0xF000F0);
            } else {
                /* A pulsing glow behind the gauntlet, turned to face the camera. */
                pose.pushPose();
                pose.mulPose(event.getCamera().rotation());
                // Brightness swings between 0.4 and 0.7; the colour is warm because green and blue
                // are scaled down.
                float pulse = 0.55f + 0.15f * Mth.sin(time * 0.30f);
                FxDraw.quad(buffer.getBuffer(RenderType.eyes(GLOW)),
                      pose.last(), 1.1f, new float[] {pulse, pulse * 0.78f, pulse * 0.25f, 1f}, 0xF000F0);
                pose.popPose();

                /* The gauntlet itself, turning over as it falls, slowing as it reaches the
                   machine. */
                pose.pushPose();
                // The spin falls from 4 to 1.5 degrees per tick as it lands.
                pose.mulPose(Axis.YP.rotationDegrees(time * (4f - 2.5f * prog)));
                pose.mulPose(Axis.ZP.rotationDegrees(8f * Mth.sin(time * 0.12f)));
                pose.scale(1.3f, 1.3f, 1.3f);
                mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                      0xF000F0, OverlayTexture.NO_OVERLAY, pose, buffer, mc.level, 0);
                pose.popPose();
            }

            // Flushed here, while the identity model-view is still in place; drawn later it would
            // be transformed twice.
            buffer.endBatch();
        } finally {
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }
}
