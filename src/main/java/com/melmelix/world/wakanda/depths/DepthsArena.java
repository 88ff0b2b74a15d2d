/*
 * Runs the depths boss arena as a single shared instance. Boss-fight calls through UltronArena
 * change the terrain (conduit plates, platforms, machines, floor rings, the oculus grate and the
 * glass), play effects, and record what changed in static bit sets and flags. Timed steps wait in
 * TASKS and surge windows wait in SURGES; onServerTick advances both on the Wakanda level and also
 * runs the restore checks once a second. Changes set a per-level saved flag, so the first check
 * that finds the centre chunk loaded after a restart rewrites the arena. Otherwise the arena is
 * rewritten once it has stood touched and empty for 30 seconds.
 */
package com.melmelix.world.wakanda.depths;

import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.quantum.realm.chronopolis.ChronopolisGen;
import com.melmelix.ultron.UltronArena;
import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.depths.vision.VisionBody;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * The depths arena's live state: eight conduits, ten collapsible platforms,
 * six exploding machines, three surge rings, the oculus grate and the
 * observation glass.
 *
 * <p>Whether the terrain has been changed is kept in an arena-owned
 * {@link SavedData}. {@link #restoreNow} rewrites the arena box and clears
 * every flag; it runs once the site is loaded after a restart with changed
 * terrain, and after the arena has stood empty for 30 seconds.</p>
 */
@EventBusSubscriber(modid = "melmelix")
public final class DepthsArena implements UltronArena {

    /**
     * Private so that INSTANCE is the only object; all arena state lives in static fields, so a
     * second instance would share it anyway.
     */
    private DepthsArena() {
    }

    /**
     * The arena handed to the boss code; its UltronArena methods read and write the static state
     * below.
     */
    public static final DepthsArena INSTANCE = new DepthsArena();

    /** The box rewritten by {@link #restoreNow}. */
    public static final int[] ARENA_BOX = DepthsSite.arenaBox();

    /**
     * Sits at floor height, the same as floorY. The block loops use x 900 and z 1568 as their
     * origin, and the .5 puts the centre in the middle of that column.
     */
    private static final Vec3 CENTRE =
            new Vec3(900.5, -177.0, 1568.5);

    private static final DustParticleOptions BLUE =
            new DustParticleOptions(new Vector3f(0.35f, 0.8f, 1.0f), 1.4f);
    private static final DustParticleOptions WHITE =
            new DustParticleOptions(new Vector3f(0.85f, 0.95f, 1.0f), 1.8f);

    /** Platforms fallen since the last restore. */
    private static final BitSet FALLEN = new BitSet();
    /** Machines exploded since the last restore. */
    private static final BitSet BLOWN = new BitSet();
    /** Conduits currently overloaded. */
    private static final BitSet HOT = new BitSet();
    private static boolean oculusOpen;
    private static boolean glassBroken;
    private static boolean checkedBoot;
    /**
     * Counts up in steps of 20, because it is only updated on the once-a-second check in
     * onServerTick.
     */
    private static int emptyTicks;

    /** A deferred action, due at server tick {@code at}. Not persisted. */
    private record Task(int at, Runnable run) {
    }

    /**
     * restoreNow clears this, so a queued platform cut or machine blast cannot run against freshly
     * rewritten terrain after FALLEN and BLOWN have been reset.
     */
    private static final List<Task> TASKS = new ArrayList<>();

    /** In-flight conduit surges: {ring, ends-at tick, starts-at tick, hot-set}. */
    private static final List<int[]> SURGES = new ArrayList<>();

    // ------------------------------------------------------------------ //
    // Persistent fact
    // ------------------------------------------------------------------ //

    /** Whether the arena's terrain has been changed since the last restore. */
    static final class Saved extends SavedData {
        /**
         * True from the first terrain change until restoreNow has rewritten the box; saved with
         * the level so a restart can tell that the arena was left changed.
         */
        boolean dirty;

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.putBoolean("dirty", dirty);
            return tag;
        }

        static Saved read(CompoundTag tag, HolderLookup.Provider registries) {
            Saved s = new Saved();
            // getBoolean yields false for a missing key, so a level with no stored record starts
            // out clean.
            s.dirty = tag.getBoolean("dirty");
            return s;
        }
    }

    /**
     * Saved::new makes a clean record the first time and Saved::read loads a stored one; the null
     * passes no data-fixer type.
     */
    private static Saved saved(ServerLevel level) {
        // Every level uses the same name, "melmelix_depths", but each level's data storage
        // keeps its own copy, and only the Wakanda level is ever passed in.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Saved::new, Saved::read, null), "melmelix_depths");
    }

    private static void dirty(ServerLevel level) {
        Saved s = saved(level);
        // setDirty is called only when the flag actually flips, so repeated changes during a fight
        // do not keep scheduling the record to be saved.
        if (!s.dirty) {
            s.dirty = true;
            s.setDirty();
        }
    }

    /**
     * Stores an absolute server tick. The task runs on the first onServerTick pass whose tick
     * count has reached it, so a delay of 0 still waits for that handler.
     */
    private static void later(ServerLevel level, int ticks, Runnable run) {
        TASKS.add(new Task(level.getServer().getTickCount() + ticks, run));
    }

    // ------------------------------------------------------------------ //
    // UltronArena
    // ------------------------------------------------------------------ //

    @Override public Vec3 centre() { return CENTRE; }
    /**
     * Horizontal reach of the arena around CENTRE, in blocks; the floor and ceiling below bound it
     * vertically.
     */
    @Override public double radius() { return 44.0; }
    @Override public double floorY() { return -177.0; }
    @Override public double ceilingY() { return -120.0; }
    /**
     * Eight blocks toward -z from the centre, on the floor.
     */
    @Override public Vec3 bossSpawn() { return CENTRE.add(0.0, 0.0, -8.0); }

    /**
     * Converts each {x, y, z} triple into a Vec3, keeping the order of the input.
     */
    private static List<Vec3> vecs(List<double[]> in) {
        List<Vec3> out = new ArrayList<>();
        for (double[] d : in) out.add(new Vec3(d[0], d[1], d[2]));
        return out;
    }

    @Override public List<Vec3> doors() { return vecs(com.melmelix.world.wakanda.depths.ArenaGeo.doors()); }
    @Override public List<Vec3> conduits() { return vecs(com.melmelix.world.wakanda.depths.ArenaGeo.conduits()); }
    @Override public List<Vec3> debris() { return vecs(com.melmelix.world.wakanda.depths.ArenaGeo.debris()); }

    @Override
    public void overload(ServerLevel level, int conduit, boolean on) {
        // Indices 0..7 are accepted, and nothing happens outside the Wakanda level.
        if (conduit < 0 || conduit >= 8 || !Wakanda.isLevel(level)) return;
        int[] c = com.melmelix.world.wakanda.depths.ArenaGeo.conduitCell(conduit);
        BlockState hot = ChronopolisGen.state(DM.HOT);
        BlockState plate = ChronopolisGen.state(DM.PLATE);
        BlockState core = ChronopolisGen.state(DM.CONDUIT);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Rewrites the 3x3 patch of floor at y -178 centred on the conduit's cell offset from the
        // arena origin. Flags 18 send the change to clients without neighbour shape updates.
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            pos.set(900 + c[0] + a, -178, 1568 + c[1] + b);
            // Switching on turns all nine cells hot. Switching off puts the conduit core back in
            // the middle and plate around it.
            level.setBlock(pos, on ? hot : (a == 0 && b == 0 ? core : plate), 18);
        }
        HOT.set(conduit, on);
        Vec3 at = new Vec3(900 + c[0] + 0.5, -176.8,
                1568 + c[1] + 0.5);
        // Only switching on marks the terrain as changed; switching off puts back the blocks the
        // arena was built with.
        if (on) {
            dirty(level);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 0.5, at.z, 40, 1.0, 1.2, 1.0, 0.3);
            level.sendParticles(WHITE, at.x, at.y + 1.5, at.z, 30, 0.6, 1.8, 0.6, 0.0);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.6f, 1.7f);
        } else {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.0f, 1.4f);
        }
    }

    // ------------------------------------------------------------------ //
    // Platforms
    // ------------------------------------------------------------------ //

    /** Stages 1..3 each schedule a fixed set of machine explosions, then platform collapses. */
    @Override
    public void collapse(ServerLevel level, int stage) {
        // Across the three stages each platform index 0..9 appears once and each machine index
        // 0..5 appears once, so after stage 3 everything has fallen or blown.
        int[][] plats = {{0, 2, 4}, {6, 8, 1}, {3, 5, 7, 9}};
        int[][] machs = {{0}, {1, 4}, {2, 3, 5}};
        if (stage < 1 || stage > 3) return;
        // Machines go first, 14 ticks apart, then platforms 22 ticks apart. Stage 2, for example,
        // blows machines 1 and 4 at ticks 0 and 14, then drops platforms 6, 8 and 1 at 28, 50 and
        // 72.
        int t = 0;
        for (int m : machs[stage - 1]) {
            int at = t;
            later(level, at, () -> explodeMachine(level, m, null));
            t += 14;
        }
        for (int p : plats[stage - 1]) {
            int at = t;
            later(level, at, () -> collapsePlatform(level, p));
            t += 22;
        }
        // Shake strength grows with the stage: 0.7 at stage 1 and 1.1 at stage 3.
        for (ServerPlayer sp : level.players()) {
            if (inArena(sp.getX(), sp.getY(), sp.getZ())) ScreenFx.shake(sp, 30, 0.5f + 0.2f * stage);
        }
        level.playSound(null, CENTRE.x, CENTRE.y + 20.0, CENTRE.z, SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.HOSTILE, 3.0f, 0.5f);
    }

    @Override
    public void restore(ServerLevel level) {
        // Runs the full rewrite at once rather than waiting for the empty-arena timer.
        restoreNow(level);
    }

    @Override public Vec3 visionChamber() {
        // One block above the stored vision body position.
        double[] b = DepthsSite.visionBody();
        return new Vec3(b[0], b[1] + 1.0, b[2]);
    }

    @Override
    public List<Vec3> transferPath() {
        // Builds a waypoint route along the direction of column angle 4. It leaves the centre,
        // runs out to radius 30 and then 51, and climbs 42 blocks there.
        double a = com.melmelix.world.wakanda.depths.ArenaGeo.COLUMN_ANG[4];
        double c = com.melmelix.world.wakanda.depths.ArenaGeo.cos(a);
        double s = com.melmelix.world.wakanda.depths.ArenaGeo.sin(a);
        List<Vec3> out = new ArrayList<>();
        out.add(CENTRE.add(0, 1.2, 0));
        out.add(CENTRE.add(c * 30, 0.4, s * 30));
        out.add(CENTRE.add(c * 51, 0.6, s * 51));
        out.add(CENTRE.add(c * 51, 42, s * 51));
        // Then it steps inward at radii 44, 34, 22 and 10, keeping 1.5 below the vault height at
        // each radius.
        for (double r : new double[]{44, 34, 22, 10}) {
            out.add(new Vec3(CENTRE.x + c * r,
                    DepthsSite.vaultY(r) - 1.5,
                    CENTRE.z + s * r));
        }
        // It finishes by rising up the central axis to the vision chamber.
        out.add(new Vec3(CENTRE.x, -104.0, CENTRE.z));
        out.add(new Vec3(CENTRE.x, -97.0, CENTRE.z));
        out.add(visionChamber());
        return out;
    }

    @Override
    public void vision(ServerLevel level, int stage) {
        VisionBody.stage(level, stage);
        // Stage 0 alone does not mark the terrain as changed.
        if (stage >= 1) dirty(level);
    }

    /** Number of collapsible platforms. */
    public static int platforms() {
        return 10;
    }

    public static Vec3 platformCentre(int i) {
        double[] d = com.melmelix.world.wakanda.depths.ArenaGeo.platformCentre(i);
        return new Vec3(d[0], d[1], d[2]);
    }

    public static boolean fallen(int i) {
        return FALLEN.get(i);
    }

    /* ----- the collapse sequence, paced ----- */
    private static final int SHAKE = 15;
    private static final int CUT = 30;

    /**
     * Drop platform {@code i}: sparks and sounds first, then after
     * {@link #CUT} ticks its cells are cleared. Every fourth non-chain cell,
     * up to 48, becomes a {@link FallingBlockEntity}; the rest turn to air.
     */
    public static void collapsePlatform(ServerLevel level, int i) {
        // Each platform falls at most once until restoreNow clears FALLEN; setting the bit before
        // scheduling makes repeated calls no-ops.
        if (i < 0 || i >= 10 || FALLEN.get(i) || !Wakanda.isLevel(level)) return;
        FALLEN.set(i);
        dirty(level);
        Vec3 at = platformCentre(i);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, 3f, 0.5f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 60, 3.5, 0.6, 3.5, 0.25);
        // Timeline: sparks now, a second burst with an anvil sound at tick 15, and the cells
        // removed at tick 30.
        later(level, SHAKE, () -> {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 80, 3.5, 0.6, 3.5, 0.35);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2f, 0.5f);
        });
        later(level, CUT, () -> {
            BlockState air = Blocks.AIR.defaultBlockState();
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int n = 0;
            int shown = 0;                              // cap on falling-block entities
            for (com.melmelix.world.wakanda.depths.ArenaGeo.Cell c
                    : com.melmelix.world.wakanda.depths.ArenaGeo.platformCells(i)) {
                pos.set(c.x(), c.y(), c.z());
                BlockState s = level.getBlockState(pos);
                // Cells already air are skipped and do not count toward n.
                if (s.isAir()) continue;
                boolean chain = c.block() == DM.CHAIN;
                // n counts every non-air, non-chain cell, even after the cap is reached, so cells
                // 0, 4, 8 and so on become falling blocks until 48 exist. Chain cells never fall
                // as entities; they are removed outright.
                if (!chain && n++ % 4 == 0 && shown < 48) {
                    shown++;
                    FallingBlockEntity fe = FallingBlockEntity.fall(level, pos, s);
                    // The falling copies leave no item or block behind, so the platform is gone
                    // rather than dropped as loot.
                    fe.dropItem = false;
                    fe.disableDrop();
                    // A small random horizontal drift and a slight downward start spread the
                    // debris.
                    fe.setDeltaMovement((level.random.nextDouble() - 0.5) * 0.3, -0.1,
                            (level.random.nextDouble() - 0.5) * 0.3);
                } else {
                    level.setBlock(pos, air, 18);
                    // Since n was already advanced for non-chain cells, roughly a third of the
                    // removed ones puff block particles; chains never do.
                    if (!chain && n % 3 == 0)
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                                c.x() + 0.5, c.y() + 0.5, c.z() + 0.5, 4, 0.3, 0.3, 0.3, 0.05);
                }
            }
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 40, 3.5, 0.8, 3.5, 0.02);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3f, 0.6f);
            for (ServerPlayer sp : level.players()) {
                // 1600 is 40 squared, so players within 40 blocks of the platform feel the shake.
                if (sp.position().distanceToSqr(at) < 1600) ScreenFx.shake(sp, 16, 0.6f);
            }
        });
    }

    // ------------------------------------------------------------------ //
    // Machines
    // ------------------------------------------------------------------ //

    public static int machines() {
        return 6;
    }

    public static Vec3 machineCentre(int i) {
        double[] d = com.melmelix.world.wakanda.depths.ArenaGeo.machineCentre(i);
        return new Vec3(d[0], d[1], d[2]);
    }

    public static boolean blown(int i) {
        return BLOWN.get(i);
    }

    /**
     * Explode machine {@code i}: after 20 ticks its cells are replaced by
     * wreckage at the base and air above, and players within 6 blocks are
     * damaged and pushed away from the blast.
     */
    public static void explodeMachine(ServerLevel level, int i, @Nullable Entity source) {
        // Each machine explodes at most once until restoreNow clears BLOWN.
        if (i < 0 || i >= 6 || BLOWN.get(i) || !Wakanda.isLevel(level)) return;
        BLOWN.set(i);
        dirty(level);
        Vec3 at = machineCentre(i);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.5f, 2.0f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 1.0, at.z, 50, 2.0, 2.0, 2.0, 0.3);
        later(level, 20, () -> {
            // the bottom two layers and part of the third stay as wreckage
            BlockState air = Blocks.AIR.defaultBlockState();
            BlockState wreck = ChronopolisGen.state(DM.WRECK);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // The lowest y among the machine's cells; the height of each cell above it decides
            // what stays.
            int base = Integer.MAX_VALUE;
            for (com.melmelix.world.wakanda.depths.ArenaGeo.Cell c
                    : com.melmelix.world.wakanda.depths.ArenaGeo.machineCells(i)) {
                base = Math.min(base, c.y());
            }
            for (com.melmelix.world.wakanda.depths.ArenaGeo.Cell c
                    : com.melmelix.world.wakanda.depths.ArenaGeo.machineCells(i)) {
                pos.set(c.x(), c.y(), c.z());
                int h = c.y() - base;
                // Layers 0 and 1 always stay as wreckage. In layer 2 a cell stays only where DM.h3
                // of its position, with 71, is below 0.45, so the same cells survive every time.
                boolean keep = h < 2 || (h == 2
                        && DM.h3(c.x(), c.y(), c.z(), 71L) < 0.45);
                level.setBlock(pos, keep ? wreck : air, 18);
            }
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y, at.z, 1, 0, 0, 0, 0);
            level.sendParticles(BLUE, at.x, at.y + 1.0, at.z, 120, 3.0, 3.0, 3.0, 0.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 1.0, at.z, 120, 3.0, 3.0, 3.0, 0.6);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4f, 0.8f);
            for (ServerPlayer sp : level.players()) {
                double d2 = sp.position().distanceToSqr(at);
                // 36 is 6 squared. Spectators and creative players are neither hurt nor pushed.
                if (d2 < 36.0 && !sp.isSpectator() && !sp.isCreative()) {
                    // source may be null when the blast comes from a collapse stage.
                    sp.hurt(level.damageSources().explosion(source, source), 9.0f);
                    Vec3 push = sp.position().subtract(at).multiply(1, 0, 1);
                    // The push is horizontal only; a player standing exactly over the centre has
                    // no direction to be pushed in and is only hurt.
                    if (push.lengthSqr() > 1.0e-4) {
                        push = push.normalize().scale(1.1);
                        sp.push(push.x, 0.45, push.z);
                        // Setting hurtMarked makes the server send the new velocity to the client,
                        // so the knockback is actually seen.
                        sp.hurtMarked = true;
                    }
                }
                // The shake reaches much farther than the damage: anyone within 48 blocks.
                if (d2 < 48.0 * 48.0) ScreenFx.shake(sp, 14, 0.8f);
            }
        });
    }

    // ------------------------------------------------------------------ //
    // Conduits
    // ------------------------------------------------------------------ //

    /** Draw a jittering electric arc of particles from {@code a} to {@code b}. */
    public static void arc(ServerLevel level, Vec3 a, Vec3 b) {
        Vec3 d = b.subtract(a);
        // About 1.6 points per block, clamped to 2..80 segments; a 10-block arc gives 16 segments
        // and 17 particles.
        int n = Math.max(2, (int) Math.min(80.0, d.length() * 1.6));
        Vec3 side = d.cross(new Vec3(0, 1, 0));
        // The cross product with the up axis gives a horizontal sideways axis. It is zero for a
        // straight vertical arc, so the x axis is used instead.
        side = side.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : side.normalize();
        double off = 0.0;
        double up = 0.0;
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            // sin(pi*t) is 0 at both ends, so the wobble never moves the arc off a or b.
            double taper = Math.sin(Math.PI * t);
            off += (level.random.nextDouble() - 0.5) * 0.7;   // random walk
            up += (level.random.nextDouble() - 0.5) * 0.7;
            off *= 0.8;                                        // damped
            up *= 0.8;
            Vec3 p = a.add(d.scale(t)).add(side.scale(off * taper)).add(0, up * taper, 0);
            // Every fourth point is a spark and the rest are blue dust.
            level.sendParticles((i & 3) == 0 ? ParticleTypes.ELECTRIC_SPARK : BLUE,
                    p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
        level.playSound(null, a.x, a.y, a.z, SoundEvents.LIGHTNING_BOLT_IMPACT,
                SoundSource.HOSTILE, 0.6f, 1.8f);
    }

    /** Surge ring radii: inner, middle, outer. */
    static final int[] RING_R = {12, 24, 36};

    /**
     * Charge floor ring {@code ring} (0..2) for {@code ticks} (at least 10).
     * Sparks telegraph the ring for 30 ticks first; while charged, players
     * standing on the ring take damage.
     */
    public static void surge(ServerLevel level, int ring, int ticks) {
        if (ring < 0 || ring > 2 || !Wakanda.isLevel(level)) return;
        int now = level.getServer().getTickCount();
        // A ring that already has a surge pending or running ignores new requests.
        for (int[] s : SURGES) if (s[0] == ring) return;   // one surge per ring at a time
        // For example, ticks 5 called at tick 1000 gives a start of 1030 and an end of 1040,
        // because the charged window is raised to the 10-tick minimum.
        SURGES.add(new int[]{ring, now + 30 + Math.max(10, ticks), now + 30, 0});
        dirty(level);
        level.playSound(null, CENTRE.x, CENTRE.y, CENTRE.z, SoundEvents.BEACON_AMBIENT,
                SoundSource.HOSTILE, 2.5f, 1.9f);
    }

    /** Set ring {@code ring}'s non-air floor cells to hot or back to channel. */
    private static void ringBlocks(ServerLevel level, int ring, boolean hot) {
        // Works on the floor layer at y -178 around the arena origin, scanning a square one block
        // wider than the ring on every side.
        int rr = RING_R[ring];
        BlockState s = ChronopolisGen.state(hot ? DM.HOT : DM.CHANNEL);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int du = -rr - 1; du <= rr + 1; du++)
            for (int dv = -rr - 1; dv <= rr + 1; dv++) {
                // Keeps only cells whose distance from the origin is within 0.55 of the radius, a
                // band about one block wide.
                if (Math.abs(Math.hypot(du, dv) - rr) < 0.55) {
                    pos.set(900 + du, -178, 1568 + dv);
                    // Air cells are left alone, so gaps such as fallen platforms are not filled
                    // back in.
                    if (!level.getBlockState(pos).isAir()) level.setBlock(pos, s, 18);
                }
            }
    }

    // ------------------------------------------------------------------ //
    // The oculus
    // ------------------------------------------------------------------ //

    /** Clear the oculus grate cells to air. Once until the next restore. */
    public static void openOculus(ServerLevel level) {
        // A second call is a no-op until restoreNow clears oculusOpen.
        if (oculusOpen || !Wakanda.isLevel(level)) return;
        oculusOpen = true;
        dirty(level);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState grate = ChronopolisGen.state(DM.GRATE);
        // Scans a 13x13 square at y -99 and lets ArenaPlan.oculusCell pick which offsets belong to
        // the grate.
        for (int du = -6; du <= 6; du++)
            for (int dv = -6; dv <= 6; dv++)
                if (ArenaPlan.oculusCell(du, dv)) {
                    pos.set(900 + du, -99, 1568 + dv);
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
                }
        double x = 900.5;
        double z = 1568.5;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, grate),
                x, -99.0, z, 160, 3.5, 0.4, 3.5, 0.2);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, -99.0, z, 80, 3.5, 0.6, 3.5, 0.4);
        level.playSound(null, x, -99.0, z, SoundEvents.IRON_GOLEM_DEATH, SoundSource.HOSTILE, 3f, 0.6f);
        level.playSound(null, x, -99.0, z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2f, 1.2f);
    }

    // ------------------------------------------------------------------ //
    // The observation glass
    // ------------------------------------------------------------------ //

    /**
     * Remove the observation glass on the -z side, between radius 18 and 19.5
     * from the centre axis and from y -85 to -78. Once until the next restore.
     */
    public static void breakGlass(ServerLevel level) {
        // Like the oculus, this runs once until restoreNow resets glassBroken.
        if (glassBroken || !Wakanda.isLevel(level)) return;
        glassBroken = true;
        dirty(level);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState glass = ChronopolisGen.state(DM.GLASS);
        for (int du = -5; du <= 5; du++)
            for (int dv = -20; dv <= -14; dv++) {
                double rr = Math.hypot(du, dv);
                // Keeps only columns whose horizontal distance from the centre axis is more than
                // 18 and at most 19.5.
                if (rr <= 18.0 || rr > 19.5) continue;
                for (int y = -85; y <= -78; y++) {
                    pos.set(900 + du, y, 1568 + dv);
                    // Only blocks that exactly match the glass state are removed, so anything else
                    // in the band survives.
                    if (level.getBlockState(pos) == glass) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
                }
            }
        double x = 900.5;
        double z = 1550.0;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, glass), x, -82, z, 220, 3.0, 2.5, 0.6, 0.3);
        level.playSound(null, x, -82, z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3f, 0.7f);
        level.playSound(null, x, -82, z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 3f, 1.1f);
    }

    // ------------------------------------------------------------------ //
    // Site, restoration, lifecycle
    // ------------------------------------------------------------------ //

    public static boolean inArena(double x, double y, double z) {
        return DepthsSite.inArena(x, y, z);
    }

    public static void restoreNow(ServerLevel level) {
        // In-memory state is cleared before the level check, so even a call with another level
        // drops queued tasks and flags; the terrain and saved flag are reset only for the Wakanda
        // level.
        TASKS.clear();
        SURGES.clear();
        FALLEN.clear();
        BLOWN.clear();
        HOT.clear();
        oculusOpen = false;
        glassBroken = false;
        // The rewrite has to finish before the saved flag is cleared, so the flag is never false
        // while the terrain is still changed.
        if (!Wakanda.isLevel(level)) return;
        DepthsGen.rewrite(level, ARENA_BOX);
        VisionBody.reset(level);
        Saved s = saved(level);
        if (s.dirty) {
            s.dirty = false;
            s.setDirty();
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Nothing advances while the Wakanda level does not exist.
        ServerLevel level = event.getServer().getLevel(Wakanda.KEY);
        if (level == null) return;
        int now = event.getServer().getTickCount();

        if (!TASKS.isEmpty()) {
            // Due tasks are taken out before any of them runs, so a task that queues another one
            // through later does not modify TASKS mid-iteration; the new task runs on a later
            // tick.
            List<Task> due = new ArrayList<>();
            Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task t = it.next();
                if (t.at <= now) {
                    due.add(t);
                    it.remove();
                }
            }
            for (Task t : due) t.run.run();
        }

        if (!SURGES.isEmpty()) {
            Iterator<int[]> it = SURGES.iterator();
            while (it.hasNext()) {
                int[] s = it.next();
                int rr = RING_R[s[0]];
                // Before the start tick the ring is only telegraphed with sparks on even ticks.
                if (now < s[2]) {
                    // the telegraph: sparks along the ring
                    if (now % 2 == 0) {
                        for (int k = 0; k < 10; k++) {
                            double a = level.random.nextDouble() * Math.PI * 2;
                            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                                    CENTRE.x + Math.cos(a) * rr, CENTRE.y + 0.2,
                                    CENTRE.z + Math.sin(a) * rr, 1, 0.1, 0.3, 0.1, 0.05);
                        }
                    }
                    continue;
                }
                // The end check comes before the start step, so a surge whose window has passed is
                // cleared and removed even if its start step never ran.
                if (now >= s[1]) {
                    ringBlocks(level, s[0], false);   // surge over: back to channel
                    it.remove();
                    continue;
                }
                // The fourth slot records that the ring blocks were turned hot, so this happens
                // once per surge.
                if (s[3] == 0) {
                    s[3] = 1;
                    ringBlocks(level, s[0], true);    // surge starts
                    level.playSound(null, CENTRE.x, CENTRE.y, CENTRE.z,
                            SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 1.5f, 1.6f);
                }
                if (now % 5 == 0) {
                    for (int k = 0; k < 8; k++) {
                        double a = level.random.nextDouble() * Math.PI * 2;
                        level.sendParticles(WHITE, CENTRE.x + Math.cos(a) * rr, CENTRE.y + 0.6,
                                CENTRE.z + Math.sin(a) * rr, 1, 0.1, 0.5, 0.1, 0.0);
                    }
                }
                // Every 10 ticks, players within 1.3 blocks of the ring radius and within one
                // block of floor height take 4 lightning damage, except spectators and creative
                // players.
                if (now % 10 == 0) {                  // damage players standing on the ring
                    for (ServerPlayer sp : level.players()) {
                        double d = Math.hypot(sp.getX() - CENTRE.x, sp.getZ() - CENTRE.z);
                        if (Math.abs(d - rr) < 1.3 && sp.getY() < CENTRE.y + 1.0
                                && sp.getY() > CENTRE.y - 1.0 && !sp.isSpectator() && !sp.isCreative()) {
                            sp.hurt(level.damageSources().lightningBolt(), 4.0f);
                        }
                    }
                }
            }
        }

        // The restore checks below run once every 20 ticks.
        if (now % 20 != 7) return;

        // Chunk 56, 98 is the one holding the arena origin, since 900 >> 4 is 56 and 1568 >> 4 is
        // 98.
        boolean loaded = level.hasChunk(56, 98);
        // Until that chunk first loads, the empty-arena timer is skipped. The first time it does
        // load, a changed arena left from an earlier run is rewritten.
        if (!checkedBoot) {
            if (loaded) {
                checkedBoot = true;
                if (saved(level).dirty) restoreNow(level);   // terrain left changed before a restart
            }
            return;
        }
        boolean touched = !FALLEN.isEmpty() || !BLOWN.isEmpty() || !HOT.isEmpty()
                || oculusOpen || glassBroken || VisionBody.currentStage() > 0;
        // The timer restarts whenever nothing is changed or the centre chunk is unloaded, so only
        // continuous empty time counts.
        if (!touched || !loaded) {
            emptyTicks = 0;
            return;
        }
        boolean anyone = false;
        for (ServerPlayer sp : level.players()) {
            if (DepthsSite.inArena(sp.getX(), sp.getY(), sp.getZ())
                    || DepthsSite.inObservation(sp.getX(), sp.getY(), sp.getZ())
                    || SceneCam.playing(sp)) {
                anyone = true;
                break;
            }
        }
        // A player in the arena, in the observation area, or watching a scene resets the count.
        // Otherwise it grows 20 per check, so 600 means 30 checks in a row with nobody there.
        emptyTicks = anyone ? 0 : emptyTicks + 20;
        if (emptyTicks >= 600) {   // 30 seconds with nobody present
            emptyTicks = 0;
            restoreNow(level);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static fields outlive a stopped server when the JVM keeps running. Clearing checkedBoot
        // makes the next start check the saved flag again.
        TASKS.clear();
        SURGES.clear();
        FALLEN.clear();
        BLOWN.clear();
        HOT.clear();
        oculusOpen = false;
        glassBroken = false;
        checkedBoot = false;
        emptyTicks = 0;
    }
}
