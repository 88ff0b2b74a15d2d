/*
 * Runs the boss beat in the chapter 6 yard as a per-tick state machine. tick dispatches on st.sub:
 * 0 intro, 1 overwhelmed, 2 and 3 fight, 4 spent, 5 finisher, and any other value the ride out.
 * Each stage moves to the next by calling Ch6.sub. All of them share one Ch6.State, which holds
 * the boss, its effect entities, the current move, that move's tick counter mt, a counter n, a bit
 * or hit field m and an aim point. Inside the fight, st.move names the running attack; rest and
 * endMove return it to -1, the walking state, and nextAt sets how many walking ticks pass before
 * pick chooses again. Positions are written in city-local coordinates and turned into world ones
 * through Ch6.c and Ch6.cb.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.hellfire.ch6.Ch6BossEntity;
import com.melmelix.flashback.hellfire.ch6.Ch6FxEntity;
import com.melmelix.flashback.hellfire.ch6.Ch6Net;
import com.melmelix.flashback.hellfire.finale.BlackheartEntity;
import com.melmelix.flashback.hellfire.story.StoryRegistry;
import com.melmelix.flashback.hellfire.story.ch6.Ch6Plan;
import com.melmelix.rider.chain.ChainRegistry;
import com.melmelix.rider.cycle.CycleRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Beat 11 of the Hellfire show: the Gressil fight in the chapter 6 yard. The intro cutscene,
 * the overwhelmed phase where the rider is thrown into the walls, the two-phase fight, the
 * chain finisher, and the ride out.
 */
final class Ch6Gressil {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private Ch6Gressil() {}

    /** Yard centre and bounds, in city-local coordinates. */
    static final double CX = 50.5, CZ = -54.5;
    /**
     * Local x and z limits of the yard walls. clampYard keeps points 1.6 blocks inside them and
     * clampToYard uses them with a 2 block margin.
     */
    static final double X0 = 36.6, X1 = 64.4, Z0 = -70.4, Z1 = -38.6;
    /**
     * Boss spawn and cap health. The first phase ends at 55% of max health, which is 165 for this
     * value.
     */
    static final float HEALTH = 300f;

    /**
     * Move codes stored in st.move, where -1 means walking between attacks. pick only draws from
     * the first six codes; M_STUN, M_CATCH and M_PHASE are set directly by fight and transition.
     */
    static final int M_SMASH = 0, M_SWEEP = 1, M_CHARGE = 2, M_HURL = 3, M_STOMP = 4, M_SPIKES = 5, M_STUN = 6,
            M_CATCH = 7, M_PHASE = 99;
    /**
     * Translation key for the boss bar; the wrath phase appends ".wrath" to it.
     */
    static final String NAME = "entity.melmelix.hf_gressil";

    /** The rider's start at the open end of the yard, and the far end where Blackheart stands. */
    static final double START_Z = CZ + 14;
    /**
     * With CZ = -54.5, START_Z is local -40.5 near the open end and FAR_Z is -66.0 at the far
     * wall.
     */
    static final double FAR_Z = CZ - 11.5;

    /** Telegraph and impact colours. */
    static final int RED = 0xFF3A14, AMBER = 0xFFA020;

    /** Length of the finisher, in ticks. */
    static final int FINISH_TICKS = 250;

    // ───────────────────────── dispatch ─────────────────────────

    static void enter(Hellfire.Show s, ServerPlayer p, boolean fast) {
        // Sets everything up for a direct jump into the beat: the yard is built, the rider is
        // carried to the start facing yaw 180, and the bike is parked outside the yard.
        s.setMood(p, 2);
        // Only enter calls ground; arrive assumes the yard is already built.
        ground(s);
        Ch6.rider(p, true, 1, false);
        Ch6.carryCity(s, p, CX, 64, START_Z, 180);
        HfRider.bike(s, p, Ch6.c(s, CX - 3.5, 64, 2.5), 270f);
    }

    /** Builds the yard and touches the whole patch so it is restored later. */
    static void ground(Hellfire.Show s) {
        // The rebuilt box is widened by 2 blocks on each side of the YARD x and z ranges and by 30
        // blocks past its last z, running from y 63 to 83. The same box is then touched so it is
        // restored later.
        Ch6Depot.mendStation(s);
        int[] y = Ch6Plan.YARD;
        Ch6.rebuildCity(s, y[0] - 2, 63, y[2] - 2, y[1] + 2, 83, y[3] + 30);
        Ch6.touchCity(s, y[0] - 2, 63, y[2] - 2, y[1] + 2, 83, y[3] + 30);
        // Uses the same hold on the centre as arrive, with the same argument of 4.
        s.hold(Ch6.c(s, CX, 64, CZ), 4);
    }

    static void arrive(Hellfire.Show s, ServerPlayer p) {
        // Creates the chapter state on first arrival. A state that already exists is reused, and
        // its per-beat fields are cleared just below.
        if (s.ch6 == null) s.ch6 = new Ch6.State();
        Ch6.State st = s.ch6;
        s.beat = 11;
        s.danger = false;
        s.downed = false;
        int[] y = Ch6Plan.YARD;
        Ch6.touchCity(s, y[0] - 2, 63, y[2] - 2, y[1] + 2, 83, y[3] + 30);
        s.hold(Ch6.c(s, CX, 64, CZ), 4);
        Ch6Depot.fresh(st);
        // Drops any leftover camera shot list and tracker so that intro's first tick builds a
        // fresh schedule.
        st.shots = null;
        st.trk = null;
        Ch6.rider(p, true, 1, false);
        // Only drop the bike and carry the rider in when he is not already riding the stunt double.
        if (st.dbl == null || st.dbl.isRemoved() || p.getVehicle() != st.dbl) {
            Ch6Depot.dropBike(s, p, st);
            double x = Ch6.lx(s, p.getX()), z = Ch6.lz(s, p.getZ());
            if (!Ch6Plan.yardOpen((int) Math.floor(x), (int) Math.floor(z))) {
                Ch6.carryCity(s, p, CX, 64, START_Z, 180);
            }
        }
        HfRider.bike(s, p, Ch6.c(s, CX - 3.5, 64, 2.5), 270f);
        // Starts at stage 0 (the intro) and switches the show into the chapter 6 phase, whose
        // ticks are routed to tick.
        Ch6.sub(s, 0);
        s.go(Hellfire.Phase.CH6);
    }

    static void tick(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        // The dispatch may change st.sub, for example when intro hands over to stage 1, so the
        // stage ran this tick and the one read below can differ.
        switch (st.sub) {
            case 0 -> intro(s, p, st);
            case 1 -> overwhelmed(s, p, st);
            case 2, 3 -> fight(s, p, st);
            case 4 -> spent(s, p, st);
            case 5 -> finisher(s, p, st);
            default -> ride(s, p, st);
        }
        // Score level follows the fight's stage; nothing outside it.
        int sub = s.ch6 != null ? s.ch6.sub : -1;
        Ch6.score(p, s.ch6, sub >= 1 && sub <= 4
                ? (sub == 3 ? 5 : 4) : 0);
    }

    // ───────────────────────── intro ─────────────────────────

