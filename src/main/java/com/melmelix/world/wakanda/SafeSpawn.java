package com.melmelix.world.wakanda;

import com.melmelix.ultron.UltronForces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Never drop a mob into geometry or water. */
@EventBusSubscriber(modid = "melmelix")
public final class SafeSpawn
{
    private SafeSpawn() { }

    /** Half-width, height — per kind: bot, drone, heavy. */
    private static final double[][] BOX = { { 0.35, 2.0 }, { 0.45, 1.2 }, { 0.75, 3.1 } };
    private static final int WALKER = 0, FLYER = 1, BIG = 2;
    private static final List<Watch> WATCH = new ArrayList<>();

    /** A live mob plus where its squad spawned, so it can be put back if it ends up in a wall. */
    private record Watch(Mob mob, Vec3 anchor, int kind) { }

    public static boolean standable(ServerLevel level, Vec3 feet)
    {
        if (!level.hasChunkAt(BlockPos.containing(feet))) return false;
        return fits(level, feet, WALKER);
    }

    /** A spot beside {@code near} with a clear line from the anchor's eye height. */
    public static Vec3 find(ServerLevel level, Vec3 near, double spread, int index, boolean flyer)
    {
        return find(level, near, spread, index, flyer ? FLYER : WALKER, List.of());
    }

    private static Vec3 find(ServerLevel level, Vec3 near, double spread, int index, int kind,
                             List<Vec3> taken)
    {
        BlockPos nb = BlockPos.containing(near);
        // In an unloaded chunk no probing is done and the requested point is returned as given.
        if (!level.hasChunkAt(nb)) return near;

        Vec3 anchor = anchor(level, near, kind);
        Vec3 eye = anchor.add(0, 1.4, 0);

        // Sunflower offsets keep the whole squad on different spots instead of one stack.
        double phase = index * 2.399963;
        // Radius grows with the square root of the slot so spots fill a disc evenly; index 0 lands
        // at spread*sqrt(0.5/9), about 0.24 of spread, and slots repeat their radius every 9
        // members.
        double radius = Math.max(0, spread) * Math.sqrt((index % 9 + 0.5) / 9.0);
        Vec3 cand = column(level, anchor.x + Math.cos(phase) * radius, anchor.y,
                anchor.z + Math.sin(phase) * radius, kind, eye, taken);
        if (cand != null) return cand;

        // Fallback rings run outward one block at a time to at least 2 blocks, so a zero spread
        // still searches nearby.
        double reach = Math.max(2.0, spread + 2.0);
        for (double ring = 1.0; ring <= reach; ring += 1.0)
        {
            // At least 8 samples per ring, growing with circumference, e.g. ring 3 tries 12
            // angles.
            int steps = Math.max(8, (int)(ring * 4));
            // A per-index angle offset keeps members from probing the same ring points in the same
            // order.
            double off = index * 0.7;
            for (int step = 0; step < steps; ++step)
            {
                double ang = off + step * Math.PI * 2.0 / steps;
                cand = column(level, anchor.x + Math.cos(ang) * ring, anchor.y,
                        anchor.z + Math.sin(ang) * ring, kind, eye, taken);
                if (cand != null) return cand;
            }
        }

        // No clear spot with a view — take the anchor, or the first fitting height above it.
        if (fits(level, anchor, kind)) return kind == FLYER ? lift(level, anchor, kind, 2.5) : anchor;
        for (int dy = 1; dy <= 96; ++dy)
        {
            Vec3 up = anchor.add(0, dy, 0);
            if (fits(level, up, kind)) return kind == FLYER ? lift(level, up, kind, 2.5) : up;
        }

        // Last resort is the heightmap surface; if even that does not fit, the anchor is returned
        // unchanged.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int)Math.floor(anchor.x), (int)Math.floor(anchor.z));
        Vec3 surf = new Vec3(anchor.x, top, anchor.z);
        return fits(level, surf, kind) ? surf : anchor;
    }

    /** The squad near {@code at}, every member visible at spawn. */
    public static List<Mob> squad(ServerLevel level, Vec3 at, double spread,
                                  int bots, int drones, int heavies, String encounter)
    {
        List<Mob> out = new ArrayList<>();
        List<Vec3> taken = new ArrayList<>(); // spaced apart, not just individually clear
        int n = bots + drones + heavies;
        for (int i = 0; i < n; ++i)
        {
            // Members are ordered heavies first, then bots, then drones, so the largest bodies
            // claim spots before the area gets crowded.
            int kind = i < heavies ? BIG : i < heavies + bots ? WALKER : FLYER;
            Vec3 p = find(level, at, spread, i, kind, taken);
            // The chosen spot is recorded even when the mob fails to spawn, so later members still
            // keep away from it.
            taken.add(p);
            // Yaw faces back toward the squad center, with up to 20 degrees of random jitter
            // either way.
            float yaw = (float)Math.toDegrees(Math.atan2(-(at.x - p.x), at.z - p.z))
                    + level.random.nextFloat() * 40.0f - 20.0f;
            Mob m = kind == BIG ? UltronForces.heavy(level, p, yaw, encounter)
                : kind == WALKER ? UltronForces.bot(level, p, yaw, encounter)
                : UltronForces.drone(level, p, yaw, encounter);
            if (m != null)
            {
                out.add(m);
                synchronized (WATCH)
                {
                    // The watch list is capped at 512 entries; mobs beyond that are spawned but
                    // never put back.
                    if (WATCH.size() < 512) WATCH.add(new Watch(m, at, kind));
                }
            }
        }
        return out;
    }

