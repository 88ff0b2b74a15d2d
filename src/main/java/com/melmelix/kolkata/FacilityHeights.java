/*
 * Drives timed scripted events on the facility's upper floors, working in plan coordinates whose x
 * is offset by 6144 from world x. Each tick, tick() records checkpoint progress, arms scares whose
 * trigger box a player enters, and runs every active scare with its elapsed ticks; tend() then
 * handles falling blocks and the lift gate. Block edits made through change() are logged with
 * their first-seen state so end() can put them back. All state is static and shared, so only one
 * run exists at a time, and clearState() resets it between runs.
 */
package com.melmelix.kolkata;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.kolkata.plan.FacilityPlan;
import com.melmelix.kolkata.plan.FacilityUpper;
import com.melmelix.kolkata.plan.KolkataCodes;
import com.melmelix.npc.Dialogue;
import com.melmelix.world.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted scares on the upper floors of Kolkata's facility: checkpoints, one timed sequence per
 * trigger zone, the lift gate, and a ledger of changed blocks that is restored when the run ends.
 */
public final class FacilityHeights {

    // ---- translation key prefix -----------------------------------------------------------------

    private static final String M = "message.melmelix.og.";

    /**
     * Static holder only; never instantiated.
     */
    private FacilityHeights() {}

    // ---- floor heights --------------------------------------------------------------------------

    private static final int BAND_BASE_MID = 48;
    private static final int BAND_BASE_UPPER = 55;
    private static final int BAND_BASE_HIGH = 62;
    private static final int BAND_BASE_LOW = 41;

    // ---- decal faces ----------------------------------------------------------------------------

    private static final int UP = 0;
    /**
     * Face ids stored in the fifth column of DECALS and NOTES.
     */
    private static final int NORTH = 2;
    private static final int SOUTH = 3;
    private static final int WEST = 4;
    private static final int EAST = 5;

    /** Decals on the upper floors, {@code {kind, x, y, z, face}} with x relative to the plan. */
    static final int[][] DECALS = {
            {0, 66, 41, 8, UP},
            {13, 65, 41, 7, UP},
            {0, 66, 48, 6, UP},
            {5, 70, 41, 10, UP},
            {3, 72, 41, 11, UP},
            {3, 74, 41, 15, UP},
            {10, 61, 41, 17, UP},
            {10, 75, 41, 20, UP},
            {4, 52, 49, 13, SOUTH},
            {2, 44, 48, 19, UP},
            {1, 40, 48, 23, UP},
            {1, 36, 48, 25, UP},
            {2, 32, 48, 25, UP},
            {0, 27, 48, 25, UP},
            {4, 24, 49, 18, SOUTH},
            {13, 30, 50, 33, NORTH},
            {11, 18, 50, 10, EAST},
            {1, 20, 48, 0, UP},
            {3, 30, 48, -3, UP},
            {3, 38, 48, -4, UP},
            {3, 49, 48, -12, UP},
            {0, 44, 48, -2, UP},
            {6, 28, 55, -15, UP},
            {6, 30, 55, -17, UP},
            {5, 29, 55, -14, UP},
            {11, 26, 56, -30, SOUTH},
            {0, 30, 55, -16, UP},
            {4, 43, 56, 9, WEST},
            {1, 41, 55, 2, UP},
            {0, 64, 55, -21, UP},
            {4, 19, 63, 11, NORTH},
            {4, 43, 64, 11, NORTH},
            {4, 31, 63, 18, SOUTH},
            {14, 31, 64, 16, NORTH},
            {3, 34, 62, 15, UP},
            {3, 28, 62, 14, UP},
            {3, 20, 62, 15, UP},
            {0, 12, 62, 13, UP},
            {2, 7, 62, 0, UP},
            {2, 6, 62, -12, UP},
            {0, 23, 62, -24, UP},
            {13, 25, 63, -30, SOUTH},
            {11, 60, 63, -26, SOUTH},
            {3, 70, 62, -24, UP},
            {1, 84, 62, -11, UP},
            {11, 79, 63, -8, EAST},
    };

    /** Notes on the upper floors, laid out like {@link #DECALS}. */
    static final int[][] NOTES = {
            {7, 38, 48, 28, UP},
            {8, 18, 49, 12, EAST},
            {9, 24, 48, 9, UP},
            {10, 34, 55, -22, UP},
            {11, 60, 55, -24, UP},
            {12, 26, 62, 15, UP},
            {13, 20, 62, -25, UP},
            {14, 87, 62, -11, UP},
            {15, 90, 48, 22, UP},
    };

    /** Cell positions, {@code {x, y, z}} with x relative to the plan. */
    static final int[][] CELLS = {
            {41, 48, 15}, {25, 48, 29}, {50, 48, -10}, {49, 55, -29}, {38, 55, 5}, {70, 55, -18},
            {20, 62, 14}, {26, 62, -19}, {88, 48, 30},
            {60, 48, 20},
            {86, 62, -18},
    };

