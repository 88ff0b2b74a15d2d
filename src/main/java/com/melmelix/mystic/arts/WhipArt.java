package com.melmelix.mystic.arts;

import com.melmelix.mystic.Mystic;
import com.melmelix.mystic.spell.CastContext;
import com.melmelix.mystic.spell.SpellDef;
import com.melmelix.mystic.spell.SpellEffect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Eldritch Whip. Tier 1 manifests the whip as a weapon with its own durability and fires lashes
 * along the look ray; tier 2 is handed to {@link BindingArt}, tier 3 to {@link CrimsonArt}.
 */
public final class WhipArt implements SpellEffect {

    public static final WhipArt INSTANCE = new WhipArt();

    /** A line strike yet to land. It resolves once the game time reaches {@code at}. {@code weapon}
        marks a tier-1 weapon strike that wears the whip down as it lands. */
    private record Strike(UUID caster, ServerLevel level, int target, Vec3 from, Vec3 tip, long at,
                          int mode, long seed, float scale, boolean weapon, boolean lasso) {}

    /** Line strikes waiting to land. */
    private static final List<Strike> STRIKES = new ArrayList<>();

    private WhipArt() {}

    // ===================== travel + classification  =====================

    /** Flight time in ticks for a strike of length {@code dist}. */
    public static int travel(double dist) { return 3 + (int) Math.round(dist / 3.0); }

    /** 1 pullable (players included) · 2 restrainable · 3 large or boss. */
    static int classify(LivingEntity t) {
        // Players are always treated as pullable, whatever their size or health.
        if (t instanceof Player) return 1;
        // Bosses and anything over the large-health setting or 2.8 x 1.6 in size count as large,
        // and this is checked before the pull test.
        if (ArtsTargets.boss(t)
                || t.getMaxHealth() > ArtsConfig.d(ArtsConfig.WHIP_LARGE_HEALTH)
                || t.getBbHeight() > 2.8f || t.getBbWidth() > 1.6f) return 3;
        // Small and weak enough to be drawn in.
        if (t.getMaxHealth() <= ArtsConfig.d(ArtsConfig.WHIP_PULL_MAX_HEALTH)
                && t.getBbHeight() <= 2.2f && t.getBbWidth() <= 1.0f) return 1;
        return 2;
    }

    // ===================== entry + stance lifecycle  =====================

    @Override public boolean cast(ServerPlayer p, SpellDef def, CastContext ctx) {
        if (ctx.tier() >= 3) return CrimsonArt.cast(p, ctx);
        if (ctx.tier() == 2) return BindingArt.INSTANCE.cast(p, def, ctx);
        manifest(p, ctx.seed());
        return true;
    }

    /** Whether the whip is currently manifested. */
    public static boolean out(ServerPlayer p) {
        ArtsState s = ArtsState.peek(p);
        return s != null && s.whipDur >= 0;
    }

    @Override public boolean active(ServerPlayer p) { return out(p); }

    @Override public boolean active(ServerPlayer p, int tier) { return tier <= 1 && out(p); }

    @Override public boolean sustained(ServerPlayer p, int tier) { return tier <= 1; }

    @Override public boolean exitsStance(ServerPlayer p, int tier) { return tier <= 1; }

    @Override public void dismiss(ServerPlayer p) { end(p, 0); }

    static void manifest(ServerPlayer p, long seed) {
        // Only one shadow weapon at a time.
        SwordArt.end(p, 0);
        ArtsState s = ArtsState.of(p);
        long now = p.level().getGameTime();
        // Durability is at least 1, so a zero or negative setting cannot create a whip that is
        // already broken.
        s.whipMax = (float) Math.max(1, ArtsConfig.d(ArtsConfig.WHIP_DURABILITY));
        s.whipDur = s.whipMax;
        // Optional time limit; zero or less means none.
        double secs = ArtsConfig.d(ArtsConfig.WHIP_WEAPON_SECONDS);
        // Seconds are converted at 20 ticks per second. -1 marks no limit.
        s.whipUntil = secs <= 0 ? -1 : now + Math.round(secs * 20);
        // Backdating the last lash by 6 ticks lets the first lash fire right away when the lash
        // interval is 7 ticks or less.
        s.lastLash = now - 6;
        s.whipHits = 0;
        Arts.sound(p, ArtsSounds.WHIP_FORM.get(), 0.9f, 1.15f);
        ArtsNet.fx(p, 14, -1, 1000, seed, p.position(), p.getLookAngle());
    }

