package com.melmelix.flashback.hellfire;

import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.hellfire.ch6.Ch6FxEntity;
import com.melmelix.flashback.hellfire.ch6.Ch6Net;
import com.melmelix.flashback.hellfire.finale.BlackheartEntity;
import com.melmelix.flashback.hellfire.finale.FinaleRegistry;
import com.melmelix.flashback.hellfire.story.StoryRegistry;
import com.melmelix.flashback.hellfire.story.ch6.DepotPlan;
import com.melmelix.rider.cycle.CycleRegistry;
import com.melmelix.world.realm.Realm;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Chapter 6 depot scenes: Lucifer compels you onto the bike, the forced ride, the transformation,
 * then the hellfire rampage — the walk out, Blackheart's glimpse, the bike's change and the hell
 * ride to the station, after which Gressil arrives (Ch6Gressil). Static-only.
 */
final class Ch6Depot {

    private Ch6Depot() { }

    // ─── the burn → the transformation ──────────────────

    static final int B_BURN = 9, B_RAMPAGE = 10;

    /** where the player stands for the glimpse */
    static final double GLIMPSE_Z = -68.5;
    /** where Blackheart's cameo stands in the glimpse */
    static final double ARCH_Z = -103.5;

    /**
     * Resets only the per-beat counters, flags, flame spots and camera mark; the track, shots,
     * bike, carrier, cameo, sub-step and tick are left as they are.
     */
    static void fresh(Ch6.State st) {
        st.n = 0; st.m = 0; st.gate = 0;
        st.flag = false; st.flag2 = false; st.mounted = false;
        st.v = 0; st.w = 0;
        st.spots.clear(); st.fast = false; st.camAt = 0;
    }

    /** true when the player's camera has run more than 8 ticks ahead of the scene since the last
     *  shot started — i.e. the player is skipping */
    static boolean skipping(ServerPlayer p, Ch6.State st) {
        // Compares camera time against scene time since the last shot began. For example, if a
        // shot started at t 40 and it is now t 50, the scene has run 10 ticks; a camera elapsed of
        // 19 gives 19 - 10 = 9 > 8, so the player is skipping.
        return SceneCam.playing(p)
                && SceneCam.elapsed(p) - (st.t - st.camAt) > 8;
    }

    /** play any shot starting at tick {@code t}, held to where the next shot starts (or {@code total}) */
    static void shots(Hellfire.Show s, ServerPlayer p, Ch6.State st,
            List<Ch6Shots.Shot> shots, int t, int total,
            boolean skippable) {
        // A fast run plays no shots, and a null list plays nothing.
        if (st.fast || shots == null) return;
        for (int i = 0; i < shots.size(); i++) {
            Ch6Shots.Shot sh = shots.get(i);
            if (sh.at != t) continue;
            // Each shot lasts until the next one starts, and the last lasts until total. With
            // shots at 0 and 34 and a total of 128, they last 34 and 94 ticks.
            int len = (i + 1 < shots.size() ? shots.get(i + 1).at : total) - sh.at;
            // Resetting camAt makes skipping() measure from this shot's start.
            HfCine.play(s, p, sh, len, skippable); st.camAt = t;
        }
    }

    /** Repair the city between the given set coordinates: each chunk is probed against the realm's
     *  plan and only the chunks that differ are rebuilt, from y 62 up. */
    static void mend(Hellfire.Show s, int x0, int z0, int x1, int z1) {
        Realm realm = Realm.of(Flashback.KEY);
        if (realm == null || s.level == null) return;
        BlockPos a = Ch6.cb(s, x0, 0, z0), b = Ch6.cb(s, x1, 0, z1);
        int wx0 = Math.min(a.getX(), b.getX()), wx1 = Math.max(a.getX(), b.getX());
        int wz0 = Math.min(a.getZ(), b.getZ()), wz1 = Math.max(a.getZ(), b.getZ());
        // Rebuilds stop at y 125, or lower if the world's build height is lower.
        int top = Math.min(125, s.level.getMaxBuildHeight() - 1);
        int[] probeY = {64, 66, 68, 72, 77};
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int mended = 0;
        try {
            // The shift is floor division by 16, so negative blocks fall in the right chunk: -49
            // >> 4 = -4, which covers -64..-49.
            for (int cx = wx0 >> 4; cx <= wx1 >> 4; cx++)
                for (int cz = wz0 >> 4; cz <= wz1 >> 4; cz++) {
                    // Clips the chunk's 16×16 columns to the requested rectangle, so a rebuild
                    // never spills past it.
                    int bx0 = Math.max(wx0, cx << 4), bx1 = Math.min(wx1, (cx << 4) + 15);
                    int bz0 = Math.max(wz0, cz << 4), bz1 = Math.min(wz1, (cz << 4) + 15);
                    // Loading the chunk first keeps getBlockState from reading an unloaded chunk.
                    s.level.getChunk(cx, cz); // force it in before probing
                    boolean stale = false;   // probe a spread grid at several heights
                    // Samples every third column at five heights and stops at the first mismatch,
                    // so a whole chunk costs at most about 6×6×5 = 180 reads.
                    for (int x = bx0; x <= bx1 && !stale; x += 3)
                        for (int z = bz0; z <= bz1 && !stale; z += 3)
                            for (int y : probeY) {
                                BlockState want = realm.at(x, y, z),
                                        have = s.level.getBlockState(pos.set(x, y, z));
                                // A null plan entry means void; any non-air block there counts as
                                // different.
                                if ((want == null ? !have.isAir() : have != want)) { stale = true; break; } // void matches only air
                            }
                    // Only the clipped columns of a differing chunk are rebuilt, from y 62 to top.
                    if (stale) { realm.rebuild(s.level, bx0, 62, bz0, bx1, top, bz1, false); mended++; }
                }
        } catch (RuntimeException e) {
            Hellfire.LOG.warn("Infinity Bound: couldn't put the Hellfire depot / station right", e);
        }
        if (mended > 0) Hellfire.LOG.info("Infinity Bound: Hellfire: {} chunk(s) of the city put right to the set's plan", mended);
    }

    /** the depot lot */
    static void mendDepot(Hellfire.Show s) {
        // The far x and z edges are widened by 3 set blocks.
        mend(s, DepotPlan.LOT[0], DepotPlan.LOT[2], DepotPlan.LOT[1] + 3, DepotPlan.LOT[3] + 3);
    }