    /** Checkpoint boxes, {@code {x0, x1, y0, y1, z0, z1}} relative to the plan; the furthest reached counts. */
    private static final int[][] CP_ZONES = {
            {59, 77, 41, 44, 6, 23},
            {34, 57, 48, 51, 13, 16},
            {18, 21, 48, 51, -7, 30},
            {46, 51, 55, 58, -30, -27},
            {45, 57, 55, 58, 13, 16},
            {59, 61, 62, 65, 5, 23},
            {10, 30, 62, 65, -30, -17},
            {79, 91, 62, 65, -21, -4},
    };

    /**
     * Indexed in step with CP_ZONES, so spot 0 at plan x 68.5 lies inside zone 0's x range 59 to
     * 77; the fourth value is the yaw in degrees.
     */
    private static final double[][] CP_SPOTS = {       // x, y, z, yaw
            {68.5, 41.0, 7.5, 0},
            {55.5, 48.0, 14.5, 90},
            {19.5, 48.0, 22.5, 180},
            {48.5, 55.0, -28.5, 180},
            {55.5, 55.0, 14.5, -90},
            {60.5, 62.0, 13.5, 90},
            {20.5, 62.0, -20.5, 180},
            {86.5, 62.0, -14.5, 0},
    };

    /**
     * Scare ids index AT, NAMES and ZONES, so their order must match the ZONES rows; run() sends
     * any id not listed before S_SHAFT to shaft().
     */
    static final int S_ATRIUM = 0;
    static final int S_CANTEEN = 1;
    static final int S_SERVERS = 2;
    static final int S_GAMMA = 3;
    static final int S_CONTAIN = 4;
    static final int S_SECURITY = 5;
    static final int S_SHAFT = 6;
    /**
     * Count of scares, and the length of AT.
     */
    static final int SCARES = 7;
    static final String[] NAMES = {"atrium", "canteen", "servers", "gamma", "contain", "security", "shaft"};

    // ---- trigger boxes, one per scare in NAMES order ---------------------------------------------

    private static final int[][] ZONES = {
            {59, 77, 41, 44, 6, 23},      // atrium
            {32, 50, 48, 51, 18, 33},     // canteen
            {24, 51, 48, 52, -17, 11},    // servers
            {28, 43, 55, 58, -30, -13},   // gamma
            {5, 50, 62, 65, 13, 16},      // contain
            {10, 30, 62, 65, -30, -17},   // security
            {83, 83, 44, 56, -8, -8},     // shaft
    };

    /**
     * Used by contain(): door pair k opens at t = 7k, so pairs 1 to 8 open from t 7 to t 56.
     */
    static final int DOOR_STEP = 7;   // ticks between cell door pairs opening
    /**
     * With 12 lamps found, servers() puts lamp n out at t = 5n, and the last one at t 55.
     */
    static final int LAMP_STEP = 5;   // ticks between server lamps going out
    static final int BANG_STEP = 12;  // ticks between bangs in the shaft
    /**
     * Bangs fall at t 0, 12, 24, 36 and 48, each BANG_STEP apart.
     */
    static final int BANGS = 5;

    // ---- state ---------------------------------------------------------------------------------

    /** Every changed block with its original state. Insertion order is change order. */
    private static final Map<BlockPos, BlockState> CHANGED = new LinkedHashMap<>();
    /**
     * Falling blocks spawned by scares, checked each tick by tend() and discarded by end().
     */
    private static final List<FallingBlockEntity> FALLING = new ArrayList<>();
    /**
     * Per-scare state: -1 means armed, a value of 0 or more is the clock tick it started, and DONE
     * means it has finished for this run.
     */
    private static final int[] AT = new int[SCARES];
    private static final int DONE = -2;
    /**
     * Index of the furthest checkpoint reached, or -1; it only grows during a run.
     */
    private static int cp = -1;
    /**
     * Clock tick at which the lift gate starts opening, or -1 when idle.
     */
    private static int liftAt = -1;
    private static int lastDrip;
    private static boolean told;
    /**
     * Set by the first escape() of a run, so the gate is scheduled once.
     */
    private static boolean shaken;
    /**
     * Lamps in the server room, nearest the door first, filled when that scare starts.
     */
    private static List<BlockPos> serverLamps = List.of();
    /**
     * Where the shaft bangs play if nobody is on the ladder; saved when the shaft scare is
     * triggered.
     */
    private static Vec3 bangFrom;

    static {
        // AT defaults to zeros, which would read as every scare running from clock 0, so it must
        // be filled with -1 before first use.
        clearState();
    }

    /**
     * True while the ledger holds blocks to restore or falling blocks still need discarding.
     */
    static boolean dirty() {
        return !CHANGED.isEmpty() || !FALLING.isEmpty();
    }

