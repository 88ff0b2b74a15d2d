package com.melmelix.gamma.moves;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gamma.GammaActions;
import com.melmelix.gamma.GammaForm;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.kolkata.LabSounds;
import com.melmelix.power.Shred;
import com.melmelix.power.SplitShape;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Gamma thunderclap. Hold the key to charge a two-handed clap; release
 * sends a forward shockwave plus a close ring around the caster. From the
 * first charge tier a furrow of craters follows the wave, and from the
 * second the terrain in the cone is levelled and a trench is carved down
 * the aim. APEX makes every part bigger.
 */
final class GammaThunderclap {

    private GammaThunderclap() {}

    /** How long the hold-to-charge ramp takes to fill the meter. */
    static final int CHARGE_TICKS = 40;

    /** The least charge a release fires with, even on a near-instant tap. */
    static final float MIN_CHARGE = 0.12f;

    /** Charge thresholds: the furrow from tier 1, the level and trench from tier 2. */
    static final float TIER1 = 0.35f;
    static final float TIER2 = 0.60f;

    /** Half-angle of the forward cone, and how far it reaches. */
    static final double HALF_ANGLE = 48;
    static final double RANGE_MIN = 7;
    static final double RANGE_MAX = 34;
    /** Base radius of the ring around the caster. */
    static final double CLOSE = 4;

    /** Height the level cuts up to at full charge, and its greatest reach. */
    static final double LEVEL_HEIGHT = 18;
    static final double LEVEL_MAX = 48;
    /** Loose blocks flung ahead of it on a full tier-2 release. */
    static final int LEVEL_DEBRIS = 160;

    static final float DAMAGE_MIN = 40f;
    static final float DAMAGE_MAX = 300f;
    /** Block-hardness ceiling of the cone on a tier-2 release, from TIER2 to full charge. */
    static final float HARD_MIN = 1.0f;
    static final float HARD_MAX = 3.5f;

    /** Furrow crater radius near the caster and at the far end. */
    static final double FURROW_NEAR = 1.6;
    static final double FURROW_FAR = 4.8;
    /** Furrow crater depth at full strength. */
    static final double FURROW_DEEP = 3.5;
    /** Colour of the main cone. */
    static final int GLOW = 0xE8FFD8;

    /** Trench length and depth at full charge, normal and APEX; lower
     *  tier-2 charge shortens and shallows it. */
    static final double TRENCH_LEN = 110;
    static final double TRENCH_DEEP = 20;
    static final double APEX_TRENCH_LEN = 220;
    static final double APEX_TRENCH_DEEP = 40;
    /** Half-width near the hand, and at the far end at full charge (scaled
     *  down below it). */
    static final double TRENCH_NEAR = 7;
    static final double TRENCH_FAR = 16;
    static final double APEX_TRENCH_NEAR = 14;
    static final double APEX_TRENCH_FAR = 32;
    /** Length of each separately scheduled trench segment. */
    static final double TRENCH_STEP = 3;
    /** Most blocks above the ground a trench column clears. */
    static final int TRENCH_ABOVE = 24;

    static void register() {
        ServerAbilities.register(GemAbility.GAMMA_THUNDERCLAP, new AbilityHandler() {
            @Override public void hold(ServerPlayer p, boolean down) {
                GammaMoves.Move m = GammaMoves.running(p);
                if (down) {
                    // A new clap starts only if no move is running, the player is free and the
                    // ability is off cooldown.
                    if (m == null && GammaMoves.free(p)
                            && ServerAbilities.isReady(p, GemAbility.GAMMA_THUNDERCLAP)) {
                        Clap c = new Clap();
                        c.lastYaw = p.getYRot();
                        GammaMoves.start(p, c);
                    }
                } else if (m instanceof Clap c) {
                    // A hold update while a clap runs keeps it charging and refreshes the fallback
                    // aim.
                    c.held = true;
                    c.lastYaw = p.getYRot();   // the aim used if no aim push arrives
                }
            }

            @Override public void release(ServerPlayer p) {
                if (GammaMoves.running(p) instanceof Clap c) c.let(p);
            }

            @Override public int state(ServerPlayer p) {
                // 1 while charging, 0 once released or when no clap runs.
                return GammaMoves.running(p) instanceof Clap c && !c.released ? 1 : 0;
            }
        });
    }

