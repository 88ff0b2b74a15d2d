package com.melmelix.rider.chain.client;

import com.melmelix.rider.chain.ChainConfig;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Client-side input tweaks for the lasso: full movement speed and sprinting while spinning,
 * and aim assist toward the target while launching.
 */
public final class LassoFlow {

    /** The use-item movement slowdown that spinning undoes. */
    private static final float USE_SLOW = 0.2F;

    /**
     * Static event handlers only.
     */
    private LassoFlow() {
    }

    static void onInput(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer p)) {
            return;
        }
        // Only while spinning and not riding.
        if (p.isPassenger() || !ChainClientState.spinning(p)) {
            return;
        }
        Input in = event.getInput();
        // Undo the use-item slowdown.
        in.forwardImpulse /= USE_SLOW;
        in.leftImpulse /= USE_SLOW;

        // Start sprinting if the sprint key is held, the player moves forward, is not sneaking
        // and has enough food or can fly.
        Minecraft mc = Minecraft.getInstance();
        // The 0.8 forward and food above 6 checks copy the normal sprint rules, or flying is
        // allowed.
        if (!p.isSprinting() && mc.options.keySprint.isDown() && in.forwardImpulse > 0.8F
                && !p.isShiftKeyDown() && (p.getFoodData().getFoodLevel() > 6 || p.getAbilities().mayfly)) {
            p.setSprinting(true);
        }
    }

    /** The previous frame's time, for a rate that holds across variable frame pacing. */
    private static long lastNanos;

    /**
     * Turns the camera toward the lasso target's centre while launching, at the configured
     * aim-assist rate.
     */
    static void onFrame(RenderFrameEvent.Pre event) {
        long now = Util.getNanos();
        // The first frame gives dt 0 and returns. dt is capped at 0.1 s so a stall cannot snap the
        // camera.
        float dt = lastNanos == 0L ? 0F : Math.min(0.1F, (now - lastNanos) / 1_000_000_000F);
        lastNanos = now;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || mc.isPaused() || mc.screen != null || dt <= 0F) {
            return;
        }
        ChainClientState.Lasso l = ChainClientState.lasso(p);
        if (l == null || !l.launching() || l.target() < 0) {
            return;
        }
        double rate = ChainConfig.get(ChainConfig.LAUNCH_AIM_ASSIST, 9.0);
        if (rate <= 0) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 at = ChainClientState.targetCentre(l.target(), partial);
        if (at == null) {
            return;
        }
        Vec3 d = at.subtract(p.getEyePosition(partial));
        double flat = Math.sqrt(d.x * d.x + d.z * d.z);
        // The target is at the eye, so there is no direction to aim.
        if (flat < 1.0e-3 && Math.abs(d.y) < 1.0e-3) {
            return;
        }
        // The -90 turns atan2's angle from +X into Minecraft yaw, where 0 faces +Z.
        float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90F;
        float pitch = (float) -(Mth.atan2(d.y, flat) * Mth.RAD_TO_DEG);
        // Exponential approach, independent of frame rate.
        float k = (float) (1 - Math.exp(-rate * dt));
        // The yaw gap is wrapped so the turn takes the short way; pitch stays within ±90 and needs
        // no wrap.
        float dy = Mth.wrapDegrees(yaw - p.getYRot()) * k;
        float dp = (pitch - p.getXRot()) * k;
        // turn() scales its input by 0.15, so divide that out.
        p.turn(dy / 0.15F, dp / 0.15F);
    }
}
