/*
 * Runs two finale beats one server tick at a time: the wake-up and talk with Carter at the cabin
 * (20), then the ride to the pool and the underwater fight with Wallow (21). The enter methods and
 * toPool set up a scene once, and cabin and swamp are called every tick and dispatch on st.sub.
 * sub() restarts the per-sub frame counter fc and the show's step whenever a sub changes. Beat 21
 * runs its subs in the order 0, 1, 2, 6, 3, 4, 5, then fades into beat 22. Entities, meters and
 * path endpoints are shared between subs through Finale.State.
 */
package com.melmelix.flashback.hellfire;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.hellfire.finale.CarterEntity;
import com.melmelix.flashback.hellfire.finale.FinaleNet;
import com.melmelix.flashback.hellfire.finale.FinalePlan;
import com.melmelix.flashback.hellfire.finale.FinaleRegistry;
import com.melmelix.flashback.hellfire.finale.WallowEntity;
import com.melmelix.flashback.hellfire.story.StoryRegistry;
import com.melmelix.rider.judgement.JudgementNet;
import com.melmelix.rider.judgement.JudgementRegistry;
import com.melmelix.rider.lucifer.MephistoName;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.world.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Finale beats 20 and 21: the talk with Carter at the cabin, the ride down to the pool,
 * and the struggle with Wallow under the water.
 */
final class FinaleSwamp {

    private static final String KEY_PREFIX = "fin.";

    /**
     * Static-only holder; never instantiated.
     */
    private FinaleSwamp() {}

    /**
     * X of the road at local z -22, the pool's road-side column; callers add 0.5 to stand on the
     * block centre.
     */
    private static final double  RX           = FinalePlan.roadX(-22.0D);
    private static final double  RZ           = -21.5D;
    /**
     * PX/PZ with DEEP give the pool floor spot where the player is held during the struggle and
     * the stare.
     */
    private static final double  PX           = 3.5D;
    private static final double  PZ           = -21.5D;
    private static final double  DEEP         = 59.25D;
    /**
     * Length of the drag in ticks; drag() maps fc 0..DRAG onto its 0..1 progress k.
     */
    private static final int     DRAG         = 56;

    /**
     * Resets everything a sub keys on: fc back to 0, step back to 0, the step timer to the current
     * clock, and any open question closed. Callers that change sub must go through here, or a new
     * sub would inherit the old counters.
     */
    private static void sub(Hellfire.Show s, Finale.State st, int n) {
        st.sub = n; st.fc = 0; s.step = 0; s.at = s.clock; s.asking = false;
    }

    // -----------------------------------------------------------------------------------------
    //  Beat 20 — the cabin
    // -----------------------------------------------------------------------------------------

