package com.melmelix.ironman.suitfx.flight;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Attachment;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suitfx.SuitFxHooks;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Registers the thruster abilities, one per tier, supplies the flight abilities for the worn
 * suit's bar and the design's book, and installs the toggle handler for every thruster tier.
 */
public final class FlightAbilities implements SuitFxHooks.Provider {

    private static final FlightAbilities INSTANCE = new FlightAbilities();

    /** Tier → ability; index 0 (no thrusters) holds null. */
    public static final GemAbility[] THRUSTERS = {
            null,
            GemAbility.SUIT_THRUSTERS_1, GemAbility.SUIT_THRUSTERS_2, GemAbility.SUIT_THRUSTERS_3,
            GemAbility.SUIT_THRUSTERS_4, GemAbility.SUIT_THRUSTERS_5, GemAbility.SUIT_THRUSTERS_6
    };

    private FlightAbilities() {}

    /** Registers this provider and initialises suit flight. */
    public static void hook() {
        SuitFxHooks.register(INSTANCE);
        SuitFlight.init();
    }

    /** Tier to ability, null when out of range. */
    public static GemAbility thrusters(int tier) {
        // Tier 0, negative tiers and tiers past the table all return null, which the callers treat
        // as no flight.
        return tier >= 1 && tier < THRUSTERS.length ? THRUSTERS[tier] : null;
    }

    // ---- SuitFxHooks.Provider -------------------------------------------------------------

    /** Flight is not kept when the suit breaks. */
    @Override
    public boolean keepsWhenBroken() {
        return false;
    }

    /** Bar: the worn suit's thrusters while it can fly. */
    @Override
    public void bar(SuitRuntime.WornSuit suit, List<GemAbility> into) {
        GemAbility t = suit.canFly() ? thrusters(suit.tier(Attachment.ARC_THRUSTERS)) : null;
        if (t != null) into.add(t);
    }

    /** Book pages: the installed thruster tier, boost, and the flight extras the design has. */
    @Override
    public void book(SuitDesignData design, List<GemAbility> into) {
        int tier = design.active(Attachment.ARC_THRUSTERS);
        GemAbility t = design.canFly() ? thrusters(tier) : null;
        if (t != null) {
            into.add(t);
            // tier is at least 1 whenever t is non-null, so boost always comes with the thrusters.
            if (tier >= 1) into.add(GemAbility.SUIT_BOOST);
        }
        // Every flight extra depends on a thruster ability being present, so a design that cannot
        // fly lists none of them.
        if (t != null && design.hasAirBrakes()) into.add(GemAbility.SUIT_AIR_BRAKES);
        if (t != null) into.add(GemAbility.SUIT_BARREL_ROLL);
        if (t != null && design.flapsTier() > 0) into.add(GemAbility.SUIT_FLAPS);
        if (t != null && design.ices()) into.add(GemAbility.SUIT_ICING);
    }

    // ---- server-side ability handlers -----------------------------------------------------

    /** Hooks every thruster ability as a flight toggle; state is 0 grounded, 1 flying, 2 boosting. */
    @Override
    public void handlers() {
        // One shared handler serves every tier; it reads only the flight state, not which tier was
        // pressed.
        AbilityHandler toggle = new AbilityHandler() {
            @Override public boolean press(ServerPlayer player) {
                // A press while flying always stops flight and reports success; otherwise success
                // depends on whether start accepts the press.
                if (SuitFlight.flying(player)) { SuitFlight.stop(player); return true; }
                return SuitFlight.start(player);
            }

            @Override public int state(ServerPlayer player) {
                return SuitFlight.flying(player) ? (SuitFlight.boosting(player) ? 2 : 1) : 0;
            }
        };
        // Starts at 1 to skip the null slot for tier 0.
        for (int t = 1; t < THRUSTERS.length; t++) ServerAbilities.register(THRUSTERS[t], toggle);
    }
}