    static int thousandths(ArtsState s) {
        // Durability is reported as a clamped 0-1000 fraction. The 0.001 floor keeps a zero
        // maximum from dividing by zero.
        return Math.max(0, Math.min(1000,
                Math.round(1000f * s.whipDur / Math.max(0.001f, s.whipMax))));
    }

    /** Collapse the whip. {@code reason} 3 means it broke from wear. */
    static void end(ServerPlayer p, int reason) {
        ArtsState s = ArtsState.peek(p);
        if (s == null || s.whipDur < 0) return;
        // Setting durability to -1 is what marks the whip as gone for out(), tick() and wear().
        // The guard above makes repeated calls do nothing.
        s.whipDur = -1;
        WhipCombo.cancel(p);
        WhipGrip.release(p, 4);
        Mystic.startTierCooldown(p, "eldritch_whip", 1);
        if (reason == 3) {
            Arts.sound(p, ArtsSounds.SHIELD_BREAK.get(), 0.7f, 1.5f);
        } else {
            Arts.sound(p, ArtsSounds.SWORD_DISMISS.get(), 0.7f, 1.25f);
        }
        ArtsNet.fx(p, 15, -1, reason, 0L, p.position(), null);
    }

    /** Ends the whip once its time limit runs out. */
    static void tick(ServerPlayer p, ArtsState s, long now) {
        if (s.whipDur < 0) return;
        if (s.whipUntil >= 0 && now >= s.whipUntil) end(p, 1);
    }

    /** Routes a lash request by its kind. */
    static void lashRequest(ServerPlayer p, int kind) {
        switch (kind) {
            case 1 -> WhipCombo.lasso(p);
            // Kinds 2 and 3 are accepted and ignored.
            case 2, 3 -> { }
            case 4 -> CrimsonArt.tug(p);
            default -> WhipCombo.request(p);                 // plain lash
        }
    }

    /** A single tier-1 lash along the look ray, if the whip is out and the cadence allows it. */
    static void lashRequest(ServerPlayer p) {
        ArtsState s = ArtsState.peek(p);
        long now = p.level().getGameTime();
        if (s == null || s.whipDur < 0 || Mystic.stance(p) || !p.isAlive() || p.isSpectator()
                || !Mystic.ring(p)) return;
        // Rate limit between lashes.
        if (now - s.lastLash < ArtsConfig.i(ArtsConfig.WHIP_LASH_TICKS) - 1) return;
        s.lastLash = now;
        double reach = ArtsConfig.d(ArtsConfig.WHIP_LASH_REACH);
        LivingEntity t = ArtsTargets.ray(p, reach, 0.6);
        lash(p, null, p.getEyePosition(), p.getLookAngle(), t, reach,
                p.getRandom().nextLong(), 1f, true);
        Arts.sound(p, ArtsSounds.WHIP_FORM.get(), 0.55f, 1.3f + p.getRandom().nextFloat() * 0.15f);
    }

    /** A weapon strike has resolved: count landed hits toward mastery and wear the whip down by
        {@code amount}. At zero the whip breaks. */
    static void wear(ServerPlayer p, double amount, boolean landed) {
        ArtsState s = ArtsState.peek(p);
        if (s == null || s.whipDur < 0) return;
        if (landed) {
            int every = ArtsConfig.i(ArtsConfig.WHIP_MASTERY_HITS);
            // Every N-th landed hit counts one cast toward mastery. A zero or negative setting
            // turns this off.
            if (every > 0 && ++s.whipHits % every == 0) Mystic.countCast(p, "eldritch_whip", 1);
        }
        if (amount <= 0.0) return;
        s.whipDur -= (float) amount;
        // The small epsilon treats float rounding leftovers as broken, so the whip never sits at
        // near-zero durability.
        if (s.whipDur <= 0.0001f) {
            s.whipDur = 0f;
            end(p, 3);
        } else {
            // Send the remaining durability in thousandths.
            ArtsNet.fx(p, 16, -1, thousandths(s), 0L, p.position(), null);
        }
    }

