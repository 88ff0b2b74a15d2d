package com.melmelix.mystic.spell;

import java.util.function.DoubleSupplier;

import net.minecraft.network.chat.Component;

/**
 * Static definition of a spell — pure data; cost and cooldown are read live through suppliers.
 *
 * @param id         stable id
 * @param chapter    the spellbook chapter this lives in
 * @param combo      the gesture combination that invokes it
 * @param cost       energy cost — read live from config
 * @param cooldownSeconds cooldown in seconds — read live from config
 * @param cooldownOnDismiss whether the cooldown is started by something other than the cast itself
 * @param holdToSustain whether the spell is held to sustain it
 * @param exitsStance whether a cast may end stance
 * @param color      RGB accent
 * @param kind       kind label, also used to pick the spell's category
 */
public record SpellDef(String id, String chapter, int[] combo, DoubleSupplier cost, DoubleSupplier cooldownSeconds,
                       boolean cooldownOnDismiss, boolean holdToSustain, boolean exitsStance,
                       int color, String kind) {

    /** Configured cooldown in game ticks. */
    public int cooldownTicks() {
        // Seconds to ticks at 20 per second, rounded: 1.5 s becomes 30 ticks, 0.02 s becomes 0.
        return (int) Math.round(cooldownSeconds.getAsDouble() * 20.0);
    }

    /** Configured energy cost. */
    public float energyCost() {
        // The config supplier is read on every call, so a config change takes effect on the next
        // cast.
        return (float) cost.getAsDouble();
    }

    public Component displayName() {
        return Component.translatable("spell.melmelix." + id);
    }

    public Component description() {
        return Component.translatable("spell.melmelix." + id + ".desc");
    }

    public Component kindName() {
        return Component.translatable("spell.melmelix.kind." + kind);
    }

    /** Whether {@code seq[0..len)} is this spell's exact combination. */
    public boolean matches(int[] seq, int len) {
        // Only an exact length match counts; a longer seq is rejected even when its head matches.
        if (len != combo.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (seq[i] != combo[i]) {
                return false;
            }
        }
        return true;
    }

    /** Whether {@code seq[0..len)} is a (strict or equal) prefix of this spell's combination. */
    public boolean startsWith(int[] seq, int len) {
        // A len of 0 is a prefix of every combination; seq must hold at least len entries.
        if (len > combo.length) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (seq[i] != combo[i]) {
                return false;
            }
        }
        return true;
    }
}