    /** Re-aims and releases a charging clap. Ignored once released, and for
     *  a non-finite yaw. */
    static void aimRelease(ServerPlayer p, float yaw) {
        // A second release or a stray aim packet after let() does nothing.
        if (GammaMoves.running(p) instanceof Clap c && !c.released && Float.isFinite(yaw)) {
            c.aimYaw = Mth.wrapDegrees(yaw);
            c.let(p);
        }
    }

    static final class Clap implements GammaMoves.Move {
        /** The yaw pushed through aimRelease; NaN until one arrives. */
        float aimYaw = Float.NaN;
        /** The player's yaw while charging, used when no aim was pushed. */
        float lastYaw;
        float yaw;
        int ticks;
        float charge;
        boolean held = true;
        boolean released;
        float clapAt = -1;
        boolean clapped;
        boolean rang;

        @Override public GemAbility ability() { return GemAbility.GAMMA_THUNDERCLAP; }

        /** Let go: the yaw freezes here and the clap animation starts. */
        void let(ServerPlayer p) {
            // Makes let() run once, whether release or aimRelease arrives first.
            if (released) return;
            released = true;
            yaw = Float.isNaN(aimYaw) ? lastYaw : aimYaw;
            charge = Math.max(MIN_CHARGE, charge); // even an instant tap has some charge
            p.setYBodyRot(yaw);
            // Facing is held two ticks past the clap animation.
            MovesNet.face(p, yaw, GammaActions.length(BruteAction.THUNDERCLAP) + 2);
            GammaActions.play(p, BruteAction.THUNDERCLAP, charge);
            // The clap timeline restarts at 0; the hit lands when it crosses 3.2.
            clapAt = 0;
            GammaMoves.sound(p.serverLevel(), p.getEyePosition(),
                    SoundEvents.PLAYER_ATTACK_SWEEP, 1.4f, 0.5f);
        }

        @Override public boolean tick(ServerPlayer p) {
            ticks++;
            ServerLevel level = p.serverLevel();

            if (!released) {
                charging(p, level);
                return false;
            }

            float before = clapAt;
            float now = ++clapAt;
            GammaMoves.root(p, 0.85);
            GammaMoves.hang(p, 0.08);
            p.setYBodyRot(yaw);       // re-asserted every tick of the clap

            // The hit and the cooldown happen once, on the tick the timeline passes 3.2, so the
            // cooldown starts only when the clap fires.
            if (!clapped && GammaMoves.crossed(before, now, 3.2f)) {
                clapped = true;
                clap(p, level, charge, yaw);
                ServerAbilities.startCooldown(p, GemAbility.GAMMA_THUNDERCLAP);
            }
            // The move ends once the clap animation's length has passed.
            return now >= GammaActions.length(BruteAction.THUNDERCLAP);
        }

