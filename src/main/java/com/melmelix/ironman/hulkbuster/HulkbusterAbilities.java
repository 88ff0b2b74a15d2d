package com.melmelix.ironman.hulkbuster;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.moves.HbGrapple;
import com.melmelix.ironman.hulkbuster.moves.HbGuard;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterCombat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;

/**
 * The Hulkbuster's ability bar and the server handlers for the repulsor,
 * flight, dash and exit abilities.
 */
public final class HulkbusterAbilities {
    private HulkbusterAbilities() {}

    public static final List<GemAbility> BAR = List.of(
            GemAbility.HB_GRAB, GemAbility.HB_JACKHAMMER, GemAbility.HB_COLOSSUS, GemAbility.HB_SLAM,
            GemAbility.HB_SEISMIC, GemAbility.HB_SIEGEBREAKER, GemAbility.HB_VERONICA, GemAbility.HB_WORLD_BREAKER,
            GemAbility.HB_DASH, GemAbility.HB_REPULSOR, GemAbility.HB_CONTAIN, GemAbility.HB_FLIGHT, GemAbility.HB_EXIT);

    public static final int COLOR = 0xE8503A;

    static void register() {
        HulkbusterCombat.bootstrap();

        // The repulsor system: tap volley + hold beam.
        ServerAbilities.register(GemAbility.HB_REPULSOR, new AbilityHandler() {
            @Override public void hold(ServerPlayer player, boolean started) {
                // A grapple hold or clash and the shield guard tie up the palms,
                // so the repulsors don't fire during them.
                if (ready(player) && !HbGrapple.holding(player) && !HbGrapple.clashing(player)
                        && !HbGuard.guarding(player)) HbRepulsors.hold(player, started);
            }
            // Release forwards straight through with no readiness check, so a hold still ends
            // after the suit breaks.
            @Override public void release(ServerPlayer player) { HbRepulsors.released(player); }
            @Override public int state(ServerPlayer player) { return HbRepulsors.state(player); }
        });

        ServerAbilities.register(GemAbility.HB_FLIGHT, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                return ready(player) && HulkbusterFlight.toggle(player);
            }
            @Override public int state(ServerPlayer player) {
                return HulkbusterFlight.flying(player) ? 1 : 0;
            }
        });

        // The overdrive dash. Press-driven; the press is never consumed.
        ServerAbilities.register(GemAbility.HB_DASH, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                // Returning false leaves the press unconsumed even when the dash triggered.
                if (ready(player)) HbOverdrive.press(player);
                return false;
            }
            @Override public int state(ServerPlayer player) {
                // State 2 means the dash is active. State 1 means pressure is at or above 0.6.
                return HbOverdrive.active(player) ? 2 : (HbOverdrive.pressure(player) >= 0.6F ? 1 : 0);
            }
        });

        // Exit — gated behind a sneak-press so a stray tap can't dump the pilot.
        ServerAbilities.register(GemAbility.HB_EXIT, new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                if (!HulkbusterPilot.piloting(player) || !player.isAlive()) return false;
                // Without sneak held, the press only shows a hint and returns false.
                if (!player.isShiftKeyDown()) {
                    HulkbusterPilot.say(player, "message.melmelix.hulkbuster.exit_hint", ChatFormatting.GRAY);
                    return false;
                }
                HulkbusterPilot.exit(player, false);
                return true;
            }
        });
    }

    /** A clean press needs a live suit body — not a broken one. */
    static boolean ready(ServerPlayer p) {
        // All three checks must pass. A broken suit blocks every gated ability, but exit is not
        // gated by this check.
        return HulkbusterPilot.piloting(p) && p.isAlive() && !HulkbusterPilot.broken(p);
    }
}