    static void intro(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        // st.t is the stage clock. A negative value makes intro do nothing for that tick.
        int t = st.t;
        if (t < 0) return;
        Vec3 start = Ch6.c(s, CX, 64, START_Z);
        Vec3 far = Ch6.c(s, CX, 64, FAR_Z);
        Vec3 mid = Ch6.c(s, CX, 64, CZ);
        // Point near the start where the hanging chain is, used for the chain-break sound at t
        // 452.
        Vec3 hook = Ch6.c(s, CX - 15, 66.6, START_Z + 1);
        if (t == 0) {
            // Remember where the stunt double stood, for the sparks below.
            if (st.dbl != null && !st.dbl.isRemoved()) {
                Vec3 kept = st.dbl.position();
                HfCine.unstunt(s, p, st.dbl, false);
                st.aim = kept;
            } else st.aim = null;
            Ch6.put(p, start, 180f, 0f);
            st.cameo = Finale.blackheartCameo(s, far, 0f);
            st.shots = Ch6Shots.stationShots();
            Hellfire.playTo(p, StoryRegistry.FOREBODE.get(), 0.9f, 0.8f);
            Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 0.7f, 0.7f);
        }
        // Plays the station camera schedule, which is 502 ticks long; the handover below triggers
        // at that same tick.
        Ch6Depot.shots(s, p, st, st.shots, t, 502, true);
        if (t > 4 && t < 60 && t % 3 == 0 && st.aim != null) {
            Ch6.parts(s, ParticleTypes.FLAME, st.aim.add(0, 0.6, 0), 6, 0.7, 0.4, 0.7, 0.03);
            Ch6.parts(s, ParticleTypes.LARGE_SMOKE, st.aim.add(0, 1.0, 0), 1, 0.5, 0.3, 0.5, 0.02);
        }
        // The bike is dropped at t 60 and again at t 74, where the rider is also put back at the
        // start so the first Blackheart line plays with him in place.
        if (t == 60) Ch6Depot.dropBike(s, p, st);
        if (t == 74) {
            Ch6Depot.dropBike(s, p, st);
            Ch6.put(p, start, 180f, 0f);
            Ch6.line(p, "entity.melmelix.hf_blackheart", "ch6.bh.1");
        }
        if (t == 170) Ch6.line(p, "entity.melmelix.hf_blackheart", "ch6.bh.2");
        if (t == 250) {
            // The argument 1 plays the cameo's first action and any other value its second; see
            // call.
            call(st.cameo, "act", 1);
            Ch6.line(p, "entity.melmelix.hf_blackheart", "ch6.bh.3");
        }
        if (t == 300) {
            call(st.cameo, "act", 2);
            Ch6.parts(s, ParticleTypes.LARGE_SMOKE, far.add(0, 1, 0), 40, 0.4, 0.9, 0.4, 0.02);
            Hellfire.playTo(p, StoryRegistry.EERIE_WIND.get(), 0.8f, 0.6f);
        }
        // The ground breaks up around the centre before the golem rises.
        if (t >= 300 && t < 400 && t % 4 == 0) {
            double a = s.level.random.nextDouble() * 6.283, r = s.level.random.nextDouble() * 5.0;
            Ch6.parts(s, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ANDESITE.defaultBlockState()),
                    mid.add(Math.cos(a) * r, 0.1, Math.sin(a) * r), 8, 0.4, 0.1, 0.4, 0.1);
            Ch6.sound(s, mid, SoundEvents.DEEPSLATE_BREAK, 1.6f, 0.5f);
            ScreenFx.shake(p, 8, 0.2f + (t - 300) * 0.006f);
        }
        // The cameo is removed 20 ticks before the golem appears, at t 350.
        if (t == 330 && st.cameo != null && !st.cameo.isRemoved()) st.cameo.discard();
        if (t == 350) {
            // Spawns the boss at the yard centre. This is the only place the intro creates it,
            // unless the handover below finds it missing.
            st.boss = Ch6.boss(s, p, Ch6BossEntity.GRESSIL, mid, 0f, HEALTH);
            st.boss.act(Ch6BossEntity.G_RISE);
            st.boss.rage(0.5f);
            Ch6.sound(s, mid, SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.5f);
            Ch6.sound(s, mid, SoundEvents.WARDEN_EMERGE, 2.0f, 0.6f);
            Ch6.parts(s, ParticleTypes.EXPLOSION, mid.add(0, 0.5, 0), 8, 2.0, 0.4, 2.0, 0);
            Ch6.parts(s, ParticleTypes.CAMPFIRE_COSY_SMOKE, mid.add(0, 0.5, 0), 40, 2.4, 0.6, 2.4, 0.04);
            ScreenFx.shake(p, 60, 0.9f);
        }
        if (t == 420 && st.boss != null) {
            st.boss.act(Ch6BossEntity.G_ROAR);
            Ch6.sound(s, mid, SoundEvents.WARDEN_ROAR, 3.0f, 0.55f);
            Ch6.sound(s, mid, SoundEvents.RAVAGER_ROAR, 3.0f, 0.5f);
            ScreenFx.shake(p, 50, 0.8f);
            Ch6.title(p, "ch6.title.gressil", 70);
            Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1.0f, 0.7f);
        }
        if (t == 452) Ch6.sound(s, hook, SoundEvents.CHAIN_BREAK, 1.6f, 0.7f);
        if (t == 470) {
            // The hanging chain is taken down and handed to the rider.
            for (int iy = 2; iy <= 5; iy++) {
                BlockPos q = Ch6.cb(s, 35, 63 + iy, -40);
                if (s.level.getBlockState(q).is(Blocks.CHAIN)) s.level.setBlock(q, Blocks.AIR.defaultBlockState(), 2);
            }
            HfRider.chain(p, true);
            Ch6.sound(s, start, SoundEvents.CHAIN_PLACE, 1.6f, 0.6f);
            Ch6.sound(s, start, SoundEvents.FIRECHARGE_USE, 1.4f, 0.7f);
            Ch6.parts(s, ParticleTypes.FLAME, start.add(0.35, 1.0, -0.3), 30, 0.15, 0.5, 0.15, 0.02);
            Ch6.parts(s, ParticleTypes.LAVA, start.add(0.35, 0.9, -0.3), 5, 0.1, 0.3, 0.1, 0);
            ScreenFx.flash(p, 0xFF7A1E, 5);
            ScreenFx.shake(p, 12, 0.5f);
        }
        // Hand over to the fight when the schedule ends or the camera was stopped early.
        if (t >= 502 || (t > 80 && !SceneCam.playing(p) && st.boss != null)) {
            Ch6.endCam(p);
            Ch6Net.roll(p, 0f, 1, 1);
            Ch6Depot.dropBike(s, p, st);
            // Fallback spawn in case the boss was never created.
            if (st.boss == null) st.boss = Ch6.boss(s, p, Ch6BossEntity.GRESSIL, mid, 0f, HEALTH);
            if (st.cameo != null && !st.cameo.isRemoved()) st.cameo.discard();
            st.boss.act(Ch6BossEntity.G_IDLE);
            Ch6.put(p, Ch6.c(s, CX, 64, START_Z - 1), 180f, 0f);
            HfRider.chain(p, true);
            Ch6.bar(s, p, NAME, BossEvent.BossBarColor.YELLOW);
            s.danger = true;
            s.hint(p, "ch6.fight");
            // st.n counts the wall throws in the overwhelmed stage, so it starts from zero here.
            st.n = 0;
            Ch6.sub(s, 1);
        }
    }

    /** Drives the Blackheart cameo's animation by name; other entities are ignored. */
    static void call(Entity e, String name, int arg) {
        // Only a live Blackheart entity reacts, and only to the name "act". The arg maps 1 to
        // action 1 and every other value to action 2.
        if (e instanceof BlackheartEntity bh && (!bh.isRemoved() && "act".equals(name))) {
            bh.act(arg == 1 ? 1 : 2);
        }
    }

    // ───────────────────────── overwhelmed ─────────────────────────

    /** The golem's fist, where the rider is held. */
    static Vec3 fist(Ch6BossEntity b) {
        // The unit vector for pitch 0 and the boss's yaw gives its facing. The fist point is 1.05
        // blocks ahead of it and 0.75 up.
        Vec3 f = Vec3.directionFromRotation(0, b.getYRot());
        return b.position().add(f.scale(1.05)).add(0, 0.75, 0);
    }

    /**
     * The golem cannot be hurt yet: it walks the rider down, grabs him and throws him into
     * the yard walls three times, then the rider answers.
     */
    static void overwhelmed(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        Ch6BossEntity b = st.boss;
        // The boss is rebuilt if it was lost; see revive.
        if (b == null || b.isRemoved()) b = revive(s, p, st);
        // Health is floored at 6 every tick, so the throws in this stage hurt the rider but can
        // never kill him.
        if (p.getHealth() < 6f) p.setHealth(6f);
        Vec3 mid = Ch6.c(s, CX, 64, CZ);
        clampToYard(s, p);
        // st.m keeps the highest hit count the boss has taken during this stage.
        if (b.hits > st.m) st.m = b.hits;
        // st.move takes the values -1 (walk in), 0 (grab and hold), 1 (in flight) and 2 (the
        // answer, through default). Each switch resets st.mt to -1, and the increment at the end
        // of the method makes it 0 on the next tick.
        switch (st.move) {
            case -1 -> {
                if (st.mt == 0) {
                    b.act(Ch6BossEntity.G_WALK);
                    if (st.n == 0) s.hint(p, "ch6.glance");
                }
                b.turnTo(p.position(), 9f);
                // Walk speed rises with time: 0.20 at mt 0 and 0.20 + 100 × 0.004 = 0.60 at mt
                // 100, so a rider who keeps running is still caught.
                b.glideTo(p.position(), 0.20 + st.mt * 0.004);
                if (st.mt % 14 == 0) {
                    Ch6.sound(s, b.position(), SoundEvents.IRON_GOLEM_STEP, 2.0f, 0.5f);
                    ScreenFx.shake(p, 5, 0.15f);
                }
                // Swings near the golem only spark off it.
                if (p.swinging && st.mt % 5 == 0 && Ch6.dist2(p.position(), b.position()) < 64.0) {
                    Ch6.parts(s, ParticleTypes.CRIT, b.position().add(0, 1.5, 0), 6, 0.5, 0.7, 0.5, 0.2);
                    Ch6.sound(s, b.position(), SoundEvents.ANVIL_PLACE, 0.6f, 1.6f);
                }
                // Close enough, or walked long enough: grab.
                if (Ch6.dist2(p.position(), b.position()) < 5.76 || st.mt > 140) {
                    b.glideTo(null, 0);
                    b.face(p.position());
                    b.act(Ch6BossEntity.G_GRAB);
                    st.move = 0;
                    st.mt = -1;
                }
            }
            case 0 -> {
                if (st.mt == 12) {
                    HfRider.lassoEnd(p);
                    // An effect entity of kind -1 carries the rider. It is spawned at the fist 12
                    // ticks into the grab animation, and the rider is mounted on it.
                    st.carrier = Ch6.fx(s, -1, fist(b), 0f, 0f, 0f, 0, 0);
                    p.startRiding(st.carrier, true);
                    Ch6.sound(s, b.position(), SoundEvents.IRON_GOLEM_ATTACK, 2.0f, 0.5f);
                    ScreenFx.shake(p, 10, 0.6f);
                }
                // Keep the rider held in the fist.
                if (st.mt > 12 && st.carrier != null) {
                    Vec3 f = fist(b);
                    st.carrier.setPos(f.x, f.y + Math.sin(st.mt * 0.5) * 0.1, f.z);
                    // Mounts the rider again if he got off, so he stays in the fist until the
                    // throw.
                    if (!p.isPassenger()) p.startRiding(st.carrier, true);
                }
                if (st.mt == 20) {
                    Ch6.sound(s, b.position(), SoundEvents.WARDEN_ROAR, 3.0f, 0.6f);
                    ScreenFx.shake(p, 26, 0.9f);
                    Ch6.parts(s, ParticleTypes.LAVA, b.position().add(0, 2.3, 0), 12, 0.4, 0.3, 0.4, 0);
                }
                if (st.mt == 46) b.act(Ch6BossEntity.G_THROW);
                if (st.mt == 52) {
                    // Throw targets by throw count: the first aims at the west wall (local x 35.6)
                    // level with the golem's z, the second at the east wall, and the third at the
                    // far wall.
                    Vec3 to = st.n == 0 ? Ch6.c(s, 35.6, 67.5, p.getZ() - mid.z + CZ)
                            : st.n == 1 ? Ch6.c(s, 65.4, 67.0, -50.5) : Ch6.c(s, 44.5, 70.0, -71.4);
                    if (st.n == 0) {
                        to = new Vec3(Ch6.c(s, 35.6, 0, 0).x, 67.5, b.getZ());
                    }
                    Vec3 from = fist(b);
                    // The rider must leave the carrier before he is flung. The carrier is
                    // discarded and cleared so the hold branch stops moving it.
                    if (st.carrier != null) {
                        p.stopRiding();
                        st.carrier.discard();
                        st.carrier = null;
                    }
                    Ch6.put(p, from, p.getYRot(), 0f);
                    // Launch velocity is the unit vector toward the target times 1.9, plus 0.25
                    // upward.
                    Vec3 v = to.subtract(from).normalize().scale(1.9).add(0, 0.25, 0);
                    Ch6.fling(p, v);
                    // The target is kept in st.aim; the flight case ends early once the rider is
                    // within sqrt(3) of it.
                    st.aim = to;
                    Ch6.sound(s, b.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 2.0f, 0.5f);
                    st.move = 1;
                    st.mt = -1;
                }
            }
            case 1 -> {
                // In flight until he hits a wall, nears the target or runs out of time.
                boolean hitWall = p.horizontalCollision || st.mt >= 14
                        || (st.aim != null && Ch6.dist2(p.position(), st.aim) < 3);
                // Skipping the first two flight ticks keeps the impact from triggering at the
                // launch point. After that, the impact happens on a horizontal collision, at mt
                // 14, or near the target.
                if (st.mt >= 2 && hitWall) {
                    Vec3 at = p.position().add(0, 1, 0);
                    Ch6.parts(s, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BRICKS.defaultBlockState()),
                            at, 60, 0.6, 0.8, 0.6, 0.2);
                    Ch6.parts(s, ParticleTypes.CAMPFIRE_COSY_SMOKE, at, 10, 0.5, 0.5, 0.5, 0.02);
                    Ch6.sound(s, at, SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 1.3f);
                    Ch6.sound(s, at, SoundEvents.STONE_BREAK, 2.0f, 0.6f);
                    ScreenFx.shake(p, 16, 1.0f);
                    ScreenFx.flash(p, 0x700000, 5);
                    // Clearing the hurt cooldown lets the 3.5 damage land even if the rider was
                    // hurt moments ago.
                    p.invulnerableTime = 0;
                    p.hurt(s.level.damageSources().flyIntoWall(), 3.5f);
                    crack(s, BlockPos.containing(at), 3);
                    st.n++;
                    // After the third impact (n = 3), move 2 hands control to answer; before that
                    // the golem walks in again.
                    st.move = st.n >= 3 ? 2 : -1;
                    st.mt = -1;
                    if (st.n == 2) s.hint(p, "ch6.too_strong");
                }
            }
            default -> answer(s, p, st, b);
        }
        st.mt++;
    }

    /** The rider's answer: a slow-motion close-up, then a burst of fire drives the golem back. */
    static void answer(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b) {
        // Counts on st.mt, which overwhelmed increments after this returns.
        int t = st.mt;
        if (t == 0) {
            b.act(Ch6BossEntity.G_WALK);
            // Walks the golem to 1.9 blocks on the rider's +z side, where the close-up is framed
            // at t 40.
            b.glideTo(p.position().add(0, 0, 1.9), 0.3);
        }
        b.turnTo(p.position(), 8f);
        if (t == 40) {
            b.glideTo(null, 0);
            b.face(p.position());
            b.act(Ch6BossEntity.G_SMASH);
            Vec3 at = p.position();
            // Two camera cuts are given as pairs of keyframes with durations 34 and 40. The last
            // keyframe has a duration of 4000 to hold the shot until endCam at t 124.
            Ch6.cam(p, false,
                    Hellfire.look(at.add(0.6, 0.35, -0.2), b.position().add(0, 2.3, 0), 0),
                    Hellfire.look(at.add(0.4, 0.3, -0.4), b.position().add(0, 2.5, 0), 34),
                    Hellfire.look(at.add(2.2, 1.0, -2.6), at.add(0, 1.5, 0), 0),
                    Hellfire.look(at.add(1.3, 1.3, -1.6), at.add(0, 1.55, 0), 40),
                    Hellfire.look(at.add(1.3, 1.3, -1.6), at.add(0, 1.55, 0), 4000));
            Hellfire.playTo(p, HellfireRegistry.SLOWMO.get(), 1.0f, 0.8f);
            Hellfire.playTo(p, SoundEvents.WARDEN_HEARTBEAT, 1.0f, 0.7f);
        }
        if (t == 60) {
            Hellfire.playTo(p, SoundEvents.WARDEN_HEARTBEAT, 1.0f, 0.9f);
            Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 1.0f, 0.9f);
        }
        if (t == 76) {
            Ch6Net.burn(p, 36, 1);
            Vec3 at = p.position().add(0, 1, 0);
            Ch6.fx(s, Ch6FxEntity.SHOCK, p.position().add(0, 0.2, 0), 0, 13f, 1.6f, 18, 0xFF7A1E);
            Ch6.parts(s, ParticleTypes.FLAME, at, 200, 0.5, 0.8, 0.5, 0.4);
            Ch6.parts(s, ParticleTypes.SOUL_FIRE_FLAME, at, 40, 0.5, 0.8, 0.5, 0.3);
            Ch6.sound(s, at, SoundEvents.DRAGON_FIREBALL_EXPLODE, 2.5f, 0.6f);
            Ch6.sound(s, at, SoundEvents.FIRECHARGE_USE, 2.0f, 0.5f);
            ScreenFx.flash(p, 0xFFB050, 8);
            ScreenFx.shake(p, 24, 1.0f);
            b.act(Ch6BossEntity.G_RECOIL);
            // The golem is pushed back across the yard.
            Vec3 away = b.position().subtract(p.position()).multiply(1, 0, 1).normalize();
            // Pushes the golem 7 blocks straight away from the rider, measured horizontally and
            // clamped to the yard, at glide speed 0.5.
            b.glideTo(clampYard(s, b.position().add(away.scale(7))), 0.5);
            Ch6.sound(s, b.position(), SoundEvents.IRON_GOLEM_HURT, 3.0f, 0.5f);
            // Restores the rider to full health, since the health floor in overwhelmed kept him at
            // no less than 6.
            p.setHealth(p.getMaxHealth());
        }
        if (t == 96) {
            Ch6.title(p, "ch6.title.fightback", 50);
            Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1.0f, 1.1f);
        }
        // Hands over to phase 1. The golem is made hurtable, its hit count reset, and the first
        // attack delayed by 30 walking ticks.
        if (t >= 124) {
            Ch6.endCam(p);
            b.act(Ch6BossEntity.G_IDLE);
            b.open = true;
            b.hits = 0;
            st.move = -1;
            st.mt = 0;
            st.nextAt = 30;
            st.phase = 1;
            s.hint(p, "ch6.whip");
            Ch6.sub(s, 2);
        }
    }

    /** Respawns a lost boss mid-fight, carrying over its health and fight state. */
    static Ch6BossEntity revive(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        Ch6BossEntity old = st.boss;
        // Keeps the old health but at least 1, so a respawn never brings back a boss with no
        // health. Without an old boss, full health is used.
        float hp = old != null ? Math.max(1f, old.getHealth()) : HEALTH;
        // The old position is reused, clamped to the yard, only while the boss is above y 62. A
        // boss that fell lower comes back at the centre. Either way it spawns at height 64.
        Vec3 at = old != null && old.getY() > 62 ? clampYard(s, old.position()) : Ch6.c(s, CX, 64, CZ);
        Ch6BossEntity b = Ch6.boss(s, p, Ch6BossEntity.GRESSIL, new Vec3(at.x, 64, at.z), old != null ? old.getYRot() : 0f, HEALTH);
        // It spawns at HEALTH and is then set down to the carried value, capped at HEALTH.
        b.setHealth(Math.min(hp, HEALTH));
        if (old != null) {
            // Copies the flags that steer the fight (spent, open, hit count, minShare and rage) so
            // the stage logic carries on where it was.
            b.spent = old.spent;
            b.open = old.open;
            b.hits = old.hits;
            b.minShare = old.minShare;
            b.rage(old.rage());
            if (!old.isRemoved()) old.discard();
        }
        // A boss that was already spent comes back staggered, matching the spent stage.
        b.act(b.spent ? Ch6BossEntity.G_STAGGER : Ch6BossEntity.G_IDLE);
        st.boss = b;
        Hellfire.LOG.warn("Infinity Bound: Hellfire: Gressil was lost mid-fight for {}; brought back",
                p.getGameProfile().getName());
        return b;
    }

    static Vec3 clampYard(Hellfire.Show s, Vec3 w) {
        // The world position of local origin serves as the offset between local and world
        // coordinates.
        Vec3 o = Ch6.c(s, 0, 0, 0);
        // Example: local x 70 with this offset removed clamps to X1 - 1.6 = 62.8, and local z -30
        // clamps to Z1 - 1.6 = -40.2. The height is kept as given.
        return new Vec3(Mth.clamp(w.x, o.x + X0 + 1.6, o.x + X1 - 1.6), w.y,
                Mth.clamp(w.z, o.z + Z0 + 1.6, o.z + Z1 - 1.6));
    }

    /** Puts a rider who walked out the open end back into the yard. */
    static void clampToYard(Hellfire.Show s, ServerPlayer p) {
        double z = Ch6.lz(s, p.getZ());
        // A rider past local z -37.4 who is not riding anything is put at z -39.6, with x clamped
        // to 38.6 through 62.4. Passengers are left alone, so a held or carried rider is not
        // pulled away.
        if (z > -37.4 && !p.isPassenger()) {
            Vec3 in = Ch6.c(s, Mth.clamp(Ch6.lx(s, p.getX()), X0 + 2, X1 - 2), 64, -39.6);
            Ch6.put(p, in, p.getYRot(), p.getXRot());
            // The smoke is sent to this rider only and is drawn 2 blocks to +z of where he is put.
            s.level.sendParticles(p, ParticleTypes.LARGE_SMOKE, true, in.x, in.y + 1, in.z + 2, 20, 1.5, 1.0, 0.2, 0.01);
        }
    }

    /**
     * Scans a cube of side 2r + 1; with r = 3 that is 343 blocks. Each brick or nether brick has a
     * 1 in 3 chance to become one of two cracked blocks. Any other block is left as it is.
     */
    static void crack(Hellfire.Show s, BlockPos at, int r) {
        for (BlockPos q : BlockPos.betweenClosed(at.offset(-r, -r, -r), at.offset(r, r, r))) {
            BlockState b = s.level.getBlockState(q);
            if ((b.is(Blocks.BRICKS) || b.is(Blocks.NETHER_BRICKS)) && s.level.random.nextInt(3) == 0)
                s.level.setBlock(q, (s.level.random.nextBoolean() ? Blocks.CRACKED_NETHER_BRICKS
                        : Blocks.CRACKED_STONE_BRICKS).defaultBlockState(), 2);
        }
    }

    /** Splits the yard floor: spiral magma seams and a ring, with cracked stone along their edges. */
    static void split(Hellfire.Show s) {
        int[] y = Ch6Plan.YARD;
        // YARD holds x from y[0] to y[1] and z from y[2] to y[3]; only floor blocks at y 63 inside
        // that range are changed.
        for (int x = y[0]; x <= y[1]; x++) {
            for (int z = y[2]; z <= y[3]; z++) {
                double dx = x + 0.5 - CX, dz = z + 0.5 - CZ;
                double a = Math.atan2(dz, dx), r = Math.hypot(dx, dz);
                // arm is near 0 along 7 spiral arms whose angle bends with distance r. The seam
                // takes the thinnest band, arm < 0.11 ± 0.02, outside r 1.5, and also a ring 8.9 <
                // r < 10.1.
                double arm = Math.abs(Math.sin(a * 3.5 + Math.sin(r * 0.45) * 0.9));
                boolean seam = arm < 0.11 + 0.02 * Math.sin(r) && r > 1.5 || Math.abs(r - 9.5) < 0.6;
                // The edge band is wider (arm < 0.3, or 8.1 < r < 10.9). Its blocks that are not
                // seam turn to blackstone or cracked deepslate bricks with a 2 in 3 chance.
                boolean edge = arm < 0.3 && r > 1.5 || Math.abs(r - 9.5) < 1.4;
                BlockPos pos = Ch6.cb(s, x, 63, z);
                BlockState have = s.level.getBlockState(pos);
                // Air and iron trapdoors are never replaced.
                if (!have.isAir() && !have.is(Blocks.IRON_TRAPDOOR)) {
                    if (seam) {
                        s.level.setBlock(pos, Blocks.MAGMA_BLOCK.defaultBlockState(), 2);
                    } else if (edge && s.level.random.nextInt(3) != 0) {
                        s.level.setBlock(pos, (s.level.random.nextBoolean() ? Blocks.BLACKSTONE
                                : Blocks.CRACKED_DEEPSLATE_BRICKS).defaultBlockState(), 2);
                    }
                }
            }
        }
    }

    // ───────────────────────── the fight ─────────────────────────

    /** Both fight phases: the normal one (sub 2) and the wrath phase (sub 3). */
    static void fight(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        Ch6BossEntity b = st.boss;
        if (b == null || b.isRemoved()) b = revive(s, p, st);
        clampToYard(s, p);
        boolean two = st.sub == 3;
        // A spent boss ends the fight immediately, whatever move was running, and moves to stage
        // 4.
        if (b.spent) {
            b.glideTo(null, 0);
            endMove(s, st);
            b.open = false;
            b.act(Ch6BossEntity.G_STAGGER);
            b.rage(0.4f);
            Ch6.sound(s, b.position(), SoundEvents.IRON_GOLEM_DEATH, 3.0f, 0.5f);
            Ch6.sound(s, b.position(), SoundEvents.DEEPSLATE_BREAK, 3.0f, 0.5f);
            ScreenFx.shake(p, 20, 0.6f);
            Ch6.title(p, "ch6.title.bind", 60);
            Ch6.sub(s, 4);
            return;
        }
        // Below 55% health the first phase ends, once no attack is under way.
        if (!two && b.getHealth() <= b.getMaxHealth() * 0.55f && (st.move == -1 || st.move == M_STUN)) {
            transition(s, p, st, b);
            return;
        }
        // Outside the phase change, a camera left playing is ended and the boss is forced
        // hurtable.
        if (st.move != M_PHASE && SceneCam.playing(p)) Ch6.endCam(p);
        if (st.move != M_PHASE) {
            if (!b.open) {
                b.open = true;
                Hellfire.LOG.warn("Infinity Bound: Hellfire: Gressil's fight was running with him unhurtable; fixed");
            }
            // Restores the boss bar if it is missing or lost this rider, picking the key and
            // colour by phase.
            if (st.bar == null || !st.bar.getPlayers().contains(p))
                Ch6.bar(s, p, two ? NAME + ".wrath" : NAME, two ? BossEvent.BossBarColor.RED
                        : BossEvent.BossBarColor.YELLOW);
            // Ch6.stall returns 1 or 2 for the two cases handled here; other values fall through
            // to the normal tick.
            int stall = Ch6.stall(st, b);
            if (stall == 1) {
                endMove(s, st);
                HfRider.lassoEnd(p);
                HfRider.chainRest(p);
                b.glideTo(null, 0);
                b.act(Ch6BossEntity.G_STAGGER);
                // Result 1 forces a stun with minShare 1/12.
                b.minShare = 1f / 12;
                st.move = M_STUN;
                st.mt = 0;
                s.hint(p, "ch6.stunned");
                return;
            }
            if (stall == 2) {
                endMove(s, st);
                HfRider.lassoEnd(p);
                // Result 2 moves the fight forward. In wrath it leaves the boss spent at 1 health,
                // so the check above goes to stage 4 next tick. In phase one it drops health to at
                // most 55%, and since endMove made the move -1, transition runs next tick.
                if (two) {
                    b.setHealth(1f);
                    b.spent = true;
                } else {
                    b.setHealth(Math.min(b.getHealth(), b.getMaxHealth() * 0.55f));
                }
                return;
            }
        }
        // A lasso on the golem: dropped during the phase change, turned into a catch otherwise.
        if (HfRider.lassoTarget(p) == b && st.move == M_PHASE) {
            HfRider.lassoEnd(p);
            HfRider.chainRest(p);
        } else if (HfRider.lassoTarget(p) == b && st.move != M_STUN && st.move != M_CATCH) {
            HfRider.lassoEnd(p);
            // The chain stays attached for 30 ticks, and M_CATCH yanks the rider through it at t
            // 6.
            HfRider.chainTo(p, b, 30);
            endMove(s, st);
            st.move = M_CATCH;
            st.mt = 0;
            b.glideTo(null, 0);
            b.face(p.position());
            b.act(Ch6BossEntity.G_GRAB);
            s.hint(p, "ch6.break_first");
        } else if (HfRider.lassoTarget(p) == b && st.move == M_STUN) {
            HfRider.lassoEnd(p);
        }
        if (st.move == -1) {
            if (st.mt == 0) b.act(Ch6BossEntity.G_WALK);
            b.turnTo(p.position(), two ? 10f : 7f);
            // Walk in, stopping three blocks short.
            double d2 = Ch6.dist2(p.position(), b.position());
            // The golem walks only while more than 3 blocks away (d2 > 9). In wrath it turns
            // faster and walks at 0.24 instead of 0.17.
            b.glideTo(d2 > 9 ? p.position() : null, two ? 0.24 : 0.17);
            if (st.mt % 13 == 0 && d2 > 9) Ch6.sound(s, b.position(), SoundEvents.IRON_GOLEM_STEP, 2.0f, 0.5f);
            // An attack is chosen once the walk has lasted nextAt ticks. The distance passed to
            // pick is the straight-line one.
            if (st.mt >= st.nextAt) pick(s, p, st, b, two, Math.sqrt(d2));
        } else {
            move(s, p, st, b, two);
        }
        // Because rest, endMove and pick all set mt to -1, this increment makes the next tick t =
        // 0 for whatever state was just entered.
        st.mt++;
    }

    /** Removes pending telegraph effects and returns to the idle state. */
    static void endMove(Hellfire.Show s, Ch6.State st) {
        // Only RING and LINE telegraphs are discarded; SHOCK effects already spawned are left to
        // run out.
        for (Entity e : st.fx) {
            if (e instanceof Ch6FxEntity f && (f.kind() == Ch6FxEntity.RING || f.kind() == Ch6FxEntity.LINE))
                e.discard();
        }
        st.move = -1;
        st.mt = -1;
    }

    /** Chooses the next move by phase and distance, avoiding a direct repeat. */
    static void pick(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b, boolean two, double d) {
        int[] near = {M_SMASH, M_SWEEP, M_SMASH, M_CHARGE};
        int[] far = {M_CHARGE, M_HURL, M_SMASH, M_HURL};
        int[] nearTwo = {M_STOMP, M_SMASH, M_SWEEP, M_SPIKES, M_CHARGE};
        int[] farTwo = {M_CHARGE, M_SPIKES, M_STOMP, M_HURL, M_CHARGE};
        // The list is chosen by phase and by distance under or over 6.5, then indexed by the
        // running count st.moves. Example: phase one at distance 4 with moves = 2 gives near[2] =
        // SMASH. If the last move was also SMASH, it takes near[3] = CHARGE.
        int[] set = two ? (d < 6.5 ? nearTwo : farTwo) : (d < 6.5 ? near : far);
        int m = set[st.moves % set.length];
        if (m == st.lastMove) m = set[(st.moves + 1) % set.length];
        st.moves++;
        st.lastMove = m;
        st.move = m;
        st.mt = -1;
        // st.m is cleared for each move; CHARGE and STOMP use it to record hits already dealt.
        st.m = 0;
        b.glideTo(null, 0);
        b.face(p.position());
    }

    /** Runs the current move for one tick. */
    static void move(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b, boolean two) {
        int t = st.mt;
        Vec3 bp = b.position();
        switch (st.move) {
            case M_SMASH -> {
                // The ring follows the rider for the first ticks, then the slam lands where it stopped.
                int wind = two ? 20 : 26;
                if (t == 0) {
                    b.act(Ch6BossEntity.G_SMASH);
                    st.aim = groundAt(s, p.position());
                    var ring = Ch6.fx(s, Ch6FxEntity.RING, st.aim, 0, 4.6f, 1f, wind + 2, RED);
                    // The ring is kept in st.carrier so it can be moved while it tracks the rider.
                    st.carrier = ring;
                    Ch6.sound(s, bp, SoundEvents.RAVAGER_ROAR, 2.0f, 0.6f);
                }
                // For t 0 to 7 the ring and aim follow the rider. After that the spot is fixed,
                // and moving away from the ring avoids the slam.
                if (t < 8 && st.carrier != null) {
                    st.aim = groundAt(s, p.position());
                    st.carrier.setPos(st.aim.x, st.aim.y, st.aim.z);
                    b.face(st.aim);
                }
                if (t == wind) {
                    st.carrier = null;
                    // Radius 4.6 matches the ring, with 7 damage and push 1.3.
                    slam(s, p, b, st.aim, 4.6, 7f, 1.3);
                    Ch6.fx(s, Ch6FxEntity.SHOCK, st.aim.add(0, 0.1, 0), 0, 8f, 1f, 12, AMBER);
                    b.minShare = 1f / 22;
                }
                // Recovery lasts 42 ticks after the slam, or 30 in wrath, before walking resumes.
                if (t == wind + (two ? 30 : 42)) {
                    b.minShare = 1f / 34;
                    rest(st, two ? 26 : 40);
                }
            }
            case M_SWEEP -> {
                int wind = two ? 14 : 18;
                if (t == 0) {
                    b.act(Ch6BossEntity.G_SWEEP);
                    // The ring is centred on the golem, and the hit radius below uses the same
                    // 6.4.
                    Ch6.fx(s, Ch6FxEntity.RING, groundAt(s, bp), 0, 6.4f, 1f, wind + 2, RED);
                    Ch6.sound(s, bp, SoundEvents.IRON_GOLEM_ATTACK, 2.0f, 0.6f);
                }
                if (t == wind) {
                    Ch6.sound(s, bp, SoundEvents.PLAYER_ATTACK_SWEEP, 3.0f, 0.4f);
                    Ch6.parts(s, ParticleTypes.SWEEP_ATTACK, bp.add(0, 1.3, 0), 8, 1.2, 0.4, 1.2, 0);
                    Vec3 g0 = groundAt(s, bp);
                    Ch6.fx(s, Ch6FxEntity.SHOCK, g0.add(0, 0.12, 0), 0, 6.4f, 1.1f, 10, AMBER);
                    for (int i = 0; i < 16; i++) {
                        // Sixteen dirt bursts spaced π/8 apart. Their radii cycle 3.2, 4.4 and 5.6
                        // with i % 3.
                        double a = i * Math.PI / 8, rr = 3.2 + (i % 3) * 1.2;
                        Ch6.parts(s, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COARSE_DIRT.defaultBlockState()),
                                g0.add(Math.cos(a) * rr, 0.2, Math.sin(a) * rr), 10, 0.3, 0.5, 0.3, 0.2);
                    }
                    Ch6.sound(s, bp, SoundEvents.ROOTED_DIRT_BREAK, 2.4f, 0.5f);
                    // Hits within 6.4 blocks unless the rider is well above the ground.
                    if (Ch6.dist2(p.position(), bp) < 6.4 * 6.4 && p.getY() < bp.y + 3.5) {
                        Vec3 away = p.position().subtract(bp).multiply(1, 0, 1).normalize();
                        Ch6.hit(s, p, b, 5f, away.scale(1.3).add(0, 0.45, 0));
                    }
                }
                if (t == wind + 22) rest(st, two ? 24 : 36);
            }
            case M_CHARGE -> {
                int wind = two ? 18 : 26;
                if (t == 0) {
                    // The direction is fixed at the start; stepping aside avoids it.
                    b.act(Ch6BossEntity.G_ROAR);
                    Vec3 d = p.position().subtract(bp).multiply(1, 0, 1);
                    // The direction is horizontal only. A rider standing on the golem gives no
                    // direction, so +z is used.
                    st.dir = d.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : d.normalize();
                    // Turns the direction into a yaw using Minecraft's convention, where yaw 0
                    // faces +z; for +z this gives 90 - 90 = 0.
                    float yaw = (float) (Math.toDegrees(Math.atan2(st.dir.z, st.dir.x)) - 90f);
                    Ch6.fx(s, Ch6FxEntity.LINE, groundAt(s, bp), yaw, 34f, 3f, wind + 14, RED);
                    Ch6.sound(s, bp, SoundEvents.RAVAGER_ROAR, 3.0f, 0.5f);
                    st.m = 0;
                }
                if (t == wind) b.act(Ch6BossEntity.G_CHARGE);
                if (t >= wind) {
                    // Moves 1.25 blocks per tick along the fixed direction. Any change made by the
                    // clamp counts as reaching the wall.
                    Vec3 next = bp.add(st.dir.scale(1.25));
                    Vec3 cl = clampYard(s, next);
                    boolean wall = Math.abs(cl.x - next.x) > 0.01 || Math.abs(cl.z - next.z) > 0.01;
                    b.place(new Vec3(cl.x, bp.y, cl.z), b.getYRot());
                    if (t % 3 == 0) {
                        Ch6.sound(s, bp, SoundEvents.IRON_GOLEM_STEP, 3.0f, 0.4f);
                        Ch6.parts(s, ParticleTypes.CAMPFIRE_COSY_SMOKE, bp, 6, 1.0, 0.2, 1.0, 0.02);
                        ScreenFx.shake(p, 4, 0.3f);
                    }
                    // st.m makes sure the charge hits only once: within 2.3 blocks and less than 3
                    // above the golem.
                    if (st.m == 0 && Ch6.dist2(p.position(), bp) < 2.3 * 2.3 && p.getY() < bp.y + 3) {
                        st.m = 1;
                        Ch6.hit(s, p, b, 8f, st.dir.scale(1.5).add(0, 0.6, 0));
                    }
                    // Running into the yard wall stuns him.
                    if (wall) {
                        Vec3 at = b.position().add(st.dir.scale(1.0)).add(0, 1.4, 0);
                        Ch6.parts(s, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BRICKS.defaultBlockState()),
                                at, 120, 1.2, 1.6, 1.2, 0.25);
                        Ch6.sound(s, at, SoundEvents.GENERIC_EXPLODE.value(), 2.0f, 0.7f);
                        ScreenFx.shake(p, 20, 0.8f);
                        crack(s, BlockPos.containing(at), 3);
                        st.n++;
                        // In the wrath phase every other wall hit turns straight into a new charge.
                        if (two && st.n % 2 == 1) {
                            st.mt = -1;
                            b.face(p.position());
                            return;
                        }
                        b.act(Ch6BossEntity.G_STAGGER);
                        b.minShare = 0.05f;
                        st.move = M_STUN;
                        st.mt = 0;
                        s.hint(p, "ch6.stunned");
                        return;
                    }
                    // A charge that meets no wall stops after more than 40 ticks of running.
                    if (t > wind + 40) rest(st, 30);
                }
            }
            case M_HURL -> {
                int wind = two ? 22 : 30;
                if (t == 0) {
                    b.act(Ch6BossEntity.G_HURL);
                    Ch6.sound(s, bp, SoundEvents.DEEPSLATE_BREAK, 3.0f, 0.5f);
                    Ch6.parts(s, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ANDESITE.defaultBlockState()),
                            bp.add(0, 0.3, 0), 60, 1.6, 0.3, 1.6, 0.2);
                }
                // The target leads the rider's movement and is fixed from here on.
                if (t == 8) {
                    // Leads the target by 8 ticks of the rider's horizontal velocity; 0.2 blocks
                    // per tick in x puts the ring 1.6 blocks ahead.
                    Vec3 lead = p.position().add(p.getDeltaMovement().multiply(8, 0, 8));
                    st.aim = groundAt(s, clampYard(s, lead));
                    // The ring lasts wind - 6 ticks from t 8, which ends 2 ticks after the impact
                    // at wind.
                    Ch6.fx(s, Ch6FxEntity.RING, st.aim, 0, 3.4f, 1f, wind - 6, RED);
                }
                // The rock's arc toward the target.
                if (t >= 14 && t < wind && st.aim != null) {
                    // k runs from 0 toward 1 across the flight. The height sin(kπ) × 5 is highest
                    // at k = 0.5, which is t 22 when wind is 30.
                    double k = (t - 14) / (double) (wind - 14);
                    Vec3 from = bp.add(0, 3.4, 0);
                    Vec3 at = from.lerp(st.aim, k).add(0, Math.sin(k * Math.PI) * 5.0, 0);
                    Ch6.parts(s, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE.defaultBlockState()),
                            at, 18, 0.5, 0.5, 0.5, 0.02);
                    Ch6.parts(s, ParticleTypes.LAVA, at, 1, 0.3, 0.3, 0.3, 0);
                }
                if (t == wind && st.aim != null) slam(s, p, b, st.aim, 3.4, 6f, 1.0);
                if (t == wind + 12) rest(st, two ? 16 : 30);
            }
            case M_STOMP -> {
                // Three expanding shockwaves; only a rider on the ground is hit, so they can be jumped.
                if (t == 0) {
                    b.act(Ch6BossEntity.G_STOMP);
                    s.hint(p, "ch6.jump");
                }
                // Rings start at t 14, 34 and 54, and each expands for 26 ticks, so the last is
                // done by t 80 and recovery starts at t 94.
                for (int k = 0; k < 3; k++) {
                    int at = 14 + k * 20;
                    if (t == at) {
                        Vec3 g = groundAt(s, bp);
                        Ch6.fx(s, Ch6FxEntity.SHOCK, g.add(0, 0.15, 0), 0, 26f, 1.2f, 26, AMBER);
                        Ch6.sound(s, bp, SoundEvents.GENERIC_EXPLODE.value(), 1.6f, 0.6f + k * 0.1f);
                        Ch6.sound(s, bp, SoundEvents.IRON_GOLEM_STEP, 3.0f, 0.4f);
                        ScreenFx.shake(p, 10, 0.6f);
                        if (k < 2) b.act(Ch6BossEntity.G_STOMP);
                    }
                    // The ring grows one block per tick; each ring hits at most once.
                    int age = t - at;
                    if (age > 0 && age <= 26) {
                        double r = age;
                        double d = Math.sqrt(Ch6.dist2(p.position(), bp));
                        // Example: a grounded rider 10 blocks out is hit by ring 1 at age 10,
                        // which is t 44. Bit k of st.m stops a second hit from the same ring, and
                        // being airborne avoids it.
                        if (Math.abs(d - r) < 0.8 && p.onGround() && (st.m & 1 << k) == 0) {
                            st.m |= 1 << k;
                            Vec3 away = p.position().subtract(bp).multiply(1, 0, 1).normalize();
                            Ch6.hit(s, p, b, 4f, away.scale(0.7).add(0, 0.7, 0));
                        }
                    }
                }
                if (t == 94) rest(st, 22);
            }
            case M_SPIKES -> {
                // Four spikes, each aimed at where the rider stands when its ring appears.
                if (t == 0) {
                    b.act(Ch6BossEntity.G_STOMP);
                    Ch6.sound(s, bp, SoundEvents.WARDEN_SONIC_CHARGE, 2.0f, 0.6f);
                }
                // Each spike has a 15 tick slot: the ring appears at phase 1 and the spike rises
                // at phase 13. Four slots cover t 0 to 59, then t 60 to 74 is idle.
                int k = t / 15, ph = t % 15;
                if (k < 4) {
                    if (ph == 1) {
                        st.aim = groundAt(s, p.position());
                        Ch6.fx(s, Ch6FxEntity.RING, st.aim, 0, 2.4f, 1f, 13, RED);
                    }
                    if (ph == 13 && st.aim != null) {
                        spike(s, st.aim);
                        // 5.76 is 2.4 squared, matching the ring radius. A rider 2.5 or more above
                        // the spot is missed.
                        if (Ch6.dist2(p.position(), st.aim) < 5.76 && p.getY() < st.aim.y + 2.5)
                            Ch6.hit(s, p, b, 5f, new Vec3(0, 0.9, 0));
                    }
                } else if (t >= 75) rest(st, 22);
            }
            case M_STUN -> {
                if (t % 10 == 0) Ch6.parts(s, ParticleTypes.CRIT, bp.add(0, 2.8, 0), 6, 0.5, 0.3, 0.5, 0.1);
                // The stun lasts 80 ticks, or 64 in wrath, then the golem roars and walks again
                // after 20 ticks.
                if (t >= (two ? 64 : 80)) {
                    b.minShare = 1f / 34;
                    b.act(Ch6BossEntity.G_ROAR);
                    Ch6.sound(s, bp, SoundEvents.RAVAGER_ROAR, 2.0f, 0.6f);
                    rest(st, 20);
                }
            }
            case M_CATCH -> {
                // The rider lassoed him: he yanks the rider in, then swings.
                if (t == 6) {
                    // Pulls the rider horizontally toward the golem at 1.4, plus 0.5 upward.
                    Vec3 pull = bp.subtract(p.position()).multiply(1, 0, 1).normalize();
                    Ch6.fling(p, pull.scale(1.4).add(0, 0.5, 0));
                    Ch6.sound(s, bp, ChainRegistry.PULL.get(), 1.5f, 0.7f);
                }
                if (t == 16) {
                    HfRider.chainRest(p);
                    b.act(Ch6BossEntity.G_SWEEP);
                }
                if (t == 24) {
                    // 49 is 7 squared, so the swing hits within 7 blocks.
                    if (Ch6.dist2(p.position(), bp) < 49) {
                        Vec3 away = p.position().subtract(bp).multiply(1, 0, 1).normalize();
                        Ch6.hit(s, p, b, 4f, away.scale(1.5).add(0, 0.5, 0));
                    }
                    Ch6.sound(s, bp, SoundEvents.PLAYER_ATTACK_SWEEP, 3.0f, 0.4f);
                }
                if (t >= 44) rest(st, 24);
            }
            case M_PHASE -> {
                // The phase change: the floor splits and the wrath phase begins.
                if (t == 44) b.act(Ch6BossEntity.G_SMASH);
                // At t 62 the floor is split and the bar switches to the red wrath bar. Hits stay
                // blocked until t 108.
                if (t == 62) {
                    split(s);
                    Vec3 g = groundAt(s, bp);
                    Ch6.fx(s, Ch6FxEntity.SHOCK, g.add(0, 0.2, 0), 0, 24f, 1.6f, 22, AMBER);
                    Ch6.parts(s, ParticleTypes.LAVA, g.add(0, 0.4, 0), 120, 9.0, 0.3, 9.0, 0);
                    Ch6.parts(s, ParticleTypes.FLAME, g.add(0, 0.4, 0), 200, 9.0, 0.3, 9.0, 0.08);
                    Ch6.sound(s, bp, SoundEvents.GENERIC_EXPLODE.value(), 3.0f, 0.5f);
                    Ch6.sound(s, bp, SoundEvents.LAVA_POP, 3.0f, 0.5f);
                    ScreenFx.flash(p, 0xFF8A30, 7);
                    Ch6.title(p, "ch6.title.gressil2", 60);
                    Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1.0f, 0.75f);
                    Ch6.bar(s, p, NAME + ".wrath", BossEvent.BossBarColor.RED);
                }
                // The golem becomes hurtable again, and the first wrath attack follows after 14
                // ticks of walking.
                if (t >= 108) {
                    Ch6.endCam(p);
                    b.open = true;
                    b.act(Ch6BossEntity.G_IDLE);
                    rest(st, 14);
                }
            }
            // Any unknown move code returns to walking after 20 ticks.
            default -> rest(st, 20);
        }
    }

    static void rest(Ch6.State st, int gap) {
        st.move = -1;
        st.mt = -1;
        // nextAt is measured from the start of the walk, since mt restarts from 0.
        st.nextAt = gap;
        st.aim = null;
    }

    /** The point on the yard floor below the given position. */
    static Vec3 groundAt(Hellfire.Show s, Vec3 at) {
        // Keeps x and z and replaces the height with the fixed 64.02, whatever the given height.
        return new Vec3(at.x, 64.02, at.z);
    }

    /** Ground impact of radius r; hits and knocks back a rider inside it. */
    static void slam(Hellfire.Show s, ServerPlayer p, Ch6BossEntity b, Vec3 at, double r, float dmg, double push) {
        Ch6.parts(s, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ANDESITE.defaultBlockState()),
                at.add(0, 0.3, 0), 120, r * 0.5, 0.3, r * 0.5, 0.3);
        Ch6.parts(s, ParticleTypes.CAMPFIRE_COSY_SMOKE, at.add(0, 0.3, 0), 14, r * 0.4, 0.2, r * 0.4, 0.03);
        Ch6.parts(s, ParticleTypes.LAVA, at.add(0, 0.3, 0), 10, r * 0.4, 0.2, r * 0.4, 0);
        Ch6.sound(s, at, SoundEvents.GENERIC_EXPLODE.value(), 2.2f, 0.6f);
        Ch6.sound(s, at, SoundEvents.DEEPSLATE_BREAK, 3.0f, 0.5f);
        ScreenFx.shake(p, 14, 0.8f);
        // Hits a rider inside radius r horizontally and less than 3 above the impact. At the exact
        // centre the push direction falls back to +z, because there is none to normalize.
        if (Ch6.dist2(p.position(), at) < r * r && p.getY() < at.y + 3) {
            Vec3 away = p.position().subtract(at).multiply(1, 0, 1);
            away = away.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : away.normalize();
            Ch6.hit(s, p, b, dmg, away.scale(push).add(0, 0.55, 0));
        }
    }

    /** One spike: a deepslate column rising with fire at its base. */
    static void spike(Hellfire.Show s, Vec3 at) {
        // Five particle layers 0.5 apart in height, with their spread narrowing from 0.5 to 0.18,
        // so the column tapers.
        for (int i = 0; i < 5; i++)
            Ch6.parts(s, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEEPSLATE.defaultBlockState()),
                    at.add(0, 0.4 + i * 0.5, 0), 26, 0.5 - i * 0.08, 0.25, 0.5 - i * 0.08, 0.05);
        Ch6.parts(s, ParticleTypes.LAVA, at.add(0, 0.5, 0), 8, 0.4, 0.4, 0.4, 0);
        Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.5, 0), 16, 0.4, 0.8, 0.4, 0.05);
        Ch6.sound(s, at, SoundEvents.DEEPSLATE_BREAK, 2.4f, 0.7f);
        Ch6.sound(s, at, SoundEvents.DRIPSTONE_BLOCK_BREAK, 2.4f, 0.6f);
    }

    // ───────────────────────── the phase change ─────────────────────────

    /**
     * Starts the change to the wrath phase: the golem is moved to the yard centre and made
     * unhurtable, the rider is put at the open end, and a camera shows the golem roaring.
     */
    static void transition(Hellfire.Show s, ServerPlayer p, Ch6.State st, Ch6BossEntity b) {
        endMove(s, st);
        HfRider.lassoEnd(p);
        HfRider.chainRest(p);
        b.glideTo(null, 0);
        b.open = false;
        // Moves the golem onto the centre's x and z at its current height, facing yaw 0.
        b.place(new Vec3(Ch6.c(s, CX, 0, 0).x, b.getY(),
                Ch6.c(s, 0, 0, CZ).z), 0f);
        b.act(Ch6BossEntity.G_ROAR);
        b.rage(1.3f);
        Vec3 bp = b.position();
        // The rider is put at local z -41.6, near the open end, facing the golem, while the camera
        // shows the roar.
        Ch6.put(p, Ch6.c(s, CX, 64, -41.6), 180f, 0f);
        // Two cuts, each a pair of keyframes of 50 and 40 ticks. The last one holds for 4000 ticks
        // until M_PHASE ends the camera at t 108.
        Ch6.cam(p, true,
                Hellfire.look(bp.add(3, 1.2, 5.5), bp.add(0, 1.9, 0), 0),
                Hellfire.look(bp.add(1.5, 1.7, 3.8), bp.add(0, 2.2, 0), 50),
                Hellfire.look(bp.add(-9, 13, 9), bp.add(0, 0.5, 0), 0),
                Hellfire.look(bp.add(-7, 10, 8), bp.add(0, 0.5, 0), 40),
                Hellfire.look(bp.add(-7, 10, 8), bp.add(0, 0.5, 0), 4000));
        Ch6.sound(s, bp, SoundEvents.WARDEN_ROAR, 3.0f, 0.5f);
        Ch6.sound(s, bp, SoundEvents.RAVAGER_ROAR, 3.0f, 0.4f);
        ScreenFx.shake(p, 90, 0.9f);
        st.phase = 2;
        st.move = M_PHASE;
        st.mt = 0;
        // Resets the wall-hit count so the wrath charge alternation starts fresh.
        st.n = 0;
        Ch6.sub(s, 3);
        st.move = M_PHASE;
    }

    // ───────────────────────── the finisher ─────────────────────────

    /** The golem is broken and waits to be bound with the chain. */
    static void spent(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        Ch6BossEntity b = st.boss;
        if (b == null || b.isRemoved()) b = revive(s, p, st);
        clampToYard(s, p);
        if (SceneCam.playing(p)) Ch6.endCam(p);
        // Repeats the bind hint every 80 ticks, starting at t 20.
        if (st.t % 80 == 20) s.hint(p, "ch6.bind");
        if (st.t % 12 == 0)
            Ch6.parts(s, ParticleTypes.LAVA, b.position().add(0, 1.2, 0), 4, 0.6, 0.7, 0.6, 0);
        // Bound by lassoing him, or after a long wait by swinging close to him.
        boolean bound = HfRider.lassoTarget(p) == b
                || (st.t > 800 && p.swinging && Ch6.dist2(p.position(), b.position()) < 100);
        if (bound) {
            HfRider.lassoEnd(p);
            s.danger = false;
            if (st.bar != null) st.bar.setProgress(0);
            Ch6.sub(s, 5);
            // Registers a 450 tick deadline that runs forceAsh if the finisher has not left beat
            // 11 by then; the finisher itself needs FINISH_TICKS = 250.
            SceneWatch.deadline(p, 11005, 450, "Gressil's finisher",
                    Ch6Gressil::forceAsh);
        }
    }

    /** Finishes the beat if the finisher did not end in time. */
    static void forceAsh(Hellfire.Show s, ServerPlayer p) {
        Ch6.State st = s.ch6;
        // Does nothing once the show has left this beat or the chapter state is gone, so a
        // deadline that fires late has no effect.
        if (st == null || s.beat != 11) return;
        if (st.boss != null && !st.boss.isRemoved()) st.boss.discard();
        if (st.bar != null) st.bar.removeAllPlayers();
        Hellfire.mark(p, "hf.gressil");
        Ch6.sub(s, 6);
    }

    /**
     * The finisher: the rider chains the golem, fire runs along the chain into it, and it
     * burns down to ash.
     */
    static void finisher(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        Ch6BossEntity b = st.boss;
        int t = st.t;
        // Without a boss there is nothing to show, so the beat is marked done and the ride out
        // starts.
        if (b == null) {
            Ch6.endCam(p);
            HfRider.chainRest(p);
            Hellfire.mark(p, "hf.gressil");
            Ch6.sub(s, 6);
            return;
        }
        Vec3 bp = b.position();
        if (t == 0) {
            // Horizontal direction from the golem to the rider. When they stand on the same spot
            // it falls back to +z.
            Vec3 d = p.position().subtract(bp).multiply(1, 0, 1);
            d = d.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : d.normalize();
            // Stand the rider eight blocks off, facing the golem.
            Vec3 stand = clampYard(s, bp.add(d.scale(8)));
            float yaw = (float) (Math.toDegrees(Math.atan2(bp.z - stand.z, bp.x - stand.x)) - 90f);
            Ch6.put(p, new Vec3(stand.x, 64, stand.z), yaw, -12f);
            b.face(stand);
            b.act(Ch6BossEntity.G_BOUND);
            // Holds the chain for 400 ticks, longer than the finisher's 250, and it is released at
            // t 196.
            HfRider.chainTo(p, b, 400);
            // side is d turned 90 degrees in the horizontal plane and is used to place the cameras
            // to one side of the chain.
            Vec3 side = new Vec3(-d.z, 0, d.x);
            Vec3 mid = bp.add(d.scale(4.0));
            // Four cuts as keyframe pairs of 34, 24, 70 and 100 ticks. The last keyframe holds for
            // 4000 ticks until endCam at t 250.
            Ch6.cam(p, false,
                    Hellfire.look(mid.add(side.scale(9.0)).add(0, 1.4, 0), mid.add(0, 2.4, 0), 0),
                    Hellfire.look(mid.add(side.scale(7.5)).add(0, 1.8, 0), mid.add(0, 2.4, 0), 34),
                    Hellfire.look(stand.add(d.scale(-1.0)).add(side.scale(1.6)).add(0, 1.9, 0),
                            stand.add(0, 1.6, 0), 0),
                    Hellfire.look(stand.add(d.scale(-0.4)).add(side.scale(1.3)).add(0, 1.8, 0),
                            stand.add(0, 1.6, 0), 24),
                    Hellfire.look(bp.add(d.scale(4.2)).add(side.scale(-1.4)).add(0, 0.7, 0), bp.add(0, 1.7, 0), 0),
                    Hellfire.look(bp.add(d.scale(3.2)).add(side.scale(-1.0)).add(0, 0.6, 0), bp.add(0, 1.9, 0), 70),
                    Hellfire.look(bp.add(d.scale(11.0)).add(side.scale(6.0)).add(0, 9.0, 0), bp.add(0, 1.5, 0), 0),
                    Hellfire.look(bp.add(d.scale(9.0)).add(side.scale(4.0)).add(0, 6.0, 0), bp.add(0, 1.0, 0), 100),
                    Hellfire.look(bp.add(d.scale(9.0)).add(side.scale(4.0)).add(0, 6.0, 0), bp.add(0, 1.0, 0), 4000));
            Ch6.sound(s, bp, ChainRegistry.HOOK.get(), 2.0f, 0.7f);
            Ch6.sound(s, bp, SoundEvents.RAVAGER_ROAR, 2.0f, 0.6f);
            st.dir = d;
        }
        if (t == 34) {
            Ch6Net.burn(p, 60, 1);
            Ch6.sound(s, p.position(), SoundEvents.BLAZE_SHOOT, 2.0f, 0.5f);
            Ch6.sound(s, p.position(), ChainRegistry.ROAR.get(), 2.0f, 0.9f);
            Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1.0f, 0.9f);
        }
        // Fire runs along the chain from the rider to the golem.
        if (t >= 34 && t < 58) {
            // k goes from 0 at t 34 to 23/24 at t 57. Six points trail behind it 0.03 apart and
            // alternate between flame and soul fire.
            double k = (t - 34) / 24.0;
            Vec3 from = p.position().add(0, 1.4, 0), to = bp.add(0, 1.4, 0);
            for (int i = 0; i < 6; i++) {
                Vec3 at = from.lerp(to, Math.max(0, k - i * 0.03));
                Ch6.parts(s, i % 2 == 0 ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME, at, 4, 0.12, 0.12, 0.12, 0.02);
            }
        }
        if (t == 58) {
            b.act(Ch6BossEntity.G_BURN);
            b.rage(2f);
            Ch6.fx(s, Ch6FxEntity.SHOCK, groundAt(s, bp).add(0, 0.2, 0), 0, 14f, 1.4f, 16, 0xFF7A1E);
            Ch6.parts(s, ParticleTypes.FLAME, bp.add(0, 1.4, 0), 300, 0.7, 1.2, 0.7, 0.25);
            Ch6.sound(s, bp, SoundEvents.DRAGON_FIREBALL_EXPLODE, 3.0f, 0.5f);
            Ch6.sound(s, bp, SoundEvents.WARDEN_ROAR, 3.0f, 0.7f);
            ScreenFx.flash(p, 0xFFA040, 8);
            ScreenFx.shake(p, 70, 0.8f);
        }
        if (t > 58 && t < 196 && t % 6 == 0) {
            Ch6.sound(s, bp, SoundEvents.FIRE_AMBIENT, 3.0f, 0.5f);
            Ch6.sound(s, bp, SoundEvents.BLAZE_BURN, 2.0f, 0.5f);
        }
        if (t == 128) {
            b.act(Ch6BossEntity.G_CRUMBLE);
            Ch6.sound(s, bp, SoundEvents.IRON_GOLEM_DEATH, 3.0f, 0.4f);
        }
        // The golem crumbles, with rising pitch.
        if (t > 128 && t < 196 && t % 4 == 0) {
            // Pitch rises with time: 0.5 at t 132 and 0.5 + 64 × 0.008 = 1.012 at t 192.
            Ch6.sound(s, bp, SoundEvents.DEEPSLATE_BREAK, 2.5f, 0.5f + (t - 128) * 0.008f);
            Ch6.parts(s, ParticleTypes.ASH, bp.add(0, 1.3, 0), 60, 0.9, 1.2, 0.9, 0.02);
            Ch6.parts(s, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.GRAY_CONCRETE_POWDER.defaultBlockState()), bp.add(0, 1.3, 0), 30, 0.8, 1.1, 0.8, 0.05);
            ScreenFx.shake(p, 5, 0.3f);
        }
        if (t == 196) {
            HfRider.chainRest(p);
            Ch6.parts(s, ParticleTypes.WHITE_ASH, bp.add(0, 1.0, 0), 400, 2.4, 1.2, 2.4, 0.02);
            Ch6.parts(s, ParticleTypes.CAMPFIRE_COSY_SMOKE, bp.add(0, 0.5, 0), 40, 1.8, 0.4, 1.8, 0.03);
            Ch6.parts(s, ParticleTypes.LAVA, bp.add(0, 0.5, 0), 20, 1.6, 0.3, 1.6, 0);
            Ch6.sound(s, bp, SoundEvents.GENERIC_EXPLODE.value(), 1.5f, 0.5f);
            // Leave a scattered patch of light grey carpet as ash where he stood.
            BlockPos base = BlockPos.containing(bp.x, 64, bp.z);
            // Covers offsets with dx² + dz² ≤ 4 in a 5 × 5 square, which is 13 cells. Only air
            // cells are used, each with a 2 in 3 chance.
            for (BlockPos q : BlockPos.betweenClosed(base.offset(-2, 0, -2), base.offset(2, 0, 2))) {
                int d2 = (q.getX() - base.getX()) * (q.getX() - base.getX()) + (q.getZ() - base.getZ()) * (q.getZ() - base.getZ());
                if (d2 <= 4 && s.level.getBlockState(q).isAir() && s.level.random.nextInt(3) != 0)
                    s.level.setBlock(q, Blocks.LIGHT_GRAY_CARPET.defaultBlockState(), 2);
            }
            // The boss entity is gone from here, but st.boss keeps it until t 250, so later ticks
            // still use bp.
            b.discard();
            if (st.bar != null) st.bar.removeAllPlayers();
            Hellfire.mark(p, "hf.gressil");
            Ch6.title(p, "ch6.title.ash", 70);
        }
        if (t >= FINISH_TICKS) {
            Ch6.endCam(p);
            st.boss = null;
            Ch6.sub(s, 6);
        }
    }

    // ───────────────────────── the ride out ─────────────────────────

    /** The stunt ride out of the yard, with its cues, ending in a fade to beat 12. */
    static void ride(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        // The first tick marks the beat done, stows the chain and starts the stunt. st.flag
        // records whether the fade has started.
        if (st.t == 0) {
            Hellfire.mark(p, "hf.gressil");
            HfRider.chain(p, false);
            Ch6Stunt.start(s, p, Ch6Ride.reckless(), true);
            st.flag = false;
        }
        Ch6Stunt.Run run = st.stunt;
        // Ch6Stunt.steps gives how many frames to play this tick. Each frame's cues are checked
        // before advance moves the run on.
        for (int i = Ch6Stunt.steps(s, p); i > 0; i--) {
            int t = run.t;
            Ch6Ride.Frame f = run.frame();
            Vec3 at = Ch6.c(s, f.x, f.y, f.z);
            if (run.at("rev")) Hellfire.playTo(p, CycleRegistry.ROAR.get(), 1f, 0.8f);
            if (run.at("go")) {
                Ch6.sound(s, at, CycleRegistry.LAUNCH.get(), 2.0f, 1.0f);
                Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.4, 0), 140, 1.2, 0.5, 1.2, 0.22);
                ScreenFx.shake(p, 12, 0.6f);
            }
            // After launch, lamps burst along the route.
            if (t > run.seq.m("go") && t % 7 == 0) Ch6Depot.burstLamp(s, at);
            if (run.at("siren1") || run.at("siren2"))
                Hellfire.playTo(p, StoryRegistry.SIREN.get(),
                        run.at("siren1") ? 0.5f : 0.9f, 1f);
            // The fade starts at the "fade" cue with a 60 tick fade out. The flag stops it from
            // starting twice.
            if (run.at("fade") && !st.flag) rideFade(s, p, st, 60);
            Ch6Stunt.advance(s, p);
        }
        // When the run ends without having reached the fade cue, a shorter 20 tick fade is
        // started. Once a fade is under way, the show is moved to WAIT if it is still in CH6.
        if (Ch6Stunt.over(run)) {
            if (!st.flag) rideFade(s, p, st, 20);
            else if (s.phase == Hellfire.Phase.CH6) s.go(Hellfire.Phase.WAIT);
        }
    }

    /** Fades out, ends the stunt (or the camera) and enters beat 12. */
    static void rideFade(Hellfire.Show s, ServerPlayer p, Ch6.State st, int out) {
        // The flag is set before the fade starts, so ride will not start it again on later ticks.
        st.flag = true;
        s.fade(p, out, 60, 50, 0, q -> {
            // When the fade finishes, an active stunt is ended, or only the camera when there is
            // none, and beat 12 is entered.
            if (s.ch6 != null && s.ch6.stunt != null) {
                Ch6Stunt.end(s, q, false);
            } else Ch6.endCam(q);
            Beats.enter(s, q, 12, true);
        });
    }

}
