package com.melmelix.ultron.ascended;

import com.melmelix.ultron.UltronAdaptive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Group intelligence for a boss fighting several players.
 *
 * <ul>
 *   <li>Per-player observation (one {@link UltronAdaptive} per player) so each fighter is learned separately.</li>
 *   <li>Scaling of health, damage, pace and extra units by group size.</li>
 *   <li>Threat tracking from recent harm and proximity.</li>
 *   <li>Target switching on a timer, sometimes toward the player targeted least recently.</li>
 *   <li>Reactions to focus fire, being surrounded, being flanked and players standing close together.</li>
 * </ul>
 */
public final class GroupTactics {

    /** Per-fighter observation, so each player's combat style is learned independently. */
    private static final class Threat {
        final UltronAdaptive mind;
        float harm;
        long lastHit;
        Threat(AscendedUltronEntity self) { this.mind = new UltronAdaptive(self); }
    }

    private final AscendedUltronEntity self;
    private final Map<UUID, Threat> threats = new HashMap<>();
    private final Map<UUID, Long> lastTargeted = new HashMap<>();

    /**
     * Ticks left before target() re-picks; it counts down only when target() is called with a
     * still-valid current target.
     */
    private int switchIn = 160;
    /**
     * Only splitCd starts at 300; focusCd, surroundCd and pincerCd start at 0, so those three
     * reactions can fire from the first tick.
     */
    private int focusCd, surroundCd, pincerCd, splitCd = 300;

    public GroupTactics(AscendedUltronEntity self) { this.self = self; }

    // --- scaling ----------------------------------------------------------------------------

    /** Counts live fighters that are neither spectators nor in creative, clamped to 1..6. */
    public static int count(Collection<? extends Player> fighters) {
        int n = 0;
        for (Player p : fighters) if (p.isAlive() && !p.isSpectator() && !p.isCreative()) n++;
        // Clamped to at least 1 so an empty or all-creative group still scales as a single
        // fighter. Seven live fighters count as 6.
        return Math.max(1, Math.min(6, n));
    }

    /** Max-health multiplier for a group size (group clamped to 1..6). */
    public static float health(int group) { return 1f + 0.55f * (Math.max(1, Math.min(6, group)) - 1); }
    /** Damage multiplier for a group size. */
    public static float damage(int group) { return 1f + 0.60f * (Math.max(1, Math.min(6, group)) - 1); }
    /** Cooldown multiplier — smaller means faster, never below 0.6. */
    public static float tempo(int group) { return Math.max(0.6f, 1f / (1f + 0.14f * (Math.max(1, Math.min(6, group)) - 1))); }
    /** Extra units for a group size: one per fighter beyond the first, at most 4. */
    public static int units(int group) { return Math.min(4, Math.max(0, Math.min(6, group) - 1)); }

    // --- observation ------------------------------------------------------------------------

    /** Records a hit from a player and returns the result of that player's own {@link UltronAdaptive} observation. */
    public float observe(DamageSource src, float amount) {
        // Only hits whose source entity is a player are tracked. Anything else returns a neutral 1
        // and records nothing.
        if (src.getEntity() instanceof Player p) {
            Threat t = threats.computeIfAbsent(p.getUUID(), k -> new Threat(self));
            t.harm += amount;
            t.lastHit = self.level().getGameTime();
            return t.mind.observe(src, amount);
        }
        return 1f;
    }

