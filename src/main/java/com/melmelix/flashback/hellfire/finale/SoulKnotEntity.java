package com.melmelix.flashback.hellfire.finale;

import com.melmelix.flashback.hellfire.story.StoryPerson;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * One of the three soul knots warding Blackheart in the finale's third phase.
 * It draws nothing itself (the client's effects show it); its hits are handed
 * to {@link #hits} instead of applying damage.
 */
public class SoulKnotEntity extends StoryPerson {

    /** Receives the hits a knot takes. */
    public interface Hits { void hit(SoulKnotEntity knot, DamageSource source, float amount); }
    /** The server's hit handler. Does nothing until one is installed. */
    public static Hits hits = (k, s, a) -> {};

    /** Which of the three knots this is, 0 to 2. */
    public int index = -1;

    public SoulKnotEntity(EntityType<? extends SoulKnotEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Hits go to the handler; no damage is ever applied.
        if (level().isClientSide || amount <= 0) return false;
        hits.hit(this, source, amount);
        return false;
    }
}
