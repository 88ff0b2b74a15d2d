package com.melmelix.kolkata.hunt;

import com.melmelix.gamma.beast.BeastProps;
import com.melmelix.gamma.beast.GammaBeastEntity;
import com.melmelix.gamma.beast.HuntConfig;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.kolkata.KolkataPalette;
import com.melmelix.kolkata.plan.HuntPlan;
import com.melmelix.kolkata.plan.HuntRooms;
import com.melmelix.kolkata.plan.KolkataCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Hunt's ground: the arena state every hunt module shares (door frame, smashed obstacles,
 * caved walls, broken chambers), the plan-to-world coordinates per room, the block writer that
 * puts the {@link HuntPlan} back for that state, debris, noise, and the tick that drives the hunt
 * modules. Room 0 is the original; rooms 1 and up are the {@link HuntRooms} copies.
 */
@EventBusSubscriber(modid = "melmelix")
public final class HuntGround {
    private HuntGround() {}

    /** Floor height of the plan. */
    private static final double FEET = 9.0;

    /** Vault door frame (see {@link VaultDoor}); room 0 only. */
    public static int door = 0;
    /** Smashed obstacle bits per room, bit i for obstacle i. */
    public static final long[] SMASHED = new long[HuntRooms.MAX];
    /** Caved charge-wall bits per room, bit i for charge wall i. */
    public static final int[] CAVED = new int[HuntRooms.MAX];
    /** Broken gas chamber bits; the lab is room 0 only. */
    public static int broken = 0;

    /** Rooms in play, room 0 included. */
    private static int rooms = 1;

    public static int rooms() { return rooms; }

    /** Set up rooms 0..n-1; clamped to the room slots there are. */
    public static void setRooms(int n) { rooms = Math.max(1, Math.min(HuntRooms.MAX, n)); }

    // ----------------------------------------------------------------- coordinates

    /** Plan cell to world block in a room: x shifted by 6144, z by the room's offset. */
    public static BlockPos pos(int room, int px, int y, int pz) {
        return new BlockPos(6144 + px, y, pz + HuntRooms.dz(room));
    }
    public static BlockPos pos(int px, int y, int pz) { return pos(0, px, y, pz); }

    /** Plan point to a world point at floor height in a room. */
    public static Vec3 w(int room, double px, double pz) {
        return new Vec3(6144.0 + px, FEET, pz + HuntRooms.dz(room));
    }
    public static Vec3 w(int room, double[] pxz) { return w(room, pxz[0], pxz[1]); }
    public static Vec3 w(double px, double pz) { return w(0, px, pz); }
    public static Vec3 w(double[] pxz) { return w(0, pxz[0], pxz[1]); }

    /** A plan box {x0, y0, z0, x1, y1, z1} (inclusive) as a world box in a room. */
    public static AABB box(int room, int[] b) {
        int dz = HuntRooms.dz(room);
        return new AABB(6144 + b[0], b[1], b[2] + dz, 6144 + b[3] + 1, b[4] + 1, b[5] + 1 + dz);
    }

    /** The room whose band holds world {@code z}; room 0 outside them all. */
    private static int roomOfZ(double z) { return Math.max(0, HuntRooms.roomOf(z)); }
    public static int roomOf(BlockPos pos) { return roomOfZ(pos.getZ() + 0.5); }
    public static int roomOf(Vec3 at) { return roomOfZ(at.z); }
    public static int roomOf(Entity e) { return roomOfZ(e.getZ()); }

    // ----------------------------------------------------------------- beasts

    public static boolean isBeast(Entity e) { return e instanceof GammaBeastEntity; }

    /** Live beasts inside {@code box}. */
    public static List<GammaBeastEntity> beasts(ServerLevel level, AABB box) {
        return level.getEntitiesOfClass(GammaBeastEntity.class, box, e -> e.isAlive() && !e.isRemoved());
    }

    /** The beast's hunt map for a room. */
    public static HuntConfig config(int room) {
        List<Vec3> patrol = new ArrayList<>();
        for (double[] p : HuntPlan.PATROL) patrol.add(w(room, p));
        List<Vec3> fronts = new ArrayList<>();
        for (int[] s : HuntPlan.SPOTS) fronts.add(w(room, HuntPlan.spotFront(s)));
        List<BlockPos> walls = new ArrayList<>();
        List<Vec3> wallFronts = new ArrayList<>();
        for (int i = 0; i < C4.walls(); i++) {
            walls.add(C4.wall(room, i));
            wallFronts.add(C4.front(room, i));
        }
        AABB bounds = box(room, new int[]{HuntPlan.AR_X0, HuntPlan.F, HuntPlan.AR_Z0,
                HuntPlan.AR_X1, HuntPlan.AR_TOP, HuntPlan.AR_Z1});
        return new HuntConfig(patrol, HideSpots.all(room), fronts, Hazards.waterZones(room),
                walls, wallFronts, bounds, w(room, HuntPlan.ENTRANCE), w(room, HuntPlan.RESPAWN),
                w(room, HuntPlan.BEAST_DOOR), GlovesRoom.box(room));
    }

