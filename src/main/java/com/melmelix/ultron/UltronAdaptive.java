package com.melmelix.ultron;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * The learning mind. A leveled array across enemy tactics, charged from hits,
 * decaying with time.
 *
 * Each tactic's level lowers the share of that tactic's damage that lands on
 * him. Personal arrays track the same per player. Secondary hits (splash,
 * fire, indirect) are credited to the primary beam/projectile hit that caused
 * them. Gamma forms climb their own ladder. A threat scan reads incoming
 * player projectiles and beams for dodging and the counter-pick.
 */
@EventBusSubscriber(modid = "melmelix")
public final class UltronAdaptive {

    // Tactic indices.
    public static final int T_BEAM = 0, T_PROJECTILE = 1, T_MELEE = 2, T_AIR = 3,
            T_STILL = 4, T_BURST = 5, T_GAMMA = 6, T_SKIN = 7;
    public static final int TACTICS = 8;
    public static final String[] KEYS = {"beam", "projectile", "melee", "air", "still",
            "burst", "gamma", "toughskin"};

    /** Damage fraction passed through per Gamma level (lv0 .. lv3). */
    public static final float[] GAMMA_SHARE = {1.0f, 0.82f, 0.66f, 0.52f};
    /** Damage multiplier against a Gamma form once Tough Skin is learned. */
    public static final float SKIN_PIERCE = 1.13f;

    /** Minds bound to their owning entity; weak keys let entities be collected. */
    private static final java.util.Map<net.minecraft.world.entity.Entity, UltronAdaptive> OWNERS =
            new java.util.WeakHashMap<>();

    // Counter-pick moves.
    public static final int C_NONE = 0, C_STRAFE = 1, C_DEFLECT = 2, C_COUNTER_BEAM = 3,
            C_CLOSE = 4, C_RANGE = 5, C_ANTI_AIR = 6, C_BOMBARD = 7, C_PARRY = 8,
            C_NOVA = 9;

    // Level thresholds (score). Each lifts the damage floor one notch.
    static final float LEARN = 6f, LEVEL2 = 11f, LEVEL3 = 17f;
    /**
     * Damage fraction that lands per level 0..3; indexed by the higher of the global and personal
     * level, so the index never exceeds 3.
     */
    private static final float[] SHARE = {1.0f, 0.70f, 0.50f, 0.35f};

    /** Half-life ~160 ticks (~8s). */
    static final int HALF_LIFE = 160;
    private final Mob self;

    private final float[] score = new float[TACTICS];
    private final int[] lvl = new int[TACTICS];
    /** Last hit time and consecutive-hit streak per damage id and attacker. */
    private final Map<String, Long> lastHit = new HashMap<>();
    private final Map<String, Integer> streak = new HashMap<>();
    /** Per-attacker tactic scores. */
    private final Map<UUID, float[]> personal = new HashMap<>();
    /** Last primary (beam/projectile) hit per attacker: {time, tactic}. */
    private final Map<UUID, long[]> primary = new HashMap<>();
    /** How long a secondary hit is credited to the preceding primary hit. */
    static final int SPLASH_TICKS = 25;
    private int lastTactic = -1;
    private float lastShare = 1.0f;
    @javax.annotation.Nullable
    private UUID lastAttacker;

    public UltronAdaptive(Mob self) {
        this.self = self;
    }