    /** Every 10 ticks: put back any squad mob that is stuck in a wall, checked with its own body size. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event)
    {
        // Runs on ticks where the count mod 10 is 4, offsetting this work from other every-10-tick
        // jobs.
        if (event.getServer().getTickCount() % 10 != 4) return;
        synchronized (WATCH)
        {
            if (WATCH.isEmpty()) return;
            // Dead or removed mobs are pruned before the scan so the list does not hold them
            // indefinitely.
            WATCH.removeIf(w -> !w.mob().isAlive() || w.mob().isRemoved());
            for (Watch w : WATCH)
            {
                Mob m = w.mob();
                if (!(m.level() instanceof ServerLevel level) || !m.isInWall()) continue;
                // First searches around the mob's current spot, then around its squad's spawn
                // point; it moves only if a result actually fits.
                Vec3 p = find(level, m.position(), 4.0, m.getId() & 7, w.kind(), List.of());
                if (!fits(level, p, w.kind()))
                    p = find(level, w.anchor(), 6.0, m.getId() & 7, w.kind(), List.of());
                if (fits(level, p, w.kind()))
                {
                    m.teleportTo(p.x, p.y, p.z);
                    // Velocity is cleared so the mob does not carry momentum straight back into
                    // the wall.
                    m.setDeltaMovement(Vec3.ZERO);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { synchronized (WATCH) { WATCH.clear(); } }

    /** Rise to the first clear height, then drop to its footing. */
    private static Vec3 anchor(ServerLevel level, Vec3 near, int kind)
    {
        // Snaps to the block center so boxes align with the block grid.
        Vec3 p = new Vec3(Math.floor(near.x) + 0.5, Math.floor(near.y), Math.floor(near.z) + 0.5);
        for (int dy = 0; dy <= 12; ++dy)
        {
            Vec3 q = p.add(0, dy, 0);
            // Always tested with the walker box, whatever kind is asked for.
            if (clear(level, q, WALKER)) { p = q; break; }
        }
        // Drops at most 10 blocks, stopping once there is footing or the space below is blocked.
        for (int dy = 0; dy < 10 && clear(level, p.add(0, -1, 0), WALKER) && !floor(level, p); ++dy)
            p = p.add(0, -1, 0);
        return p;
    }

    /** The best height in the column near {@code (x, y, z)} at which the squad body can stand. */
    private static Vec3 column(ServerLevel level, double x, double y, double z, int kind,
                               Vec3 eye, List<Vec3> taken)
    {
        int bx = (int)Math.floor(x), bz = (int)Math.floor(z), by = (int)Math.floor(y);
        // Chunk coordinates are block coordinates shifted right by 4, i.e. divided by 16.
        if (!level.hasChunk(bx >> 4, bz >> 4)) return null;
        // Flyers prefer a few blocks above the anchor height; ground kinds try nearest heights
        // first, alternating up and down.
        int[] heights = kind == FLYER ? new int[] { 3, 2, 4, 1, 5, 0, 6 }
                : new int[] { 0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, -6 };
        for (int dy : heights)
        {
            Vec3 q = new Vec3(bx + 0.5, by + dy, bz + 0.5);
            if (!fits(level, q, kind)) continue;
            boolean crowded = false;
            // Spots closer than 1.6 blocks to an earlier member are rejected.
            for (Vec3 t : taken) crowded |= t.distanceToSqr(q) < 1.6 * 1.6;
            if (crowded) continue;
            // Line of sight targets one block above the feet, so a spot only counts if it is
            // visible from the anchor.
            if (sees(level, eye, q.add(0, 1, 0))) return q;
        }
        return null;
    }

    /** Room for the whole body: clear, and (for the ground squad) something under it. */
    private static boolean fits(ServerLevel level, Vec3 q, int kind)
    {
        if (!clear(level, q, kind)) return false;
        return kind == FLYER || floor(level, q); // flyers hover, so they need no floor
    }

    /** The body's box is free of blocks and liquid. */
    private static boolean clear(ServerLevel level, Vec3 q, int kind)
    {
        double hw = BOX[kind][0];
        // Height is at least 2 blocks for every kind, so short drones still get two clear blocks.
        double h = Math.max(2.0, BOX[kind][1]);
        // The box starts 0.01 above the feet so the floor surface itself does not count as a
        // collision.
        AABB box = new AABB(q.x - hw, q.y + 0.01, q.z - hw, q.x + hw, q.y + h, q.z + hw);
        return level.noCollision(box) && !level.containsAnyLiquid(box);
    }

    private static boolean floor(ServerLevel level, Vec3 q)
    {
        // Checks the block half a block below the feet, i.e. the one being stood on.
        BlockPos below = BlockPos.containing(q.x, q.y - 0.5, q.z);
        BlockState s = level.getBlockState(below);
        // Also accepts partial blocks whose collision top is above 0.4, such as slabs.
        return s.isFaceSturdy(level, below, Direction.UP)
                || (!s.getCollisionShape(level, below).isEmpty()
                    && s.getCollisionShape(level, below).max(Direction.Axis.Y) > 0.4);
    }

    private static boolean sees(ServerLevel level, Vec3 from, Vec3 to)
    {
        // Points under one block apart count as visible without a ray cast.
        if (from.distanceToSqr(to) < 1.0) return true;
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.MISS;
    }

    /** Rise in half steps, up to {@code by}, while the body stays clear. */
    private static Vec3 lift(ServerLevel level, Vec3 q, int kind, double by)
    {
        Vec3 best = q;
        for (double d = 0.5; d <= by; d += 0.5)
        {
            Vec3 u = q.add(0, d, 0);
            // Stops at the first blocked step, so the result never skips past an obstruction.
            if (!clear(level, u, kind)) break;
            best = u;
        }
        return best;
    }
}
