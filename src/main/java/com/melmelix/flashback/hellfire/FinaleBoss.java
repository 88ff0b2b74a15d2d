/*
 * Runs the final Blackheart encounter as a per-tick state machine: tick dispatches on st.sub
 * through the church arrival and dialogue, three fight phases, two transition cutscenes, a
 * weakened stage and the closing stare. The methods share one Finale.State (sub-state, frame
 * counter fc, phase, health, move timers, hazard, orb, pool and wave lists, beam fields) and the
 * Show's step and ready clock. During a fight, fight first keeps the player inside the arena. It
 * then advances hazards, orbs, pools, waves and beams before the phase's own move logic, while
 * struck and knotStruck feed player hits back in through damage. A phase ends through over or
 * weaken, which move into cutscene sub-states that end by calling startPhase for the next phase.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.ServerConfig;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.hellfire.finale.BlackheartEntity;
import com.melmelix.flashback.hellfire.finale.FinaleRegistry;
import com.melmelix.flashback.hellfire.finale.SoulKnotEntity;
import com.melmelix.flashback.hellfire.story.StoryRegistry;
import com.melmelix.quest.QuestLog;
import com.melmelix.rider.judgement.JudgementNet;
import com.melmelix.rider.judgement.JudgementRegistry;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.story.ChapterProgress;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Final fight against Blackheart: the church scene, three phases against one entity that
 *  changes form, then a final stare. */
final class FinaleBoss {
    private static final String K = "fin.";
    /**
     * Sub-state codes held in st.sub. tick dispatches S_ARRIVE through S_FINISH; S_DOWNED and
     * S_AFTER fall to its empty default, so nothing runs in them until another call changes
     * st.sub.
     */
    static final int S_ARRIVE = 0;
    static final int S_WALK = 1;
    static final int S_CHURCH = 2;
    static final int S_FIGHT = 10;
    static final int S_T12 = 11;
    static final int S_T23 = 12;
    static final int S_WEAK = 13;
    static final int S_FINISH = 14;
    static final int S_DOWNED = 15;
    static final int S_AFTER = 16;
    /**
     * Move codes held in st.move. Phase 1 uses IDLE, DASH, SLAM, CLAW and STUN, and its default
     * branch acts as BLINK. Phase 2 uses IDLE, VOLLEY, DARK, BEAM and WAVE, and its default branch
     * acts as DOWN. Phase 3 does not read st.move.
     */
    static final int M_IDLE = 0;
    static final int M_DASH = 1;
    static final int M_SLAM = 2;
    static final int M_CLAW = 3;
    static final int M_STUN = 4;
    static final int M_VOLLEY = 5;
    static final int M_DARK = 6;
    static final int M_BEAM = 7;
    static final int M_WAVE = 8;
    static final int M_DOWN = 9;
    static final int M_BLINK = 10;
    /**
     * Horizontal radius around the plaza centre that phase-one stalking, dash end points and claw
     * step-ins are clamped to through inArena; slam marks and blinks use the tighter 22.6.
     */
    static final double ARENA = 23.6;

    private FinaleBoss() {}

    /**
     * Puts the player on foot at the plaza, then branches. A player who has not seen the church,
     * either in this state or by the "hf.church" chapter mark, gets the full arrival with a bike
     * parked beside them; anyone else resumes at st.checkpoint.
     */
    static void enter(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        s.setMood(p, 23);
        HfRider.set(p, true, false);
        HfRider.look(p, 3);
        HfRider.chain(p, false);
        p.stopRiding();
        s.hold(Finale.plaza(s), 7);

        boolean seen = st.sawChurch || ChapterProgress.hasMark(p, "hf.church");
        if (!seen) {
            // First crossing: the church calls you in.
            Finale.stage(s, st, 0, 0, 282.0, 4);
            Finale.carry(s, p, 0.5, 65.0, 213.0, 0, true);
            HfRider.bike(s, p, Finale.at(s, 3.5, 65.0, 210.0), 0);
            st.sub = S_ARRIVE;
            return;
        }
        // Re-entry from a checkpoint — straight to the forecourt.
        int phase = Math.max(1, Math.min(3, st.checkpoint));
        Finale.stage(s, st, phase, 0, 250.0, 5);
        HfRider.unbike(p);
        Finale.carry(s, p, 0.5, 65.0, 236.0, 0, true);
        // Blackheart is spawned 28 blocks ahead of the player's drop point facing yaw 180 before
        // startPhase runs, because startPhase dereferences st.bh without a null check.
        spawn(s, st, Finale.at(s, 0.5, 65.0, 264.0), 180);
        s.setMood(p, phase == 1 ? 23 : phase == 2 ? 24 : 25);
        Finale.line(p, "entity.melmelix.hf_blackheart", phase == 1 ? "bh.again1" : phase == 2 ? "bh.again2" : "bh.again3");
        startPhase(s, p, st, phase);
    }

    /**
     * Keeps at most one Blackheart: a live previous entity is discarded before the new one is
     * created, stored in st.bh and returned.
     */
    private static BlackheartEntity spawn(Hellfire.Show s, Finale.State st, Vec3 where, float yaw) {
        if (st.bh != null && !st.bh.isRemoved()) st.bh.discard();
        st.bh = Beats.person(s, new BlackheartEntity(FinaleRegistry.BLACKHEART.get(), s.level), where, yaw, 0);
        return st.bh;
    }
    /**
     * Jumps straight to the weakened stage; it does nothing while st.bh is null, because weaken
     * dereferences it.
     */
    static void toWeak(Hellfire.Show s, ServerPlayer p, Finale.State st) { if (st.bh != null) weaken(s, p, st); }

    /**
     * Every sub-state change goes through here. fc restarts at 0, and the Show's step, timer
     * anchor and question flag are reset, so the next state's first tick sees fc == 1 and step 0.
     * Code that tests st.fc == 1 or schedules absolute fc times relies on this reset.
     */
    private static void sub(Hellfire.Show s, Finale.State st, int sub) {
        st.sub = sub; st.fc = 0; s.step = 0; s.at = s.clock; s.asking = false;
    }
    private static RandomSource rnd(Hellfire.Show s) { return s.level.random; }
    /**
     * Distance on the horizontal plane only; height is ignored, so hovering or jumping does not
     * change arena or hit-range checks.
     */
    private static double flat(Vec3 a, Vec3 b) { double dx = a.x - b.x, dz = a.z - b.z; return Math.sqrt(dx*dx + dz*dz); }
    /**
     * Unit horizontal direction between two points. When they are within 1e-4 blocks horizontally
     * it returns +Z instead of dividing by a near-zero length.
     */
    private static Vec3 flatDir(Vec3 from, Vec3 to) {
        double dx = to.x - from.x, dz = to.z - from.z, l = Math.sqrt(dx*dx + dz*dz);
        return l < 1e-4 ? new Vec3(0, 0, 1) : new Vec3(dx / l, 0, dz / l);
    }
    /**
     * Clamps a point to a horizontal disc of radius max around the plaza centre and always returns
     * it at plaza height. Example: a point 30 blocks due east with max 21 comes back 21 blocks
     * east of the centre, at the centre's y.
     */
    private static Vec3 inArena(Hellfire.Show s, Vec3 v, double max) {
        Vec3 c = Finale.plaza(s); double d = flat(v, c);
        if (d <= max) return new Vec3(v.x, c.y, v.z);
        Vec3 dir = flatDir(c, v); return new Vec3(c.x + dir.x * max, c.y, c.z + dir.z * max);
    }
    /** Blackheart's chest — where hit effects and reflected orbs land. */
    private static Vec3 chest(BlackheartEntity bh) {
        return bh.position().add(0, bh.getBbHeight() * 0.62, 0);
    }