    // ===================== the combat core  =====================

    /** Fire one line strike + its telegraph; schedules contact only when {@code scale>0}. */
    static void lash(ServerPlayer p, Vec3 origin, Vec3 from, Vec3 dir, LivingEntity t,
                     double reach, long seed, float scale) {
        lash(p, origin, from, dir, t, reach, seed, scale, false);
    }

    /** Fire one line strike; {@code weapon} marks it as wearing the whip down. */
    static void lash(ServerPlayer p, Vec3 origin, Vec3 from, Vec3 dir, LivingEntity t,
                     double reach, long seed, float scale, boolean weapon) {
        lash(p, origin, from, dir, t, reach, seed, scale, weapon, false);
    }

    /** The engine. {@code origin} non-null marks a strike launched from somewhere other than
        {@code from}. With no target the strike runs to the first block within {@code reach}.
        Contact is scheduled {@link #travel} ticks later. */
    static void lash(ServerPlayer p, Vec3 origin, Vec3 from, Vec3 dir, LivingEntity t,
                     double reach, long seed, float scale, boolean weapon, boolean lasso) {
        Vec3 tip;
        int mode;
        if (t != null) {
            tip = ArtsTargets.centre(t);
            // Reduced-scale strikes get mode 3 here. strike() resets any scale below 1 to mode 0
            // anyway, so they never pull or restrain.
            mode = scale >= 1f ? classify(t) : 3;
        } else {
            tip = ArtsTargets.blockEnd(p, from, dir, reach);
            mode = 0;
        }
        // Flight time grows with the distance to the tip: a 12-block lash gives 3 + round(12 / 3)
        // = 7 ticks, and a point-blank one still takes 3.
        int travel = travel(tip.distanceTo(from));
        // A scale of zero or less only sends the telegraph. Nothing is queued, so it never deals
        // damage or wears the whip.
        if (scale > 0f) STRIKES.add(new Strike(p.getUUID(), p.serverLevel(),
                t == null ? -1 : t.getId(), from, tip,
                p.level().getGameTime() + travel, mode, seed, scale, weapon, lasso));
        // Low bits: mode, then travel from bit 4; bit 29 flags a lasso, bit 30 a separate origin.
        int arg = mode | (travel << 4) | (lasso ? 536870912 : 0);
        ArtsNet.fx(p, 10, t == null ? -1 : t.getId(),
                origin == null ? arg : arg | (1 << 30), seed, tip,
                origin == null ? Vec3.ZERO : origin.subtract(tip));
    }

    /** Drop the caster's pending strikes, combo, grip and crimson state; returns whether anything
        was cancelled. */
    static boolean cancel(ServerPlayer p) {
        boolean any = STRIKES.removeIf(s -> s.caster().equals(p.getUUID()));
        any |= WhipCombo.cancel(p);
        any |= WhipGrip.release(p, 0);
        // The non-short-circuit | ensures CrimsonArt.cancel always runs, even when something above
        // was already cancelled.
        return CrimsonArt.cancel(p) | any;
    }