    /** Logs a hit: the tactic and the fraction of its damage that lands (0.35
     *  at the top of that exact wall, 1.0 at level 0). */
    public float observe(DamageSource src, float amount) {
        Entity by = src.getEntity();
        // Environmental damage, self-inflicted hits and zero or negative amounts teach nothing and
        // pass through in full.
        if (!(by instanceof LivingEntity attacker) || by == self || amount <= 0) {
            return 1.0f;
        }
        int t = classify(src, attacker);
        // Hit weight grows with damage and is clamped to 0.6..1.8: a 6-damage hit weighs 1.1,
        // anything from 14.4 up weighs 1.8.
        float w = Mth.clamp(0.6f + amount / 12f, 0.6f, 1.8f);
        add(t, w);
        addPersonal(attacker.getUUID(), t, w);
        // Attacks from above while airborne also count as air pressure.
        boolean high = attacker.getY() > self.getY() + 3.5 && !attacker.onGround();
        if (high) {
            add(T_AIR, 0.7f);
            addPersonal(attacker.getUUID(), T_AIR, 0.7f);
        }
        // The global and personal ladders are combined by taking the stronger level, so a player
        // who gets forgotten globally still meets a grudge.
        float share = SHARE[Math.max(lvl[t], personalLevel(attacker.getUUID(), t))];
        if (high) {
            // An airborne attacker from above gets whichever reduction is stronger, the tactic's
            // own or air's.
            share = Math.min(share, SHARE[Math.max(lvl[T_AIR], personalLevel(attacker.getUUID(), T_AIR))]);
        }
        if (gammaBeast(attacker)) {
            add(T_GAMMA, w * 0.8f);
            addPersonal(attacker.getUUID(), T_GAMMA, w * 0.8f);
            // Gamma uses its own milder ladder; it only replaces the tactic, and the reported
            // share, when it blocks more than the tactic already does.
            float g = GAMMA_SHARE[Math.max(lvl[T_GAMMA], personalLevel(attacker.getUUID(), T_GAMMA))];
            if (g < share) {
                share = g;
                t = T_GAMMA;
            }
        }
        lastTactic = t;
        lastShare = share;
        lastAttacker = attacker.getUUID();
        return share;
    }

    /** The tactic and damage fraction the last hit resolved to. */
    public int lastTactic() {
        return lastTactic;
    }

    public float lastShare() {
        return lastShare;
    }

    /** Who the last counted hit came from. */
    @javax.annotation.Nullable
    public UUID lastAttacker() {
        return lastAttacker;
    }

    private void addPersonal(UUID who, int t, float w) {
        float[] p = personal.computeIfAbsent(who, k -> new float[TACTICS]);
        // Personal scores cap at 30, same as the global ones, so a long fight cannot bank
        // unbounded credit.
        p[t] = Math.min(30f, p[t] + w);
    }

    /** Tactic level against one specific player. */
    public int personalLevel(@javax.annotation.Nullable UUID who, int t) {
        float[] p = who == null ? null : personal.get(who);
        if (p == null || t < 0 || t >= TACTICS) {
            return 0;
        }
        // Dividing by 0.85 lowers each threshold: level 1 needs a raw score of about 5.1 instead
        // of 6.
        float v = p[t] / 0.85f; // personal levels build slightly faster than global
        return v >= LEVEL3 ? 3 : v >= LEVEL2 ? 2 : v >= LEARN ? 1 : 0;
    }

    /** The tactic this player leans on hardest (-1 = none yet). */
    public int dominant(@javax.annotation.Nullable UUID who) {
        float[] p = who == null ? null : personal.get(who);
        if (p == null) {
            return -1;
        }
        int best = -1;
        for (int i = 0; i < TACTICS; i++) {
            // Tough Skin is excluded because it is his own learning, not a tactic the player uses;
            // tactics below level 1 don't count as leaning.
            if (i == T_SKIN || personalLevel(who, i) <= 0) {
                continue;
            }
            if (best < 0 || p[i] > p[best]) {
                best = i;
            }
        }
        return best;
    }

    // ---- Classification ----

    public int classify(DamageSource src, LivingEntity attacker) {
        int t = classifyRaw(src, attacker);
        long now = self.level().getGameTime();
        // Beam and projectile hits are primaries: remember them so the
        // secondaries they spawn (explosions, fire, splash, indirect damage)
        // are credited to the same tactic. Close melee is never coalesced.
        if (t == T_BEAM || t == T_PROJECTILE) {
            // Stored as {game time, tactic} so later secondaries within SPLASH_TICKS can be
            // credited to it.
            primary.put(attacker.getUUID(), new long[]{now, t});
            return t;
        }
        boolean secondary = src.is(DamageTypeTags.IS_EXPLOSION)
                || src.is(DamageTypeTags.IS_FIRE)
                || has(src.getMsgId(), "explo", "blast", "burn", "fire", "splash",
                        "shock", "wave", "nova", "burst")
                || src.getDirectEntity() == null;
        // Point-blank melee stays melee even when its damage type looks like fire or an explosion.
        if (!secondary || (t == T_MELEE && attacker.distanceTo(self) < 3.0)) {
            return t;
        }
        // While the suit beam is firing, secondaries count as the beam.
        if (attacker instanceof Player p && com.melmelix.power.PowerBeam.firing(p)) {
            return T_BEAM;
        }
        long[] last = primary.get(attacker.getUUID());
        // A secondary hit arriving more than 25 ticks after the last primary keeps its own
        // classification.
        if (last != null && now - last[0] <= SPLASH_TICKS) {
            return (int) last[1];
        }
        return t;
    }

