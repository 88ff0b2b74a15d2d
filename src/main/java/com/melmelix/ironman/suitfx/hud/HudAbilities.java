package com.melmelix.ironman.suitfx.hud;

import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.design.Passive;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitDesigns;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.suitfx.SuitFxHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/**
 * The HUD's module provider for <b>built-in</b> abilities: it lists the suit's
 * base passives (Halo HUD, Life Support, System Diagnostics) in the ability
 * book of any design that carries them.
 */
public final class HudAbilities implements SuitFxHooks.Provider {

    private static final HudAbilities INSTANCE = new HudAbilities();

    private HudAbilities() {
    }

    /** Registers the shared instance. */
    public static void hook() {
        // Registering the singleton more than once depends on how SuitFxHooks handles duplicates.
        SuitFxHooks.register(INSTANCE);
    }

    @Override
    public void bar(SuitRuntime.WornSuit suit, List<GemAbility> into) {
        // the built-in passives add nothing to the bar
    }

    @Override
    public void book(SuitDesignData design, List<GemAbility> into) {
        // Each passive is listed when its level is above zero; the three checks are independent
        // and run in a fixed order, so the book order is halo, life support, diagnostics.
        if (design.passive(Passive.HALO_HUD) > 0) {
            into.add(GemAbility.HALO_HUD);
        }
        if (design.passive(Passive.LIFE_SUPPORT) > 0) {
            into.add(GemAbility.LIFE_SUPPORT);
        }
        if (design.passive(Passive.SYSTEM_DIAGNOSTICS) > 0) {
            into.add(GemAbility.SUIT_DIAGNOSTICS);
        }
    }

    /**
     * The passives of the player's active suit: its built-in mark plus every
     * passive ability in its design's book. Returns {@link WornPassives#NONE}
     * when no active suit is worn or its design can't be found.
     */
    public static WornPassives wornPassives(ServerPlayer p) {
        // Only a worn suit whose active() holds counts; a worn but inactive suit yields NONE, the
        // same as no suit.
        Optional<SuitRuntime.WornSuit> worn = SuitRuntime.worn(p).filter(SuitRuntime.WornSuit::active);
        if (worn.isEmpty()) {
            return WornPassives.NONE;
        }
        SuitRuntime.WornSuit suit = worn.get();
        // A design id that no longer resolves on this server yields NONE rather than a partial
        // result.
        SuitDesignData design = SuitDesigns.find(p.server, suit.designId());
        if (design == null) {
            return WornPassives.NONE;
        }
        List<GemAbility> out = new ArrayList<>();
        // Reads the full book from every registered provider, not just this one, then keeps only
        // passive entries.
        for (GemAbility a : SuitFxHooks.book(design)) {
            if (a.isPassive()) {
                out.add(a);
            }
        }
        // The list is copied so callers get a snapshot that later changes to out cannot reach.
        return new WornPassives(suit.builtinMark(), List.copyOf(out));
    }

    /**
     * The mark to show (0 = none carried) and the suit's passives.
     */
    public record WornPassives(int mark, List<GemAbility> abilities) {

        /**
         * Mark 0 means no mark is carried, matching the record's convention.
         */
        public static final WornPassives NONE = new WornPassives(0, List.of());
    }
}