    /** the station lot */
    static void mendStation(Hellfire.Show s) {
        // Only the far z edge is widened here.
        mend(s, DepotPlan.STN_LOT[0], DepotPlan.STN_LOT[2], DepotPlan.STN_LOT[1], DepotPlan.STN_LOT[3] + 3);
    }

    /** a set point given as {x, y, z}, placed in the world */
    static Vec3 cv(Hellfire.Show s, double[] xyz) {
        return Ch6.c(s, xyz[0], xyz[1], xyz[2]);
    }

    /** the burn beat, by sub-step */
    static void burn(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        // Sub-step 3 and above all run the transformation.
        switch (st.sub) {
            case 0 -> Ch6.burnTalk(s, p, st);
            case 1 -> compelled(s, p, st);
            case 2 -> forced(s, p, st);
            default -> transform(s, p, st);
        }
    }

    // ── beat: the compelling ──

    /**
     * Lucifer compels you onto the bike: it starts on its own, a carrier lifts you across to it
     * and seats you, the engine revs, Lucifer laughs, and a fade leads into the forced ride.
     */
    static void compelled(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        int t = st.t;
        Vec3 lucAt = Ch6.apt(s, 0.5, 64, -0.4), bay = Ch6.apt(s, 8.5, 64, 6.5);
        if (t == 0) {
            Ch6.endCam(p);
            HfRider.look(p, 1); HfRider.unbike(p);
            // The bike double is parked in the bay at the start so the carrier has something to
            // seat you on.
            st.dbl = HfCine.park(s, p, bay, 0, false);
            st.aim = p.position();
            if (s.luc != null) s.luc.lookAt(p.position().add(0, 1.2, 0)); // he turns to you
            st.shots = Ch6Shots.compelledShots();
            Ch6.line(p, "entity.melmelix.hf_lucifer", "ch6.luc.go1");
            Hellfire.playTo(p, StoryRegistry.FOREBODE.get(), 0.9f, 0.7f);
            // Registers startRide under id 9001 with a 400-tick limit as the way out of this beat.
            SceneWatch.deadline(p, 9001, 400, "the compelling", (ss, q) -> startRide(ss, q));
        }
        shots(s, p, st, st.shots, t, 128, false);
        if (t == 34) { // the bike starts on its own
            HfCine.selfStart(st.dbl, 0.45f);
            Ch6.sound(s, bay, HellfireRegistry.BIKE_REV.get(), 1.4f, 0.8f);
            Ch6.parts(s, ParticleTypes.SMOKE, bay.add(0, 0.5, -0.9), 14, 0.2, 0.1, 0.2, 0.02);
            Ch6.parts(s, ParticleTypes.END_ROD, bay.add(0, 1.0, 1.4), 6, 0.05, 0.05, 0.05, 0);
        }
        if (t == 70) { // you're lifted, facing the bike
            Vec3 from = p.position(); st.aim = from;
            st.seat = HfCine.carrier(s, p, from);
            // This is Minecraft yaw from the offset to the bike. A bike straight along +z gives
            // 0°, and a bike along +x gives -90°.
            float yaw = (float) Math.toDegrees(Math.atan2(-(bay.x - from.x), bay.z - from.z));
            HfCine.act(p, 1, yaw, 5);
            if (s.luc != null) s.luc.act(2);
            Hellfire.playTo(p, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.6f);
            Hellfire.playTo(p, StoryRegistry.STINGER.get(), 0.8f, 0.9f);
        }
        // ── the carrier moves you over to the bike in a shallow arc ──
        if (t > 70 && t <= 94 && st.seat != null && st.aim != null) {
            // k runs from 0 to 1 over ticks 71..94. The lift is 0.25·sin(πk): zero at both ends
            // and 0.25 at the midpoint.
            double k = Ch6Shots.smooth((t - 70) / 24.0);
            Vec3 to = bay.add(-0.9, 0, 0); // beside the bike
            Vec3 at = st.aim.lerp(to, k);
            HfCine.carry(p, st.seat, new Vec3(at.x, bay.y + 0.25 * Math.sin(Math.PI * k), at.z));
            if (t % 3 == 0) Ch6.parts(s, ParticleTypes.CLOUD, at.add(0, 0.1, 0), 2, 0.2, 0.02, 0.2, 0.01);
        }
        // ── the carrier lets go and you're seated on the bike ──
        if (t == 98) {
            // The carrier is released before seating, so you ride the bike and not the carrier.
            HfCine.act(p, 0, 0, 4); dropCarrier(s, p, st);
            HfCine.seat(s, p, st.dbl);
        }
        if (t == 100) {
            if (st.dbl != null) st.dbl.setRpm(1f);
            Ch6.sound(s, bay, HellfireRegistry.BIKE_REV.get(), 1.8f, 1.15f);
            if (s.luc != null) { s.luc.act(3); Ch6.sound(s, lucAt, StoryRegistry.LAUGH.get(), 0.9f, 0.9f); }
        }
        // The WAIT phase keeps this beat from ticking while the fade runs; startRide follows once
        // the fade completes.
        if (t == 128) { s.go(Hellfire.Phase.WAIT); s.fade(p, 6, 14, 16, 0, q -> startRide(s, q)); }
    }

    /** drop + remove the carrier */
    static void dropCarrier(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        // letGo is set before dismounting; you are only dismounted if you are riding this carrier.
        if (st.seat != null) { s.letGo = true; if (p.getVehicle() == st.seat) p.stopRiding(); st.seat.discard(); st.seat = null; }
    }

    /** drop + remove the bike double */
    static void dropBike(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        if (st.dbl != null) { HfCine.unstunt(s, p, st.dbl, true); st.dbl = null; }
    }

    // ── the forced ride ─────────────

