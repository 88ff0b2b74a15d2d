package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.ironman.suitfx.SuitFxHooks;
import com.melmelix.ironman.suitfx.flight.SuitFlight;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Checks that decide whether suit weapons may fire, backed by the suit's
 * offline state and {@link SuitFlight}.
 */
public final class WeaponGate {
    private WeaponGate() {}

    /** True while the suit is offline or frozen by flight. */
    public static boolean iced(Player player) {
        return SuitFxHooks.offline.test(player) || SuitFlight.frozen(player);
    }

    /** Whether the suit is flying. */
    public static boolean flying(Player player) {
        return SuitFlight.flying(player);
    }

    /** Whether flight allows firing. */
    public static boolean canFireWhileFlying(Player player) {
        return SuitFlight.canFireWhileFlying(player);
    }

    /** Marks the player's hands as busy with a weapon. */
    public static void handsBusy(ServerPlayer player) {
        SuitFlight.setHandsBusy(player, true);
    }
}