    private int classifyRaw(DamageSource src, LivingEntity attacker) {
        Entity direct = src.getDirectEntity();
        String msg = src.getMsgId();
        double dist = attacker.distanceTo(self);

        if (src.is(DamageTypeTags.IS_EXPLOSION)
                || has(msg, "explo", "blast", "shock", "wave", "quake", "slam", "nova", "burst")) {
            // An explosion-like hit from the attacker's own body within 4 blocks is treated as a
            // melee slam.
            return dist < 4.0 && direct == attacker ? T_MELEE : T_BURST;
        }
        // Anything delivered by another entity, not just Projectile instances, counts as a
        // projectile.
        if (direct instanceof Projectile || (direct != null && direct != attacker)
                || src.is(DamageTypeTags.IS_PROJECTILE)) {
            return T_PROJECTILE;
        }
        // Beam fingerprint: confirmed by msg id or by a sustained tight stream
        // of hits from range.
        String sig = msg + "|" + attacker.getUUID();
        long now = self.level().getGameTime();
        // Keyed by damage id plus attacker so two players using the same weapon don't build one
        // streak.
        Long was = lastHit.put(sig, now);
        boolean sustained = was != null && now - was <= 8;
        // Hits no more than 8 ticks apart extend the streak; a gap resets it to 0, so a beam by
        // rhythm needs three close hits.
        int s = sustained ? streak.getOrDefault(sig, 0) + 1 : 0;
        streak.put(sig, s);
        // Both maps are cleared together once more than 32 ids are tracked, which also resets
        // every streak in progress.
        if (lastHit.size() > 32) { // bound
            lastHit.clear();
            streak.clear();
        }
        // A player firing the suit beam is read as the beam even up close.
        boolean beaming = attacker instanceof Player p
                && com.melmelix.power.PowerBeam.firing(p);
        if (beaming || has(msg, "beam", "laser", "ray") || (dist >= 4.5 && s >= 2)) {
            return T_BEAM;
        }
        // Unlabelled damage from 4.5 blocks or more falls back to projectile.
        return dist < 4.5 && (direct == attacker || direct == null) ? T_MELEE : T_PROJECTILE;
    }

    private static boolean has(String msg, String... parts) {
        if (msg == null) {
            return false;
        }
        String m = msg.toLowerCase(java.util.Locale.ROOT);
        for (String p : parts) {
            if (m.contains(p)) {
                return true;
            }
        }
        return false;
    }

    private void add(int t, float w) {
        score[t] = Math.min(30f, score[t] + w);
        // Thresholds 6, 11 and 17 give levels 1, 2 and 3.
        int lv = score[t] >= LEVEL3 ? 3 : score[t] >= LEVEL2 ? 2 : score[t] >= LEARN ? 1 : 0;
        if (t == T_SKIN) {
            lv = Math.min(lv, 1); // Tough Skin caps at 1
        }
        // Levels only rise here; dropping is left to the decay in tick.
        if (lv > lvl[t]) {
            lvl[t] = lv;
            if (t != T_SKIN) {
                learned = t;
                learnedAge = 0;
            }
            // Announce level-ups, rate-limited: a level-1 during the cooldown
            // is queued, deeper levels during the cooldown are not announced.
            if (announceCd <= 0) {
                fresh = t;            // immediate
                announceCd = 200;
            } else if (lv == 1) {
                // Only one level-1 is queued; a later one during the same cooldown overwrites it.
                pending = t;
            }
        }
    }

    // ---- Drives ----

    private int announceCd;
    private boolean incoming;
    @javax.annotation.Nullable
    private UUID beamer;
    private Vec3 threat = Vec3.ZERO;
    private Vec3 still = Vec3.ZERO;
    private int stillTicks;
    private int airTicks;
    private int beamTicks;
    private int counterCd;
    /** Last counter spent: its weight is cut on the next pick. */
    private int lastCounter = C_NONE;