    static void enterCabin(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        // Mood 20 matches the beat number; enterSwamp uses 21 and the transform switches to 22.
        s.setMood(p, 20);
        HfRider.chain(p, false);
        HfRider.set(p, false, false);
        HfRider.look(p, 3);
        HfRider.unbike(p);

        Vec3 spot = Finale.at(s, -10.0D, 65.0D, -310.0D);
        s.hold(spot, 4);
        // Puts the player on the bed spot used by the wake shot in cabin().
        Finale.carry(s, p, -23.5D, 66.05D, -323.5D, 0f, false);

        // Carter, waiting outside the cabin.
        Vec3 cot = Finale.at(s, -11.5D, 65.0D, -319.5D);
        // Keeps Carter in st.carter so cabin() can turn him toward the player and talk() can drive
        // poses and lines; a null or removed Carter makes talk() skip straight to sub 3.
        st.carter = Beats.person(s, new CarterEntity((EntityType<? extends CarterEntity>) FinaleRegistry.CARTER.get(), s.level), cot, 90f, 1);

        // Brief blindness while the player wakes in the bed.
        p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0, false, false, false));
    }

    static void cabin(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        // Carter's position is recomputed from the same local coordinates as in enterCabin, so the
        // two must stay in step.
        Vec3 cot   = Finale.at(s, -11.5D, 65.0D, -319.5D);

        switch (st.sub) {
            case 0 -> {
                // Sub 0 runs in two steps gated by s.ready(): step 0 starts the three-look wake
                // shot and title card and schedules 112, and step 1 ends the shot and moves the
                // player outside the cabin.
                if (s.step == 0 && s.ready()) {
                    Vec3 bed = Finale.at(s, -23.5D, 66.6D, -323.5D);
                    Finale.shot(p, true,
                            Hellfire.look(bed, bed.add(0.6D, 2.0D, 1.2D), 0),
                            Hellfire.look(bed.add(0, 0.3D, 0), bed.add(2.5D, 0.6D, 2.0D), 60),
                            Hellfire.look(bed.add(0.4D, 0.9D, 0.6D), Finale.at(s, -19.0D, 66.2D, -320.0D), 50));
                    Hellfire.playTo(p, StoryRegistry.EERIE_WIND.get(), 0.4f, 1.10f);
                    TitleCard.show(p, Component.translatable("message.melmelix.hellfire.fin.title.q3"),
                            Component.translatable("message.melmelix.hellfire.fin.title.q3_sub"), 90);
                    s.next(112);
                } else if (s.step == 1 && s.ready()) {
                    Finale.endShot(p);
                    Finale.carry(s, p, -21.5D, 65.0D, -321.5D, 270f, true);
                    s.hint(p, "fin_outside");
                    sub(s, st, 1);
                }
            }
            case 1 -> {
                // From here on fc counts ticks within the sub; case 0 and talk() go by s.step
                // instead.
                st.fc++;
                // Repeats the hint at fc 100, 240, 380 and so on, every 140 ticks.
                if (st.fc % 140 == 100) s.hint(p, "fin_outside");
                if (st.fc % 12 == 0) s.particlesTo(p, ParticleTypes.END_ROD, cot.add(0, 2.4D, 0), 1, 0.1D, 0.1D, 0.1D);
                if (st.carter != null) st.carter.lookAt(p.getEyePosition());
                // 20.25 is 4.5 squared, so this fires within 4.5 blocks of Carter. After 2400
                // ticks the player is moved to local x -15.5, which is 4 blocks from Carter (16 <
                // 20.25), so both exits land in the same place.
                if (p.position().distanceToSqr(cot) < 20.25D || st.fc > 2400) {
                    if (st.fc > 2400) Finale.carry(s, p, -15.5D, 65.0D, -319.5D, 270f, true);
                    sub(s, st, 2);
                }
            }
            case 2 -> talk(s, p, st, cot);
            // Sub 3 runs after the talk, and also straight away if Carter went missing.
            default -> {
                // Sub 3 — wait for the player to take the bike or head down the road.
                st.fc++;
                // Bike hint at fc 60, 220, 380 and so on.
                if (st.fc % 160 == 60) s.hint(p, "fin_bike");
                Entity bike = HfRider.bike(p);
                if (bike != null && st.fc % 10 == 0) s.particlesTo(p, ParticleTypes.END_ROD, bike.position().add(0, 2.0D, 0), 1, 0.1D, 0.1D, 0.1D);

                boolean mounted = p.getVehicle() != null;
                double[] l = Finale.local(s, p.position());
                // The step == 0 guard stops a fresh fade from starting on every tick while the
                // first one runs. Any of three things leaves the beat: mounting, passing local z
                // -268 (the bike is set down at -281.5), or 3600 ticks.
                if (s.step == 0 && (mounted || l[1] > -268.0D || st.fc > 3600)) {
                    s.step = 1;
                    // Once the fade is done, the callback enters beat 21 with the player passed
                    // in.
                    s.fade(p, 20, 30, 20, 0, q -> Beats.enter(s, q, 21, true));
                }
            }
        }
    }

    private static void talk(Hellfire.Show s, ServerPlayer p, Finale.State st, Vec3 cot) {
        CarterEntity c = st.carter;
        // A despawned Carter still sets the same mark as the normal end at step 12 and jumps to
        // sub 3. Without this, the dereferences below would fail.
        if (c == null || c.isRemoved()) { Hellfire.mark(p, "hf.carter"); sub(s, st, 3); return; }
        // Steps only run on ready ticks. Step 0 schedules with s.next(16), and the later cases
        // hand timing over to s.say and s.ask.
        if (!s.ready()) return;

        switch (s.step) {
            case 0 -> {
                c.lookAt(p.getEyePosition());
                c.setPoseId(4);
                Vec3 eye = cot.add(0, 1.6D, 0);
                Finale.shot(p, false, Hellfire.look(eye.add(-2.6D, 0.1D, 1.6D), eye, 0),
                        Hellfire.look(eye.add(-2.2D, 0.0D, 1.9D), eye, 4000));
                s.next(16);
            }
            case 1 -> s.say(p, c, "fin.carter.1");
            case 2 -> { c.setPoseId(1); s.ask(p, c, "fin.carter.2", "fin.choice.where", "fin.choice.who"); }
            case 3 -> s.say(p, c, "fin.carter.3");
            // The name is learned before the question that offers it as a choice.
            case 4 -> { MephistoName.learn(p); s.ask(p, c, "fin.carter.4", "fin.choice.rider", "fin.choice.rid"); }
            case 5 -> {
                Vec3 eye = cot.add(0, 1.6D, 0);
                Finale.shot(p, false, Hellfire.look(eye.add(-1.5D, 0.15D, -1.7D), eye, 0),
                        Hellfire.look(eye.add(-1.2D, 0.1D, -1.5D), eye, 4000));
                // s.choice is whatever the step-4 question left; a value of 1 selects the 5b
                // variant of the line.
                s.say(p, c, s.choice == 1 ? "fin.carter.5b" : "fin.carter.5");
            }
            case 6 -> s.say(p, c, "fin.carter.6");
            case 7 -> s.say(p, c, "fin.carter.7");
            case 8 -> {
                Vec3 pit = Finale.at(s, -9.5D, 64.5D, -317.5D);
                Finale.shot(p, false, Hellfire.look(cot.add(-1.0D, 2.6D, 0.4D), pit, 0),
                        Hellfire.look(cot.add(-0.6D, 2.2D, 0.6D), pit, 4000));
                Hellfire.playTo(p, StoryRegistry.FOREBODE.get(), 0.6f, 1.0f);
                s.ask(p, c, "fin.carter.8", "fin.choice.blackheart", "fin.choice.whereto");
            }
            case 9 -> {
                Vec3 eye = cot.add(0, 1.6D, 0);
                Finale.shot(p, false, Hellfire.look(eye.add(-2.4D, 0.1D, 1.2D), eye, 0),
                        Hellfire.look(eye.add(-2.0D, 0.0D, 1.5D), eye, 4000));
                s.say(p, c, "fin.carter.9");
            }
            case 10 -> {
                c.setPoseId(2);
                // Turns Carter to yaw 0 and points the shot at local z -270, toward the road where
                // step 12 sets down the bike.
                c.place(cot, 0f);
                Vec3 eye = cot.add(0, 1.6D, 0);
                Finale.shot(p, false, Hellfire.look(eye.add(1.6D, 0.6D, -3.0D), Finale.at(s, 0.0D, 66.0D, -270.0D), 0),
                        Hellfire.look(eye.add(1.2D, 0.8D, -3.4D), Finale.at(s, 0.0D, 66.0D, -270.0D), 4000));
                s.say(p, c, "fin.carter.10");
            }
            case 11 -> s.say(p, c, "fin.carter.11");
            case 12 -> {
                Finale.endShot(p);
                c.setPoseId(1);
                c.place(cot, 90f);
                c.lookAt(p.getEyePosition());
                Hellfire.mark(p, "hf.carter");
                // Hand the bike back to the player, down by the road.
                Entity bike = HfRider.bike(s, p, Finale.at(s, 0.5D, 65.0D, -281.5D), 0f);
                st.bike = bike;
                s.hint(p, "fin_bike");
                sub(s, st, 3);
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    //  Mend
    // -----------------------------------------------------------------------------------------

    /**
     * Checks two marker blocks against the realm file and, if either no longer matches,
     * rebuilds the village area from it.
     */
    static void mendVillage(Hellfire.Show s, Finale.State st) {
        // Without a realm file there is nothing to compare or rebuild against, so the method does
        // nothing.
        Realm realm = Realm.of(Flashback.KEY);
        if (realm == null) return;
        // Two probe positions in finale-local coordinates. A mismatch at either one counts as the
        // village being stale.
        int[][] markers = {
                { 4, 66, 136 },
                { -4, 66, 156 }
        };
        boolean stale = false;
        for (int[] m : markers) {
            // The +0.5 aims at the block centre, so containing() floors to that block whatever the
            // sign of the coordinates.
            BlockPos probe = BlockPos.containing(Finale.at(s, m[0] + 0.5D, m[1] + 0.5D, m[2] + 0.5D));
            // Shifting by 4 turns block x/z into chunk x/z (16 blocks per chunk). Fetching the
            // chunk loads it first, so getBlockState reads the stored block and not an unloaded
            // placeholder.
            s.level.getChunk(probe.getX() >> 4, probe.getZ() >> 4);
            BlockState want = realm.at(probe.getX(), probe.getY(), probe.getZ());
            BlockState got  = s.level.getBlockState(probe);
            // A null expected state means the realm wants air there. Block states are shared
            // canonical instances, so != compares them correctly. The |= keeps a stale result from
            // either probe.
            stale |= want == null ? !got.isAir() : got != want;
        }
        if (!stale) return;
        // The rebuild box runs from local (-130, 76) to (130, 370). Min and max keep its corners
        // ordered however Finale.at maps local axes onto world axes, and y is fixed at 58..108.
        Vec3 a = Finale.at(s, -130.0D, 0, 76.0D);
        Vec3 b = Finale.at(s, 130.0D, 0, 370.0D);
        try {
            realm.rebuild(s.level,
                    (int) Math.floor(Math.min(a.x, b.x)), 58, (int) Math.floor(Math.min(a.z, b.z)),
                    (int) Math.floor(Math.max(a.x, b.x)), 108, (int) Math.floor(Math.max(a.z, b.z)), false);
            // After a rebuild the village is back to its file contents, so the morph stage and any
            // pending morph are reset to match.
            st.stage = 0;
            st.morph = null;
        } catch (RuntimeException e) {
            // A failed rebuild is only logged; stage and morph stay as they were.
            Hellfire.LOG.warn("Infinity Bound: couldn't rebuild San Venganza to its new plan", e);
        }
    }

    // -----------------------------------------------------------------------------------------
    //  Beat 21 — the mire
    // -----------------------------------------------------------------------------------------

    /** Starts the swamp ride with the player mounted on the bike. */
    static void enterSwamp(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        s.setMood(p, 21);
        HfRider.chain(p, false);
        HfRider.set(p, false, false);
        HfRider.look(p, 3);
        // Cleared so the swamp ride's transform at local z -196 fires once for this entry.
        st.transformed = false;

        // The ride starts at local z -258.5 on the road centre, derived from roadX for that row.
        double z = -258.5D;
        double x = FinalePlan.roadX(z) + 0.5D;
        s.hold(Finale.at(s, x, 65.0D, z), 5);
        Finale.carry(s, p, x, 65.0D, z, 0f, true);
        Entity bike = HfRider.bike(s, p, Finale.at(s, x, 65.0D, z), 0f);
        st.bike = bike;
        // Forces the mount and lines the player's yaw up with the bike's facing of 0.
        if (bike != null) { p.setYRot(0f); p.startRiding(bike, true); }
        s.hint(p, "fin_ride");
    }

    /**
     * Skips the ride: it marks the rider as already transformed, sets the player down 5.5 blocks
     * short of the pool row (-27.5 vs -21.5), and goes straight to the edge wait.
     */
    static void toPool(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        p.stopRiding();
        s.setMood(p, 22);
        HfRider.set(p, true, false);
        st.transformed = true;
        Finale.carry(s, p, RX + 0.5D, 65.0D, -27.5D, 0f, true);
        sub(s, st, 1);
    }

    static void swamp(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        double[] l = Finale.local(s, p.position());
        // Incremented before dispatch, so fc is 1 on the first tick after any sub() call; the fc
        // == 1 setup blocks below rely on that.
        st.fc++;
        switch (st.sub) {
            // 0 — the ride down the road to the pool.
            case 0 -> {
                double z = l[1];
                Entity bike = HfRider.bike(p);
                boolean mounted = p.getVehicle() != null;

                // Runs once per entry: transformed guards it, and both enterSwamp and toPool set
                // it.
                if (!st.transformed && z > -196.0D) {
                    st.transformed = true;
                    s.setMood(p, 22);
                    HfRider.set(p, true, true);
                    ScreenFx.flash(p, 0xFF7A20, 8);
                    ScreenFx.shake(p, 14, 0.8f);
                    Hellfire.playTo(p, StoryRegistry.RING_IGNITE.get(), 0.9f, 0.9f);
                    Hellfire.playTo(p, StoryRegistry.STINGER.get(), 0.5f, 0.7f);
                }
                if (z > -150.0D && st.fc % 130 == 40) {
                    Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 0.6f, 0.6f + s.level.random.nextFloat() * 0.3f);
                }
                if (z > -130.0D && st.fc % 60 == 0) {
                    // Every 60 ticks past -130 the effect is placed 14 blocks ahead, on the road's
                    // own x for that row.
                    Finale.fx(p, 21, Finale.at(s, FinalePlan.roadX(z + 14.0D), 65.0D, z + 14.0D), null, 7.0f, 160, 0);
                }
                // Past this row the road is mire.
                boolean swamp = z > -56.0D;
                // While still mounted in the mire, the mire hint and a low-pitched idle sound
                // repeat every 50 ticks.
                if (swamp && mounted && st.fc % 50 == 10) {
                    s.hint(p, "fin_mire");
                    Hellfire.playTo(p, HellfireRegistry.BIKE_IDLE.get(), 0.7f, 0.5f);
                }
                if (!mounted && z < -56.0D && st.fc % 120 == 60) s.hint(p, "fin_ride");

                // Too close to the pool to stay on the bike.
                if (z > -16.0D && mounted) {
                    p.stopRiding();
                    Finale.carry(s, p, RX + 0.5D, 65.0D, -18.5D, 0f, true);
                    mounted = false;
                }
                // Leaving the bike anywhere in the mire also moves on. The bike's motion is zeroed
                // so it doesn't keep rolling into the pool.
                if (!mounted && z > -56.0D) {
                    if (bike != null) bike.setDeltaMovement(Vec3.ZERO);
                    sub(s, st, 1);
                }
                // Overshot the pool: put the player back at its edge.
                if (z > 8.0D) {
                    p.stopRiding();
                    Finale.carry(s, p, RX + 0.5D, 65.0D, -21.5D, 0f, true);
                    sub(s, st, 1);
                }
            }
            // 1 — waiting for the player to step up to the pool's edge.
            case 1 -> {
                Vec3 ledge = Finale.at(s, RX + 5.0D, 64.1D, -21.5D);
                // fc == 1 is the first tick of this sub.
                if (st.fc == 1) {
                    Hellfire.playTo(p, StoryRegistry.FOREBODE.get(), 0.8f, 0.8f);
                    Finale.fx(p, 21, Finale.at(s, PX, 65.0D, PZ), null, 12.0f, 400, 0);
                }
                if (st.fc % 8 == 0) {
                    s.level.sendParticles(p, ParticleTypes.BUBBLE_POP, true, ledge.x + (s.level.random.nextDouble() - 0.5D) * 4.0D, ledge.y + 0.95D, ledge.z + (s.level.random.nextDouble() - 0.5D) * 4.0D, 2, 0.3D, 0.0D, 0.3D, 0.0D);
                }
                if (st.fc == 30) {
                    s.hint(p, "fin_water");
                    Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 0.9f, 0.7f);
                }
                // The edge is within 9 blocks of the pool row in z and within 5 of RX in x.
                boolean atEdge = Math.abs(l[1] - -21.5D) < 9.0D && Math.abs(l[0] - RX) < 5.0D;
                // The 50-tick floor gives the whisper at fc 30 time to play. After 400 ticks the
                // sub moves on wherever the player stands.
                if ((st.fc > 50 && atEdge) || st.fc > 400) sub(s, st, 2);
            }
            // 2 — Wallow rises. 3 — the struggle underwater. 4 — the stare. 5 — back on shore.
            case 2 -> rise(s, p, st);
            case 3 -> under(s, p, st);
            case 4 -> stare(s, p, st);
            case 5 -> out(s, p, st, l);
            // 6 — dragged down to the bottom of the pool.
            case 6 -> drag(s, p, st);
            default -> { }
        }
    }

    private static void rise(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        Vec3 me   = p.position();
        double lz = Finale.local(s, me)[1];
        // Wallow surfaces 5.2 blocks along x from the road column, in the player's own z row, so
        // it is always level with them.
        Vec3 submergeAt = Finale.at(s, RX + 5.2D, 64.25D, lz);
        if (st.fc == 1) {
            p.stopRiding();
            // Spawned once on the first tick and kept in st.wallow for the drag, the struggle and
            // the stare.
            WallowEntity w = Beats.person(s, new WallowEntity((EntityType<? extends WallowEntity>) FinaleRegistry.WALLOW.get(), s.level), submergeAt, Finale.yawTo(submergeAt, me), 0);
            w.lookAt(me.add(0, 1.2D, 0));
            st.wallow = w;
            Vec3 lens = me.add(-3.2D, 0.7D, -1.6D);
            Finale.shot(p, false, Hellfire.look(lens, submergeAt.add(0, 1.6D, 0), 0),
                    Hellfire.look(lens.add(0.4D, 0.5D, 0.2D), submergeAt.add(0, 3.4D, 0), 26),
                    Hellfire.look(lens.add(0.5D, 0.6D, 0.3D), submergeAt.add(0, 3.2D, 0), 30));
            Hellfire.playTo(p, FinaleRegistry.DROWN.get(), 1.0f, 1.0f);
            Hellfire.playTo(p, SoundEvents.GENERIC_SPLASH, 1.0f, 0.6f);
            s.level.sendParticles(p, ParticleTypes.SPLASH, true, submergeAt.x, submergeAt.y + 1.0D, submergeAt.z, 80, 1.2D, 0.6D, 1.2D, 0.2D);
            ScreenFx.shake(p, 20, 0.9f);
        }
        if (st.fc == 30 && st.wallow != null) {
            st.wallow.setPoseId(1);
            Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1.0f, 0.8f);
            ScreenFx.shake(p, 10, 1.4f);
        }
        // Records the pull's endpoints. a is where the player stands now, and b shares the
        // player's local z, so submergeAt recomputed from lz stays put during the pull.
        if (st.fc == 34) {
            st.a = me;
            Vec3 cornerB = Finale.at(s, RX + 4.4D, 64.5D, Finale.local(s, me)[1]);
            st.b = cornerB;
            // 2400 ticks of water breathing covers the drag and the struggle that follow.
            p.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 2400, 0, false, false, false));
            Finale.shot(p, false, Hellfire.look(me.add(-2.4D, 0.3D, 1.5D), me.add(0, 1.1D, 0), 0),
                    Hellfire.look(me.add(-1.0D, 0.25D, 0.8D), cornerB.add(0, 0.5D, 0), 10),
                    Hellfire.look(me.add(-0.6D, 0.3D, 0.6D), cornerB.add(0.6D, -0.4D, 0), 6));
            ScreenFx.shake(p, 14, 2.4f);
            HfCine.roll(p, 14f, 3, 8);
            Hellfire.playTo(p, FinaleRegistry.DROWN.get(), 1.0f, 1.3f);
            Hellfire.playTo(p, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 0.5f);
        }
        // 34-43: the player is pulled toward the water's edge.
        if (st.fc >= 34 && st.fc < 44 && st.a != null && st.b != null) {
            // Ticks 34 to 43 map to u = 0.1 … 1.0 and eased e = u². At fc 38, u = 0.5 and e =
            // 0.25. The sine lift is 0 at both ends and peaks at 0.35 when e = 0.5, and pitch runs
            // from -25 to 35.
            double u = (st.fc - 33) / 10.0D;
            double e = u * u;
            Vec3 at = st.a.lerp(st.b, e).add(0, Math.sin(e * Math.PI) * 0.35D, 0);
            p.teleportTo(s.level, at.x, at.y, at.z, 270f, (float) (-25.0D + 60.0D * e));
            p.setDeltaMovement(Vec3.ZERO);
            s.level.sendParticles(p, ParticleTypes.SPLASH, true, at.x, at.y + 0.2D, at.z, 12, 0.3D, 0.1D, 0.3D, 0.1D);
            s.level.sendParticles(p, ParticleTypes.POOF, true, at.x, at.y + 0.1D, at.z, 2, 0.2D, 0.05D, 0.2D, 0.01D);
            // Wallow sinks 1.3 blocks in step with the pull and keeps facing the player.
            if (st.wallow != null) st.wallow.place(submergeAt.add(0, -1.3D * e, 0), Finale.yawTo(submergeAt, at));
        }
        // Into the water.
        if (st.fc == 44) {
            ScreenFx.flash(p, 0x04181C, 8);
            ScreenFx.shake(p, 18, 2.6f);
            Hellfire.playTo(p, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 1.0f, 0.7f);
            Hellfire.playTo(p, SoundEvents.AMBIENT_UNDERWATER_ENTER, 1.0f, 0.8f);
            // Falls back to the player's position if the pull endpoints were never set.
            Vec3 gone = st.b != null ? st.b : me;
            s.level.sendParticles(p, ParticleTypes.SPLASH, true, gone.x, gone.y + 0.9D, gone.z, 160, 1.0D, 0.3D, 1.0D, 0.3D);
            s.level.sendParticles(p, ParticleTypes.BUBBLE_POP, true, gone.x, gone.y + 0.6D, gone.z, 40, 1.0D, 0.1D, 1.0D, 0.0D);
            // Hands over to the drag, sub 6, not sub 3; the struggle starts from there.
            sub(s, st, 6);
        }
    }

    /** Haul-in curve from 0 to 1: a quick start, a brief dip back, then a smooth finish. */
    static double haul(double x) {
        // First 34%: ease-out from 0 to 0.5.
        if (x < 0.34D) { double u = x / 0.34D; return 0.5D * (1.0D - (1.0D - u) * (1.0D - u)); }
        // Up to 50%: a sine dip of at most 0.06, with its lowest point 0.44 at x = 0.42, returning
        // to 0.5 at x = 0.5.
        if (x < 0.50D) { double u = (x - 0.34D) / 0.16D; return 0.5D - 0.06D * Math.sin(u * Math.PI); } // the snap
        // Last half: smoothstep from 0.5 to 1.0. All three pieces meet at 0.5, so the curve has no
        // jumps.
        double v = (x - 0.50D) / 0.5D; return 0.5D + 0.5D * v * v * (3.0D - 2.0D * v);
    }

    /** Drags the player from the pool's edge down to its floor over {@link #DRAG} ticks. */
    private static void drag(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        Vec3 bed  = Finale.at(s, PX, DEEP, PZ);
        // Starts from the pull's end point, or from the default edge spot if that was never
        // recorded.
        Vec3 gate = st.b != null ? st.b : Finale.at(s, RX + 4.4D, 64.5D, -21.5D);
        // k reaches 1 at fc 56 and is clamped there.
        double k   = Math.min(1.0D, st.fc / (double) DRAG);
        double e   = haul(k);
        double amp = (1.0D - e) * 0.55D;   // sideways sway, fading out as the haul finishes
        // The sway circles with x at half the z amplitude, and shrinks to nothing as e reaches 1.
        Vec3 at = gate.lerp(bed, e).add(Math.sin(st.fc * 0.6D) * amp * 0.5D, 0, Math.cos(st.fc * 0.6D) * amp);
        // Yaw and pitch wobble fade linearly with k, ending facing 270 with level pitch.
        p.teleportTo(s.level, at.x, at.y, at.z, 270f + (float) (Math.sin(st.fc * 0.45D) * 35.0D * (1.0D - k)),
                (float) (Math.sin(st.fc * 0.37D + 1.0D) * 50.0D * (1.0D - k)));
        p.setDeltaMovement(Vec3.ZERO);
        // Reapplied every tick at a high amplifier for 10 ticks, so player input can't fight the
        // teleports.
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 10, false, false, false));

        // Wallow keeps just ahead of the player on the way down.
        Vec3 dir = bed.subtract(gate).normalize();
        // Keeps Wallow 1.5 blocks ahead along the edge-to-floor direction and 0.9 lower.
        Vec3 wp  = at.add(dir.scale(1.5D)).add(0, -0.9D, 0);
        if (st.wallow != null && !st.wallow.isRemoved()) {
            if (st.fc == 1) st.wallow.setPoseId(2);
            st.wallow.place(wp, Finale.yawTo(wp, at));
            st.wallow.lookAt(at.add(0, 1.5D, 0));
        }

        if (st.fc == 1) {
            Vec3 mid = gate.lerp(bed, 0.5D);
            // The four timed looks last 15+13+15+13 = 56 ticks, matching DRAG, so the shot ends as
            // the player lands.
            Finale.shot(p, false,
                    Hellfire.look(gate.add(0.5D, -0.15D, 1.6D), gate.add(0.3D, 0.2D, 0), 0),
                    Hellfire.look(mid.add(1.3D, -1.5D, -1.1D), mid.add(-0.4D, 1.3D, 0), 15),
                    Hellfire.look(mid.add(-1.3D, 1.7D, 0.9D), bed.add(0.6D, 0.9D, 0), 13),
                    Hellfire.look(bed.add(0.7D, 0.5D, 2.5D), bed.add(0.8D, 1.2D, 0), 15),
                    Hellfire.look(bed.add(0.4D, 0.9D, 2.0D), bed.add(0.8D, 1.3D, 0), 13));
            Hellfire.playTo(p, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 1.0f, 0.7f);
            Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1.0f, 0.6f);
        }
        // Camera rolls, one per shot.
        if (st.fc == 1) HfCine.roll(p, 34f, 5, 9);
        else if (st.fc == 15) HfCine.roll(p, -30f, 6, 8);
        else if (st.fc == 29) HfCine.roll(p, 20f, 6, 8);
        else if (st.fc == 43) HfCine.roll(p, -9f, 5, 6);

        // The tugs.
        if (st.fc == 2 || st.fc == 19 || st.fc == 29 || st.fc == 50) {
            ScreenFx.shake(p, 12, st.fc == 2 ? 2.4f : 2.0f);
            Hellfire.playTo(p, FinaleRegistry.DROWN.get(), 1.0f, st.fc == 2 ? 0.9f : 0.7f);
            Hellfire.playTo(p, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_INSIDE, 0.9f, 0.9f);
        }
        if (st.fc == 21) {
            ScreenFx.flash(p, 0xFF8A30, 5);
            Hellfire.playTo(p, StoryRegistry.RING_IGNITE.get(), 0.7f, 0.7f);
        }
        // The heartbeat quickens from every 12 ticks to every 8 once k reaches 0.5, from fc 28.
        if (st.fc % (k < 0.5D ? 12 : 8) == 0) Hellfire.playTo(p, FinaleRegistry.HEART.get(), 1.0f, 1.0f);
        Vec3 head = at.add(0, 1.6D, 0);
        s.level.sendParticles(p, ParticleTypes.BUBBLE_COLUMN_UP, true, head.x, head.y, head.z, 9, 0.25D, 0.3D, 0.25D, 0.3D);
        s.level.sendParticles(p, ParticleTypes.BUBBLE, true, at.x, at.y + 0.8D, at.z, 6, 0.4D, 0.6D, 0.4D, 0.2D);
        if (st.fc < 14) s.level.sendParticles(p, ParticleTypes.CLOUD, true, gate.x, gate.y + 1.0D, gate.z, 3, 0.6D, 0.1D, 0.6D, 0.02D);
        if (k > 0.75D && st.fc % 2 == 0) {
            s.level.sendParticles(p, ParticleTypes.SQUID_INK, true, bed.x + 0.8D, bed.y + 0.2D, bed.z, 2, 0.9D, 0.1D, 0.9D, 0.01D);
        }
        // Mode 2 passes progress k and a second value that falls from 1 to 0.7.
        FinaleNet.qte(p, 2, (float) k, (float) (1.0D - 0.3D * k));

        if (st.fc >= DRAG) {
            ScreenFx.shake(p, 12, 2.2f);
            Hellfire.playTo(p, SoundEvents.GENERIC_SPLASH, 0.8f, 0.5f);
            // toDeep must run before sub(3): it resets the meter and air that under() reads on its
            // first tick.
            toDeep(s, p, st);
            sub(s, st, 3);
        }
    }

    /** Puts the player on the pool floor with Wallow beside them and resets the struggle. */
    private static void toDeep(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        Finale.carry(s, p, PX, DEEP, PZ, 270f, false);
        Vec3 under = Finale.at(s, 5.5D, 58.85D, -21.5D);
        // Respawns Wallow if it was lost during the drag, since under() and stare() need it.
        if (st.wallow == null || st.wallow.isRemoved()) {
            st.wallow = Beats.person(s, new WallowEntity((EntityType<? extends WallowEntity>) FinaleRegistry.WALLOW.get(), s.level), under, 90f, 2);
        }
        st.wallow.place(under, 90f);
        st.wallow.setPoseId(2);
        // Starts below 0.5, so under() opens in the contested, alternating-shot mode.
        st.meter = 0.30f;
        st.air   = 1.0f;
        st.fails = 0; st.idle = 0; st.mash = 0;
        p.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 2400, 0, false, false, false));
    }

    private static void under(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        Vec3 me   = Finale.at(s, PX, DEEP, PZ);
        Vec3 deep = Finale.at(s, 5.5D, 58.85D, -21.5D);

        // Hold the player in place on the pool floor.
        if (p.position().distanceToSqr(me) > 0.3D) p.teleportTo(s.level, me.x, me.y, me.z, 270f, 0f);
        p.setDeltaMovement(Vec3.ZERO);
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 10, false, false, false));

        Vec3 wface = deep.add(0, 1.95D, 0);
        // While contested, seg alternates every 64 ticks: fc 1–63 gives 0 and 64–127 gives 1. A
        // new shot starts at fc 1, 65, 129 and so on, when fc % 64 == 1.
        boolean contested = st.meter < 0.5f;
        int seg = contested ? (st.fc / 64) % 2 : 2;
        if (st.fc == 1 || (seg < 2 && st.fc % 64 == 1) || (seg == 2 && st.idle != -1)) {
            if (seg == 0) {   // over the player's shoulder
                Vec3 aim = wface.add(0, -0.5D, 0);
                Finale.shot(p, false, Hellfire.look(me.add(-0.55D, 1.1D, 0.6D), aim, 0),
                        Hellfire.look(me.add(-0.2D, 1.25D, 0.45D), aim, 64));
                HfCine.roll(p, 7f, 24, 40);
            } else if (seg == 1) {   // from the side
                Vec3 aim = wface.add(0, -0.45D, 0);
                Finale.shot(p, false, Hellfire.look(me.add(0.7D, 0.2D, -0.6D), aim, 0),
                        Hellfire.look(me.add(0.95D, 0.3D, -0.35D), aim, 64));
                HfCine.roll(p, -9f, 24, 40);
            } else if (st.idle != -1) {
                st.idle = -1;   // held shot once the meter is past half; idle -1 marks it as set
                Vec3 skull = me.add(0, 1.6D, 0);
                Finale.shot(p, false, Hellfire.look(deep.add(-0.3D, 1.5D, 0.8D), skull, 0),
                        Hellfire.look(deep.add(-0.55D, 1.55D, 0.6D), skull, 4000));
                ScreenFx.shake(p, 12, 1.8f);
                Hellfire.playTo(p, StoryRegistry.STINGER.get(), 0.7f, 1.2f);
            }
        }

        // Wallow leans in as air runs low and back as the meter rises.
        if (st.fc % 2 == 0 && st.wallow != null && !st.wallow.isRemoved()) {
            // settle grows as air runs low and shrinks as the meter rises. With air 1, meter 0.3
            // and no presses it is -0.15, so Wallow sits 0.15 toward +x of its mark.
            double settle = 0.40D * (1.0D - st.air) - 0.5D * Math.min(1.0f, st.meter) + (st.mash > 0 ? 0.12D : 0.0D);
            st.wallow.place(deep.add(-settle, 0, 0), 90f);
        }
        // Presses fill the meter; idling drains it.
        int presses = st.mash;
        // Cleared after reading so each batch of presses counts once.
        st.mash = 0;
        if (presses > 0) {
            // Each press adds 0.04. From the starting 0.30 it takes 18 presses to pass 1.0, not
            // counting the drain.
            st.meter += 0.040f * presses;
            if (st.idle >= 0) st.idle = 0;
            ScreenFx.shake(p, 4, 0.8f + 0.25f * Math.min(4, presses));
            s.level.sendParticles(p, ParticleTypes.BUBBLE, true, me.x + 0.9D, me.y + 1.5D, me.z, 4 + 2 * Math.min(4, presses), 0.25D, 0.25D, 0.25D, 0.25D);
            if (st.fc % 4 == 0) Hellfire.playTo(p, SoundEvents.PLAYER_SWIM, 0.7f, 0.6f + s.level.random.nextFloat() * 0.3f);
        } else {
            // Idling drains 0.0055 a tick.
            st.meter -= 0.0055f;
            if (st.idle >= 0) st.idle++;
        }
        // Help the player along after long idling, a long held shot, or two failures.
        if (st.idle > 160 || (st.idle == -1 && presses == 0 && st.fc > 500) || st.fails >= 2) st.meter += 0.009f;
        // Only the floor is clamped here; values of 1 or more end the struggle below, and the qte
        // display is capped with min.
        st.meter = Math.max(0f, st.meter);

        // Air lasts 340 ticks; running out counts as a fail but pushes the meter up.
        st.air -= 1f / 340f;
        if (st.air <= 0f) {
            st.fails++;
            st.air = 0.65f;
            // A fail lifts the meter but caps it at 0.95, so running out of air never wins the
            // struggle by itself.
            st.meter = Math.min(0.95f, st.meter + 0.25f);
            ScreenFx.flash(p, 0xFFFFFF, 10);
            ScreenFx.shake(p, 16, 1.6f);
            Hellfire.playTo(p, StoryRegistry.RING_IGNITE.get(), 0.8f, 1.3f);
        }
        if (st.fc % 2 == 0) FinaleNet.qte(p, 1, Math.min(1f, st.meter), st.air);
        // The heartbeat comes every 24 ticks above half air, 16 above a quarter, and 10 below.
        int beat = st.air > 0.5f ? 24 : (st.air > 0.25f ? 16 : 10);
        if (st.fc % beat == 0) Hellfire.playTo(p, FinaleRegistry.HEART.get(), 0.9f, 1.0f);
        if (st.fc % 60 == 20) Hellfire.playTo(p, FinaleRegistry.DROWN.get(), 0.6f, 0.8f);
        if (st.fc % 90 == 45) Hellfire.playTo(p, SoundEvents.AMBIENT_UNDERWATER_LOOP_ADDITIONS_RARE, 0.7f, 0.7f);

        if (st.fc % 5 == 0) s.level.sendParticles(p, ParticleTypes.SQUID_INK, true, me.x + 1.0D, me.y + 0.25D, me.z, 1, 0.9D, 0.15D, 0.9D, 0.0D);
        Vec3 bubHead = me.add(0, 1.7D, 0);
        s.level.sendParticles(p, ParticleTypes.BUBBLE_COLUMN_UP, true, bubHead.x, bubHead.y, bubHead.z, 3, 0.2D, 0.2D, 0.2D, 0.05D);
        if (st.fc % 3 == 0) s.level.sendParticles(p, ParticleTypes.BUBBLE, true, deep.x, deep.y + 2.0D, deep.z, 2, 0.6D, 0.8D, 0.6D, 0.02D);

        if (st.meter >= 1.0f) {
            FinaleNet.qte(p, 0, 1f, 1f);
            sub(s, st, 4);
            // Force the stare to finish if it stalls.
            SceneWatch.deadline(p, 21_004, 360, "the stare on Wallow", FinaleSwamp::forceStareEnd);
        }
    }

    static void forceStareEnd(Hellfire.Show s, ServerPlayer p) {
        Finale.State st = Finale.st(s);
        // Acts only if the show is still in beat 21, sub 4. Once the stare has ended on its own,
        // the show is past that point and this does nothing.
        if (s.beat != 21 || st.sub != 4) return;
        // Does the same cleanup as the fade callback at the end of stare().
        if (st.wallow != null) { st.wallow.discard(); st.wallow = null; }
        Finale.calm(p);
        Finale.carry(s, p, RX + 0.5D, 65.0D, -21.5D, 270f, true);
        Hellfire.mark(p, "hf.wallow");
        sub(s, st, 5);
    }

    private static void stare(Hellfire.Show s, ServerPlayer p, Finale.State st) {
        // Passed in both stare payloads along with stareAt. The game-time stamp is taken once so
        // the second payload refers to the same stare.
        final int hold = 96;
        Vec3 me   = Finale.at(s, PX, DEEP, PZ);
        Vec3 deep = Finale.at(s, 5.5D, 58.85D, -21.5D);
        WallowEntity w = st.wallow;

        // Keep the player pinned in place for most of the stare.
        if (st.fc < 130) {
            p.setDeltaMovement(Vec3.ZERO);
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 10, false, false, false));
            if (p.position().distanceToSqr(me) > 0.3D) p.teleportTo(s.level, me.x, me.y, me.z, 270f, 0f);
        }

        if (st.fc == 1) {
            Finale.endShot(p);
            Finale.face(p, deep.add(0, 2.4D, 0));
            if (w != null) {
                w.setPoseId(3);
                st.stareAt = s.level.getGameTime();
                // The final argument is 0 here and 1 in the payload sent at fc 77.
                PacketDistributor.sendToPlayer(p, new JudgementNet.StarePayload(p.getId(), w.getId(), st.stareAt, hold, 3, 0));
            }
            Hellfire.playTo(p, JudgementRegistry.SEIZE.get(), 1f, 1f);
            TitleCard.show(p, Component.translatable("message.melmelix.hellfire.fin.title.stare"), Component.empty(), 50);
        }
        if (st.fc == 14) Hellfire.playTo(p, JudgementRegistry.HUSH.get(), 0.9f, 1.0f);
        if (st.fc == 32) Hellfire.playTo(p, JudgementRegistry.IGNITE.get(), 1.1f, 1.0f);
        if (st.fc == 52 || st.fc == 60 || st.fc == 68) {
            // Pitch steps down across the three pulses: 1.0, 0.936, 0.872.
            Hellfire.playTo(p, JudgementRegistry.PULSE.get(), 1f, 1.0f - (st.fc - 52) * 0.008f);
            ScreenFx.shake(p, 6, 0.8f);
        }
        // Bubbles rising off Wallow while the stare builds.
        if (st.fc > 30 && st.fc < 78 && w != null) {
            s.level.sendParticles(p, ParticleTypes.BUBBLE_COLUMN_UP, true, deep.x, deep.y + 1.8D, deep.z, 8, 0.6D, 1.0D, 0.6D, 0.1D);
        }
        if (st.fc == 77) {
            if (w != null) {
                PacketDistributor.sendToPlayer(p, new JudgementNet.StarePayload(p.getId(), w.getId(), st.stareAt, hold, 3, 1));
                w.setPoseId(4);
            }
            Vec3 burst = deep.add(0, 2.0D, 0);
            RiderFx.send(s.level, 1, burst, RiderFx.WHITE_HOT, 9f);
            RiderFx.send(s.level, 6, burst, Vec3.ZERO, 1.6f);
            RiderFx.send(s.level, 4, burst, new Vec3(0, 0.08D, 0), 3f);
            Hellfire.playTo(p, JudgementRegistry.RELEASE.get(), 1.4f, 1.0f);
            ScreenFx.flash(p, 0xFFFFFF, 12);
            ScreenFx.shake(p, 24, 1.8f);
            Finale.fx(p, 9, burst, burst.add(0, 9D, 0), 6f, 60, 1);
            s.level.sendParticles(p, ParticleTypes.BUBBLE_COLUMN_UP, true, burst.x, burst.y, burst.z, 160, 2.5D, 1.5D, 2.5D, 0.3D);
        }
        if (st.fc == 110) {
            // The callback closes over st and s. It discards Wallow, puts the player back at the
            // pool edge, marks hf.wallow, and advances to sub 5.
            s.fade(p, 10, 16, 24, 0xFFFFFF, q -> {
                if (st.wallow != null) { st.wallow.discard(); st.wallow = null; }
                Finale.calm(q);
                Finale.carry(s, q, RX + 0.5D, 65.0D, -21.5D, 270f, true);
                Hellfire.mark(q, "hf.wallow");
                sub(s, st, 5);
            });
        }
    }

    /**
     * l holds the player's local position as computed by swamp() this tick; l[1] is compared
     * against local z.
     */
    private static void out(Hellfire.Show s, ServerPlayer p, Finale.State st, double[] l) {
        Vec3 pool = Finale.at(s, PX, 65.0D, PZ);
        if (st.fc == 1) {
            Vec3 bank = p.position().add(0, 1.4D, 0);
            Finale.shot(p, true, Hellfire.look(bank.add(-4.0D, 0.3D, -2.5D), bank, 0),
                    Hellfire.look(bank.add(-3.0D, 0.2D, -1.6D), bank, 60));
            Hellfire.playTo(p, SoundEvents.FIRE_EXTINGUISH, 0.9f, 0.6f);
            // Step 1 becomes ready after this delay, ending the bank shot.
            s.next(64);
        }
        // Steam and bubbles off the pool.
        if (st.fc < 500 && st.fc % 2 == 0) {
            s.level.sendParticles(p, ParticleTypes.CLOUD, true, pool.x, pool.y - 0.7D, pool.z, 4, 4.0D, 0.1D, 4.0D, 0.03D);
            s.level.sendParticles(p, ParticleTypes.BUBBLE_POP, true, pool.x, pool.y - 0.9D, pool.z, 6, 4.0D, 0.0D, 4.0D, 0.0D);
        }
        if (s.step == 1 && s.ready()) {
            Finale.endShot(p);
            s.hint(p, "fin_onward");
            // The bike rides in to the player along the road.
            List<Vec3> way = new ArrayList<>();
            // Nine waypoints, from local z 22.5 down to -9.5 in steps of 4, each on the road
            // centre for its row.
            for (double z = 22.5D; z >= -9.5D; z -= 4.0D) {
                way.add(Finale.at(s, FinalePlan.roadX(z) + 0.5D, 65.0D, z));
            }
            BikeArrive.start(s, p, way, 0f, 58);
            Entity bike = HfRider.bike(p);
            st.bike = bike;
            // Step 2 keeps this setup from rerunning on later ready ticks.
            s.step = 2;
        }
        if (s.step == 2) {
            if (st.fc % 160 == 100) s.hint(p, "fin_onward");
            if (l[1] > 128.0D) {
                // Step 3 ensures the fade into beat 22 starts only once.
                s.step = 3;
                s.fade(p, 20, 30, 20, 0, q -> Beats.enter(s, q, 22, true));
            }
        }
    }
}