    /**
     * True while any scare has a start tick, ignoring armed (-1) and finished (-2) entries.
     */
    static boolean busy() {
        for (int v : AT)
            if (v >= 0)
                return true;
        return false;
    }

    private static BlockPos pos(int px, int y, int z) {
        return FacilityDread.planPos(px, y, z);
    }

    /**
     * Converts plan coordinates to a world position by adding 6144 to x only.
     */
    private static Vec3 at(double px, double y, double z) {
        return new Vec3(6144.0 + px, y, z);
    }

    /**
     * Tests a player against a box {x0, x1, y0, y1, z0, z1} with inclusive bounds in plan
     * coordinates.
     */
    private static boolean in(ServerPlayer p, int[] b) {
        int x = Mth.floor(p.getX()) - 6144;
        // Adding 0.2 lets feet just under a block top count as on that row; y 40.85 floors to 41,
        // inside a box with y0 41.
        int y = Mth.floor(p.getY() + 0.2);
        int z = Mth.floor(p.getZ());
        return x >= b[0] && x <= b[1] && y >= b[2] && y <= b[3] && z >= b[4] && z <= b[5];
    }

    // ---- versioning ----------------------------------------------------------------------------

    /** Rebuilds the facility's upper floors when the marker block does not match the plan. */
    static void ensure(ServerLevel level) {
        // Reads one marker block and compares it with what the plan expects there, to decide
        // whether the upper floors exist in this world.
        int[] m = FacilityUpper.MARKER;
        final BlockPos marker = pos(m[0], m[1], m[2]);
        final BlockState want = KolkataPalette.state(FacilityPlan.at(marker.getX(), marker.getY(), marker.getZ()));
        // Loads the marker's chunk first, so the read below gets the real block rather than an
        // unloaded placeholder.
        level.getChunk(marker);
        // Block states are shared instances, so == compares them; a plan with no state at the
        // marker means nothing to check.
        if (want == null || level.getBlockState(marker) == want)
            return;
        var realm = Realm.of(Kolkata.KEY);
        if (realm == null)
            return;
        KolkataTrip.LOG.info("Infinity Bound: Kolkata's facility predates its upper floors (version {}); rebuilding them",
                106);
        // Rebuilds the box from world x 6141 to 6278, y 35 to 72 and z -38 to 38, which covers all
        // the upper floors.
        int ox = 6144;
        realm.rebuild(level, ox - 3, 35, -38, ox + 131 + 3, 72, 38, false);
    }

    // ---- checkpoints ---------------------------------------------------------------------------

    /** Spot {x, y, z, yaw} of the furthest checkpoint reached, or null if none yet. */
    static double[] checkpoint() {
        // No checkpoint reached yet, so callers fall back to their own start point.
        if (cp < 0)
            return null;
        double[] s = CP_SPOTS[cp];
        // A new array each call, with x converted to world coordinates, so callers may change it
        // freely.
        return new double[]{6144.0 + s[0], s[1], s[2], s[3]};
    }

    /** Whether the player stands inside the hall's box. */
    static boolean inHall(ServerPlayer p) {
        // The box is plan x 86.5 to 116, z -14 to 15 and y 33 to 39, all exclusive.
        double x = p.getX() - 6144.0;
        return x > 86.5 && x < 116 && Math.abs(p.getZ() - 0.5) < 14.5
                && Math.abs(p.getY() - 36.0) < 3;
    }

    // ---- per tick ------------------------------------------------------------------------------

