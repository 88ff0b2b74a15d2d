package com.melmelix.ultron.ascended;

import com.melmelix.ultron.UltronAdaptive;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Per-mob façade over {@link UltronAdaptive}: owns the instance,
 *  passes Ascended inputs to the generic API, and exposes
 *  the counter value as an Ascended counter ID. */
public final class Adapt {

    // Ascended-counter IDs
    public static final int T_MELEE       = 2;
    public static final int C_NONE        = 0;
    public static final int C_PHASE       = 1;
    public static final int C_DEFLECT     = 2;
    public static final int C_COUNTER_BEAM = 3;
    public static final int C_ANTI_AIR    = 4;
    public static final int C_BARRAGE     = 5;
    public static final int C_CLOSE       = 6;
    public static final int C_RANGE       = 7;
    public static final int C_NOVA        = 8;

    private final Mob self;
    private final UltronAdaptive ua;
    @Nullable private LivingEntity target;
    private int lastUb = 0;

    public Adapt(Mob self) {
        this.self = self;
        this.ua = new UltronAdaptive(self);
        // Registers this instance with the module's own registry so other code can find it by mob.
        UltronAdaptive.bind(self, ua);
    }

    /** Classify incoming damage by its living attacker; -1 when the source
     *  has none. */
    public int classify(DamageSource src) {
        return src.getEntity() instanceof LivingEntity t ? ua.classify(src, t) : -1;
    }

    /** Tier for observe, clamped to 0..2. Higher tiers steepen the damping. */
    public void tier(int t) { this.tier = Math.max(0, Math.min(2, t)); }
    /**
     * Defaults to 0, which leaves observe results untouched until tier() is called.
     */
    private int tier;

    /** Feeds the hit to the module. Above tier 0, a result below 0.999 is
     *  raised to the power {@code 1 + 0.3 * tier}. */
    public float observe(DamageSource src, float amount) {
        float dec = ua.observe(src, amount);
        // Worked example: at tier 2 the exponent is 1.6, so 0.5 becomes about 0.33. Results at or
        // above 0.999 pass through unchanged.
        if (tier != 0 && dec < 0.999f) dec = (float) Math.pow(dec, 1.0 + 0.3 * tier);
        return dec;
    }

    /** Per-tick passthrough. */
    public void tick(ServerLevel l, @Nullable LivingEntity t) {
        this.target = t;
        ua.tick(l, t);
    }

    /** Counter for the picker. Asks the module for its counter at the current
     *  target distance (10 without a target), then maps it to an Ascended
     *  counter ID (the {@code C_*} constants above). Returns {@link #C_NONE}
     *  for anything unmapped. */
    public int counter() {
        // Without a target the module is asked at a fixed distance of 10, so the picker still gets
        // a counter while no one is tracked.
        double dist = target == null ? 10 : target.distanceTo(self);
        // The raw module counter is kept so that used() reports the same value that was mapped
        // here, even if the mapping folds two values into one.
        lastUb = ua.counter(dist);
        return switch (lastUb) {
            // Module counters 1 and 8 both become C_PHASE, so the mapping is not one to one and
            // cannot be reversed.
            case 1, 8 -> C_PHASE;
            case 2    -> C_DEFLECT;
            case 3    -> C_COUNTER_BEAM;
            case 4    -> C_CLOSE;
            case 5    -> C_RANGE;
            case 6    -> C_ANTI_AIR;
            case 7    -> C_BARRAGE;
            case 9    -> C_NOVA;
            default   -> C_NONE;
        };
    }

    /** Tell the module the planned counter actually went off. */
    public void used()            { ua.used(lastUb); }

    /** Drain the freshest-learn toast. */
    public boolean justLearned()  { return ua.takeFresh() >= 0; }

    /** Total learned this fight. */
    public int learned()          { return ua.learned(); }

    /** Key of the freshest learn (for toasts); "none" if there is none. */
    public String key() {
        String k = ua.freshKey();
        // An empty key from the module is reported as "none", so toasts never show a blank key.
        return k.isEmpty() ? "none" : k;
    }

    /** Is an incoming attack wind-up brewing right now? */
    public boolean incoming()     { return ua.incoming(); }

    /** Underlying module. */
    public UltronAdaptive module() { return ua; }
}