    /** Decay, idle and altitude tracking of the target, threat scan,
     *  cooldowns. */
    public void tick(ServerLevel level, @javax.annotation.Nullable LivingEntity target) {
        // Per-tick factor 0.5^(1/160), about 0.99568, halves a score every 160 ticks.
        float decay = (float) Math.pow(0.5, 1.0 / HALF_LIFE);
        for (int i = 0; i < TACTICS; i++) {
            if (i == T_SKIN) {
                continue; // Tough Skin never decays
            }
            score[i] *= decay;
            int lv = lvl[i];
            // Levels drop with hysteresis: 3 falls under 11, 2 under 6, 1 under 2.1, so a score
            // sitting at a threshold does not flicker.
            if (lv > 0 && score[i] < (lv == 3 ? LEVEL2 : lv == 2 ? LEARN : LEARN * 0.35f)) {
                lvl[i] = lv - 1; // drop one level once the score falls a notch under its threshold
            }
        }
        // Per-player arrays decay in parallel; empty ones are dropped.
        java.util.Iterator<java.util.Map.Entry<UUID, float[]>> it = personal.entrySet().iterator();
        while (it.hasNext()) {
            float[] p = it.next().getValue();
            float sum = 0;
            for (int i = 0; i < TACTICS; i++) {
                p[i] *= i == T_SKIN ? 1f : decay;
                sum += p[i];
            }
            // Once a player's whole array has decayed to nearly nothing their entry is removed; a
            // non-zero Tough Skin score keeps it alive.
            if (sum < 0.05f) {
                it.remove();
            }
        }
        if (self.level().getGameTime() % 200 == 0) {
            long now = self.level().getGameTime();
            primary.values().removeIf(v -> now - v[0] > 100); // expire stale primaries
        }
        learnedAge++;
        counterCd = Math.max(0, counterCd - 1);
        announceCd = Math.max(0, announceCd - 1);
        // The queued announcement waits until the current one has been taken.
        if (announceCd == 0 && pending >= 0 && fresh < 0) {
            fresh = pending; // the queued announcement, after its cooldown
            pending = -1;
            announceCd = 200;
        }
        // If the remembered tactic has decayed to level 0, the read moves to the strongest
        // surviving tactic, or to -1.
        if (learned >= 0 && lvl[learned] == 0) {
            learned = strongest();
        }

        if (target != null) {
            // Moving more than 3 blocks resets the idle clock.
            if (target.position().distanceToSqr(still) > 9) {
                still = target.position();
                stillTicks = 0;
            } else if (++stillTicks % 40 == 0 && stillTicks >= 100) {
                add(T_STILL, 2.2f);   // turtling takes a hammering
            }
            if (target.getY() > self.getY() + 4 && !target.onGround()) {
                if (++airTicks % 30 == 0 && airTicks >= 60) {
                    add(T_AIR, 2.0f); // positional domination
                }
            } else {
                // Air time bleeds off at twice the rate it builds.
                airTicks = Math.max(0, airTicks - 2);
            }
        }
        scan(level);
    }

    private void scan(ServerLevel level) {
        incoming = false;
        beamer = null;
        Vec3 c = self.position().add(0, self.getBbHeight() * 0.6, 0);
        // Player-owned projectiles heading at him.
        for (Projectile pr : level.getEntitiesOfClass(Projectile.class,
                new net.minecraft.world.phys.AABB(c, c).inflate(14))) {
            if (!(pr.getOwner() instanceof Player)) {
                continue;
            }
            Vec3 v = pr.getDeltaMovement();
            double sp = v.lengthSqr();
            // Speeds under 0.2 blocks per tick are ignored as spent or resting projectiles.
            if (sp < 0.04) {
                continue;
            }
            Vec3 rel = c.subtract(pr.position());
            // Ticks until the closest approach along the current velocity; behind the projectile
            // or more than 14 ticks out is ignored.
            double t = rel.dot(v) / sp;
            if (t < 0 || t > 14) {
                continue;
            }
            Vec3 miss = rel.subtract(v.scale(t));
            if (miss.lengthSqr() < 3.24) { // 1.8 block hit radius
                incoming = true;
                threat = v.normalize();
                break;
            }
        }
        // Players within 64 blocks firing the beam with him in their line of sight.
        for (Player p : level.players()) {
            if (!p.isAlive() || p.isSpectator() || p.distanceToSqr(self) > 64 * 64
                    || !com.melmelix.power.PowerBeam.firing(p)) {
                continue;
            }
            Vec3 eye = p.getEyePosition();
            Vec3 look = p.getLookAngle();
            Vec3 rel = c.subtract(eye);
            double along = rel.dot(look);
            // The point must be in front of the player and within 2.2 blocks of the look ray.
            if (along > 0 && rel.subtract(look.scale(along)).lengthSqr() < 2.2 * 2.2) {
                incoming = true;
                beamer = p.getUUID();
                threat = look;
                break;
            }
        }
        // Each second under a beam teaches T_BEAM (1.5 per second).
        beamTicks = beamer != null ? beamTicks + 1 : 0;
        if (beamTicks > 0 && beamTicks % 20 == 0) {
            add(T_BEAM, 1.5f);
        }
    }

