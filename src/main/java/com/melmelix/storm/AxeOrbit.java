/*
 * Registers the hold and release handler for the axe-orbit gem ability. The first press of a hold
 * sends the held Stormbreaker into orbit, but only if no axe already orbits, the ability is off
 * cooldown, the player holds that weapon, and no charged move claims the input. Release looses the
 * orbiting axe and starts the cooldown, and timedOut covers an orbit that ends by itself.
 */
package com.melmelix.storm;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.charge.BreakerMoves;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Holding the ability sends a held Stormbreaker into orbit around its
 * wielder; letting go looses the orbiting axe and starts the cooldown.
 */
public final class AxeOrbit {

    private AxeOrbit() {}

    public static void register() {
        ServerAbilities.register(GemAbility.AXE_ORBIT, new AbilityHandler() {
            @Override
            public void hold(ServerPlayer player, boolean started) {
                // A false started flag marks a hold that is already under way, so only the first
                // press can launch.
                if (!started || ThrownStormbreaker.orbiting(player) != null) return;
                if (!ServerAbilities.isReady(player, GemAbility.AXE_ORBIT)) return;
                if (!StormArts.holds(player, Weapon.STORMBREAKER)) return;
                // A charged move waiting on this input takes it first.
                if (BreakerMoves.onOrbit.start(player)) return;
                // The crackle plays only when orbitFrom returns an axe, so a refused launch makes
                // no sound.
                if (ThrownStormbreaker.orbitFrom(player) != null) {
                    player.serverLevel().playSound(
                            null, player.getX(), player.getY(), player.getZ(),
                            ModSounds.LIGHTNING_CRACKLE.get(),
                            SoundSource.PLAYERS, 0.9F, 1.2F);
                }
            }

            @Override
            public void release(ServerPlayer player) {
                ThrownStormbreaker axe = ThrownStormbreaker.orbiting(player);
                // With no axe in orbit, for example after a refused launch, release does nothing
                // and starts no cooldown.
                if (axe == null) return;
                axe.loose(player);
                // The cooldown begins when the axe is loosed, not when it is sent into orbit.
                ServerAbilities.startCooldown(player, GemAbility.AXE_ORBIT);
                player.serverLevel().playSound(
                        null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.LIGHTNING_BOLT_IMPACT,
                        SoundSource.PLAYERS, 0.6F, 1.6F);
            }

            @Override
            public int state(ServerPlayer player) {
                // Reports 1 while an axe orbits the player and 0 otherwise.
                return ThrownStormbreaker.orbiting(player) != null ? 1 : 0;
            }
        });
    }

    /** An orbit that ran out on its own still starts the cooldown. */
    static void timedOut(ServerPlayer player) {
        ServerAbilities.startCooldown(player, GemAbility.AXE_ORBIT);
    }
}