    /** start/restart the forced ride: clear the scene, mend the depot and put you on the stunt bike
     *  at the start of the track */
    static void startRide(Hellfire.Show s, ServerPlayer p) {
        // This can be reached from a deadline with no chapter state, so the state is created on
        // demand.
        if (s.ch6 == null) s.ch6 = new Ch6.State();
        Ch6.State st = s.ch6;
        s.beat = B_BURN;
        Ch6.endCam(p);
        HfCine.act(p, 0, 0, 1);
        // Leftover carrier, bike and Lucifer are removed first, so a restart never leaves
        // duplicates.
        dropCarrier(s, p, st); dropBike(s, p, st);
        if (s.luc != null && !s.luc.isRemoved()) s.luc.discard();
        s.luc = null;
        fresh(st);
        s.setMood(p, 2);
        Ch6.rider(p, false, 1, false);
        HfRider.unbike(p);
        st.trk = Ch6Shots.forcedTrack(); st.shots = Ch6Shots.forcedShots(st.trk);
        s.hold(Ch6.c(s, -200, 64, 0), 6);
        s.hold(Ch6.c(s, -110, 64, 0), 6);
        s.hold(Ch6.c(s, -49.5, 64, -45), 5);
        mendDepot(s); // the depot must be whole before the ride reaches it
        Ch6.carryCity(s, p, st.trk.x(0), 64, st.trk.z(0), st.trk.yaw(0));
        st.dbl = HfCine.stunt(s, p, Ch6.c(s, st.trk.x(0), 64, st.trk.z(0)), st.trk.yaw(0), false);
        Ch6.sub(s, 2);
        s.go(Hellfire.Phase.CH6);
        // The forced ride's limit is the track length plus 240 ticks.
        SceneWatch.deadline(p, 9002, st.trk.n + 240, "the forced ride", (ss, q) -> startTransform(ss, q));
    }

    /** the bike drives the forced track with its shots; a skip runs the rest in one tick.
     *  Finish → the transformation. */
    static void forced(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        // A missing track or bike restarts the whole ride instead of driving nothing.
        if (st.trk == null || st.dbl == null || st.dbl.isRemoved()) { startRide(s, p); return; }
        // Negative ticks are a lead-in; nothing is driven yet.
        if (st.t < 0) return;
        int end = st.trk.n - 1;
        // skipping rides the rest of the track in one tick
        if (!st.fast && st.t > 10 && st.t < end - 4 && skipping(p, st)) {
            st.fast = true;
            while (st.t < end - 1) { forcedStep(s, p, st, st.t); st.t++; }
            st.fast = false;
        }
        forcedStep(s, p, st, st.t);
        if (st.t >= end) startTransform(s, p);
    }

