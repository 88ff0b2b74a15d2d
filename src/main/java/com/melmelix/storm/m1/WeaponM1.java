/*
 * Runs the server side of a four-step melee combo for Mjolnir and Stormbreaker, with per-player
 * State holding at most one running Move. press() decides whether an input starts a step, buffers
 * it for chaining, or cancels. onPlayerTick advances the Move each tick through stepTick or
 * leapTick, which fire sounds, hits, tosses and finishers at tick marks read from the WeaponM1Anim
 * step. Landed blows put targets in the Move's frozen list and queue their knockback, which runs
 * when the hitstop counter reaches zero or the move ends. Mjolnir's leap finisher creates Current
 * objects that onServerTick moves along arc paths, and M1Net tells nearby clients of each phase.
 */
package com.melmelix.storm.m1;

import com.melmelix.MelmeLixMod;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.combat.m1.M1Tools;
import com.melmelix.flight.Flight;
import com.melmelix.registry.ModSounds;
import com.melmelix.storm.Electric;
import com.melmelix.storm.LightningFist;
import com.melmelix.storm.LightningMode;
import com.melmelix.storm.MjolnirItem;
import com.melmelix.storm.StormArts;
import com.melmelix.storm.StormFxPayload;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.Weapon;
import com.melmelix.storm.charge.BreakerMoves;
import com.melmelix.storm.charge.ChargeFxPayload;
import com.melmelix.storm.charge.HammerSlam;
import com.melmelix.storm.charge.LightningStrike;
import com.melmelix.storm.charge.MjolnirBusy;
import com.melmelix.storm.charge.SlamArcs;
import com.melmelix.storm.charge.StormCharge;
import com.melmelix.worthy.WeaponLock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of the four-step M1 combo with Mjolnir or Stormbreaker:
 * swings, a thrown-and-returning step, and a finisher, with a hitstop
 * after each landed blow and the knockback applied once it ends.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WeaponM1 {
    public static final int WINDOW = 10;

    /** Ticks of rest after the finisher. */
    public static final int REST = 8;

    /** A press this many ticks before the rest ends is still accepted. */
    private static final int SLACK = 3;

    /**
     * Id of the movement-speed modifier that root() adds, updates and removes. Using one fixed id
     * means re-rooting replaces the earlier modifier instead of stacking a second one.
     */
    private static final ResourceLocation ROOT_ID = MelmeLixMod.id("storm_m1_root");

    // ---- Mjolnir ----

    public static final float MJ_FALL = 1.0f;
    public static final float MJ_TOSS = 0.6f;
    public static final float MJ_RISE = 1.1f;
    public static final float MJ_SLAM = 1.4f;
    public static final float MJ_CURRENT = 0.5f;

    // ---- Stormbreaker ----

    public static final float SB_CHOP = 1.0f;
    public static final float SB_TOSS = 0.55f;
    public static final float SB_RISE = 1.1f;
    public static final float SB_SLAM = 1.0f;
    public static final float SB_BOLT = 1.25f;

    /**
     * Per-player combo memory that outlives single moves. lastStep and lastEnd decide whether the
     * next press continues the combo, restUntil blocks presses after a finisher, and move is
     * non-null only while a step is running.
     */
    private static final class State {
        /** Game time the last step ended. */
        long lastEnd = -1000L;
        /**
         * -1 means no combo is in progress, so the next press starts at step 0.
         */
        int lastStep = -1;
        /**
         * Starts at 0, so the rest check in press() never blocks a player's first press.
         */
        long restUntil;
        Move move;
    }

    /**
     * One running combo step. For ordinary steps and for a leap still in the air, t counts ticks.
     * After a leap lands, landT counts instead. stop is the remaining hitstop, and while it is
     * above zero the tick only holds targets still.
     */
    private static final class Move {
        final WeaponM1Anim.Step s;
        final Weapon weapon;
        /** Ticks into the move. */
        float t;
        /**
         * Ticks since a leap landed, compared against the step's impact and end marks.
         */
        float landT;
        /**
         * Hitstop ticks left. The chain and finish checks wait while this is non-zero.
         */
        int stop;
        /**
         * buffered records a press that arrived after inputOpen, so the step chains as soon as it
         * is allowed. released and caught bracket the toss flight. whooshed makes the swing sound
         * play only once.
         */
        boolean buffered, landed, released, caught, whooshed;
        /**
         * Toss geometry: origin is the hand at release, turn is the far point, and last is the
         * weapon position on the previous tick, used for swept hit tests.
         */
        Vec3 origin, turn, last;
        /**
         * Ids already hit on the outward and return legs of a toss, so each leg hits a given
         * target at most once.
         */
        final Set<Integer> hitOut = new HashSet<>(), hitBack = new HashSet<>();
        /** Entities struck and held still during the hitstop. */
        final List<Integer> frozen = new ArrayList<>();
        /**
         * Deferred knockbacks, run in insertion order by releaseFrozen.
         */
        final List<Runnable> after = new ArrayList<>();
        /**
         * Where Stormbreaker's slam landed, read by verdictBolt so the bolt falls on the same
         * spot.
         */
        Vec3 slamAt;

        Move(WeaponM1Anim.Step s, Weapon weapon) {
            this.s = s;
            this.weapon = weapon;
        }
    }

    /** Lightning running outward along the slam's arc paths, striking each target once. */
    private static final class Current {
        final ServerLevel level;
        final UUID owner;
        final Vec3 centre;
        final List<SlamArcs.Path> paths;
        /**
         * Lightning damage each touched target takes, fixed when the current is created.
         */
        final float damage;
        /**
         * Path length. The target search box around centre reaches this plus 2 blocks sideways.
         */
        final double range;
        final Set<Integer> hit = new HashSet<>();
        /**
         * Server ticks this current has run. This count decides which path points are the active
         * heads.
         */
        int ticks;

        Current(ServerLevel level, UUID owner, Vec3 centre, List<SlamArcs.Path> paths,
                float damage, double range) {
            this.level = level;
            this.owner = owner;
            this.centre = centre;
            this.paths = paths;
            this.damage = damage;
            this.range = range;
        }
    }

    /**
     * Concurrent map keyed by player UUID. Entries are created lazily by state() and removed by
     * drop() on logout, dimension change and respawn.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Currents appended by thunderfall and advanced and pruned in onServerTick.
     */
    private static final List<Current> CURRENTS = new ArrayList<>();

    static {
        // Registers a check so other code asking MjolnirBusy sees the player as busy while a combo
        // step runs.
        MjolnirBusy.add(p -> p instanceof ServerPlayer sp && running(sp));
    }

    private WeaponM1() {}

    private static State state(ServerPlayer p) {
        // Creates the entry on demand. Read-only paths such as running() and onPlayerTick use
        // get() so they never create one.
        return STATES.computeIfAbsent(p.getUUID(), id -> new State());
    }

    public static boolean running(ServerPlayer p) {
        State st = STATES.get(p.getUUID());
        return st != null && st.move != null;
    }

    /** The weapon a press would swing right now, or null if none can. */
    static Weapon ready(ServerPlayer p) {
        // Returns null unless the main hand holds a StormbreakerItem that MjolnirItem.plain does
        // not reject, and the player is alive, not spectating, not riding, not using an item or
        // flying, is not holding what M1Tools counts as a tool, and is allowed by WeaponLock to
        // wield it.
        ItemStack main = p.getMainHandItem();
        if (!(main.getItem() instanceof StormbreakerItem) || MjolnirItem.plain(main)
                || !p.isAlive() || p.isSpectator() || p.isPassenger() || p.isUsingItem()
                || M1Tools.isTool(main) || Flight.isFlying(p)
                || !WeaponLock.canWield(p, main)) {
            return null;
        }
        Weapon w = Weapon.of(main);
        // Mjolnir waits while any of its other moves is busy.
        if (w == Weapon.MJOLNIR
                && (LightningFist.busy(p) || StormCharge.charging(p) || HammerSlam.winding(p)
                        || LightningStrike.winding(p))) {
            return null;
        }
        return w;
    }

    // ---- input ----

    static void press(ServerPlayer p, int claimed) {
        State st = state(p);
        long now = p.level().getGameTime();
        // When there is no usable weapon, a running move is cancelled. Otherwise the client is
        // sent M1Net.around(p, 3), the same message cancel() sends.
        Weapon w = ready(p);
        if (w == null) {
            if (st.move != null) cancel(p, st);
            else M1Net.around(p, 3);
            return;
        }
        // While a move runs, a press only buffers or chains. It never starts a fresh step
        // directly.
        Move m = st.move;
        if (m != null) {
            if (m.weapon != w) {
                // Switching weapons mid-move cancels it.
                cancel(p, st);
                return;
            }
            // A leap only takes input once it has landed.
            float at = m.s.leaps() ? (m.landed ? 99f : 0f) : m.t;
            if (at >= m.s.inputOpen) {
                m.buffered = true;
                // Chaining at once needs a pre-finisher step (index below 3), the chain mark
                // reached, no hitstop, and for a toss the weapon caught. Otherwise the buffered
                // flag lets stepTick chain later.
                if (m.s.index < 3 && at >= m.s.chain && m.stop == 0
                        && (!m.s.toss() || m.caught)) chain(p, st);
            }
            return;
        }
        // Still resting after a finisher.
        if (now < st.restUntil - SLACK) {
            M1Net.around(p, 3);
            return;
        }
        // The combo continues if the last step ended at most 13 ticks ago, otherwise it restarts.
        // For example, if step 1 ended at tick 200, a press at 210 starts step 2, while a press at
        // 214 starts step 0.
        int step = st.lastStep >= 0 && now - st.lastEnd <= 13L
                ? st.lastStep + 1 : 0;
        if (step > 3) step = 0;
        start(p, st, w, step);
    }

    private static void start(ServerPlayer p, State st, Weapon w, int step) {
        // Row 0 of STEPS is Mjolnir and row 1 is Stormbreaker. The same row and step indices are
        // sent to clients.
        int wi = w == Weapon.MJOLNIR ? 0 : 1;
        st.move = new Move(WeaponM1Anim.STEPS[wi][step], w);
        M1Net.around(p, 0, wi, step);
    }

    private static void chain(ServerPlayer p, State st) {
        Move m = st.move;
        // Runs the old step's queued knockback before a new Move replaces it, so no queued hit is
        // dropped.
        releaseFrozen(m);
        // lastStep and lastEnd are set here too, so a cancel or finish later in the chain sees
        // consistent values.
        st.lastStep = m.s.index;
        st.lastEnd = p.level().getGameTime();
        start(p, st, m.weapon, m.s.index + 1);
    }

    private static void finish(ServerPlayer p, State st) {
        // Unroots the player and records when and which step ended, so a press within 13 ticks can
        // continue the combo.
        Move m = st.move;
        releaseFrozen(m);
        st.move = null;
        root(p, 0);
        long now = p.level().getGameTime();
        st.lastEnd = now;
        st.lastStep = m.s.index;
        // After the finisher the combo resets and the REST window begins. A press is accepted
        // again from restUntil - SLACK.
        if (m.s.index >= 3) {
            st.lastStep = -1;
            st.restUntil = now + REST;
        }
    }

    private static void cancel(ServerPlayer p, State st) {
        // Runs pending knockbacks first, then drops the combo completely so the next press starts
        // at step 0.
        if (st.move != null) releaseFrozen(st.move);
        st.move = null;
        st.lastStep = -1;
        st.lastEnd = p.level().getGameTime();
        root(p, 0);
        M1Net.around(p, 3);
    }

    // ---- the move ----

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State st = STATES.get(p.getUUID());
        // Most players have no entry or no running move, so this returns before calling ready().
        if (st == null || st.move == null) return;
        Move m = st.move;
        // Mid-leap the move survives the weapon turning unready, as long as the
        // player is alive, not yet landed and still holds a Stormbreaker item.
        Weapon w = ready(p);
        // The move is cancelled when ready() gives a different weapon than the one swinging,
        // including null, except in the mid-leap case described above.
        if (w != m.weapon && !(w == null && m.s.leaps() && m.t > m.s.leap
                && !m.landed && p.isAlive()
                && p.getMainHandItem().getItem() instanceof StormbreakerItem)) {
            cancel(p, st);
            return;
        }
        // From the leap mark onward, fall distance is cleared every tick, so the dive and landing
        // build up no fall damage.
        if (m.s.leaps() && m.t >= m.s.leap) p.fallDistance = 0;
        if (m.stop > 0) {
            // Hitstop: the player is nearly rooted and struck targets are held
            // still; their knockback runs when it ends.
            m.stop--;
            // root(0.95) cuts speed by 95%. freeze runs each tick because zeroed velocity lasts
            // only that tick. t does not advance during hitstop.
            root(p, 0.95);
            freeze(p.serverLevel(), m);
            // On the last hitstop tick the queued knockbacks run. The chain or finish checks
            // resume on the next tick.
            if (m.stop == 0) releaseFrozen(m);
            return;
        }
        if (m.s.leaps()) leapTick(p, st, m);
        else stepTick(p, st, m);
    }

    /** True only on the tick the mark is stepped across, from below. */
    private static boolean crossed(float before, float now, float mark) {
        // With before 5, now 6 and mark 6, this is true. With before 6 and now 7 it is false. A
        // mark of 5.5 is also caught on the 5 to 6 step.
        return before < mark && now >= mark;
    }

    private static void stepTick(ServerPlayer p, State st, Move m) {
        WeaponM1Anim.Step s = m.s;
        // t is advanced before any mark is tested, so every check compares against the new value.
        float before = m.t, now = m.t += 1f;
        // Rooting eases as the step goes on: 55% slower before impact, 35% until the chain mark,
        // and 15% after.
        root(p, now < s.impact ? 0.55 : now < s.chain ? 0.35 : 0.15);
        if (s.hop >= 0 && crossed(before, now, s.hop)) {
            Vec3 v = p.getDeltaMovement();
            // Keeps any faster upward speed the player already has. hurtMarked makes the server
            // send the new velocity to the client.
            p.setDeltaMovement(v.x, Math.max(v.y, s.hopSpeed), v.z);
            p.hurtMarked = true;
        }
        // Plays once, 1.5 ticks before impact.
        if (!m.whooshed && now >= s.impact - 1.5f) {
            m.whooshed = true;
            whoosh(p, m);
        }
        // Toss steps deal damage along the flight path in tossTick instead of at a single impact.
        if (s.toss()) tossTick(p, m, before, now);
        else if (crossed(before, now, s.impact)) impact(p, m);
        // Stormbreaker's finisher: lightning gathers overhead, then a bolt
        // drops where the slam landed.
        if (m.weapon == Weapon.STORMBREAKER && s.index == 3) {
            // Fires at tick 8 and one tick after impact. verdictBolt then starts its own hitstop.
            if (crossed(before, now, 8f)) gather(p);
            if (crossed(before, now, s.impact + 1f)) verdictBolt(p, m);
        }
        if (st.move != m) return;  // the move may have ended or been replaced meanwhile
        // Same conditions as the immediate chain in press(). This catches a press that was
        // buffered before the chain mark was reached.
        if (m.buffered && s.index < 3 && now >= s.chain && m.stop == 0
                && (!s.toss() || m.caught)) {
            chain(p, st);
            return;
        }
        if (now >= s.end) finish(p, st);
    }

    private static void leapTick(ServerPlayer p, State st, Move m) {
        WeaponM1Anim.Step s = m.s;
        ServerLevel level = p.serverLevel();
        if (!m.landed) {
            float before = m.t, now = m.t += 1f;
            // Rooted until the jump fires, then free so the set velocity carries the leap.
            root(p, now < s.leap ? 0.7 : 0);
            Vec3 face = flatLook(p);
            if (crossed(before, now, s.leap)) {
                // Launches forward and up. The dive mark later replaces this with a steep downward
                // push.
                p.setDeltaMovement(face.x * 0.34, 0.62, face.z * 0.34);
                p.hurtMarked = true;
                p.fallDistance = 0;
                sound(level, p.position(), SoundEvents.WIND_CHARGE_BURST.value(), 0.7f, 1.25f);
                sound(level, p.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 0.6f);
                level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.1, p.getZ(), 10, 0.4, 0.05, 0.4, 0.04);
            }
            if (crossed(before, now, s.dive)) {
                p.setDeltaMovement(face.x * 0.22, -1.15, face.z * 0.22);
                p.hurtMarked = true;
                sound(level, p.position(), ModSounds.LIGHTNING_CRACKLE.get(), 0.9f, 1.4f);
                sound(level, p.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.8f, 0.5f);
            }
            // Land once on the ground a few ticks after the leap, or when air time runs out.
            if (now > s.leap && now > s.leap + 3f && p.onGround() || now >= s.airMax) {
                m.landed = true;
                m.landT = 0;
                p.fallDistance = 0;
                // Tells clients the leap has landed, so they can switch to the landed phase.
                M1Net.around(p, 1);
            }
            return;
        }
        float before = m.landT, now = m.landT += 1f;
        // Heavily rooted after landing until 4 ticks before end, then only lightly.
        root(p, now < s.end - 4f ? 0.85 : 0.3);
        p.fallDistance = 0;
        if (crossed(before, now, s.impact)) thunderfall(p, m);
        // finish() runs only if this Move is still the player's current one.
        if (st.move == m && now >= s.end) finish(p, st);
    }

    // ---- effects ----

    private static void whoosh(ServerPlayer p, Move m) {
        ServerLevel level = p.serverLevel();
        Vec3 at = p.getEyePosition();
        boolean mj = m.weapon == Weapon.MJOLNIR;
        // Picks the whoosh by step index. Index 3 and any other index use the default low sweep.
        switch (m.s.index) {
            case 0 -> sound(level, at, SoundEvents.PLAYER_ATTACK_SWEEP,
                    mj ? 0.9f : 1.2f, mj ? 1.25f : 0.6f);
            case 1 -> {
                sound(level, at, SoundEvents.TRIDENT_THROW.value(),
                        mj ? 1.0f : 1.2f, mj ? 0.8f : 0.6f);
                sound(level, at, SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f,
                        mj ? 1.4f : 0.8f);
            }
            case 2 -> sound(level, at, SoundEvents.MACE_SMASH_AIR,
                    mj ? 0.8f : 1.0f, mj ? 1.0f : 0.7f);
            default -> sound(level, at, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.45f);
        }
    }

    /**
     * Case 0 is a sideways swing, case 2 a forward launching swing, and any other index a ground
     * slam.
     */
    private static void impact(ServerPlayer p, Move m) {
        ServerLevel level = p.serverLevel();
        boolean mj = m.weapon == Weapon.MJOLNIR;
        Vec3 face = flatLook(p);
        // right is flipped for left-handed players, so step 0's knock direction always leans
        // toward the off-hand side.
        Vec3 right = rightOf(p).scale(handSign(p));
        int hitCount = 0;
        switch (m.s.index) {
            case 0 -> {
                // Mixes forward and sideways, then normalizes, so the knock strength comes only
                // from the push argument.
                Vec3 dir = face.scale(mj ? 0.7 : 0.55)
                        .add(right.scale(mj ? -0.5 : -0.85)).normalize();
                hitCount = arc(p, m, mj ? 3.3 : 3.8, mj ? 55 : 80,
                        mj ? 1.0f : 1.0f, dir, mj ? 0.6 : 1.15,
                        mj ? 0.15 : 0.35, false);
                if (hitCount > 0) {
                    sound(level, p.getEyePosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                            mj ? 1.0f : 1.2f, mj ? 0.8f : 0.6f);
                    if (!mj) sound(level, p.getEyePosition(), SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 0.5f, 0.7f);
                }
            }
            case 2 -> {
                hitCount = arc(p, m, mj ? 3.1 : 3.5, mj ? 50 : 60,
                        mj ? 1.1f : 1.1f, face, mj ? 0.25 : 0.3,
                        mj ? 0.85 : 0.95, true);
                if (hitCount > 0) {
                    sound(level, p.getEyePosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                            mj ? 1.2f : 1.4f, mj ? 0.7f : 0.55f);
                    sound(level, p.getEyePosition(),
                            mj ? ModSounds.STORM_BOLT.get() : SoundEvents.WARDEN_ATTACK_IMPACT,
                            0.6f, mj ? 1.6f : 1.2f);
                }
            }
            default -> {
                // The ground slam has its own effects and no hitstop here.
                Vec3 at = groundAhead(level, p, 1.8);
                // Stored so Stormbreaker's verdictBolt falls on the same ground point.
                m.slamAt = at;
                // The ground slam hits a 2.6-block ring with falloff, and its knockback is queued
                // like the others. No hitstop is set in this branch.
                hitCount = ring(p, m, at, 2.6, 1.0f,
                        0.6, 0.25, false);
                slamDust(level, at, 50);
                level.sendParticles(ParticleTypes.EXPLOSION,
                        at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
                sound(level, at, SoundEvents.MACE_SMASH_GROUND_HEAVY,
                        2.0f, 0.6f);
                sound(level, at, SoundEvents.ANVIL_LAND, 0.8f, 0.45f);
                shake(level, at, 18, 8, 0.45f, p, 0.35f);
                return;
            }
        }
        // Any landed blow starts a hitstop of s.hitstop ticks and tells the client its length.
        if (hitCount > 0) {
            sound(level, p.getEyePosition(), ModSounds.LIGHTNING_CRACKLE.get(), 0.7f, mj ? 1.6f : 1.1f);
            m.stop = m.s.hitstop;
            ScreenFx.shake(p, 4, mj ? 0.18f : 0.3f);
            M1Net.around(p, 2, m.stop);
            // Lightning mode, or Stormbreaker in god mode, chains lightning off the hit.
            if (LightningMode.isOn(p)
                    || m.weapon == Weapon.STORMBREAKER && BreakerMoves.godMode(p)) {
                // Passes a copy of the frozen ids, so whatever chain does with the set leaves
                // m.frozen unchanged.
                Set<Integer> spared = new HashSet<>(m.frozen);
                StormArts.chain(p, m.weapon, p.getEyePosition().add(face.scale(2.0)),
                        1, 6.0, lightningBase(p, m.weapon) * 0.35f, spared);
            }
        } else {
            sound(level, p.getEyePosition(), SoundEvents.MACE_SMASH_AIR, 0.5f, mj ? 1.4f : 0.9f);
        }
    }

    /** Lightning gathering from the sky above the player's head. */
    private static void gather(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        // A point one block above the head. The arc runs down to it from 14 blocks higher.
        Vec3 at = p.position().add(0, p.getBbHeight() + 1.0, 0);
        StormArts.arc(level, Weapon.STORMBREAKER, at.add(0, 14, 0), at, 6);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 16, 0.3, 0.3, 0.3, 0.2);
        sound(level, at, ModSounds.LIGHTNING_CRACKLE.get(), 1.2f, 0.7f);
        sound(level, at, SoundEvents.TRIDENT_THUNDER.value(), 0.6f, 1.5f);
    }

    /**
     * The bolt of Stormbreaker's finisher, dropped where the slam landed:
     * lightning damage with falloff from the centre, fire, and knockback
     * after the hitstop.
     */
    private static void verdictBolt(ServerPlayer p, Move m) {
        ServerLevel level = p.serverLevel();
        // Falls back to the ground ahead if no slam spot was recorded.
        Vec3 at = m.slamAt != null ? m.slamAt : groundAhead(level, p, 1.8);
        var tower = new ChargeFxPayload(39, -1, at.x, at.y, at.z,
                48.0f, level.random.nextLong(),
                3, 70);
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 160.0,
                tower, new CustomPacketPayload[0]);
        StormArts.send(level, at, StormFxPayload.at(5,
                0, at.x, at.y, at.z, 0, 0, 0, 4.5f));
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 0.5, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.4, at.z, 50, 1.2, 0.4, 1.2, 0.6);
        slamDust(level, at, 60);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.WEATHER, 3.0f, 0.75f);
        sound(level, at, SoundEvents.LIGHTNING_BOLT_IMPACT, 2.0f, 0.8f);
        sound(level, at, ModSounds.STORM_BOLT.get(), 2.5f, 0.8f);

        // Bolt damage is 1.25 times lightningBase before falloff.
        float dmg = lightningBase(p, Weapon.STORMBREAKER) * 1.25f;
        double r = 3.8;
        int hit = 0;
        // The search box is one block wider than r so targets whose edge reaches into r are found.
        // The precise test follows.
        for (LivingEntity e : targets(p, new AABB(at, at).inflate(r + 1, 4, r + 1))) {
            double dx = e.getX() - at.x, dz = e.getZ() - at.z;
            double flat = Math.sqrt(dx * dx + dz * dz), dy = e.getY() - at.y;
            // Keeps a cylinder: horizontal distance up to 3.8 plus half the target's width, from 2
            // below to 4 above the spot.
            if (flat > r + e.getBbWidth() * 0.5 || dy < -2 || dy > 4) continue;

            // f goes from 1 at the centre down to 0.5 at r and stays 0.5 beyond it. At 1.9 blocks,
            // f is 0.75.
            float f = (float) (1 - 0.5 * Math.min(1, flat / r));
            // Clearing invulnerableTime lets the bolt land even though the slam hit this target
            // moments before.
            e.invulnerableTime = 0;
            if (Electric.bolt(e, StormArts.lightning(p), dmg * f)) {
                e.igniteForSeconds(3.0f);
                hit++;
            }
            // A target directly above the centre is pushed along the player's facing instead of
            // along a zero vector.
            Vec3 away = flat < 0.001 ? flatLook(p) : new Vec3(dx, 0, dz);
            // Knockback is queued whether or not the bolt damage took.
            freezeThen(m, e, () -> StormArts.knock(e, away, 1.0 * f, 0.6 * f));
            Vec3 c = StormArts.centre(e);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    c.x, c.y, c.z, 12, 0.3, 0.4, 0.3, 0.3);
        }
        shake(level, at, 36, 14, 0.8f, p, 0.6f);
        // The hitstop starts even when nothing was in range.
        m.stop = m.s.hitstop;
        M1Net.around(p, 2, m.stop);
    }

    /**
     * Mjolnir's finisher meets the ground: a ring of melee damage, then
     * lightning currents spreading outward along arc paths.
     */
    private static void thunderfall(ServerPlayer p, Move m) {
        ServerLevel level = p.serverLevel();
        Vec3 at = groundAhead(level, p, 1.2);
        // Mjolnir's landing ring is wider and harder than the Stormbreaker slam: radius 3.6 and
        // multiplier 1.4.
        ring(p, m, at, 3.6, 1.4f, 0.9, 0.45, false);

        // The same seed, count and length that built the server's paths are also sent in the
        // payload below.
        long seed = level.random.nextLong();
        double len = 6.5;
        int count = 6;
        List<SlamArcs.Path> paths = SlamArcs.paths(level, at, seed, count, len);
        Current c = new Current(level, p.getUUID(), at, paths,
                lightningBase(p, Weapon.MJOLNIR) * 0.5f, len);
        // Targets already struck by the ring are not struck again by the current.
        c.hit.addAll(m.frozen);
        // From here on, onServerTick advances this current.
        CURRENTS.add(c);

        var payload = new ChargeFxPayload(2, p.getId(), at.x, at.y, at.z,
                (float) len, seed, count, 0);
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, 96.0,
                payload, new CustomPacketPayload[0]);
        StormArts.send(level, at, StormFxPayload.at(7,
                1, at.x, at.y + 0.4, at.z, 0, 0, 0, 4.0f));
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.3, at.z, 30, 0.8, 0.2, 0.8, 0.5);
        slamDust(level, at, 60);
        sound(level, at, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1.8f, 0.75f);
        sound(level, at, ModSounds.LIGHTNING_CRACKLE.get(), 1.4f, 0.8f);
        sound(level, at, ModSounds.STORM_BOLT.get(), 1.6f, 1.2f);
        sound(level, at, SoundEvents.ANVIL_LAND, 0.6f, 0.5f);
        shake(level, at, 22, 10, 0.55f, p, 0.4f);
        // Hitstop starts after the slam whether or not anything was hit.
        m.stop = m.s.hitstop;
        M1Net.around(p, 2, m.stop);
    }

    // ---- reach ----

    /** Hits targets in a horizontal wedge in front of the player. Knockback comes after the hitstop. */
    private static int arc(ServerPlayer p, Move m, double reach, double halfDeg, float kind,
            Vec3 dir, double push, double lift, boolean launch) {
        ServerLevel level = p.serverLevel();
        Vec3 face = flatLook(p);
        // Cosine of the half-angle. At 55° it is about 0.574, so targets more than 55° off the
        // facing fail the dot test.
        double cos = Math.cos(Math.toRadians(halfDeg));
        Vec3 base = p.position();
        Vec3 eye = p.getEyePosition();
        int n = 0;
        for (LivingEntity e : targets(p, p.getBoundingBox().inflate(reach + 1, 2.5, reach + 1))) {
            Vec3 to = e.position().subtract(base);
            double flat = Math.sqrt(to.x * to.x + to.z * to.z);
            // Reach is measured to the target's near edge. The height window runs from 1.6 below
            // to 2.8 above the player's feet.
            if (flat - e.getBbWidth() * 0.5 > reach || to.y < -1.6 || to.y > 2.8) continue;
            // Targets within one block skip the angle test, so one standing at the player's feet
            // is still hit.
            if (flat > 1 && (to.x * face.x + to.z * face.z) / flat < cos) continue;

            Vec3 c = StormArts.centre(e);
            // No hits through blocks.
            if (level.clip(new ClipContext(eye, c, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p)).getType() != HitResult.Type.MISS) continue;
            // Particles and knockback follow only when hurt accepts the damage.
            if (!melee(p, e, kind)) continue;
            n++;
            level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 10, 0.3, 0.3, 0.3, 0.4);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 8, 0.25, 0.3, 0.25, 0.3);
            // launch sets velocity outright, while StormArts.knock is used for the sideways swing.
            if (launch) freezeThen(m, e, () -> launch(e, dir, push, lift));
            else freezeThen(m, e, () -> StormArts.knock(e, dir, push, lift));
            // A struck player also gets a screen shake.
            if (e instanceof ServerPlayer sp) ScreenFx.shake(sp, 6, 0.4f);
        }
        return n;
    }

    /** A ring around the blow, struck once each, nearest the hardest. */
    private static int ring(ServerPlayer p, Move m, Vec3 at, double r, float kind,
            double push, double lift, boolean launch) {
        int hit = 0;
        for (LivingEntity e : targets(p, new AABB(at, at).inflate(r + 1, 3, r + 1))) {
            double dx = e.getX() - at.x, dz = e.getZ() - at.z;
            double flat = Math.sqrt(dx * dx + dz * dz), dy = e.getY() - at.y;
            if (flat > r + e.getBbWidth() * 0.5 || dy < -1.5 || dy > 3) continue;

            // f falls from 1 at the centre to 0.45 at r. At half the radius it is 0.725, which
            // scales the damage and both knockback parts.
            float f = (float) (1 - 0.55 * Math.min(1, flat / r));
            if (!melee(p, e, kind * f)) continue;
            hit++;
            // A unit vector pointing away from the centre, or the player's facing when the target
            // stands on the centre.
            Vec3 away = flat < 0.001 ? flatLook(p) : new Vec3(dx / flat, 0, dz / flat);
            freezeThen(m, e, () -> StormArts.knock(e, away, push * f, lift * f));
            Vec3 c = StormArts.centre(e);
            p.serverLevel().sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 8, 0.3, 0.3, 0.3, 0.3);
        }
        return hit;
    }

    private static List<LivingEntity> targets(ServerPlayer p, AABB box) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : p.serverLevel().getEntitiesOfClass(LivingEntity.class, box)) {
            // Skips the attacker, dead or spectating entities, anything StormArts.spared returns
            // true for, marker armour stands, and creative or spectator players.
            if (e == p || !e.isAlive() || e.isSpectator() || StormArts.spared(p, e)
                    || e instanceof ArmorStand a && a.isMarker()
                    || e instanceof Player q && (q.isCreative() || q.isSpectator())) continue;
            out.add(e);
        }
        return out;
    }

    /** A player-attack hit with enchantment damage, scaled by mult. */
    static boolean melee(ServerPlayer p, LivingEntity e, float mult) {
        ServerLevel level = p.serverLevel();
        // The base is the attack-damage attribute, adjusted by the main-hand item's enchantments
        // against this target, then scaled by mult.
        DamageSource src = p.damageSources().playerAttack(p);
        float base = (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE);
        base = EnchantmentHelper.modifyDamage(level, p.getMainHandItem(), e, src, base);
        // Clearing invulnerableTime lets combo hits and the toss's two legs land in quick
        // succession.
        e.invulnerableTime = 0;
        boolean took = e.hurt(src, base * mult);
        // Post-attack enchantment effects apply only when the hit took.
        if (took) EnchantmentHelper.doPostAttackEffects(level, e, src);
        return took;
    }

    /** Attack damage scaled by the weapon's might. */
    static float lightningBase(ServerPlayer p, Weapon w) {
        // Used for the lightning parts: chained hits, the Stormbreaker bolt and the Mjolnir
        // current.
        return (float) p.getAttributeValue(Attributes.ATTACK_DAMAGE)
                * StormbreakerItem.might(p, w);
    }

    private static void launch(LivingEntity e, Vec3 dir, double push, double lift) {
        // Runs after the hitstop, so the target may have died in the meantime.
        if (!e.isAlive()) return;
        // Bosses and creative players get the usual knock with 40% of the lift instead of a full
        // launch.
        if (StormArts.boss(e) || e instanceof Player q && q.isCreative()) {
            StormArts.knock(e, dir, push, lift * 0.4);
            return;
        }
        // Replaces the velocity instead of adding to it, and clears fall distance at the moment of
        // launch.
        e.setDeltaMovement(dir.x * push, lift, dir.z * push);
        e.hurtMarked = true;
        e.fallDistance = 0;
    }

    /** Held still during the hitstop, and knocked back when it ends. */
    private static void freezeThen(Move m, LivingEntity e, Runnable then) {
        // The id is listed once, but each call queues its own Runnable. A target hit twice in one
        // hitstop is therefore knocked twice.
        if (!m.frozen.contains(e.getId())) m.frozen.add(e.getId());
        m.after.add(then);
    }

    private static void freeze(ServerLevel level, Move m) {
        for (int id : m.frozen) {
            // Skips entities no longer in the level, dead ones and bosses. Bosses keep moving
            // during hitstop.
            if (!(level.getEntity(id) instanceof LivingEntity l) || !l.isAlive()
                    || StormArts.boss(l)) continue;
            l.setDeltaMovement(Vec3.ZERO);
            l.hurtMarked = true;
        }
    }

    private static void releaseFrozen(Move m) {
        // Copies and clears before running, so a Runnable that queues more entries cannot change
        // this loop.
        List<Runnable> run = new ArrayList<>(m.after);
        m.after.clear();
        m.frozen.clear();
        for (var r : run) r.run();
    }

    // ---- the toss ----

    private static void tossTick(ServerPlayer p, Move m, float before, float now) {
        WeaponM1Anim.Step s = m.s;
        ServerLevel level = p.serverLevel();
        // Release: pick the turning point along the look, stopping short of blocks,
        // and tell nearby clients.
        if (!m.released && crossed(before, now, s.release)) {
            m.released = true;
            Vec3 eye = p.getEyePosition(), look = p.getLookAngle();
            m.origin = hand(p);
            Vec3 far = eye.add(look.scale(s.range));
            HitResult hr = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            // A clear path flies the full range. A blocked one stops 0.5 short of the hit but no
            // nearer than 1.5 blocks, so a wall 4 blocks away gives 3.5.
            double dist = hr.getType() == HitResult.Type.MISS ? s.range
                    : Math.max(1.5, hr.getLocation().distanceTo(eye) - 0.5);
            m.turn = eye.add(look.scale(dist));
            // Seeds the swept test so the first flight tick sweeps from the hand.
            m.last = m.origin;
            int wi = m.weapon == Weapon.MJOLNIR ? 0 : 1;
            // Sends the release point and turning point so clients near the origin can draw the
            // flight.
            M1Net.near(level, m.origin, 4, p.getId(), wi, s.index,
                    (float) m.origin.x, (float) m.origin.y, (float) m.origin.z,
                    (float) m.turn.x, (float) m.turn.y, (float) m.turn.z);
        }
        // Nothing to do before release or after the catch.
        if (!m.released || m.caught) return;

        float tt = now - s.release;
        // As read here, a phase up to 1 places the weapon on the outward leg, and a phase above 1
        // places it on the return leg.
        float phase = WeaponM1Anim.tossPhase(s, tt);
        boolean back = phase > 1;
        // The return leg aims at the current hand position, so it follows a moving player.
        Vec3 pos = back ? lerp(m.turn, hand(p), Math.min(1f, phase - 1f))
                : lerp(m.origin, m.turn, phase);
        boolean mj = m.weapon == Weapon.MJOLNIR;
        // Hit radius around the weapon path.
        double r = mj ? 1.1 : 1.35;
        Vec3 travel = pos.subtract(m.last);
        // Knock direction is the weapon's travel since last tick, or the facing when it barely
        // moved.
        Vec3 dir = travel.lengthSqr() < 1e-6 ? flatLook(p) : travel.normalize();
        Set<Integer> leg = back ? m.hitBack : m.hitOut;
        // Searches a box spanning last tick's position to this tick's, inflated by the hit radius.
        for (LivingEntity e : targets(p, new AABB(m.last, pos).inflate(r + 0.5))) {
            if (leg.contains(e.getId())) continue;
            AABB bb = e.getBoundingBox().inflate(r);
            // Counts a hit when the inflated box contains the previous position or the segment to
            // pos crosses it, so fast travel cannot skip a target.
            if (!bb.contains(m.last) && bb.clip(m.last, pos).isEmpty()) continue;
            // Marked before damage, so a target that resists the hit is not retried on the same
            // leg.
            leg.add(e.getId());
            if (!melee(p, e, mj ? 0.6f : 0.55f)) continue;
            Vec3 c = StormArts.centre(e);
            level.sendParticles(ParticleTypes.CRIT, c.x, c.y, c.z, 8, 0.3, 0.3, 0.3, 0.3);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 10, 0.3, 0.3, 0.3, 0.3);
            sound(level, c, SoundEvents.TRIDENT_HIT, mj ? 1.0f : 1.2f, mj ? 0.8f : 0.6f);
            sound(level, c, ModSounds.LIGHTNING_CRACKLE.get(), 0.6f, 1.5f);
            // Toss hits knock back at once and set no hitstop.
            if (back) StormArts.knock(e, dir, 0.35, 0.12);
            else StormArts.knock(e, dir, mj ? 0.55 : 0.7, 0.18);
            ScreenFx.shake(p, 3, 0.12f);
        }
        // Spin sound every third tick while in flight.
        if ((int) now % 3 == 0) sound(level, pos, ModSounds.FLIGHT_SPIN.get(),
                0.7f, mj ? 1.3f : 0.8f);
        m.last = pos;
        // Caught once tt reaches out + back. From then on tossTick returns early and the step may
        // chain.
        if (tt >= s.out + s.back) {
            m.caught = true;
            Vec3 h = hand(p);
            sound(level, h, SoundEvents.TRIDENT_RETURN, mj ? 1.0f : 1.2f, mj ? 1.1f : 0.8f);
            sound(level, h, SoundEvents.IRON_GOLEM_ATTACK, 0.5f, mj ? 1.6f : 1.0f);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, h.x, h.y, h.z, 8, 0.15, 0.15, 0.15, 0.2);
        }
    }

    /** Where the held weapon sits in the main hand, in world space. */
    static Vec3 hand(Player p) {
        // Eye height minus 0.45, 0.35 toward the main-hand side, and 0.25 forward.
        Vec3 right = rightOf(p).scale(handSign(p));
        return p.getEyePosition().add(0, -0.45, 0)
                .add(right.scale(0.35)).add(flatLook(p).scale(0.25));
    }

    // ---- the current ----

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Most ticks have no currents, so they return here.
        if (CURRENTS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        Iterator<Current> it = CURRENTS.iterator();
        while (it.hasNext()) {
            Current c = it.next();
            ServerPlayer owner = server.getPlayerList().getPlayer(c.owner);
            int maxStep = 0;
            // maxStep is the furthest point index over all paths.
            for (SlamArcs.Path path : c.paths) maxStep = Math.max(maxStep, path.end());
            // Dropped when the owner is gone or in another level, or after maxStep/2 + 2 ticks.
            // For example, paths ending at index 12 run for 8 ticks.
            if (owner == null || owner.serverLevel() != c.level || ++c.ticks > maxStep / 2 + 2) {
                it.remove();
                continue;
            }
            // The current advances two path points per tick.
            int from = (c.ticks - 1) * 2 + 1;
            int to = c.ticks * 2;
            List<Vec3> heads = new ArrayList<>();
            for (SlamArcs.Path path : c.paths) {
                for (int s = Math.max(from, path.start() + 1); s <= Math.min(to, path.end()); s++) {
                    heads.add(path.points().get(s - path.start()));
                }
            }
            // A tick with no heads still counts toward the limit.
            if (heads.isEmpty()) continue;
            double reach = c.range + 2.0;
            for (LivingEntity e : targets(owner, new AABB(c.centre, c.centre).inflate(reach, 3.0, reach))) {
                // Each target is struck at most once per current.
                if (c.hit.contains(e.getId())) continue;
                for (Vec3 h : heads) {
                    double dx = e.getX() - h.x, dz = e.getZ() - h.z;
                    double dy = e.getY() - h.y;
                    double touch = 1.4 + e.getBbWidth() * 0.5;
                    // Touch radius is 1.4 plus half the target's width horizontally, and from 1
                    // below to 1.5 above the head.
                    if (dx * dx + dz * dz > touch * touch || dy < -1.0 || dy > 1.5) continue;
                    c.hit.add(e.getId());
                    e.invulnerableTime = 0;
                    if (Electric.hurt(e, StormArts.lightning(owner), c.damage)) {
                        e.igniteForSeconds(1.0f);
                    }
                    Vec3 away = new Vec3(e.getX() - c.centre.x, 0, e.getZ() - c.centre.z);
                    // Pushes outward from the slam centre, or along the owner's facing at the
                    // exact centre.
                    StormArts.knock(e, away.lengthSqr() < 0.0001 ? flatLook(owner) : away, 0.5, 0.25);
                    Vec3 ce = StormArts.centre(e);
                    c.level.sendParticles(ParticleTypes.ELECTRIC_SPARK, ce.x, ce.y, ce.z, 10, 0.3, 0.4, 0.3, 0.3);
                    sound(c.level, ce, ModSounds.LIGHTNING_CRACKLE.get(), 0.7f, 1.4f);
                    // One head is enough. The remaining heads are not tested for this target.
                    break;
                }
            }
        }
    }

    // ---- reading ----

    /** Horizontal look direction from the player's yaw. */
    static Vec3 flatLook(Player p) {
        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        // Yaw 0 gives (0, 0, 1), facing +Z.
        return new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
    }

    static Vec3 rightOf(Player p) {
        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        // Yaw 0 gives (-1, 0, 0), the right-hand side when facing +Z. The result is perpendicular
        // to flatLook.
        return new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
    }

    /** 1 for a right-handed player, -1 for a left-handed one. */
    static double handSign(Player p) {
        return p.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, float f) {
        // f is not clamped here. tossTick clamps the return fraction itself.
        return new Vec3(Mth.lerp(f, a.x, b.x), Mth.lerp(f, a.y, b.y), Mth.lerp(f, a.z, b.z));
    }

    private static Vec3 groundAhead(ServerLevel level, ServerPlayer p, double ahead) {
        Vec3 at = p.position().add(flatLook(p).scale(ahead));
        // Falls back to the flat point when StormArts.ground returns null.
        Vec3 g = StormArts.ground(level, at, 2, 4);
        return g == null ? at : g;
    }

    /**
     * Dust of the block below the blow, a ring of debris flung outward,
     * and a ring of cloud puffs blown out sideways.
     */
    private static void slamDust(ServerLevel level, Vec3 at, int count) {
        // Samples the block half a block below the blow. Air gives no particles at all.
        BlockState ground = level.getBlockState(BlockPos.containing(at.x, at.y - 0.5, at.z));
        if (ground.isAir()) return;
        var dust = new BlockParticleOption(ParticleTypes.BLOCK, ground);
        level.sendParticles(dust, at.x, at.y + 0.1, at.z,
                count, 0.9, 0.12, 0.9, 0.35);
        // The ring: debris flung straight out along the surface.
        for (int i = 0; i < 16; i++) {
            // 16 evenly spaced angles with up to 0.2 radians of jitter. A count of 0 makes
            // sendParticles treat the offsets as one particle's motion, scaled by 1.0.
            double a = (float) i * (float) Math.PI * 2 / 16 + level.random.nextDouble() * 0.2;
            level.sendParticles(dust, at.x + Math.cos(a) * 0.5, at.y + 0.2, at.z + Math.sin(a) * 0.5,
                    0, Math.cos(a) * 0.3, 0.45 + level.random.nextDouble() * 0.3, Math.sin(a) * 0.3, 1.0);
        }
        for (int i = 0; i < 20; i++) {
            // 20 evenly spaced cloud puffs, also count 0, drifting outward at 0.4 with a slight
            // rise.
            double a = (float) i * (float) Math.PI * 2f / 20f;
            level.sendParticles(ParticleTypes.CLOUD, at.x + Math.cos(a) * 0.6, at.y + 0.15,
                    at.z + Math.sin(a) * 0.6, 0, Math.cos(a) * 0.4, 0.02, Math.sin(a) * 0.4, 1.0);
        }
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent s,
            float volume, float pitch) {
        // Plays in the PLAYERS category for everyone in range.
        level.playSound(null, at.x, at.y, at.z, s, SoundSource.PLAYERS, volume, pitch);
    }

    private static void shake(ServerLevel level, Vec3 at, double range, int ticks,
            float strength, ServerPlayer self, float selfStrength) {
        for (ServerPlayer near : level.players()) {
            // The attacker always gets selfStrength, however far away the spot is.
            if (near == self) { ScreenFx.shake(near, ticks, selfStrength); continue; }
            double d = near.position().distanceTo(at);
            // Strength scales from the full value at the centre down to 0.25 at range. With range
            // 18 and distance 9, it is 0.625 times strength.
            if (d < range) ScreenFx.shake(near, ticks, strength * (float) (0.25 + 0.75 * (1 - d / range)));
        }
    }

    private static void root(ServerPlayer p, double amount) {
        // ADD_MULTIPLIED_TOTAL with -amount scales speed by (1 - amount). An amount of 0 or less
        // removes the modifier.
        AttributeInstance inst = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (inst == null) return;
        if (amount <= 0) {
            inst.removeModifier(ROOT_ID);
            return;
        }
        AttributeModifier cur = inst.getModifier(ROOT_ID);
        // Leaves the modifier alone when the same amount is already applied.
        if (cur == null || cur.amount() != -amount) {
            inst.addOrUpdateTransientModifier(new AttributeModifier(ROOT_ID, -amount,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        // No sprinting while rooted.
        p.setSprinting(false);
    }

    private static void drop(Player player) {
        // Runs queued knockbacks before discarding the state, then unroots. Currents are not
        // removed here, and onServerTick drops them once the owner is gone or in another level.
        State st = STATES.remove(player.getUUID());
        if (st != null && st.move != null) releaseFrozen(st.move);
        if (player instanceof ServerPlayer sp) root(sp, 0);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        drop(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        drop(event.getEntity());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        drop(event.getEntity());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clears every combo and current when the server stops, without running queued knockbacks.
        STATES.clear();
        CURRENTS.clear();
    }
}
