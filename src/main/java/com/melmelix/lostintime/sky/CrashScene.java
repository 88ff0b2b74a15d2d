package com.melmelix.lostintime.sky;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.flashback.Phase;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.hydra.HydraSpots;
import com.melmelix.setpiece.SetVehicleEntity;
import com.melmelix.setpiece.SetVehicleKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * <h2>The crash</h2>
 *
 * <p>
 * The bomber dives from {@link HydraSpots#CRASH_FROM} into the sea at {@link HydraSpots#CRASH_AT} while the party watches from
 * {@link HydraSpots#CRASH_CAMERA}. The impact breaks the ice around the wreck, the screen flashes pale, and the session advances
 * to the ending.
 * </p>
 */
final class CrashScene implements Phase {

    /**
     * Tick at which the bomber hits the water.
     */
    static final int IMPACT = 170;

    /**
     * Tick of the pale flash; the bomber is moved only up to here.
     */
    static final int FLASH = 196;

    /**
     * Tick at which the session advances to the ending.
     */
    static final int END = 214;

    /**
     * Farthest the dive may start from the impact point.
     */
    static final double REACH = 110.0;

    /**
     * Colour of the flash.
     */
    static final int PALE = 0xDDF2FF;

    /**
     * How far the wreck slides on after the impact.
     */
    static final double PLOUGH = 9.0;

    /**
     * How far the wreck sinks after the impact.
     */
    static final double SINK = 2.6;

    /**
     * Pitch the wreck tips towards after the impact.
     */
    static final float NOSE_DOWN = 38.0F;

    /**
     * Cutscene hold given to everyone when the scene ends; also the tick at which the buffeting starts.
     */
    static final int HOLD_AFTER = 120;

    /**
     * Ticks of aftermath after the impact; also the cutscene hold renewed on each pinned player every tick.
     */
    static final int WAVES = 40;

    /**
     * Radius around the wreck out to which the ice breaks.
     */
    static final double BREAK_REACH = 18.0;

    static void register() {
        SkyFight.phase(SessionStep.CRASH, new CrashScene());
    }

    /// Where the dive begins: {@link HydraSpots#CRASH_FROM}, pulled in to at most {@link #REACH} from the impact point.
    private static Vec3 from(StorySession s) {
        Vec3 at = SkyFight.at(s, HydraSpots.CRASH_AT);
        Vec3 f = SkyFight.at(s, HydraSpots.CRASH_FROM);
        Vec3 d = f.subtract(at);
        // When the start lies farther than REACH, it is moved onto the line towards CRASH_FROM at
        // exactly REACH; for example, a start 200 blocks out ends up 110 blocks from the impact in
        // the same direction.
        return d.length() > REACH ? at.add(d.normalize().scale(REACH)) : f;
    }

    /// Where the bomber is, ticks into the dive.
    private static Vec3 dive(StorySession s, double t) {
        Vec3 a = from(s);
        Vec3 b = SkyFight.at(s, HydraSpots.CRASH_AT);
        // Progress runs from 0 at t=0 to 1 at IMPACT, and the clamp holds the bomber at the impact
        // point for any later tick.
        double k = Mth.clamp(t / IMPACT, 0.0, 1.0);
        // Horizontal progress is k*(0.75+0.25k), so it still reaches 1 at k=1 but starts at 0.75
        // times the linear rate; at k=0.5 it is 0.4375.
        double along = k * (0.75 + 0.25 * k);
        // Quadratic drop: the fall steepens towards the water.
        double drop = k * k;
        return new Vec3(Mth.lerp(along, a.x, b.x), Mth.lerp(drop, a.y, b.y), Mth.lerp(along, a.z, b.z));
    }

    @Override
    public void enter(StorySession s) {
        SkyFight.Run r = SkyFight.fresh(s);
        SkyFight.setRespawn(s, HydraSpots.CRASH_CAMERA, SkyFight.yawTo(HydraSpots.CRASH_CAMERA, HydraSpots.CRASH_AT));
        s.setCloudScroll(0f);
        r.t = 0;
        // The two extra ticks past END leave room for the advance at END to happen before skipping
        // closes.
        s.skippableUntil(END + 2);
    }

    /// A dry standing spot near the camera, searched in growing rings, or null if there is none.
    private static Vec3 floe(ServerLevel level, Vec3 cam) {
        // Rings run from radius 4 to 48 in steps of 2, with 16 points on each ring, so the nearest
        // rings are tried first and at most 368 spots are checked.
        for (int r = 4; r <= 48; r += 2) {
            for (int i = 0; i < 16; i++) {
                double a = Math.PI * 2.0 * i / 16.0;
                Vec3 at = new Vec3(Math.floor(cam.x + Math.cos(a) * r) + 0.5, cam.y, Math.floor(cam.z + Math.sin(a) * r) + 0.5);
                Vec3 g = SkyFight.ground(level, at, 4, 16);
                if (g == null) continue;
                BlockPos under = BlockPos.containing(g).below();
                // Both the block under the standing spot and the spot itself must hold no fluid,
                // which rules out water and any other liquid.
                if (!level.getFluidState(under).isEmpty() || !level.getFluidState(under.above()).isEmpty()) continue;
                return g;
            }
        }
        return null;
    }

    /// Pin everyone at their spot near the camera and keep the cutscene hold on them.
    private static void keep(StorySession s, SkyFight.Run r) {
        ServerLevel level = s.level();
        for (ServerPlayer p : s.present()) {
            // The hold is renewed every tick for WAVES ticks, so it only runs out once keep stops
            // being called.
            Cutscenes.hold(p, WAVES);
            Vec3 pin = r.pins.get(p.getUUID());
            if (pin == null) {
                Vec3 cam = SkyFight.at(s, HydraSpots.CRASH_CAMERA);
                Vec3 f = floe(level, cam);
                pin = f != null ? f : cam;
                r.pins.put(p.getUUID(), pin);
                // Without a floe the spot may be in mid-air, so gravity is turned off there.
                p.setNoGravity(f == null);
                // The first placement uses the level-aware teleport with the current facing, and
                // later corrections only move the position.
                p.teleportTo(level, pin.x, pin.y, pin.z, Set.of(), p.getYRot(), p.getXRot());
            } else if (p.position().distanceToSqr(pin) > 0.09) {
                p.teleportTo(pin.x, pin.y, pin.z);
            }
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0f;
            p.clearFire();
        }
    }

    @Override
    public void tick(StorySession s) {
        SkyFight.Run r = SkyFight.fresh(s);
        ServerLevel level = s.level();
        // While there is no level, nothing advances, including the tick counter.
        if (level == null) return;

        if (r.stage == 0) {
            // Wait for the chunk around the camera.
            Vec3 a = from(s);
            // Until the camera chunk is ready, players are held at their pins but the bomber is
            // not spawned and r.t stays at 0.
            if (!SkyFight.ready(level, SkyFight.at(s, HydraSpots.CRASH_CAMERA))) {
                keep(s, r);
                return;
            }
            // Face along the dive from the first tick.
            Vec3 next = dive(s, 1.0);
            SetVehicleEntity b = SetVehicleEntity.create(level, SetVehicleKind.BOMBER, a, SkyFight.yawTo(a, next), "");
            b.setState(78);
            b.setNoGravity(true);
            s.spawn(b);
            // The bomber is found again by this key each tick, so a bomber that has gone missing
            // only pauses the movement and wreck spray while the timeline keeps running.
            SkyFight.run(s).ids.put("crash_bomber", b.getUUID());
            camera(s, b);
            r.stage = 1;
        }
        r.t++;
        keep(s, r);

        SetVehicleEntity b = SkyFight.get(s, "crash_bomber") instanceof SetVehicleEntity v ? v : null;
        // The bomber is moved only up to the flash.
        if (b != null && r.t <= FLASH) {
            b.setDeltaMovement(Vec3.ZERO);
            Vec3 at;
            float yaw, pitch;
            if (r.t <= IMPACT) {
                at = dive(s, r.t);
                // The heading uses a one-tick step clamped inside the dive, so at IMPACT it uses
                // IMPACT-1 to IMPACT instead of two identical points that give no direction.
                Vec3 h0 = dive(s, Math.min(r.t, IMPACT - 1)), h1 = dive(s, Math.min(r.t + 1, IMPACT));
                yaw = SkyFight.yawTo(h0, h1);
                pitch = Mth.clamp(SkyFight.pitchTo(h0, h1), -30f, 30f);
                // Smoke trail behind the burning plane.
                if (r.t % 4 == 0) burst(s, ParticleTypes.LARGE_SMOKE, at.x, at.y + 2.0, at.z, 4, 3.0, 0.8, 3.0, 0.02);
                // Buffeting builds over the last part of the dive.
                if (r.t >= HOLD_AFTER && r.t % 10 == 0) {
                    // k rises from 0 at HOLD_AFTER to 1 at IMPACT, so the shake grows from 0.12 to
                    // 0.47; at tick 145 it is about 0.30.
                    float k = (r.t - HOLD_AFTER) / (float) (IMPACT - HOLD_AFTER);
                    for (ServerPlayer p : s.present()) ScreenFx.shake(p, 12, 0.12f + 0.35f * k);
                }
                // Engine noise.
                if (r.t % 25 == 0) level.playSound(null, at.x, at.y, at.z, SoundEvents.ELYTRA_FLYING, SoundSource.HOSTILE, 6.0f, 0.3f);
            } else {
                Vec3 hit = dive(s, IMPACT), before = dive(s, IMPACT - 1);
                Vec3 dir = hit.subtract(before).multiply(1, 0, 1);
                // A dive with no horizontal travel has no heading, so it falls back to +z instead
                // of normalising a zero vector.
                dir = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
                double k = Mth.clamp((r.t - IMPACT) / (double) (FLASH - IMPACT), 0.0, 1.0);
                // This is an ease-out curve: the wreck covers 75% of its slide and sink by halfway
                // (k=0.5) and slows to rest at FLASH.
                double e = 1.0 - (1 - k) * (1 - k); // decelerate as it loses the water
                at = hit.add(dir.scale(PLOUGH * e)).add(0, -SINK * e, 0);
                yaw = SkyFight.yawTo(before, hit);
                // After the impact the nose tips down towards NOSE_DOWN.
                float startPitch = Mth.clamp(SkyFight.pitchTo(before, hit), -30f, 30f);
                // The nose only tips further down, never back up: if the impact pitch is already
                // past NOSE_DOWN, the pitch stays at that value.
                pitch = Mth.lerp((float) e, startPitch, Math.max(startPitch, NOSE_DOWN));
            }
            b.place(at, yaw, pitch);
        }
        // This runs once, at exactly IMPACT; if b is null the effects still play, because impact
        // does not use b.
        if (r.t == IMPACT) impact(s, level, b);
        if (r.t > IMPACT && r.t <= IMPACT + WAVES) aftermath(s, level, r.t - IMPACT, b);
        if (r.t == FLASH) for (ServerPlayer p : s.present()) ScreenFx.flash(p, PALE, 60);

        // The done flag stops the advance and hold from firing twice if ticks keep arriving after
        // END.
        if (r.t >= END && !r.done) {
            r.done = true;
            for (ServerPlayer p : s.present()) {
                Cutscenes.hold(p, HOLD_AFTER);
                p.setDeltaMovement(Vec3.ZERO);
            }
            s.advance(SessionStep.END);
        }
    }

    @Override
    public void rejoin(StorySession s, ServerPlayer p) {
        // Dropping the pin makes keep pick a fresh spot and teleport the player there on the next
        // tick.
        SkyFight.fresh(s).pins.remove(p.getUUID());
    }

    /// Particles sent to each player present, forced to show at long range.
    private static void burst(StorySession s, net.minecraft.core.particles.ParticleOptions o, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        ServerLevel level = s.level();
        for (ServerPlayer p : s.present()) level.sendParticles(p, o, true, x, y, z, count, dx, dy, dz, speed);
    }

    /// Where the wreck comes to rest: half the plough distance past the impact, one above the impact height.
    private static Vec3 rest(StorySession s) {
        Vec3 hit = dive(s, IMPACT), before = dive(s, IMPACT - 1);
        Vec3 dir = hit.subtract(before).multiply(1, 0, 1);
        dir = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
        Vec3 w = SkyFight.at(s, HydraSpots.CRASH_AT);
        // The resting height is set from the impact point plus one, not from the sunken wreck, so
        // the ice rings centre on the surface.
        return new Vec3(hit.x + dir.x * PLOUGH * 0.5, w.y + 1.0, hit.z + dir.z * PLOUGH * 0.5);
    }

    /// The impact: explosions, spray, ice shards, sounds, and the impact packet to each player.
    private static void impact(StorySession s, ServerLevel level, SetVehicleEntity b) {
        Vec3 at = SkyFight.at(s, HydraSpots.CRASH_AT);
        double sea = at.y + 1.0; // the water surface
        // Three explosions side by side, then a ring of spray thrown outward.
        for (int i = 0; i < 3; i++) burst(s, ParticleTypes.EXPLOSION_EMITTER, at.x + (i - 1) * 6.0, sea, at.z, 1, 0.0, 0.0, 0.0, 0.0);
        RandomSource rnd = level.random;
        for (int i = 0; i < 90; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double out = 0.2 + rnd.nextDouble() * 0.6;
            burst(s, ParticleTypes.CLOUD, at.x + Math.cos(a) * 2.0, sea + 0.5, at.z + Math.sin(a) * 2.0, 0, Math.cos(a) * out, 0.9 + rnd.nextDouble() * 1.1, Math.sin(a) * out, 1.0);
        }
        // Spray, falling water, cloud and bubbles over the impact.
        burst(s, ParticleTypes.SPLASH, at.x, sea, at.z, 500, 10.0, 2.5, 10.0, 0.8);
        burst(s, ParticleTypes.FALLING_WATER, at.x, sea + 6.0, at.z, 300, 7.0, 5.0, 7.0, 0.0);
        burst(s, ParticleTypes.CLOUD, at.x, sea + 2.0, at.z, 160, 9.0, 3.0, 9.0, 0.2);
        burst(s, ParticleTypes.BUBBLE_POP, at.x, sea, at.z, 120, 8.0, 0.5, 8.0, 0.1);
        // Ice shards thrown outward and scattered over the impact.
        net.minecraft.core.particles.BlockParticleOption[] ice = {
                new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, Blocks.ICE.defaultBlockState()),
                new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLUE_ICE.defaultBlockState())
        };
        for (int i = 0; i < 120; i++) {
            double a = rnd.nextDouble() * Math.PI * 2.0;
            double out = 0.4 + rnd.nextDouble() * 0.9;
            burst(s, ice[i % 3], at.x + Math.cos(a) * 3.0, sea + 0.5, at.z + Math.sin(a) * 3.0, 0, Math.cos(a) * out, 0.6 + rnd.nextDouble() * 1.0, Math.sin(a) * out, 1.0);
        }
        burst(s, ice[0], at.x, sea + 1.5, at.z, 200, 8.0, 2.0, 8.0, 0.5);
        burst(s, ice[1], at.x, sea + 1.5, at.z, 120, 8.0, 2.0, 8.0, 0.4);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 10.0f, 0.35f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.HOSTILE, 8.0f, 0.5f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 6.0f, 0.5f);
        for (ServerPlayer p : s.present()) {
            p.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, 1.6f, 0.45f);
            p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.2f, 0.3f);
            // Send the impact point and the wreck's heading to the client.
            Vec3 hit = dive(s, IMPACT), before = dive(s, IMPACT - 1);
            Vec3 dir = hit.subtract(before).multiply(1, 0, 1);
            dir = dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize();
            PacketDistributor.sendToPlayer(p, new SkyNetwork.CrashImpact(at.x, sea, at.z, (float) dir.x, (float) dir.z));
        }
    }

    /// After the impact: expanding rings of cloud and spray, spray around the wreck, and the ice breaking outward.
    private static void aftermath(StorySession s, ServerLevel level, int dt, SetVehicleEntity b) {
        Vec3 at = SkyFight.at(s, HydraSpots.CRASH_AT);
        double sea = at.y + 1.05; // just above the water surface
        // Two rings, 12 ticks apart, redrawn every other tick.
        if (dt % 2 == 0) for (int ring = 0; ring < 2; ring++) {
            // The second ring starts 12 ticks later, and while its age is still negative it is
            // skipped.
            int age = dt - ring * 12;
            if (age < 0) continue;
            double r = 3.0 + age * 0.6;
            int n = 40;
            for (int i = 0; i < n; i++) {
                // The second ring is offset by half a step so its particles fall between those of
                // the first.
                double a = Math.PI * 2.0 * (i + ring * 0.5) / n;
                double cx = Math.cos(a), cz = Math.sin(a);
                burst(s, ParticleTypes.CLOUD, at.x + cx * r, sea, at.z + cz * r, 0, cx * 0.12, 0.04, cz * 0.12, 1.0);
                if (i % 4 == 0) burst(s, ParticleTypes.SPLASH, at.x + cx * r, sea + 0.2, at.z + cz * r, 3, 0.3, 0.1, 0.3, 0.2);
            }
        }
        // Spray around the wreck for the first 24 ticks.
        if (b == null || dt > 24 || dt % 3 != 0) {
            // Skip it, everything else still plays.
        } else {
            Vec3 w = b.position();
            burst(s, ParticleTypes.CLOUD, w.x, sea + 0.5, w.z, 14, 4.0, 1.0, 4.0, 0.12);
            burst(s, ParticleTypes.SPLASH, w.x, sea + 0.5, w.z, 40, 5.0, 1.0, 5.0, 0.5);
        }
        // The ice breaks on odd ticks.
        if (dt % 2 == 1) breakIce(s, level, dt);
    }

    /// Breaks the ice in a ring around the wreck's resting point, a wider ring each call, turning it to water.
    private static void breakIce(StorySession s, ServerLevel level, int dt) {
        Vec3 c = rest(s);
        // On odd dt each call covers the band from dt-1 to dt+1, so consecutive calls (dt 1, 3, 5,
        // ...) join up with no gaps; for dt=1 the band is 2.0 to 2.9.
        double r0 = 2.0 + (dt - 1) * 0.45, r1 = 2.0 + (dt + 1) * 0.45; // the annulus this tick is breaking
        // With steps of 0.45, r0 passes 18 at dt=37, so breaking stops before the WAVES window
        // ends.
        if (r0 > BREAK_REACH) return; // nothing breaks past BREAK_REACH
        int sea = Mth.floor(SkyFight.at(s, HydraSpots.CRASH_AT).y);
        // The area is reported once, covering the whole BREAK_REACH square plus a margin and from
        // 2 below to 12 above sea, which includes every block that later calls change.
        if (dt == 1) {
            // On the first call, report the whole area that may be changed.
            Vec3 lo = s.local(c);
            int R = (int) Math.ceil(BREAK_REACH) + 1;
            s.touched((int) Math.floor(lo.x) - R, sea - 2, (int) Math.floor(lo.z) - R, (int) Math.floor(lo.x) + R, sea + 12, (int) Math.floor(lo.z) + R);
        }
        net.minecraft.core.particles.BlockParticleOption shards = new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int R = (int) Math.ceil(r1), broke = 0;
        for (int dx = -R; dx <= R; dx++) for (int dz = -R; dz <= R; dz++) {
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d < r0 || d >= r1) continue;
            int x = Mth.floor(c.x) + dx, z = Mth.floor(c.z) + dz;
            // Only the block at sea level is tested, so ice at other heights is never broken.
            BlockState top = level.getBlockState(p.set(x, sea, z));
            if (!(top.is(Blocks.ICE) || top.is(Blocks.PACKED_ICE) || top.is(Blocks.BLUE_ICE))) continue;
            // Clear the column above the ice, then turn the ice to water.
            for (int y = sea + 12; y > sea; y--) {
                if (level.getBlockState(p.set(x, y, z)).isAir()) continue;
                // Flag 18 is 2|16, sending the change to clients without causing neighbour shape
                // updates, so nearby blocks do not react as the column clears.
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 18);
            }
            level.setBlock(p.set(x, sea, z), Blocks.WATER.defaultBlockState(), 18);
            if (broke++ % 3 == 0) {
                // Particles for every third broken block only.
                burst(s, shards, x + 0.5, sea + 1.0, z + 0.5, 6, 0.4, 0.3, 0.4, 0.25);
                burst(s, ParticleTypes.SPLASH, x + 0.5, sea + 1.1, z + 0.5, 6, 0.4, 0.1, 0.4, 0.2);
            }
        }
        // Because dt is odd here, dt%6==1 is true on every third call (dt 1, 7, 13), which keeps
        // the sound from repeating on every call.
        if (broke > 0 && dt % 6 == 1) level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 4.0f, 0.4f + level.random.nextFloat() * 0.2f);
    }

    private static void camera(StorySession s, SetVehicleEntity b) {
        Vec3 cam = SkyFight.at(s, HydraSpots.CRASH_CAMERA);
        Vec3 a = from(s);
        Vec3 mid = dive(s, 102.0);
        Vec3 hit = SkyFight.at(s, HydraSpots.CRASH_AT);
        // Second camera position: lower, and 4 blocks closer to the impact.
        Vec3 cam2 = cam.add(0, -1.5, 0).add(hit.subtract(cam).multiply(1, 0, 1).normalize().scale(4.0));

        List<SceneCam.Key> keys = new ArrayList<>();
        keys.add(new SceneCam.Key(cam, SkyFight.yawTo(cam, a), SkyFight.pitchTo(cam, a), 0));
        // The key times appear to be durations between keys: 102 + 68 + 164 comes to IMPACT + 164.
        // The second key also looks at the point the dive reaches at tick 102.
        keys.add(new SceneCam.Key(cam.add(0, 0.5, 0), SkyFight.yawTo(cam, mid), SkyFight.pitchTo(cam, mid), IMPACT - 68));
        keys.add(new SceneCam.Key(cam2, SkyFight.yawTo(cam2, hit), SkyFight.pitchTo(cam2, hit), 68));
        keys.add(new SceneCam.Key(cam2.add(0, 0.3, 0), SkyFight.yawTo(cam2, hit), SkyFight.pitchTo(cam2, hit), 164));
        SceneCam.play(s.present(), new SceneCam.Path(keys, -1, true, true));
    }
}
