package com.melmelix.kolkata;

import com.melmelix.cinema.ScreenFx;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server side of the wall arm: picks a breakable wall, ceiling or floor near a
 * player, bursts it open, lets an arm grab and slam the player, then rebuilds
 * the wall.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WallArm {
    private WallArm() {}

    public static final int T_BURST   = 30;
    public static final int T_OUT     = 36;
    public static final int T_GRAB    = 42;
    public static final int T_CLOSE   = 46;
    public static final int T_LET_GO  = 52;
    public static final int HOLD      = 16;  // how long the palm carries you
    public static final int RETRACT   = 12;
    public static final int RESTORE_AFTER = 10;
    public static final double TIP_OUT = 2.5, BACK = 0.4, PALM_OUT = 2.0;
    public static final double GRAB_R  = 1.35, REACH_R = 0.75;
    public static final float GRAB_DAMAGE = 17f;
    public static final float BEND = 0.35f;
    public static final float OPEN_F = -0.55f, OPEN_T = -0.5f, SHUT_F = 1.45f, SHUT_T = 0.7f;
    public static final float AX_X = 0.216f, AX_Y = -0.9667f, AX_Z = -0.1373f;
    public static final float ARM_LEN = 3.046f;
    public static final float EXPLORE_DAMAGE = 8f;

    // ---- THE TIMING CURVE ----------------------------------------------------
    /**
     * How far the arm is out at tick {@code t}: eases out after the burst,
     * holds while the hand is busy, then retracts.
     */
    public static float extension(float t, boolean caught, int caughtT) {
        if (t < T_BURST) return 0f;
        // Ease-out cubic over the 6 ticks from T_BURST to T_OUT: at t = 33, k = 0.5 and the arm is
        // 1 - 0.125 = 0.875 out.
        if (t < T_OUT)   { float k = (t - T_BURST) / 6f;
                           return 1f - (1f - k) * (1f - k) * (1f - k); }
        // A catch pushes the retract tick to caughtT + HOLD; a miss retracts at T_LET_GO.
        int retractAt = retractAt(caught, caughtT);
        if (t < retractAt) return 1f;
        // Ease-in retract, clamped so ticks past the end stay at 0 instead of going negative.
        float k = Mth.clamp((t - retractAt) / (float) RETRACT, 0f, 1f);
        return 1f - k * k;
    }
    /** Tick at which the arm starts to retract. */
    public static int retractAt(boolean caught, int caughtT) {
        return caught ? caughtT + HOLD : T_LET_GO;
    }
    public static float closing(float t, boolean caught, int caughtT) {
        // The hand closes over 4 ticks, starting at the catch tick if there was one, otherwise at
        // T_GRAB.
        float at = caught ? caughtT : T_GRAB;
        return Mth.clamp((t - at) / 4f, 0f, 1f);
    }

    // ====================================================================
    // STRIKES — one live arm at a time
    // ====================================================================
    static final int FIRST = 50, EVERY_MIN = 90, EVERY_SPREAD = 70, GRACE = 140;
    static final int MAX_LIVE = 1, LEAD = 26, MAX_BACKING = 24;
    static final double BACKING_CLEAR = 10.0;
    static final double STAIR_X0 = 77.0, STAIR_X1 = 90.0;

    private static final class Strike {
        final int id; final ServerLevel level;
        final BlockPos center; final Direction face; final Vec3 hole, aim;
        final long start; final UUID target;
        final java.util.List<BlockPos> cells = new java.util.ArrayList<>();
        final java.util.Map<BlockPos, BlockState> was = new java.util.LinkedHashMap<>();
        ServerPlayer victim; int caughtT = -1; boolean burst, slammed, explore, sent = true;
        /** The block the arm came through when it used a vent. */
        BlockPos vent;
        /** Blocks laid behind the opening, with what stood there before. */
        final java.util.Map<BlockPos, BlockState> backing = new java.util.LinkedHashMap<>();
        BlockState backState;
        Strike(int id, ServerLevel l, BlockPos c, Direction f, Vec3 aim, long start, UUID t) {
            this.id = id; this.level = l; this.center = c; this.face = f; this.aim = aim;
            this.start = start; this.target = t;
            this.hole = Vec3.atCenterOf(c).add(f.getStepX() * .5, f.getStepY() * .5, f.getStepZ() * .5);
        }
        boolean caught() { return caughtT >= 0; }
        Vec3 palm() { return hole.add(aim.scale(PALM_OUT)); }
    }
    private static final java.util.List<Strike> LIVE = new java.util.ArrayList<>();
    /** Vent blocks placed by explore strikes, with what stood there before. */
    private static final java.util.Map<BlockPos, BlockState> VENTS = new java.util.LinkedHashMap<>();
    private static ServerLevel ventLevel;
    private static final java.util.Map<java.util.UUID, Integer> LAST = new java.util.HashMap<>();
    private static int ids = 0, nextAt = -1, clock = 0;

    private static final int NEAR = 2;
    static final int SEAL_MAX = 400, SEAL_R = 9;

    /** Called once a tick during the escape, with the players present. */
    static void escapeTick(ServerLevel level, java.util.List<ServerPlayer> here, int escapeT) {
        // The first strike comes FIRST ticks after the escape starts ticking; stopAll and server
        // stop reset nextAt to -1 so the delay applies again.
        if (nextAt < 0) nextAt = clock + FIRST;
        // Nothing is scheduled while an arm is live; the next check reruns every tick until the
        // slot frees.
        if (clock < nextAt || LIVE.size() >= MAX_LIVE) { return; }
        RandomSource rnd = level.getRandom();
        // The next attempt is rescheduled before a target is chosen, so an empty pool still waits
        // a full interval.
        nextAt = clock + EVERY_MIN + rnd.nextInt(EVERY_SPREAD);

        // Pick a target: an eligible player not hit within the grace period.
        java.util.List<ServerPlayer> pool = new java.util.ArrayList<>();
        // A player never struck counts as last hit at -10000, which clears the grace check.
        for (ServerPlayer p : here) if (eligible(p) && clock - LAST.getOrDefault(p.getUUID(), -10_000) >= GRACE && !targeted(p)) pool.add(p);
        if (pool.isEmpty()) { return; }
        ServerPlayer p = pool.get(rnd.nextInt(pool.size()));
        // No spot found: try again soon.
        if (strikeAt(level, p, rnd)) LAST.put(p.getUUID(), clock);
        else nextAt = clock + 20;
    }

    private static boolean eligible(ServerPlayer p) {
        // Players below y 28 or on the staircase band (x offset by 6144 into 77..90) are never
        // picked.
        return !p.isSpectator() && !p.isCreative() && p.isAlive() && KolkataTrip.member(p)
                && !(p.getY() < 28) && !(p.getX() - 6144.0 >= STAIR_X0
                && p.getX() - 6144.0 <= STAIR_X1);
    }
    /** Already being targeted by a live strike. */
    private static boolean targeted(ServerPlayer p) {
        for (Strike s : LIVE) if (s.target.equals(p.getUUID())) return true;
        return false;
    }

    /** Looks for a wall, ceiling or floor near the player to burst through. */
    static boolean strikeAt(ServerLevel level, ServerPlayer p, RandomSource rnd) {
        Vec3 look = p.getLookAngle(); Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal heading; +X is used instead.
        flat = flat.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : flat.normalize();
        // Shifts step the probe point ahead of the player along his heading; the two orders vary
        // which distance is tried first.
        int[] shifts = rnd.nextBoolean() ? new int[]{2,1,-1,0} : new int[]{1,2,0,-1};
        for (int sh : shifts) {
            BlockPos base = BlockPos.containing(p.getX() + flat.x * sh, p.getY() + .2, p.getZ() + flat.z * sh);
            java.util.List<Object[]> options = new java.util.ArrayList<>();
            // walls around him, then the ceiling, then the floor
            for (Direction d : Direction.Plane.HORIZONTAL)
                for (int k = 1; k <= 4; k++) {
                    BlockPos c = base.above().relative(d, k);
                    BlockState st = level.getBlockState(c);
                    if (st.isAir()) continue;
                    // Only the first non-air block in each direction is considered; the loop stops
                    // at it whether or not it qualifies.
                    if (k >= 1 && breakable(level, c) && open(level, c.relative(d.getOpposite())))
                        options.add(new Object[]{c, d.getOpposite()});
                    break;
                }
            // The ceiling is searched from two blocks above the probe point, so the arm never
            // comes down right onto the head.
            for (int k = 2; k <= 5; k++) {
                BlockPos c = base.above(k);
                if (level.getBlockState(c).isAir()) continue;
                if (breakable(level, c) && open(level, c.below())) options.add(new Object[]{c, Direction.DOWN});
                break;
            }
            // A floor opening is skipped at shift 0 so the floor never opens directly under the
            // player.
            if (sh != 0) for (BlockPos c : java.util.List.of(base.below())) {
                if (breakable(level, c) && open(level, c.above()) && open(level, c.above(2)))
                    options.add(new Object[]{c, Direction.UP});
            }
            // Options are drawn at random without replacement until one passes the full checks in
            // start.
            while (!options.isEmpty()) {
                Object[] o = options.remove(rnd.nextInt(options.size()));
                if (start(level, p, (BlockPos) o[0], (Direction) o[1], false) > 0) return true;
            }
        }
        return false;
    }
    private static boolean breakable(ServerLevel level, BlockPos c) {
        // Unloaded cells count as unbreakable so the strike never forces chunk loading.
        if (!level.isLoaded(c)) return false;
        BlockState st = level.getBlockState(c);
        // Block entities, unbreakable blocks and non-full shapes are excluded so putBack can
        // restore them with a plain setBlock.
        if (st.isAir() || st.hasBlockEntity() || st.getDestroySpeed(level, c) < 0 || !st.isCollisionShapeFullBlock(level, c)) return false;
        if (!st.getFluidState().isEmpty()) return false;
        // Matching is on the registry id text, so any block whose name contains one of these words
        // is excluded.
        String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(st.getBlock()).toString();
        // Only vanilla blocks, and never glass, iron, doors, lamps, lights or redstone.
        return id.startsWith("minecraft:")
                && !id.contains("glass") && !id.contains("iron") && !id.contains("door")
                && !id.contains("shulker") && !id.contains("lamp") && !id.contains("glow")
                && !id.contains("light") && !id.contains("redstone") && !id.contains("sea_lantern");
    }
    /**
     * Counts as open when the collision shape is not a full block, so slabs and plants are
     * passable here.
     */
    private static boolean open(ServerLevel level, BlockPos c) { return level.isLoaded(c) && !level.getBlockState(c).isCollisionShapeFullBlock(level, c); }

    /** Sets up a strike; returns its id, or -1 if the spot is unsuitable. */
    private static int start(ServerLevel level, ServerPlayer p, BlockPos center, Direction face, boolean explore) {
        return start(level, p, center, face, explore, null);
    }

    private static int start(ServerLevel level, ServerPlayer p, BlockPos center, Direction face, boolean explore,
                              BlockPos vent) {
        Vec3 n = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        // The hole is the centre of the face block pushed half a block out along the face, i.e. on
        // the block's outer surface.
        Vec3 hole = Vec3.atCenterOf(center).add(n.scale(.5));
        Vec3 to = p.position().add(0, 1.1, 0).subtract(hole);
        // A target standing exactly at the hole aims along the face normal.
        if (to.lengthSqr() < 1e-4) to = n; Vec3 dir = to.normalize();
        // Keep the aim within a cone around the face normal; explore strikes
        // stay closer to it.
        double axis = n.dot(dir);
        // The cone is cos of the largest angle from the normal: 0.57 is about 55 degrees, 0.80
        // about 37.
        double cone = explore ? 0.80 : 0.57;
        if (axis < cone) {
            Vec3 side = dir.subtract(n.scale(axis));
            side = side.lengthSqr() < 1e-6 ? Vec3.ZERO : side.normalize();
            // Clamped onto the cone edge: the normal part is cone and the sideways part sqrt(1 -
            // cone²), e.g. 0.57 and 0.82.
            dir = n.scale(cone).add(side.scale(Math.sqrt(1.0 - cone * cone))).normalize();
        }
        // Explore strikes start LEAD ticks in the future, so their tick runs negative through the
        // lead-in.
        Strike s = new Strike(++ids, level, center, face, dir, level.getGameTime() + (explore ? LEAD : 0), p.getUUID());
        s.explore = explore; s.vent = vent;
        // Take the 3x3 face, and the row behind it where breakable.
        Direction.Axis ax = face.getAxis();
        for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
            // The 3x3 lies in the plane across the face axis.
            BlockPos c = switch (ax) { case X -> center.offset(0, a, b); case Y -> center.offset(a, 0, b);
                default -> center.offset(a, b, 0); };
            for (int depth = 0; depth <= 1; depth++) {
                BlockPos cc = c.relative(face.getOpposite(), depth);
                // The vent cell is taken even though it is not breakable.
                if (!cc.equals(vent) && !breakable(level, cc)) { if (depth == 0) break; else continue; }
                s.cells.add(cc);
            }
        }
        // Enough cells for an opening; a vent needs fewer.
        if (s.cells.size() < (vent != null ? 4 : 6)) return -1;
        // The arm's path behind the opening must be loaded and is collected here.
        java.util.List<BlockPos> open = unburied(level, s, hole, dir);
        if (open == null) return -1;
        if (nearOpening(level, s)) return -1;            // too close to a door or another opening
        // sealed runs before back because back changes the world.
        if (!open.isEmpty() && (!sealed(level, s, open) || !back(level, s, p, open))) return -1;
        LIVE.add(s);
        // Explore strikes are announced once their lead-in ends.
        if (explore) s.sent = false; else sendAll(s, false);
        return s.id;
    }

    /**
     * Fills the open cells behind the opening with a wall block so the hole has
     * a back. Fails if there are too many cells, anything but air or light is
     * there, an entity is inside, or another player is close by.
     */
    private static boolean back(ServerLevel level, Strike s, ServerPlayer target, java.util.List<BlockPos> open) {
        // Large voids are refused instead of being filled.
        if (open.size() > MAX_BACKING) return false;
        for (BlockPos c : open) {
            BlockState st = level.getBlockState(c);
            // Only air or light blocks may be covered, so the saved state is always one of those
            // two.
            if (!st.isAir() && !st.is(Blocks.LIGHT)) return false;
            if (!level.getEntities((net.minecraft.world.entity.Entity) null, new AABB(c)).isEmpty()) return false;
            // 100 is 10 blocks squared; the target himself is allowed near.
            for (ServerPlayer q : level.players()) if (q != target && !q.isSpectator() && q.position().distanceToSqr(Vec3.atCenterOf(c)) < 100) return false;
        }
        BlockState st = level.getBlockState(s.center);
        // The backing copies the centre block, or the first breakable cell when there is a vent or
        // the centre is not breakable; deepslate tiles if none is.
        if (s.vent != null || !breakable(level, s.center)) {
            st = Blocks.DEEPSLATE_TILES.defaultBlockState();
            for (BlockPos c : s.cells) if (!c.equals(s.vent) && breakable(level, c)) { st = level.getBlockState(c); break; }
        }
        s.backState = st;
        // Flag 18 is 2 | 16: send to clients and skip neighbour shape updates, so nearby blocks do
        // not react to the fill.
        for (BlockPos c : open) { s.backing.put(c, level.getBlockState(c)); level.setBlock(c, st, 18); }
        return true;
    }

    private static boolean doorish(ServerLevel level, BlockPos c, Strike s) {
        // Without this the vent's own trapdoor would veto its strike.
        if (c.equals(s.vent)) return false;                // the vent itself does not count
        BlockState st = level.getBlockState(c);
        if (st.isAir()) return false;
        if (grating(st)) return true;
        // Unlike breakable, this matches the path only, so modded doors and grates count too.
        String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath();
        return id.contains("door") || id.contains("glass") || id.contains("bars") || id.contains("grate")
                || id.contains("fence") || id.contains("ladder") || id.contains("scaffolding")
                || id.contains("keypad") || id.contains("shutter") || id.contains("window") || id.contains("vent");
    }
    /** Air or a light block. */
    private static boolean gap(ServerLevel level, BlockPos c) {
        BlockState st = level.getBlockState(c); return st.isAir() || st.is(Blocks.LIGHT);
    }

    /**
     * Scans the 7x7 around the opening for an access point: any door or grate
     * near the plane, or an open cell in the footprint.
     */
    private static boolean nearOpening(ServerLevel level, Strike s) {
        Direction.Axis ax = s.face.getAxis();
        Direction back = s.face.getOpposite();
        int r = 3;
        // A 7x7 square centred on the opening, in the face plane.
        for (int a = -r; a <= r; a++) for (int b = -r; b <= r; b++) {
            BlockPos c = switch (ax) { case X -> s.center.offset(0, a, b); case Y -> s.center.offset(a, 0, b);
                default -> s.center.offset(a, b, 0); };
            // Unloaded cells count as an opening, so the spot is refused.
            if (!level.isLoaded(c)) return true;                // unloaded: assume there is an opening
            // Depth -1 is in front of the face and 0..2 behind it.
            for (int depth = -1; depth <= 2; depth++) if (doorish(level, c.relative(back, depth), s)) return true;
            // An open cell next to the opening that leads out toward the player means it could be
            // seen into.
            if (!s.cells.contains(c) && gap(level, c) && open(level, c.relative(s.face))) return true;
        }
        return false;
    }

    /**
     * Flood-fills the open space behind the opening. It must stay within a
     * small cube, never reach a door, grate or the front of the hole, and hold
     * no player.
     */
    private static boolean sealed(ServerLevel level, Strike s, java.util.List<BlockPos> open) {
        BlockPos front = s.center.relative(s.face);
        java.util.ArrayDeque<BlockPos> q = new java.util.ArrayDeque<>();
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        for (BlockPos c : open) if (seen.add(c)) q.add(c);
        while (!q.isEmpty()) {
            BlockPos c = q.poll();
            // Stops once more than SEAL_MAX cells are seen or the fill leaves a cube of radius
            // SEAL_R around the centre.
            if (seen.size() > SEAL_MAX || Math.abs(c.getX() - s.center.getX()) > SEAL_R
                    || Math.abs(c.getY() - s.center.getY()) > SEAL_R || Math.abs(c.getZ() - s.center.getZ()) > SEAL_R
                    || !level.isLoaded(c)) return false;  // too large, or not loaded
            // Reaching the cell in front of the hole means the space is joined to the player's
            // side.
            if (c.equals(front) || doorish(level, c, s)) return false;
            for (Direction d : Direction.values()) {
                BlockPos n = c.relative(d);
                // Our own cells are walls for the fill, as they will be broken.
                if (s.cells.contains(n) || seen.contains(n)) continue;
                if (!level.isLoaded(n)) return false;
                if (doorish(level, n, s)) return false;       // a door or grate borders it
                if (open(level, n)) { seen.add(n); q.add(n); }
            }
        }
        // A player inside the space would see it.
        for (ServerPlayer pl : level.players())
            if (!pl.isSpectator() && (seen.contains(pl.blockPosition()) || seen.contains(pl.blockPosition().above())))
                return false;
        return true;
    }

    /**
     * Collects the cells the arm passes through behind the opening that are not
     * solid; null if any of them is not loaded.
     */
    private static java.util.List<BlockPos> unburied(ServerLevel level, Strike s, Vec3 hole, Vec3 dir) {
        java.util.List<BlockPos> open = new java.util.ArrayList<>();
        Vec3 n = new Vec3(s.face.getStepX(), s.face.getStepY(), s.face.getStepZ());
        // Five rays: the centre and four around it.
        Vec3 side = dir.cross(Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 up = side.cross(dir).normalize();
        double deep = 1.0 + ARM_LEN;
        // Samples from 0.30 to 1 + ARM_LEN, about 4.05, in 0.35 steps behind the hole.
        for (double d = 0.30; d <= deep; d += 0.35) {
            for (int k = 0; k < 5; k++) {
                Vec3 off = switch (k) {
                    case 0 -> Vec3.ZERO;
                    case 1 -> side.scale(.45); case 2 -> side.scale(-.45);
                    case 3 -> up.scale(.45);   default -> up.scale(-.45); };
                Vec3 pt = hole.subtract(dir.scale(d)).add(off);
                // Drops samples that are not at least 0.05 behind the face plane, since an offset
                // ray can land in front.
                if (hole.subtract(pt).dot(n) < .05) continue;
                BlockPos c = BlockPos.containing(pt);
                if (s.cells.contains(c)) continue;            // our own wall can be crossed
                if (!level.isLoaded(c)) return null;
                // Only non-solid cells are collected, each once.
                if (!level.getBlockState(c).isSolidRender(level, c) && !open.contains(c)) open.add(c);
            }
        }
        return open;
    }

    // ====================================================================
    // TICK
    // ====================================================================
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The clock counts even with no live strike, so grace and scheduling keep time.
        clock++;
        if (LIVE.isEmpty()) return;
        net.minecraft.server.MinecraftServer server = event.getServer();
        java.util.Iterator<Strike> it = LIVE.iterator();
        while (it.hasNext()) { Strike s = it.next(); if (tick(server, s)) it.remove(); }
    }

    private static boolean tick(net.minecraft.server.MinecraftServer server, Strike s) {
        // Ticks are measured on the strike's level game time, not on clock.
        ServerLevel level = s.level; int t = (int) (level.getGameTime() - s.start);
        server.getPlayerList().getPlayer(s.target);
        Vec3 h = s.hole;
        // The face block, used for the particles.
        BlockState face = level.getBlockState(s.center);

        // Negative t is the lead-in; lead gets 0..LEAD-1.
        if (t < 0) { lead(level, s, t + LEAD); return false; }
        // Sent once on the first non-negative tick; for non-explore strikes it is already true.
        if (!s.sent) { s.sent = true; sendAll(s, false); }

        // ---- build-up before the burst ----
        if (t < T_BURST) {
            if (s.vent != null && t % 5 == 2) {
                level.playSound(null, h.x, h.y, h.z, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.HOSTILE, 1.1f,
                        0.6f + level.getRandom().nextFloat() * .3f);
            }
            // Knocks at 0, 12 and 22, each louder; k runs up to 22/30.
            if (t == 0 || t == 12 || t == 22) {
                float k = t / (float) T_BURST;
            // knocks on the wall, getting louder
            level.playSound(null, h.x, h.y, h.z, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                    SoundSource.HOSTILE, 1.4f + k, 0.45f);
            level.playSound(null, h.x, h.y, h.z, LabSounds.CRUMBLE.get(), SoundSource.HOSTILE, 1.2f + k, 0.8f);
            if (t == 12) level.playSound(null, h.x, h.y, h.z, SoundEvents.WARDEN_AGITATED, SoundSource.HOSTILE, 1.6f, 0.6f);
            for (ServerPlayer p : level.players()) { double d = p.position().distanceTo(h);
                // The shake fades linearly to zero at 14 blocks.
                if (d < 14) ScreenFx.shake(p, 8, (float) ((0.25 + 0.35 * k) * (1 - d / 14.0))); }
            }
            if (t % 3 == 0 && !face.isAir()) {
                // Dust spreads in the plane of the face, barely along its normal.
                Vec3 n = new Vec3(s.face.getStepX(), s.face.getStepY(), s.face.getStepZ());
                Vec3 at = h.add(n.scale(0.08));
                // Spread of 0.02 along the face axis and 0.9 across it keeps the dust flat on the
                // face.
                double sx = s.face.getAxis() == Direction.Axis.X ? 0.02 : 0.9;
                double sy = s.face.getAxis() == Direction.Axis.Y ? 0.02 : 0.9;
                double sz = s.face.getAxis() == Direction.Axis.Z ? 0.02 : 0.9;
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, face), at.x, at.y, at.z,
                        4 + t / 4, sx, sy, sz, 0.05);
                level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, face), at.x, at.y, at.z,
                        3, sx, sy, sz, 0.0);
            }
            return false;
        }

        // ---- the burst: break the cells ----
        if (!s.burst) {
            s.burst = true;
            // levelEvent 2001 plays the block-break effect for each taken cell.
            for (BlockPos c : s.cells) {
                BlockState st = level.getBlockState(c);
                // The check is rerun here, as a cell may have changed during the build-up.
                if (!c.equals(s.vent) && !breakable(level, c)) continue;
                if (c.equals(s.vent) && st.isAir()) continue;   // the vent is already gone
                // Only cells broken here go into was, so putBack rebuilds no more than that.
                s.was.put(c, st); level.levelEvent(2001, c, net.minecraft.world.level.block.Block.getId(st));
                // Flag 18 again: clients told, no neighbour shape updates.
                level.setBlock(c, Blocks.AIR.defaultBlockState(), 18);
            }
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, h.x, h.y, h.z, 2, .6, .6, .6, 0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD, h.x, h.y, h.z, 18, .9, .9, .9, .06);
            // Debris in the broken block's colour.
            BlockState chunk = s.was.isEmpty() ? Blocks.STONE.defaultBlockState()
                    : s.was.values().iterator().next();
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, chunk), h.x, h.y, h.z, 70, .8, .8, .8, .35);
            level.playSound(null, h.x, h.y, h.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.8f, 0.75f);
            level.playSound(null, h.x, h.y, h.z, LabSounds.ROAR.get(), SoundSource.HOSTILE, 2.2f, 1.05f);
            for (ServerPlayer p : level.players()) { double d = p.position().distanceTo(h); if (d < 18) ScreenFx.shake(p, 14, (float) (1.2 * (1 - d / 18.0))); }
        }

        // ---- the hand: out, grab, retract, slam ----
        if (!s.caught() && t >= T_OUT && t <= T_GRAB + 4) {
            ServerPlayer v = inReach(level, s);
            if (v != null) {
                s.victim = v; s.caughtT = t;
                level.playSound(null, v.getX(), v.getY() + 1, v.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.8f, 0.7f);
                ScreenFx.flash(v, 0x8A0000, 6); ScreenFx.shake(v, 16, 1.6f);
                sendAll(s, false);   // tell clients who was caught
            }
        }

        if (t == T_GRAB && !s.caught()) {
            // Missed: the hand closes on air.
            level.playSound(null, s.palm().x, s.palm().y, s.palm().z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.4f, 0.5f);
        }
        int retractAt = retractAt(s.caught(), s.caughtT);
        if (s.caught() && !s.slammed) {
            ServerPlayer v = s.victim;
            // A victim who left, died or changed level is released with no slam and no damage.
            if (v != null && !v.isRemoved() && v.isAlive() && v.level() == level) {
                if (t < retractAt) {
                    // HELD: hang him on the palm.
                    Vec3 at = s.palm().add(0, -0.9, 0);
                    float jig = (t % 4) < 2 ? .08f : -.08f;     // struggle shake
                    // Teleported each tick to hang below the palm; the jig moves 0.08 each way
                    // every 2 ticks.
                    v.teleportTo(at.x + jig, at.y, at.z - jig);
                    // hurtMarked makes the server send the zeroed motion to the client.
                    v.setDeltaMovement(Vec3.ZERO); v.hurtMarked = true; v.resetFallDistance();
                    if ((t - s.caughtT) % 5 == 0) {
                        ScreenFx.shake(v, 6, 1.2f);
                        level.playSound(null, at.x, at.y + 1, at.z, SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, .8f, .7f);
                    }
                } else {
                    // SLAM: throw him out from the face and hurt him.
                    s.slammed = true;
                    Vec3 n = new Vec3(s.face.getStepX(), s.face.getStepY(), s.face.getStepZ());
                    Vec3 out = new Vec3(n.x, 0, n.z);       // horizontal push
                    // Ceiling and floor faces have no horizontal normal, so the aim's horizontal
                    // part is used, or +X if that is zero too.
                    out = out.lengthSqr() < 1e-4 ? new Vec3(s.aim.x, 0, s.aim.z) : out;
                    out = out.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : out.normalize();
                    v.setDeltaMovement(out.x * .9, .35, out.z * .9);
                    v.hurtMarked = true; v.resetFallDistance();
                    ScreenFx.flash(v, 0x8A0000, 10); ScreenFx.shake(v, 18, 2.2f);
                    level.playSound(null, v.getX(), v.getY(), v.getZ(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.6f, 0.4f);
                    level.playSound(null, v.getX(), v.getY(), v.getZ(), SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.HOSTILE, 2f, 0.6f);
                    v.hurt(level.damageSources().generic(), s.explore ? EXPLORE_DAMAGE : GRAB_DAMAGE);
                }
            } else {
                // The victim is gone, dead or in another level: let go.
                s.slammed = true;
            }
        }
        if (t == retractAt) level.playSound(null, h.x, h.y, h.z, SoundEvents.WARDEN_AGITATED, SoundSource.HOSTILE, 1.4f, 0.5f);

        // ---- let go, put the wall back ----
        int gone = retractAt + RETRACT;
        if (t == gone) sendAll(s, true);
        // After RESTORE_AFTER ticks the wall is rebuilt; from 200 more ticks on it is forced even
        // if a player is in the way.
        if (t >= gone + RESTORE_AFTER) return restore(s, t >= gone + RESTORE_AFTER + 200);
        return false;
    }

    private static ServerPlayer inReach(ServerLevel level, Strike s) {
        // The player nearest the palm, near either the palm or the arm's length.
        Vec3 a = s.hole, b = s.palm(); ServerPlayer best = null; double bd = Double.MAX_VALUE;
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || p.isCreative() || !p.isAlive() || !KolkataTrip.member(p)) continue;
            for (double y = .3; y <= 1.6; y += .65) {
                Vec3 q = p.position().add(0, y, 0);
                double dp = q.distanceTo(b), ds = segDist(q, a, b);
                // Either near the palm, or within 1.05 of the arm's segment; ties go to the player
                // nearest the palm.
                if ((dp <= GRAB_R || ds <= 1.05) && dp < bd) { bd = dp; best = p; }
            }
        }
        return best;
    }
    private static double segDist(Vec3 q, Vec3 a, Vec3 b) {
        // Clamped projection onto segment a-b; the 1e-6 floor avoids dividing by zero when a and b
        // meet.
        Vec3 ab = b.subtract(a); double k = Mth.clamp(q.subtract(a).dot(ab) / Math.max(1e-6, ab.lengthSqr()), 0, 1);
        return q.distanceTo(a.add(ab.scale(k)));
    }

    private static boolean restore(Strike s, boolean force) {
        ServerLevel level = s.level;
        for (BlockPos c : s.was.keySet()) {
            AABB box = new AABB(c);
            for (ServerPlayer p : level.players()) if (p.getBoundingBox().intersects(box)) {
                // Without force, a player inside a broken cell postpones the rebuild to the next
                // tick.
                if (!force) return false;
                // Lifted on top of the cell he stands in, 1.05 above its base.
                p.teleportTo(p.getX(), c.getY() + 1.05, p.getZ());        // lift him out of the wall
            }
        }
        putBack(s);
        return true;
    }

    /** Rebuilds the broken blocks and removes the backing we laid. */
    private static void putBack(Strike s) {
        ServerLevel level = s.level;
        boolean any = false;
        for (java.util.Map.Entry<BlockPos, BlockState> e : s.was.entrySet()) {
            BlockPos c = e.getKey();
            // Only cells still air are rebuilt, so blocks placed meanwhile are kept.
            if (level.isLoaded(c) && level.getBlockState(c).isAir()) { level.setBlock(c, e.getValue(), 18); any = true; }
        }
        s.was.clear();
        // Remove the backing only where our block still stands.
        for (java.util.Map.Entry<BlockPos, BlockState> e : s.backing.entrySet()) {
            BlockPos c = e.getKey();
            // Backing is undone only where our exact fill state still stands.
            if (level.isLoaded(c) && s.backState != null && level.getBlockState(c) == s.backState)
                level.setBlock(c, e.getValue(), 18);
        }
        s.backing.clear();
        if (any) {
            Vec3 h = s.hole;
            level.playSound(null, h.x, h.y, h.z, LabSounds.CRUMBLE.get(), SoundSource.BLOCKS, .8f, 1.1f);
            level.sendParticles(ParticleTypes.POOF, h.x, h.y, h.z, 10, .7, .7, .7, .01);
        }
    }

    private static void sendAll(Strike s, boolean gone) {
        PerilNetwork.Arm m = new PerilNetwork.Arm(s.id, s.hole.x, s.hole.y, s.hole.z, s.face.get3DDataValue(),
                (float) s.aim.x, (float) s.aim.y, (float) s.aim.z, s.start,
                s.victim == null ? -1 : s.victim.getId(), s.caughtT, gone);
        for (ServerPlayer p : s.level.players()) PerilNetwork.arm(p, m);
    }

    static void stopAll() {
        for (Strike s : LIVE) {
            // A victim still held is stopped so he does not keep the last motion.
            if (s.victim != null && !s.slammed) s.victim.setDeltaMovement(Vec3.ZERO);
            sendAll(s, true); putBack(s);
        }
        LIVE.clear(); LAST.clear(); nextAt = -1;
        takeOutVents();
    }

    /** Restores the blocks replaced by vents, where a vent or air still stands. */
    static void takeOutVents() {
        // A vent cell is undone only if it is still our trapdoor or air.
        if (ventLevel != null) for (java.util.Map.Entry<BlockPos, BlockState> e : VENTS.entrySet()) {
            BlockPos c = e.getKey();
            if (ventLevel.isLoaded(c) && (ventLevel.getBlockState(c).is(Blocks.IRON_TRAPDOOR)
                    || ventLevel.getBlockState(c).isAir())) ventLevel.setBlock(c, e.getValue(), 18);
        }
        VENTS.clear(); ventLevel = null;
    }
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Unlike stopAll, nothing is sent to clients on server stop.
        for (Strike s : LIVE) putBack(s);
        LIVE.clear(); LAST.clear(); nextAt = -1;
        takeOutVents();
    }

    static boolean anyLive() { return !LIVE.isEmpty(); }
    static boolean live(int id) { for (Strike s : LIVE) if (s.id == id) return true; return false; }
    /** Stops one strike by id. */
    static void stop(int id) {
        java.util.Iterator<Strike> it = LIVE.iterator();
        while (it.hasNext()) { Strike s = it.next();
            if (s.id == id) { if (s.victim != null && !s.slammed) s.victim.setDeltaMovement(Vec3.ZERO);
                sendAll(s, true); putBack(s); it.remove(); } }
    }

    /** A single reach at one player; returns the strike id, or -1. */
    static int explore(ServerLevel level, ServerPlayer p, RandomSource rnd, boolean vent) {
        // only one arm at a time
        if (!LIVE.isEmpty()) return -1;
        return eligible(p) ? (vent ? ventStrike(level, p, rnd) : wallStrike(level, p, rnd)) : -1;
    }

    /** A wall reach near the player for an explore strike. */
    private static int wallStrike(ServerLevel level, ServerPlayer p, RandomSource rnd) {
        Vec3 look = p.getLookAngle(); Vec3 flat = new Vec3(look.x, 0, look.z);
        flat = flat.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : flat.normalize();
        // Explore walls probe up to 3 ahead and never behind the player.
        for (int sh : rnd.nextBoolean() ? new int[]{2,1,3,0} : new int[]{1,2,0,3}) {
            BlockPos base = BlockPos.containing(p.getX() + flat.x * sh, p.getY() + .2, p.getZ() + flat.z * sh);
            java.util.List<Object[]> options = new java.util.ArrayList<>();
            for (Direction d : Direction.Plane.HORIZONTAL)
                for (int k = 1; k <= 3; k++) {
                    BlockPos c = base.above().relative(d, k);
                    if (level.getBlockState(c).isAir()) continue;
                    // The cell in front of the opening and the one below it
                    // must both be open.
                    if (breakable(level, c) && open(level, c.relative(d.getOpposite()))
                            && open(level, c.relative(d.getOpposite()).below()))
                        options.add(new Object[]{c, d.getOpposite()});
                    break;
                }
            while (!options.isEmpty()) {
                Object[] o = options.remove(rnd.nextInt(options.size()));
                int id = start(level, p, (BlockPos) o[0], (Direction) o[1], true);
                if (id > 0) return id;
            }
        }
        return -1;
    }

    // ====================================================================
    // VENT STRIKE — the arm comes down through the ceiling. Prefer an existing
    // grate above him; otherwise a breakable ceiling block he is not looking
    // at, turned into an iron trapdoor for the duration.
    // ====================================================================
    private static int ventStrike(ServerLevel level, ServerPlayer p, RandomSource rnd) {
        BlockPos feet = p.blockPosition(); Vec3 eye = p.getEyePosition(); Vec3 look = p.getLookAngle();
        java.util.List<BlockPos> grates = new java.util.ArrayList<>();
        java.util.List<BlockPos> plain  = new java.util.ArrayList<>();
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            // Ring distance; the column right over the feet is skipped.
            int r = Math.max(Math.abs(dx), Math.abs(dz));
            if (r < 1) continue;
            for (int up = 3; up <= 5; up++) {               // ceilings roughly 3-5 above the feet
                BlockPos c = feet.offset(dx, up, dz);
                BlockState st = level.getBlockState(c);
                if (st.isAir()) continue;                   // keep looking up for the ceiling
                // the two cells below must be open
                if (!open(level, c.below()) || !open(level, c.below(2))) break;
                if (grating(st)) {                          // an existing grate
                    grates.add(c); break;
                }
                // A plain ceiling block, only if it is not in front of his eyes.
                if (breakable(level, c)) {
                    Vec3 to = Vec3.atCenterOf(c).subtract(eye).normalize();
                    // Blocks within about 53 degrees of the look direction are skipped so the swap
                    // is not seen.
                    if (to.dot(look) < 0.60) plain.add(c);
                }
                break;
            }
        }
        // Existing grates are all tried before any plain ceiling block.
        for (java.util.List<BlockPos> list : java.util.List.of(grates, plain)) while (!list.isEmpty()) {
            BlockPos c = list.remove(rnd.nextInt(list.size()));
            BlockState was = level.getBlockState(c);
            boolean set = !grating(was);
            // The trapdoor is placed before start, so the checks see the vent in place.
            if (set) level.setBlock(c, ventState(), 18);    // place a trapdoor as the vent
            int id = start(level, p, c, Direction.DOWN, true, c);
            // Only the first level with a vent is recorded; the original state is kept for the
            // first strike on that cell.
            if (id > 0) { if (set) { if (ventLevel == null) ventLevel = level; VENTS.putIfAbsent(c.immutable(), was); } return id; }
            // A failed start puts the original block back.
            if (set) level.setBlock(c, was, 18);
        }
        return -1;
    }

    private static BlockState ventState() {
        return Blocks.IRON_TRAPDOOR.defaultBlockState()
                .setValue(net.minecraft.world.level.block.TrapDoorBlock.HALF, net.minecraft.world.level.block.state.properties.Half.TOP)
                .setValue(net.minecraft.world.level.block.TrapDoorBlock.OPEN, false);
    }

    /** Iron trapdoors and vanilla copper grates. */
    private static boolean grating(BlockState st) {
        String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(st.getBlock()).toString();
        // The copper grate match is on the vanilla id suffix, so waxed and weathered grates count.
        return st.is(Blocks.IRON_TRAPDOOR) || (id.startsWith("minecraft:") && id.endsWith("copper_grate"));
    }

    // ====================================================================
    // LEAD-IN — the warning before an explore strike.
    // ====================================================================
    private static void lead(ServerLevel level, Strike s, int k) {
        Vec3 n = new Vec3(s.face.getStepX(), s.face.getStepY(), s.face.getStepZ());
        Vec3 h = s.hole;
        Vec3 behind = h.subtract(n.scale(2.5));
        if (k == 0) {
            Vec3 far = h.subtract(n.scale(9.0))
                    .add(s.face.getAxis() == Direction.Axis.Y ? 6 : 0, 0, 0);
            // A phantom approaches from far behind the wall over the lead-in.
            MotionTracker.phantom(i -> i < 56 ? far.lerp(behind, Math.min(1.0, i / 26.0)) : null, 0, 56);
            level.playSound(null, behind.x, behind.y, behind.z, KolkataRegistry.GROWL.get(), SoundSource.HOSTILE, 0.9f, 0.65f);
        }
        // Thuds along the duct for a vent, footsteps behind a wall otherwise.
        if (s.vent != null) {
            if (k % 6 == 0) {
                // Thuds move along +X toward the hole as k grows.
                Vec3 at = h.add((LEAD - k) * 0.25, 1.0, 0);
                level.playSound(null, at.x, at.y, at.z, KolkataRegistry.DUCT_THUD.get(), SoundSource.HOSTILE,
                        0.8f + k * 0.03f, 0.7f);
            }
        } else if (k % 9 == 4) {
            level.playSound(null, behind.x, behind.y, behind.z, SoundEvents.WARDEN_STEP, SoundSource.HOSTILE, 1.2f + k * .02f, 0.55f);
        }
        if (k % 4 == 0 && s.face.getAxis() == Direction.Axis.Y) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.GRAY_CONCRETE.defaultBlockState()),
                    h.x, h.y - .1, h.z, 2, .4, 0, .4, 0);
        }
    }

    /**
     * Shows 0 rather than a negative wait when overdue.
     */
    static String status() { return "arms " + LIVE.size() + (nextAt >= 0 ? ", next in " + Math.max(0, nextAt - clock) : ""); }
}
