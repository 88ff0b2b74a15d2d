package com.melmelix.asgard.trial;

import com.melmelix.cinema.SceneCam;
import com.melmelix.pointbreak.jotun.JotunRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Scene-direction helpers for the trial: camera moves, client effect cues,
 * crowd control and the arena's animated effects.
 */
final class TrialScenes {

    private TrialScenes() {}

    /** Ticks per resampled key on a smoothed camera move. */
    static final int FLY_STEP = 4;

    /** Clearance kept around the camera lens. */
    static final double CAM_PAD = 0.45;

    /** Length of the heal sequence, in ticks. */
    static final int HEAL_T = 60;

    // ——— cameras ———

    /** A key at the player's own eyes, facing where he faces. */
    static SceneCam.Key eye(ServerPlayer p, int ticks) {
        return new SceneCam.Key(p.getEyePosition(), p.getYRot(), p.getXRot(), ticks);
    }

    /** One shot: where the lens sits, the point it looks at, and how long the move there takes. */
    record Shot(Vec3 cam, Vec3 at, int ticks) {}

    static Shot look(Vec3 cam, Vec3 at, int ticks) { return new Shot(cam, at, ticks); }

    /** A key at {@code cam} rotated to look at {@code at}, in Minecraft's yaw and pitch. */
    private static SceneCam.Key aim(Vec3 cam, Vec3 at, int ticks) {
        Vec3 d = at.subtract(cam);
        double hz = Math.sqrt(d.x * d.x + d.z * d.z);
        float yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(d.y, hz) * Mth.RAD_TO_DEG);
        return new SceneCam.Key(cam, yaw, pitch, ticks);
    }

    /**
     * Plays one camera move from the player's eyes through the given shots and back
     * to his eyes over {@code back} ticks.
     *
     * <p>Each segment follows a Catmull-Rom spline through the neighbouring lens
     * points, resampled every {@link #FLY_STEP} ticks, with every point pulled clear
     * of blocks while the facing slides between the shots' targets. Quick jumps over
     * a distance are kept as hard cuts.</p>
     */
    static void fly(ServerPlayer p, int back, Shot... shots) {
        ServerLevel level = p.serverLevel();
        Vec3 e = p.getEyePosition();
        // Look target eight blocks ahead of the player's view.
        Vec3 ahead = e.add(p.getViewVector(1f).scale(8.0));

        // Clamp the requested lens points before they feed the spline.
        List<Shot> k = new ArrayList<>(shots.length + 2);
        // The opening and closing entries are the player's eyes looking eight blocks ahead; the
        // first has zero ticks because the move starts there.
        k.add(new Shot(e, ahead, 0));
        // Each shot's ticks count the move into it, so a zero is raised to one; its lens point is
        // clamped here so the spline's neighbour points are clamped too.
        for (Shot s : shots) k.add(new Shot(camClamp(level, s.cam()), s.at(), Math.max(1, s.ticks())));
        k.add(new Shot(e, ahead, Math.max(1, back)));

        int n = k.size();
        List<SceneCam.Key> keys = new ArrayList<>();
        keys.add(eye(p, 0));
        for (int seg = 1; seg < n; seg++) {
            Shot a = k.get(seg - 1);
            Shot b = k.get(seg);
            boolean last = seg == n - 1;
            // Hard cut: hold the previous shot, jump, then hold the new one.
            if (cut(a, b)) {
                // Before a jump, a zero-tick key re-pins the previous shot so the camera holds it
                // instead of easing toward the next one; on the first segment the opening eye key
                // already does this.
                if (seg > 1) keys.add(aim(a.cam(), a.at(), 0));
                keys.add(last ? eye(p, b.ticks()) : aim(b.cam(), b.at(), b.ticks()));
                // Zero-tick key that pins the new shot, so the following segment starts from a
                // hard hold.
                if (!last) keys.add(aim(b.cam(), b.at(), 0));
                continue;
            }
            // Outer spline points fall back to the segment's own ends when there is no neighbour
            // or the neighbour lies across a cut, so the curve never bends toward a point the
            // camera jumps past.
            Vec3 p0 = (seg >= 2 && !cut(k.get(seg - 2), a)) ? k.get(seg - 2).cam() : a.cam();
            Vec3 p3 = (seg + 1 < n && !cut(b, k.get(seg + 1))) ? k.get(seg + 1).cam() : b.cam();

            // Resample the segment every FLY_STEP ticks.
            int steps = Math.max(1, Math.round(b.ticks() / (float) FLY_STEP));
            int done = 0;
            for (int i = 1; i <= steps; i++) {
                // Tick times are rounded from the whole segment and not per step, so the dt values
                // always add up to the shot's ticks. For example, 30 ticks in 8 steps gives dt
                // values 4,4,3,4,4,4,3,4.
                int t = Math.round((float) (b.ticks() * i) / steps);
                int dt = t - done;
                done = t;
                // The final sub-step lands exactly on the shot.
                if (i == steps) {
                    keys.add(last ? eye(p, dt) : aim(b.cam(), b.at(), dt));
                    break;
                }
                float u = (float) i / steps;
                // Leave the player's view gently on the first segment and settle back into it on the last.
                if (seg == 1)         u = u * u * (2 - u);                // slow start
                else if (last)        u = 1 - (1 - u) * (1 - u) * (1 + u); // slow finish
                // Interpolated points are clamped again, because the spline can swing outside the
                // clamped key points.
                Vec3 at = camClamp(level, catmull(p0, a.cam(), b.cam(), p3, u));
                keys.add(aim(at, a.at().lerp(b.at(), u), dt));
            }
        }
        SceneCam.play(List.of(p), new SceneCam.Path(keys, -1, true, true));
    }

    /** True if moving from {@code a} to {@code b} is a hard cut: two ticks or fewer over more than three blocks. */
    private static boolean cut(Shot a, Shot b) {
        // Both conditions are needed: a long move over many ticks stays a glide, and a short quick
        // hop stays smooth.
        return b.ticks() <= 2 && a.cam().distanceTo(b.cam()) > 3;
    }

    /**
     * Keeps a lens point inside the arena bowl, above the floor at its radius and
     * below the dome (or the open roof), then moves it toward a point above the
     * centre until the lens box is clear of blocks.
     */
    static Vec3 camClamp(ServerLevel level, Vec3 cam) {
        Vec3 c = TrialArena.centre();
        double dx = cam.x - c.x;
        double dz = cam.z - c.z;
        double r = Math.sqrt(dx * dx + dz * dz);
        // Outer radius the camera may reach.
        final double r_max = 41.4;
        // Scales the horizontal offset back onto the circle of radius r_max, keeping the bearing
        // from the centre; y is clamped later.
        if (r > r_max) { dx *= r_max / r; dz *= r_max / r; r = r_max; }
        double floor;
        if (r <= 30.0) {
            floor = 47.0;
            // With the pit open, the camera may drop into the trench between its walls.
            if (TrialOfTheRelic.pitOpened() && r > 18.5 && r < 28.5) floor = 42.0;
        } else if (r <= 33.5) {
            floor = 53.0;
        } else {
            // Just above the tier at this radius.
            floor = TrialPlan.tierTop(r) + 1.0;
        }
        // Lifts the lens off the floor surface so its 0.45 clearance box stays above it.
        floor += 0.75;
        double top;
        if (TrialOfTheRelic.roofOpened()) {
            top = 89.0;
        } else {
            // Stay under the dome, inset by the lens clearance.
            top = TrialPlan.domeTop(r) - 0.45 - 1.0;
        }
        // The Math.max keeps the clamp range valid where the dome sits lower than the floor; there
        // the floor wins.
        Vec3 at = new Vec3(c.x + dx, Mth.clamp(cam.y, floor, Math.max(floor, top)), c.z + dz);
        // Step toward a point above the centre until the lens box is clear.
        Vec3 safe = c.add(0, 9, 0);
        boolean moved = false;
        // Each step moves 0.5 blocks toward the point above the centre, up to 200 steps (100
        // blocks). It stops within half a block of that point, even if it is still blocked.
        for (int i = 0; i < 200 && !clear(level, at); i++) {
            Vec3 d = safe.subtract(at);
            double len = d.length();
            if (len < 0.5) break;
            at = at.add(d.scale(0.5 / len));
            moved = true;
        }
        // After a push, go one block further in when that spot is clear too.
        if (moved) {
            Vec3 d = safe.subtract(at);
            double len = d.length();
            // Under 1.5 blocks from the target it stays put, so the extra step cannot overshoot
            // it.
            Vec3 more = len > 1.5 ? at.add(d.scale(1.0 / len)) : at;
            if (clear(level, more)) at = more;
        }
        return at;
    }

    /** True if the lens box around {@code p} holds no fluid and no colliding block; barriers and light blocks are ignored. */
    private static boolean clear(ServerLevel level, Vec3 p) {
        final double r = 0.45;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Checks every block cell touched by a cube of half-size 0.45 around p, which is two cells
        // per axis at most.
        for (int x = Mth.floor(p.x - r); x <= Mth.floor(p.x + r); x++)
            for (int y = Mth.floor(p.y - r); y <= Mth.floor(p.y + r); y++)
                for (int z = Mth.floor(p.z - r); z <= Mth.floor(p.z + r); z++) {
                    BlockState s = level.getBlockState(m.set(x, y, z));
                    // Air, barrier and light blocks never block the lens. Barriers are skipped
                    // even though they collide.
                    if (s.isAir() || s.is(Blocks.BARRIER) || s.is(Blocks.LIGHT)) continue;
                    if (!s.getFluidState().isEmpty()) return false;
                    if (!s.getCollisionShape(level, m).isEmpty()) return false;
                }
        return true;
    }

    /** Uniform Catmull-Rom between {@code p1} and {@code p2}, {@code u} in [0,1]. */
    static Vec3 catmull(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float u) {
        double u2 = u * u, u3 = u2 * u;
        return new Vec3(
                cr(p0.x, p1.x, p2.x, p3.x, u, u2, u3),
                cr(p0.y, p1.y, p2.y, p3.y, u, u2, u3),
                cr(p0.z, p1.z, p2.z, p3.z, u, u2, u3));
    }

    private static double cr(double a, double b, double c, double d, double u, double u2, double u3) {
        // Standard uniform Catmull-Rom: u = 0 returns b and u = 1 returns c, and the tangents at
        // the ends come from (c-a)/2 and (d-b)/2.
        return 0.5 * (2 * b + (-a + c) * u + (2 * a - 5 * b + 4 * c - d) * u2 + (-a + 3 * b - 3 * c + d) * u3);
    }

    /** Stops the player's camera sequence. */
    static void cut(ServerPlayer p) {
        SceneCam.stop(p);
    }

    /** Forward a client-facing cue ({@link TrialNetwork.Fx}). */
    static void fx(ServerPlayer p, int kind, Vec3 at, int ticks,
                          float r, float r2, int color) {
        TrialNetwork.send(p, new TrialNetwork.Fx(kind, at.x, at.y, at.z, ticks, r, r2, color));
    }

    /** Sends the arena's client-side weather, spanning from the centre up 42 blocks. */
    static void weather(ServerPlayer p, int intensity, int kind) {
        Vec3 c = TrialArena.centre();
        TrialNetwork.send(p, new TrialNetwork.Storm(true, c.x, c.z,
                c.y, c.y + 42.0, intensity, kind));
    }

    // ——— the audience ———

    /** Sets the mood of every listed spectator that is still loaded. */
    static void crowd(ServerLevel level, List<UUID> crowd, int mood) {
        for (UUID id : crowd)
            if (level.getEntity(id) instanceof TrialSpectatorEntity s) s.setMood(mood);
    }

    /** Makes {@code n} randomly picked spectators cheer; ids that are not loaded are skipped. */
    static void murmur(ServerLevel level, List<UUID> crowd, int n) {
        if (crowd.isEmpty()) return;
        for (int i = 0; i < n; i++) {
            // Picks with replacement, so one spectator may cheer more than once in a call; every
            // pick still adds a cheer.
            UUID id = crowd.get(level.random.nextInt(crowd.size()));
            if (level.getEntity(id) instanceof TrialSpectatorEntity s) s.cheer();
        }
    }

    /** The crowd's roar, played above the arena centre. */
    static void roar(ServerLevel level, float vol) {
        Vec3 c = TrialArena.centre();
        level.playSound(null, c.x, c.y + 12, c.z,
                SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL, vol, 1.15f);
        level.playSound(null, c.x, c.y + 12, c.z,
                SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, vol * 0.4f, 0.6f);
        level.playSound(null, c.x, c.y + 12, c.z,
                SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(1).value(), SoundSource.NEUTRAL,
                vol * 0.6f, 0.8f);
    }

    // ——— the reveal's animations ———

    /** Bursts a gate open: removes its bars, plays the burst sound, scatters ice or iron debris and sends the burst cue. */
    static void gateBurst(ServerLevel level, ServerPlayer p, boolean north, boolean frost) {
        TrialArena.bars(level, north, false);
        Vec3 m = TrialArena.mouth(north);
        level.playSound(null, m.x, m.y, m.z, JotunRegistry.GATE_BURST.get(),
                SoundSource.HOSTILE, 3.5f, frost ? 0.8f : 1.0f);
        level.sendParticles(frost
                ? new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState())
                : new BlockParticleOption(ParticleTypes.BLOCK, Blocks.IRON_BARS.defaultBlockState()),
                m.x, m.y + 3, m.z, 120, 3.0, 3.0, 1.0, 0.25);
        fx(p, 5, new Vec3(m.x, m.y + 0.1, m.z), 22, 14f, 0f, frost ? 0xa8e6ff : 0xffe39a);
    }

    /** Puffs fog, or snow for frost, out of a gate mouth. */
    static void fog(ServerLevel level, boolean north, boolean frost) {
        Vec3 m = TrialArena.mouth(north);
        // The sign of the z velocity depends on which gate it is; with count 0 the three offsets
        // act as a velocity scaled by 1.0.
        double dir = north ? 1.0 : -1.0;     // push the cloud out of the mouth, not in
        for (int i = 0; i < 6; i++) {
            double x = m.x + (level.random.nextDouble() - 0.5) * 6.0;
            double y = m.y + level.random.nextDouble() * 2.5;
            level.sendParticles(frost ? ParticleTypes.SNOWFLAKE : ParticleTypes.CLOUD,
                    x, y, m.z, 0,
                    (level.random.nextDouble() - 0.5) * 0.25, 0.01,
                    dir * (0.45 + level.random.nextDouble() * 0.4), 1.0);
        }
        if (frost) level.sendParticles(ParticleTypes.WHITE_ASH, m.x, m.y + 1.0, m.z, 4, 2.5, 1.0, 1.5, 0.1);
    }

    /** Lights pillar {@code k} with a column of particles, a bell and a beacon sound, and a light-column cue. */
    static void ignite(ServerLevel level, ServerPlayer p, int k) {
        TrialArena.pillarLit(level, k, true);
        Vec3 c = TrialArena.pillar(k);
        // The column height uses the dome height at radius 44, which is read at the pillars' ring.
        int top = TrialPlan.domeTop(44.0);
        level.sendParticles(ParticleTypes.END_ROD, c.x, c.y + 2.0, c.z,
                30, 0.8, (top - c.y) * 0.4, 0.8, 0.02);
        level.playSound(null, c.x, c.y + 6, c.z, SoundEvents.NOTE_BLOCK_BELL.value(),
                SoundSource.NEUTRAL, 2.5f, 0.55f + k * 0.045f);
        level.playSound(null, c.x, c.y + 6, c.z, SoundEvents.BEACON_POWER_SELECT,
                SoundSource.NEUTRAL, 1.2f, 1.2f + k * 0.03f);
        fx(p, 1, new Vec3(c.x, c.y - 1.0, c.z), 50, 2.2f, (float) (top - c.y + 1.0), 0xfff0b0);
    }

    /** Frost spreading over the pit floor from both gates at the given reach, with cracking sounds every third step. */
    static void frostFront(ServerLevel level, int reach) {
        for (int g = 0; g < 2; g++) {
            Vec3 o = TrialArena.gate(g == 0);
            for (int i = 0; i < 7; i++) {
                double a = level.random.nextDouble() * Math.PI * 2;
                double x = o.x + Math.cos(a) * reach, z = o.z + Math.sin(a) * reach;
                // Samples that land off the pit floor are dropped, so fewer than seven bursts can
                // show per gate.
                if (!TrialArena.onPitFloor((int) Math.floor(x), (int) Math.floor(z))) continue;
                level.sendParticles(ParticleTypes.SNOWFLAKE, x, o.y + 0.3, z, 3, 0.6, 0.8, 0.6, 0.06);
                // Packed-ice fragments on the first sample of each gate.
                if (i == 0) level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.PACKED_ICE.defaultBlockState()), x, o.y + 0.2, z, 6, 0.8, 0.3, 0.8, 0.1);
            }
        }
        // A sound plays every third reach. Multiples of nine play the louder ice crack in place of
        // glass breaking.
        if (reach % 3 == 0) {
            Vec3 c = TrialArena.centre();
            level.playSound(null, c.x, c.y, c.z,
                    reach % 9 == 0 ? JotunRegistry.ICE_CRACK.get() : SoundEvents.GLASS_BREAK,
                    SoundSource.HOSTILE, reach % 9 == 0 ? 2.5f : 1.4f, 0.6f + level.random.nextFloat() * 0.3f);
        }
    }

    /** Erupts geyser {@code k} to the given height. */
    static void geyser(ServerLevel level, ServerPlayer p, int k, float height) {
        Vec3 g = TrialArena.geyser(k);
        fx(p, 4, g, 44, 1.6f, height, 0xff8a20);
        level.sendParticles(ParticleTypes.LAVA, g.x, g.y + 1.0, g.z, 40, 0.8, 1.0, 0.8, 0.0);
        level.sendParticles(ParticleTypes.FLAME, g.x, g.y + height * 0.6, g.z,
                30, 1.0, height * 0.3, 1.0, 0.08);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, g.x, g.y + height, g.z, 12, 1.2, 1.0, 1.2, 0.04);
        level.playSound(null, g.x, g.y, g.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 2.2f, 0.45f);
        level.playSound(null, g.x, g.y, g.z, SoundEvents.LAVA_EXTINGUISH,
                SoundSource.HOSTILE, 2.5f, 0.6f);
    }

    // ——— the fall's own composition ———

    /**
     * One tick {@code t} of the heal sequence.
     *
     * <p>At tick 0 it sends the light-column cue, puts out fire, restores air and
     * removes every harmful effect. Every ten ticks up to {@link #HEAL_T} it restores
     * a sixth of max health and some food and saturation, and at {@link #HEAL_T} it
     * plays a closing sound.</p>
     */
    static void heal(ServerLevel level, ServerPlayer p, int t) {
        if (t == 0) {
            Vec3 o = TrialArena.oculus();
            // The cue lasts 30 ticks longer than the heal. It carries the player's entity id so
            // the client can attach it, and its height reaches two blocks above the oculus.
            TrialNetwork.send(p, new TrialNetwork.Fx(6, p.getX(), p.getY() + 0.05, p.getZ(),
                    HEAL_T + 30, 2.6f, (float) (o.y - p.getY() + 2.0),
                    0xfff4c8, p.getId()));
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.NEUTRAL, 2.0f, 0.7f);
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.NEUTRAL, 2.0f, 0.5f);
            p.clearFire();
            p.setAirSupply(p.getMaxAirSupply());
            // Remove every harmful effect.
            for (MobEffectInstance e : new ArrayList<>(p.getActiveEffects()))
                if (!e.getEffect().value().isBeneficial()) p.removeEffect(e.getEffect());
        }
        // Fires at t = 0, 10, ..., 60, which is seven pulses of a sixth of max health each, enough
        // to fill from empty.
        if (t <= HEAL_T && t % 10 == 0) {
            p.heal(p.getMaxHealth() / 6f);
            p.getFoodData().setFoodLevel(Math.min(20, p.getFoodData().getFoodLevel() + 4));
            p.getFoodData().setSaturation(Math.min(20f, p.getFoodData().getSaturationLevel() + 2f));
            level.sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 1.0, p.getZ(),
                    4, 0.5, 0.8, 0.5, 0.02);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, p.getX(), p.getY() + 1.2, p.getZ(),
                    3, 0.6, 0.6, 0.6, 0.0);
        }
        if (t == HEAL_T)
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.NEUTRAL, 1.2f, 0.9f);
    }

    /** Plays a music sting to this player only. */
    static void sting(ServerPlayer p, SoundEvent sting, float vol) {
        p.playNotifySound(sting, SoundSource.MUSIC, vol, 1.0f);
    }

    /** Sends the debris cue around the arena centre; the target height travels in the colour field. */
    static void debris(ServerPlayer p, double r0, double r1, double fromY, double toY, int ticks) {
        Vec3 c = TrialArena.centre();
        // The colour argument carries the rounded target height, which is an integer.
        fx(p, 3, new Vec3(c.x, fromY, c.z), ticks, (float) r0, (float) r1, (int) Math.round(toY));
    }
}
