/*
 * Plays two looping sounds positioned relative to the listener, one for hover and one for wind,
 * and sets their volume and pitch each tick from FlightClient's speed factor. start replaces both
 * loops. keep rebuilds any loop that has stopped, is no longer active, or is bound to a different
 * player object, carrying its age over, with each loop rebuilt at most once per RETRY counted
 * calls. A loop's tick stops it and clears its static slot once the player is removed, is not
 * flying per FlightClient, or is flying per SuitFlight.
 */
package com.melmelix.client.flight;

import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

public class FlightSound extends AbstractTickableSoundInstance {
    private static final int RETRY = 10;

    private static FlightSound hover, jetLoop;
    private static int hoverAt = -1000, jetAt = -1000;
    /**
     * Advances only in keep, and only past its early returns, so RETRY counts those calls rather
     * than game ticks.
     */
    private static int clock;

    private final LocalPlayer player;
    private final boolean jet;
    private int age;

    private FlightSound(LocalPlayer player, boolean jet, int age) {
        super(jet ? ModSounds.FLIGHT_WIND.get() : ModSounds.FLIGHT_HOVER.get(),
                SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
        this.player = player;
        this.jet = jet;
        this.age = age;
        this.looping = true;
        this.delay = 0;
        // Starts near silent; tick sets the real level.
        this.volume = 0.01F;
        this.relative = true;
    }

    public static void start(LocalPlayer player) {
        SoundManager sm = Minecraft.getInstance().getSoundManager();
        for (FlightSound s : new FlightSound[]{hover, jetLoop})
            if (s != null) sm.stop(s);
        hover = new FlightSound(player, false, 0);
        jetLoop = new FlightSound(player, true, 0);
        hoverAt = jetAt = clock;
        sm.play(hover);
        sm.play(jetLoop);
    }

    // Restarts loops that the sound engine dropped, at most once per RETRY calls each.
    public static void keep(LocalPlayer player) {
        // Once tick has cleared both slots, nothing restarts until start runs again.
        if (hover == null && jetLoop == null) return;
        if (SuitFlight.flying(player)) return;
        Minecraft mc = Minecraft.getInstance();
        // Nothing is rebuilt, and the clock does not advance, while master or player volume is
        // zero.
        if (mc.options.getSoundSourceVolume(SoundSource.MASTER) <= 0.0F
                || mc.options.getSoundSourceVolume(SoundSource.PLAYERS) <= 0.0F) return;
        SoundManager sm = mc.getSoundManager();
        int now = ++clock;

        if (hover != null && now - hoverAt > RETRY
                && (hover.isStopped() || hover.player != player || !sm.isActive(hover))) {
            sm.stop(hover);
            // The age carries over, so the wind's start envelope does not replay after a rebuild.
            hover = new FlightSound(player, false, hover.age);
            hoverAt = now;
            sm.play(hover);
        }
        if (jetLoop != null && now - jetAt > RETRY
                && (jetLoop.isStopped() || jetLoop.player != player || !sm.isActive(jetLoop))) {
            sm.stop(jetLoop);
            jetLoop = new FlightSound(player, true, jetLoop.age);
            jetAt = now;
            sm.play(jetLoop);
        }
    }

    public void tick() {
        if (player.isRemoved() || !FlightClient.flying(player)
                || SuitFlight.flying(player)) {
            // Clearing the slot stops keep from reviving this loop.
            if (this == hover) hover = null;
            else if (this == jetLoop) jetLoop = null;
            stop();
            return;
        }
        float s = Mth.clamp(FlightClient.speedFactor(player, 0.0F), 0.0F, 2.2F);
        // moving is 0 at s≤0.15 and 1 at s≥0.65, for example s=0.4 gives 0.5.
        float moving = Mth.clamp((s - 0.15F) / 0.5F, 0.0F, 1.0F);
        age++;
        if (jet) {
            // Rises from 0 to 1 over ages 4 to 22, holds until 40, and falls to 0 by 80. This
            // keeps the wind audible for a while after start even at low speed.
            float carry = Mth.clamp((age - 4) / 18.0F, 0.0F, 1.0F)
                    * Mth.clamp(1.0F - (age - 40) / 40.0F, 0.0F, 1.0F);
            // Example: s=1.5 gives moving 1 and volume 0.4+0.06=0.46, capped at 0.55.
            volume = Mth.clamp(Math.max(0.4F * moving + 0.12F * Math.max(0.0F, s - 1.0F),
                            0.32F * carry), 0.001F, 0.55F);
            // Pitch runs from 0.75 up to 1.35 at s=2.
            pitch = 0.75F + 0.3F * Math.min(s, 2.0F);
        } else {
            // Hover is loudest when still (0.28) and fades toward 0.001 as movement rises.
            volume = Mth.clamp(0.28F * (1.0F - moving), 0.001F, 1.0F);
            // A slow wobble of ±0.05 driven by the player's tick count.
            pitch = 0.95F + 0.1F * Mth.sin(player.tickCount * 0.05F);
        }
    }
}
