package com.melmelix.rider.judgement.client;

import com.melmelix.rider.judgement.JudgementConfig;
import com.melmelix.rider.judgement.PenanceTimeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client side of a penance: turns the local player's view toward the other party, freezes the
 * victim's movement input, drives the FOV and hides the HUD while the bars are shown.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class PenanceClient
{
    private PenanceClient() {}

    /** 1 when the local player is the caster, 2 when the victim. */
    private static int role;

    /** The local player's role in the current penance, or 0 if there is none. */
    public static int role()
    {
        // Calling stare() also refreshes role, so role is never returned stale.
        return stare() == null ? 0 : role;
    }

    /** The penance the local player takes part in, updating {@link #role} on the way. */
    public static StareClient.Stare stare()
    {
        final Minecraft mc = Minecraft.getInstance();
        final LocalPlayer me = mc.player;
        if (me == null || mc.level == null || !StareClient.any()) return null;

        final StareClient.Stare own = StareClient.of(me);
        // Caster role wins; only if the local player is not casting is a victim role looked for.
        if (own != null && own.penance())
        {
            role = 1;
            return own;
        }
        for (final StareClient.Stare s : StareClient.all())
            if (s.victim == me.getId() && s.penance() && StareClient.of(s.caster) == s)
            {
                role = 2;
                return s;
            }
        return null;
    }

    /** How strongly the view is held: eases in at the start, out at the end, scaled by the fade. */
    public static float grip(final StareClient.Stare s, final float partial)
    {
        final float progress = s.u(partial);
        return PenanceTimeline.smooth(0f, 0.03f, progress)
            * (1f - PenanceTimeline.smooth(0.95f, 1f, progress)) * s.fade(partial);
    }

    static void setup()
    {
        NeoForge.EVENT_BUS.addListener(PenanceClient::onTick);
        NeoForge.EVENT_BUS.addListener(PenanceClient::onInput);
        NeoForge.EVENT_BUS.addListener(PenanceClient::onFov);
        NeoForge.EVENT_BUS.addListener(PenanceClient::onLayer);
    }

    /**
     * Turns the local player's view part of the way toward the other party's eyes each tick.
     */
    private static void onTick(final ClientTickEvent.Post event)
    {
        final StareClient.Stare s = stare();
        final LocalPlayer me = Minecraft.getInstance().player;
        if (s == null || me == null || s.released() || s.cancelled()) return;

        Entity other = role == 1 ? s.victimEntity() : s.casterEntity();
        // An anchored victim's view is not steered.
        if (other == null || (role == 2 && s.anchored())) return;

        final Vec3 to = other.getEyePosition().subtract(me.getEyePosition());
        // Skips the turn when the eyes nearly coincide, where the angles are undefined.
        if (to.lengthSqr() < 1.0E-4) return;
        // Minecraft yaw convention: 0 faces +z, increasing clockwise, hence atan2(-x, z).
        final float yaw = (float)(Mth.atan2(-to.x, to.z) * Mth.RAD_TO_DEG);
        final float pitch = (float)(-Mth.atan2(to.y,
            Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG);

        // Closes up to 55% of the remaining angle per tick, scaled by grip. Using partial 0 gives
        // tick-aligned values.
        final float k = 0.55f * grip(s, 0f);
        // wrapDegrees takes the short way round across the ±180 seam.
        me.setYRot(me.getYRot() + Mth.wrapDegrees(yaw - me.getYRot()) * k);
        // Clamped just short of straight up or down.
        me.setXRot(Mth.clamp(me.getXRot() + (pitch - me.getXRot()) * k, -89f, 89f));
        me.setYHeadRot(me.getYRot());
    }

    /**
     * Clears the victim's movement input while the penance holds them.
     */
    private static void onInput(final MovementInputUpdateEvent event)
    {
        final StareClient.Stare s = stare();
        if (s == null || role != 2 || s.released() || s.cancelled() || s.anchored()) return;
        // The event can fire for other entities; only the local player's input is cleared.
        if (event.getEntity() != Minecraft.getInstance().player) return;
        final Input in = event.getInput();
        in.forwardImpulse = in.leftImpulse = 0f;
        in.jumping = in.shiftKeyDown = false;
        in.right = in.left = in.down = in.up = false;
    }

    /** Scales the FOV along the timeline; the caster's zoom can be turned off in the config. */
    private static void onFov(final ViewportEvent.ComputeFov event)
    {
        final StareClient.Stare s = stare();
        if (s == null) return;
        final float partial = (float) event.getPartialTick();

        if (role == 1 && !JudgementConfig.get(JudgementConfig.CAMERA, true)) return;

        final float progress = s.u(partial);
        final float fovFactor = role == 1
            ? PenanceTimeline.fov(progress)
            : 1f - 0.5f * PenanceTimeline.smooth(0.22f, 0.34f, progress)
                * (1f - PenanceTimeline.smooth(0.80f, 0.88f, progress));

        // Drops the caster's zoom outright near the end instead of letting grip ease it out.
        final float k = role == 1 && progress >= 0.972f ? 0f : grip(s, partial);
        event.setFOV(event.getFOV() * (1f + (fovFactor - 1f) * k));
    }

    /** Hides the HUD layers while the bars are mostly shown. */
    private static void onLayer(final RenderGuiLayerEvent.Pre event)
    {
        final StareClient.Stare s = stare();
        if (s == null) return;
        final float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        // Takes effect only once the bars, scaled by the fade, pass halfway.
        if (PenanceTimeline.bars(s.u(partial)) * s.fade(partial) > 0.5f)
            event.setCanceled(true);
    }

    /** Skips the normal rendering of entities that have been turned to ash. */
    @SubscribeEvent
    public static void onRenderLiving(final RenderLivingEvent.Pre<?, ?> event)
    {
        if (PenanceFx.ashen(event.getEntity().getId())) event.setCanceled(true);
    }
}