    static void tick(ServerLevel level, List<ServerPlayer> here, int clock) {
        // Runs in three steps: per-player checks that arm things, then every active scare
        // advances, then the ambient drip.
        for (ServerPlayer p : here) {
            // Scans from the last zone down to just past cp, so only a further checkpoint can
            // replace it; with cp 2, a player back in zone 1 is never checked.
            for (int i = CP_ZONES.length - 1; i > cp; i--) {
                if (in(p, CP_ZONES[i])) {
                    cp = i;
                    break;
                }
            }
            // Lockdown message, once, when someone first reaches this spot.
            if (!told && Math.abs(p.getX() - 6221.5) < 3.5 && Math.abs(p.getZ() - 0.5) < 3
                    && Math.abs(p.getY() - 41.0) < 2) {
                // Set before the broadcast, so the message and door sound happen once per run even
                // if several players arrive together.
                told = true;
                for (ServerPlayer q : here)
                    q.sendSystemMessage(Component.translatable(M + "lockdown").withStyle(ChatFormatting.GRAY));
                level.playSound(null, p.getX() + 2, p.getY() + 1, p.getZ(),
                        SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.6F, 0.6F);
            }
            for (int s = 0; s < SCARES; s++) {
                // Only armed scares (-1) start, so a finished or running scare is never restarted
                // by walking back in.
                if (AT[s] == -1 && in(p, ZONES[s])) {
                    // Starting at the current clock means the run loop below gives this scare t =
                    // 0 in the same tick.
                    AT[s] = clock;
                    if (s == S_SHAFT)
                        bangFrom = p.position();
                }
            }
        }

        // Each active scare gets its elapsed ticks; every scare sets DONE on its last tick, which
        // stops further calls.
        for (int s = 0; s < SCARES; s++)
            if (AT[s] >= 0)
                run(level, here, s, clock - AT[s]);

        // Water drips from the ceiling over the entry area while someone stands there.
        if (clock - lastDrip > 25) {
            // The labelled break makes sure only the first player found in the entry area triggers
            // a drip, so the gap stays over 25 ticks.
            loop:
            for (ServerPlayer p : here) {
                double x = p.getX() - 6144.0;
                if (x > 58 && x < 78 && p.getZ() > 4 && p.getZ() < 24) {
                    lastDrip = clock;
                    RandomSource r = level.getRandom();
                    // nextInt(18) gives 0 to 17, so drops land over plan x 59.5 to 76.5 and z 5.5
                    // to 22.5, near the ceiling.
                    Vec3 d = at(59.5 + r.nextInt(18), 66.8, 5.5 + r.nextInt(18));
                    level.sendParticles(ParticleTypes.FALLING_WATER, d.x, d.y, d.z, 2, 0.2, 0, 0.2, 0);
                    if (r.nextInt(5) == 0)
                        level.playSound(null, d.x, p.getY() + 8, d.z, SoundEvents.CHAIN_FALL,
                                SoundSource.AMBIENT, 0.5F, 0.5F + r.nextFloat() * 0.2F);
                    break loop;
                }
            }
        }
    }

    /**
     * Called each tick with the same clock as tick(); it runs block falls and the gate even when
     * no scare is active.
     */
    static void tend(ServerLevel level, List<ServerPlayer> here, int clock) {
        // Falling blocks shatter when they are about to hit something or after 80 ticks.
        for (int i = FALLING.size() - 1; i >= 0; i--) {
            FallingBlockEntity f = FALLING.get(i);
            if (f == null || f.isRemoved()) {
                FALLING.remove(i);
            } else {
                Vec3 v = f.getDeltaMovement();
                // Looks below the block by its fall speed, at least 0.2, plus 0.05. At vy -0.3 the
                // probe is 0.41 under it; at vy -0.1 it is 0.25 under.
                BlockPos next = BlockPos.containing(f.getX(), f.getY() + Math.min(-0.2, v.y * 1.2) - 0.05,
                        f.getZ());
                if (!level.getBlockState(next).getCollisionShape(level, next).isEmpty() || f.tickCount > 80) {
                    shatter(level, here, f);
                    FALLING.remove(i);
                }
            }
        }

        // The lift gate opens one row every 10 ticks, starting at liftAt.
        if (liftAt >= 0) {
            // With liftAt 100, rows at y 41, 42 and 43 open at clocks 100, 110 and 120, and at 130
            // the row is 3, which ends the gate.
            int t = clock - liftAt;
            int row = t / 10;
            // The t >= 0 test stops early work during the delay set by escape(), where integer
            // division can still yield row 0.
            if (t >= 0 && t % 10 == 0 && row <= 2) {
                // Each row clears z -2 to 2 at plan x 79 through change(), so end() restores the
                // gate.
                for (int z = -2; z <= 2; z++)
                    change(level, pos(79, 41 + row, z), Blocks.AIR.defaultBlockState());
                Vec3 s = at(79.5, 43.0, 0.5);
                level.playSound(null, s.x, s.y, s.z, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.4F, 0.5F);
                level.playSound(null, s.x, s.y, s.z, KolkataRegistry.RELAY_CLUNK.get(), SoundSource.BLOCKS, 1.0F, 0.7F);
            }
            // Only clears once the third row has opened, so the gate cannot be scheduled again by
            // escape() this run because shaken stays set.
            if (row > 2)
                liftAt = -1;
        }
    }

