package com.melmelix.ability.stone.mind.client;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.client.ClientAbilityState;
import com.melmelix.client.ClientDuels;
import com.melmelix.client.ClientFx;
import com.melmelix.flight.Flight;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.suitfx.flight.client.SuitFlightClient;
import com.melmelix.network.UseAbilityPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Double-tap jump to use the flight ability. Watches jump on the client and sends
 * the ability payload, gated on holding the flight ability.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class MindFlightTap {
    /** Max ticks between the two jump presses. */
    public static final int WINDOW = 7;

    /**
     * Jump state from the previous tick, so a press counts only on the up-to-down edge and holding
     * jump never repeats.
     */
    private static boolean wasDown;
    /** Ticks since the last jump press; big = it's the first press of a double-tap. */
    private static final int IDLE = 100;
    /**
     * Starts at IDLE so the first press after load can never complete a double-tap.
     */
    private static int sinceTap = IDLE;

    private MindFlightTap() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // An open screen or missing player reads as released, so typing in chat can't arm a
        // double-tap.
        boolean down = player != null && mc.screen == null && mc.options.keyJump.isDown();
        boolean pressed = down && !wasDown;
        wasDown = down;
        // Counts up to IDLE and stops there, so the counter can't overflow during long idle
        // spells.
        if (sinceTap < IDLE) sinceTap++;
        if (!pressed) return;
        // A second press within WINDOW ticks of the first (e.g. pressed at tick 0 and 5, sinceTap
        // 5 <= 7) fires; otherwise this press starts a new window.
        if (sinceTap <= WINDOW && eligible(player)) {
            sinceTap = IDLE; // third tap shouldn't toggle again
            // The cooldown check runs after the reset, so a blocked double-tap still needs two
            // fresh presses.
            if (ClientAbilityState.isOnCooldown(GemAbility.FLIGHT)) {
                player.displayClientMessage(
                        Component.translatable("message.melmelix.on_cooldown"), true);
                return;
            }
            PacketDistributor.sendToServer(new UseAbilityPayload(GemAbility.FLIGHT.ordinal()));
        } else {
            sinceTap = 0;
        }
    }

    /** Not spectating, creative, riding or duel-locked, not already flying by another source, and holding flight. */
    private static boolean eligible(LocalPlayer player) {
        boolean mind = ClientFx.has(player, 65536);
        if (player.isSpectator() || player.isCreative() || player.isPassenger() || ClientDuels.locked()) return false;
        // Don't fight another flight grant.
        if (player.getAbilities().mayfly && !mind && !Flight.clientFlying.test(player)) {
            return false;
        }
        // Already flying by another source.
        if (Flight.clientFlying.test(player) && !mind) return false;
        if (SuitFlightClient.flying(player)) return false;
        // Eligible only while a held ability entry is FLIGHT; an empty list means no.
        for (var entry : HeldAbilities.list(player)) {
            if (entry.ability() == GemAbility.FLIGHT) return true;
        }
        return false;
    }
}
