/*
 * Runs the Jotun King's server-side fight as static functions over one State per giant, which
 * FrostGiantEntity keeps in its king field and wake() creates on first use. Each awake tick,
 * tick() advances the clock, melts expired wall blocks, keeps any grasped foe pinned and raises
 * the phase when health crosses a threshold. It then counts down the cooldowns and picks a target,
 * and either steps the current spell through spell() or starts a new one with begin() and the
 * matching mark builder. Every spell is timed by the spellT counter against its warning window, so
 * the telegraph plays before damage lands. The marks list is filled when a spell starts and read
 * each tick while it is cast. hurt() filters incoming damage through the armour and stops health
 * at the LAST floor, which ends the fight as beaten instead of dead.
 */
package com.melmelix.pointbreak.jotun;

import com.melmelix.cinema.ScreenFx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Jotun King boss fight. Every spell is telegraphed with particles and sound before it lands.
 * Phases begin at {@link #PHASE2} and {@link #PHASE3} of his health; at {@link #LAST} he is beaten
 * instead of killed.
 */
public final class JotunKing {

    private JotunKing() {}

    public static final double HEALTH = 1800.0;
    public static final double SCALE = 0.68;
    /**
     * Multiplier applied to spear and nova damage before it is dealt, so a 13-point spear hits for
     * 19.5.
     */
    public static final float POWER = 1.5f;
    public static final float LAST = 0.20f;        // no killing blow

    public static final float PHASE2 = 0.66f;
    public static final float PHASE3 = 0.42f;

    public static final int WALL_TICKS = 150;      // ticks a raised wall block stands

    /**
     * RGB colours, each channel 0 to 1, for the dust particles in telegraphs and armour effects.
     */
    static final Vector3f RIME = new Vector3f(0.7f, 0.9f, 1.0f);
    static final Vector3f DEEP = new Vector3f(0.32f, 0.58f, 0.95f);

    /**
     * Spell ids held in State.spell and dispatched by spell(); SPELL_NONE means idle, so tick() is
     * free to choose a new move.
     */
    public static final int SPELL_NONE = 0;
    public static final int SPELL_SPIKES = 1;
    public static final int SPELL_VOLLEY = 2;
    public static final int SPELL_NOVA = 3;
    public static final int SPELL_STORM = 4;
    public static final int SPELL_THRUST = 5;
    public static final int SPELL_WALL = 6;
    public static final int SPELL_GRASP = 7;

    /**
     * Mutable fight state for one giant. Every cooldown and timer here counts ticks and is
     * advanced only by tick() and the spell code in this class.
     */
    public static final class State {
        boolean awake;
        boolean beaten;
        int clock;
        int phase = 1;

        int spell = SPELL_NONE;
        int spellT;
        /**
         * Starting cooldowns, so after waking the thrust is ready first (20 ticks) and the nova
         * last (120 ticks).
         */
        int volleyCd = 50;
        int spikesCd = 90;
        int novaCd = 120;
        int stormCd = 140;
        int thrustCd = 20;
        int wallCd = 90;
        int graspCd = 100;
        /**
         * Remaining ticks of phase armour; while positive, non-lightning damage is cut to 30
         * percent.
         */
        int armour;

        /** Where the grasp lands, while one is being cast. */
        Vec3 aim;

        /**
         * Ground points for the current spear, storm or wall spell, filled when the spell starts
         * and cleared when it ends or is interrupted.
         */
        final List<Vec3> marks = new ArrayList<>();
        /** Wall block positions to the clock tick at which they melt. */
        public final Map<net.minecraft.core.BlockPos, Integer> walls = new HashMap<>();
        /**
         * Foe currently pinned by a grasp, the spot it is pinned to, and the ticks left before
         * release.
         */
        LivingEntity held;
        Vec3 heldAt;
        int heldT;
        /** While alive, targeted instead of any foe. */
        public LivingEntity decoy;
        public int decoyT;

        /** Set when a new phase begins; the entity handles the summon. */
        public int newPhase;
        /**
         * Raised together with newPhase whenever the phase goes up.
         */
        public boolean wantsSummon;
        /**
         * Checked here only to decide whether the beaten giant shows breath clouds.
         */
        public Vec3 home;
        public Vec3 arenaCentre;
        /**
         * Radius used to clamp walking destinations; the fallback is 30 blocks when nothing else
         * sets it.
         */
        public double arenaR = 30.0;

        /**
         * Damage only counts between waking and being beaten; hurt() returns zero at all other
         * times.
         */
        public boolean vulnerable() { return awake && !beaten; }
        public boolean beaten() { return beaten; }
        public int phase() { return phase; }
    }

    /**
     * Creates the State on first wake and keeps it after that, so waking again never resets
     * cooldowns or phase.
     */
    public static void wake(FrostGiantEntity g) {
        if (g.king == null) g.king = new State();
        g.king.awake = true;
        g.setPoseKind(0);
        g.setNoAi(false);
    }

    // ---------- damage ----------

    static float hurt(FrostGiantEntity g, ServerLevel level, State s, DamageSource source, float amount) {
        // Returns the damage that should actually be applied. An unwoken or beaten king takes
        // nothing.
        if (!s.vulnerable()) return 0f;

        // Any of three tests counts the hit as lightning: the damage type, a LightningBolt as the
        // direct entity, or the lightning tag.
        boolean bolt = source.is(DamageTypes.LIGHTNING_BOLT)
                || source.getDirectEntity() instanceof LightningBolt
                || source.is(DamageTypeTags.IS_LIGHTNING);

        if (s.armour > 0) {
            if (bolt) {
                // lightning shatters the armour
                breakArmour(g, level, s);
            } else {
                // For example, a 50-point hit against armour deals 15.
                amount *= 0.3f;                                       // the rest bounce off the glaze
                level.sendParticles(ParticleTypes.SNOWFLAKE, g.getX(), g.getY() + g.getBbHeight() * 0.6, g.getZ(),
                        10, 0.6, 0.8, 0.6, 0.05);
                level.playSound(null, g.getX(), g.getY(), g.getZ(),
                        SoundEvents.GLASS_HIT, SoundSource.HOSTILE, 1.4f, 0.6f);
            }
        }

        // no killing blow: at the floor he is beaten instead
        float floor = g.getMaxHealth() * LAST;
        if (g.getHealth() - amount <= floor) {
            amount = Math.max(0f, g.getHealth() - floor);
            s.beaten = true;
            s.spell = SPELL_NONE;
            s.marks.clear();
            s.held = null;
            g.setArmoured(false);
            s.armour = 0;
            g.getNavigation().stop();
            g.setPoseKind(2);

            // the walls do not survive him
            meltWalls(level, s, true);
        }
        return amount;
    }

    /**
     * Strips the armour at once, whatever ticks remain, and plays the shatter burst at mid-body
     * height.
     */
    private static void breakArmour(FrostGiantEntity g, ServerLevel level, State s) {
        s.armour = 0;
        g.setArmoured(false);
        Vec3 c = g.position().add(0, g.getBbHeight() * 0.5, 0);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLUE_ICE.defaultBlockState()),
                c.x, c.y, c.z, 90, 1.2, 1.8, 1.2, 0.3);
        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
        level.playSound(null, c.x, c.y, c.z, JotunRegistry.SHATTER.get(),
                SoundSource.HOSTILE, 2.5f, 0.5f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.0f, 0.5f);
        // client-side ice effect
        g.level().broadcastEntityEvent(g, (byte) 93);
    }

    // ---------- frame ----------

    static void tick(FrostGiantEntity g, ServerLevel level, State s) {
        // The clock advances even while asleep or beaten, so wall melt times and particle cadences
        // stay tied to one counter.
        s.clock++;
        if (!s.awake || s.beaten) {
            g.getNavigation().stop();
            // beaten: his breath clouds in the cold
            if (s.home != null && s.beaten && s.clock % 6 == 0) {
                level.sendParticles(ParticleTypes.CLOUD, g.getX(), g.getY() + g.getBbHeight() * 0.7, g.getZ(),
                        2, 0.3, 0.2, 0.3, 0.01);
            }
            return;
        }

        // melt the wall blocks whose time is up
        meltWalls(level, s, false);
        // Pinning runs before any new spell can start, so a foe caught last tick is held again
        // this tick.
        grip(g, level, s);

        // Phase from health fraction: above 0.66 is phase 1, above 0.42 phase 2, otherwise 3. At
        // 900 of 1800 health the fraction is 0.5, giving phase 2. A phase only ever goes up here,
        // so healing back never returns him to an earlier one.
        float frac = g.getHealth() / g.getMaxHealth();
        int ph = frac > PHASE2 ? 1 : frac > PHASE3 ? 2 : 3;
        if (ph > s.phase) {
            s.phase = ph;
            s.newPhase = ph;
            // Phase 2 grants 240 ticks of armour and phase 3 grants 200.
            s.armour = ph == 2 ? 240 : 200;                    // ticks of armour
            g.setArmoured(true);
            s.wantsSummon = true;          // the entity handles the summon
            // The expression is zero, which is SPELL_NONE, so a phase change cancels whatever
            // spell was being cast.
            s.spell = SPELL_VOLLEY ^ SPELL_VOLLEY;             // interrupting himself costs him
            s.marks.clear();
            level.broadcastEntityEvent(g, (byte) 93);          // ice flies off him
            level.playSound(null, g.getX(), g.getY(), g.getZ(),
                    JotunRegistry.ROAR.get(), SoundSource.HOSTILE, 4f, 0.45f);
            for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, g.getBoundingBox().inflate(40))) {
                ScreenFx.shake(p, 30, 0.6f);
            }
            ring(level, g.position(), 7, ParticleTypes.SNOWFLAKE);
        }

        // the armour wears off on its own schedule
        if (s.armour > 0) {
            // Armour expires by time here; lightning in hurt() can end it sooner through
            // breakArmour().
            if (--s.armour == 0) {
                g.setArmoured(false);
            } else if (s.clock % 3 == 0) {
                // ice circles around his flanks
                double a = s.clock * 0.3;
                level.sendParticles(new DustParticleOptions(RIME, 1.2f),
                        g.getX() + Math.cos(a) * 1.8, g.getY() + 1.0 + (s.clock % 30) * 0.18,
                        g.getZ() + Math.sin(a) * 1.8, 1, 0, 0, 0, 0);
            }
        }

        // Phase pace scales the cooldown set after each move; in phase 3 the thrust cooldown
        // becomes (int)(34 * 0.6) = 20 ticks instead of 34.
        float pace = s.phase == 3 ? 0.6f : s.phase == 2 ? 0.78f : 1.0f;
        // Cooldowns keep counting down while a spell is being cast, so the next move can be ready
        // as soon as the current one ends.
        s.volleyCd--;
        s.spikesCd--;
        s.novaCd--;
        s.stormCd--;
        s.thrustCd--;
        s.wallCd--;
        s.graspCd--;
        // The && binds before the ||: the decoy is cleared when its countdown reaches zero, or at
        // any time once it has died. A decoy with no countdown (decoyT already zero) stays until
        // it dies.
        if (s.decoyT > 0 && --s.decoyT == 0 || (s.decoy != null && !s.decoy.isAlive())) {
            s.decoy = null;
            s.decoyT = 0;
        }

        LivingEntity target = target(g, level, s);
        if (target != null) {
            g.setTarget(target);
            g.getLookControl().setLookAt(target, 20f, 20f);
        }

        // While a spell runs he stands still and no other move can start; tick() returns after
        // stepping the spell.
        if (s.spell != SPELL_NONE) {
            g.getNavigation().stop();
            spell(g, level, s, target);
            return;
        }
        if (target == null) return;

        double d = g.distanceTo(target);
        // Melee reach grows with his width; a 4-block-wide giant reaches 5.2 blocks.
        double reach = 3.2 + g.getBbWidth() * 0.5;

        // pick a move by range, phase and cooldowns
        if (d <= reach + 0.5 && s.thrustCd <= 0) {
            begin(g, s, SPELL_THRUST, (byte) 96);
            s.thrustCd = (int) (34 * pace);
            return;
        }
        // The nova also fires at any range while a decoy is active, and the nova itself clears the
        // decoy.
        if (s.phase >= 2 && s.novaCd <= 0 && (d < 9 || s.decoy != null)) {
            begin(g, s, SPELL_NOVA, (byte) 95);
            s.novaCd = (int) (260 * pace);
            return;
        }
        if (s.phase >= 3 && s.graspCd <= 0 && d > 4.0 && d < 24.0 && !(target instanceof TricksterEntity)) {
            begin(g, s, SPELL_GRASP, (byte) 98);
            s.graspCd = (int) (220 * pace);
            // The grasp target point is frozen at cast start, so moving away during the 24-tick
            // warning escapes it.
            s.aim = new Vec3(target.getX(), floorY(level, target.position()), target.getZ());
            return;
        }
        if (s.phase >= 3 && s.stormCd <= 0) {
            begin(g, s, SPELL_STORM, (byte) 94);
            s.stormCd = (int) (240 * pace);
            stormMarks(g, level, s, target);
            return;
        }
        if (s.phase >= 2 && s.wallCd <= 0 && d > 7.0 && d < 28.0) {
            begin(g, s, SPELL_WALL, (byte) 97);
            s.wallCd = (int) (200 * pace);
            wallMarks(g, level, s, target);
            return;
        }
        if (s.spikesCd <= 0 && d > 5.0 && d < 26.0) {
            begin(g, s, SPELL_SPIKES, (byte) 94);
            s.spikesCd = (int) (150 * pace);
            spikeMarks(g, level, s, target);
            return;
        }
        if (s.volleyCd <= 0 && d > 6.0 && g.hasLineOfSight(target)) {
            begin(g, s, SPELL_VOLLEY, (byte) 94);
            s.volleyCd = (int) (90 * pace);
            return;
        }
        // else: walk in, staying inside the arena
        if (d > reach - 0.5 && s.clock % 8 == 0) {
            Vec3 to = target.position();
            if (s.arenaCentre != null && to.distanceTo(s.arenaCentre) > s.arenaR) {
                to = s.arenaCentre.add(to.subtract(s.arenaCentre).normalize().scale(s.arenaR - 2));
            }
            g.getNavigation().moveTo(to.x, to.y, to.z, s.phase == 3 ? 1.3 : 1.1);
        }
    }

    /**
     * Resets spellT so each spell's timing restarts from tick 1, and broadcasts the anim byte as
     * an entity event.
     */
    private static void begin(FrostGiantEntity g, State s, int spell, byte anim) {
        s.spell = spell;
        s.spellT = 0;
        g.level().broadcastEntityEvent(g, anim);
    }

    /** The decoy while it lives, else the nearest foe; among tricksters only clones count. */
    private static LivingEntity target(FrostGiantEntity g, ServerLevel level, State s) {
        // Searches 48 blocks horizontally and 16 vertically for foes as decided by foeOf, then
        // takes the nearest by squared distance; returns null when none are found.
        if (s.decoy != null && s.decoy.isAlive()) return s.decoy;
        List<LivingEntity> foes = level.getEntitiesOfClass(LivingEntity.class, g.getBoundingBox().inflate(48, 16, 48),
                o -> g.foeOf(o) && !(o instanceof TricksterEntity tr && !tr.isClone()));
        return foes.stream().min(Comparator.comparingDouble(o -> o.distanceToSqr(g))).orElse(null);
    }

    private static void spell(FrostGiantEntity g, ServerLevel level, State s, LivingEntity target) {
        // spellT is pre-incremented, so the first tick of every spell sees t == 1.
        int t = ++s.spellT;
        switch (s.spell) {
            case SPELL_SPIKES -> {
                // The warning lasts 26 ticks in phase 1 and 20 later. After it, spears rise two
                // marks per tick: in phase 1, t = 26 fires marks 0 and 1 and t = 27 fires marks 2
                // and 3. With 10 marks the last pair fires at t = 30 and the spell ends at t = 31,
                // when i0 reaches 10.
                int warn = s.phase == 1 ? 26 : 20;
                if (t < warn) {
                    // the spears can be seen coming
                    if (t % 3 == 0) {
                        for (Vec3 m : s.marks) {
                            level.sendParticles(new DustParticleOptions(DEEP, 1.3f),
                                    m.x, m.y + 0.1, m.z, 1, 0.3, 0.0, 0.3, 0.0);
                            level.sendParticles(ParticleTypes.SNOWFLAKE, m.x, m.y + 0.2, m.z,
                                    1, 0.2, 0.05, 0.2, 0.01);
                        }
                    }
                    return;
                }
                // two spears a tick along the marks
                int i0 = (t - warn) * 2;
                for (int i = i0; i < i0 + 2 && i < s.marks.size(); i++) {
                    spike(g, level, s.marks.get(i), 13f);
                }
                if (i0 >= s.marks.size()) {
                    s.spell = SPELL_NONE;
                    s.marks.clear();
                }
            }
            case SPELL_VOLLEY -> {
                // Charges for 13 ticks with particles at the staff head, throws at t = 14 and
                // frees him at t = 22. The throw is skipped if the target is gone or dead.
                if (t == 6) {
                    level.playSound(null, g.getX(), g.getY(), g.getZ(),
                            SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 1.5f, 0.6f);
                }
                if (t < 14) {
                    Vec3 orb = staffHead(g);
                    level.sendParticles(new DustParticleOptions(RIME, 1.4f),
                            orb.x, orb.y, orb.z, 3, 0.25, 0.25, 0.25, 0.0);
                }
                if (t == 14 && target != null && target.isAlive()) {
                    int shards = s.phase == 1 ? 5 : 7;
                    for (int i = 0; i < shards; i++) {
                        // Shards fan symmetrically around the aim: 5 shards in phase 1 give
                        // offsets of -14, -7, 0, 7 and 14; 7 shards later give -18 to 18 in steps
                        // of 6.
                        float spread = (i - (shards - 1) / 2f) * (s.phase == 1 ? 7f : 6f);
                        IceShardEntity.throwRime(g, staffHead(g), target, spread);
                    }
                    level.playSound(null, g.getX(), g.getY(), g.getZ(),
                            SoundEvents.TRIDENT_THROW.value(), SoundSource.HOSTILE, 2f, 0.5f);
                }
                if (t >= 22) s.spell = SPELL_NONE;
            }
            case SPELL_NOVA -> {
                int warn = 30;
                // The centre is read each tick, but he is held still while casting, so the ring
                // and the blast share one point.
                Vec3 c = g.position();
                if (t < warn) {
                    // The warning ring shrinks from about 10.67 blocks at t = 1 to about 1.33 at t
                    // = 29, then the blast fires at t = 30 and the spell ends after t = 48.
                    double r = 10 * (1 - t / (double) warn) + 1;
                    for (int i = 0; i < 24; i++) {
                        double a = i * Math.PI * 2 / 24 + t * 0.2;
                        level.sendParticles(ParticleTypes.SNOWFLAKE,
                                c.x + Math.cos(a) * r, c.y + 0.4, c.z + Math.sin(a) * r,
                                1, 0, 0.1, 0, 0);
                    }
                    if (t == 1) {
                        level.playSound(null, c.x, c.y, c.z,
                                SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 2f, 0.5f);
                    }
                    return;
                }
                if (t == warn) {
                    nova(g, level, s, c);
                } else if (t > warn + 18) {
                    s.spell = SPELL_NONE;
                }
            }
            case SPELL_STORM -> {
                int warn = 30;
                if (t < warn) {
                    if (t % 3 == 0) {
                        for (Vec3 m : s.marks) {
                            for (int i = 0; i < 8; i++) {
                                double a = i * Math.PI / 4 + t * 0.1;
                                level.sendParticles(new DustParticleOptions(RIME, 1.0f),
                                        m.x + Math.cos(a) * 1.6, m.y + 0.1, m.z + Math.sin(a) * 1.6,
                                        1, 0, 0, 0, 0);
                            }
                        }
                    }
                    // The falling ice props are spawned at t = 18, 13 blocks above each mark,
                    // twelve ticks before the impact at t = 30.
                    if (t == warn - 12) {
                        for (Vec3 m : s.marks) {
                            JotunProps.spawn(level, Blocks.ICE.defaultBlockState(), m.add(0, 13, 0),
                                    0.7f, 2.6f, 0.7f, new Vec3(0, -1.1, 0), 0.0, 11);
                        }
                    }
                    return;
                }
                if (t == warn) {
                    for (Vec3 m : s.marks) {
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ICE.defaultBlockState()),
                                m.x, m.y + 0.5, m.z, 30, 0.6, 0.3, 0.6, 0.2);
                        level.playSound(null, m.x, m.y, m.z,
                                SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1.2f, 0.7f);
                        // Each mark strikes every foe within 1.8 blocks horizontally and 2.5
                        // vertically. A foe standing between two close marks can be struck by
                        // both.
                        for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                                new AABB(m, m).inflate(1.8, 2.5, 1.8), g::foeOf)) {
                            g.kingStrike(o, 10f, 0.4);
                        }
                    }
                    // Marks are cleared at impact, so the remaining 10 ticks are recovery only.
                    s.marks.clear();
                } else if (t > warn + 10) {
                    s.spell = SPELL_NONE;
                }
            }
            case SPELL_THRUST -> {
                if (t == 15) {
                    // Resolves at t = 15 in a box centred 0.7 of his reach straight ahead along
                    // his yaw, ignoring pitch, then ends at t = 25.
                    double reach = 3.6 + g.getBbWidth() * 0.5;
                    Vec3 fwd = Vec3.directionFromRotation(0, g.getYRot());
                    Vec3 hit = g.position().add(fwd.scale(reach * 0.7));
                    for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(hit, hit).inflate(2.6, 3.0, 2.6), g::foeOf)) {
                        g.kingStrike(o, 16f, 1.4);
                    }
                    level.playSound(null, g.getX(), g.getY(), g.getZ(),
                            SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.6f, 0.5f);
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                            hit.x, hit.y + 1.4, hit.z, 3, 1.0, 0.3, 1.0, 0);
                }
                if (t >= 25) s.spell = SPELL_NONE;
            }
            case SPELL_WALL -> {
                int warn = 22;
                if (t < warn) {
                    // mark where the wall will rise
                    if (t % 2 == 0) {
                        for (Vec3 m : s.marks) {
                            level.sendParticles(new DustParticleOptions(DEEP, 1.4f),
                                    m.x, m.y + 0.1, m.z, 1, 0.2, 0.0, 0.2, 0.0);
                        }
                    }
                    if (t == 1) {
                        level.playSound(null, g.getX(), g.getY(), g.getZ(),
                                SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 1.6f, 0.5f);
                    }
                    return;
                }
                if (t == warn) {
                    // Raising happens once at t = 22; the spell keeps him busy until after t = 34.
                    raiseWall(g, level, s);
                } else if (t > warn + 12) {
                    s.spell = SPELL_NONE;
                    s.marks.clear();
                }
            }
            case SPELL_GRASP -> {
                // a cage of ice closes around one foe at the mark and holds them
                int warn = 24;
                Vec3 mark = s.aim;
                // Ends at once if no aim point was set, so grasp() is never called without a mark.
                if (mark == null) {
                    s.spell = SPELL_NONE;
                    return;
                }
                if (t < warn) {
                    // a shrinking ring shows the mark
                    double r = 3.2 * (1 - t / (double) warn) + 1.4;
                    for (int i = 0; i < 14; i++) {
                        double a = i * Math.PI * 2 / 14 + t * 0.25;
                        level.sendParticles(new DustParticleOptions(RIME, 1.2f),
                                mark.x + Math.cos(a) * r, mark.y + 0.15, mark.z + Math.sin(a) * r,
                                1, 0, 0.05, 0, 0);
                    }
                    // snow trails from his hand to the mark
                    if (t % 4 == 0) {
                        // Six snowflakes are spaced along the line from his left hand to a point
                        // one block above the mark.
                        Vec3 hand = leftHand(g);
                        Vec3 d = mark.add(0, 1, 0).subtract(hand);
                        for (int i = 0; i < 6; i++) {
                            Vec3 q = hand.add(d.scale((i + (t % 4) * 0.25) / 6.0));
                            level.sendParticles(ParticleTypes.SNOWFLAKE, q.x, q.y, q.z, 1, 0.1, 0.1, 0.1, 0);
                        }
                    }
                    if (t == 1) {
                        level.playSound(null, mark.x, mark.y, mark.z,
                                SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.6f, 0.7f);
                    }
                    return;
                }
                if (t == warn) {
                    // Fires once at t = 24 and ends after t = 32, clearing the aim point.
                    grasp(g, level, s, mark);
                } else if (t > warn + 8) {
                    s.spell = SPELL_NONE;
                    s.aim = null;
                }
            }
            default -> s.spell = SPELL_NONE;
        }
    }

    /** Position of his left hand, scaled to his size. */
    static Vec3 leftHand(FrostGiantEntity g) {
        // Rotates a fixed offset, 0.8 sideways and 1.2 forward, by body yaw and scales it and the
        // 2.6 height by the entity scale.
        double yaw = Math.toRadians(g.yBodyRot);
        double sc = g.getScale();
        return g.position().add(Math.cos(yaw) * 0.8 * sc - Math.sin(yaw) * 1.2 * sc,
                2.6 * sc, Math.sin(yaw) * 0.8 * sc + Math.cos(yaw) * 1.2 * sc);
    }

    // ---------- the wall (real blocks, placed by the server) ----------

    private static void wallMarks(FrostGiantEntity g, ServerLevel level, State s, LivingEntity target) {
        // Lays nine marks on a line across the direction toward the target, one per block from -4
        // to +4, snapped to block centres and dropped to the floor. The line is centred at 40
        // percent of the distance to the target but never closer than 4 blocks; at 20 blocks away
        // it sits 8 blocks out. No marks are made when the target is directly above or below him.
        s.marks.clear();
        Vec3 from = g.position();
        Vec3 to = target.position();
        Vec3 dir = to.subtract(from).multiply(1, 0, 1);
        if (dir.lengthSqr() < 1e-4) return;
        dir = dir.normalize();
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        // the wall goes up between him and you, not under his feet or yours
        Vec3 c = from.add(dir.scale(Math.max(4.0, from.distanceTo(to) * 0.4)));
        for (int i = -4; i <= 4; i++) {
            Vec3 p = c.add(side.scale(i));
            s.marks.add(new Vec3(Math.floor(p.x) + 0.5, floorY(level, p), Math.floor(p.z) + 0.5));
        }
    }

    private static void raiseWall(FrostGiantEntity g, ServerLevel level, State s) {
        // Each mark becomes a column up to 3 blocks high. Only empty air with no living entity
        // inside is filled, and each placed block's melt tick is recorded.
        if (s.marks.isEmpty()) return;
        int n = 0;
        for (Vec3 m : s.marks) {
            for (int h = 0; h < 3; h++) {
                BlockPos pos = BlockPos.containing(m.x, m.y + h, m.z);
                // only into air, and never inside an entity
                if (level.getBlockState(pos).isAir()
                        && level.getEntitiesOfClass(LivingEntity.class, new AABB(pos)).isEmpty()) {
                    // n counts blocks actually placed, so the blue-ice pattern follows placement
                    // order rather than mark position.
                    var ice = ((n + h) % 3 == 0) ? Blocks.BLUE_ICE.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState();
                    MockJotunheim.set(level, pos, ice, 3);
                    // Higher blocks last 4 ticks longer per level: 150, 154 and 158 ticks after
                    // being raised.
                    s.walls.put(pos, s.clock + WALL_TICKS + h * 4);
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ice),
                            m.x, m.y + h + 0.5, m.z, 6, 0.3, 0.3, 0.3, 0.1);
                    n++;
                }
            }
        }
        // sound and shake as it rises
        Vec3 c = s.marks.get(s.marks.size() / 2);
        level.playSound(null, c.x, c.y, c.z, JotunRegistry.SHATTER.get(), SoundSource.HOSTILE, 2f, 0.6f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_PLACE, SoundSource.HOSTILE, 2f, 0.5f);
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, g.getBoundingBox().inflate(40))) {
            ScreenFx.shake(p, 10, 0.4f);
        }
    }

    /** Melts the wall blocks whose time is up, or all of them when {@code beaten}. Blocks that are
     *  no longer ice are only forgotten. */
    static void meltWalls(ServerLevel level, State s, boolean beaten) {
        // Iterates over a copy so entries can be removed from walls inside the loop.
        if (s.walls.isEmpty()) return;
        for (var e : java.util.Map.copyOf(s.walls).entrySet()) {
            if (!beaten && s.clock < e.getValue()) continue;
            net.minecraft.core.BlockPos pos = e.getKey();
            s.walls.remove(pos);
            BlockState had = level.getBlockState(pos);
            // Only packed or blue ice is set to air, so a block changed since it was placed is
            // left as it stands.
            if (had.is(Blocks.PACKED_ICE) || had.is(Blocks.BLUE_ICE)) {
                MockJotunheim.set(level, pos, Blocks.AIR.defaultBlockState(), 3);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, had),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 5, 0.3, 0.3, 0.3, 0.05);
            }
        }
    }

    // ---------- grasp ----------

    private static void grasp(FrostGiantEntity g, ServerLevel level, State s, Vec3 mark) {
        // Plays the burst even when nobody is caught. Only the first non-trickster foe found
        // within 1.7 blocks horizontally and 2.5 vertically is caught, in the order the entity
        // query returns them.
        level.playSound(null, mark.x, mark.y, mark.z, JotunRegistry.SHATTER.get(), SoundSource.HOSTILE, 1.6f, 0.9f);
        level.playSound(null, mark.x, mark.y, mark.z, SoundEvents.PLAYER_HURT_FREEZE, SoundSource.HOSTILE, 2.0f, 0.6f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLUE_ICE.defaultBlockState()),
                mark.x, mark.y + 0.8, mark.z, 40, 0.8, 0.8, 0.8, 0.15);
        level.sendParticles(ParticleTypes.SNOWFLAKE, mark.x, mark.y + 1, mark.z, 30, 0.8, 1.0, 0.8, 0.05);

        LivingEntity caught = null;
        for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(mark, mark).inflate(1.7, 2.5, 1.7), g::foeOf)) {
            if (o instanceof TricksterEntity) continue;
            caught = o;
            break;
        }
        if (caught == null) return;   // nobody at the mark

        // the cage, rising around the feet
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3;
            JotunProps.spawn(level, Blocks.BLUE_ICE.defaultBlockState(),
                    caught.position().add(Math.cos(a) * 0.7, 0, Math.sin(a) * 0.7),
                    0.35f, 1.3f, 0.35f, Vec3.ZERO, 0.0, 52);
        }
        caught.hurt(g.damageSources().mobAttack(g), 12f);
        FrostGiantEntity.chill(caught, 110);

        // held in place for a while
        s.held = caught;
        s.heldAt = caught.position();
        s.heldT = 50;
        // a volley follows soon after
        s.volleyCd = Math.min(s.volleyCd, 14);
    }

    /**
     * Releases when the counter runs out, the held foe dies or he is beaten. The counter is read
     * before it is decremented, so a hold of 50 lasts through 50 more ticks.
     */
    private static void grip(FrostGiantEntity g, ServerLevel level, State s) {
        if (s.held == null) return;
        if (s.heldT-- <= 0 || !s.held.isAlive() || s.beaten) {
            s.held = null;
            return;
        }
        LivingEntity h = s.held;
        // Snaps the foe back only after it drifts more than about 0.55 blocks, which is the square
        // root of 0.3.
        if (h.position().distanceToSqr(s.heldAt) > 0.3) h.teleportTo(s.heldAt.x, s.heldAt.y, s.heldAt.z);
        // Horizontal motion and any upward motion are zeroed, so the foe can still fall but not
        // jump or be knocked away; hurtMarked makes the server send the new velocity to the
        // client.
        h.setDeltaMovement(0, Math.min(0, h.getDeltaMovement().y), 0);
        h.hurtMarked = true;
        // A held player's freeze ticks grow by 3 a tick and are capped at 140.
        if (h instanceof ServerPlayer p) p.setTicksFrozen(Math.min(140, p.getTicksFrozen() + 3));
        if (s.heldT % 5 == 0) {
            level.sendParticles(ParticleTypes.SNOWFLAKE, h.getX(), h.getY() + 0.8, h.getZ(), 4, 0.4, 0.5, 0.4, 0.02);
        }
    }

    /** Position of his staff head, scaled to his size. */
    static Vec3 staffHead(FrostGiantEntity g) {
        // The staff head sits 0.9 blocks to the side opposite the left hand and 3.9 up, both
        // scaled with the entity.
        double yaw = Math.toRadians(g.yBodyRot);
        double sc = g.getScale();
        return g.position().add(-Math.cos(yaw) * 0.9 * sc, 3.9 * sc, -Math.sin(yaw) * 0.9 * sc);
    }

    // ---------- spears ----------

    private static void spikeMarks(FrostGiantEntity g, ServerLevel level, State s, LivingEntity target) {
        // Marks a straight run toward the target every 1.4 blocks, starting 2.5 out and reaching 6
        // blocks past the target, capped at 30. From phase 2 it adds two runs rotated 24 degrees
        // to each side that reach 80 percent as far. At 10 blocks the run length is 16, giving 10
        // centre marks and 7 on each side run.
        s.marks.clear();
        Vec3 from = g.position();
        Vec3 to = target.position();
        Vec3 dir = to.subtract(from).multiply(1, 0, 1);
        if (dir.lengthSqr() < 1e-4) return;
        dir = dir.normalize();
        double len = Math.min(30, from.distanceTo(to) + 6);

        // a run out toward you
        for (double d = 2.5; d <= len; d += 1.4) {
            Vec3 p = from.add(dir.scale(d));
            s.marks.add(new Vec3(p.x, floorY(level, p), p.z));
        }
        // a fan on either side, from phase 2
        if (s.phase >= 2) {
            for (int side = -1; side <= 1; side += 2) {
                double a = Math.toRadians(24 * side);
                double c = Math.cos(a), sn = Math.sin(a);
                Vec3 d2 = new Vec3(dir.x * c - dir.z * sn, 0, dir.x * sn + dir.z * c);
                for (double d = 3.0; d <= len * 0.8; d += 1.6) {
                    Vec3 p = from.add(d2.scale(d));
                    s.marks.add(new Vec3(p.x, floorY(level, p), p.z));
                }
            }
        }
    }

    private static void spike(FrostGiantEntity g, ServerLevel level, Vec3 m, float dmg) {
        // One spear in three is blue ice. Width and height are random within 0.55 to 0.95 and 1.8
        // to 3.2.
        var ice = level.random.nextInt(3) == 0 ? Blocks.BLUE_ICE.defaultBlockState() : Blocks.PACKED_ICE.defaultBlockState();
        float w = 0.55f + level.random.nextFloat() * 0.4f;
        float h = 1.8f + level.random.nextFloat() * 1.4f;
        // The first prop starts fully underground and rises; the second stands at the mark for 26
        // ticks.
        JotunProps.spawn(level, ice, m.add(0, -h, 0), w, h, w, new Vec3(0, h / 4, 0), 0.0, 4);
        JotunProps.spawn(level, ice, m.add(0, -0.05, 0), w, h, w, Vec3.ZERO, 0.0, 26);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ice),
                m.x, m.y + 0.3, m.z, 12, 0.4, 0.2, 0.4, 0.15);
        level.playSound(null, m.x, m.y, m.z, JotunRegistry.SHATTER.get(),
                SoundSource.HOSTILE, 0.8f, 1.2f + level.random.nextFloat() * 0.3f);
        for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(m, m).inflate(1.3, 2.0, 1.3), g::foeOf)) {
            // clones take only a token hit
            if (o instanceof TricksterEntity tr && tr.isClone()) {
                o.hurt(g.damageSources().mobAttack(g), 1f);
                continue;
            }
            // The knock-up and chill are applied only when the hurt call reports that damage was
            // taken.
            if (o.hurt(g.damageSources().mobAttack(g), dmg * POWER)) {
                o.push(0, 0.7, 0);
                o.hurtMarked = true;
                FrostGiantEntity.chill(o, 50);
            }
        }
    }

    // ---------- nova ----------

    private static void nova(FrostGiantEntity g, ServerLevel level, State s, Vec3 c) {
        // Damages every foe within 10 blocks of the centre except tricksters: clones take 1 point
        // and other tricksters nothing. Damage falls linearly from 14 at the centre to 7 at the
        // edge, times POWER, so 21 and 10.5. Each hit foe is also pushed outward and slowed.
        double r = 10;
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5f, 0.6f);
        level.playSound(null, c.x, c.y, c.z, JotunRegistry.SHATTER.get(), SoundSource.HOSTILE, 3.0f, 0.5f);
        ring(level, c, r, ParticleTypes.CLOUD);
        ring(level, c, r * 0.6, ParticleTypes.SNOWFLAKE);
        level.sendParticles(ParticleTypes.SNOWFLAKE, c.x, c.y + 2, c.z, 160, r * 0.45, 1.5, r * 0.45, 0.2);

        // clones take a token hit, other tricksters none; damage falls off with distance
        for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class,
                g.getBoundingBox().inflate(r, 4, r), g::foeOf)) {
            double d = o.position().distanceTo(c);
            if (d > r) continue;
            if (o instanceof TricksterEntity tr && tr.isClone()) {
                o.hurt(g.damageSources().mobAttack(g), 1f);
                continue;
            }
            if (o instanceof TricksterEntity) continue;
            o.hurt(g.damageSources().mobAttack(g), (float) (14 * (1 - 0.5 * (d / r))) * POWER);
            // A foe standing exactly at the centre has no outward direction.
            Vec3 dir = o.position().subtract(c).normalize();
            o.push(dir.x * 1.6, 0.6, dir.z * 1.6);
            o.hurtMarked = true;
            FrostGiantEntity.chill(o, 100);
            o.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 2, false, true));
        }
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, g.getBoundingBox().inflate(30))) {
            ScreenFx.shake(p, 18, 0.8f);
            ScreenFx.flash(p, 0xDDF4FF, 6);
        }
        // the nova clears any decoy
        s.decoy = null;
        s.decoyT = 0;
    }

    // ---------- storm ----------

    private static void stormMarks(FrostGiantEntity g, ServerLevel level, State s, LivingEntity target) {
        // The first mark is at the target's feet. Nine more are scattered 2 to 8 blocks around the
        // point where the target would be after 10 more ticks at its current velocity, which
        // punishes running in a straight line.
        s.marks.clear();
        Vec3 c = target.position().add(target.getDeltaMovement().scale(10));  // where you are GOING
        s.marks.add(new Vec3(target.getX(), floorY(level, target.position()), target.getZ()));
        for (int i = 0; i < 9; i++) {
            double a = level.random.nextDouble() * Math.PI * 2;
            double r = 2 + level.random.nextDouble() * 6;
            Vec3 p = c.add(Math.cos(a) * r, 0, Math.sin(a) * r);
            s.marks.add(new Vec3(p.x, floorY(level, p), p.z));
        }
    }

    /**
     * Scans down from 2 blocks above the point through 8 blocks and returns the top of the first
     * block with a collision shape. If none is found, for instance over a deep drop, it returns
     * the point's own block height.
     */
    static double floorY(ServerLevel level, Vec3 at) {
        BlockPos b = BlockPos.containing(at.x, at.y + 2, at.z);
        for (int i = 0; i < 8; i++) {
            BlockPos q = b.below(i);
            if (!level.getBlockState(q).getCollisionShape(level, q).isEmpty()) return q.getY() + 1;
        }
        return Mth.floor(at.y);
    }

    static void ring(ServerLevel level, Vec3 c, double r, SimpleParticleType type) {
        // The ring uses six particles per block of radius, with at least 16: radius 7 gives 42 and
        // radius 10 gives 60.
        int n = (int) Math.max(16, r * 6);
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            level.sendParticles(type, c.x + Math.cos(a) * r, c.y + 0.4, c.z + Math.sin(a) * r,
                    1, 0.1, 0.1, 0.1, 0.05);
        }
    }
}