    /**
     * Shows the hit, shakes nearby players and removes the entity, so the falling block never
     * lands as a placed block.
     */
    private static void shatter(ServerLevel level, List<ServerPlayer> here, FallingBlockEntity f) {
        BlockState s = f.getBlockState();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                f.getX(), f.getY() + 0.3, f.getZ(), 40, 0.6, 0.2, 0.6, 0.15);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, f.getX(), f.getY() + 0.2, f.getZ(), 10, 0.8, 0.1, 0.8, 0.02);
        level.playSound(null, f.getX(), f.getY(), f.getZ(), SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 1.4F, 0.55F);
        level.playSound(null, f.getX(), f.getY(), f.getZ(), SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 1.6F, 0.6F);
        for (ServerPlayer p : here) {
            double d = p.distanceToSqr(f);
            // 196 is 14 blocks squared; inside 6 blocks (36) the shake is stronger.
            if (d < 196)
                ScreenFx.shake(p, 12, d < 36 ? 0.55F : 0.3F);
        }
        f.discard();
    }

    // ---- block changes: recorded with their original state --------------------------------------

    private static void change(ServerLevel level, BlockPos p, BlockState to) {
        // Unloaded spots are neither changed nor recorded, so end() has nothing to put back there.
        if (!level.isLoaded(p))
            return;
        // putIfAbsent keeps the first state seen, so a spot changed twice is still restored to its
        // pre-run block; immutable() stops a mutable position from altering the key later.
        CHANGED.putIfAbsent(p.immutable(), level.getBlockState(p));
        // Flags 18 send the change to clients and skip neighbour shape updates, so nearby blocks
        // do not react to the edit.
        level.setBlock(p, to, 18);
    }

    // ---- the scares ----------------------------------------------------------------------------

    private static void run(ServerLevel level, List<ServerPlayer> here, int s, int t) {
        // t is the scare's elapsed ticks, starting at 0 on its trigger tick.
        switch (s) {
            case S_ATRIUM -> atrium(level, here, t);
            case S_CANTEEN -> canteen(level, here, t);
            case S_SERVERS -> servers(level, here, t);
            case S_GAMMA -> gamma(level, here, t);
            case S_CONTAIN -> contain(level, here, t);
            case S_SECURITY -> security(level, here, t);
            default -> shaft(level, here, t);
        }
    }

    private static void sound(ServerLevel level, Vec3 v, SoundEvent e, float vol, float pitch) {
        level.playSound(null, v.x, v.y, v.z, e, SoundSource.HOSTILE, vol, pitch);
    }

    /**
     * With bar set the line goes to the action bar above the hotbar, otherwise to chat.
     */
    private static void tell(List<ServerPlayer> here, String key, ChatFormatting c, boolean bar) {
        for (ServerPlayer p : here) {
            Component line = Component.translatable(M + key).withStyle(c);
            if (bar)
                p.displayClientMessage(line, true);
            else
                p.sendSystemMessage(line);
        }
    }

    /** A public-address line with static, for everyone here. */
    private static void pa(ServerLevel level, List<ServerPlayer> here, int n) {
        // Static is played just above each player, then a speaker-labelled line keyed pa.<n>; the
        // canteen uses 1, gamma 2 and security 3.
        for (ServerPlayer p : here) {
            level.playSound(null, p.getX(), p.getY() + 2.5, p.getZ(), LabSounds.STATIC.get(),
                    SoundSource.AMBIENT, 0.8F, 0.8F);
            Dialogue.line(p, Component.translatable(M + "pa.who"), Component.translatable(M + "pa." + n));
        }
    }

    /** Atrium: crumbling overhead, falling dust, a trapdoor that drops, then a hint. */
    private static void atrium(ServerLevel level, List<ServerPlayer> here, int t) {
        // Runs for 92 ticks: sounds and a tracker trail at 0, dust every 4 ticks from 4 to 36, the
        // trapdoor at 34, a hint at 90 and DONE at 91.
        if (t == 0) {
            sound(level, at(70.5, 65.0, 12.5), LabSounds.CRUMBLE.get(), 2.5F, 0.55F);
            sound(level, at(74.5, 63.0, 9.5), SoundEvents.CHAIN_BREAK, 1.2F, 0.5F);
            MotionTracker.phantom(i -> i < 70 ? at(76 - i * 0.22, 62.5,
                    9.5 + Math.sin(i * 0.09) * 2) : null, 2, 70);
        }
        // World x 6218.5 is plan 74.5, above the trapdoor that falls at t 34.
        if (t > 0 && t < 40 && t % 4 == 0)
            level.sendParticles(new BlockParticleOption(
                            ParticleTypes.FALLING_DUST, Blocks.GRAY_CONCRETE.defaultBlockState()),
                    6218.5, 60.8, 9.5, 4, 0.6, 0.1, 0.6, 0);

        // Only falls if the trapdoor is still there, so a forced rerun after it fell does nothing
        // here.
        if (t == 34) {      // the iron trapdoor overhead falls
            BlockPos g = pos(74, 61, 9);
            if (level.isLoaded(g) && level.getBlockState(g).is(Blocks.IRON_TRAPDOOR)) {
                // Recorded directly rather than through change(), because FallingBlockEntity.fall
                // takes the block out of the world itself.
                CHANGED.putIfAbsent(g, level.getBlockState(g));
                FallingBlockEntity f = FallingBlockEntity.fall(level, g, level.getBlockState(g));
                // No item is dropped, and hurtMarked makes the server send the new downward speed
                // to clients at once.
                f.disableDrop();
                f.setDeltaMovement(0, -0.3, 0);
                f.hurtMarked = true;
                FALLING.add(f);
                sound(level, Vec3.atCenterOf(g), SoundEvents.IRON_TRAPDOOR_CLOSE, 2.0F, 0.5F);
            }
        }

        if (t == 90)
            tell(here, "atrium", ChatFormatting.DARK_AQUA, true);

        if (t == 91)
            AT[S_ATRIUM] = DONE;
    }

    /** Canteen: an announcement, a clatter with something moving on the tracker, then a growl. */
    private static void canteen(ServerLevel level, List<ServerPlayer> here, int t) {
        // The announcement at 0 is followed by a clatter and tracker trail at 70, a growl at 170
        // and DONE at 171.
        if (t == 0)
            pa(level, here, 1);

        if (t == 70) {
            Vec3 k = at(25.5, 49.0, 23.5);
            sound(level, k, SoundEvents.ANVIL_LAND, 0.35F, 1.9F);
            sound(level, k, SoundEvents.METAL_HIT, 1.2F, 0.7F);
            sound(level, k.add(0, 0, 2), SoundEvents.LANTERN_FALL, 1.2F, 0.6F);
            // The trail gives a position for steps 0 to 35 and null after, which ends it.
            MotionTracker.phantom(i -> i < 36 ? k.add(-i * 0.05, i * 0.1, i * 0.04) : null, 2, 36);
        }

        if (t == 170)
            sound(level, at(19.5, 49.0, 6.5), KolkataRegistry.GROWL.get(), 0.9F, 0.85F);

        if (t == 171)
            AT[S_CANTEEN] = DONE;
    }

    /** Servers: the lamps go out one by one starting nearest the door, then a rack topples. */
    private static void servers(ServerLevel level, List<ServerPlayer> here, int t) {
        // Lamps are picked at t 0, so the sort and the first lamp going out both happen on the
        // trigger tick.
        if (t == 0) {
            sound(level, at(36.5, 50.0, -3.5), SoundEvents.BEACON_DEACTIVATE, 2.0F, 0.5F);
            Vec3 door = at(22.5, 48.0, -3);
            List<BlockPos> ls = new ArrayList<>();
            for (BlockPos p : FacilityDread.upperLamps()) {
                int x = p.getX() - 6144;
                // Keeps lamps in plan x 23 to 51, z -17 to 11 and y 49 to 52, the server room.
                if (x > 22 && x < 52 && p.getZ() > -18 && p.getZ() < 12 && p.getY() > 48
                        && p.getY() < 53)
                    ls.add(p);
            }
            // Sorted by squared distance to the door, so the dark spreads inward from the
            // entrance.
            ls.sort(Comparator.comparingDouble(p -> Vec3.atCenterOf(p).distanceToSqr(door)));
            serverLamps = ls;
        }
        int n = t / LAMP_STEP;
        // With 12 lamps dark is 60, the rack falls at t 100 and the scare ends at t 101; with no
        // lamps the rack falls at t 40.
        if (t % LAMP_STEP == 0 && n < serverLamps.size()) {
            BlockPos p = serverLamps.get(n);
            FacilityDread.hold(level, p);
            // A relay clunk plays on lamps 0, 3, 6 and so on, not on each one.
            if (n % 3 == 0)
                level.playSound(null, p, KolkataRegistry.RELAY_CLUNK.get(), SoundSource.BLOCKS, 0.9F, 0.9F);
        }

        int dark = serverLamps.size() * LAMP_STEP;

        if (t == dark + 40) {
            int[] r = FacilityUpper.SCARE_RACK;
            BlockPos a = pos(r[0], 48, r[1]);
            BlockPos top = a.above();
            BlockPos front = pos(r[0] + 1, 48, r[1]);
            // The rack only changes if a prop is still there; the sounds and effects below play
            // either way.
            if (level.isLoaded(a) && level.getBlockState(a).getBlock() instanceof KolkataPropBlock) {
                change(level, top, Blocks.AIR.defaultBlockState());
                change(level, a, KolkataPalette.state(KolkataCodes.prop(48, 1)));
                // The extra block in front is placed only into empty air with no player in that
                // cell, so no one is trapped inside it.
                boolean clear = level.getEntitiesOfClass(ServerPlayer.class, new AABB(front)).isEmpty();
                if (clear && level.getBlockState(front).isAir())
                    change(level, front, KolkataPalette.state(KolkataCodes.ghost(12)));
            }
            Vec3 v = Vec3.atCenterOf(a);
            sound(level, v, LabSounds.CRUMBLE.get(), 1.8F, 1.1F);
            sound(level, v, SoundEvents.ANVIL_LAND, 1.0F, 0.5F);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, v.x + 0.8, v.y, v.z, 20, 0.6, 0.3, 0.4, 0.3);
            level.sendParticles(new BlockParticleOption(
                            ParticleTypes.FALLING_DUST, Blocks.GRAY_CONCRETE.defaultBlockState()),
                    v.x, v.y + 3.5, v.z, 16, 1.5, 0.1, 1.5, 0);
            for (ServerPlayer p : here)
                if (p.distanceToSqr(v) < 324)
                    ScreenFx.shake(p, 14, 0.4F);
            MotionTracker.phantom(i -> i < 50 ? v.add(0.5, i * 0.08, -i * 0.3) : null, 2, 50);
        }

        if (t == dark + 41)
            AT[S_SERVERS] = DONE;
    }

    /** Gamma: breaking glass, an announcement, and more breaking glass. */
    private static void gamma(ServerLevel level, List<ServerPlayer> here, int t) {
        // World x 6170.5 is plan 26.5, near the first glass break; a PA line at 30, more glass at
        // 120, DONE at 121.
        if (t == 0) {
            sound(level, at(25.5, 56.0, -21.5), SoundEvents.GLASS_BREAK, 0.7F, 0.55F);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, 6170.5,
                    55.4, -15.5, 12, 1.2, 0.2, 1.2, 0);
        }
        if (t == 30)
            pa(level, here, 2);
        if (t == 120)
            sound(level, at(25.5, 56.0, -27.5), SoundEvents.GLASS_BREAK, 0.5F, 0.45F);
        if (t == 121)
            AT[S_GAMMA] = DONE;
    }

    /** Containment: the cell doors open in a wave, then something bursts out of the hole. */
    private static void contain(ServerLevel level, List<ServerPlayer> here, int t) {
        if (t == 0)
            sound(level, at(30.5, 65.0, 14.5), KolkataRegistry.RELAY_CLUNK.get(), 2, 0.6F);

        // Door pair k opens at t = 7k for k 1 to 8; later multiples fall outside the range and are
        // ignored.
        if (t > 0 && t % DOOR_STEP == 0) {
            int k = t / DOOR_STEP;
            if (k >= 1 && k <= 8) {
                // Both blocks of each door at y 62 and 63 are opened through change(), so end()
                // closes them again.
                int x = FacilityUpper.cellDoorX(k);
                // Both doors of the pair open, except the one at z 17 on the fifth step.
                for (int z : new int[]{12, 17}) {
                    if (z == 17 && k == 5)
                        continue;
                    for (int dy = 0; dy <= 1; dy++) {
                        BlockPos p = pos(x, 62 + dy, z);
                        BlockState s = level.isLoaded(p) ? level.getBlockState(p) : null;
                        // Only closed doors with an OPEN property are changed, which avoids
                        // logging blocks that need no change.
                        if (s != null && s.hasProperty(BlockStateProperties.OPEN)
                                && !s.getValue(BlockStateProperties.OPEN))
                            change(level, p, s.setValue(BlockStateProperties.OPEN, true));
                    }
                }
                Vec3 v = at(x + 0.5, 63.0, 14.5);
                // Pitch rises with each pair, from 0.73 at k 1 to 0.94 at k 8.
                sound(level, v, SoundEvents.IRON_DOOR_OPEN, 1.6F, 0.7F + k * 0.03F);
                // A red flash for players within 24 blocks (576) on even steps only.
                for (ServerPlayer p : here)
                    if ((k & 1) == 0 && p.distanceToSqr(v) < 576)
                        ScreenFx.flash(p, 0x701010, 2);
            }
        }

        // Players within 40 blocks (1600) shake and flash; the tracker trail runs 220 steps,
        // interpolating from the hole to plan x 88.5, y 34.
        if (t == 150) {
            Vec3 hole = at(37.5, 63.0, 22.5);
            sound(level, hole, LabSounds.ROAR.get(), 3, 0.95F);
            sound(level, hole, LabSounds.CRUMBLE.get(), 2, 0.8F);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, hole.x, hole.y, hole.z - 2, 30, 0.8, 0.6, 0.8, 0.05);
            level.sendParticles(new BlockParticleOption(
                            ParticleTypes.FALLING_DUST, Blocks.DEEPSLATE.defaultBlockState()),
                    hole.x, 66.5, 15.0, 40, 6.0, 0.1, 2.0, 0);
            for (ServerPlayer p : here)
                if (p.distanceToSqr(hole) < 1600) {
                    ScreenFx.shake(p, 26, 0.65F);
                    ScreenFx.flash(p, 0xFFFFFF, 2);
                }
            // The motion tracker follows it from the hole down to the shaft.
            Vec3 end = at(88.5, 34.0, 0.5);
            MotionTracker.phantom(i -> i < 220 ? hole.lerp(end, i / 220.0) : null, 0, 220);
        }

        if (t == 190)
            tell(here, "contain", ChatFormatting.DARK_RED, true);

        if (t == 191)
            AT[S_CONTAIN] = DONE;
    }

    /** Security: a hum and an announcement, then a maintenance hint. */
    private static void security(ServerLevel level, List<ServerPlayer> here, int t) {
        // The hum and PA line at 0 are followed by a maintenance hint in chat at 80 and DONE at
        // 81.
        if (t == 0) {
            sound(level, at(20.5, 63.0, -29.5), LabSounds.HUM.get(), 1, 0.6F);
            pa(level, here, 3);
        }
        if (t == 80)
            tell(here, "maint", ChatFormatting.DARK_AQUA, false);
        if (t == 81)
            AT[S_SECURITY] = DONE;
    }

    /** Shaft: bangs in the duct beside whoever is lowest on the ladder, then a growl below. */
    private static void shaft(ServerLevel level, List<ServerPlayer> here, int t) {
        // Bangs play at t 0, 12, 24, 36 and 48, then nothing until the growl at t 100.
        if (t % BANG_STEP == 0 && t / BANG_STEP < BANGS) {
            ServerPlayer low = null;
            // The lowest player within 1.5 blocks of world x 6227.5, plan 83.5, the shaft's
            // column, is taken as the one on the ladder.
            for (ServerPlayer p : here)
                if (Math.abs(p.getX() - 6227.5) < 1.5 && (low == null || p.getY() < low.getY()))
                    low = p;
            // With nobody on the ladder the bangs play where the scare was triggered; if that is
            // null too, the bang is skipped.
            Vec3 b = low != null ? low.position() : bangFrom;
            if (b != null) {
                int i = t / BANG_STEP;
                // Bangs alternate 2.5 blocks either side, one block below and 1.5 blocks along z
                // from the player, with pitch rising to 0.86 by the fifth.
                Vec3 v = new Vec3(b.x + (i % 2 == 0 ? 2.5 : -2.5), b.y - 1, b.z + 1.5);
                sound(level, v, KolkataRegistry.DUCT_THUD.get(), 1.6F, 0.7F + i * 0.04F);
                level.sendParticles(new BlockParticleOption(
                                ParticleTypes.FALLING_DUST, Blocks.GRAY_CONCRETE.defaultBlockState()),
                        b.x, b.y + 2, b.z, 6, 0.2, 0.1, 0.2, 0);
                if (low != null)
                    ScreenFx.shake(low, 6, 0.25F);
            }
        }
        if (t == 100) {
            sound(level, at(90.5, 36.0, -2.5), KolkataRegistry.GROWL.get(), 2, 0.75F);
            AT[S_SHAFT] = DONE;
        }
    }

    // ---- the lift ------------------------------------------------------------------------------

    /** Starts opening the lift gate 30 ticks from now, once per run. */
    static void escape(ServerLevel level, int clock) {
        // Repeat calls in a run do nothing, even after the gate finishes and liftAt is back to -1.
        if (liftAt < 0 && !shaken) {
            shaken = true;
            // tend() reaches t 0 thirty ticks later and opens the first row.
            liftAt = clock + 30;
        }
    }

    // ---- cleanup -------------------------------------------------------------------------------

    static void end(ServerLevel level) {
        // Put back the recorded blocks wherever their chunks are loaded.
        if (level != null)
            for (var e : CHANGED.entrySet())
                if (level.isLoaded(e.getKey()))
                    level.setBlock(e.getKey(), e.getValue(), 18);

        // Falling blocks left in flight are removed so none lands after the restore.
        for (FallingBlockEntity f : FALLING)
            if (f != null && !f.isRemoved())
                f.discard();

        // Resets even when level is null, so the ledger is dropped and unrestored blocks stay
        // changed.
        clearState();
    }

    /**
     * Returns every scare to armed and clears checkpoint, gate, drip timer and one-shot flags,
     * ready for a fresh run.
     */
    private static void clearState() {
        CHANGED.clear();
        FALLING.clear();
        Arrays.fill(AT, -1);
        liftAt = -1;
        cp = -1;
        lastDrip = 0;
        shaken = false;
        told = false;
        serverLamps = List.of();
        bangFrom = null;
    }

    // ---- debugging -----------------------------------------------------------------------------

    static String status() {
        // The list shows finished scares by name and running ones with a trailing *; armed scares
        // are left out.
        StringBuilder sb = new StringBuilder("up top: checkpoint " + cp + ", changed " + CHANGED.size() + ", done [");
        for (int s = 0; s < SCARES; s++)
            sb.append(AT[s] == DONE ? NAMES[s] + " " : AT[s] >= 0 ? NAMES[s] + "* " : "");
        return sb.append("]").toString();
    }

    /**
     * Starts a scare or the gate at once, whatever its state, and returns false for an unknown
     * name.
     */
    static boolean force(ServerLevel level, List<ServerPlayer> here, String what, int clock) {
        if ("lift".equals(what)) {
            // Bypasses escape(), so the gate can open again even after shaken is set; row 0 opens
            // on this tick's tend().
            liftAt = clock;
            return true;
        }
        for (int s = 0; s < SCARES; s++)
            if (NAMES[s].equals(what)) {
                // Restarts the scare even if it is finished or running, with t reset to 0.
                AT[s] = clock;
                // Uses the first player here as the bang spot, since no trigger box supplied one.
                if (s == S_SHAFT && !here.isEmpty())
                    bangFrom = here.get(0).position();
                return true;
            }
        return false;
    }
}
