package com.melmelix.ironman.suitfx.hud.client;

import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suitfx.AbilityBattery;
import com.melmelix.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The single low-energy warning, in BOTH of its forms: the ding on crossing
 * below 20%, and the same ding when a spend is refused for energy. One
 * throttle covers both.
 *
 * <p>The crossing gate re-arms only once the level climbs back above
 * {@link #REARM}, so small fluctuations around the threshold can't repeat it.
 * The refusal side ignores the counter's value entirely: any CHANGE is worth
 * one ding.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class BatteryWarning {
    /** The crossing threshold, as a fraction of the current bar. */
    public static final float LOW = 0.20f;
    /** Hysteresis: the gate re-arms only after recovering past this. */
    public static final float REARM = 0.35f;
    /** Minimum ticks between two dings, whatever triggered them. */
    public static final int GAP = 30;
    public static final float VOLUME = 0.7f;

    private static Boolean armed; // null until first seen → the first reading only sets the gate
    private static int clock;
    /**
     * Starts far in the past so the very first ding is never throttled.
     */
    private static int lastPlayed = -1_000;
    private static int seenRefusals = -1; // -1: no baseline yet — adopt, don't ding

    private BatteryWarning() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        clock++;
        LocalPlayer p = mc.player;
        int refusals = AbilityBattery.clientRefusals();
        if (p == null || mc.level == null || SuitRuntime.worn(p).isEmpty() || !HaloBattery.shown(p)) {
            // Resetting to null makes the next visible reading only set the gate, so showing the
            // bar already below LOW stays silent.
            armed = null;
            // The refusal baseline keeps tracking while the bar is hidden, so refusals counted
            // then don't ding on reappearing.
            seenRefusals = refusals;
            return;
        }
        float max = AbilityBattery.clientMax(p);
        // The client-side level at partial = 0.
        float k = max <= 0f ? 0f : AbilityBattery.clientLevel(p, 0f) / max;
        boolean ding = false;
        if (armed == null) {
            armed = k >= LOW;
        } else if (armed && k < LOW) {
            armed = false;
            ding = true;
        } else if (!armed && k > REARM) {
            armed = true;
        }
        // A negative baseline means no reading has been adopted yet, so the first count seen is
        // stored without a ding.
        if (seenRefusals >= 0 && refusals != seenRefusals) ding = true;
        seenRefusals = refusals;
        // The throttle uses the tick clock, so with GAP 30 a second ding needs at least 30 ticks;
        // a blocked ding is dropped, not queued. Pausing also drops it.
        if (ding && clock - lastPlayed >= GAP && !mc.isPaused()) {
            lastPlayed = clock;
            mc.getSoundManager().play(
                    SimpleSoundInstance.forUI(ModSounds.SUIT_BATTERY_LOW.get(), 1.0f, VOLUME));
        }
    }
}
