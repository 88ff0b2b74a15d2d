package com.melmelix.flashback.hellfire;

import com.melmelix.cinema.SceneCam;
import com.melmelix.flashback.hellfire.ch6.Ch6Net;
import com.melmelix.rider.cycle.CycleSummon;
import com.melmelix.rider.cycle.HellCycleEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The scripted ride: a stunt bike follows a {@link Ch6Ride.Seq} frame by frame with the player
 * mounted on it, while the sequence's camera shots play over it. The player's own bike is parked
 * out of the way for the duration and brought back when the ride ends.
 */
final class Ch6Stunt {

    /** The height the player's own bike is parked at while a ride runs. */
    static final double PARK_Y = 55.0;

    private Ch6Stunt() {
    }

    /** One running stunt: the stunt bike, the camera shot playing over it, and how far the script
     *  has gone. */
    static final class Run {
        final Ch6Ride.Seq seq;
        StuntBikeEntity bike;
        int t;
        Ch6Ride.Shot shot;

        Run(Ch6Ride.Seq seq) {
            this.seq = seq;
        }

        boolean at(String mark) {
            return t == seq.m(mark);
        }

        Ch6Ride.Frame frame() {
            return seq.at(t);
        }
    }

    /**
     * Spawn a stunt bike at the first frame of {@code seq}, mount the player on it and start the
     * ride. Any ride already running is dropped first.
     */
    static Run start(Hellfire.Show s, ServerPlayer p, Ch6Ride.Seq seq, boolean hell) {
        Ch6.State st = s.ch6;
        // Dropping the old run's bike first means it never lingers as a second stunt bike once
        // st.stunt is replaced.
        if (st.stunt != null) drop(st.stunt);
        Run run = new Run(seq);
        st.stunt = run;
        // Prunes entities that are already removed before the new bike is added to the list.
        st.fx.removeIf(Entity::isRemoved);

        // Get the player off their own bike and park it before the stunt bike appears.
        p.stopRiding();
        BikeArrive.cancel(p);
        park(s, p, seq.at(0));

        Ch6Ride.Frame f = seq.at(0);
        Vec3 at = Ch6.c(s, f.x, f.y, f.z);
        // Loads the chunk holding the first frame so the stunt bike can be added there.
        s.level.getChunk((int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4);

        StuntBikeEntity b = new StuntBikeEntity(HellfireRegistry.STUNT_BIKE.get(), s.level);
        b.moveTo(at.x, at.y, at.z, f.yaw, f.pitch);
        b.setYHeadRot(f.yaw);
        b.yBodyRot = f.yaw;
        b.setOwner(p.getUUID());
        if (hell) b.setHellNow();
        b.setMode(StuntBikeEntity.SCRIPTED);
        b.addTag("melmelix_hellfire");
        s.level.addFreshEntity(b);
        st.fx.add(b);
        run.bike = b;

        p.teleportTo(s.level, at.x, at.y, at.z, f.yaw, 0f);
        p.setYHeadRot(f.yaw);
        p.startRiding(b, true);
        s.letGo = false;

        // If the ride overruns its deadline, jump the script to its end.
        SceneWatch.deadline(p, s.beat * 1000 + st.sub, seq.length() + 300,
                "the " + seq.name + " ride", (sh, q) -> {
                    if (sh.ch6 != null && sh.ch6.stunt != null) {
                        // Setting t to the length makes over() true, so steps() and advance() do
                        // nothing more and the ride can be ended.
                        sh.ch6.stunt.t = sh.ch6.stunt.seq.length();
                    }
                });
        return run;
    }

    /**
     * How many script frames to advance this tick: none when no ride is running, one when no shot
     * is playing, otherwise enough to catch up with the camera's elapsed time, at most six.
     */
    static int steps(Hellfire.Show s, ServerPlayer p) {
        Run run = s.ch6 == null ? null : s.ch6.stunt;
        if (run == null || over(run)) return 0;
        if (run.shot == null) return 1;
        int ahead = SceneCam.elapsed(p) - (run.t - run.shot.t0);
        // Catch up with the camera: one frame, plus however far the script trails the shot's
        // elapsed time beyond that frame, capped at six. With the shot started at t0 = 100, t =
        // 110 and elapsed = 14, ahead is 4 and three extra frames are added, so four in all.
        return 1 + Math.max(0, Math.min(5, ahead - 1));
    }

    static boolean over(Run run) {
        return run == null || run.t >= run.seq.length();
    }

    /** One script frame of the bike. */
    static void advance(Hellfire.Show s, ServerPlayer p) {
        Run run = s.ch6 == null ? null : s.ch6.stunt;
        if (run == null || over(run)) return;
        Ch6Ride.Seq seq = run.seq;
        Ch6Ride.Frame f = seq.at(run.t);
        StuntBikeEntity b = run.bike;
        if (b == null || b.isRemoved()) {
            // With no bike to move, the ride is marked over rather than reaching the end of the
            // script.
            run.t = seq.length(); // the bike is gone — end the ride
            return;
        }
        Vec3 at = Ch6.c(s, f.x, f.y, f.z);
        Vec3 was = b.position();
        b.scriptTo(at, f.yaw, f.pitch);
        b.scriptWall(f.wall);
        b.scriptGround(f.mode == 0);
        // Engine load from how far the bike moved this frame.
        b.setRpm((float) Math.min(1.0, 0.35 + at.distanceTo(was) * 0.5));
        // Puts the player back on the stunt bike whenever they are no longer riding it.
        if (p.getVehicle() != b) p.startRiding(b, true);

        Ch6Ride.Shot shot = seq.shot(run.t);
        // A shot is played only when it differs from the current one, so it is not restarted on
        // every frame it covers.
        if (shot != null && shot != run.shot) {
            run.shot = shot;
            play(s, p, shot);
        }
        // Keep the player's own bike parked under the ride, once a second.
        if (run.t % 20 == 0) park(s, p, f);
        // Flight frames trail fire.
        if (f.mode == 3) {
            s.level.sendParticles(p, ParticleTypes.FLAME, true, at.x, at.y + 1.4, at.z - 0.25, 10, 0.25, 0.9, 0.05, 0.01);
            s.level.sendParticles(p, ParticleTypes.LAVA, true, at.x, at.y + 1.0, at.z - 0.2, 1, 0.2, 0.5, 0.05, 0.0);
        }
        run.t++;
    }

    /**
     * Start a shot: a follow shot's keys are offsets from the player it follows, a cut's keys look
     * from one scene point at another.
     */
    static void play(Hellfire.Show s, ServerPlayer p, Ch6Ride.Shot shot) {
        List<SceneCam.Key> keys = new ArrayList<>();
        for (double[] k : shot.keys) {
            // The last value of each key is always its duration, whatever the shot's kind.
            int dt = (int) Math.round(k[k.length - 1]);
            if (shot.follow) {
                keys.add(new SceneCam.Key(new Vec3(k[0], k[1], k[2]), 0f, 0f, dt));
            } else {
                keys.add(Hellfire.look(Ch6.c(s, k[0], k[1], k[2]),
                        Ch6.c(s, k[3], k[4], k[5]), dt));
            }
        }
        // Only a cut shot is clamped against the level; a follow shot is relative to the player.
        if (!shot.follow) keys = com.melmelix.flashback.hellfire.CamGuard.safe(s.level, keys);
        SceneCam.Key last = keys.get(keys.size() - 1);
        // A 4000-long hold on the final key keeps the camera still past the shot's end until the
        // next shot or the end of the ride.
        keys.add(new SceneCam.Key(last.pos(), last.yaw(), last.pitch(), 4000));
        SceneCam.play(List.of(p),
                new SceneCam.Path(keys, shot.follow ? p.getId() : -1, true, true));
        // The roll lasts the length of the shot, and at least 1 even when t1 equals t0.
        Ch6Net.roll(p, shot.roll, 1, Math.max(1, shot.t1 - shot.t0));
        SceneWatch.camStarted(p, keys);
    }

    /**
     * End the ride and hand the camera back: the player is put where the ride stopped, their own
     * bike is brought there, and they are mounted on it again if {@code remount} is set.
     */
    static Vec3 end(Hellfire.Show s, ServerPlayer p, boolean remount) {
        Ch6.State st = s.ch6;
        Run run = st == null ? null : st.stunt;
        Ch6.endCam(p);
        if (run == null) return p.position();
        // The run is cleared before the bike is dropped, so steps() and advance() see no ride from
        // here on.
        st.stunt = null;
        // t can equal the length once the ride is over or cut short, so it is clamped to the last
        // frame.
        Ch6Ride.Frame f = run.seq.at(Math.min(run.t, run.seq.length() - 1));
        boolean flat = f.mode == 0;
        // Only on a ground frame is the bike's actual position used; otherwise the scripted point
        // for the frame is used.
        Vec3 at = run.bike != null && !run.bike.isRemoved() && flat
                ? run.bike.position() : Ch6.c(s, f.x, f.y, f.z);
        float yaw = f.yaw;
        s.letGo = true;
        drop(run);
        p.stopRiding();
        p.teleportTo(s.level, at.x, at.y, at.z, yaw, 0f);
        p.setYHeadRot(yaw);
        p.setDeltaMovement(Vec3.ZERO);
        HellCycleEntity mine = HfRider.bike(s, p, at, yaw);
        if (mine != null) {
            // Gravity is turned back on, since park() switched it off.
            mine.setNoGravity(false);
            if (remount) p.startRiding(mine, true);
        }
        return at;
    }

    private static void drop(Run run) {
        // Only a bike that is still present is emptied and discarded; a bike that is already
        // removed is just forgotten.
        if (run.bike != null && !run.bike.isRemoved()) {
            run.bike.setMode(StuntBikeEntity.FREE);
            run.bike.ejectPassengers();
            run.bike.discard();
        }
        run.bike = null;
    }

    /**
     * Keep the player's own bike parked at {@link #PARK_Y} under the given frame's x/z, empty,
     * still and without gravity.
     */
    static void park(Hellfire.Show s, ServerPlayer p, Ch6Ride.Frame under) {
        HellCycleEntity mine = CycleSummon.current(p);
        if (mine == null) return;
        // y is ignored here because the bike is always placed at PARK_Y.
        Vec3 at = Ch6.c(s, under.x, 0, under.z);
        mine.ejectPassengers();
        mine.setNoGravity(true);
        mine.setDeltaMovement(Vec3.ZERO);
        mine.moveTo(at.x, PARK_Y, at.z, mine.getYRot(), 0f);
    }
}