    private int strongest() {
        int best = -1;
        for (int i = 0; i < TACTICS; i++) {
            if (i == T_SKIN || lvl[i] <= 0) {
                continue;
            }
            if (best < 0 || score[i] > score[best]) {
                best = i;
            }
        }
        return best;
    }

    public boolean incoming() {
        return incoming;
    }

    @javax.annotation.Nullable
    public Player beamer(ServerLevel level) {
        return beamer == null ? null : level.getPlayerByUUID(beamer);
    }

    public int beamTicks() {
        return beamTicks;
    }

    /** A sideways vector off the incoming threat. */
    public Vec3 dodge() {
        Vec3 t = threat.multiply(1, 0, 1);
        // Falls back to his own facing, then to +X, when the threat has no horizontal component.
        if (t.lengthSqr() < 1.0e-4) {
            t = self.getLookAngle().multiply(1, 0, 1);
        }
        t = t.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : t.normalize();
        // Rotating 90 degrees about Y gives the sideways vector; the side is picked at random.
        Vec3 side = new Vec3(-t.z, 0, t.x);
        return self.getRandom().nextBoolean() ? side : side.scale(-1);
    }

    // ---- State ----

    public int learned() {
        return learned;
    }

    public int level(int tactic) {
        return tactic >= 0 && tactic < TACTICS ? lvl[tactic] : 0;
    }

    public float score(int tactic) {
        return tactic >= 0 && tactic < TACTICS ? score[tactic] : 0f;
    }

    public float share(int tactic) {
        return SHARE[level(tactic)];
    }

    public String key() {
        return learned < 0 ? "" : KEYS[learned];
    }

    private int learned = -1;
    private int learnedAge;
    private int fresh = -1;
    private int pending = -1;
    private int announced = -1;

    public int takeFresh() {
        int f = fresh;
        fresh = -1;
        if (f >= 0) {
            announced = f;
        }
        return f;
    }

    /** What his current dialogue is allowed to name. */
    public String freshKey() {
        return announced >= 0 ? KEYS[announced] : key();
    }

    // ---- Counter-pick ----

    /** The move that beats what you're doing. */
    public int counter(double dist) {
        return counter(dist, null);
    }

    /** The move that beats what YOU specifically are doing (personal grudge
     *  first, global read as the fallback). */
    public int counter(double dist, @javax.annotation.Nullable UUID target) {
        int mine = dominant(target);
        int tactic = mine >= 0 ? mine : learned;
        // No counter during the cooldown, with no read, or while the chosen tactic is below level
        // 1.
        if (counterCd > 0 || tactic < 0 || Math.max(lvl[tactic], personalLevel(target, tactic)) == 0) {
            return C_NONE;
        }
        int lv = Math.max(lvl[tactic], personalLevel(target, tactic));
        // Weighted options per tactic: {counter, weight}.
        int[][] opts = switch (tactic) {
            case T_BEAM -> new int[][]{
                    {C_STRAFE, 3}, {C_DEFLECT, 3}, {C_COUNTER_BEAM, lv >= 2 ? 4 : 1},
                    {C_CLOSE, dist > 8 ? 3 : 1}, {C_RANGE, dist < 8 ? 2 : 0}};
            case T_PROJECTILE -> new int[][]{
                    {C_STRAFE, 3}, {C_DEFLECT, 3}, {C_CLOSE, dist > 7 ? 4 : 1},
                    {C_COUNTER_BEAM, lv >= 3 ? 2 : 0}};
            case T_MELEE -> new int[][]{{C_PARRY, 3}, {C_NOVA, lv >= 2 ? 3 : 1}, {C_RANGE, 3}};
            case T_AIR -> new int[][]{{C_ANTI_AIR, 4}, {C_COUNTER_BEAM, lv >= 2 ? 2 : 0}, {C_RANGE, 1}};
            case T_STILL -> new int[][]{{C_BOMBARD, 4}, {C_CLOSE, 2}};
            case T_GAMMA -> new int[][]{
                    {C_STRAFE, 3}, {C_RANGE, 4}, {C_PARRY, 2}, {C_NOVA, lv >= 2 ? 2 : 0}};
            default -> new int[][]{{C_STRAFE, 2}, {C_CLOSE, 3}, {C_RANGE, 2}};
        };
        int total = 0;
        for (int[] o : opts) {
            // The previous counter keeps a third of its weight.
            if (o[0] == lastCounter) {
                // Integer division: weights 1 and 2 drop to 0, which removes that option outright.
                o[1] /= 3;
            }
            total += o[1];
        }
        if (total <= 0) {
            return C_NONE;
        }
        // Weighted draw: r in [0, total) walks down the weights; zero-weight options can never be
        // chosen.
        int r = self.getRandom().nextInt(total);
        for (int[] o : opts) {
            if ((r -= o[1]) < 0) {
                return o[0];
            }
        }
        return C_NONE;
    }

