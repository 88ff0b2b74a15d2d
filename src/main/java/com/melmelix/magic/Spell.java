package com.melmelix.magic;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** A spell cast by a mob; its cooldown is tracked by a {@link Spellbook}. */
public interface Spell {
    /**
     * Key for cooldown tracking; spells that share an id share one cooldown.
     */
    String id();

    /** Cooldown in ticks before the same spell can be cast again. */
    int cooldown();

    /** Whether something was done - false aborts the cast (e.g. no valid target). */
    boolean cast(Mob caster, LivingEntity target);
}
