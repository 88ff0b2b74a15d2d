package com.melmelix.quantum.belt;

import com.melmelix.gauntlet.GemAbility;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import net.minecraft.world.entity.player.Player;

/**
 * The Quantum Realm ability set for the belt's bar. It starts with the core four
 * (suit, belt, resize, disc); other modules append their own abilities.
 */
public final class QuantumBar {

        /**
         * Copy-on-write lets the bar be iterated while other modules append to it; the list starts
         * from the core four in bar order.
         */
        private static final List<GemAbility> LIST = new CopyOnWriteArrayList<>(List.of(
                        GemAbility.QUANTUM_SUIT, GemAbility.QUANTUM_BELT, GemAbility.QUANTUM_RESIZE, GemAbility.QUANTUM_DISC));

        /** The bar order, read-only. */
        public static final List<GemAbility> ABILITIES = Collections.unmodifiableList(LIST);

        /**
         * Slot locks: a module may lock its own bar slot for a player. Default: nothing
         * locked (creative bypasses).
         */
        public static BiPredicate<Player, GemAbility> locks = (p, a) -> false;

        private QuantumBar() {
        }

        /** Add abilities to the bar, skipping ones already there. */
        public static void append(List<GemAbility> abilities) {
                // Duplicates are skipped, so calling append more than once with the same abilities
                // leaves the bar unchanged.
                for (GemAbility a : abilities) {
                        if (!LIST.contains(a)) {
                                LIST.add(a);
                        }
                }
        }

        /** True when this slot is locked for the player. */
        public static boolean locked(Player player, GemAbility ability) {
                // Creative players are never locked, whatever the injected predicate says, and a
                // null player is treated as unlocked.
                return player != null && !player.isCreative() && locks.test(player, ability);
        }
}