    /** one tick of the forced ride: drive, then — unless fast — shots, sounds and sparks */
    static void forcedStep(Hellfire.Show s, ServerPlayer p, Ch6.State st, int t) {
        Ch6Shots.Track tr = st.trk;
        // The index is clamped so ticks past the last point hold the bike there.
        int i = Math.min(t, tr.n - 1);
        Vec3 at = Ch6.c(s, tr.x(i), 64, tr.z(i));
        float skid = Ch6Shots.skidYaw(tr, i);
        double v = tr.speed(i);
        // The throttle is 0.35 + 0.6·speed, capped at 1. A speed of 0.5 gives 0.65.
        HfCine.drive(st.dbl, at, tr.yaw(i) + skid, (float) Math.min(1, 0.35 + v * 0.6));
        if (st.fast) return;
        // Re-seating every 10 ticks keeps the player on the moving double.
        if (t % 10 == 0) HfCine.seat(s, p, st.dbl);
        shots(s, p, st, st.shots, t, tr.n, true);
        if (t == 0) { Ch6.title(p, "ch6.title.ride", 80); Ch6.sound(s, at, HellfireRegistry.BIKE_REV.get(), 1.6f, 1); }
        // This relies on the forced shot list having at least six entries.
        if (t == st.shots.get(3).at + 4) Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 0.7f, 0.8f);
        if (t == st.shots.get(4).at + 12)
            { Ch6.sound(s, at, SoundEvents.GRINDSTONE_USE, 2f, 0.55f); Ch6.sound(s, at, HellfireRegistry.BIKE_REV.get(), 1.6f, 1.25f); }
        if (t == st.shots.get(5).at) Hellfire.playTo(p, StoryRegistry.STINGER.get(), 0.7f, 1.2f);
        if (skid > 1f) {
            // Sounds only play for slides between 1° and 6°; sparks and dust play for any slide
            // over 1°.
            if (skid < 6f) { // skid sounds only for moderate slides
                Ch6.sound(s, at, SoundEvents.GRINDSTONE_USE, 2f, 0.5f);
                Ch6.sound(s, at, HellfireRegistry.BIKE_SPUTTER.get(), 1.4f, 0.9f);
            }
            Ch6.parts(s, ParticleTypes.ELECTRIC_SPARK, at.add(0, 0.15, 0), 5, 0.6, 0.05, 0.6, 0.15);
            Ch6.parts(s, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SMOOTH_STONE.defaultBlockState()), at.add(0, 0.1, 0), 6, 0.6, 0.05, 0.6, 0.1);
        }
    }

    // ── the transformation ──

    /** stop the bike at the track's end, put you in the carrier and start the transformation */
    static void startTransform(Hellfire.Show s, ServerPlayer p) {
        if (s.ch6 == null) s.ch6 = new Ch6.State();
        Ch6.State st = s.ch6;
        s.beat = B_BURN;
        // If the track, shots or bike are missing, the scene is rebuilt around a bike parked near
        // the depot.
        if (st.trk == null || st.shots == null || st.dbl == null || st.dbl.isRemoved()) {
            // catch-up: the forced ride didn't play — rebuild the scene around a parked bike
            dropBike(s, p, st);
            if (s.luc != null && !s.luc.isRemoved()) s.luc.discard();
            s.luc = null;
            s.setMood(p, 2);
            Ch6.rider(p, false, 1, false); HfRider.unbike(p);
            st.trk = Ch6Shots.forcedTrack();
            s.hold(Ch6.c(s, -49.5, 64, -45), 5);
            mendDepot(s);
            Ch6.carryCity(s, p, -49.5, 64, -38.5, 180);
            st.dbl = HfCine.park(s, p, Ch6.c(s, -49.5, 64, -39.5), 180, false);
        }
        Ch6Shots.Track tr = st.trk; int e = tr.n - 1;
        // The bike is left at the track's last point with the same skid yaw parkBike uses, so a
        // later parkBike finds it already there.
        HfCine.drive(st.dbl, Ch6.c(s, tr.x(e), 64, tr.z(e)), tr.yaw(e) + Ch6Shots.skidYaw(tr, e), 0);
        HfCine.unstunt(s, p, st.dbl, false);
        dropCarrier(s, p, st);
        fresh(st);
        st.seat = HfCine.carrier(s, p, cv(s, Ch6Shots.rider(0)));
        st.shots = Ch6Shots.transformShots();
        st.w = Double.NaN; // forces the act to apply on the first tick
        Ch6.sub(s, 3);
        s.go(Hellfire.Phase.CH6);
        // The transformation's limit is 1220 ticks, past its normal end at 920.
        SceneWatch.deadline(p, 9003, 1220, "the transformation", (ss, q) -> finishTransform(ss, q));
    }

    /** the transformation: the body follows the authored rider path with its shots. A skip (only
     *  after tick 20) runs it to tick 800 at once; it finishes at tick 920. */
    static void transform(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        if (st.shots == null || st.seat == null || st.seat.isRemoved()) {
            // Past tick 682 the eruption is over, so the beat finishes instead of replaying from
            // the start.
            if (st.t > 682) finishTransform(s, p); else startTransform(s, p);
            return;
        }
        if (st.t < 0) return;
        // A skip runs ticks up to 799 fast, leaving t at 800. The burn messages at 138 and 682 sit
        // after the fast return, so this call clears the burn effect directly.
        if (!st.fast && st.t > 20 && st.t < 794 && skipping(p, st)) {
            st.fast = true;
            while (st.t < 800) { transformStep(s, p, st, st.t); st.t++; }
            st.fast = false;
            Ch6Net.burn(p, 0, 0);
        }
        transformStep(s, p, st, st.t);
        if (st.t >= 920) finishTransform(s, p);
    }

    /** one tick of the transformation: body path and acts, the rider form and flame spots always;
     *  shots, sounds and particles only when not fast. */
    static void transformStep(Hellfire.Show s, ServerPlayer p, Ch6.State st, int t) {
        double[] r = Ch6Shots.rider(t);
        Vec3 feet = cv(s, r);
        HfCine.carry(p, st.seat, feet);
        int[] a = Ch6Shots.act(t);
        // An act starts whenever the act index differs from the previous tick's.
        boolean newAct = t == 0 || a[0] != Ch6Shots.act(t - 1)[0];
        // Between act changes, the heading is reapplied every 8 ticks if it drifted more than
        // 0.5°, with a duration of 8.
        if (newAct || (t % 8 == 0 && (Double.isNaN(st.w) || Math.abs(st.w - r[3]) > 0.5)))
            { HfCine.act(p, a[0], (float) r[3], newAct ? a[1] : 8); st.w = r[3]; }
        // This sits before the fast return, so the rider form is applied even during a skip; its
        // effects only play when not fast.
        if (t == 682) HfRider.set(p, true, !st.fast);
        // ── flame spots laid every 7 ticks, alternating sides ──
        if (t >= 214 && t < 348 && t % 7 == 0) {
            // The parity of t/7 alternates the sides. For example, 217/7 = 31 is odd, giving
            // -0.16. Multiples of 7 from 217 to 343 lay 19 spots.
            double side = (t / 7 & 1) == 0 ? 0.16 : -0.16;
            st.spots.add(feet.add(side, 0.05, 0));
            if (!st.fast) Ch6.sound(s, feet, SoundEvents.FIRECHARGE_USE, 0.5f, 1.5f);
        }
        // Everything below is decoration only and may be skipped without changing the state.
        if (st.fast) return; // state fully applied above — decorations only below
        shots(s, p, st, st.shots, t, 920, true);
        // The prone offsets put the chest and head behind the feet while lying down.
        boolean prone = t < 124;  // lying down for the first 124 ticks
        Vec3 chest = prone ? feet.add(0, 0.45, -0.9) : feet.add(0, 1.1, 0);
        Vec3 head = prone ? feet.add(0, 0.4, -1.5) : feet.add(0, 1.62, 0);
        if (t == 0) {
            Ch6.sound(s, feet, SoundEvents.PLAYER_ATTACK_SWEEP, 1.6f, 0.6f);
            Ch6.sound(s, feet, HellfireRegistry.BIKE_SPUTTER.get(), 1.4f, 0.8f);
            Hellfire.playTo(p, HellfireRegistry.SLOWMO.get(), 0.8f, 1.1f);
        }
        if (t == 14) { // the fall onto the track
            Ch6.sound(s, feet, SoundEvents.PLAYER_BIG_FALL, 1.8f, 0.7f);
            Ch6.sound(s, feet, SoundEvents.ANVIL_LAND, 0.35f, 0.5f);
            com.melmelix.cinema.ScreenFx.shake(p, 12, 0.9f);
        }
        if (t >= 14 && t < 26 && t % 2 == 0) {
            Ch6.parts(s, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SMOOTH_STONE.defaultBlockState()), feet.add(0, 0.1, -0.8), 6, 0.3, 0.05, 0.6, 0.08);
            Ch6.parts(s, ParticleTypes.CLOUD, feet.add(0, 0.1, -0.6), 1, 0.3, 0.02, 0.5, 0.01);
        }
        // ── the heartbeat quickens and strengthens ──
        if (t >= 26 && t < 676) {
            // Beats come every 20, then 13, then 9 ticks. Volume and pitch rise with t; at t 600
            // the volume is 1.08.
            int gap = t < 406 ? 20 : t < 566 ? 13 : 9;
            if (t % gap == 0) Hellfire.playTo(p, SoundEvents.WARDEN_HEARTBEAT, 0.6f + t * 0.0008f, 0.8f + t * 0.0009f);
        }
        if (t == 54) Hellfire.playTo(p, StoryRegistry.FOREBODE.get(), 0.9f, 0.7f);
        // ── smoke off the body, thickening ──
        if (t >= 42 && t < 676 && t % 3 == 0) {
            // Smoke per burst rises from 2 to 3 to 5 particles.
            int n = t < 112 ? 2 : t < 406 ? 3 : 5;
            Ch6.parts(s, ParticleTypes.SMOKE, chest, n, 0.25, 0.3, 0.25, 0.01);
            if (t > 138 && t % 9 == 0)
                Ch6.parts(s, ParticleTypes.CAMPFIRE_COSY_SMOKE, head.add(0, 0.2, 0), 1, 0.15, 0.1, 0.15, 0.01);
        }
        if (t == 138) {
            Ch6Net.burn(p, 568, 0);
            Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 0.8f, 0.7f);
        }
        // ── the flame spots burn ──
        if (!st.spots.isEmpty() && t % 2 == 0) {
            for (int i = 0; i < st.spots.size(); i++) {
                Vec3 q = st.spots.get(i);
                // Neighbouring spots flame on alternate even ticks.
                if ((t / 2 + i) % 2 == 0) Ch6.parts(s, ParticleTypes.FLAME, q, 2, 0.1, 0.04, 0.14, 0.004);
                // Small flames are staggered by 5 even ticks per spot, giving each spot one per 16
                // ticks.
                if ((t / 2 + i * 5) % 8 == 0) Ch6.parts(s, ParticleTypes.SMALL_FLAME, q.add(0, 0.15, 0), 2, 0.08, 0.1, 0.1, 0.01);
            }
            // The crackle comes from the newest spot and stops at tick 406.
            if (t % 24 == 0 && t < 406) Ch6.sound(s, st.spots.get(st.spots.size() - 1), SoundEvents.FIRE_AMBIENT, 1.2f, 1.2f);
        }
        if (t >= 334 && t < 400 && t % 2 == 0) {
            Ch6.parts(s, ParticleTypes.SMALL_FLAME, feet.add(0, 1.25, -0.5), 1, 0.2, 0.06, 0.08, 0.004);
            Ch6.parts(s, ParticleTypes.SMOKE, feet.add(0, 1.3, -0.5), 2, 0.2, 0.05, 0.08, 0.02);
        }
        if (t == 342) Ch6.sound(s, feet, SoundEvents.FIRE_EXTINGUISH, 0.5f, 0.6f);
        if (t == 400) Hellfire.playTo(p, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.5f);
        if (t == 406) {
            Ch6.sound(s, feet, FinaleRegistry.ROAR.get(), 2f, 1f);
            Hellfire.playTo(p, StoryRegistry.STINGER.get(), 0.9f, 0.7f);
            Ch6.sound(s, feet, SoundEvents.FIRE_AMBIENT, 3f, 0.6f);
        }
        if (t == 494 || t == 498 || t == 512 || t == 526 || t == 622 || t == 698) HfCine.fireFlash(p);
        if (t == 512) Ch6.sound(s, feet, FinaleRegistry.ROAR.get(), 1.6f, 1.08f);
        if (t >= 540 && t < 566 && t % 4 == 0)
            Ch6.parts(s, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, head.add(0, 0.3, 0), 1, 0.1, 0.1, 0.1, 0.01);
        // ── 566–682: the climb — a rising, tightening flame spiral ──
        if (t >= 566 && t < 682) {
            // Over the climb, k drives denser head flame, a faster and tighter spiral, and rising
            // pitch.
            double k = (t - 566) / 116.0; // 0..1 over the whole climb
            Ch6.parts(s, ParticleTypes.FLAME, head, 1 + (int) (k * 5), 0.16, 0.18, 0.16, 0.01);
            for (int i = 0; i < 3; i++) {
                // 2.094 is roughly 2π/3, so the three arms are 120° apart. The radius shrinks from
                // 1.2 to 0.5.
                double ang = t * (0.35 + k * 0.5) + i * 2.094, rr = 1.2 - 0.7 * k;
                // Each arm's height wraps from 0 to 2.3 blocks, and the arms are staggered by 0.3
                // of a cycle.
                double y = ((t * 0.07 + i * 0.3) % 1) * 2.3;
                Ch6.parts(s, ParticleTypes.FLAME, feet.add(Math.cos(ang) * rr, y, Math.sin(ang) * rr), 1, 0.02, 0.02, 0.02, 0);
            }
            if (t % 4 == 0) {
                Ch6.parts(s, ParticleTypes.LAVA, chest, 1, 0.3, 0.4, 0.3, 0);
                Ch6.sound(s, feet, SoundEvents.BLAZE_BURN, 1.2f, 0.6f + (float) k * 0.8f);
            }
            if (t % 16 == 0) {
                Ch6.sound(s, feet, SoundEvents.FIRE_AMBIENT, 3f, 0.6f + (float) k);
                com.melmelix.cinema.ScreenFx.shake(p, 18, 0.3f + (float) k * 0.5f);
            }
        }
        // ── 682: the eruption ──
        if (t == 682) {
            Ch6Net.burn(p, 34, 1);
            Ch6.fx(s, Ch6FxEntity.SHOCK, feet.add(0, 0.2, 0), 0, 9f, 1.4f, 20, 0xFF7A1E);
            Ch6.parts(s, ParticleTypes.FLAME, head, 160, 0.35, 0.4, 0.35, 0.3);
            Ch6.parts(s, ParticleTypes.LAVA, chest, 24, 0.8, 0.6, 0.8, 0);
            Ch6.parts(s, ParticleTypes.LARGE_SMOKE, chest, 30, 1.2, 0.8, 1.2, 0.08);
            Ch6.sound(s, feet, SoundEvents.DRAGON_FIREBALL_EXPLODE, 2f, 0.6f);
            Ch6.sound(s, feet, SoundEvents.WITHER_SPAWN, 0.5f, 1.5f);
            Ch6.sound(s, feet, FinaleRegistry.ROAR.get(), 2.4f, 0.92f);
            Hellfire.playTo(p, StoryRegistry.STINGER.get(), 1f, 0.6f);
            com.melmelix.cinema.ScreenFx.flash(p, 0xFFD8A0, 9);
            com.melmelix.cinema.ScreenFx.shake(p, 34, 1f);
            // some lanterns overhead spark
            for (BlockPos q : BlockPos.betweenClosed(BlockPos.containing(feet.add(-9, 6, -9)), BlockPos.containing(feet.add(9, 9, 9))))
                if (s.level.getBlockState(q).is(Blocks.LANTERN) && s.level.random.nextInt(3) == 0)
                    Ch6.parts(s, ParticleTypes.ELECTRIC_SPARK, Vec3.atCenterOf(q), 8, 0.2, 0.2, 0.2, 0.2);
        }
        // ── after 682: smoke and embers scattered around ──
        if (t > 682 && t % 2 == 0) {
            // Each puff lands at a random bearing 0.8 to 5.3 blocks out; lava uses half that
            // distance.
            double ang = s.level.random.nextDouble() * Math.PI * 2, rr = 0.8 + s.level.random.nextDouble() * 4.5;
            Ch6.parts(s, ParticleTypes.CAMPFIRE_COSY_SMOKE, feet.add(Math.cos(ang) * rr, 0.1, Math.sin(ang) * rr), 1, 0, 0, 0, 0.01);
            if (t % 6 == 0)
                Ch6.parts(s, ParticleTypes.LAVA, feet.add(Math.cos(ang) * rr * 0.5, 0.2, Math.sin(ang) * rr * 0.5), 1, 0, 0, 0, 0);
        }
        if (t == 834) {
            Ch6.sound(s, feet, SoundEvents.BLAZE_AMBIENT, 1.4f, 0.5f);
            Hellfire.playTo(p, StoryRegistry.EERIE_WIND.get(), 0.8f, 0.7f);
        }
        if (t == 852) {
            Ch6.title(p, "ch6.title.q1", 90);
            Hellfire.playTo(p, StoryRegistry.STINGER.get(), 0.9f, 1f);
        }
    }

    /** the transformation ends: you stand in the depot as the rider and the rampage begins */
    static void finishTransform(Hellfire.Show s, ServerPlayer p) {
        if (s.ch6 == null) s.ch6 = new Ch6.State();
        Ch6.State st = s.ch6;
        Ch6.endCam(p);
        // Camera roll, burn and act are reset first, so nothing from the transformation carries
        // into the rampage.
        Ch6Net.roll(p, 0, 1, 1); Ch6Net.burn(p, 0, 0); HfCine.act(p, 0, 180, 6);
        dropCarrier(s, p, st);
        Ch6.rider(p, true, 1, false);
        Ch6.put(p, Ch6.c(s, -49.5, 64, -57), 180, 0);
        Hellfire.mark(p, "hf.burn");
        s.beat = B_RAMPAGE;
        fresh(st);
        // With no shots, the walk-out plays no camera.
        st.shots = null;
        Ch6.sub(s, 0);
        s.go(Hellfire.Phase.CH6);
        s.hint(p, "ch6.walkout");
    }

    // ── the hellfire rampage ──

    /** enter the rampage: on foot in the depot, the bike parked */
    static void rampageEnter(Hellfire.Show s, ServerPlayer p) {
        // This assumes the chapter state already exists.
        Ch6.State st = s.ch6;
        s.setMood(p, 2);
        Ch6.rider(p, true, 1, false); HfRider.unbike(p); // on foot
        s.hold(Ch6.c(s, -49.5, 64, -60), 5);
        mendDepot(s);
        Ch6.carryCity(s, p, -49.5, 64, -57, 180);
        fresh(st);
        parkBike(s, p, st);
        s.hint(p, "ch6.walkout");
    }

    /** park the bike where the forced ride ended, unless it is still there */
    static void parkBike(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        if (st.dbl != null && !st.dbl.isRemoved()) return; // idempotent
        Ch6Shots.Track tr = Ch6Shots.forcedTrack(); int e = tr.n - 1;
        st.dbl = HfCine.park(s, p, Ch6.c(s, tr.x(e), 64, tr.z(e)), tr.yaw(e) + Ch6Shots.skidYaw(tr, e), false);
    }

    static void rampage(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        switch (st.sub) {
            case 0 -> walkOut(s, p, st);
            case 1 -> glimpse(s, p, st);
            case 2 -> bikeWakes(s, p, st);
            default -> hellRide(s, p, st);
        }
    }

    /** walk out of the depot onto the apron — fire under your feet as you move */
    static void walkOut(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        int t = st.t;
        if (t < 0) return;
        parkBike(s, p, st);
        // The hint repeats at ticks 80, 240, 400 and so on.
        if (t % 160 == 80) s.hint(p, "ch6.walkout"); // repeat the hint
        // fire under the feet while moving
        if ((t % 4 == 0 && p.onGround() && p.getDeltaMovement().horizontalDistanceSqr() > 1.0E-4)
                || (t % 4 == 0 && st.aim != null && st.aim.distanceToSqr(p.position()) > 0.3)) {
            Ch6.parts(s, ParticleTypes.FLAME, p.position().add(0, 0.05, 0), 3, 0.12, 0.03, 0.12, 0.005);
            Ch6.parts(s, ParticleTypes.SMALL_FLAME, p.position().add(0, 0.1, 0), 1, 0.1, 0.05, 0.1, 0.01);
        }
        if (t % 4 == 0) st.aim = p.position();
        if (t % 40 == 0)
            s.particlesTo(p, ParticleTypes.FLAME, Ch6.c(s, -49.5, 65.2, DepotPlan.WH[2] - 0.5), 4, 1.2, 0.8, 0.3);
        // The test runs in set coordinates, so the depot bounds apply wherever the set is placed.
        double x = Ch6.lx(s, p.getX()), z = Ch6.lz(s, p.getZ());
        boolean out = z < DepotPlan.WH[2] - 1.5 && z > DepotPlan.APRON[2] - 1
                && x > DepotPlan.APRON[0] - 1 && x < DepotPlan.APRON[1] + 1;
        // Leaving the warehouse onto the apron moves on; after 1000 ticks it moves on anyway.
        if (out || t > 1000) Ch6.sub(s, 1);
    }

    static void glimpse(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        int t = st.t;
        if (t < 0) return;
        Vec3 me = Ch6.c(s, -49.5, 64, GLIMPSE_Z), him = Ch6.c(s, -49.5, 64, ARCH_Z);
        if (t == 0) {
            // Dismounting first lets the player be placed at the glimpse spot.
            p.stopRiding(); Ch6.put(p, me, 180, 0);
            st.cameo = Finale.blackheartCameo(s, him, 0); // a stand-in only, not the fight
            st.shots = Ch6Shots.glimpseShots();
            Hellfire.playTo(p, StoryRegistry.FOREBODE.get(), 0.9f, 0.8f);
            Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 0.7f, 0.7f);
            // The deadline path also removes the cameo before moving on.
            SceneWatch.deadline(p, 10001, 420, "the glimpse", (ss, q) -> {
                clearCameo(ss.ch6); Ch6.sub(ss, 2); });
        }
        shots(s, p, st, st.shots, t, 204, false);
        if (t == 30) Ch6.line(p, "entity.melmelix.hf_blackheart", "ch6.bh.0a");
        if (t == 104) Ch6.line(p, "entity.melmelix.hf_blackheart", "ch6.bh.0b");
        // The cameo acts only if it is still a live Blackheart.
        if (t == 168 && st.cameo instanceof BlackheartEntity bh && !bh.isRemoved()) bh.act(BlackheartEntity.ACT_TURN_AWAY);
        if (t == 186) {
            if (st.cameo instanceof BlackheartEntity bh2 && !bh2.isRemoved()) bh2.act(BlackheartEntity.ACT_VANISH);
            Ch6.parts(s, ParticleTypes.LARGE_SMOKE, him.add(0, 1, 0), 40, 0.4, 0.9, 0.4, 0.02);
            Hellfire.playTo(p, StoryRegistry.EERIE_WIND.get(), 0.8f, 0.6f);
        }
        // This ends together with the last shot's total of 204.
        if (t >= 204) { clearCameo(st); Ch6.sub(s, 2); }
    }

    static void clearCameo(Ch6.State st) {
        if (st != null && st.cameo != null && !st.cameo.isRemoved()) st.cameo.discard();
        if (st != null) st.cameo = null; // release the reference even when the entity was already removed
    }

    // ── the bike's change ──

    /** where the hell ride starts */
    static Vec3 from(Hellfire.Show s) {
        return Ch6.c(s, Ch6Shots.HELL_FROM[0], 64, Ch6Shots.HELL_FROM[1]);
    }

    /** the parked bike starts itself, turns into the hell bike, drives over to you and you are
     *  seated on it; then the hell ride starts. */
    static void bikeWakes(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        int t = st.t;
        if (t < 0) return;
        // parkBike supplies a bike if the rampage was entered without one.
        parkBike(s, p, st);
        StuntBikeEntity b = st.dbl;
        Vec3 home = Ch6.c(s, -49.5, 64, -39.5),
             to = from(s), me = Ch6.c(s, -48, 64, Ch6Shots.HELL_FROM[1] + 0.4);
        if (t == 0) {
            Ch6.put(p, me, 180, 0);
            // The parked yaw is kept in v as the starting heading for the wake path.
            st.v = b.getYRot();
            st.shots = Ch6Shots.bikeShots();
            HfCine.selfStart(b, 0.35f); Ch6.sound(s, home, HellfireRegistry.BIKE_REV.get(), 1.4f, 0.7f);
            Ch6.parts(s, ParticleTypes.SMOKE, home.add(0, 0.5, 0), 16, 0.4, 0.2, 0.4, 0.02);
            // The bike's change has a limit of 400 ticks and then starts the hell ride.
            SceneWatch.deadline(p, 10002, 400, "the bike's change", (ss, q) -> startHell(ss, q));
        }
        shots(s, p, st, st.shots, t, 160, false);
        if (t == 18) { // the bike turns
            b.setHell(true);
            Hellfire.playTo(p, StoryRegistry.STINGER.get(), 0.8f, 0.8f);
        }
        if (t > 18 && t < 86 && t % 3 == 0) {
            Ch6.parts(s, ParticleTypes.FLAME, home.add(0, 0.5, 0), 3, 0.7, 0.3, 0.7, 0.02);
            Ch6.parts(s, ParticleTypes.LARGE_SMOKE, home.add(0, 0.9, 0), 1, 0.5, 0.2, 0.5, 0.02);
            if (t % 12 == 0) Ch6.sound(s, home, SoundEvents.BLAZE_BURN, 1.4f, 0.6f + t * 0.008f);
        }
        if (t == 86) {
            HfCine.fireFlash(p);
            Ch6.sound(s, home, CycleRegistry.ROAR.get(), 2.0f, 0.9f);
            Ch6.parts(s, ParticleTypes.FLAME, home.add(0, 0.4, 0), 80, 0.9, 0.3, 0.9, 0.12);
            Ch6.fx(s, Ch6FxEntity.SHOCK, home.add(0, 0.2, 0), 0f, 6f, 1f, 16, 0xFF6A1E);
        }
        // The bike follows the wake path during ticks 86..133 and is set down at the ride's start
        // on tick 134.
        if (t >= 86 && t < 134) {                      // the bike drives over to you
            double[] w = Ch6Shots.wake(t, st.v);
            Vec3 at = Ch6.c(s, w[0], 64, w[1]);
            HfCine.drive(b, at, (float) w[2], 0.9f);
            if (t % 2 == 0) HfCine.trail(s, at, 0.8f);
        }
        if (t == 122) {
            Ch6.sound(s, b.position(), FinaleRegistry.TYRE_SKID.get(), 1.6f, 0.95f);
            Ch6.parts(s, ParticleTypes.CLOUD, b.position().add(0, 0.2, 0), 10, 0.6, 0.1, 0.6, 0.02);
        }
        if (t == 134) {
            HfCine.drive(b, to, 180, 0.4f);
            Ch6.sound(s, to, HellfireRegistry.BIKE_LAND.get(), 1.2f, 0.9f);
        }
        if (t == 138) {
            // Seating happens 4 ticks after landing and 22 ticks before the hell ride starts.
            HfCine.seat(s, p, b);
            b.setRpm(1);
            Ch6.sound(s, to, CycleRegistry.ROAR.get(), 2.0f, 1.1f);
        }
        if (t >= 160) startHell(s, p);
    }

    // ── the hell ride ──

    static void startHell(Hellfire.Show s, ServerPlayer p) {
        if (s.ch6 == null) s.ch6 = new Ch6.State();
        Ch6.State st = s.ch6;
        s.beat = B_RAMPAGE;
        Ch6.rider(p, true, 1, false);
        clearCameo(st);
        // Placed before fresh so it is guaranteed the double exists for the lines that follow.
        parkBike(s, p, st); // catch-up safe: makes sure there is a bike
        fresh(st);
        st.trk = Ch6Shots.hellTrack(); st.shots = Ch6Shots.hellShots(st.trk);
        // The bike must be the hell bike even if its change was skipped.
        if (!st.dbl.hell()) st.dbl.setHell(true);
        HfCine.drive(st.dbl, from(s), 180, 1); HfCine.seat(s, p, st.dbl);
        s.hold(Ch6.c(s, 0, 64, -100), 6);
        s.hold(Ch6.c(s, 90, 64, -60), 7);
        mendStation(s);
        Ch6.sub(s, 3);
        s.go(Hellfire.Phase.CH6);
        // The hell ride's limit is the track length plus 260 ticks.
        SceneWatch.deadline(p, 10003, st.trk.n + 260, "the ride to the station", (ss, q) -> finishHell(ss, q));
    }

    /** the hell bike drives the hell track with its shots, then settles for 26 ticks before
     *  finishing; a skip runs the track in one tick. */
    static void hellRide(Hellfire.Show s, ServerPlayer p, Ch6.State st) {
        // A missing track or bike restarts the hell ride.
        if (st.trk == null || st.dbl == null || st.dbl.isRemoved()) { startHell(s, p); return; } // catch-up
        if (st.t < 0) return;
        int end = st.trk.n - 1;
        if (!st.fast && st.t > 10 && st.t < end - 4 && skipping(p, st)) {
            st.fast = true;
            while (st.t < end - 1) { hellStep(s, p, st, st.t); st.t++; }
            st.fast = false;
        }
        hellStep(s, p, st, st.t);
        // The bike holds for 26 ticks after the route's end before finishing.
        if (st.t >= end + 26) finishHell(s, p);
    }

    /** one tick of the hell ride: always drive; trail, lamp bursts, sounds and shots only when not
     *  fast. The route ends at {@code end}; the bike holds there until {@code end+26}. */
    static void hellStep(Hellfire.Show s, ServerPlayer p, Ch6.State st, int t) {
        Ch6Shots.Track tr = st.trk;
        int end = tr.n - 1;
        int i = Math.min(t, end);
        Vec3 at = Ch6.c(s, tr.x(i), 64, tr.z(i));
        double v = tr.speed(i);
        // the last 14 ticks slide the bike round by up to 72 degrees
        float slide = i > end - 14 ? (float) (Ch6Shots.smooth((i - (end - 14)) / 13.0) * 72) : 0;
        HfCine.drive(st.dbl, at, tr.yaw(i) + slide, (float) Math.min(1, 0.4 + v * 0.5));
        if (st.fast) return;
        if (t % 10 == 0) HfCine.seat(s, p, st.dbl);
        // With a total of n + 26, the last shot is held through the settle.
        shots(s, p, st, st.shots, t, tr.n + 26, true);
        if (t == 0) { Ch6.sound(s, at, CycleRegistry.ROAR.get(), 2.0f, 0.9f);
            HfCine.fireFlash(p); Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.3, 0), 60, 0.8, 0.2, 0.8, 0.1); }
        if (t <= end && t % 2 == 0 && v > 0.1) HfCine.trail(s, at, (float) Math.min(1, v));
        // The roar plays every 44 ticks while on the route, with pitch from the tick: 0.85, 0.97
        // or 1.09.
        if (t <= end && t % 44 == 22) Ch6.sound(s, at, CycleRegistry.ROAR.get(), 1.8f, 0.85f + (t % 3) * 0.12f);
        if (t <= end && t % 7 == 0) burstLamp(s, at);
        // Comparing against the previous point finds where slow motion starts and ends.
        boolean slow = Ch6Shots.slow(tr, i), was = i > 0 && Ch6Shots.slow(tr, i - 1);
        if (slow && !was) { Hellfire.playTo(p, HellfireRegistry.SLOWMO.get(), 1f, 0.8f); // slow-motion starts
            Hellfire.playTo(p, SoundEvents.WARDEN_HEARTBEAT, 1f, 0.7f); }
        if (slow && t % 16 == 8) { Hellfire.playTo(p, SoundEvents.WARDEN_HEARTBEAT, 1f, 0.8f);
            Ch6.parts(s, ParticleTypes.LAVA, at.add(0, 0.6, 0), 3, 0.5, 0.3, 0.5, 0); }
        if (!slow && was) { Ch6.sound(s, at, CycleRegistry.ROAR.get(), 2f, 1.2f); // slow-motion ends
            com.melmelix.cinema.ScreenFx.flash(p, 0xFF7A1E, 5);
            com.melmelix.cinema.ScreenFx.shake(p, 14, 0.7f); }
        // This relies on the hell shot list having at least ten entries.
        if (t == st.shots.get(7).at + 10) Hellfire.playTo(p, StoryRegistry.SIREN.get(), 0.5f, 1f);
        if (t == st.shots.get(9).at) { Hellfire.playTo(p, HellfireRegistry.WHISPER.get(), 1f, 0.6f);
            Hellfire.playTo(p, StoryRegistry.STINGER.get(), 0.8f, 1.1f); }
        if (slide > 1f  && t <= end) { // sparks and flame while sliding
            Ch6.parts(s, ParticleTypes.ELECTRIC_SPARK, at.add(0, 0.15, 0), 5, 0.6, 0.05, 0.6, 0.15);
            Ch6.parts(s, ParticleTypes.FLAME, at.add(0, 0.15, 0), 6, 0.7, 0.05, 0.7, 0.04); }
        if (t == end) { // the bike settles at the end of the route
            Ch6.sound(s, at, HellfireRegistry.BIKE_LAND.get(), 1.4f, 0.8f);
            Ch6.fx(s, Ch6FxEntity.SHOCK, at.add(0, 0.2, 0), 0f, 7f, 1f, 18, 0xFF6A1E);
            st.dbl.setRpm(0.3f);
        }
    }

    /** burst one ochre froglight found among 20 random probes 8 blocks above the bike */
    static void burstLamp(Hellfire.Show s, Vec3 at) {
        BlockPos base = BlockPos.containing(at);
        RandomSource r = s.level.random;
        for (int i = 0; i < 20; i++) {
            // The probes cover a 17×17 square, offsets -8..8, at 8 blocks above the bike.
            BlockPos q = base.offset(r.nextInt(17) - 8, 8, r.nextInt(17) - 8);
            if (s.level.getBlockState(q).is(Blocks.OCHRE_FROGLIGHT)) {
                Hellfire.touched(s, q, q);
                // Flag 2 sends the change to clients without neighbour updates.
                s.level.setBlock(q, Blocks.AIR.defaultBlockState(), 2);
                Ch6.parts(s, ParticleTypes.ELECTRIC_SPARK, Vec3.atCenterOf(q), 30, 0.3, 0.3, 0.3, 0.3);
                Ch6.parts(s, ParticleTypes.FLAME, Vec3.atCenterOf(q), 8, 0.2, 0.2, 0.2, 0.05);
                Ch6.sound(s, Vec3.atCenterOf(q), SoundEvents.GLASS_BREAK, 1.5f, 1.3f);
                // At most one lamp bursts per call.
                return;
            }
        }
    }

    /** the ride ends at the station and Gressil arrives */
    static void finishHell(Hellfire.Show s, ServerPlayer p) {
        Hellfire.mark(p, "hf.rampage");
        Ch6Gressil.arrive(s, p);
    }
}