    static void tick(MinecraftServer server) {
        CrimsonArt.tick(server);
        WhipCombo.tick(server);
        WhipGrip.tick(server);
        if (STRIKES.isEmpty()) return;
        // The explicit iterator lets resolved strikes be removed in place while the list is
        // walked.
        Iterator<Strike> it = STRIKES.iterator();
        while (it.hasNext()) {
            Strike s = it.next();
            // Strikes are removed only once the game time of their own level reaches their due
            // tick. Strikes still in flight stay queued for a later tick.
            if (s.level().getGameTime() < s.at()) continue;
            it.remove();
            ServerPlayer p = server.getPlayerList().getPlayer(s.caster());
            // The strike has already been removed above, so if the caster left or changed level it
            // is dropped for good, and a weapon strike then causes no wear.
            if (p == null || p.level() != s.level()) continue; // caster gone or in another level
            Entity e = s.target() < 0 ? null : s.level().getEntity(s.target());
            // A target that moved well out of reach is missed.
            double reachOk = s.lasso() ? ArtsConfig.d(ArtsConfig.WHIP_LASSO_REACH)
                    : ArtsConfig.d(ArtsConfig.WHIP_LASH_REACH);
            boolean lands = e != null && ArtsTargets.canHit(p, e)
                    && e.position().distanceTo(s.from()) <= reachOk + 4.0;
            Vec3 end = lands ? ArtsTargets.centre(e) : s.tip();
            if (!s.lasso()) glance(p, s, end, lands ? e : null);
            boolean hurt = false;
            if (lands) hurt = strike(p, (LivingEntity) e, s.mode(), s.seed(), s.scale(), s.lasso());
            // Wear is chosen in this order: a miss, then a landed strike that did not hurt, then a
            // large target, then a normal hit. Only a landed strike that hurt counts toward
            // mastery.
            if (s.weapon()) wear(p, !lands ? ArtsConfig.d(ArtsConfig.WHIP_DRAIN_MISS)
                    : !hurt ? ArtsConfig.d(ArtsConfig.WHIP_DRAIN_BLOCKED)
                    : s.mode() == 3 ? ArtsConfig.d(ArtsConfig.WHIP_DRAIN_BIG)
                    : ArtsConfig.d(ArtsConfig.WHIP_DRAIN_HIT), lands && hurt);
        }
    }

    /** Deals a share of the strike's damage to everything else close to the line between the
        caster and {@code end}. */
    private static void glance(ServerPlayer p, Strike s, Vec3 end, Entity main) {
        double share = ArtsConfig.d(ArtsConfig.WHIP_GLANCE);
        if (share <= 0.0) return;
        float dmg = (float) (ArtsConfig.d(ArtsConfig.WHIP_DAMAGE) * share * s.scale());
        Vec3 ab = end.subtract(s.from());
        double len2 = ab.lengthSqr();
        if (len2 < 1.0e-4 || dmg <= 0f) return;
        for (Entity e : s.level().getEntities(p, new AABB(s.from(), end).inflate(1.3),
                x -> x != main && ArtsTargets.canHit(p, x))) {
            Vec3 c = ArtsTargets.centre(e);
            // u is the target centre's projection onto the strike line, clamped to the segment: 0
            // at the start, 1 at the end.
            double u = Math.max(0.0, Math.min(1.0, c.subtract(s.from()).dot(ab) / len2));
            // Entities in the first 12% of the line are skipped. On a 10-block lash that is
            // anything within about 1.2 blocks of the start.
            if (u < 0.12) continue; // skip anything right next to the caster
            // The hit corridor is 0.9 blocks from the line plus half the entity's width. A
            // 0.6-wide mob is hit within 1.2 blocks.
            if (c.distanceTo(s.from().add(ab.scale(u))) > 0.9 + e.getBbWidth() * 0.5) continue;
            // The cast assumes ArtsTargets.canHit only admits living entities.
            if (((LivingEntity) e).hurt(ArtsTargets.magic(p), dmg)) {
                ArtsNet.fx(p, 11, e.getId(), 0, s.seed() ^ e.getId(), c, null);
            }
        }
    }

