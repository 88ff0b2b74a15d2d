package com.melmelix.magic;

import com.melmelix.power.suppress.PowerSuppression;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Per-caster spell cooldowns. */
public class Spellbook {
    /**
     * Game time at which each spell id can be cast again; an id with no entry is ready at once.
     */
    private final Map<String, Long> readyAt = new HashMap<>();

    public boolean ready(Mob caster, Spell spell) {
        return caster.level().getGameTime() >= readyAt.getOrDefault(spell.id(), 0L);
    }

    /** Casts the spell if its cooldown is up and magic isn't silenced; on success applies the cooldown. Returns whether it cast. */
    public boolean tryCast(Mob caster, Spell spell, LivingEntity target) {
        if (!ready(caster, spell)) return false;
        // A silenced caster keeps its cooldown, so it can cast as soon as the silence ends.
        if (PowerSuppression.silenced(caster, PowerSuppression.Power.MAGIC)) return false;
        if (spell.cast(caster, target)) {
            // The cooldown starts only after a cast succeeds, so an aborted cast can be tried
            // again on the next attempt.
            readyAt.put(spell.id(), caster.level().getGameTime() + spell.cooldown());
            return true;
        }
        return false;
    }

    /** Sets a spell's cooldown to end `ticks` from now without casting. */
    public void delay(Mob caster, Spell spell, int ticks) {
        // Overwrites any remaining cooldown, even a longer one.
        readyAt.put(spell.id(), caster.level().getGameTime() + ticks);
    }
}