    // ----------------------------------------------------------------- noise

    /** Hears a noise made on the hunt ground. */
    @FunctionalInterface
    public interface Noise {
        void heard(Vec3 at, float loud);
    }

    private static Noise noise = (at, loud) -> {};

    /** Sets who hears hunt noises; null clears it. */
    public static void onNoise(Noise listener) { noise = listener != null ? listener : (at, loud) -> {}; }

    /** A noise at {@code at}, {@code loud} from 0 to 1. */
    public static void noise(Vec3 at, float loud) { noise.heard(at, loud); }

    // ----------------------------------------------------------------- blocks

    /** The plan code for a world cell of a room at the current arena state. */
    private static int code(int room, int px, int y, int pz) {
        if (room == 0) return HuntPlan.cell(door, SMASHED[0], CAVED[0], broken, px, y, pz);
        // Copies keep the dented vault door and the base lab, as HuntRooms builds them; what the
        // interior leaves falls back to the copy's own layout (shell, facility, deepslate).
        int x = 6144 + px, z = pz + HuntRooms.dz(room);
        if (!HuntRooms.inCopy(x, y, z)) return KolkataCodes.NONE;
        int[] b = HuntRooms.BOX;
        if (px == b[0] || px == b[3] || y == b[1] || y == b[4] || pz == b[2] || pz == b[5])
            return KolkataCodes.DEEPSLATE;
        int c = HuntPlan.cell(HuntPlan.DOOR_DENTED, SMASHED[room], CAVED[room], 0, px, y, pz);
        return c != KolkataCodes.NONE ? c : HuntRooms.at(x, y, z);
    }

    public static List<Object[]> apply(ServerLevel level, int[] box, boolean quiet) {
        return apply(level, 0, box, quiet);
    }

    /**
     * Rewrites a plan box {x0, y0, z0, x1, y1, z1} of a room to what the plan says for the
     * current state. Quiet writes tell clients only (flag 18); otherwise neighbours are updated
     * too. Returns what was taken out, each {BlockPos, old BlockState}: the cells that held a
     * block and are now air.
     */
    public static List<Object[]> apply(ServerLevel level, int room, int[] box, boolean quiet) {
        List<Object[]> gone = new ArrayList<>();
        int flags = quiet ? Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE : Block.UPDATE_ALL;
        for (int px = box[0]; px <= box[3]; px++) {
            for (int pz = box[2]; pz <= box[5]; pz++) {
                for (int y = box[1]; y <= box[4]; y++) {
                    int c = code(room, px, y, pz);
                    // NONE leaves the cell to other layout.
                    if (c == KolkataCodes.NONE) continue;
                    BlockState want = KolkataPalette.state(c);
                    BlockPos at = pos(room, px, y, pz);
                    BlockState have = level.getBlockState(at);
                    if (have == want) continue;
                    level.setBlock(at, want, flags);
                    if (!have.isAir() && want.isAir()) gone.add(new Object[]{at, have});
                }
            }
        }
        return gone;
    }

    /** Makes sure the hunt ground matches the plan; rebuilds room 0 when the marker differs. */
    public static void ensureLayout(ServerLevel level) {
        int[] m = HuntPlan.marker();
        BlockPos at = pos(m[0], m[1], m[2]);
        level.getChunk(at);
        BlockState want = KolkataPalette.state(code(0, m[0], m[1], m[2]));
        // The marker is a trap lever, so only its block is compared: a pulled lever still matches.
        if (want != null && level.getBlockState(at).getBlock() != want.getBlock())
            apply(level, 0, HuntPlan.REGION, true);
    }

    /** Makes sure room {@code r} is in play and its copy is built. */
    public static void ensureRoom(ServerLevel level, int r) {
        if (r >= rooms) setRooms(r + 1);
        if (r == 0) return;
        int[] b = HuntRooms.BOX;
        // Sample a shell corner: a copy whose chunks were generated before it existed is built here.
        BlockPos at = pos(r, b[0], b[1], b[2]);
        level.getChunk(at);
        if (level.getBlockState(at) != KolkataPalette.state(KolkataCodes.DEEPSLATE)) apply(level, r, b, true);
    }

    // ----------------------------------------------------------------- debris

    private static final List<FallingBlockEntity> DEBRIS = new ArrayList<>();
    private static final List<Long> DEBRIS_UNTIL = new ArrayList<>();
    private static long clock;

