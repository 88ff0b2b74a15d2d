package com.melmelix.flashback.hellfire;

import com.melmelix.flashback.hellfire.finale.FinaleRegistry;
import com.melmelix.rider.cycle.CycleRegistry;
import com.melmelix.rider.cycle.CycleSummon;
import com.melmelix.rider.cycle.HellCycleEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Drives the player's cycle along a waypoint path for the show: the bike is put on autopilot with
 * gravity off and moved each tick along the path, easing out, then slides round to its final yaw
 * over the last ticks and is handed back to the rider.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BikeArrive {

    private BikeArrive() { }

    /** One moving bike. */
    private static final class Run {
        final UUID who;
        final List<Vec3> way;
        /**
         * at[0] is 0, and at[last] equals the total path length.
         */
        final double[] at; // cumulative path distance up to each waypoint
        final double length;
        final float endYaw;
        final int ticks;
        final Hellfire.Show show;
        int t;
        float yaw;

        Run(Hellfire.Show show, UUID who, List<Vec3> way, float endYaw, int ticks) {
            this.show  = show;
            this.who   = who;
            this.way   = way;
            this.endYaw = endYaw;
            // Runs are at least 20 ticks long, which leaves at least 6 ticks before the final
            // slide begins.
            this.ticks = Math.max(20, ticks);
            this.at    = new double[way.size()];
            double s = 0.0;
            for (int i = 1; i < way.size(); i++) {
                s += way.get(i).distanceTo(way.get(i - 1));
                this.at[i] = s;
            }
            // The floor keeps length positive when all waypoints coincide.
            this.length = Math.max(0.001, s);
        }

        Vec3 point(double d) {
            for (int i = 1; i < way.size(); i++) {
                // The last segment also takes any d past the end, where k clamps to 1.
                if (d <= at[i] || i == way.size() - 1) {
                    // Guards against zero-length segments from duplicate waypoints.
                    final double seg = Math.max(1.0E-6, at[i] - at[i - 1]);
                    final double k = Mth.clamp((d - at[i - 1]) / seg, 0.0, 1.0);
                    return way.get(i - 1).lerp(way.get(i), k);
                }
            }
            return way.get(way.size() - 1);
        }

        float heading(double d) {
            // Heading is taken over a 1-block chord centred on d, clamped at both ends of the
            // path.
            final Vec3 a = point(Math.max(0.0, d - 0.5));
            final Vec3 b = point(Math.min(length, d + 0.5));
            final Vec3 v = b.subtract(a);
            // With no horizontal movement, the last yaw is kept. That is 0 before start sets it.
            if (v.horizontalDistanceSqr() < 1.0E-6) return yaw;
            // 57.2957… is 180/π. Minecraft yaw 0 faces +Z, so moving along +Z gives atan2(1,0) =
            // 90°, minus 90 = 0.
            return (float) (Mth.atan2(v.z, v.x) * 57.2957763671875) - 90.0F;
        }
    }

    private static final Map<UUID, Run> RUNS = new ConcurrentHashMap<>();

    /**
     * Start driving the player's bike along {@code way} over {@code ticks} ticks (at least 20),
     * ending at {@code endYaw}. Needs at least two waypoints.
     */
    static void start(Hellfire.Show s, ServerPlayer p, List<Vec3> way, float endYaw, int ticks) {
        if (p == null || way == null || way.size() < 2) return;
        final HellCycleEntity c = HfRider.bike(s, p, way.get(0), 0.0F);
        if (c == null) return;
        // The path is copied, so later changes to the caller's list do not affect the run.
        final Run run = new Run(s, p.getUUID(), new ArrayList<>(way), endYaw, ticks);
        run.yaw = run.heading(0.0);
        c.setYRot(run.yaw);
        c.yBodyRot = run.yaw;
        c.setYHeadRot(run.yaw);
        // The bike is positioned directly each tick: no gravity, autopilot on for the run.
        c.setNoGravity(true);
        c.setAutoDrive(true);
        RUNS.put(p.getUUID(), run);
        Ch6.sound(s, way.get(0),
                c.hellForm() ? CycleRegistry.ROAR.get() : HellfireRegistry.BIKE_REV.get(), 2.0F, 0.9F);
    }

    /** End the run early. */
    static void cancel(ServerPlayer p) {
        if (p == null) return;
        final Run run = RUNS.remove(p.getUUID());
        if (run != null) {
            // Hand the bike back: autopilot off, gravity back.
            final HellCycleEntity c = CycleSummon.current(p);
            if (c != null) {
                c.setAutoDrive(false);
                c.setNoGravity(false);
            }
        }
    }

    /** Whether the player's bike is currently being driven by a run. */
    static boolean driving(ServerPlayer p) { return p != null && RUNS.containsKey(p.getUUID()); }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) return;
        final MinecraftServer server = event.getServer();
        // The loop iterates over a snapshot because runs are removed inside it.
        for (final Run run : List.copyOf(RUNS.values())) {
            final ServerPlayer p = server.getPlayerList().getPlayer(run.who);
            final HellCycleEntity c = p == null ? null : CycleSummon.current(p);
            // Any of these ends the run. A bike that still exists is handed back with autopilot
            // off and gravity on.
            if (p == null || c == null || c.isRemoved() || c.leaving() || c.isVehicle()
                    || run.show.over || run.show.level == null || c.level() != run.show.level) {
                RUNS.remove(run.who);
                if (c != null && !c.isRemoved()) {
                    c.setAutoDrive(false);
                    c.setNoGravity(false);
                }
                continue;
            }
            step(run, p, c);
        }
    }

    private static final int SLIDE = 14; // ticks of the final slide onto the end yaw

    private static void step(Run run, ServerPlayer p, HellCycleEntity c) {
        final Hellfire.Show s = run.show;
        run.t++;
        // u rises from 1/ticks to 1 and then stays at 1.
        final double u = Math.min(1.0, (double) run.t / run.ticks);
        // ease-out: d = L·(1-(1-u)²)
        final double d = run.length * (1.0 - (1.0 - u) * (1.0 - u));
        final Vec3 was = c.position();
        final Vec3 at = run.point(d);

        // The yaw follows the path until the last SLIDE ticks, then turns onto endYaw.
        float yaw;
        // The slide starts at tick ticks-14, for example tick 6 when ticks is 20. run.yaw then
        // holds the last path heading, and the slide starts from it.
        final int slideAt = run.ticks - SLIDE;
        if (run.t < slideAt) {
            yaw = run.heading(d);
            run.yaw = yaw;
        } else {
            float k = Mth.clamp((run.t - slideAt) / (float) SLIDE, 0.0F, 1.0F);
            k = k * k * (3.0F - 2.0F * k); // smoothstep
            // wrapDegrees takes the shorter turn. From 170 to -170 the bike turns +20, not -340.
            yaw = run.yaw + Mth.wrapDegrees(run.endYaw - run.yaw) * k;
        }

        c.setPos(at.x, at.y, at.z);
        c.setYRot(yaw);
        c.yBodyRot = yaw;
        c.setYHeadRot(yaw);
        // Velocity is zeroed so the entity's own motion does not move it off the set position.
        c.setDeltaMovement(Vec3.ZERO);

        final double speed = at.distanceTo(was);
        // Exhaust appears only above 0.15 blocks per tick, and only on every other tick.
        if (speed > 0.15 && run.t % 2 == 0) {
            // Exhaust behind the bike while it moves: flames in hell form, puffs otherwise.
            final Vec3 back = at.subtract(Vec3.directionFromRotation(0.0F, yaw).scale(0.9))
                    .add(0.0, 0.25, 0.0);
            if (c.hellForm()) {
                s.level.sendParticles(ParticleTypes.FLAME, back.x, back.y, back.z, 4, 0.2, 0.08, 0.2, 0.01);
            } else {
                s.level.sendParticles(ParticleTypes.POOF, back.x, back.y, back.z, 1, 0.15, 0.05, 0.15, 0.01);
            }
        }
        // Plays once, on the first slide tick.
        if (run.t == slideAt) {
            // Tyre skid as the slide begins.
            Ch6.sound(s, at, FinaleRegistry.TYRE_SKID.get(), 1.8F, 0.92F + s.level.random.nextFloat() * 0.12F);
        }
        if (run.t >= slideAt && run.t % 2 == 0) {
            // Tyre smoke during the slide.
            s.level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.15, at.z,
                    3, 0.45, 0.05, 0.45, 0.02);
            s.level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y + 0.2, at.z,
                    1, 0.35, 0.05, 0.35, 0.01);
        }
        // On the final tick the bike snaps exactly to endYaw, whatever the smoothstep reached.
        if (run.t >= run.ticks) {
            RUNS.remove(run.who);
            c.setYRot(run.endYaw);
            c.yBodyRot = run.endYaw;
            c.setYHeadRot(run.endYaw);
            // Arrived: gravity back, autopilot off, engine idles.
            c.setNoGravity(false);
            c.setAutoDrive(false);
            Ch6.sound(s, at,
                    c.hellForm() ? CycleRegistry.ROAR.get() : HellfireRegistry.BIKE_REV.get(), 1.4F, 1.15F);
            Ch6.sound(s, at, CycleRegistry.IDLE.get(), 1.2F, 0.9F);
        }
    }
}
