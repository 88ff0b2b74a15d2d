package com.melmelix.quantum.belt;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.herosuit.HeroSuits;

import java.util.function.Predicate;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The belt's query surface. The belt ITEM owns its own state (the {@link BeltState}
 * data component — discs, suited, regulator, shot mode); abilities read and write it
 * through this narrow interface.
 */
public final class QuantumBelt {

        /** The disc pouch capacity per color. */
        public static final int MAX_DISCS = 64;

        /** Regulator unlock gate — an injected predicate, false until a module registers its test. */
        public static Predicate<Player> regulatorUnlock = player -> false;

        private QuantumBelt() {
        }

        // ---- finding the belt -----------------------------------------------------------------

        /** True when the stack is the quantum belt. Null/empty is simply not a belt. */
        public static boolean is(ItemStack stack) {
                // Matches by item class, so any QuantumBeltItem counts, not only one registry
                // entry.
                return stack != null && !stack.isEmpty() && stack.getItem() instanceof QuantumBeltItem;
        }

        /** The belt ITEM in the CORE slot; EMPTY when the Core is clear or holds something else. */
        public static ItemStack find(Player player) {
                if (player == null) {
                        return ItemStack.EMPTY;
                }
                ItemStack core = CoreSlot.get(player);
                return is(core) ? core : ItemStack.EMPTY;
        }

        /** True when the belt is in the Core slot. */
        public static boolean worn(Player player) {
                return !find(player).isEmpty();
        }

        /** The worn belt's state; EMPTY when no belt is worn. */
        public static BeltState state(Player player) {
                return state(find(player));
        }

        /** The belt item's state read straight off the stack. */
        public static BeltState state(ItemStack belt) {
                if (!is(belt)) {
                        return BeltState.EMPTY;
                }
                // A belt with no component reads as EMPTY rather than null, so callers never need
                // a null check.
                BeltState s = belt.get(BeltRegistry.BELT_STATE.get());
                return s == null ? BeltState.EMPTY : s;
        }

        /** Write the belt item's state back into the Core slot. No-op when no belt
         *  is worn. The per-ability setters below go through this. */
        public static void setState(Player player, BeltState state) {
                ItemStack belt = find(player);
                if (belt.isEmpty()) {
                        return;
                }
                // The state is written on a copy and the copy is put back through CoreSlot.set, so
                // the slot learns of the change; the stack returned by find is never changed in
                // place.
                ItemStack copy = belt.copy();
                copy.set(BeltRegistry.BELT_STATE.get(), state);
                CoreSlot.set(player, copy);
        }

        // ---- discs ---------------------------------------------------------------------------

        /** Discs held of one color (true = red/SHRINK). */
        public static int discs(Player player, boolean red) {
                return state(player).discs(red);
        }

        /** Spend one disc of the color; true if there was one AND the belt is worn. */
        public static boolean consumeDisc(Player player, boolean red) {
                BeltState s = state(player);
                // Zero or negative counts both refuse, so a count cannot be decremented below zero
                // here.
                if (!worn(player) || s.discs(red) <= 0) {
                        return false;
                }
                setState(player, s.withDiscs(red, s.discs(red) - 1));
                return true;
        }

        /** Set the disc count of one color. */
        public static void setDiscs(Player player, boolean red, int n) {
                if (worn(player)) {
                        // No clamp to MAX_DISCS or to zero is applied; the value is stored as
                        // given.
                        setState(player, state(player).withDiscs(red, n));
                }
        }

        // ---- the suit ------------------------------------------------------------------------

        /** True when the suit can actually function — worn, on, and not spent. */
        public static boolean suited(Player player) {
                return suitOn(player) && !spent(player);
        }

        /** True when the belt is worn and its suit is switched on. */
        public static boolean suitOn(Player player) {
                return worn(player) && state(player).suited();
        }

        /** True when the worn belt is spent ({@link HeroSuits#spent}). */
        public static boolean spent(Player player) {
                return HeroSuits.spent(find(player));
        }

        public static void setSuited(Player player, boolean on) {
                if (worn(player)) {
                        setState(player, state(player).withSuited(on));
                }
        }

        // ---- the regulator -------------------------------------------------------------------

        /** True when the belt is worn, its regulator is switched off, and the unlock gate passes. */
        public static boolean regulatorOff(Player player) {
                // Even with the stored flag off, the regulator counts as on while the unlock gate
                // fails, so revoking the unlock restores it without touching the belt.
                return worn(player) && state(player).regulatorOff() && regulatorUnlocked(player);
        }

        public static void setRegulatorOff(Player player, boolean off) {
                // Switching the regulator back on is always allowed; switching it off needs the
                // unlock.
                if (worn(player) && (!off || regulatorUnlocked(player))) {
                        setState(player, state(player).withRegulatorOff(off));
                }
        }

        public static boolean regulatorUnlocked(Player player) {
                return player != null && regulatorUnlock.test(player);
        }

        // ---- resize mode + shot preference --------------------------------------------------

        /** True when the suited belt is in resize mode. */
        public static boolean resizing(Player player) {
                return suited(player) && state(player).resizing();
        }

        public static void setResizing(Player player, boolean on) {
                // Resize mode can always be turned off but only turned on while the suit
                // functions; resizing() also rechecks suited(), so a spent suit stops resizing
                // without a write.
                if (worn(player) && (!on || suited(player))) {
                        setState(player, state(player).withResizing(on));
                }
        }

        /** The belt's shot preference: true = grow-disc mode, false = shrink-disc mode. */
        public static boolean shotGrow(Player player) {
                // With no belt worn this returns the EMPTY state's value instead of failing.
                return state(player).shotGrow();
        }

        public static void setShotGrow(Player player, boolean grow) {
                if (worn(player)) {
                        setState(player, state(player).withShotGrow(grow));
                }
        }
}