    /**
     * Throws one block as debris that breaks after {@code life} ticks; it never drops or
     * settles as an item.
     */
    public static void fling(ServerLevel level, BlockPos at, BlockState s, Vec3 push, int life) {
        FallingBlockEntity f = FallingBlockEntity.fall(level, at, s);
        f.disableDrop();
        f.setDeltaMovement(push);
        f.hurtMarked = true;
        DEBRIS.add(f);
        DEBRIS_UNTIL.add(clock + life);
    }

    /** Throws up to {@code count} of the removed blocks along {@code dir} at {@code speed}. */
    public static void debris(ServerLevel level, List<Object[]> gone, Vec3 dir, double speed, int count) {
        if (gone.isEmpty()) return;
        var rnd = level.getRandom();
        // An even spread over what was removed, so big boxes still throw from every part.
        int step = Math.max(1, gone.size() / Math.max(1, count));
        for (int i = 0, n = 0; i < gone.size() && n < count; i += step, n++) {
            Object[] g = gone.get(i);
            Vec3 push = new Vec3(
                    dir.x * speed + (rnd.nextDouble() - 0.5) * 0.3,
                    0.25 + rnd.nextDouble() * 0.35,
                    dir.z * speed + (rnd.nextDouble() - 0.5) * 0.3);
            fling(level, (BlockPos) g[0], (BlockState) g[1], push, 30 + rnd.nextInt(20));
        }
    }

    /** Breaks debris whose time is up and forgets debris already gone. */
    private static void tendDebris(ServerLevel level) {
        for (int i = DEBRIS.size() - 1; i >= 0; i--) {
            FallingBlockEntity f = DEBRIS.get(i);
            if (!f.isAlive()) {
                DEBRIS.remove(i);
                DEBRIS_UNTIL.remove(i);
            } else if (clock >= DEBRIS_UNTIL.get(i)) {
                level.levelEvent(2001, f.blockPosition(), Block.getId(f.getBlockState()));
                f.discard();
                DEBRIS.remove(i);
                DEBRIS_UNTIL.remove(i);
            }
        }
    }

    // ----------------------------------------------------------------- resets

    /** The chase run of room 0: obstacles 1 to 12 stand again and the vault door opens. */
    public static void resetChase(ServerLevel level) {
        for (int id = 1; id <= 12; id++) Obstacles.reset(level, 0, id);
        VaultDoor.reset(level);
    }

    /** The trap corridor: levers back up, corridor cells back to plan. */
    public static void resetCorridor(ServerLevel level) {
        apply(level, 0, new int[]{HuntPlan.COR_X0, 5, HuntPlan.COR_Z0 - 1,
                HuntPlan.COR_X1, HuntPlan.COR_TOP, HuntPlan.COR_Z1 + 1}, true);
        CordTraps.reset(level);
    }

    /** One hunt room: charges, hazards, gloves, hide spots, the room's other obstacles, props. */
    public static void resetHunt(ServerLevel level, int room) {
        C4.reset(level, room);
        Hazards.reset(level, room);
        GlovesRoom.reset(level, room);
        HideSpots.resetAll(level, room);
        for (int id = 0; id < HuntPlan.OBSTACLES.length; id++)
            if ((id < 1 || id > 12) && (SMASHED[room] >> id & 1L) != 0) Obstacles.reset(level, room, id);
        BeastProps.restore(level, box(room, HuntRooms.BOX));
    }

    /** Everything back to the plan's first state. */
    public static void resetAll(ServerLevel level) {
        for (int r = 0; r < rooms; r++) resetHunt(level, r);
        resetChase(level);
        resetCorridor(level);
        GasChambers.reset(level);
        BeastProps.restoreAll(level);
    }

    // ----------------------------------------------------------------- tick

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        ServerLevel level = event.getServer().getLevel(Kolkata.KEY);
        // With nobody in Kolkata nothing is ticked, so no hunt chunk is loaded for it.
        if (level == null || level.players().isEmpty()) return;
        clock++;
        C4.tick(level);
        GlovesRoom.tick(level);
        VaultDoor.tick(level);
        HideSpots.tick(level);
        Hazards.tick(level);
        GasChambers.tick(level);
        tendDebris(level);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        door = 0;
        broken = 0;
        rooms = 1;
        Arrays.fill(SMASHED, 0L);
        Arrays.fill(CAVED, 0);
        DEBRIS.clear();
        DEBRIS_UNTIL.clear();
        clock = 0;
        noise = (at, loud) -> {};
        C4.clear();
        GlovesRoom.clear();
        VaultDoor.stop();
        HideSpots.clear();
        Hazards.clear();
        GasChambers.clear();
    }
}