    /** Applies a landed strike and returns whether it hurt the target. A lasso at full scale may
        grab the target; otherwise the mode decides the follow-up (pull, restrain or stagger). */
    private static boolean strike(ServerPlayer p, LivingEntity t, int mode, long seed, float scale, boolean lasso) {
        boolean hurt = t.hurt(ArtsTargets.magic(p),
                (float) ArtsConfig.d(lasso ? ArtsConfig.WHIP_LASSO_DAMAGE : ArtsConfig.WHIP_DAMAGE) * scale);
        // A target still inside its invulnerability window (above 10 ticks) counts as hurt, so
        // quick repeat lashes are not treated as blocked.
        if (!hurt && t.invulnerableTime > 10) hurt = true; // freshly hit: still counts as a hit
        if (!hurt) {
            Arts.sound(t, ArtsSounds.WHIP_CRACK.get(), 0.9f, 0.7f);
            ArtsNet.fx(p, 11, t.getId(), 0, seed, ArtsTargets.centre(t), null);
            return false;
        }
        // A lasso grabs only at full scale, and only if the target is alive and WhipGrip.begin
        // accepts it. Otherwise it falls through to the normal mode follow-up.
        if (lasso && scale >= 1f && t.isAlive()
                && WhipGrip.begin(p, t, seed)) {
            Arts.sound(t, ArtsSounds.WHIP_HIT.get(), 1.0f, 0.9f + p.getRandom().nextFloat() * 0.2f);
            ArtsNet.fx(p, 11, t.getId(), mode, seed, ArtsTargets.centre(t), null);
            return true;
        }
        Vec3 to = p.position().subtract(t.position());
        double flat = Math.hypot(to.x, to.z);
        if (scale < 1f) mode = 0;
        switch (mode) {
            case 1 -> { // pull toward the caster
                double k = ArtsConfig.d(ArtsConfig.WHIP_PULL_STRENGTH)
                        * (lasso ? ArtsConfig.d(ArtsConfig.WHIP_LASSO_PULL) : 1.0);
                // Targets already close (1.7 blocks for a lasso, 2.2 otherwise) are only slowed,
                // not yanked.
                if (flat > (lasso ? 1.7 : 2.2)) {
                    // Horizontal speed rises 0.17 per block beyond 1.3 (lasso) or 1.8, with a cap.
                    // At 10 blocks a plain lash gives min(1.7, 0.25 + 8.2 * 0.17) = 1.644 before
                    // k.
                    double speed = Math.min(lasso ? 2.3 : 1.7, 0.25 + (flat - (lasso ? 1.3 : 1.8)) * 0.17) * k;
                    // The upward lift is 0.3 plus 0.025 per block, capped at 0.65, so the target
                    // clears the ground while it is pulled.
                    t.setDeltaMovement(to.x / flat * speed, 0.3 + Math.min(0.35, flat * 0.025),
                            to.z / flat * speed);
                    t.hurtMarked = true; // push the new velocity to clients
                }
                t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 14, 2, false, false, false), p);
            }
            case 2 -> { // restrain
                int ticks = ArtsConfig.i(ArtsConfig.WHIP_RESTRAIN_TICKS);
                BindingArt.hold(p, t, ticks, false);
                t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 0, false, false, false), p);
            }
            case 3 -> { // stagger: push away and slow
                // Stagger lasts 1x the configured ticks for a plain lash and 1.5x for a lasso,
                // using integer division. For example, 20 ticks gives 20 or 30.
                int ticks = ArtsConfig.i(ArtsConfig.WHIP_STAGGER_TICKS) * (lasso ? 3 : 2) / 2;
                // The knockback direction points away from the caster. The guard skips the
                // direction when the caster stands right on the target, where it would divide by
                // zero.
                if (flat > 1e-3) t.knockback(0.4, -to.x / flat, -to.z / flat);
                t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 3, false, false, false), p);
                if (t instanceof Mob mob) mob.getNavigation().stop();
            }
            default -> { } // damage only
        }
        Arts.sound(t, ArtsSounds.WHIP_HIT.get(), 1.0f, 0.9f + p.getRandom().nextFloat() * 0.2f);
        Arts.sound(p, ArtsSounds.WHIP_CRACK.get(), 0.8f, 1.1f);
        ArtsNet.fx(p, 11, t.getId(), mode, seed, ArtsTargets.centre(t), null);
        return true;
    }
}
