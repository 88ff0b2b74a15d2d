/*
 * Plays a timed camera bank on the client, adding a roll and an optional pitch to the camera
 * angles. Calling bank() replaces any running bank and restarts its clock from the current game
 * tick. Each camera-angle event scales the bank by an eased amount that rises over `in` ticks,
 * holds for `hold` ticks and falls over `out` ticks. The bank is cleared once it finishes or when
 * the player logs out.
 */
package com.melmelix.lostintime.sky.client;

import com.melmelix.lostintime.sky.SkyNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side camera bank: adds a timed roll (and optional pitch) to the camera angles,
 * easing in, holding and easing out again.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class BomberFx {
    /**
     * The only active bank; null means no effect.
     */
    private static SkyNetwork.Bank bank;
    /**
     * The game tick when the bank began, or 0 if there was no level.
     */
    private static long start;

    private BomberFx() {
    }

    public static void bank(SkyNetwork.Bank newBank) {
        var mc = Minecraft.getInstance();
        bank = newBank;
        start = mc.level == null ? 0L : mc.level.getGameTime();
    }

    private static float amount(float partial) {
        var mc = Minecraft.getInstance();
        // Reading the field once keeps this call on one bank even if bank() replaces it meanwhile.
        var current = bank;
        if (current == null || mc.level == null) return 0.0F;
        float age = mc.level.getGameTime() - start + partial;
        if (age < 0.0F) return 0.0F;
        float raw;
        // With in=10, hold=20 and out=10, age 5 gives raw 0.5, ages 10 to 30 give 1 and age 35
        // gives 0.5. From age 40 the bank is cleared. Math.max(1, …) guards against a zero-length
        // phase.
        if (age < current.in()) raw = age / Math.max(1, current.in());
        else if (age < current.in() + current.hold()) raw = 1.0F;
        else if (age < current.in() + current.hold() + current.out())
            raw = 1.0F - (age - current.in() - current.hold()) / Math.max(1, current.out());
        else {
            bank = null;
            return 0.0F;
        }
        // Smoothstep keeps 0.5 at 0.5 but maps 0.25 to 0.156, so the bank starts and ends gently.
        raw = Mth.clamp(raw, 0.0F, 1.0F);
        // smoothstep easing for the entry and recovery
        return raw * raw * (3.0F - 2.0F * raw);
    }

    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        var current = bank;
        if (current == null) return;
        float amount = amount((float) event.getPartialTick());
        // A zero amount leaves the camera untouched.
        if (amount <= 0.0F) return;
        event.setRoll(event.getRoll() + current.roll() * amount);
        if (current.pitch() != 0.0F) event.setPitch(event.getPitch() + current.pitch() * amount);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut ignored) {
        // Dropping the bank on logout keeps an old effect from carrying into the next world.
        bank = null;
    }
}