    /** Records the counter just used and starts the counter cooldown. */
    public void used(int counter) {
        lastCounter = counter;
        int lv = learned < 0 ? 1 : Math.max(1, lvl[learned]);
        // Cooldown 55 ticks at level 1, 40 at level 2, 25 at level 3; no read counts as level 1.
        counterCd = 70 - lv * 15; // higher level => snappier, sharper
    }

    /** A cleansing death wipes everything. */
    public void clear() {
        // Tough Skin's score and level are wiped too, even though decay never touches them.
        Arrays.fill(score, 0f);
        Arrays.fill(lvl, 0);
        personal.clear();
        primary.clear();
        lastTactic = -1;
        lastShare = 1.0f;
        learned = -1;
        fresh = -1;
        pending = -1;
        announced = -1;
        lastHit.clear();
        streak.clear();
        counterCd = 0;
    }

    // ---- Gamma forms ----

    public static boolean gammaBeast(@javax.annotation.Nullable Entity e) {
        return e instanceof Player p && com.melmelix.gamma.GammaForm.formed(p);
    }

    /** Binds a mind to its owning entity (server side only). */
    public static void bind(Entity owner, UltronAdaptive mind) {
        if (owner != null && mind != null && !owner.level().isClientSide()) {
            OWNERS.put(owner, mind);
        }
    }

    @javax.annotation.Nullable
    public static UltronAdaptive of(@javax.annotation.Nullable Entity owner) {
        return owner == null ? null : OWNERS.get(owner);
    }

    /** Unbinds the mind once its owning entity leaves the level. */
    @SubscribeEvent
    public static void onLeave(net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent event) {
        OWNERS.remove(event.getEntity());
    }

    /**
     * Feeds Tough Skin when hitting a Gamma form and returns the damage
     * multiplier for that hit: SKIN_PIERCE once Tough Skin is learned,
     * otherwise 1.0.
     */
    public float skin(LivingEntity target) {
        if (!gammaBeast(target)) {
            return 1.0f;
        }
        add(T_SKIN, 1.25f);
        addPersonal(target.getUUID(), T_SKIN, 1.25f);
        return Math.max(lvl[T_SKIN], personalLevel(target.getUUID(), T_SKIN)) > 0
                ? SKIN_PIERCE : 1.0f;
    }

    /** Does he currently batter through this target's durability? */
    public boolean pierces(@javax.annotation.Nullable LivingEntity target) {
        return lvl[T_SKIN] > 0
                || (target != null && personalLevel(target.getUUID(), T_SKIN) > 0);
    }

    /**
     * Damage dealt to a Gamma-formed player by an entity with a bound mind
     * feeds Tough Skin and is scaled by the resulting multiplier.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
    public static void onIncoming(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        // Cancelled, zero, client-side and invulnerability-bypassing damage are left alone.
        if (event.isCanceled() || event.getAmount() <= 0
                || !(event.getEntity() instanceof Player p) || p.level().isClientSide()
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        UltronAdaptive mind = of(event.getSource().getEntity());
        if (mind == null || !gammaBeast(p)) {
            return;
        }
        float k = mind.skin(p);
        if (k != 1.0f) {
            // Multiplied only when Tough Skin applies, leaving the amount untouched otherwise.
            event.setAmount(event.getAmount() * k);
        }
    }
}
