package com.melmelix.power;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.suitfx.weapons.Repulsors;
import com.melmelix.ironman.suitfx.weapons.SuitBeamClash;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.network.ClashGamePayload;
import com.melmelix.network.ComboPayload;
import com.melmelix.network.DuelStatePayload;
import com.melmelix.storm.ThrownStormbreaker;
import com.melmelix.storm.Weapon;
import com.melmelix.vibranium.ShieldCharge;
import com.melmelix.vibranium.ShieldDefence;
import com.melmelix.vibranium.ShieldHolster;
import com.melmelix.vibranium.VibraniumShieldItem;
import com.melmelix.vibranium.VibraniumShields;
import com.melmelix.worthy.Worthiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Central state and rules for beam duels: beam-on-beam clashes, a Stormbreaker thrown into a beam,
 * and attacks against a held vibranium shield. All state is static and server-side, and it is
 * cleared when the server stops.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BeamDuels {

    /** Power gaps up to this are treated as even. */
    private static final float CLOSE = 0.1F;
    /** From this power gap on the stronger side simply pushes through. */
    private static final float CRUSHING = 2F / 3F;
    /** Slowest drift of the bar between unequal fighters. */
    private static final float SLOWEST = 0.0045F;
    /** Fastest drift of the bar between unequal fighters. */
    private static final float FASTEST = 0.05F;
    /** Bar step per tick when one suit clearly outranks the other. */
    private static final float AT_ONCE = 0.125F;
    /** Bar speed given to whoever finishes the combo first. */
    private static final float COMBO_WIN = 0.1F;
    /** Cooldown for a beam broken in a duel. */
    private static final int BROKEN = 100;

    /** Two beams must face each other at least this much (dot product) to clash. */
    private static final double HEAD_ON = -0.5;
    /** Two beams closer than this clash. */
    private static final double MEET = 1.5;
    /** Directions in a combo. */
    private static final int COMBO_KEYS = 4;

    /** Mash phase length range in ticks. */
    public static final int MASH_MIN = 40, MASH_MAX = 60;
    /** Combo phase length = base + per key. */
    public static final int COMBO_BASE = 20, COMBO_PER = 25;
    /** Hard cap on one clash in ticks. */
    public static final int CLASH_LIMIT = 220;
    /** Combo length range. */
    public static final int COMBO_MIN = 3, COMBO_MAX = 4;
    /** Ticks the winner's beam stays latched after a won clash. */
    public static final int POST_LATCH = 20;

    /** Shield power of an unworthy holder. */
    public static final float SHIELD_BASE = 2100F;
    /** An attack must reach this share of the shield's power to clash with it. */
    public static final float SHIELD_CLOSE = 0.8F;

    /** Smallest melee blow with Mjolnir that clashes with a shield. */
    private static final float SLAM_MIN = 6F;

    /** Pressure per correct mash press, scaled by the fighter's edge. */
    private static final float PRESS = 0.025F;

    /** Pressure for a finished combo, scaled by the fighter's edge. */
    private static final float COMBO_SWING = 0.11F;

    /** Pressure lost on a wrong combo key. */
    private static final float COMBO_MISS = 0.02F;

    /** Phases of a clash. */
    public static final int MASH = 0, COMBO = 1, PUSH = 2;

    /** Pause in ticks before a new phase takes input. */
    public static final int GAP_TICKS = 18;
    /** Ticks after the pause in which a wrong combo key is ignored. */
    public static final int GRACE_TICKS = 3;

    /** Share of the pending pressure applied to the bar each tick. */
    private static final float FLOW = 0.45F;

    /** Bar speed in a crushing (one-sided) clash. */
    private static final float CRUSH_PUSH = 0.035F;

    /** Presses regained per tick. */
    private static final float REFILL = 0.75F;

    /** Most presses that can be saved up; limits how fast anyone can press. */
    private static final float BUCKET = 3F;

    /**
     * CLASH is beam against beam, SLICE is a thrown Stormbreaker against a beam, and SHIELD is a
     * beam or a Mjolnir blow against a held shield. The ordinal is sent to clients in
     * DuelStatePayload, so reordering these constants changes what clients receive.
     */
    public enum Kind {CLASH, SLICE, SHIELD}

    private static final Vector3f WHITE = new Vector3f(1F, 1F, 1F);

    /** One duel. <b>A</b> attacks (the first beamer, the axe thrower or the shield striker), <b>B</b> answers. */
    static final class Duel {
        final Kind kind;
        final UUID fighterA, fighterB;
        final ServerLevel level;

        // slice and thrown-hammer shield clashes
        ThrownStormbreaker axe;
        /**
         * Never below 1.5, because the SLICE starts clamp it there. holdsAxe lerps from this
         * distance toward 0.9 as the thrower wins.
         */
        double reach;      // slice: distance from the beamer's eye to the axe at the start
        // both fighters are held at these positions
        Vec3 anchorA, anchorB;

        // the bar: positive pushes toward B (A is winning), negative toward A
        float progress;
        /**
         * Pressure that has not yet reached the bar. clashTick moves a FLOW share of it into
         * progress each tick.
         */
        float pressure;
        /**
         * Per-tick bar step. It is used in PUSH and by the combo mode; a positive value moves the
         * bar toward A winning.
         */
        float speed;
        /**
         * Selects the four-key combo mode instead of the mash/combo phases. clashSetup always
         * clears it when a duel starts.
         */
        boolean combo;
        /**
         * seqA and seqB are always filled with the same keys, so both sides race the same combo.
         */
        final int[] seqA = new int[COMBO_KEYS], seqB = new int[COMBO_KEYS];
        int idxA, idxB, ticks;

        // two-phase clash state
        int phase, phaseLen, phaseLeft, mashKey = -1;
        int comboLen;
        /**
         * These arrays are COMBO_KEYS long, so COMBO_MAX must not exceed COMBO_KEYS. pack also
         * keeps only two bits per key, so key values must stay within 0..3.
         */
        final int[] cseqA = new int[COMBO_KEYS], cseqB = new int[COMBO_KEYS];
        int cidxA, cidxB, gap, gapTotal, grace;
        /**
         * Multipliers applied to a side's press and combo pressure. edgeB is always 1 / edgeA, and
         * both stay 1 when the power gap is within CLOSE.
         */
        float edgeA = 1F, edgeB = 1F;
        /**
         * Each side's press budget. Every counted key costs 1, and the budget refills by REFILL
         * per tick up to BUCKET.
         */
        float bucketA = BUCKET, bucketB = BUCKET;
        /**
         * Set only when CLASH_LIMIT is reached with the bar within 0.02 of centre.
         */
        boolean draw;
        // outcome per side for NPC duelists: 1 won, 2 lost, 3 draw
        int outA = 0, outB = 0;

        /**
         * For SHIELD duels this is the point where beam or hammer meets the shield. For beams it
         * is also where the attacker's beam is drawn to end. creep moves it along with the
         * blocker.
         */
        Vec3 contact;            // shield: where the attack meets the shield
        float blow;              // shield: damage of the blocked blow
        /**
         * Non-null only for a blocked blow. start and shieldWin use it to tell a blocked blow
         * apart from a blocked beam, and shieldWin deals this source again when the attacker wins.
         */
        DamageSource blowSource; // shield: source of the blocked melee or hammer blow

        Duel(Kind kind, LivingEntity a, LivingEntity b, ServerLevel level) {
            this.kind = kind;
            this.fighterA = a.getUUID();
            this.fighterB = b.getUUID();
            this.level = level;
        }

        boolean has(UUID id) {
            return fighterA.equals(id) || fighterB.equals(id);
        }
    }

    /**
     * Each fighter may be in at most one duel. Every start path checks of(...) == null for both
     * sides first, so of() returns that duel.
     */
    private static final List<Duel> DUELS = new ArrayList<>();
    /** Axe entity id -> tick until which that axe can't start another duel. */
    private static final Map<UUID, Integer> RESPITE = new HashMap<>();

    /**
     * A won beam stays latched to this ability until the server tick given by until.
     */
    private record Post(GemAbility ability, int until) {
    }

    private static final Map<UUID, Post> POST = new HashMap<>();

    public static final double CREEP_GAP = 1.2;

    private BeamDuels() {}

    // ---------------------------------------------------------------- ENGAGEMENT

    /**
     * Called while a player fires a beam. Tries, in order: an existing duel, an opposing beam (CLASH),
     * a held shield (SHIELD), an NPC duelist in the beam (CLASH) and a thrown Stormbreaker in the beam
     * (SLICE). Returns whether the beam is now held by a duel.
     */
    public static boolean beam(ServerPlayer player) {
        // A fighter already in a duel starts nothing new. The result says whether this player's
        // beam is the one the duel holds, using the same rule as locked().
        Duel d = of(player.getUUID());
        if (d != null)
            return d.kind == Kind.CLASH || (d.kind == Kind.SLICE && d.fighterB.equals(player.getUUID()))
                    || (d.kind == Kind.SHIELD && d.fighterA.equals(player.getUUID()) && d.axe == null);
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 end = PowerBeam.end(player, range(player));

        // 1. another beam
        for (ServerPlayer q : level.players()) {
            if (q == player || !q.isAlive() || q.isSpectator()) continue;
            if (!firing(q) || of(q.getUUID()) != null) continue;
            // Opponents more than 128 blocks away are never considered for a clash.
            if (q.distanceToSqr(player) > 128.0 * 128.0) continue;
            Vec3 qEye = q.getEyePosition();
            Vec3 qEnd = PowerBeam.end(q, range(q));
            // the beams must point at each other
            double facing = end.subtract(eye).normalize().dot(qEnd.subtract(qEye).normalize());
            // The beam directions must point at each other: a dot product below -0.5 means more
            // than 120 degrees apart. Beams crossing at a right angle do not clash.
            if (facing >= HEAD_ON) continue;
            // Both beams are treated as segments from eye to end point. The duel starts when the
            // closest points of the two segments are less than MEET apart.
            if (segments(eye, end, qEye, qEnd) < MEET) {
                start(new Duel(Kind.CLASH, player, q, level));
                return true;
            }
        }

        // 2. the nearest held shield in the beam
        ServerPlayer blocker = null;
        Vec3 shieldAt = null;
        for (ServerPlayer q : level.players()) {
            if (q == player || !q.isAlive() || q.isSpectator() || of(q.getUUID()) != null) continue;
            if (q.distanceToSqr(player) > 128.0 * 128.0) continue;
            Vec3 hit = ShieldDefence.beamHit(q, eye, end, player);
            if (hit != null && (shieldAt == null || hit.distanceToSqr(eye) < shieldAt.distanceToSqr(eye))) {
                blocker = q;
                shieldAt = hit;
            }
        }
        // The attack must reach 80% of the shield's power. For an unworthy holder (2100) that is
        // 1680: a rank 1 suit beam (1100) falls short, while rank 2 (2100) qualifies. When the
        // check fails, the beam falls through to the later cases.
        if (blocker != null && !ShieldDefence.fullPower(player)
                && clashPower(player) >= SHIELD_CLOSE * shieldPower(blocker)) {
            Duel duel = new Duel(Kind.SHIELD, player, blocker, level);
            duel.contact = shieldAt;
            start(duel);
            // start() can return without adding the duel if a fighter cannot be resolved, so this
            // reports whether the duel actually began.
            return of(player.getUUID()) != null;
        }

        // 3. an NPC duelist in the beam
        Vec3 past = end.add(end.subtract(eye).normalize().scale(0.6));
        for (LivingEntity n : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, past).inflate(1),
                x -> x instanceof BeamDuelist && x.isAlive() && !x.isRemoved())) {
            BeamDuelist bd = (BeamDuelist) n;
            if (bd.duelReady() && of(n.getUUID()) == null && !n.getBoundingBox().inflate(0.4).clip(eye, past)
                    .isEmpty()) {
                // The NPC is given the attacker's stats before start(), so start() can read them
                // back through power() and suitRank().
                bd.duelAnswer(player, player.getEyePosition(), true, beamKind(player),
                        clashPower(player), suitPower(player), Math.max(0, Worthiness.get(player)));
                start(new Duel(Kind.CLASH, player, n, level));
                return of(player.getUUID()) != null;
            }
        }

        // 4. a thrown Stormbreaker in the beam
        int now = player.server.getTickCount();
        for (ThrownStormbreaker axe : level.getEntitiesOfClass(ThrownStormbreaker.class,
                new AABB(eye, end).inflate(2.0),
                x -> x.isAlive() && !x.isReturning() && !x.flinging()
                        && (Weapon.of(x.getItem()) == Weapon.STORMBREAKER))) {
            ServerPlayer thrower = axe.thrower();
            if (thrower == null || thrower == player || !thrower.isAlive()) continue;
            if (of(thrower.getUUID()) != null) continue;
            // An axe that was just flung back or recalled cannot start another duel until its
            // respite tick has passed.
            if (RESPITE.getOrDefault(axe.getUUID(), 0) > now) continue;
            Vec3 hit = axe.getBoundingBox().inflate(0.5).clip(eye, end).orElse(null);
            if (hit == null) continue;
            Duel duel = new Duel(Kind.SLICE, thrower, player, level);
            duel.axe = axe;
            // Never below 1.5, so the held axe does not start inside the beamer's face.
            duel.reach = Math.max(1.5, hit.distanceTo(eye));
            start(duel);
            return true;
        }
        return false;
    }

    /** Whether the player fires a stone beam or a suit beam. */
    public static boolean firing(Player p) {
        return PowerBeam.firing(p) || SuitBeamClash.firing(p);
    }

    /** Whether this player's beam is held by their duel. */
    public static boolean locked(Player p) {
        Duel d = of(p.getUUID());
        if (d == null) return false;
        return d.kind == Kind.CLASH
                || (d.kind == Kind.SLICE && d.fighterB.equals(p.getUUID()))
                || (d.kind == Kind.SHIELD && d.fighterA.equals(p.getUUID()) && d.axe == null);
    }

    /** Server side: whether the player is in any duel and may not interact. */
    public static boolean lockedOut(Player p) {
        return p != null && !p.level().isClientSide && of(p.getUUID()) != null;
    }

    /** The ability whose beam is held for this player: by a duel, or shortly after winning one. */
    public static GemAbility latched(ServerPlayer p) {
        // A player who is not firing never has a latch, and this holds even while a POST entry
        // remains.
        if (!firing(p)) return null;
        if (locked(p)) return beamOf(p);
        Post post = POST.get(p.getUUID());
        if (post == null) return null;
        // Expired entries are removed only when they are looked up here, or cleared at server
        // stop.
        if (post.until() <= p.server.getTickCount()) {
            POST.remove(p.getUUID());
            return null;
        }
        return post.ability();
    }

    private static void postLatch(LivingEntity e) {
        if (e instanceof ServerPlayer p && BeamDuels.firing(p))
            POST.put(p.getUUID(), new Post(beamOf(p), p.server.getTickCount() + POST_LATCH));
    }

    /** A shield's power: 100 plus the holder's worthiness, or the base value for the unworthy. */
    public static float shieldPower(LivingEntity blocker) {
        int w = blocker instanceof Player p ? Math.max(0, Worthiness.get(p)) : 0;
        // Any worthiness above 0 gives 100 + worthiness, which is far below the 2100 of an
        // unworthy holder. Example: worthiness 50 gives 150, so a beam of 120 or more can clash
        // with it.
        return w > 0 ? 100F + w : SHIELD_BASE;
    }

    /** A Mjolnir blow (thrown or a strong melee hit) against a held shield starts a SHIELD clash. */
    public static boolean shieldBlow(Player holder, DamageSource src, float amount) {
        if (!(holder.level() instanceof ServerLevel level)) return false;
        if (of(holder.getUUID()) != null || holder.isSpectator()) return false;
        ThrownStormbreaker axe = null;
        ServerPlayer attacker;
        Entity direct = src.getDirectEntity();
        if (direct instanceof ThrownStormbreaker t && Weapon.of(t.getItem()) == Weapon.MJOLNIR) {
            // Hammers that are coming back or already flung are ignored, as are hammers still in
            // respite.
            if (t.isReturning() || t.flinging()) return false;
            if (RESPITE.getOrDefault(t.getUUID(), 0) > level.getServer().getTickCount()) return false;
            attacker = t.thrower();
            axe = t;
        } else if (src.getEntity() instanceof ServerPlayer sp && (direct == null || direct == sp)
                && Weapon.of(sp.getMainHandItem()) == Weapon.MJOLNIR && amount >= SLAM_MIN) {
            attacker = sp;
        } else {
            return false;
        }
        if (attacker == null || attacker == holder || !attacker.isAlive()) return false;
        if (attacker.level() != level || of(attacker.getUUID()) != null) return false;
        // A blow uses 100 + worthiness as its power, never a suit rank. start() uses the same
        // value for blows.
        if (100F + Math.max(0, Worthiness.get(attacker)) < SHIELD_CLOSE * shieldPower(holder)) return false;
        Duel duel = new Duel(Kind.SHIELD, attacker, holder, level);
        duel.axe = axe;
        duel.contact = ShieldDefence.face(holder);
        duel.blow = amount;
        duel.blowSource = src;
        start(duel);
        // Returns true only when the duel was actually added, which lets the caller cancel the
        // damage.
        return of(holder.getUUID()) != null;
    }

    /** A firing NPC duelist whose beam meets a player's shield starts a SHIELD clash. */
    public static boolean npcShieldClash(LivingEntity npc, ServerPlayer blocker, Vec3 contact) {
        if (!(npc instanceof BeamDuelist bd) || !(npc.level() instanceof ServerLevel level)) return false;
        if (blocker.level() != level || of(npc.getUUID()) != null || of(blocker.getUUID()) != null) return false;
        if (!bd.duelFiring()) return false;
        if (bd.duelPower() < SHIELD_CLOSE * shieldPower(blocker)) return false;
        Duel duel = new Duel(Kind.SHIELD, npc, blocker, level);
        duel.contact = contact;
        start(duel);
        return of(blocker.getUUID()) != null;
    }

    /** Whether damage to a shield holder in a SHIELD clash is kept off by the clash. */
    public static boolean shielded(LivingEntity holder, DamageSource src) {
        Duel d = of(holder.getUUID());
        if (d == null || d.kind != Kind.SHIELD || !d.fighterB.equals(holder.getUUID())) return false;
        Entity by = src.getEntity();
        // Damage that has no causing entity is always absorbed while the holder is defending in a
        // SHIELD clash.
        if (by == null) return true;
        if (d.fighterA.equals(by.getUUID())) return true;
        Entity direct = src.getDirectEntity();
        // Only the duel's own hammer counts here. Damage from other sources goes through.
        return direct != null && direct == d.axe;
    }

    // ---------------------------------------------------------------- POWER

    /** Suit rank of the beam; 0 while a stone beam fires without the repulsors. */
    private static int suitPower(Player p) {
        // A stone beam fired without the repulsors always has rank 0, so its power comes from
        // worthiness.
        boolean stone = PowerBeam.firing(p) && !Repulsors.beaming(p);
        return stone ? 0 : SuitBeamClash.power(p);
    }

    private static double range(Player p) {
        return suitPower(p) > 0 ? SuitBeamClash.range(p) : 64.0;
    }

    private static GemAbility beamOf(ServerPlayer p) {
        // The unibeam is reported only when no stone beam fires; otherwise the stone beam's
        // ability wins.
        return !PowerBeam.firing(p) && SuitBeamClash.ability(p) == GemAbility.SUIT_UNIBEAM
                ? GemAbility.SUIT_UNIBEAM : PowerBeam.beamOf(p);
    }

    /** Beam type told to an NPC duelist: 1 stone, 2 rod, 3 unibeam, 4 repulsors, 5 unbound stones. */
    private static int beamKind(ServerPlayer p) {
        GemAbility ability = beamOf(p);
        return ability == GemAbility.SUIT_UNIBEAM ? 3
                : ability == GemAbility.SUIT_REPULSORS ? 4
                : ability == GemAbility.ROD_BEAM ? 2 : Stones.unbound(p) ? 5 : 1;
    }

    /** A player's clash power: suit beams by rank, otherwise 100 plus worthiness. */
    public static float clashPower(ServerPlayer p) {
        int rank = suitPower(p);
        // Example: suit rank 2 gives 2100. Without a suit, worthiness 40 gives 140, and negative
        // worthiness counts as 0.
        return rank > 0 ? 100F + 1000F * rank : 100F + Math.max(0, Worthiness.get(p));
    }

    // ---------------------------------------------------------------- LOOKUPS

    private static LivingEntity get(Duel d, UUID id) {
        // Players are looked up first. Anything else must be a living, unremoved BeamDuelist,
        // otherwise the result is null and the duel ends on the next tick.
        ServerPlayer p = d.level.getServer().getPlayerList().getPlayer(id);
        if (p != null) return p;
        Entity e = d.level.getEntity(id);   // not a player: an NPC duelist
        return e instanceof BeamDuelist && e instanceof LivingEntity l && !l.isRemoved() ? l : null;
    }

    /** The duelist side of a non-player fighter; null for players. */
    private static BeamDuelist duelist(LivingEntity e) {
        // A player that also implements BeamDuelist is still treated as a player.
        return e instanceof ServerPlayer ? null : e instanceof BeamDuelist bd ? bd : null;
    }

    private static boolean fires(LivingEntity e) {
        BeamDuelist bd = duelist(e);
        return bd != null ? bd.duelFiring() : e instanceof ServerPlayer p && firing(p);
    }

    private static int suitRank(LivingEntity e) {
        BeamDuelist bd = duelist(e);
        return bd != null ? bd.duelSuitRank() : e instanceof ServerPlayer p ? suitPower(p) : 0;
    }

    private static int worth(LivingEntity e) {
        BeamDuelist bd = duelist(e);
        return bd != null ? bd.duelWorthiness() : e instanceof ServerPlayer p ? Math.max(0, Worthiness.get(p)) : 0;
    }

    private static float power(LivingEntity e) {
        BeamDuelist bd = duelist(e);
        return bd != null ? bd.duelPower() : e instanceof ServerPlayer p ? clashPower(p) : 100F;
    }

    private static void breakBeam(Duel d, LivingEntity e) {
        if (e instanceof ServerPlayer p && firing(p)) {
            ServerAbilities.interrupt(p, beamOf(p), BROKEN);
        }
    }

    private static void tell(LivingEntity e, Component message) {
        if (e instanceof ServerPlayer p) {
            p.displayClientMessage(message, true);
        }
    }

    private static void outcome(Duel d, LivingEntity e, int out) {
        if (e == null) return;
        if (d.fighterA.equals(e.getUUID())) {
            d.outA = out;
        } else {
            d.outB = out;
        }
    }

    /** Whether the entity is in any duel. */
    public static boolean dueling(Entity e) {
        if (e == null) return false;
        return of(e.getUUID()) != null;
    }

    /** Lets an NPC duelist meet a Stormbreaker thrown at it with its beam (SLICE). */
    public static boolean answerAxe(LivingEntity npc, double sight) {
        if (!(npc instanceof BeamDuelist bd) || !(npc.level() instanceof ServerLevel level)) return false;
        if (of(npc.getUUID()) != null || !bd.duelReady()) return false;
        int now = level.getServer().getTickCount();
        Vec3 eye = npc.getEyePosition();
        for (ThrownStormbreaker axe : level.getEntitiesOfClass(ThrownStormbreaker.class,
                npc.getBoundingBox().inflate(sight),
                x -> x.isAlive() && !x.isReturning() && !x.flinging() && Weapon.of(x.getItem()) == Weapon.STORMBREAKER)) {
            ServerPlayer thrower = axe.thrower();
            if (thrower == null || !thrower.isAlive() || thrower.isSpectator() || thrower.level() != level) continue;
            if (of(thrower.getUUID()) != null) continue;
            if (RESPITE.getOrDefault(axe.getUUID(), 0) > now) continue;
            Vec3 to = eye.subtract(axe.position());
            Vec3 vel = axe.getDeltaMovement();
            double dist = to.length();
            // Axes closer than 2 blocks are skipped, as are axes moving slower than 0.5 blocks per
            // tick.
            if (dist < 2.0 || vel.lengthSqr() < 0.25) continue;          // too close or too slow
            // The axe must be heading at the NPC: within about 32 degrees of the line to its eye,
            // a cosine of 0.85.
            if (vel.normalize().dot(to.normalize()) < 0.85) continue;     // not headed at the NPC
            // Axes within 3 blocks of the thrower have only just left the hand and are ignored.
            if (axe.distanceToSqr(thrower) < 3.0 * 3.0) continue;         // still at the thrower
            int w = Math.max(0, Worthiness.get(thrower));
            // The thrower's power here is 100 + worthiness, the same value start() computes for A
            // in a SLICE duel.
            bd.duelAnswer(thrower, axe.position(), false, 1, 100F + w, 0, w);
            Duel duel = new Duel(Kind.SLICE, thrower, npc, level);
            duel.axe = axe;
            duel.reach = Math.max(1.5, dist);
            start(duel);
            return of(npc.getUUID()) != null;
        }
        return false;
    }

    /** A player ran out of power mid-duel: the duel ends as a loss for them. */
    public static boolean drained(ServerPlayer player) {
        Duel d = of(player.getUUID());
        if (d == null || !locked(player)) return false;
        LivingEntity a = get(d, d.fighterA);
        LivingEntity b = get(d, d.fighterB);
        // The duel is removed before win(), so of() no longer finds it during the outcome
        // callbacks or over().
        DUELS.remove(d);
        if (a != null && b != null) {
            // The player who ran out is the loser, so A wins exactly when that player is B.
            boolean aWon = d.fighterB.equals(player.getUUID());
            win(d, aWon ? a : b, aWon ? b : a, aWon);
            player.displayClientMessage(Component.translatable("message.melmelix.clash.drained"), true);
            over(d, a, b);
            return true;
        }
        over(d, a, b);
        return true;
    }

    /** Holds a thrown weapon in place while it is part of a duel; false if it flies freely. */
    public static boolean holdsAxe(ThrownStormbreaker axe, ServerPlayer owner) {
        for (Duel d : DUELS) {
            if (d.kind == Kind.SHIELD && d.axe == axe && d.contact != null) {
                // the hammer presses on the shield face, backing off as the blocker wins
                LivingEntity blocker = get(d, d.fighterB);
                // The hammer is pushed along the line from the shield contact to the blocker's
                // eye. If the blocker is gone it uses the hammer's own motion, and if that is too
                // short it falls back to +Z.
                Vec3 in = blocker == null ? axe.getDeltaMovement() : blocker.getEyePosition().subtract(d.contact);
                in = in.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : in.normalize();
                // The offset is 0.35 blocks at an even or attacker-leaning bar and grows to 0.6 as
                // the bar approaches -1 (blocker winning).
                Vec3 at = d.contact.subtract(in.scale(0.35 + 0.25 * Math.max(0F, -d.progress)));
                axe.holdAt(at, in);
                if (axe.tickCount % 2 == 0) {
                    d.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 4, 0.15, 0.15, 0.15, 0.3);
                }
                return true;
            }
            if (d.kind != Kind.SLICE || d.axe != axe) continue;
            // the axe sits in the beam, moving toward the beamer as the thrower wins
            LivingEntity beamer = get(d, d.fighterB);
            if (beamer == null) return false;
            Vec3 look = beamer.getLookAngle();
            // At progress 0 the axe sits at its starting reach, and at +1 it sits 0.9 blocks from
            // the beamer. When the beamer leads it moves out by 6 blocks per unit, so at -0.5 it
            // is reach + 3.
            double s = d.progress >= 0F ? Mth.lerp(d.progress, d.reach, 0.9) : d.reach + -d.progress * 6.0;
            Vec3 at = beamer.getEyePosition().add(look.scale(s));
            axe.holdAt(at, look.scale(-1.0));
            if (axe.tickCount % 2 == 0) {
                d.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 4, 0.15, 0.15, 0.15, 0.3);
                d.level.sendParticles(new DustParticleOptions(WHITE, 1F), at.x, at.y, at.z, 3, 0.2, 0.2, 0.2, 0);
            }
            return true;
        }
        return false;
    }

    /** Where the beam of this entity ends while a duel holds it, or null. */
    public static Vec3 clashPoint(Entity source) {
        if (source == null || source.level().isClientSide) return null;
        Duel d = of(source.getUUID());
        if (d != null && d.kind == Kind.SHIELD && d.axe == null && d.fighterA.equals(source.getUUID()))
            return d.contact;
        if (d != null && d.kind == Kind.CLASH) {
            LivingEntity a = get(d, d.fighterA), b = get(d, d.fighterB);
            // The point cannot be computed unless both fighters are loaded, so this returns null
            // in that case.
            return a == null || b == null ? null : point(a.getEyePosition(), b.getEyePosition(), d.progress);
        }
        return null;
    }

    /** The contest point: the middle between both beam sources, moved toward the losing side by the bar. */
    public static Vec3 point(Vec3 eyeA, Vec3 eyeB, float progress) {
        Vec3 ab = eyeB.subtract(eyeA);
        Vec3 dir = ab.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : ab.normalize();
        // Each beam source sits 0.9 blocks in front of its eye along the line between the two
        // eyes.
        Vec3 srcA = eyeA.add(dir.scale(0.9));
        Vec3 srcB = eyeB.subtract(dir.scale(0.9));
        Vec3 mid = srcA.lerp(srcB, 0.5);
        // Example: at progress 0.5 the point lies halfway between the middle and B's source. The
        // amount is capped at 1, so it never passes a source.
        return progress >= 0 ? mid.lerp(srcB, Math.min(1, progress)) : mid.lerp(srcA, Math.min(1, -progress));
    }

    // ---------------------------------------------------------------- INPUT

    /** A duel key pressed by a player (0..3). */
    public static void key(ServerPlayer player, int key) {
        Duel d = of(player.getUUID());
        if (d == null) return;
        boolean isA = d.fighterA.equals(player.getUUID());
        // Outside combo mode, keys go to the phase game (clashKey).
        if (!d.combo) {
            clashKey(d, isA, key);
            return;
        }
        keyDuel(d, isA, key);
    }

    private static void keyDuel(Duel d, boolean isA, int key) {
        if (!d.combo || key < 0 || key >= COMBO_KEYS) return;
        int[] seq = isA ? d.seqA : d.seqB;
        int idx = isA ? d.idxA : d.idxB;
        // A wrong key resets that side's progress to the first key of the sequence.
        boolean wrong = seq[idx] != key;
        idx = wrong ? 0 : idx + 1;
        if (isA) {
            d.idxA = idx;
        } else {
            d.idxB = idx;
        }
        if (idx >= COMBO_KEYS) {
            d.combo = false;
            // Finishing the combo first sets a fixed bar speed for the finisher and leaves combo
            // mode.
            d.speed = isA ? COMBO_WIN : -COMBO_WIN;
            Vec3 at = where(d);
            if (at != null) {
                d.level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 1.6F);
            }
        }
        // The wrong-key flag is sent only to the side that missed.
        sendCombo(d, wrong ? isA ? d.fighterA : d.fighterB : null);
    }

    /** Lets an NPC duelist press its keys. */
    private static void bot(Duel d, LivingEntity e, boolean isA) {
        BeamDuelist bd = duelist(e);
        if (bd == null) return;
        int age;
        int phase;
        int key;
        if (!d.combo) {
            if (d.phase == PUSH) return;
            // Age is the number of ticks into the current phase, and the NPC uses it to time its
            // presses.
            age = d.phaseLen - d.phaseLeft;
            if (d.phase == MASH) {
                phase = MASH;
                key = d.mashKey;
            } else {
                phase = COMBO;
                int idx = isA ? d.cidxA : d.cidxB;
                // A finished combo sends -1, meaning there is nothing left to press.
                key = idx < d.comboLen ? (isA ? d.cseqA : d.cseqB)[idx] : -1;
            }
        } else {
            if (!d.combo) return;
            // Phase 3 tells the NPC that the four-key combo mode is running rather than a clash
            // phase.
            phase = 3;
            age = d.ticks;
            int idx = isA ? d.idxA : d.idxB;
            key = idx < COMBO_KEYS ? (isA ? d.seqA : d.seqB)[idx] : -1;
        }
        int k = bd.duelPress(phase, key, age, d.level.random);
        // Out-of-range answers from the NPC are dropped, and -1 means it does not press this tick.
        if (k >= 0 && k < COMBO_KEYS) {
            if (!d.combo) {
                clashKey(d, isA, k);
            } else {
                keyDuel(d, isA, k);
            }
        }
    }

    // ---------------------------------------------------------------- START

    private static void start(Duel d) {
        LivingEntity a = get(d, d.fighterA);
        LivingEntity b = get(d, d.fighterB);
        // If either fighter cannot be resolved, the duel is never added. The callers check for
        // this with of().
        if (a == null || b == null) return;
        // Both fighters are pinned to where they stood at the start, and root() pulls them back to
        // these positions every tick.
        d.anchorA = a.position();
        d.anchorB = b.position();
        // Beams use full clash power. A SLICE thrower, or a SHIELD attacker whose blow was
        // blocked, uses 100 + worthiness instead.
        float pa = d.kind != Kind.SLICE && (d.kind != Kind.SHIELD || d.blowSource == null) ? power(a)
                : 100F + worth(a);
        // In a SHIELD duel, B's side is always the shield's power, not the blocker's own beam
        // power.
        float pb = d.kind == Kind.SHIELD ? shieldPower(b) : power(b);
        clashSetup(d, pa, pb);
        if (d.combo) {
            for (int i = 0; i < COMBO_KEYS; i++) {
                d.seqA[i] = d.level.random.nextInt(COMBO_KEYS);
                d.seqB[i] = d.seqA[i];
            }
        }
        // The duel is added before the effects and packets, because sendGame and sync read it
        // through get() and where().
        DUELS.add(d);
        Vec3 at = where(d);
        if (at != null) {
            d.level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_THUNDER.value(),
                    SoundSource.PLAYERS, 1.2F, 1.6F);
            d.level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.5F,
                    1.4F);
            d.level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
        if (d.combo) {
            sendCombo(d, null);
        }
        sendGame(d, 0, 0);
        sync(d, false);
    }

    /** Bar speed between two fighters by suit rank or worthiness. */
    private static float speed(LivingEntity a, LivingEntity b) {
        int pa = suitRank(a);
        int pb = suitRank(b);
        if (pa > 0 && pb > 0) {
            // When both fighters wear suits, equal ranks are a standstill and any rank difference
            // moves at the full AT_ONCE step.
            return pa == pb ? 0F : pa > pb ? AT_ONCE : -AT_ONCE;
        }
        float wa = worth(a) + 100F;
        float wb = worth(b) + 100F;
        float hi = Math.max(wa, wb);
        float lo = Math.min(wa, wb);
        float d = 1F - lo / hi;
        if (d <= CLOSE) return 0F;
        // Example: worthiness 0 against 100 gives 100 against 200, a gap of 0.5. The speed is
        // 0.0045 + 0.0455 × 0.4 / 0.567, about 0.0366 per tick toward the stronger side.
        float s = d >= CRUSHING ? AT_ONCE : SLOWEST + (FASTEST - SLOWEST) * (d - CLOSE) / (CRUSHING - CLOSE);
        return wa > wb ? s : -s;
    }

    /**
     * Sets up the clash from both powers: a gap of at least {@link #CRUSHING} is a one-sided PUSH,
     * otherwise the clash alternates mash and combo phases, with presses weighted by the power ratio
     * once the gap exceeds {@link #CLOSE}.
     */
    private static void clashSetup(Duel d, float pa, float pb) {
        float hi = Math.max(pa, pb), lo = Math.min(pa, pb);
        // Example: 1100 against 1500 gives a gap of about 0.27, which is above CLOSE, so edgeA is
        // sqrt(1100/1500), about 0.86, and edgeB is about 1.17. 100 against 1100 gives a gap of
        // about 0.91, which is a PUSH.
        float gap = 1F - lo / hi;
        d.combo = false;
        if (gap >= CRUSHING) {
            d.phase = PUSH;
            // At 0.035 per tick, a PUSH carries the bar from 0 to ±1 in about 29 ticks.
            d.speed = pa > pb ? CRUSH_PUSH : -CRUSH_PUSH;
            // In a PUSH the edges are set to 3 or 1/3 for the client display. Presses are ignored
            // in this phase.
            d.edgeA = pa > pb ? BUCKET : 1F / BUCKET;
            d.edgeB = 1F / d.edgeA;
            return;
        }
        if (gap > CLOSE) {
            d.edgeA = (float) Math.sqrt(pa / pb);
            d.edgeB = 1F / d.edgeA;
        }
        nextPhase(d, MASH);
    }

    private static void nextPhase(Duel d, int phase) {
        d.phase = phase;
        if (phase == MASH) {
            int k;
            // This loop would never end if COMBO_KEYS were 1. With the initial -1, the first draw
            // always succeeds.
            do {
                k = d.level.random.nextInt(COMBO_KEYS);
            } while (k == d.mashKey);   // never the same mash key twice in a row
            d.mashKey = k;
            d.phaseLen = MASH_MIN + d.level.random.nextInt(MASH_MAX - MASH_MIN + 1);
        } else {
            d.comboLen = COMBO_MIN + d.level.random.nextInt(COMBO_MAX - COMBO_MIN + 1);
            for (int i = 0; i < d.comboLen; i++) {
                d.cseqA[i] = d.level.random.nextInt(COMBO_KEYS);
                d.cseqB[i] = d.cseqA[i];
            }
            d.cidxA = 0;
            d.cidxB = 0;
            // Example: a 4-key combo phase lasts 20 + 25 × 4 = 120 ticks, not counting the
            // GAP_TICKS pause before it.
            d.phaseLen = COMBO_BASE + COMBO_PER * d.comboLen;
        }
        d.phaseLeft = d.phaseLen;
        // Every phase opens with an 18-tick pause in which keys are ignored. The grace window
        // starts only after this pause.
        d.gap = GAP_TICKS;
        d.grace = 0;
    }

    // ---------------------------------------------------------------- TICK

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Respite entries are pruned only on ticks with no running duel. Other lookups compare
        // against the current tick, so stale entries are harmless.
        if (DUELS.isEmpty()) {
            if (!RESPITE.isEmpty()) RESPITE.values().removeIf(t -> t <= event.getServer().getTickCount());
            return;
        }
        // Duels are removed through the iterator before win(), draw() or over() runs, so the
        // callbacks no longer see the fighter as dueling.
        for (Iterator<Duel> it = DUELS.iterator(); it.hasNext(); ) {
            Duel d = it.next();
            LivingEntity a = get(d, d.fighterA);
            LivingEntity b = get(d, d.fighterB);
            // A fighter who dies, leaves, changes dimension or becomes a spectator ends the duel
            // with no winner.
            if (a == null || b == null || !a.isAlive() || !b.isAlive() || a.level() != d.level
                    || b.level() != d.level || a.isSpectator() || b.isSpectator()) {
                it.remove();
                over(d, a, b);
                continue;
            }

            // a side that stopped firing loses
            LivingEntity gaveOut = null;
            if (d.kind == Kind.CLASH) {
                // If both sides stopped firing in the same tick, A is checked first and loses.
                gaveOut = !BeamDuels.fires(a) ? a : (!BeamDuels.fires(b) ? b : null);
            } else if (d.kind == Kind.SLICE) {
                ThrownStormbreaker axe = d.axe;
                if (axe == null || axe.isRemoved() || axe.isReturning()) {
                    it.remove();
                    over(d, a, b);
                    continue;
                }
                // Only the beamer has to keep firing in a SLICE duel. The axe's state ends the
                // duel on its own.
                gaveOut = !BeamDuels.fires(b) ? b : null;
            } else if (d.axe != null) {
                // a thrown hammer that is gone or called back ends the duel
                if (d.axe.isRemoved() || d.axe.isReturning()) {
                    it.remove();
                    over(d, a, b);
                    continue;
                }
            } else if (d.blowSource == null && !BeamDuels.fires(a)) {
                gaveOut = a;
            }
            if (gaveOut != null) {
                it.remove();
                boolean aWon = gaveOut == b;
                win(d, aWon ? a : b, aWon ? b : a, aWon);
                over(d, a, b);
                continue;
            }

            if (d.kind == Kind.SHIELD) creep(d, a, b);

            root(a, d.anchorA);
            root(b, d.anchorB);

            d.ticks++;
            clashTick(d);

            // NPCs stop pressing once the bar reaches an end or a draw is set. Those cases are
            // resolved just below in the same tick.
            if (!d.draw && Math.abs(d.progress) < 1F) {
                bot(d, a, true);
                bot(d, b, false);
            }

            fx(d);
            if (d.draw) {
                it.remove();
                draw(d, a, b);
                over(d, a, b);
                continue;
            }
            if (d.progress >= 1F || d.progress <= -1F) {
                it.remove();
                boolean aWon = d.progress > 0F;
                win(d, aWon ? a : b, aWon ? b : a, aWon);
                over(d, a, b);
                continue;
            }
            sync(d, false);
        }
    }

    /** How far per tick the blocker moves for a given lead: nothing in the dead zone, then 0.03 to 0.06. */
    public static double creepRate(float lead) {
        float a = Math.abs(lead);
        // Example: a lead of 0.29 gives 0.03 + 0.03 × 0.5 = 0.045 blocks per tick. From a lead of
        // 0.54 on, the rate stays at 0.06.
        if (a < 0.04F) return 0.0;   // dead zone
        return Math.signum(lead) * (0.03 + 0.03 * Math.min(1.0, (a - 0.04) / 0.5));
    }

    /** Moves the shield holder toward or away from the attacker as the bar leans, on solid ground only. */
    private static void creep(Duel d, LivingEntity a, LivingEntity b) {
        // The sign is flipped because a negative bar means the blocker is winning, and a positive
        // step moves the blocker toward the attacker.
        double step = creepRate(-d.progress);
        if (step == 0) return;
        Vec3 axis = new Vec3(a.getX() - d.anchorB.x, 0, a.getZ() - d.anchorB.z);
        double dist = axis.length();
        if (dist < 0.001) return;
        axis = axis.scale(1.0 / dist);
        // don't walk into the attacker
        if (step > 0 && dist - step < CREEP_GAP + (a.getBbWidth() + b.getBbWidth()) * 0.5) return;
        Vec3 delta = axis.scale(step);
        // The test box starts at the anchor, not the current position, because the anchor is what
        // actually moves.
        AABB box = b.getBoundingBox().move(d.anchorB.subtract(b.position())).move(delta);
        if (!d.level.noCollision(b, box)) return;
        // The ground test checks a slab 1.1 blocks tall under the moved box, and the step is
        // allowed only if that slab hits something.
        AABB under = new AABB(box.minX, box.minY - 1.1, box.minZ, box.maxX, box.minY, box.maxZ);
        if (d.level.noCollision(b, under)) return;   // no ground below: don't step off a ledge
        d.anchorB = d.anchorB.add(delta);
        // The contact point moves with the blocker, so the beam end and the hammer follow the
        // shield.
        if (d.contact != null) d.contact = d.contact.add(delta);
    }

    private static void root(LivingEntity p, Vec3 anchor) {
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
        // Drift under 0.35 blocks is allowed, which avoids teleporting on every tick.
        if (p.position().distanceToSqr(anchor) > 0.35 * 0.35) p.teleportTo(anchor.x, anchor.y, anchor.z);
    }

    /** Particles and sounds at the contest point. */
    private static void fx(Duel d) {
        Vec3 at = where(d);
        if (at == null) return;
        if (d.kind == Kind.CLASH) {
            d.level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 3, 0.25, 0.25, 0.25, 0.12);
            d.level.sendParticles(new DustParticleOptions(WHITE, 2.0f), at.x, at.y, at.z, 4, 0.35, 0.35, 0.35, 0);
            if (d.ticks % 3 == 0)
                d.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 6, 0.4, 0.4, 0.4, 0.4);
        }
        if (d.ticks % 6 == 0) {
            d.level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 1.6F, 2F);
            d.level.playSound(null, at.x, at.y, at.z,
                    d.kind == Kind.CLASH ? SoundEvents.FIRECHARGE_USE : SoundEvents.GRINDSTONE_USE, SoundSource.PLAYERS,
                    0.7F, 1.5F + d.level.random.nextFloat() * 0.3F);
        }
    }

    private static void clashTick(Duel d) {
        // The press budget refills at 0.75 per tick, so a side sustains at most 15 counted presses
        // per second after the first 3 saved up.
        d.bucketA = Math.min(BUCKET, d.bucketA + REFILL);
        d.bucketB = Math.min(BUCKET, d.bucketB + REFILL);
        if (d.phase == PUSH) {
            d.progress = Mth.clamp(d.progress + d.speed, -1F, 1F);
            if (d.ticks % 10 == 0) sendGame(d, 0, 0);
            return;
        }
        // pending pressure flows into the bar a share at a time
        if (d.pressure != 0F) {
            // Once under 0.001, the remainder is applied in one step so the pressure reaches zero
            // instead of shrinking forever. Example: 0.11 pending adds about 0.050, then 0.027,
            // then 0.015.
            float step = Math.abs(d.pressure) < 0.001F ? d.pressure : d.pressure * FLOW;
            d.progress = Mth.clamp(d.progress + step, -1F, 1F);
            d.pressure -= step;
        }
        // time is up: the side ahead wins, a near-even bar is a draw
        if (d.ticks >= CLASH_LIMIT) {
            // At the limit, any pending pressure is applied at once before the result is decided.
            d.progress = Mth.clamp(d.progress + d.pressure, -1F, 1F);
            d.pressure = 0F;
            if (Math.abs(d.progress) < 0.02F) {
                d.draw = true;
            } else {
                // The side ahead wins outright, however small its lead.
                d.progress = d.progress > 0F ? 1F : -1F;
            }
            return;
        }
        if (d.gap > 0) {
            d.gap--;
            d.gapTotal++;
            if (d.gap == 0) {
                // The grace window opens only for combo phases, when the pause ends.
                d.grace = d.phase == COMBO ? GRACE_TICKS : 0;
                sendGame(d, 0, 0);
            } else if (d.gap % 6 == 0) {
                sendGame(d, 0, 0);
            }
            return;
        }
        if (d.grace > 0) d.grace--;
        // Mash and combo phases alternate until the bar reaches an end or the clash limit is hit.
        if (--d.phaseLeft <= 0) {
            nextPhase(d, d.phase == MASH ? COMBO : MASH);
            sendGame(d, 0, 0);
        } else if (d.ticks % 10 == 0) {
            sendGame(d, 0, 0);
        }
    }

    private static void clashKey(Duel d, boolean isA, int key) {
        // Keys are ignored during a PUSH and during the pause between phases.
        if (key < 0 || key >= COMBO_KEYS || d.phase == PUSH || d.gap > 0) return;
        // wrong keys right after the pause don't count
        if (d.phase == COMBO && d.grace > 0 && (isA ? d.cseqA : d.cseqB)[isA ? d.cidxA : d.cidxB] != key) return;
        // With less than one press in the budget, the key is ignored entirely and costs nothing.
        if ((isA ? d.bucketA : d.bucketB) < 1F) return;
        if (isA) {
            d.bucketA -= 1F;
        } else {
            d.bucketB -= 1F;
        }
        float sign = isA ? 1F : -1F;
        float edge = isA ? d.edgeA : d.edgeB;
        if (d.phase == MASH) {
            // In a mash phase only the shown key adds pressure. Wrong keys still use up the
            // budget.
            if (key == d.mashKey) d.pressure += sign * PRESS * edge;
            return;
        }
        int[] seq = isA ? d.cseqA : d.cseqB;
        int idx = isA ? d.cidxA : d.cidxB;
        // After a side finishes its combo, further keys do nothing until the next phase.
        if (idx >= d.comboLen) return;
        boolean wrong = seq[idx] != key;
        // A miss costs a flat 0.02 that is not scaled by the edge, and it restarts that side's
        // sequence.
        if (wrong) d.pressure -= sign * COMBO_MISS;
        idx = wrong ? 0 : idx + 1;
        if (isA) {
            d.cidxA = idx;
        } else {
            d.cidxB = idx;
        }
        if (idx >= d.comboLen) {
            d.pressure += sign * COMBO_SWING * edge;
            Vec3 at = where(d);
            if (at != null) {
                d.level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 1.6F);
                d.level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.PLAYERS, 0.6F, 1.8F);
                d.level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            }
            // The first side to finish ends the combo phase for both sides and starts a new mash
            // phase.
            nextPhase(d, MASH);
            // Event codes sent to clients: 1 is this side won the combo, 2 is the opponent did,
            // and 3 is a wrong key.
            sendGame(d, isA ? 1 : 2, isA ? 2 : 1);
            return;
        }
        sendGame(d, wrong && isA ? 3 : 0, wrong && !isA ? 3 : 0);
    }

    // ---------------------------------------------------------------- RESOLVE

    private static void win(Duel d, LivingEntity winner, LivingEntity loser, boolean aWon) {
        outcome(d, winner, 1);
        outcome(d, loser, 2);
        if (d.kind == Kind.CLASH) {
            if (winner instanceof ServerPlayer w && loser instanceof ServerPlayer l) {
                SuitBeamClash.strike(w, l);
            }
            breakBeam(d, loser);
            // The burst appears 0.3 blocks below the loser's eye.
            burst(d.level, loser.getEyePosition().subtract(0, 0.3, 0));
            if (loser instanceof ServerPlayer) {
                Vec3 push = loser.position().subtract(winner.position()).multiply(1, 0, 1);
                push = push.lengthSqr() < 1e-4 ? Vec3.ZERO : push.normalize();
                // Only player losers are knocked back, 1.4 horizontally plus 0.45 upward, away
                // from the winner.
                loser.setDeltaMovement(push.scale(1.4).add(0, 0.45, 0));
                loser.hurtMarked = true;
            }
            postLatch(winner);
            tell(winner, Component.translatable("message.melmelix.clash.won", loser.getDisplayName()));
            tell(loser, Component.translatable("message.melmelix.clash.lost", winner.getDisplayName()));
            return;
        }
        if (d.kind == Kind.SHIELD) {
            // The arguments are re-sorted so shieldWin always receives the attacker (A) and the
            // blocker (B), whoever won.
            shieldWin(d, aWon ? winner : loser, aWon ? loser : winner, aWon);
            return;
        }
        LivingEntity thrower = aWon ? winner : loser;
        LivingEntity beamer = aWon ? loser : winner;
        ThrownStormbreaker axe = d.axe;
        if (aWon) {
            // the axe cuts through the beam
            breakBeam(d, beamer);
            burst(d.level, axe.position());
            if (thrower instanceof ServerPlayer tp) {
                axe.cleave(tp, beamer);
            }
            tell(thrower, Component.translatable("message.melmelix.slice.won", beamer.getDisplayName()));
            tell(beamer, Component.translatable("message.melmelix.slice.cut", thrower.getDisplayName()));
        } else {
            // the beam throws the axe back
            postLatch(beamer);
            // The flung axe cannot start a new duel for 60 ticks.
            RESPITE.put(axe.getUUID(), d.level.getServer().getTickCount() + 60);
            axe.fling(beamer.getLookAngle().scale(2.2).add(0, 0.25, 0));
            d.level.playSound(null, axe.getX(), axe.getY(), axe.getZ(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS,
                    0.8F, 1.4F);
            d.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, axe.getX(), axe.getY(), axe.getZ(), 20, 0.3, 0.3, 0.3,
                    0.5);
            tell(thrower, Component.translatable("message.melmelix.slice.lost", beamer.getDisplayName()));
            tell(beamer, Component.translatable("message.melmelix.slice.held", thrower.getDisplayName()));
        }
    }

    private static void shieldWin(Duel d, LivingEntity attacker, LivingEntity blocker, boolean attackerWon) {
        Vec3 at = d.contact != null ? d.contact : blocker.getEyePosition();
        ThrownStormbreaker hammer = d.axe;
        if (attackerWon) {
            // the shield is knocked away; a blocked blow lands after all
            knockShield(d.level, blocker, attacker);
            burst(d.level, at);
            // A blocked beam that wins only latches the attacker's beam. A blocked blow deals its
            // stored damage again.
            if (hammer == null && d.blowSource == null) {
                postLatch(attacker);
            } else if (d.blowSource != null) {
                // The hurt cooldown is reset so the re-dealt blow is not swallowed by
                // recent-damage immunity.
                blocker.invulnerableTime = 0;
                blocker.hurt(d.blowSource, d.blow);
                Vec3 push = blocker.position().subtract(attacker.position()).multiply(1, 0, 1);
                push = push.lengthSqr() < 1e-4 ? Vec3.ZERO : push.normalize();
                blocker.setDeltaMovement(push.scale(1.1).add(0, 0.4, 0));
                blocker.hurtMarked = true;
                if (hammer != null && !hammer.isRemoved()) {
                    hammer.recall();
                }
            }
            tell(attacker, Component.translatable("message.melmelix.shield_clash.broke"));
            tell(blocker, Component.translatable("message.melmelix.shield_clash.lost"));
            return;
        }
        // Only a player blocker who wears the serum takes this branch. For it, the shield gains a
        // charge instead of deflecting the beam or sending a shockwave.
        if (blocker instanceof ServerPlayer sp && CoreSlot.serumWorn(sp)) {
            // with the serum worn the shield takes a charge from the clash
            if (hammer == null && d.blowSource == null) {
                breakBeam(d, attacker);
            } else if (hammer != null && !hammer.isRemoved()) {
                // The thrown-back hammer cannot start another duel for 40 ticks.
                RESPITE.put(hammer.getUUID(), d.level.getServer().getTickCount() + 40);
                Vec3 back = attacker.getEyePosition().subtract(at);
                back = back.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : back.normalize();
                hammer.fling(back.scale(1.6).add(0, 0.2, 0));
            }
            d.level.playSound(null, at.x, at.y, at.z, VibraniumShields.CLANG.get(), SoundSource.PLAYERS, 1.4F, 0.8F);
            burst(d.level, at);
            ShieldCharge.clashCharge(sp, attacker);
            tell(blocker, Component.translatable("message.melmelix.shield_clash.won"));
            tell(attacker, Component.translatable("message.melmelix.shield_clash.held"));
            return;
        }
        if (hammer == null && d.blowSource == null) {
            // a beam is deflected back at the attacker
            Vec3 aim = attacker.getBoundingBox().getCenter();
            ShieldDefence.deflect(d.level, blocker, at, at.subtract(attacker.getEyePosition()), 20F, true, aim);
            breakBeam(d, attacker);
        } else {
            // The shockwave hits with at least 12 damage, or with the blocked blow if that was
            // larger.
            ShieldDefence.shockwave(d.level, blocker, Math.max(12F, d.blow),
                    d.blowSource != null ? d.blowSource : d.level.damageSources().generic());
            if (hammer != null && !hammer.isRemoved()) {
                RESPITE.put(hammer.getUUID(), d.level.getServer().getTickCount() + 40);
                Vec3 back = attacker.getEyePosition().subtract(at);
                back = back.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : back.normalize();
                hammer.fling(back.scale(1.6).add(0, 0.2, 0));
            }
        }
        d.level.playSound(null, at.x, at.y, at.z, VibraniumShields.CLANG.get(), SoundSource.PLAYERS, 1.4F, 0.8F);
        burst(d.level, at);
        tell(blocker, Component.translatable("message.melmelix.shield_clash.won"));
        tell(attacker, Component.translatable("message.melmelix.shield_clash.held"));
    }

    /** Knocks the held vibranium shield out of the holder's hand, away from the attacker. */
    private static void knockShield(ServerLevel level, LivingEntity holder, LivingEntity by) {
        InteractionHand hand = null;
        for (InteractionHand h : InteractionHand.values()) {
            if (VibraniumShieldItem.is(holder.getItemInHand(h))) {
                hand = h;
                break;
            }
        }
        // A holder without a vibranium shield in either hand loses nothing.
        if (hand == null) return;
        ItemStack stack = holder.getItemInHand(hand);
        // The holder stops blocking before the hand is emptied.
        holder.stopUsingItem();
        holder.setItemInHand(hand, ItemStack.EMPTY);
        Vec3 face = ShieldDefence.face(holder);
        HeavyItemEntity drop = HeavyItemEntity.dropNear(level, face, stack);
        Vec3 away = holder.position().subtract(by.position()).multiply(1, 0, 1);
        // If the holder and attacker stand on the same spot, the shield flies backward from where
        // the holder is looking.
        away = away.lengthSqr() < 1e-4 ? holder.getViewVector(1F).reverse() : away.normalize();
        drop.setDeltaMovement(away.scale(0.55).add(0, 0.3, 0));
        // The dropped shield stays linked to its owner and remembers whether it came from the off
        // hand.
        ShieldHolster.markOwner(drop, holder.getUUID(), hand == InteractionHand.OFF_HAND);
        level.playSound(null, face.x, face.y, face.z, VibraniumShields.CLANG.get(), SoundSource.PLAYERS, 1.5F, 0.6F);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, face.x, face.y, face.z, 16, 0.3, 0.3, 0.3, 0.4);
    }

    private static void burst(ServerLevel level, Vec3 at) {
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 3, 0.4, 0.4, 0.4, 0);
        level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 30, 0.3, 0.3, 0.3, 0.35);
        level.sendParticles(new DustParticleOptions(WHITE, 2.5F), at.x, at.y, at.z, 20, 0.6, 0.6, 0.6, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.2F, 1.4F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS, 1.5F, 0.8F);
    }

    private static void draw(Duel d, LivingEntity a, LivingEntity b) {
        if (a == null || b == null) return;
        d.outA = 3;
        d.outB = 3;
        breakBeam(d, a);
        breakBeam(d, b);
        // In a draw, a thrown axe or hammer is recalled and cannot start a new duel for 40 ticks.
        if (d.axe != null && !d.axe.isRemoved()) {
            RESPITE.put(d.axe.getUUID(), d.level.getServer().getTickCount() + 40);
            d.axe.recall();
        }
        Vec3 at = where(d);
        if (at != null) burst(d.level, at);
        // both players are pushed apart
        for (LivingEntity e : new LivingEntity[]{a, b}) {
            if (e instanceof ServerPlayer p) {
                LivingEntity o = e == a ? b : a;
                Vec3 push = p.position().subtract(o.position()).multiply(1, 0, 1);
                push = push.lengthSqr() < 1e-4 ? Vec3.ZERO : push.normalize();
                p.setDeltaMovement(push.scale(0.9).add(0, 0.35, 0));
                p.hurtMarked = true;
                p.displayClientMessage(Component.translatable("message.melmelix.clash.draw"), true);
            }
        }
    }

    /** Ends the duel for both sides: final state, closed screens for players, outcome for NPCs. */
    private static void over(Duel d, LivingEntity a, LivingEntity b) {
        // The final state is sent with ended set, so nearby clients drop the bar and the contest
        // point.
        sync(d, true);
        ComboPayload off = new ComboPayload(0, 0, 0, false, false);
        if (a instanceof ServerPlayer pa) {
            PacketDistributor.sendToPlayer(pa, off);
            PacketDistributor.sendToPlayer(pa, ClashGamePayload.OFF);
        }
        if (b instanceof ServerPlayer pb) {
            PacketDistributor.sendToPlayer(pb, off);
            PacketDistributor.sendToPlayer(pb, ClashGamePayload.OFF);
        }
        BeamDuelist da = a == null ? null : duelist(a);
        BeamDuelist db = b == null ? null : duelist(b);
        // NPC duelists get their outcome code (0 means undecided, for example when the duel was
        // abandoned) and the value 100.
        if (da != null) da.duelOver(d.outA, 100);
        if (db != null) db.duelOver(d.outB, 100);
    }

    // ---------------------------------------------------------------- NETWORK

    private static void sendGame(Duel d, int eventA, int eventB) {
        MinecraftServer server = d.level.getServer();
        ServerPlayer a = server.getPlayerList().getPlayer(d.fighterA);
        ServerPlayer b = server.getPlayerList().getPlayer(d.fighterB);
        // The clash time left never goes below 0, and phaseLen is sent as at least 1.
        int timeLeft = Math.max(0, CLASH_LIMIT - d.ticks);
        if (a != null) {
            PacketDistributor.sendToPlayer(a,
                    new ClashGamePayload(true, d.phase, Math.max(0, d.mashKey), pack(d.cseqA, d.comboLen), d.comboLen,
                            d.cidxA, d.cidxB, d.phaseLeft, Math.max(1, d.phaseLen), d.edgeA, eventA, timeLeft, d.gap));
        }
        if (b != null) {
            PacketDistributor.sendToPlayer(b,
                    new ClashGamePayload(true, d.phase, Math.max(0, d.mashKey), pack(d.cseqB, d.comboLen), d.comboLen,
                            d.cidxB, d.cidxA, d.phaseLeft, Math.max(1, d.phaseLen), d.edgeB, eventB, timeLeft, d.gap));
        }
    }

    /** Packs the first {@code len} keys, two bits each. */
    private static int pack(int[] seq, int len) {
        int v = 0;
        for (int i = 0; i < len; i++) {
            // Key i fills bits 2i and 2i+1. Example: [1, 2, 0, 3] packs to 1 + 8 + 0 + 192 = 201.
            v |= (seq[i] & 3) << i * 2;
        }
        return v;
    }

    /** Sends the bar and contest point to everyone nearby. */
    private static void sync(Duel d, boolean ended) {
        LivingEntity a = get(d, d.fighterA);
        LivingEntity b = get(d, d.fighterB);
        Entity anchor = a != null ? a : b;
        if (anchor == null) return;
        // In combo mode the shown bar only wobbles by ±0.05 around centre instead of showing the
        // real value.
        float shown = d.combo ? 0.05F * Mth.sin(d.ticks * 0.9F) : d.progress;
        Vec3 at = where(d);
        if (at == null) at = anchor.getEyePosition();
        // The state is sent to every player within 160 blocks of A, or of B if A cannot be
        // resolved.
        PacketDistributor.sendToPlayersNear(d.level, null, anchor.getX(), anchor.getY(), anchor.getZ(), 160.0,
                new DuelStatePayload(a == null ? -1 : a.getId(), b == null ? -1 : b.getId(), d.kind.ordinal(), shown,
                        d.combo, ended, (float) at.x, (float) at.y, (float) at.z));
    }

    private static void sendCombo(Duel d, UUID wrongBy) {
        MinecraftServer server = d.level.getServer();
        ServerPlayer a = server.getPlayerList().getPlayer(d.fighterA);
        ServerPlayer b = server.getPlayerList().getPlayer(d.fighterB);
        boolean active = d.combo;
        if (a != null) {
            PacketDistributor.sendToPlayer(a,
                    new ComboPayload(pack(d.seqA), d.idxA, d.idxB, d.fighterA.equals(wrongBy),
                            active || d.idxA >= COMBO_KEYS));
        }
        if (b != null) {
            PacketDistributor.sendToPlayer(b,
                    new ComboPayload(pack(d.seqB), d.idxB, d.idxA, d.fighterB.equals(wrongBy),
                            active || d.idxB >= COMBO_KEYS));
        }
    }

    private static int pack(int[] seq) {
        int v = 0;
        for (int i = 0; i < seq.length; i++) {
            v |= (seq[i] & 3) << i * 2;
        }
        return v;
    }

    /** Where the duel takes place: the axe, the shield contact or the contest point. */
    private static Vec3 where(Duel d) {
        // The location is null when a SLICE duel has no axe or when a CLASH fighter cannot be
        // resolved, and effects are skipped in that case.
        if (d.kind == Kind.SLICE) return d.axe == null ? null : d.axe.position();
        if (d.kind == Kind.SHIELD) return d.contact;
        LivingEntity a = get(d, d.fighterA);
        LivingEntity b = get(d, d.fighterB);
        return a != null && b != null ? point(a.getEyePosition(), b.getEyePosition(), d.progress) : null;
    }

    /**
     * This is a linear scan of the running duels.
     */
    private static Duel of(UUID id) {
        for (Duel d : DUELS) {
            if (d.has(id)) return d;
        }
        return null;
    }

    // ---------------------------------------------------------------- GEOMETRY

    /** The shortest distance between the segments p1-q1 and p2-q2. */
    static double segments(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2) {
        Vec3 d1 = q1.subtract(p1), d2 = q2.subtract(p2), r = p1.subtract(p2);
        double a = d1.dot(d1), e = d2.dot(d2), f = d2.dot(r), s, t;
        // If both segments are single points, the result is the plain distance between them.
        if (a < 1e-8 && e < 1e-8) return p1.distanceTo(p2);
        if (a < 1e-8) {
            s = 0;
            t = Mth.clamp(f / e, 0, 1);
        } else {
            double c = d1.dot(r);
            if (e < 1e-8) {
                t = 0;
                s = Mth.clamp(-c / a, 0, 1);
            } else {
                double b = d1.dot(d2), denom = a * e - b * b;
                // For parallel segments (denominator near 0), the search starts from s = 0 and
                // then clamps t, which still gives a closest pair.
                s = denom > 1e-8 ? Mth.clamp((b * f - c * e) / denom, 0, 1) : 0;
                t = (b * s + f) / e;
                // When t leaves 0..1 it is clamped to that range, and s is solved again for the
                // clamped end.
                if (t < 0) {
                    t = 0;
                    s = Mth.clamp(-c / a, 0, 1);
                } else if (t > 1) {
                    t = 1;
                    s = Mth.clamp((b - c) / a, 0, 1);
                }
            }
        }
        return p1.add(d1.scale(s)).distanceTo(p2.add(d2.scale(t)));
    }

    // ---------------------------------------------------------------- LOCKOUT

    /** Players in a duel can't use items, blocks or entities, or attack. */
    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        // The check is server-side only, so the event is cancelled only on the server.
        if (lockedOut(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (lockedOut(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onHitBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (lockedOut(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onUseEntity(PlayerInteractEvent.EntityInteract event) {
        if (lockedOut(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (lockedOut(event.getEntity())) event.setCanceled(true);
    }

    /** Drop all duel state when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        DUELS.clear();
        RESPITE.clear();
        POST.clear();
    }
}