    /**
     * Runs once per tick for the finale. fc is incremented before dispatch, so the first tick
     * after sub() runs with fc == 1.
     */
    static void tick(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        st.fc++;
        switch (st.sub) {
            case S_ARRIVE -> arrive(s, p, st);
            case S_WALK -> walk(s, p, st);
            case S_CHURCH -> church(s, p, st);
            case S_FIGHT -> fight(s, p, st);
            case S_T12 -> ascend(s, p, st);
            case S_T23 -> legion(s, p, st);
            case S_WEAK -> weak(s, p, st);
            case S_FINISH -> finish(s, p, st);
            default -> { }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Arrival — establishing shots of the church, then the walk up.

    private static void arrive(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        // The door puff repeats every 22 ticks (fc 4, 26, 48 and so on), the same cadence walk
        // keeps. Each camera step below runs once, only when s.ready() is true and s.step matches.
        // The steps pass waits of 78, 50, 44 and 118 to s.next before step 4 hands over to the
        // walk.
        Vec3 door = Finale.at(s, 0.5, 71.0, 282.0);
        // Periodic puff at the church door.
        if (st.fc % 22 == 4) Finale.fx(p, 3, Finale.at(s, 0.5, 78.0, 281.4), null, 3.2f, 10, 0);
        Vec3 church = Finale.at(s, 0.5, 74.0, 282.0);

        // The first step shows the chapter title card for 100 and starts a slow crane shot toward
        // the church while the wind and foreboding cues play.
        if (s.step == 0 && s.ready()) {
            TitleCard.show(p, Component.translatable("message.melmelix.hellfire.fin.title.q4"),
                    Component.translatable("message.melmelix.hellfire.fin.title.q4_sub"), 100);
            Finale.shot(p, true, Hellfire.look(Finale.at(s, -30, 95, 118), church, 0),
                    Hellfire.look(Finale.at(s, -23, 90, 131), church, 80));
            Finale.sound(p, StoryRegistry.EERIE_WIND.get(), 0.8f, 0.7f);
            Finale.sound(p, StoryRegistry.FOREBODE.get(), 0.7f, 0.8f);
            s.next(78);
        } else if (s.step == 1 && s.ready()) {
            Finale.shot(p, true, Hellfire.look(Finale.at(s, 2.2, 65.6, 131), Finale.at(s, 0.5, 77, 282), 0),
                    Hellfire.look(Finale.at(s, 1, 65.9, 150), Finale.at(s, 0.5, 77, 282), 52));
            Finale.sound(p, FinaleRegistry.BELL.get(), 1f, 1f);
            s.next(50);
        } else if (s.step == 2 && s.ready()) {
            // Low camera looking up at the church front.
            Finale.shot(p, true,
                    Hellfire.look(Finale.at(s, -21.5, 65.5, 289), Finale.at(s, 0.5, 85, 284), 0),
                    Hellfire.look(Finale.at(s, -19.5, 65.9, 286), Finale.at(s, 0.5, 87, 284), 46));
            Finale.sound(p, FinaleRegistry.STING.get(), 0.5f, 0.7f);
            s.next(44);
        } else if (s.step == 3 && s.ready()) {
            // Toward the door, then up at the church.
            Finale.shot(p, true,
                    Hellfire.look(Finale.at(s, 1.5, 67.2, 206), door, 0),
                    Hellfire.look(Finale.at(s, 0.5, 74, 224), door, 64),
                    Hellfire.look(Finale.at(s, -2.5, 82, 244), church, 56));
            Finale.sound(p, FinaleRegistry.BELL.get(), 1f, 0.94f);
            s.next(118);
        } else if (s.step == 4 && s.ready()) {
            // endShot returns the camera before the walk starts. sub() then resets step to 0,
            // which walk uses as its "not yet entered" flag.
            Finale.endShot(p);
            Hellfire.mark(p, "hf.town");
            s.hint(p, "fin_church");
            sub(s, st, S_WALK);
        }
    }

    private static void walk(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        if (st.fc % 22 == 4) Finale.fx(p, 3, Finale.at(s, 0.5, 78.0, 281.4), null, 3.2f, 10, 0);
        // Repeat the hint and bell while the player lingers outside.
        if (st.fc % 200 == 120) { s.hint(p, "fin_church"); Finale.sound(p, FinaleRegistry.BELL.get(), 0.8f, 0.94f); }
        double[] l = Finale.local(s, p.position());
        // The walk ends when the converted position has l[1] at least 277 with |l[0]| under 9, or
        // after more than 1800 ticks (30*60) in this state, whichever comes first.
        if (s.step == 0 && ((l[1] >= 277.0 && Math.abs(l[0]) < 9) || st.fc > 30 * 60)) {
            // step is set to 1 before the fade, so the trigger cannot fire again on the following
            // ticks while the fade runs. The move into the church happens only inside the fade
            // callback.
            s.step = 1;
            p.stopRiding();
            s.fade(p, 12, 12, 18, 0, q -> {
                q.stopRiding(); HfRider.unbike(q);
                Finale.carry(s, q, 0.5, 65.0, 289.0, 0, false);
                // Blackheart is spawned at the altar facing yaw 0. sub(S_CHURCH) then resets fc
                // and step, so the church scene starts at step 0.
                spawn(s, st, Finale.at(s, 0.5, 66.0, 318.0), 0);
                sub(s, st, S_CHURCH);
            });
        }
    }

    // ---------------------------------------------------------------------------------------
    // The church — dialogue with Blackheart, then the move out into phase one.

    private static void church(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        BlackheartEntity bh = st.bh;
        // Without a live Blackheart the scene halts here. The contract sparkle runs every 5 ticks
        // until step 7, independent of the ready gate below.
        if (bh == null || bh.isRemoved()) return;
        Vec3 altar = Finale.at(s, 0.5, 66.0, 318.0);
        Vec3 face = altar.add(0, 1.95, 0);
        Vec3 contract = Finale.at(s, 0.5, 68.4, 320.5);
        // A quiet sparkle over the contract.
        if (st.fc % 5 == 0 && s.step < 7) s.particlesTo(p, ParticleTypes.END_ROD, contract, 1, 0.25, 0.2, 0.1);
        // Each step below runs only when the Show is ready. Step 0 is the opening shot, steps 1 to
        // 4 are dialogue, and steps 5 to 8 cover the absorb, the transformation, the cut to the
        // plaza and the reappearance.
        if (!s.ready()) return;

        switch (s.step) {
            case 0 -> {
                Finale.shot(p, false, Hellfire.look(Finale.at(s, 0.5, 66.5, 286), face, 0),
                        Hellfire.look(Finale.at(s, 0.5, 66.7, 302), face, 110));
                Finale.fx(p, 15, contract, altar.add(0, 1.4, 0), 1.0f, 2000, 0);
                Finale.sound(p, FinaleRegistry.CHOIR.get(), 0.7f, 0.8f);
                s.next(76);
            }
            case 1 -> s.say(p, bh, "fin.bh.1");
            case 2 -> {
                bh.lookAt(p.getEyePosition());
                Finale.shot(p, false, Hellfire.look(face.add(1.9, -0.2, -3.2), face, 0),
                        Hellfire.look(face.add(1.5, -0.1, -2.6), face, 4000));
                Finale.sound(p, FinaleRegistry.STING.get(), 0.7f, 1.0f);
                s.say(p, bh, "fin.bh.2");
            }
            // A two-option question; the answer lands in s.choice and is read on the next step.
            case 3 -> s.ask(p, bh, "fin.bh.3", "fin.choice.put", "fin.choice.know");
            // When s.choice is 1 the "fin.bh.4b" line plays, otherwise "fin.bh.4".
            case 4 -> s.say(p, bh, s.choice == 1 ? "fin.bh.4b" : "fin.bh.4");
            case 5 -> { // souls stream in from both sides toward him
                bh.act(BlackheartEntity.ACT_ABSORB);
                s.setMood(p, 24);
                // Eight soul streams alternate sides, even i at -9.5 and odd i at +9.5. They form
                // rows at 292, 292, 298, 298, 304, 304, 310, 310 because i/2 is integer division,
                // and each stream lives 4 ticks longer than the one before.
                for (int i = 0; i < 8; i++) {
                    double sx = (i % 2 == 0 ? -1 : 1) * 9.5;
                    double sz = 292 + (i / 2) * 6;
                    Finale.fx(p, 9, Finale.at(s, sx, 72.0, sz), altar.add(0, 1.4, 0), 7.0f, 110 + i * 4, 1);
                }
                Finale.sound(p, FinaleRegistry.SOULS.get(), 1f, 1f);
                Finale.sound(p, FinaleRegistry.BH_ASCEND.get(), 1f, 1f);
                ScreenFx.shake(p, 110, 0.7f);
                Finale.shot(p, false, Hellfire.look(altar.add(-2.6, 0.4, -3), altar.add(0, 2.2, 0), 0),
                        Hellfire.look(altar.add(2.8, 0.2, -2.6), altar.add(0, 2.4, 0), 70),
                        Hellfire.look(altar.add(1.2, 0.3, -4.4), altar.add(0, 2.2, 0), 50));
                s.next(112);
            }
            case 6 -> { bh.act(BlackheartEntity.ACT_TRANSFORM); Finale.fx(p, 13, altar, null, 4.5f, 60, 0);
                Finale.sound(p, FinaleRegistry.BH_ROAR.get(), 1f, 0.9f); ScreenFx.shake(p, 34, 1.4f); s.next(34); }
            case 7 -> { // ignition — cut out to the arena
                ScreenFx.flash(p, 0xE8D0FF, 16);
                ScreenFx.shake(p, 40, 2.4f);
                Finale.sound(p, FinaleRegistry.BH_SLAM.get(), 1.2f, 0.8f);
                Finale.sound(p, SoundEvents.GENERIC_EXPLODE.value(), 1f, 0.6f);
                Finale.fx(p, 19, Vec3.ZERO, null, 0, 0, 0);
                Finale.stage(s, st, 1, 0, 304.0, 18);
                // He stays hidden in his DARK form while the camera cuts outside; step 8 places
                // him in the plaza and clears F_HIDDEN.
                bh.setForm(BlackheartEntity.DARK); bh.flag(BlackheartEntity.F_HIDDEN, true);
                Finale.carry(s, p, 0.5, 65.0, 254.0, 0, true);
                Vec3 breach = Finale.at(s, 0.5, 69.0, 282.0);
                Finale.fx(p, 16, Finale.at(s, 0.5, 65.0, 278.0), null, 8f, 22, 0);
                Finale.shot(p, false, Hellfire.look(Finale.at(s, 7.5, 65.8, 248), breach.add(0, 6, 0), 0),
                        Hellfire.look(Finale.at(s, 6, 66, 252), breach, 60));
                s.next(60);
            }
            case 8 -> { // rises out of the plaza
                Vec3 out = Finale.at(s, 0.5, 65.0, 276.5);
                // He appears 5.5 blocks short of the church door point at 282, facing yaw 180,
                // before the gloat line.
                bh.place(out, 180);
                bh.flag(BlackheartEntity.F_HIDDEN, false);
                bh.act(BlackheartEntity.ACT_APPEAR); bh.lookAt(p.getEyePosition());
                Finale.fx(p, 13, out, null, 3.5f, 120, 0);
                Vec3 f = out.add(0, 1.9, 0);
                Finale.shot(p, false, Hellfire.look(f.add(-1.6, -0.9, -4.2), f, 0),
                        Hellfire.look(f.add(-1.0, -0.7, -3.2), f, 4000));
                s.next(26);
            }
            case 9 -> { bh.act(BlackheartEntity.ACT_GLOAT); s.say(p, bh, "fin.bh.5"); }
            case 10 -> {
                TitleCard.show(p, Component.translatable("message.melmelix.hellfire.fin.title.bh1"),
                        Component.translatable("message.melmelix.hellfire.fin.title.bh1_sub"), 70);
                Finale.sound(p, FinaleRegistry.STING.get(), 1f, 0.8f);
                Hellfire.mark(p, "hf.church");
                st.sawChurch = true;
                Finale.endShot(p);
                // Marking "hf.church" and setting st.sawChurch is what makes enter skip the
                // arrival on later entries; the fight then begins in phase 1.
                startPhase(s, p, st, 1);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Fight framework

    private static final String[] NAMES = {"", "title.bh1", "title.bh2", "title.bh3"};

    /**
     * Resets all fight state for the given phase, refills the player, rebuilds the boss bar and
     * sets Blackheart's form and opening behaviour. It serves the first entry, checkpoint retries
     * after a fall and the respawn of a vanished entity, so it must leave nothing from an earlier
     * attempt in the lists or timers.
     */
    static void startPhase(Hellfire.Show s, ServerPlayer p, Finale.State st, int phase) {
        BlackheartEntity bh = st.bh;
        // checkpoint follows the phase, so a later enter or fall resumes at this phase.
        st.phase = phase; st.checkpoint = phase;
        // For phase 3 hpOf returns its fixed default of 100 while the bar is driven by knot
        // health; the exposed stage later replaces hp with hpOf(4).
        st.hp = st.hpMax = hpOf(phase);
        st.exposed = false; st.beamOn = false;
        st.hazards.clear(); st.orbs.clear(); st.pools.clear(); st.waves.clear();
        // The player gets 20 ticks of immunity at the start, and the first move is chosen after 46
        // idle ticks.
        st.iframes = 20; st.move = M_IDLE; st.moveT = 0; st.cool = 46; st.seq = 0; st.follow = false;
        // musicAt far in the past makes the first fight tick start the music cue at once; tauntAt
        // 300 puts the first taunt 300 ticks in.
        st.musicAt = -10_000; st.tauntAt = 300;

        Finale.calm(p);
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        HfRider.set(p, true, false);
        HfRider.chain(p, true);
        s.danger = true;
        s.downed = false;

        // The old bar is removed from its players before being replaced, so a retry does not stack
        // a second bar on screen.
        if (st.bar != null) st.bar.removeAllPlayers();
        st.bar = new ServerBossEvent(Component.translatable("message.melmelix.hellfire.fin." + NAMES[phase]),
                phase == 1 ? BossEvent.BossBarColor.PURPLE : phase == 2 ? BossEvent.BossBarColor.BLUE : BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.NOTCHED_10);
        st.bar.addPlayer(p);

        bh.fightable = true;
        bh.flag(7, false);
        bh.setForm(phase == 1 ? 1 : phase == 2 ? 2 : 3);
        Vec3 c = Finale.plaza(s);
        // Phase 2 gives the idle drift a home 2.4 above and 6 along +Z from the centre. Phase 3
        // lifts him 3 above the centre behind the ward, spawns the knots and schedules the first
        // rain, swarm, beam and wave at fc 50, 140, 200 and 80.
        if (phase == 2) {
            st.home = c.add(0, 2.4, 6);
            bh.act(BlackheartEntity.ACT_FLOAT);
        } else if (phase == 3) {
            bh.place(c.add(0, 3, 0), 180); bh.act(BlackheartEntity.ACT_CHANNEL); bh.flag(BlackheartEntity.F_WARD, true);
            knots(s, p, st);
            st.rainAt = 50; st.swarmAt = 140; st.beamAt = 200; st.waveAt = 80;
            s.hint(p, "fin_knots");
        } else {
            bh.act(BlackheartEntity.ACT_STALK);
            s.hint(p, "fin_fight");
        }
        // sub() resets fc to 0 after all the scheduling above, so rainAt, tauntAt and the other
        // absolute fc times count from the phase start.
        sub(s, st, S_FIGHT);
    }

    /**
     * Places three knots 120° apart on a 16-block circle starting at angle π/2. The angles 90°,
     * 210° and 330° give x, z offsets (0, 16), (-13.9, -8) and (13.9, -8). Any earlier knot in a
     * slot is discarded first, and each knot starts with knotMax() hits.
     */
    private static void knots(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        Vec3 c = Finale.plaza(s);
        for (int i = 0; i < 3; i++) {
            if (st.knots[i] != null && !st.knots[i].isRemoved()) st.knots[i].discard();
            double a = Math.PI / 2 + i * Math.PI * 2 / 3;
            Vec3 at = c.add(Math.cos(a) * 16, 0, Math.sin(a) * 16);
            SoulKnotEntity k = Beats.person(s, new SoulKnotEntity(FinaleRegistry.SOUL_KNOT.get(), s.level), at, 0, 0);
            k.index = i; st.knots[i] = k; st.knotHp[i] = knotMax();
            // The value packs 1 in the low byte and the health percent above bit 8, so full health
            // sends 1 | 25600. knotStruck sends the same layout with the reduced percent.
            Finale.fxId(p, 22, i + 1, at, null, 1f, 200_000, 1 | (100 << 8)); // knot at full health
            Finale.fxId(p, 10, i + 1, at, c.add(0, 5.4, 0), 1f, 200_000, 2); // link from the knot up to him
        }
    }
    /**
     * Counts slots whose remaining hits are above zero rather than live entities, so once weaken
     * zeroes knotHp it returns 0.
     */
    private static int knotsLeft(Finale.State st) {
        int n = 0; for (int i = 0; i < 3; i++) n += st.knotHp[i] > 0 ? 1 : 0; return n;
    }

    /**
     * Shared player-damage path with its own 14-tick immunity, counted down in fight; force skips
     * that gate. Clearing invulnerableTime keeps the game's own hurt cooldown from swallowing the
     * hit. The push is horizontal away from the source with a fixed 0.3 lift, and hurtMarked makes
     * the velocity change reach the client.
     */
    private static void hurt(Hellfire.Show s, ServerPlayer p, Finale.State st, float dmg, Vec3 from, double knock, boolean force) {
        if (st.iframes > 0 && !force) return;
        st.iframes = 14; p.invulnerableTime = 0;
        p.hurt(p.damageSources().magic(), dmg);
        Vec3 d = flatDir(from, p.position());
        p.push(d.x * knock, 0.3, d.z * knock); p.hurtMarked = true;
        ScreenFx.shake(p, 8, 1f);
    }

    private static void fight(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        BlackheartEntity bh = st.bh;
        // A vanished Blackheart is respawned at the centre and the current phase restarted from
        // scratch.
        if (bh == null || bh.isRemoved()) { bh = spawn(s, st, Finale.plaza(s), 180); startPhase(s, p, st, st.phase); return; }
        // A downed player is handled by fallen instead of the fight logic.
        if (s.downed) { fallen(s, p, st); return; }
        if (st.iframes > 0) st.iframes--;
        Vec3 c = Finale.plaza(s);
        Vec3 me = p.position();

        // The music cue is re-sent every 100 ticks.
        if (st.fc - st.musicAt >= 100) { st.musicAt = st.fc; Finale.music(p, st.phase); }
        // The bar shows hp over hpMax, except in phase 3 before the ward falls, when it shows
        // remaining knot hits over 3*knotMax. With knotMax 5 and hits 5, 2 and 0 it reads 7/15,
        // about 0.47.
        st.bar.setProgress(Mth.clamp(st.phase == 3 ? (st.exposed ? (float) st.hp / st.hpMax : (st.knotHp[0] + st.knotHp[1] + st.knotHp[2]) / (3f * knotMax())) : (float) st.hp / st.hpMax, 0f, 1f));

        // Arena walls — put the player back inside, and catch falls through the floor in phase three.
        double edge = st.phase == 3 ? 25.4 : 24.6;
        // Phase 3's wall sits at 25.4 instead of 24.6 and also catches a fall below y 63.4. The
        // player is set back 21 blocks from the centre along their own bearing, and a fall costs 4
        // through the forced path so immunity cannot skip it.
        if (flat(me, c) > edge || (st.phase == 3 && me.y < 63.4)) {
            boolean fell = me.y < 63.4;
            Vec3 back = inArena(s, me, 21.0);
            p.teleportTo(s.level, back.x, back.y, back.z, p.getYRot(), p.getXRot());
            Finale.fx(p, 3, back.add(0, 1, 0), null, 2f, 8, st.phase == 3 ? 2 : 0);
            if (fell) hurt(s, p, st, 4, me, 0, true);
            // me is replaced so the hazard and move checks below use the corrected position this
            // tick.
            me = back;
        }

        // The shared effects run before the phase logic, so anything a move adds this tick is
        // first moved or tested on the next tick.
        hazards(s, p, st, me);
        orbs(s, p, st, me);
        pools(s, p, st, me);
        waves(s, p, st, me, c);
        beams(s, p, st, me);

        switch (st.phase) {
            case 1 -> p1(s, p, st, bh, me, c);
            case 2 -> p2(s, p, st, bh, me, c);
            default -> p3(s, p, st, bh, me, c);
        }
    }

    /**
     * Switches to S_DOWNED first so the fight logic stops running, then clears every active
     * effect. It fades to a retry: the player returns to the forecourt, Blackheart is placed for
     * the phase, knot link effects 1 to 3 are cleared and startPhase runs again for the same
     * phase.
     */
    private static void fallen(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        sub(s, st, S_DOWNED);
        st.bh.fightable = false;
        st.hazards.clear(); st.orbs.clear(); st.pools.clear(); st.waves.clear(); st.beamOn = false;
        Finale.stopMusic(p);
        Finale.fx(p, 19, Vec3.ZERO, null, 0, 0, 0);
        TitleCard.show(p, Component.translatable("message.melmelix.hellfire.fin.title.fallen"),
                Component.translatable("message.melmelix.hellfire.fin.title.fallen_sub"), 70);
        Finale.sound(p, FinaleRegistry.HEART.get(), 1f, 0.7f);
        s.fade(p, 14, 56, 24, 0, q -> {
            Finale.carry(s, q, 0.5, 65.0, 236.0, 0, true);
            Vec3 c = Finale.plaza(s);
            // Phase 1 restarts him on the ground 14 blocks along +Z from the centre. Phases 2 and
            // 3 use the spot 2.4 up and 6 along, though phase 3's startPhase then moves him above
            // the centre.
            st.bh.place(st.phase == 1 ? c.add(0, 0, 14) : c.add(0, 2.4, 6), 180);
            for (int i = 0; i < 3; i++) Finale.fxId(q, 11, i + 1, Vec3.ZERO, null, 0, 0, 0);
            Finale.fx(q, 19, Vec3.ZERO, null, 0, 0, 0);
            Finale.line(q, "entity.melmelix.hf_blackheart", st.phase == 1 ? "bh.again1" : st.phase == 2 ? "bh.again2" : "bh.again3");
            startPhase(s, q, st, st.phase);
        });
    }

    // ---------------------------------------------------------------------------------------
    // Hazards — ground shapes that tick whatever stands in them.

    static final class Haz {
        /**
         * at is the fc when the hazard becomes active and until the fc when it is removed. Shape 0
         * is a disc of radius r around a; any other shape is a strip of half-width r along a to b.
         * fxKind picks the one-time effect, and fired keeps that effect to a single play.
         */
        int at, until, shape, fxKind, colour; Vec3 a, b; double r; float dmg; boolean fired;
    }
    /**
     * delay and live are relative to now; at fc 100, a delay of 34 and a live of 9 give at 134 and
     * until 143.
     */
    private static Haz haz(Finale.State st, int delay, int live, int shape, Vec3 a, Vec3 b, double r, float dmg, int fxKind, int colour) {
        Haz h = new Haz(); h.at = st.fc + delay; h.until = h.at + live; h.shape = shape; h.a = a; h.b = b;
        h.r = r; h.dmg = dmg; h.fxKind = fxKind; h.colour = colour; st.hazards.add(h); return h;
    }
    /**
     * Horizontal distance from p to the segment a to b. The projection parameter is clamped to
     * 0..1, so points past either end measure to the endpoint, and a near-zero segment measures to
     * a. Example: a (0,0), b (10,0), p (12,3) clamps to b and gives about 3.61.
     */
    private static double segDist(Vec3 p, Vec3 a, Vec3 b) {
        double vx = b.x - a.x, vz = b.z - a.z, l2 = vx * vx + vz * vz;
        double t = l2 < 1e-6 ? 0 : Mth.clamp(((p.x - a.x) * vx + (p.z - a.z) * vz) / l2, 0, 1);
        double dx = p.x - (a.x + vx * t), dz = p.z - (a.z + vz * t);
        return Math.sqrt(dx * dx + dz * dz);
    }
    private static void hazards(Hellfire.Show s, ServerPlayer p, Finale.State st, Vec3 me) {
        // Iterates backward so removing index i does not skip the next entry.
        for (int i = st.hazards.size() - 1; i >= 0; i--) {
            Haz h = st.hazards.get(i);
            if (st.fc < h.at) continue;
            if (!h.fired) {
                h.fired = true;
                if (h.fxKind == 4) { // eruption column
                    Finale.fx(p, 4, h.a, new Vec3(0, 6.5, 0), (float) (h.r * 0.5), 16, h.colour);
                    Finale.fx(p, 16, h.a, null, (float) h.r, 12, h.colour);
                    Finale.sound(p, FinaleRegistry.BH_SLAM.get(), 0.5f, 1.3f);
                } else if (h.fxKind == 9) {
                    Finale.fx(p, 9, h.a.add(0, 1, 0), h.b.add(0, 1, 0), 34f, 24, h.colour);
                    Finale.sound(p, FinaleRegistry.SOULS.get(), 0.8f, 1.3f);
                }
            }
            // Damage is tried every active tick while the player is inside and less than 3 above
            // the hazard's base; hurt's immunity spaces the hits. For strips the source is the
            // player's own spot nudged 0.01 in x and z, which keeps flatDir off its zero-length
            // fallback and pushes toward negative x and z.
            boolean in = h.shape == 0 ? flat(me, h.a) < h.r : segDist(me, h.a, h.b) < h.r;
            if (in && me.y < h.a.y + 3) hurt(s, p, st, h.dmg, h.shape == 0 ? h.a : me.add(1e-2, 0, 1e-2), 0.5, false);
            if (st.fc >= h.until) st.hazards.remove(i);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Orbs — projectiles; pale soul orbs can be swung back at Blackheart to hurt him.

    static final class Orb {
        /**
         * id names the client effect; age and life are in ticks; soul marks an orb that can be
         * swung back; back marks one already reflected and homing on Blackheart.
         */
        int id, age, life; Vec3 pos, vel; boolean soul, back;
    }

    private static void orbs(Hellfire.Show s, ServerPlayer p, Finale.State st, Vec3 me) {
        BlackheartEntity bh = st.bh;
        Vec3 chestMe = me.add(0, 0.95, 0);
        // A swing counts only on the first tick or two of the arm swing, and at most once per 5
        // ticks through lastSwing.
        boolean swing = p.swinging && p.swingTime <= 1 && st.fc - st.lastSwing > 4;
        if (swing) st.lastSwing = st.fc;
        for (int i = st.orbs.size() - 1; i >= 0; i--) {
            Orb o = st.orbs.get(i);
            o.pos = o.pos.add(o.vel); o.age++;
            // Orbs end after their life or once they sink below y 64.6.
            boolean end = o.age > o.life || o.pos.y < 64.6;
            if (!o.back) {
                double d = o.pos.distanceTo(chestMe);
                // A pale orb within 4.6 of the player's chest-height point and within about 78° of
                // the view (dot > 0.2) is turned back. It gets a fresh 60-tick life and 0.95
                // blocks per tick toward Blackheart's chest.
                if (o.soul && swing && d < 4.6 && p.getLookAngle().dot(o.pos.subtract(p.getEyePosition()).normalize()) > 0.2) {
                    o.back = true; o.age = 0; o.life = 60;
                    o.vel = chest(bh).subtract(o.pos).normalize().scale(0.95);
                    Finale.fxId(p, 5, o.id, o.pos, o.vel, 0.6f, 60, 1);
                    Finale.sound(p, FinaleRegistry.SOUL_FREE.get(), 0.9f, 1.4f);
                    s.hint(p, "fin_reflect");
                } else if (d < 1.15) {
                    hurt(s, p, st, o.soul ? 3 : 4, o.pos, 0.4, false);
                    end = true;
                }
            } else {
                // A reflected orb re-aims at the chest every tick so it follows him as he moves;
                // getting within 1.9 deals 14 as a big hit.
                o.vel = chest(bh).subtract(o.pos).normalize().scale(0.95);
                if (o.pos.distanceTo(chest(bh)) < 1.9) {
                    end = true; damage(s, p, st, 14, true);
                    // damage can end the phase through over or weaken, which clear st.orbs;
                    // returning here keeps the loop from touching the cleared list. In phase 2 a
                    // reflected hit also pulls him down.
                    if (st.sub != S_FIGHT) return;
                    if (st.sub == S_FIGHT && st.phase == 2 && st.move != M_DOWN) move(st, M_DOWN);
                }
            }
            // Removal inside the loop is fine because the loop runs backward; the end effect
            // reuses the orb's id.
            if (end) { Finale.fxId(p, 6, o.id, o.pos, null, 1.4f, 8, o.soul ? 1 : 0); st.orbs.remove(i); }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Pools — dark ground under the Rider; ticks darkness and chip damage, then erupts.

    static final class Pool { Vec3 pos; int until, erupt; boolean warned, done; }

    private static void pools(Hellfire.Show s, ServerPlayer p, Finale.State st, Vec3 me) {
        for (int i = st.pools.size() - 1; i >= 0; i--) {
            Pool pl = st.pools.get(i);
            // Standing within 3.5 blocks and less than 2.5 above an unerupted pool gives darkness
            // and slowness each tick. It also deals 1 damage whenever fc is a multiple of 20,
            // bypassing hurt's immunity.
            boolean in = flat(me, pl.pos) < 3.5 && me.y < pl.pos.y + 2.5;
            if (in && !pl.done) {
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 50, 0, false, false, false));
                p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 1, false, false, false));
                if (st.fc % 20 == 0) { p.invulnerableTime = 0; p.hurt(p.damageSources().magic(), 1f); }
            }
            // The warning ring appears 26 ticks before the eruption, once per pool.
            if (!pl.warned && st.fc >= pl.erupt - 26) {
                pl.warned = true;
                Finale.fx(p, 2, pl.pos, null, 3.6f, 26, 0);
            }
            // Each pool erupts once, dealing 6 through hurt if the player is inside, and stays in
            // the list until its until tick.
            if (!pl.done && st.fc >= pl.erupt) {
                pl.done = true;
                Finale.fx(p, 4, pl.pos, new Vec3(0, 7, 0), 1.9f, 16, 0);
                Finale.fx(p, 16, pl.pos, null, 3.4f, 12, 0);
                Finale.sound(p, FinaleRegistry.BH_SLAM.get(), 0.6f, 1.2f);
                if (in) hurt(s, p, st, 6, pl.pos, 0.7, false);
            }
            if (st.fc >= pl.until) st.pools.remove(i);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Waves — expanding rings along the floor, with one gap to slip through.

    private static void waves(Hellfire.Show s, ServerPlayer p, Finale.State st, Vec3 me, Vec3 c) {
        for (int i = st.waves.size() - 1; i >= 0; i--) {
            double[] w = st.waves.get(i);      // {cx, cz, startFc, speed, gapAngle, gapHalf, maxR}
            // The radius grows linearly with time. At speed 0.42 a ring is 12.6 out after 30 ticks
            // and is dropped once it passes maxR 25, 60 ticks after it started.
            double r = w[3] * (st.fc - w[2]);
            if (r > w[6]) { st.waves.remove(i); continue; }
            double dx = me.x - w[0], dz = me.z - w[1];
            double d = Math.sqrt(dx * dx + dz * dz);
            // The player is hit for 5 when within 0.75 of the ring radius, below y 65.55 and
            // outside the gap. Offsets from gapAngle larger than gapHalf (0.55 rad, about 31.5°)
            // count as outside, so the safe gap spans about 63°.
            if (Math.abs(d - r) < 0.75 && me.y < 65.55) {
                double ang = Math.atan2(dz, dx);
                double off = Math.abs(Mth.wrapDegrees((float) Math.toDegrees(ang - w[4])));
                if (off > Math.toDegrees(w[5])) hurt(s, p, st, 5, new Vec3(w[0], me.y, w[1]), 0.8, false);
            }
        }
    }
    private static void wave(Hellfire.Show s, ServerPlayer p, Finale.State st, Vec3 c, int colour) {
        // Each ring gets a random gap direction; the client effect receives speed, gap angle and
        // gap half-width in its vector and the colour OR'd with 0xA00.
        double gap = rnd(s).nextDouble() * Math.PI * 2;
        st.waves.add(new double[]{c.x, c.z, st.fc, 0.42, gap, 0.55, 25});
        Finale.fx(p, 8, new Vec3(c.x, 65.0, c.z), new Vec3(0.42, gap, 0.55), 25f, 62, colour | 0xA00);
    }

    // ---------------------------------------------------------------------------------------
    // Beams — rotating rays from a fixed origin.

    private static void beams(Hellfire.Show s, ServerPlayer p, Finale.State st, Vec3 me) {
        if (!st.beamOn) return;
        // Only one beam set exists at a time. It is switched off at beamEnd, and nothing is tested
        // before beamT0, which is the warning time.
        if (st.fc >= st.beamEnd) { st.beamOn = false; return; }
        if (st.fc < st.beamT0) return;
        // The angle is beamA0 plus beamW radians per tick since beamT0. Each of st.beams rays is
        // offset by a further π, so a second ray points the opposite way.
        double ang = st.beamA0 + st.beamW * (st.fc - st.beamT0);
        Vec3 o = st.a;
        double dx = me.x - o.x, dz = me.z - o.z, d = Math.sqrt(dx * dx + dz * dz);
        // Players closer than 0.9, farther than 26, or more than 0.4 above the origin are not hit.
        if (d < 0.9 || d > 26.0 || me.y > o.y + 0.4) return;
        double at = Math.atan2(dz, dx);
        for (int k = 0; k < st.beams; k++) {
            // diff is the signed angle between the player's bearing and the ray, wrapped to ±180°.
            // Multiplied by distance it approximates the distance from the ray, so the hit width
            // stays about 0.95 blocks at any range; at 10 blocks the angle must be within about
            // 5.4°.
            double diff = Math.toRadians(Mth.wrapDegrees((float) Math.toDegrees(at - (ang + k * Math.PI))));
            if (Math.abs(diff) * d < 0.95) hurt(s, p, st, 5, o, 0.9, false);
        }
    }
    /**
     * The ray starts 1.1 rad (about 63°) to a random side of the player's bearing and turns at w
     * radians per tick back through it. Example: w 0.030 with warn 22 and dur 92 sweeps 2.76 rad
     * and crosses the starting bearing about 37 ticks after the warning ends.
     */
    private static void beam(Hellfire.Show s, ServerPlayer p, Finale.State st, Vec3 origin, Vec3 me, double w, int warn, int dur, int n, int colour) {
        double to = Math.atan2(me.z - origin.z, me.x - origin.x);
        double side = rnd(s).nextBoolean() ? 1 : -1;
        st.a = origin; st.beamA0 = to + side * 1.1; st.beamW = -side * w;
        st.beamT0 = st.fc + warn; st.beamEnd = st.fc + warn + dur; st.beams = n;
        st.beamOn = true;
        // Each ray's client effect gets its start angle, turn rate and 26-block reach, lives
        // warn+dur ticks, and carries warn packed above the colour byte.
        for (int k = 0; k < n; k++) Finale.fxId(p, 7, 1 + k, origin, new Vec3(st.beamA0 + k * Math.PI, st.beamW, 26.0), 1.1f, warn + dur, colour | (warn << 8));
        Finale.sound(p, FinaleRegistry.BH_BEAM.get(), 1f, 1f);
    }

    // ---------------------------------------------------------------------------------------
    // Shared move machinery

    private static void move(Finale.State st, int m) { st.move = m; st.moveT = 0; st.follow = false; }
    /**
     * Returns to M_IDLE; the idle branches wait until moveT reaches cool before choosing the next
     * move.
     */
    private static void idle(Finale.State st, int cool) { move(st, M_IDLE); st.cool = cool; }
    /**
     * Config-backed health with the listed defaults. Case 4 is the exposed stage after all knots
     * break and reads HF_BH_HP3; phase 3 and any other value get 100.
     */
    private static int hpOf(int phase) {
        return switch (phase) {
            case 1 -> ServerConfig.get(ServerConfig.HF_BH_HP1, 150);
            case 2 -> ServerConfig.get(ServerConfig.HF_BH_HP2, 160);
            case 4 -> ServerConfig.get(ServerConfig.HF_BH_HP3, 100);
            default -> 100;
        };
    }
    /**
     * At least 1, so knot hit counts and divisions by knotMax never reach zero.
     */
    private static int knotMax() { return Math.max(1, ServerConfig.get(ServerConfig.HF_BH_KNOT_HITS, 5)); }
    /**
     * Integer percent of remaining health, 0 when hpMax is not positive. For example 99 of 150
     * gives 66, which the tier checks place in tier 1.
     */
    private static int pct(Finale.State st) { return st.hpMax <= 0 ? 0 : st.hp * 100 / st.hpMax; }
    /**
     * The resist ratio comes from config (default 0.25) clamped to 0..0.9, and big hits take only
     * half of it; the result is rounded and never below 1. At 0.25 a big 14 becomes 14 × 0.875 =
     * 12.25, so 12, and a small 4 becomes 3.
     */
    private static int resisted(int dmg, boolean big) {
        double r = Mth.clamp(ServerConfig.get(ServerConfig.HF_BH_RESIST, 0.25), 0.0, 0.9);
        return Math.max(1, (int) Math.round(dmg * (1.0 - (big ? r * 0.5 : r))));
    }

    /**
     * Applies only during S_FIGHT with positive damage, so the 0 that struck passes while phase 3
     * is warded does nothing. Each hit heals the player 1. At zero health phase 1 and phase 2 move
     * to their transition cutscenes and phase 3 to the weakened stage.
     */
    private static void damage(Hellfire.Show s, ServerPlayer p, Finale.State st, int dmg, boolean big) {
        BlackheartEntity bh = st.bh;
        if (st.sub != S_FIGHT || dmg <= 0) return;
        st.hp -= resisted(dmg, big);
        p.heal(1);
        Vec3 c = chest(bh);
        Finale.fx(p, 3, c, null, big ? 3f : 1.8f, 8, 3);
        RiderFx.send(s.level, 4, c, new Vec3(0, 0.05, 0), big ? 2f : 1f);
        Finale.sound(p, SoundEvents.WITHER_HURT, 0.5f, big ? 0.6f : 0.85f);
        if (st.hp <= 0) {
            st.hp = 0;
            if (st.phase == 1) over(s, p, st, S_T12);
            else if (st.phase == 2) over(s, p, st, S_T23);
            else weaken(s, p, st);
        }
    }

    /** A hit on Blackheart during the fight. */
    static void struck(Hellfire.Show s, ServerPlayer p, Finale.State st, float amount) {
        BlackheartEntity bh = st.bh;
        if (st.sub != S_FIGHT || bh == null) return;
        // Warded or hidden hits deal nothing. A ward hit gives feedback and repeats the ward hint
        // at most once per 100 ticks, sharing hintAt with the pale-orb hint.
        if (bh.flag(BlackheartEntity.F_WARD) || bh.flag(BlackheartEntity.F_HIDDEN)) {
            if (bh.flag(BlackheartEntity.F_WARD)) {
                Finale.fx(p, 3, chest(bh), null, 2f, 8, 1);
                Finale.sound(p, SoundEvents.AMETHYST_BLOCK_HIT, 0.9f, 0.6f);
                if (st.fc - st.hintAt > 100) { st.hintAt = st.fc; s.hint(p, "fin_ward"); }
            }
            return;
        }
        boolean open = bh.flag(BlackheartEntity.F_OPEN);
        switch (st.phase) {
            case 1 -> {
                // A hit while F_OPEN is set during the dash wind-up (the last 9 ticks) counters:
                // 64 ticks of stun, pending hazards dropped and 10 big damage. Other phase-one
                // hits deal 9 big when open or 4 small.
                if (open && st.move == M_DASH && st.moveT <= st.wind) {
                    // Struck during the dash wind-up: counter and stagger.
                    st.stun = 64; move(st, M_STUN); st.hazards.clear();
                    Finale.sound(p, FinaleRegistry.BH_OPEN.get(), 1f, 0.7f);
                    s.hint(p, "fin_counter");
                    damage(s, p, st, 10, true);
                } else {
                    damage(s, p, st, open ? 9 : 4, open);
                }
            }
            case 2 -> {
                // An open hit pulls him down for 8 big damage; while he is down hits keep doing 8
                // big, otherwise only 2 small.
                boolean down = st.move == M_DOWN;
                if (open && !down) { move(st, M_DOWN); damage(s, p, st, 8, true); }
                else damage(s, p, st, down ? 8 : 2, down);
            }
            // Phase 3 hits count only once he is exposed; until then 0 is passed, which damage
            // ignores.
            default -> damage(s, p, st, st.exposed ? 7 : 0, true);
        }
    }

    /** A hit on a soul knot. */
    static void knotStruck(Hellfire.Show s, ServerPlayer p, Finale.State st, SoulKnotEntity e) {
        int i = e.index;
        // Hits outside the phase-3 fight, with a bad index, on a spent knot or on an entity no
        // longer stored in its slot are ignored.
        if (st.sub != S_FIGHT || st.phase != 3 || i < 0 || i > 2 || st.knotHp[i] <= 0 || st.knots[i] != e) return;
        st.knotHp[i]--;
        p.heal(2);
        Vec3 at = e.position();
        Finale.fx(p, 3, at.add(0, 1.3, 0), null, 2.6f, 8, 1);
        // The pitch rises with hits taken: with knotMax 5 and 3 left it is 0.9 + 0.6 × 2 / 5 =
        // 1.14.
        Finale.sound(p, FinaleRegistry.SOUL_FREE.get(), 0.8f, 0.9f + 0.6f * (knotMax() - st.knotHp[i]) / knotMax());
        if (st.knotHp[i] > 0) {
            // Update the knot's health display.
            Finale.fxId(p, 22, i + 1, at, null, 1f, 200_000,
                    1 | ((st.knotHp[i] * 100 / knotMax()) << 8));
            return;
        }
        Finale.fxId(p, 23, i + 1, at, null, 1f, 0, 0);
        Finale.fxId(p, 11, i + 1, at, null, 1f, 0, 0);
        e.discard(); st.knots[i] = null;
        ScreenFx.shake(p, 16, 1.4f);
        Finale.sound(p, FinaleRegistry.BH_ROAR.get(), 0.9f, 1.2f);
        BlackheartEntity bh = st.bh;
        // left is counted after this knot's hits reached zero, so the knot just broken is not
        // included.
        int left = knotsLeft(st);
        st.stun = 40; bh.act(BlackheartEntity.ACT_STAGGER);
        // A break staggers him for 40 ticks and drops pending hazards. Rain is pushed 70 ticks
        // out, the swarm at least 110 and the beam 150.
        st.hazards.clear(); st.rainAt = st.fc + 70; st.swarmAt = Math.max(st.swarmAt, st.fc + 110); st.beamAt = st.fc + 150;
        if (left > 0) {
            // With two knots left "bh.knot1" plays; with one left, "bh.knot2".
            Finale.line(p, "entity.melmelix.hf_blackheart", left == 2 ? "bh.knot1" : "bh.knot2");
            return;
        }
        // The last knot: the ward is down and he drops to the plaza.
        Vec3 c = Finale.plaza(s);
        // The exposed stage resets hp and hpMax to hpOf(4), so the bar switches from knot totals
        // to this new health. The first ring and rain follow 90 and 120 ticks later.
        bh.flag(BlackheartEntity.F_WARD, false); bh.flag(BlackheartEntity.F_OPEN, true);
        bh.place(c, 180); bh.act(BlackheartEntity.ACT_KNEEL);
        st.exposed = true; st.beamOn = false;
        st.hp = st.hpMax = hpOf(4);
        st.waveAt = st.fc + 90; st.rainAt = st.fc + 120;
        Finale.fx(p, 16, c, null, 6f, 18, 1);
        Finale.line(p, "entity.melmelix.hf_blackheart", "bh.knot3");
        s.hint(p, "fin_strike");
    }

    // ---------------------------------------------------------------------------------------
    // Phase 1 — dashes, slams and sweeps. Striking him while he is open during a dash
    // wind-up staggers him.

    private static void p1(Hellfire.Show s, ServerPlayer p, Finale.State st, BlackheartEntity bh, Vec3 me, Vec3 c) {
        Vec3 pos = bh.position();
        // The tier rises as health falls: above 66% it is 0, above 33% it is 1, otherwise 2.
        // Higher tiers shorten wind-ups and cooldowns and lengthen dash combos.
        int tier = pct(st) > 66 ? 0 : pct(st) > 33 ? 1 : 2;
        st.moveT++;
        int t = st.moveT;
        switch (st.move) {
            case M_IDLE -> {
                if (bh.act() != BlackheartEntity.ACT_STALK) bh.act(BlackheartEntity.ACT_STALK);
                bh.lookAt(me.add(0, 1.5, 0));
                double d = flat(pos, me);
                // He stalks at 0.14 blocks per tick only while farther than 6.5, clamped to ARENA.
                if (d > 6.5) {
                    Vec3 dir = flatDir(pos, me);
                    Vec3 np = inArena(s, pos.add(dir.scale(0.14)), ARENA);
                    bh.setPos(np.x, np.y, np.z);
                }
                // Taunts every 420 ticks, picking one of bh.taunt1 to bh.taunt4.
                if (st.fc >= st.tauntAt) { st.tauntAt = st.fc + 420; Finale.line(p, "entity.melmelix.hf_blackheart", "bh.taunt" + (1 + rnd(s).nextInt(4))); }
                // Once idle has lasted cool ticks, a player within 4.4 gets a claw two times in
                // three. Otherwise seq cycles so every third of these picks is a slam and the rest
                // start a combo of 1+tier dashes.
                if (t >= st.cool) {
                    if (d < 4.4 && rnd(s).nextInt(3) != 0) move(st, M_CLAW);
                    else if (st.seq++ % 3 == 2) move(st, M_SLAM);
                    else { move(st, M_DASH); st.combo = 1 + tier; }
                }
            }
            case M_DASH -> {
                // The dash aims 7 blocks past the player, with its length clamped to 10..20 and
                // its end clamped to ARENA; from 5 blocks away the length is 12. The wind-up is 12
                // for a follow-up dash and otherwise 20, 18 or 16 by tier, and the telegraph lasts
                // that long.
                if (t == 1) {
                    // A follow-up dash in a combo gets a shorter wind-up.
                    Vec3 dir = flatDir(pos, me);
                    double len = Mth.clamp(flat(pos, me) + 7, 10, 20);
                    Vec3 b = inArena(s, pos.add(dir.scale(len)), ARENA);
                    st.a = new Vec3(pos.x, c.y, pos.z); st.b = b;
                    st.wind = st.follow ? 12 : 20 - tier * 2;
                    Finale.fx(p, 1, st.a, st.b, 2.4f, st.wind, 0);
                    bh.act(BlackheartEntity.ACT_DASH_WIND); bh.lookAt(b.add(0, 1.5, 0)); bh.aim(dir.x, 0, dir.z);
                    Finale.sound(p, FinaleRegistry.BH_WARN.get(), 0.9f, st.follow ? 1.2f : 1.0f);
                }
                // F_OPEN covers the last 9 ticks of the wind-up, the window struck treats as a
                // counter.
                if (t == st.wind - 9) { bh.flag(BlackheartEntity.F_OPEN, true); Finale.sound(p, FinaleRegistry.BH_OPEN.get(), 0.8f, 1.3f); }
                if (t == st.wind) { bh.flag(BlackheartEntity.F_OPEN, false); bh.act(BlackheartEntity.ACT_DASH); Finale.sound(p, FinaleRegistry.BH_DASH.get(), 1f, 1f); }
                // In the 5 ticks after the wind-up he covers a fifth of the path each tick. The
                // hit test uses the stretch from where he was to where he moves this tick, 1.5
                // wide.
                if (t > st.wind && t <= st.wind + 5) {
                    double k = (t - st.wind) / 5.0;
                    Vec3 np = st.a.lerp(st.b, k);
                    if (segDist(me, pos, np) < 1.5 && me.y < c.y + 2.2) hurt(s, p, st, 5, pos, 1.1, false);
                    bh.setPos(np.x, np.y, np.z);
                }
                // combo counts down after each dash. With dashes left, the next starts 5 ticks
                // later as a follow-up; otherwise the move ends 16 ticks later with cool 32, 24 or
                // 16.
                if (t == st.wind + 6) {
                    bh.act(BlackheartEntity.ACT_IDLE); bh.lookAt(me.add(0, 1.5, 0));
                    st.combo--;
                }
                if (t >= st.wind + 6 + (st.combo > 0 ? 5 : 16)) {
                    if (st.combo > 0) { st.moveT = 0; st.follow = true; }
                    else idle(st, 32 - tier * 8);
                }
            }
            case M_SLAM -> { // vanish, mark the player's spot, drop onto it
                if (t == 1) {
                    bh.flag(BlackheartEntity.F_HIDDEN, true);
                    Finale.fx(p, 3, chest(bh), null, 2.6f, 8, 0);
                    Finale.fx(p, 13, pos, null, 2.2f, 30, 0);
                    Finale.sound(p, SoundEvents.ENDERMAN_TELEPORT, 0.9f, 0.5f);
                }
                // The mark is fixed at t10, 10 ticks before he appears. He shows 7 above it at t20
                // and drops 1.75 per tick on t23 to t25 (5.25, 3.5, 1.75) before landing at t26,
                // hitting for 6 within 4.3.
                if (t == 10) {
                    st.a = inArena(s, me, 22.6);
                    Finale.fx(p, 2, st.a, null, 4.2f, 16, 0);
                    Finale.sound(p, FinaleRegistry.BH_WARN.get(), 0.9f, 0.8f);
                }
                if (t == 20) { bh.setPos(st.a.x, st.a.y + 7, st.a.z); bh.flag(BlackheartEntity.F_HIDDEN, false); bh.act(BlackheartEntity.ACT_SLAM); bh.lookAt(me.add(0, 1.5, 0)); }
                if (t > 22 && t < 26) bh.setPos(st.a.x, st.a.y + 7 * (1 - (t - 22) / 4.0), st.a.z);
                if (t == 26) {
                    bh.setPos(st.a.x, st.a.y, st.a.z);
                    if (flat(me, st.a) < 4.3 && me.y < c.y + 2.5) hurt(s, p, st, 6, st.a, 1.0, false);
                    Finale.fx(p, 16, st.a, null, 4.2f, 16, 0);
                    Finale.fx(p, 4, st.a, new Vec3(0, 6, 0), 1.6f, 14, 0);
                    Finale.sound(p, FinaleRegistry.BH_SLAM.get(), 1f, 1f);
                    ScreenFx.shake(p, 12, 1.6f);
                }
                if (t == 31) { bh.act(BlackheartEntity.ACT_STAGGER); bh.flag(BlackheartEntity.F_OPEN, true); } // open after landing: a window to hit him
                // He stays open from t31 until 66, 58 or 50 by tier, then blinks.
                if (t >= 66 - tier * 8) { bh.flag(BlackheartEntity.F_OPEN, false); move(st, M_BLINK); }
            }
            case M_CLAW -> { // close-range sweep in a cone in front of him
                if (t == 1) {
                    Vec3 dir = flatDir(pos, me);
                    st.b = dir;
                    Finale.fx(p, 25, new Vec3(pos.x, c.y, pos.z), dir.scale(4.7), 56f, 9, 0);
                    bh.lookAt(me.add(0, 1.5, 0)); bh.act(BlackheartEntity.ACT_CLAW);
                    Finale.sound(p, FinaleRegistry.BH_WARN.get(), 0.6f, 1.5f);
                }
                // The sweep lands at t9 within 4.9 blocks and a 58° half-angle of the direction
                // stored at t1, so moving during the 9-tick telegraph can avoid it.
                if (t == 9) {
                    Vec3 to = flatDir(pos, me);
                    if (flat(pos, me) < 4.9 && to.dot(st.b) > Math.cos(Math.toRadians(58)) && me.y < c.y + 2.2) hurt(s, p, st, 4, pos, 0.8, false);
                    Finale.sound(p, SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 0.6f);
                }
                if (t >= 17) {
                    // Only one follow-up sweep: if the player is still within 8 he steps 2.4
                    // closer and the claw restarts with follow set; the next time it ends in idle.
                    if (!st.follow && flat(pos, me) < 8) { // step in and sweep once more
                        Vec3 np = inArena(s, pos.add(flatDir(pos, me).scale(2.4)), ARENA);
                        bh.setPos(np.x, np.y, np.z); st.moveT = 0; st.follow = true;
                    } else idle(st, 24 - tier * 4);
                }
            }
            case M_STUN -> { // wide open, on the floor
                if (t == 1) { bh.act(BlackheartEntity.ACT_STAGGER); bh.flag(BlackheartEntity.F_OPEN, true); bh.setPos(pos.x, c.y, pos.z);
                    Finale.fx(p, 16, new Vec3(pos.x, c.y, pos.z), null, 2.4f, 12, 3); }
                // He stays open for st.stun ticks (64 after a counter), then blinks.
                if (t >= st.stun) { bh.flag(BlackheartEntity.F_OPEN, false); move(st, M_BLINK); }
            }
            default -> { // blink to the far side of the player
                if (t == 1) { Finale.fx(p, 3, chest(bh), null, 2.6f, 8, 0); bh.flag(BlackheartEntity.F_HIDDEN, true); Finale.sound(p, SoundEvents.ENDERMAN_TELEPORT, 0.8f, 0.6f); }
                if (t == 8) {
                    // away points from the player toward the centre, so he lands 12 blocks past
                    // the player on that side, clamped to 22.6. Within 3 blocks of the centre a
                    // random bearing is used instead.
                    Vec3 away = flatDir(me, c);
                    if (flat(me, c) < 3) { double a = rnd(s).nextDouble() * Math.PI * 2; away = new Vec3(Math.cos(a), 0, Math.sin(a)); }
                    Vec3 np = inArena(s, me.add(away.scale(12)), 22.6);
                    bh.setPos(np.x, np.y, np.z); bh.flag(BlackheartEntity.F_HIDDEN, false); bh.act(BlackheartEntity.ACT_APPEAR); bh.lookAt(me.add(0, 1.5, 0));
                    Finale.fx(p, 3, np.add(0, 1.2, 0), null, 2.6f, 8, 0);
                }
                if (t >= 22) idle(st, 12);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Phase 2 — he floats and casts: orb volleys, dark pools, sweeping beams and rings.
    // Lasso him while he is open to pull him down.

    private static void p2(Hellfire.Show s, ServerPlayer p, Finale.State st, BlackheartEntity bh, Vec3 me, Vec3 c) {
        Vec3 pos = bh.position();
        // The tiers use the same 66% and 33% thresholds as phase one.
        int tier = pct(st) > 66 ? 0 : pct(st) > 33 ? 1 : 2;
        st.moveT++;
        int t = st.moveT;
        // Lassoed while open: pull him down.
        if (bh.flag(BlackheartEntity.F_OPEN) && st.move != M_DOWN && HfRider.lassoTarget(p) == bh) {
            HfRider.lassoEnd(p); move(st, M_DOWN); st.moveT = 1; t = 1;
            s.hint(p, "fin_dragged");
        }
        switch (st.move) {
            case M_IDLE -> {
                if (bh.act() != BlackheartEntity.ACT_FLOAT) bh.act(BlackheartEntity.ACT_FLOAT);
                bh.lookAt(me.add(0, 1.5, 0));
                // A new home 5 to 12 blocks from the centre and 2.4 up is chosen when none exists,
                // when he is within 0.6 of it, or every 70 idle ticks; he moves toward it at most
                // 0.18 per tick.
                if (st.home == null || pos.distanceTo(st.home) < 0.6 || t % 70 == 0) {
                    double a = rnd(s).nextDouble() * Math.PI * 2, r = 5 + rnd(s).nextDouble() * 7;
                    st.home = c.add(Math.cos(a) * r, 2.4, Math.sin(a) * r);
                }
                Vec3 step = st.home.subtract(pos);
                if (step.length() > 0.18) step = step.normalize().scale(0.18);
                bh.setPos(pos.x + step.x, pos.y + step.y, pos.z + step.z);
                // Taunts every 440 ticks from bh.taunt5 to bh.taunt7.
                if (st.fc >= st.tauntAt) { st.tauntAt = st.fc + 440; Finale.line(p, "entity.melmelix.hf_blackheart", "bh.taunt" + (5 + rnd(s).nextInt(3))); }
                if (t >= st.cool) {
                    // The rotation runs volley, pools, beam; below 62% health the ring slam joins
                    // as a fourth. seq keeps counting across the switch, so the cycle picks up
                    // wherever seq % n lands.
                    int n = pct(st) < 62 ? 4 : 3;
                    int pick = st.seq++ % n;
                    move(st, pick == 0 ? M_VOLLEY : pick == 1 ? M_DARK : pick == 2 ? M_BEAM : M_WAVE);
                }
            }
            case M_VOLLEY -> {
                // n is 3, 5 or 7 orbs by tier, one every 7 ticks from t10, and only the last is
                // pale. With n 3 they fire at t10, t17 and t24; he opens at t35 and closes at t71.
                int n = 3 + 2 * tier;
                if (t == 1) { bh.act(BlackheartEntity.ACT_CAST); bh.lookAt(me.add(0, 1.5, 0)); Finale.sound(p, FinaleRegistry.BH_CAST.get(), 1f, 1f); }
                int k = t - 10;
                if (k >= 0 && k % 7 == 0 && k / 7 < n) {
                    boolean soul = (k / 7) == n - 1; // the last carries a pale soul to swing back
                    Orb o = new Orb();
                    // Orb ids cycle within 10..100009.
                    o.id = st.orbId++ % 100000 + 10;
                    o.soul = soul;
                    o.pos = chest(bh).add(0, 1.2, 0).add(flatDir(pos, me).scale(1.2));
                    // The aim leads the player by five ticks of horizontal motion. Dark orbs get
                    // up to ±0.45 random spread and move 0.48 + 0.04 × tier per tick; the pale one
                    // moves 0.30 with no spread and lives 130 ticks.
                    Vec3 aim = me.add(0, 0.95, 0).add(p.getDeltaMovement().multiply(5, 0, 5));
                    double sp = soul ? 0.30 : 0.48 + 0.04 * tier;
                    double spread = soul ? 0 : 0.9;
                    aim = aim.add((rnd(s).nextDouble() - 0.5) * spread, 0, (rnd(s).nextDouble() - 0.5) * spread);
                    o.vel = aim.subtract(o.pos).normalize().scale(sp);
                    o.life = soul ? 130 : 70;
                    st.orbs.add(o);
                    Finale.fxId(p, 5, o.id, o.pos, o.vel, soul ? 0.6f : 0.5f, o.life, soul ? 1 : 0);
                    Finale.sound(p, FinaleRegistry.BH_CAST.get(), 0.6f, soul ? 1.6f : 1.25f);
                    // The pale hint repeats at most every 400 ticks.
                    if (soul && st.fc - st.hintAt > 400) { st.hintAt = st.fc; s.hint(p, "fin_pale"); }
                }
                if (t == 10 + n * 7 + 4) { bh.flag(BlackheartEntity.F_OPEN, true); Finale.sound(p, FinaleRegistry.BH_OPEN.get(), 0.8f, 1f); }
                if (t >= 10 + n * 7 + 40) { bh.flag(BlackheartEntity.F_OPEN, false); idle(st, 30 - tier * 6); }
            }
            case M_DARK -> {
                if (t == 1) {
                    bh.act(BlackheartEntity.ACT_CHANNEL); Finale.sound(p, FinaleRegistry.BH_ROAR.get(), 0.7f, 0.8f);
                    // The loop includes n, so 4+tier pools appear: the first under the player, the
                    // rest 4 to 18 blocks from the centre. Eruptions come 9 ticks apart from 62
                    // ticks, every pool expires 170 ticks after casting, and the move itself ends
                    // at t44.
                    int n = 3 + tier;
                    for (int i = 0; i <= n; i++) {
                        Pool pl = new Pool();
                        if (i == 0) pl.pos = inArena(s, me, 21.6); // one right under the player
                        else {
                            double a = rnd(s).nextDouble() * Math.PI * 2, r = 4 + rnd(s).nextDouble() * 14;
                            pl.pos = c.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                        }
                        pl.until = st.fc + 170; pl.erupt = st.fc + 62 + i * 9;
                        st.pools.add(pl);
                        Finale.fx(p, 13, pl.pos, null, 3.6f, 170, 0);
                    }
                }
                if (t >= 44) idle(st, 28 - tier * 6);
            }
            case M_BEAM -> {
                Vec3 home = c.add(0, 0.2, 0);
                // He glides to 0.2 above the centre over 12 ticks, then starts a beam 1.5 above
                // that with a 22-tick warning and a 92-tick sweep; only tier 2 adds the opposed
                // ray. The beam ends 114 ticks after t12, so t126 matches beamEnd, and he stays
                // open until t170.
                if (t <= 12) { Vec3 np = pos.lerp(home, t / 12.0); bh.setPos(np.x, np.y, np.z); }
                if (t == 12) { bh.act(BlackheartEntity.ACT_BEAM); beam(s, p, st, home.add(0, 1.5, 0), me, 0.030 + 0.007 * tier, 22, 92, tier >= 2 ? 2 : 1, 0); }
                // His gaze follows the current ray angle, using the start angle during the
                // warning.
                if (t > 12 && st.beamOn) { double ang = st.fc < st.beamT0 ? st.beamA0 : st.beamA0 + st.beamW * (st.fc - st.beamT0); bh.lookAt(pos.add(Math.cos(ang) * 6, 1.5, Math.sin(ang) * 6)); }
                if (t == 126) { st.beamOn = false; bh.act(BlackheartEntity.ACT_STAGGER); bh.flag(BlackheartEntity.F_OPEN, true); Finale.sound(p, FinaleRegistry.BH_OPEN.get(), 0.8f, 0.9f); }
                if (t >= 170) { bh.flag(BlackheartEntity.F_OPEN, false); idle(st, 24 - tier * 5); }
            }
            case M_WAVE -> { // rise, slam down, send out rings
                Vec3 up = c.add(0, 5, 0);
                if (t <= 10) { Vec3 np = pos.lerp(up, t / 10.0); bh.setPos(np.x, np.y, np.z); }
                if (t == 10) { bh.act(BlackheartEntity.ACT_SLAM); Finale.sound(p, FinaleRegistry.BH_WARN.get(), 0.9f, 0.7f); Finale.fx(p, 2, c, null, 5f, 15, 0); }
                // He drops from 5 above to the floor over t22 to t25.
                if (t > 21 && t <= 25) bh.setPos(c.x, c.y + 5 * (1 - (t - 21) / 4.0), c.z);
                // Rings go out at t25, t43 and, in tier 2, t61; only the first slam also hits
                // within 5 of the centre for 6.
                if (t == 25 || t == 43 || (tier >= 2 && t == 61)) {
                    wave(s, p, st, c, 0);
                    Finale.fx(p, 16, c, null, 5f, 16, 0);
                    Finale.sound(p, FinaleRegistry.BH_SLAM.get(), 1f, 0.9f);
                    ScreenFx.shake(p, 10, 1.4f);
                    if (flat(me, c) < 5 && me.y < c.y + 2 && t == 25) hurt(s, p, st, 6, c, 1, false);
                }
                if (t >= (tier >= 2 ? 84 : 66)) idle(st, 26 - tier * 5);
            }
            default -> { // pulled down and open
                // The beam is stopped and both beam effect ids 1 and 2 are re-sent with a one-tick
                // life.
                if (t == 1) { st.beamOn = false; bh.flag(BlackheartEntity.F_OPEN, true); bh.act(BlackheartEntity.ACT_STAGGER);
                    Finale.fxId(p, 7, 1, pos, new Vec3(0, 0, 1), 0.1f, 1, 0); Finale.fxId(p, 7, 2, pos, new Vec3(0, 0, 1), 0.1f, 1, 0);
                    Finale.sound(p, FinaleRegistry.BH_ROAR.get(), 0.8f, 1.3f); }
                // Each tick covers a fraction of the remaining height measured from his current
                // position; t6 then sets him exactly on the floor.
                if (t <= 6) { double y = pos.y + (c.y - pos.y) * (t / 6.0); bh.setPos(pos.x, y, pos.z); }
                if (t == 6) { Vec3 g = new Vec3(pos.x, c.y, pos.z); bh.setPos(g.x, g.y, g.z);
                    Finale.fx(p, 16, g, null, 3.6f, 14, 3); Finale.sound(p, FinaleRegistry.BH_SLAM.get(), 0.9f, 1.1f); ScreenFx.shake(p, 10, 1.2f); }
                // He stays open until t76; clearing home makes idle choose a fresh drift target.
                if (t >= 76) { bh.flag(BlackheartEntity.F_OPEN, false); Finale.fx(p, 3, chest(bh), null, 3f, 8, 0); st.home = null; idle(st, 18); }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Phase 3 — warded in the air while the soul knots stand; once all three break he drops
    // to the plaza and can be hit.

    private static void p3(Hellfire.Show s, ServerPlayer p, Finale.State st, BlackheartEntity bh, Vec3 me, Vec3 c) {
        // gone counts broken knots and shortens the attack intervals below.
        int left = knotsLeft(st), gone = 3 - left;
        // stun counts down here. Behind the ward he returns to channelling when it reaches 0; once
        // exposed it times the roar pose instead.
        if (st.stun > 0) { st.stun--; if (st.stun == 0 && !st.exposed) bh.act(BlackheartEntity.ACT_CHANNEL); }

        if (!st.exposed) { // behind the ward
            // He hovers 3 above the centre, bobbing ±0.25.
            bh.setPos(c.x, c.y + 3 + 0.25 * Math.sin(st.fc * 0.06), c.z);
            if (!st.beamOn) bh.lookAt(me.add(0, 1.5, 0));
            else { double ang = st.fc < st.beamT0 ? st.beamA0 : st.beamA0 + st.beamW * (st.fc - st.beamT0); bh.lookAt(bh.position().add(Math.cos(ang) * 6, 0, Math.sin(ang) * 6)); }

            if (st.fc % 100 == 0) for (int i = 0; i < 3; i++) if (st.knots[i] != null && st.fc % 300 == 0) { Finale.sound(p, FinaleRegistry.SOULS.get(), 0.4f, 0.8f); break; }

            // Taunts every 460 ticks from bh.taunt8 to bh.taunt10, never while staggered.
            if (st.fc >= st.tauntAt && st.stun == 0) { st.tauntAt = st.fc + 460; Finale.line(p, "entity.melmelix.hf_blackheart", "bh.taunt" + (8 + rnd(s).nextInt(3))); }

            // Rain scales with broken knots: 0 broken gives 4 markers every 64 ticks, 1 gives 6
            // every 55 and 2 gives 8 every 46.
            if (st.fc >= st.rainAt) { st.rainAt = st.fc + 64 - gone * 9; rain(s, p, st, me, c, 4 + gone * 2, 28); }
            // Swarm strips begin once a knot is broken. A 52-block line runs through the player's
            // spot at a random angle, telegraphed 34 ticks and then live 9 ticks at half-width 2.3
            // for 5 damage, repeating every 136 or 122 ticks.
            if (left <= 2 && st.fc >= st.swarmAt) {
                st.swarmAt = st.fc + 150 - gone * 14;
                double a = rnd(s).nextDouble() * Math.PI;
                Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 mid = new Vec3(me.x, c.y, me.z);
                Vec3 la = mid.subtract(d.scale(26.0)), lb = mid.add(d.scale(26.0));
                Finale.fx(p, 1, la, lb, 4.6f, 34, 2);
                haz(st, 34, 9, 1, la, lb, 2.3, 5, 9, 2);
                Finale.sound(p, FinaleRegistry.BH_WARN.get(), 0.9f, 0.9f);
            }
            // With one knot left he adds two opposed beams every 300 ticks, never while staggered
            // or while a beam runs.
            if (left == 1 && st.fc >= st.beamAt && !st.beamOn && st.stun == 0) { // two opposed beams from the centre
                st.beamAt = st.fc + 300;
                bh.act(BlackheartEntity.ACT_BEAM);
                beam(s, p, st, c.add(0, 1.5, 0), me, 0.026, 28, 110, 2, 2);
            }
            // He returns to the channel pose on the last beam tick.
            if (st.beamOn && st.fc == st.beamEnd - 1) bh.act(BlackheartEntity.ACT_CHANNEL);
        } else {
            // Exposed, he stays on the floor at the centre. A ring goes out every 84 ticks, with
            // stun 26 timing the roar pose until he kneels again at stun 1, and three rain markers
            // fall every 110 ticks with a 30-tick warning.
            bh.setPos(c.x, c.y, c.z);
            bh.lookAt(me.add(0, 1.5, 0));
            if (st.fc >= st.waveAt) {
                st.waveAt = st.fc + 84; bh.act(BlackheartEntity.ACT_ROAR); st.stun = 26;
                wave(s, p, st, c, 2);
                Finale.sound(p, FinaleRegistry.BH_ROAR.get(), 0.9f, 1.0f);
                ScreenFx.shake(p, 10, 1.2f);
            }
            if (st.stun == 1) bh.act(BlackheartEntity.ACT_KNEEL);
            if (st.fc >= st.rainAt) { st.rainAt = st.fc + 110; rain(s, p, st, me, c, 3, 30); }
        }
    }

    /**
     * The first marker predicts the player 8 ticks ahead, clamped to 23. The rest are spread
     * evenly over a 22-block disc, since the square root of the random value keeps density
     * uniform. Each marker fires 3 ticks after the previous one as a 3-tick eruption hazard of
     * radius 2.7 and 6 damage.
     */
    private static void rain(Hellfire.Show s, ServerPlayer p, Finale.State st, Vec3 me, Vec3 c, int n, int warn) {
        for (int i = 0; i < n; i++) {
            Vec3 at;
            if (i == 0) at = inArena(s, me.add(p.getDeltaMovement().multiply(8, 0, 8)), 23.0);
            else { double a = rnd(s).nextDouble() * Math.PI * 2, r = Math.sqrt(rnd(s).nextDouble()) * 22.0;
                at = c.add(Math.cos(a) * r, 0, Math.sin(a) * r); }
            int delay = warn + i * 3;
            Finale.fx(p, 2, at, null, 2.7f, delay, 2);
            haz(st, delay, 3, 0, at, null, 2.7, 6, 4, 2);
        }
        Finale.sound(p, FinaleRegistry.BH_WARN.get(), 0.6f, 1.1f);
    }

    // ---------------------------------------------------------------------------------------
    // Phase transitions

    private static void over(Hellfire.Show s, ServerPlayer p, Finale.State st, int next) {
        // Ends the fight state: Blackheart stops taking hits, every effect and the lasso end, the
        // bar is removed and nulled, and the player is calmed and healed. sub() then moves to next
        // with fc reset; weaken calls this first and re-enables fightable afterward, so that order
        // matters.
        BlackheartEntity bh = st.bh;
        bh.fightable = false;
        bh.flag(7, false);
        st.hazards.clear(); st.orbs.clear(); st.pools.clear(); st.waves.clear(); st.beamOn = false;
        s.danger = false;
        Finale.stopMusic(p);
        HfRider.lassoEnd(p);
        Finale.fx(p, 19, Vec3.ZERO, null, 0, 0, 0);
        if (st.bar != null) { st.bar.removeAllPlayers(); st.bar = null; }
        Finale.calm(p);
        p.setHealth(p.getMaxHealth());
        sub(s, st, next);
    }

    /**
     * Places n columns evenly around a circle of radius r, rotated 0.21 rad; their lifetimes cycle
     * 22, 26, 30, 34 by i % 4.
     */
    private static void spires(Hellfire.Show s, ServerPlayer p, double r, int n, int colour) {
        Vec3 c = Finale.plaza(s);
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n + 0.21;
            Finale.fx(p, 4, c.add(Math.cos(a) * r, 0, Math.sin(a) * r), new Vec3(0, 10, 0), 2.2f, 22 + i % 4 * 4, colour);
        }
    }

    private static void ascend(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        BlackheartEntity bh = st.bh;
        Vec3 c = Finale.plaza(s);
        Vec3 pos = bh.position();
        // fc is 1 on the first tick after over(), so this setup runs once: he kneels on the floor
        // with a held close shot. The later steps wait on s.ready().
        if (st.fc == 1) {
            bh.setPos(pos.x, c.y, pos.z); bh.act(BlackheartEntity.ACT_KNEEL);
            Finale.sound(p, FinaleRegistry.STING.get(), 1f, 0.9f);
            Finale.shot(p, false, Hellfire.look(pos.add(2.6, 0.7, -2.6), pos.add(0, 1.2, 0), 0),
                    Hellfire.look(pos.add(2, 0.6, -2), pos.add(0, 1.2, 0), 4000));
            s.next(26);
            return;
        }
        if (!s.ready()) return;
        switch (s.step) {
            case 1 -> s.say(p, bh, "fin.bh.t12a");
            case 2 -> { // he rises over the plaza while souls gather to him from the rim
                Finale.fx(p, 3, chest(bh), null, 3f, 8, 0);
                // The rise also carries the player back to the forecourt and stages phase 2 before
                // the souls gather.
                bh.place(c.add(0, 2.6, 0), 180);
                bh.act(BlackheartEntity.ACT_ABSORB);
                Finale.carry(s, p, 0.5, 65.0, 235.0, 0, true);
                s.setMood(p, 24);
                Finale.stage(s, st, 2, 0, 250.0, 76);
                // Ten soul streams start 36° apart on a 24-block ring, each living 3 ticks longer
                // than the last.
                for (int i = 0; i < 10; i++) {
                    double a = i * Math.PI * 2 / 10;
                    Finale.fx(p, 9, c.add(Math.cos(a) * 24, 0.5, Math.sin(a) * 24), c.add(0, 4.2, 0), 6f, 96 + i * 3, 1);
                }
                Finale.fx(p, 15, c.add(0, 0.2, 0), c.add(0, 4.2, 0), 1f, 124, 0);
                Finale.sound(p, FinaleRegistry.BH_ASCEND.get(), 1f, 1f);
                Finale.sound(p, FinaleRegistry.SOULS.get(), 0.9f, 0.9f);
                ScreenFx.shake(p, 120, 0.8f);
                Finale.shot(p, false, Hellfire.look(c.add(9, 1, -9), c.add(0, 4.4, 0), 0),
                        Hellfire.look(c.add(-7, 1.4, -11), c.add(0, 4.4, 0), 90));
                s.next(40);
            }
            case 3 -> { spires(s, p, 27.5, 14, 0); Finale.sound(p, FinaleRegistry.BH_SLAM.get(), 0.9f, 0.7f); s.next(50); }
            case 4 -> { bh.act(BlackheartEntity.ACT_TRANSFORM); Finale.fx(p, 13, c, null, 6f, 70, 0);
                Finale.sound(p, FinaleRegistry.BH_ROAR.get(), 0.9f, 0.7f); s.next(34); }
            case 5 -> { // second form
                // The form switch to ASCENDED happens here; the camera is framed from the player's
                // current spot.
                bh.setForm(BlackheartEntity.ASCENDED); bh.place(c.add(0, 0.2, 0), 180); bh.act(BlackheartEntity.ACT_RISE);
                ScreenFx.flash(p, 0xB060FF, 10);
                ScreenFx.shake(p, 34, 2.2f);
                Finale.fx(p, 16, c, null, 7f, 20, 0);
                Finale.sound(p, FinaleRegistry.BH_SLAM.get(), 1.2f, 0.7f);
                Finale.sound(p, FinaleRegistry.BH_ROAR.get(), 1.2f, 0.85f);
                TitleCard.show(p, Component.translatable("message.melmelix.hellfire.fin.title.bh2"),
                        Component.translatable("message.melmelix.hellfire.fin.title.bh2_sub"), 80);
                Vec3 me = p.position();
                Finale.shot(p, false, Hellfire.look(me.add(1.6, 0.35, -2.2), c.add(0, 4.2, 0), 0),
                        Hellfire.look(me.add(1.2, 0.3, -1.4), c.add(0, 5.0, 0), 70));
                s.next(64);
            }
            case 6 -> { bh.act(BlackheartEntity.ACT_GLOAT); s.say(p, bh, "fin.bh.t12b"); }
            // startPhase(2) rebuilds the bar and state for the floating phase.
            case 7 -> { Finale.endShot(p); startPhase(s, p, st, 2); }
        }
    }

    private static void legion(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        BlackheartEntity bh = st.bh;
        Vec3 c = Finale.plaza(s);
        // First tick after over(): he kneels at the centre and the player is carried to the
        // forecourt.
        if (st.fc == 1) {
            bh.place(c, 180); bh.act(BlackheartEntity.ACT_KNEEL);
            Finale.carry(s, p, 0.5, 65.0, 237.0, 0, true);
            Finale.sound(p, FinaleRegistry.STING.get(), 1f, 0.8f);
            Finale.shot(p, false, Hellfire.look(c.add(3.4, 1, -4.4), c.add(0, 2.4, 0), 0),
                    Hellfire.look(c.add(2.6, 0.9, -3.6), c.add(0, 2.4, 0), 4000));
            s.next(28);
            return;
        }
        if (!s.ready()) return;
        switch (s.step) {
            case 1 -> s.say(p, bh, "fin.bh.t23a");
            case 2 -> {
                bh.act(BlackheartEntity.ACT_STARED);
                Finale.fxId(p, 18, bh.getId(), c, null, 1f, 150, 1);
                s.setMood(p, 25);
                // Phase 3 staging happens here, before the form change at step 4.
                Finale.stage(s, st, 3, 0, 250.0, 84);
                Finale.sound(p, FinaleRegistry.SOULS.get(), 1f, 1.1f);
                Finale.sound(p, FinaleRegistry.CHOIR.get(), 1f, 0.7f);
                Finale.sound(p, FinaleRegistry.BELL.get(), 1f, 0.6f);
                ScreenFx.shake(p, 130, 1f);
                Finale.shot(p, false, Hellfire.look(c.add(8, 5, -12), c.add(0, 2, 0), 0),
                        Hellfire.look(c.add(20, 20, -28), c.add(0, 1, 4), 110));
                s.next(46);
            }
            case 3 -> { spires(s, p, 32, 16, 2); Finale.sound(p, FinaleRegistry.BH_SLAM.get(), 1f, 0.6f); s.next(70); }
            // The LEGION form takes the ward now; startPhase(3) at step 6 sets it again and spawns
            // the knots.
            case 4 -> { bh.setForm(BlackheartEntity.LEGION); bh.place(c.add(0, 3, 0), 180); bh.act(BlackheartEntity.ACT_ROAR);
                bh.flag(BlackheartEntity.F_WARD, true);
                ScreenFx.flash(p, 0xFF4030, 10);
                ScreenFx.shake(p, 34, 2.2f);
                Finale.fx(p, 16, c, null, 8f, 20, 2);
                Finale.sound(p, FinaleRegistry.BH_ROAR.get(), 1.3f, 0.7f);
                TitleCard.show(p, Component.translatable("message.melmelix.hellfire.fin.title.bh3"),
                        Component.translatable("message.melmelix.hellfire.fin.title.bh3_sub"), 80);
                Vec3 me = p.position();
                Finale.shot(p, false, Hellfire.look(me.add(-1.6, 0.35, -2.4), c.add(0, 6.0, 0), 0),
                        Hellfire.look(me.add(-1.2, 0.3, -1.6), c.add(0, 6.6, 0), 70));
                s.next(60);
            }
            case 5 -> s.say(p, bh, "fin.bh.t23b");
            case 6 -> { Finale.endShot(p); startPhase(s, p, st, 3); }
        }
    }

    private static void weaken(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        BlackheartEntity bh = st.bh;
        Vec3 c = Finale.plaza(s);
        // Reached when the exposed health runs out, or directly through toWeak, in which case an
        // earlier phase is first staged as phase 3 and switched to LEGION.
        if (st.phase != 3) { Finale.stage(s, st, 3, 0, 250.0, 5); s.setMood(p, 25); bh.setForm(BlackheartEntity.LEGION); }
        over(s, p, st, S_WEAK);
        // Set after over() so the later checks treat the state as phase 3; the knots are removed
        // and their hits zeroed.
        st.phase = 3;
        for (int i = 0; i < 3; i++) if (st.knots[i] != null) { st.knots[i].discard(); st.knots[i] = null; }
        st.knotHp[0] = st.knotHp[1] = st.knotHp[2] = 0;
        bh.place(c, 180); bh.act(BlackheartEntity.ACT_KNEEL); bh.flag(BlackheartEntity.F_OPEN, true); // open
        // over() cleared fightable, so it is restored here for the stare or lasso that ends the
        // stage.
        bh.fightable = true;
        HfRider.set(p, true, false);
        HfRider.chain(p, true);
        st.lookTicks = 0;
        Finale.fx(p, 16, c, null, 6f, 18, 1);
        Finale.sound(p, FinaleRegistry.STING.get(), 1f, 0.7f);
        ScreenFx.shake(p, 20, 1.6f);
        Finale.line(p, "entity.melmelix.hf_blackheart", "bh.weak");
        s.hint(p, "fin_stare");
    }

    private static void weak(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        BlackheartEntity bh = st.bh;
        // A missing Blackheart is respawned kneeling in LEGION form so the stage can still finish.
        if (bh == null || bh.isRemoved()) { bh = spawn(s, st, Finale.plaza(s), 180); bh.setForm(BlackheartEntity.LEGION); bh.act(BlackheartEntity.ACT_KNEEL); }
        // The stare hint repeats every 90 ticks (fc 30, 120, 210 and so on) and a heartbeat every
        // 34.
        if (st.fc % 90 == 30) s.hint(p, "fin_stare");
        if (st.fc % 34 == 0) Finale.sound(p, FinaleRegistry.HEART.get(), 0.8f, 0.8f);
        // Looking at his head from close by for a moment counts as the stare.
        Vec3 head = bh.position().add(0, bh.getBbHeight() * 0.7, 0);
        Vec3 to = head.subtract(p.getEyePosition());
        // Looking counts when the head point (70% up) is within 7.5 blocks and within about 25.8°
        // of the view (dot > 0.9). Any tick without it resets the count, so 12 ticks in a row are
        // needed.
        boolean looking = to.length() < 7.5 && p.getLookAngle().dot(to.normalize()) > 0.9;
        st.lookTicks = looking ? st.lookTicks + 1 : 0;
        // A lasso, a held look or the timeout starts the finish.
        if (HfRider.lassoTarget(p) == bh || st.lookTicks >= 12 || st.fc > 75 * 20) {
            HfRider.lassoEnd(p);
            bh.fightable = false;
            sub(s, st, S_FINISH);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Finish — last words, then the stare. forceFinish is the deadline's fallback if the
    // scene stalls.

    static void forceFinish(Hellfire.Show s, ServerPlayer p) {
        Finale.State st = Finale.st(s);
        // Acts only in beat 22 with S_FINISH still set. It does the same kill bookkeeping finish
        // does at t164 and enters beat 23 directly, without the fade.
        if (s.beat != 22 || st.sub != S_FINISH) return;
        if (st.bh != null && !st.bh.isRemoved()) st.bh.discard();
        st.bh = null;
        s.setMood(p, 23);
        Hellfire.mark(p, "hf.blackheart");
        QuestLog.slain(p, "blackheart");
        st.sub = S_AFTER;
        Beats.enter(s, p, 23, true);
    }

    private static void finish(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        BlackheartEntity bh = st.bh;
        Vec3 c = Finale.plaza(s);
        // me is the stare spot, 3.6 blocks along -Z from the centre. len 124 goes into the stare
        // payload and also sets the end tick at len + 112.
        Vec3 me = c.add(0, 0, -3.6);
        int len = 124;
        // Talking before the stare opens.
        if (s.step < 4) {
            // First-tick setup: the player is carried in front of him, he kneels closed and the
            // chain is released.
            if (st.fc == 1) {
                Finale.carry(s, p, 0.5, 65.0, 246.9, 0, false);
                bh.place(c, 180); bh.act(BlackheartEntity.ACT_KNEEL); bh.flag(BlackheartEntity.F_OPEN, false);
                HfRider.chain(p, false);
                Finale.shot(p, false, Hellfire.look(c.add(6, 1.7, -2.2), c.add(0, 2.3, -1.6), 0),
                        Hellfire.look(c.add(4.4, 1.7, -2), c.add(0, 2.3, -1.6), 4000));
                Finale.sound(p, FinaleRegistry.STING.get(), 0.8f, 1f);
                s.next(34);
                return;
            }
            if (!s.ready()) return;
            switch (s.step) {
                case 1 -> s.say(p, bh, "fin.bh.f1");
                // The answer is not read later in this method.
                case 2 -> s.ask(p, bh, "fin.bh.f2", "fin.choice.thousand", "fin.choice.eyes");
                case 3 -> {
                    Finale.endShot(p);
                    // The player is placed on the stare spot facing Blackheart's chest height. The
                    // game time is kept as the stare start and sent in both payloads.
                    p.teleportTo(s.level, me.x, me.y, me.z, 0, 0);
                    Finale.face(p, bh.position().add(0, bh.getBbHeight() * 0.62, 0));
                    bh.act(BlackheartEntity.ACT_STARED);
                    st.stareAt = s.level.getGameTime();
                    PacketDistributor.sendToPlayer(p,
                            new JudgementNet.StarePayload(p.getId(), bh.getId(), st.stareAt, len, 3, 0), new CustomPacketPayload[0]);
                    Finale.fxId(p, 18, bh.getId(), c, null, 1f, 190, 1);
                    Finale.sound(p, JudgementRegistry.SEIZE.get(), 1f, 1f);
                    Finale.sound(p, FinaleRegistry.CHOIR.get(), 0.9f, 1f);
                    TitleCard.show(p, Component.translatable("message.melmelix.hellfire.fin.title.stare"), Component.empty(), 50);
                    // Setting step 4 and fc 0 switches to the timeline below, which then counts
                    // from 1.
                    s.step = 4; st.fc = 0;
                    // Fallback in case the stare never completes.
                    SceneWatch.deadline(p, 22014, 436, "the stare on Blackheart", FinaleBoss::forceFinish);
                }
            }
            return;
        }
        // The stare holds the player in place.
        int t = st.fc;
        // For the first 150 ticks motion is zeroed, and the player is pulled back if more than
        // about 0.63 blocks away (0.4 squared).
        if (t < 150) { p.setDeltaMovement(Vec3.ZERO);
            if (p.position().distanceToSqr(me) > 0.4) p.teleportTo(s.level, me.x, me.y, me.z, p.getYRot(), p.getXRot()); }
        if (t == 18) Finale.sound(p, JudgementRegistry.HUSH.get(), 0.9f, 1f);
        if (t == 40) { Finale.sound(p, JudgementRegistry.IGNITE.get(), 1.1f, 1f);
            Finale.sound(p, FinaleRegistry.SOULS.get(), 1f, 1.2f); Finale.line(p, "entity.melmelix.hf_blackheart", "bh.f3"); }
        // Three pulses 10 ticks apart with pitch 1.0, 0.94 and 0.88 and shake 1.0, 1.3 and 1.6.
        if (t == 66 || t == 76 || t == 86) { Finale.sound(p, JudgementRegistry.PULSE.get(), 1f, 1f - (t - 66) * 0.006f); ScreenFx.shake(p, 8, 1f + (t - 66) * 0.03f); }
        if (t == 99) {
            // The second payload repeats the first except that its last field is 1; the release
            // effects and death pose follow on the same tick.
            PacketDistributor.sendToPlayer(p, new JudgementNet.StarePayload(p.getId(), bh.getId(), st.stareAt, len, 3, 1), new CustomPacketPayload[0]);
            Vec3 ch = chest(bh);
            RiderFx.send(s.level, 1, ch, RiderFx.WHITE_HOT, 12f);
            RiderFx.send(s.level, 6, ch, Vec3.ZERO, 2f);
            RiderFx.send(s.level, 2, c, new Vec3(9, 12, 1.6), 1.2f);
            RiderFx.send(s.level, 4, ch, new Vec3(0, 0.08, 0), 4f);
            Finale.sound(p, JudgementRegistry.RELEASE.get(), 1.6f, 1f);
            Finale.sound(p, FinaleRegistry.BH_ROAR.get(), 1.4f, 1.3f);
            Finale.sound(p, FinaleRegistry.SOUL_FREE.get(), 1.2f, 0.8f);
            ScreenFx.flash(p, 0xFFFFFF, 16);
            ScreenFx.shake(p, 40, 2.4f);
            bh.act(BlackheartEntity.ACT_DIE);
            Finale.fx(p, 16, c, null, 9f, 22, 1);
            Finale.fx(p, 12, c, null, 3f, 220, 1);
            Finale.shot(p, false, Hellfire.look(c.add(-9, 1.2, -12), c.add(0, 4, 0), 0),
                    Hellfire.look(c.add(-13, 3, -18), c.add(0, 12, 0), 130));
        }
        // At t164 Blackheart is removed, phase 4 is staged and the kill is recorded; forceFinish
        // performs the same record if the deadline fires first.
        if (t == 164) {
            bh.discard(); st.bh = null; s.setMood(p, 23);
            Finale.stage(s, st, 4, 0, 250.0, 40);
            Finale.sound(p, FinaleRegistry.BELL.get(), 0.9f, 1f);
            Hellfire.mark(p, "hf.blackheart");
            QuestLog.slain(p, "blackheart");
        }
        // At t236 (124 + 112) S_AFTER stops finish from running again, and the fade enters beat
        // 23.
        if (t == len + 112) {
            st.sub = S_AFTER;
            s.fade(p, 24, 20, 30, 0, q -> Beats.enter(s, q, 23, true));
        }
    }
}