    /**
     * Call once per server tick: the cooldowns, harm decay and expiry all count in ticks.
     */
    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        if (focusCd > 0) focusCd--;
        if (surroundCd > 0) surroundCd--;
        if (pincerCd > 0) pincerCd--;
        if (splitCd > 0) splitCd--;
        Iterator<Map.Entry<UUID, Threat>> it = threats.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Threat> en = it.next();
            Threat t = en.getValue();
            // At 0.985 per tick, harm halves in roughly 46 ticks, so threat reflects recent hits
            // rather than the total over the fight.
            t.harm *= 0.985f; // decay old aggression
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(en.getKey());
            if (p != null && p.level() == level) {
                t.mind.tick(level, p); // keep observing while they are in this level
            } else if (now - t.lastHit > 1200L) {
                it.remove();
            }
        }
    }

    // --- targeting --------------------------------------------------------------------------

    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : self.fighters()) if (AscendedUltronEntity.valid(p)) out.add(p);
        return out;
    }

    /**
     * Never below 1, so callers may use it as a divisor or multiplier with no group present.
     */
    public int size() { return Math.max(1, players().size()); }

    private float threat(ServerPlayer p) {
        Threat t = threats.get(p.getUUID());
        double d = p.distanceTo(self);
        // Proximity adds up to 12 at zero distance and nothing beyond 12 blocks. A fighter who has
        // never hit still ranks by distance.
        return (t == null ? 0f : t.harm) + (float) Math.max(0, 12 - d); // harm done + proximity
    }

    /** Highest-threat fighter: recent harm plus proximity. */
    @Nullable
    public ServerPlayer mainThreat() {
        // Starting at -1 lets a fighter with zero threat still be picked, so this returns null
        // only when players() is empty.
        ServerPlayer best = null; float bt = -1;
        for (ServerPlayer p : players()) { float t = threat(p); if (t > bt) { bt = t; best = p; } }
        return best;
    }

    /**
     * Picks the current target with target switching. The target is kept until a timer runs out, then
     * re-picked: sometimes the player targeted least recently, otherwise the main threat.
     */
    @Nullable
    public LivingEntity target(@Nullable LivingEntity current) {
        List<ServerPlayer> ps = players();
        if (ps.isEmpty()) return null;
        long now = self.level().getGameTime();
        // An invalid current target, or one no longer in the fighter list, forces an immediate
        // re-pick without waiting for the timer.
        boolean bad = current == null || !AscendedUltronEntity.valid(current) || !ps.contains(current);
        if (!bad && --switchIn > 0) return current;
        // time to re-evaluate — shorter interval with a group, longer when fighting alone
        switchIn = (int) ((140 + self.getRandom().nextInt(80)) * (ps.size() > 1 ? 0.8f : 1.4f));
        ServerPlayer pick;
        // A one-in-three chance of rotating instead of chasing the main threat. This needs at
        // least two fighters.
        if (ps.size() > 1 && self.getRandom().nextInt(3) == 0) {
            // favour the player targeted least recently
            pick = ps.get(0); long oldest = Long.MAX_VALUE;
            for (ServerPlayer p : ps) {
                long at = lastTargeted.getOrDefault(p.getUUID(), 0L);
                if (at < oldest && p != current) { oldest = at; pick = p; }
            }
        } else pick = mainThreat();
        // The pick is stamped with the current game time so the rotation can later prefer whoever
        // has waited longest.
        if (pick != null) lastTargeted.put(pick.getUUID(), now);
        return pick;
    }

    /** The other fighters, nearest to the boss first. */
    public List<ServerPlayer> others(@Nullable LivingEntity target) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (p != target) out.add(p);
        // Squared distances keep the same order as distances without a square root.
        out.sort((a, b) -> Double.compare(a.distanceToSqr(self), b.distanceToSqr(self)));
        return out;
    }

    // --- reactions --------------------------------------------------------------------------

    /** At least two players hit him recently for a notable share of his max health. */
    public boolean focusFire() {
        if (focusCd > 0) return false;
        long now = self.level().getGameTime();
        int who = 0; float sum = 0;
        // Only players who hit in the last 60 ticks count, but their summed harm is the decayed
        // running total, not just those 60 ticks.
        for (Threat t : threats.values()) if (now - t.lastHit < 60) { who++; sum += t.harm; }
        // The threshold is 5% of max health: a 1000-health boss needs more than 50 combined recent
        // harm from at least two players.
        if (who >= 2 && sum > self.getMaxHealth() * 0.05f) { focusCd = 360; return true; }
        return false;
    }

    /** Horizontal unit directions to players within {@code r}. */
    private List<Vec3> close(double r) {
        List<Vec3> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            // The height difference is dropped so a fighter above or below reads as being in the
            // same direction.
            Vec3 d = p.position().subtract(self.position()).multiply(1, 0, 1);
            // Players almost exactly on the boss's column are skipped, because normalizing a
            // near-zero vector has no usable direction.
            if (d.length() < r && d.lengthSqr() > 1e-4) out.add(d.normalize());
        }
        return out;
    }

    /** Two or more nearby players spread around him so their directions roughly cancel out. */
    public boolean surrounded() {
        if (surroundCd > 0) return false;
        List<Vec3> c = close(8);
        if (c.size() < 2) return false;
        Vec3 sum = Vec3.ZERO;
        for (Vec3 v : c) sum = sum.add(v);
        // This is the mean of unit vectors: two players at right angles give about 0.71 (not
        // surrounded), while two opposite give 0.
        if (sum.length() / c.size() < 0.45) { surroundCd = 300; return true; }
        return false;
    }

    /** Two nearby players on roughly opposite sides of him. */
    public boolean pincer() {
        if (pincerCd > 0) return false;
        List<Vec3> c = close(10);
        for (int i = 0; i < c.size(); i++) for (int j = i + 1; j < c.size(); j++) {
            // A dot product below -0.6 means the angle between the two players is more than about
            // 127°.
            if (c.get(i).dot(c.get(j)) < -0.6) { pincerCd = 260; return true; }
        }
        return false;
    }

    /** Two fighters standing within 7 blocks of each other. */
    public boolean split() {
        List<ServerPlayer> ps = players();
        if (splitCd > 0 || ps.size() < 2) return false;
        for (int i = 0; i < ps.size(); i++) for (int j = i + 1; j < ps.size(); j++) {
            if (ps.get(i).distanceTo(ps.get(j)) < 7) { splitCd = 420; return true; }
        }
        return false;
    }

    /** A point away from the players' combined direction, or toward the centre if that cancels out. */
    public Vec3 escape() {
        Vec3 sum = Vec3.ZERO;
        // A player standing on the boss's column adds a zero vector here, because normalize() of a
        // zero vector yields zero.
        for (ServerPlayer p : players()) sum = sum.add(p.position().subtract(self.position()).multiply(1, 0, 1).normalize());
        // If the directions cancel out (for example, players on opposite sides), the boss heads
        // for the arena centre instead of fleeing.
        Vec3 d = sum.lengthSqr() < 1e-3 ? self.centre.subtract(self.position()).multiply(1, 0, 1) : sum.scale(-1);
        // This fallback covers the boss standing exactly at the centre. The target is 9 blocks out
        // and 3 up, passed through inside().
        d = d.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : d.normalize();
        return self.inside(self.position().add(d.scale(9)).add(0, 3, 0));
    }

    /** Forget all tracked fighters. */
    public void clear() {
        threats.clear();
        lastTargeted.clear();
    }
}
