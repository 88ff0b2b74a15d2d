package com.melmelix.mystic.spell;

import net.minecraft.server.level.ServerPlayer;

/**
 * Behavior hook a spell registers to give its combination a real effect.
 *
 * <p>Effects run after the shared gates in {@link SpellCastingManager} (state, knowledge, cooldown, energy) pass.
 * Bound per spell through {@link SpellRegistry#bindEffect}.
 */
public interface SpellEffect {

    /**
     * Apply the spell's effect. Return false if the spell found nothing to affect — the caster fizzles and no energy
     * is spent.
     */
    boolean cast(ServerPlayer player, SpellDef def, CastContext ctx);

    /** True while the caster's toggle-style manifestation for this spell is still open. */
    default boolean active(ServerPlayer player) {
        // Effects that have no toggle state are never treated as open, so a repeat cast never
        // dismisses them.
        return false;
    }

    /** {@link #active(ServerPlayer)} at rank {@code tier}. The default ignores the tier. */
    default boolean active(ServerPlayer player, int tier) {
        // Overriding only this method leaves the single-argument form returning false.
        return active(player);
    }

    /** Whether the cast at {@code tier} is sustained; a sustained cast doesn't start its cooldown when cast. */
    default boolean sustained(ServerPlayer player, int tier) {
        // Checked after a successful cast; true means the cooldown must be started somewhere else.
        return false;
    }

    /** Whether a sustained cast at {@code tier} ends stance. */
    default boolean exitsStance(ServerPlayer player, int tier) {
        // Only consulted when sustained() is true at the same tier.
        return false;
    }

    /** End any toggle-style effect this caster owns. Default: no-op. */
    default void dismiss(ServerPlayer player) {}
}