        private void charging(ServerPlayer p, ServerLevel level) {
            // Charge rises by 1/40 a tick, so 40 ticks fill it: tier 1 at tick 14, tier 2 at tick
            // 24.
            charge = Math.min(1f, charge + 1f / CHARGE_TICKS);
            GammaActions.play(p, BruteAction.THUNDERCLAP_CHARGE, charge);
            GammaMoves.root(p, 0.75);
            GammaMoves.hang(p, 0.12);

            // Where the hands are: just ahead and apart, spread with body size.
            float size = GammaMoves.size(p);
            Vec3 l = GammaMoves.front(p, 0.2, 2.6).add(sideways(p, 1.9 * size));
            Vec3 r = GammaMoves.front(p, 0.2, 2.6).add(sideways(p, -1.9 * size));

            // A gathering knot of mist drawn in around each hand, denser as
            // the meter fills.
            int n = 2 + Math.round(charge * 4);
            for (int i = 0; i < n; i++) {
                for (Vec3 hand : new Vec3[] {l, r}) {
                    double a = level.random.nextDouble() * (float) (Math.PI * 2);
                    double b = level.random.nextDouble() * Math.PI;
                    double rad = (2.0 + 2.0 * charge) * size;
                    Vec3 off = new Vec3(Math.sin(b) * Math.cos(a),
                                        Math.cos(b), Math.sin(b) * Math.sin(a)).scale(rad);
                    Vec3 from = hand.add(off);
                    Vec3 v = off.scale(-0.12); // drawing in
                    level.sendParticles(ParticleTypes.CLOUD, from.x, from.y, from.z,
                            0, v.x, v.y, v.z, 1.0);
                }
            }
            if (charge > 0.5f && ticks % 2 == 0) {
                DustParticleOptions dust = new DustParticleOptions(
                        new Vector3f(0.9f, 1.0f, 0.85f), 1.2f + charge);
                level.sendParticles(dust, l.x, l.y, l.z, 2, 0.15, 0.15, 0.15, 0);
                level.sendParticles(dust, r.x, r.y, r.z, 2, 0.15, 0.15, 0.15, 0);
            }

            if (ticks % 6 == 1) {
                GammaMoves.sound(level, p.position(), SoundEvents.WARDEN_HEARTBEAT,
                        0.8f + charge, 0.5f + 0.4f * charge);
                GammaMoves.sound(level, p.position(), LabSounds.RUMBLE.get(),
                        0.5f + 0.8f * charge, 0.6f + 0.3f * charge);
            }
            if (ticks % 4 == 0) {
                GammaMoves.shake(level, p.position(), 12 + 12.0 * charge, 6,
                        0.08f + 0.2f * charge, p, 0.05f + 0.12f * charge);
            }
            // The full-charge chime plays once per clap.
            if (charge >= 1f && !rang) {
                rang = true;
                GammaMoves.sound(level, p.getEyePosition(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, 1.5f, 0.5f);
                GammaMoves.sound(level, p.getEyePosition(),
                        SoundEvents.BEACON_POWER_SELECT, 1.0f, 0.6f);
                level.sendParticles(ParticleTypes.FLASH, l.x, l.y, l.z, 1, 0, 0, 0, 0);
                level.sendParticles(ParticleTypes.FLASH, r.x, r.y, r.z, 1, 0, 0, 0, 0);
            }
            if (charge >= 1f && ticks % 3 == 0) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, l.x, l.y, l.z, 3, 0.3, 0.3, 0.3, 0.1);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, r.x, r.y, r.z, 3, 0.3, 0.3, 0.3, 0.1);
            }
        }

        @Override public void end(ServerPlayer p, boolean interrupted) {
            GammaMoves.root(p, 0);
            // Only a clap animation is stopped, so one another move started is left running.
            if (GammaActions.current(p) == BruteAction.THUNDERCLAP_CHARGE
                    || GammaActions.current(p) == BruteAction.THUNDERCLAP) GammaActions.stop(p);
        }
    }

    // ---- the shockwave geometry (shared with nothing: only the clap) -----

    private static Vec3 sideways(ServerPlayer p, double by) {
        // Uses body yaw, not the head yaw, so the hands follow the body.
        float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
        return new Vec3(Mth.cos(yaw) * by, 0, Mth.sin(yaw) * by);
    }

    /** The furrow: a line of craters along the wave's path, each scheduled
     *  through [Ruin.later] for the tick the wave reaches it at [speed], so
     *  they go off closest-first. Size scales with charge and player size. */
    private static void furrow(ServerPlayer p, ServerLevel level, Vec3 feet, Vec3 dir,
            double range, double speed, float charge, float size) {
        if (!Ruin.allowed(level)) return;
        // 0 at TIER1 up to 1 at full charge.
        float k = (charge - TIER1) / (1f - TIER1);
        double step = 2.6 * Math.max(1.0, size * 0.75);
        double start = 2.2 * size;
        // The furrow runs further along the cone with more charge.
        double end = range * (0.55 + 0.35 * k);
        UUID id = p.getUUID();
        final MinecraftServer server = level.getServer();
        for (double d = start, i = 0; d <= end; d += step, i++) {
            // Progress along the furrow from 0 to 1; the max(1, ...) guards a furrow shorter than
            // one block.
            final double f = (d - start) / Math.max(1.0, end - start);
            // Scattered across the cone's width rather than one clean line
            // down the middle.
            double side = (level.random.nextDouble() - 0.5) * step * 0.5;
            final Vec3 at = feet.add(dir.scale(d)).add(-dir.z * side, 0, dir.x * side);
            // Radius grows from [FURROW_NEAR] to [FURROW_FAR] along the
            // furrow; depth shrinks towards the far end.
            final double r = Mth.lerp(f, FURROW_NEAR, FURROW_FAR) * (0.55 + 0.45 * k)
                    * Math.max(1.0, size * 0.8);
            final double deep = FURROW_DEEP * (0.35 + 0.65 * k) * (1.0 - 0.45 * f)
                    * Math.max(1.0, size * 0.75);
            int debris = (int) Math.round((4 + 10 * k) * (1.0 - 0.3 * f));
            final Vec3 push = dir.scale(0.4 + 0.6 * k);
            // Whole ticks: the crater fires in the tick the wave crosses it.
            int when = (int) Math.floor(d / speed);
            Ruin.later(when, () -> {
                ServerPlayer owner = server.getPlayerList().getPlayer(id);
                // Skipped if the caster has logged out or changed level before the crater's tick.
                if (owner == null || owner.level() != level) return;
                BlockPos g = Shockwave.ground(level, at.x, at.y, at.z);
                // No ground under this spot means no crater.
                if (g == null) return;
                // Centred on the ground top, debris pushed along the aim.
                Ruin.crater(level, owner, new Vec3(at.x, g.getY() + 1.0, at.z),
                        r, deep, 1.5 + r * 0.4, debris, 0.45 + 0.35 * k, push);
            });
        }
    }

    /** The level: the terrain columns in the forward cone are cut down from
     *  a height above the feet to a shallow floor below them and handed to
     *  [Shred], each released on the tick the wave reaches it at [speed].
     *  Reach and height shrink on terrain that isn't ruined yet, and a share
     *  of the lifted blocks is flung ahead as debris. */
    static void level(ServerPlayer p, ServerLevel level, Vec3 feet, Vec3 dir,
            double range, double speed, float charge, boolean apex) {
        if (!Ruin.allowed(level)) return;
        // 0 at TIER2 up to 1 at full charge. Clamped, though only tier-2 releases call this.
        float k = Mth.clamp((charge - TIER2) / (1f - TIER2), 0f, 1f);
        float ruin = GammaMoves.ruin(p);
        // Reach is capped at LEVEL_MAX. For example, range 34, k = 1 and ruin = 1 would give 34.
        // Low ruin cuts it down to as little as a quarter.
        double reach = Math.min(LEVEL_MAX, range * (0.45 + 0.55 * k)
                * (0.25 + 0.75 * ruin));
        double height = LEVEL_HEIGHT * (0.35 + 0.65 * k) * (0.3 + 0.7 * ruin)
                * (apex ? 1.5 : 1.0);
        // Floor depth below the feet, in blocks: up to 2, or 3 for APEX, thinning to 0 at the far
        // edge.
        int scrape = (int) Math.round((apex ? 3.0 : 2.0) * k * ruin);
        if (reach < 3 || height < 1.5) return;           // too small to bother
        final double cos = Math.cos(Math.toRadians(HALF_ANGLE));
        final int fy = Mth.floor(feet.y);
        int r = (int) Math.ceil(reach);
        int cx = Mth.floor(feet.x), cz = Mth.floor(feet.z);
        // Columns as x, z, top y, floor y, release tick.
        List<int[]> cols = new ArrayList<>();
        for (int x = cx - r; x <= cx + r; x++)
        for (int z = cz - r; z <= cz + r; z++) {
            double dx = x + 0.5 - feet.x, dz = z + 0.5 - feet.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            if (d > reach || d < 1.5) continue;          // the hand's own patch holds
            // Drops columns outside the cone: the cosine of the angle to the aim must be at least
            // cos(HALF_ANGLE).
            if ((dx * dir.x + dz * dir.z) / d < cos) continue;
            // Unloaded chunks are skipped rather than loaded.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            double f = d / reach;
            // Ragged edges: noise leaves some columns standing near the far
            // boundary and near the cone's flanks.
            double side = 1.0 - ((dx * dir.x + dz * dir.z) / d - cos) / (1.0 - cos);
            double n = noise(x, z);
            // Past 80% of the reach, a column survives more often the further out it is; at the
            // edge (f = 1) noise below 0.8 keeps it.
            if (f > 0.8 && n < (f - 0.8) * 4.0) continue;
            if (side > 0.85 && n < (side - 0.85) * 5.0) continue;
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
            // The cut never goes above the surface, nor above a height
            // measured from the caster's feet.
            int top = Math.min(surface, fy + (int) Math.round(height
                    * (1.0 - 0.35 * f) * (0.8 + 0.4 * n)));
            int bottom = fy - (int) Math.round(scrape * (1.0 - f));
            if (top < bottom) continue;
            // One tick later than the wave reaches it, so the debris scheduled at tick - 1 fires
            // before its column is cut.
            int tick = (int) Math.floor(d / speed) + 1;
            cols.add(new int[] {x, z, top, bottom, tick});
        }
        if (cols.isEmpty()) return;

        // Shred takes x, z, top, bottom packed flat, with a release tick per column.
        cols.sort((a, b) -> Integer.compare(a[4], b[4]));
        // Columns are sorted by release tick before packing, so the flat x, z, top, bottom array
        // and the release array stay index-aligned and run earliest-first.
        int[] packed = new int[cols.size() * 4];
        // Each release entry is the tick for the same column as packed[i * 4 .. i * 4 + 3]; both
        // arrays must keep that pairing.
        int[] release = new int[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            int[] c = cols.get(i);
            System.arraycopy(c, 0, packed, i * 4, 4);
            release[i] = c[4];
        }

        // Flung debris from random columns that rise above the feet.
        int debris = Math.round(LEVEL_DEBRIS * (0.2f + 0.8f * k) * ruin * (apex ? 1.5f : 1));
        final UUID id = p.getUUID();
        final MinecraftServer server = level.getServer();
        for (int i = 0; i < debris; i++) {
            int[] c = cols.get(level.random.nextInt(cols.size()));
            // Columns that do not rise above the feet give no debris; that roll is lost, so fewer
            // than debris blocks may fly.
            if (c[2] <= fy) continue;
            int y = fy + 1 + level.random.nextInt(Math.max(1, c[2] - fy));
            BlockPos at = new BlockPos(c[0], y, c[1]);
            // Flung outward from the caster and along the aim.
            Vec3 out = new Vec3(c[0] + 0.5 - feet.x, 0,
                    c[1] + 0.5 - feet.z).normalize();
            double sp = (0.7 + 1.1 * k) * (0.6 + 0.4 * level.random.nextDouble());
            Vec3 v = out.scale(sp).add(dir.scale(0.4 * sp))
                    .add(0, 0.45 + 0.6 * level.random.nextDouble() * k, 0);
            // One tick before its column is released.
            Ruin.later(Math.max(0, c[4] - 1), () -> {
                ServerPlayer owner = server.getPlayerList().getPlayer(id);
                if (owner == null || owner.level() != level) return;
                // Only blocks that are still there get smashed.
                if (!level.getBlockState(at).isAir()) Ruin.smash(level, owner, at, v);
            });
        }

        Shred.as(p, () -> Shred.columns(level, packed, release));
    }

    /** The trench: a long trough carved down the aim on a tier-2 release.
     *  Its length, depth and far width grow with charge; APEX doubles it. */
    static void trench(ServerPlayer p, ServerLevel level, Vec3 feet, Vec3 dir,
            double speed, float charge, boolean apex, float size) {
        if (!Ruin.allowed(level)) return;
        float k = Mth.clamp((charge - TIER2) / (1f - TIER2), 0f, 1f);
        double share = 0.35 + 0.65 * k;
        double length = (apex ? APEX_TRENCH_LEN : TRENCH_LEN) * share;
        double deep = (apex ? APEX_TRENCH_DEEP : TRENCH_DEEP) * share;
        double near = apex ? APEX_TRENCH_NEAR : TRENCH_NEAR;
        double far = (apex ? APEX_TRENCH_FAR : TRENCH_FAR) * (0.7 + 0.3 * k);
        carve(p, level, feet, dir, speed, 1.2 * size + 0.5, length, deep, near, far, apex);
    }

    /** Splits the trench into [TRENCH_STEP]-long segments, each scheduled
     *  for the tick the wave reaches it. */
    static void carve(ServerPlayer p, ServerLevel level, Vec3 feet, Vec3 dir,
            double speed, double start, double length, double deep, double near, double far,
            boolean apex) {
        if (!Ruin.allowed(level) || length < 1 || deep < 1) return;
        // The small lift keeps feet standing exactly on a block top from flooring one block too
        // low.
        int ref = Mth.floor(feet.y + 0.01) - 1;          // the block under the feet
        // One seed for the whole trench, so every segment meanders along the same curve and the
        // pieces line up.
        long seed = level.random.nextLong();
        UUID id = p.getUUID();
        final MinecraftServer server = level.getServer();
        int seg = 0;
        // A trench 110 long starting at 3 makes 37 segments of at most 3 blocks; the last is cut
        // short at start + length.
        for (double d0 = start; d0 < start + length; d0 += TRENCH_STEP, seg++) {
            final double a0 = d0;
            final double a1 = Math.min(start + length, d0 + TRENCH_STEP);
            final int n = seg;
            // Scheduled by whole ticks of wave travel from the feet: at speed 2.4, a segment
            // starting at 12 fires on tick 5.
            Ruin.later((int) Math.floor(d0 / speed), () -> {
                ServerPlayer owner = server.getPlayerList().getPlayer(id);
                // Checked again when the segment fires, because the owner can leave, change
                // dimension or have ruin turned off after the clap.
                if (owner == null || owner.level() != level || !Ruin.allowed(level)) return;
                trenchSegment(owner, level, feet, dir, ref, a0, a1, start, length, deep,
                        near, far, seed, n, apex);
            });
        }
    }

    /** One segment of the trench, from [a0] to [a1] along the aim: a rounded
     *  cross-section that meanders a little, widens from [near] to [far]
     *  and tapers at both ends. */
    private static void trenchSegment(ServerPlayer p, ServerLevel level, Vec3 feet, Vec3 dir,
            int ref, double a0, double a1, double start, double length, double deep,
            double near, double far, long seed, int seg, boolean apex) {
        // The aim is flattened and renormalised; the 1e-6 floor keeps a vertical or zero aim from
        // dividing by zero.
        double norm = 1.0 / Math.max(1e-6, Math.sqrt(dir.x * dir.x + dir.z * dir.z));
        double dx = dir.x * norm, dz = dir.z * norm;
        // Bounding box of the segment, with room for the widest half-width.
        double maxHalf = far * 1.2 + 3.0;
        double[] xs = {feet.x + dx * a0 - dz * maxHalf, feet.x + dx * a0 + dz * maxHalf,
                feet.x + dx * a1 - dz * maxHalf, feet.x + dx * a1 + dz * maxHalf};
        double[] zs = {feet.z + dz * a0 + dx * maxHalf, feet.z + dz * a0 - dx * maxHalf,
                feet.z + dz * a1 + dx * maxHalf, feet.z + dz * a1 - dx * maxHalf};
        int x0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE;
        int z0 = Integer.MAX_VALUE, z1 = Integer.MIN_VALUE;
        for (int i = 0; i < 4; i++) {
            x0 = Math.min(x0, Mth.floor(xs[i]));
            x1 = Math.max(x1, Mth.floor(xs[i]));
            z0 = Math.min(z0, Mth.floor(zs[i]));
            z1 = Math.max(z1, Mth.floor(zs[i]));
        }
        // Columns as x, z, top y, floor y, ground y.
        List<int[]> cols = new ArrayList<>();
        new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++)
        for (int z = z0; z <= z1; z++) {
            double rx = x + 0.5 - feet.x, rz = z + 0.5 - feet.z;
            double t = rx * dx + rz * dz;                 // distance along the aim
            // Half-open interval, so a column on a segment boundary belongs to exactly one
            // segment.
            if (t < a0 || t >= a1) continue;
            double f = Mth.clamp((t - start) / Math.max(1.0, length), 0.0, 1.0);
            // The meander shifts the centre line by a sine of the distance along the aim, with a
            // phase from the low byte of the seed; it swings up to 0.6 near the start and up to
            // 2.0 at the far end.
            double centre = Math.sin(t * 0.09 + (seed & 0xFFL)) * (0.6 + 1.4 * f);
            double across = rx * -dz + rz * dx - centre;
            // Half-width widens from near to far and is varied per two-block slice and per column.
            // This can exceed far by up to 20% plus a little; maxHalf leaves room for that.
            double half = Mth.lerp(f, near, far) * (0.85 + 0.3 * noise(Mth.floor(t * 0.5), (int) (seed >> 8)))
                    + (noise(x, z) - 0.5) * 1.2;
            if (Math.abs(across) > half) continue;
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int g = SplitShape.ground(level, x, z, ref);
            // No ground found for this column falls back to the block under the caster's feet.
            if (g == Integer.MIN_VALUE) g = ref;
            // A rounded cross-section: 1 on the centre line, 0 at the edge. At across = half / 2
            // it is sqrt(0.75), about 0.87.
            double profile = Math.sqrt(Math.max(0.0, 1.0 - across / half * (across / half)));
            // Shallow at the start, tapering over the last fifth.
            double ends = Math.min(Mth.clamp(0.45 + f * 6.0, 0.0, 1.0),
                    Mth.clamp((1.0 - f) / 0.2, 0.15, 1.0));
            // Every column in the trench loses at least one block, even at the very edge.
            int down = Math.max(1, (int) Math.round(deep * (0.25 + 0.75 * profile) * ends
                    * (0.88 + 0.24 * noise(x * 3, z * 5))));
            int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
            // Top is held between the ground and TRENCH_ABOVE blocks over it; with ground at 64
            // and a surface at 100 the cut starts at 88.
            int top = Mth.clamp(surface, g, g + TRENCH_ABOVE);
            // Floor is g - down + 1, so a depth of 1 takes only the ground block itself; the fifth
            // entry (ground y) is not packed and is used only for debris.
            cols.add(new int[] {x, z, top, g - down + 1, g});
        }
        if (cols.isEmpty()) return;

        // A few ground blocks thrown out to either side of the trench.
        int debris = Math.min(cols.size(), apex ? 8 : 5);
        for (int i = 0; i < debris; i++) {
            int[] c = cols.get(level.random.nextInt(cols.size()));
            BlockPos at = new BlockPos(c[0], c[4], c[1]);
            double ox = c[0] + 0.5 - feet.x, oz = c[1] + 0.5 - feet.z;
            double across = ox * -dz + oz * dx;
            double out = across >= 0 ? 1 : -1;
            Vec3 v = new Vec3(-dz * out * (0.3 + 0.5 * level.random.nextDouble()) + dx * 0.35,
                    0.7 + 0.8 * level.random.nextDouble() * (apex ? 1.4 : 1.0),
                    dx * out * (0.3 + 0.5 * level.random.nextDouble()) + dz * 0.35);
            Ruin.smash(level, p, at, v);
        }

        int[] packed = new int[cols.size() * 4];
        for (int i = 0; i < cols.size(); i++) {
            System.arraycopy(cols.get(i), 0, packed, i * 4, 4);
        }
        // Every release tick is zero here: the segment itself already waits for the wave through
        // Ruin.later, so its columns all go at once.
        int[] release = new int[cols.size()];
        Shred.as(p, () -> Shred.columns(level, packed, release));

        // Dust, smoke and sound at the segment's middle.
        double mid = (a0 + a1) * 0.5;
        Vec3 spot = new Vec3(feet.x + dx * mid, ref + 1.2, feet.z + dz * mid);
        BlockState gs = level.getBlockState(BlockPos.containing(spot.x, ref, spot.z));
        if (gs.isAir()) gs = Blocks.DIRT.defaultBlockState();
        double spread = Mth.lerp(Mth.clamp((mid - start) / Math.max(1.0, length), 0.0, 1.0), near, far) * 0.6;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, gs), spot.x, spot.y, spot.z,
                apex ? 90 : 55, spread, 0.6, spread, 0.4);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, spot.x, spot.y, spot.z,
                apex ? 10 : 6, spread * 0.8, 0.3, spread * 0.8, 0.04);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, spot.x, spot.y - 0.5, spot.z,
                apex ? 16 : 9, spread, 0.4, spread, 0.05);
        if (seg % 2 == 0) {
            GammaMoves.sound(level, spot, SoundEvents.DEEPSLATE_BREAK, 3.0f,
                    0.45f + level.random.nextFloat() * 0.2f);
            GammaMoves.sound(level, spot, SoundEvents.GRAVEL_BREAK, 2.5f,
                    0.5f + level.random.nextFloat() * 0.2f);
        }
        if (seg % 4 == 0) {
            GammaMoves.sound(level, spot, SoundEvents.GENERIC_EXPLODE, apex ? 4.0f : 3.0f,
                    0.45f + level.random.nextFloat() * 0.1f);
            GammaMoves.sound(level, spot, SoundEvents.WARDEN_DIG, 3.0f, 0.45f);
            GammaMoves.shake(level, spot, apex ? 40.0 : 28.0, 8, apex ? 0.6f : 0.4f, p,
                    apex ? 0.25f : 0.15f);
        }
    }

    /** Deterministic hash noise in [0, 1] for a column. */
    private static double noise(int x, int z) {
        // The same column always gives the same value, so ragged edges and the trench's width stay
        // put from call to call.
        long h = x * 73856093L ^ z * 83492791L;
        h = (h ^ (h >>> 13)) * 1540483477L;
        h ^= h >>> 15;
        return (h & 0xFFFF) / 65535.0;
    }

    /** The clap itself: the forward cone and the close ring, plus the
     *  furrow, level and trench as charge unlocks them, then the effects. */
    static void clap(ServerPlayer p, ServerLevel level, float charge, float yaw) {
        float size = GammaMoves.size(p);
        float fx = GammaMoves.fx(p);
        boolean apex = GammaForm.isApex(p);
        float yr = yaw * Mth.DEG_TO_RAD;
        // Yaw 0 points to +z and yaw 90 to -x, matching how the player faces.
        Vec3 dir = new Vec3(-Mth.sin(yr), 0, Mth.cos(yr));
        Vec3 hands = p.position().add(dir.scale(1.6 * size)).add(0, 2.5 * size, 0);
        /** APEX reaches half again as far. */
        double range = Mth.lerp(charge, RANGE_MIN, RANGE_MAX) * (apex ? 1.5 : 1.0);
        float damage = GammaMoves.damage(p, Mth.lerp(charge, DAMAGE_MIN, DAMAGE_MAX));
        /** Knockback and lift scale with charge too. */
        double push = 1.4 + 3.6 * charge;
        double lift = 0.5 + 0.9 * charge;
        // Tier 2 from charge 0.60, tier 1 from 0.35, otherwise tier 0.
        int tier = charge >= TIER2 ? 2 : charge >= TIER1 ? 1 : 0;
        // Wave height scales with charge and size.
        double height = (2.5 + 4.5 * charge) * size;

        /** The waves start where the caster stands, not at the hands. */
        Vec3 feet = p.position();
        double speed = 1.6 + 0.8 * charge;          // a harder clap travels faster

        // Below tier 2 a fixed low hardness ceiling; from tier 2 it grows
        // with charge, doubled for APEX.
        float hard = tier < 2 ? 0.8f
                : Mth.lerp((charge - TIER2) / (1f - TIER2), HARD_MIN, HARD_MAX) * (apex ? 2f : 1f);

        // The main forward cone.
        Shockwave.Wave cone = Shockwave.start(new Shockwave.Wave(level, p, feet,
                        dir, HALF_ANGLE, range, speed, damage, push, lift, tier, height)
                .breaking(hard, 48 + Math.round(160 * charge)), GLOW);

        // Terrain effects unlock with the charge tiers.
        if (charge >= TIER1) furrow(p, level, feet, dir, range, speed, charge, size);
        if (charge >= TIER2) {
            level(p, level, feet, dir, range, speed, charge, apex);
            trench(p, level, feet, dir, speed, charge, apex, size);
        }

        // A weaker close ring all around the caster, linked to the cone.
        Shockwave.start(new Shockwave.Wave(level, p, feet, null,
                180, 4.0 * size + 2.0 * charge, 1.2,
                damage * 0.6f, push * 0.7, lift * 0.8,
                tier > 0 ? 1 : 0, 2.5 * size).sharing(cone), 0xC8FF3C);

        MovesNet.clap(level, hands, dir, charge, size);
        level.sendParticles(ParticleTypes.FLASH, hands.x, hands.y, hands.z, 2, 0.1, 0.1, 0.1, 0);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, hands.x, hands.y, hands.z, 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.GUST_EMITTER_LARGE, hands.x, hands.y, hands.z, 1, 0, 0, 0, 0);

        // A pressure front down the cone, longer the wider the reach.
        for (int i = 1; i <= Math.round(range * 0.6); i++) {
            Vec3 at = hands.add(dir.scale(i * 1.6)).subtract(0, Math.min(1.5, i * 0.12), 0);
            if (i % 2 == 1) level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            // The cloud spreads wider further out.
            double spread = 0.4 + i * 0.35;
            level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z,
                    4 + Math.round(6 * charge), spread, spread * 0.5, spread, 0.12);
        }

        GammaMoves.sound(level, hands, SoundEvents.WARDEN_SONIC_BOOM, 2.5f, 0.55f + 0.2f * (1f - charge));
        GammaMoves.sound(level, hands, SoundEvents.GENERIC_EXPLODE, 2.0f + 2.0f * charge, 0.5f);
        GammaMoves.sound(level, hands, SoundEvents.LIGHTNING_BOLT_THUNDER, 1.5f + 2.0f * charge, 0.6f);
        GammaMoves.sound(level, hands, SoundEvents.WIND_CHARGE_BURST, 2.0f, 0.5f);
        GammaMoves.sound(level, hands, SoundEvents.MACE_SMASH_GROUND_HEAVY, 2.0f, 0.6f);
        GammaMoves.sound(level, hands, SoundEvents.ANVIL_LAND, 0.8f, 0.4f);

        // Screen shake scaled smoothly by charge.
        double shakeRange = 24 + 30.0 * charge * fx;
        GammaMoves.shake(level, hands, shakeRange, 16 + Math.round(10 * charge),
                0.6f + 0.9f * charge, p, 0.35f + 0.4f * charge);
        // A white flash at the hands, wider and longer with charge.
        GammaMoves.flash(level, hands, 10 + 14.0 * charge, 0xFFFFFF,
                3 + Math.round(4 * charge));
    }
}
