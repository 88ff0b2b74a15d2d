package com.melmelix.mischief.chitauri;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Piece-by-piece collision for leviathans: adds the live leviathans to entity
 * box queries and ray picks wherever one of their pieces is touched.
 */
public final class LeviathanReach {
    private LeviathanReach() {}

    /**
     * Every leviathan currently in a level, on either side.
     */
    private static final List<LeviathanEntity> LIVE = new CopyOnWriteArrayList<>();

    /**
     * Called when a leviathan joins a level; the same beast added twice is still listed once.
     */
    static void added(LeviathanEntity beast) {
        // Drops removed ones, and on the client any left over from another
        // client level.
        LIVE.removeIf(b -> b.isRemoved() || beast.level().isClientSide
                && b.level().isClientSide && b.level() != beast.level());
        if (!LIVE.contains(beast)) {
            LIVE.add(beast);
        }
    }

    /**
     * Called when a leviathan leaves its level; a beast not in the list is ignored.
     */
    static void removed(LeviathanEntity beast) {
        LIVE.remove(beast);
    }

    /**
     * Counts only the leviathans of this level that are not yet removed; stale list entries are
     * skipped.
     */
    static int count(Level level) {
        int n = 0;
        for (LeviathanEntity b : LIVE) {
            if (b.level() == level && !b.isRemoved()) {
                n++;
            }
        }
        return n;
    }

    /** Adds every leviathan in the level, other than {@code except}, whose pieces touch the box. */
    public static void widen(Level level, @Nullable Entity except, AABB box, Predicate<? super Entity> test, List<Entity> out) {
        // Most levels have no leviathan, so the common case costs no more than this check.
        if (LIVE.isEmpty()) {
            return;
        }
        for (LeviathanEntity b : LIVE) {
            if (b.level() == level && b != except && b.solid()) {
                int k = b.touching(box);
                // The out.contains check keeps a leviathan from being listed twice when the
                // vanilla query already found it.
                if (k >= 0 && !out.contains(b) && test.test(b)) {
                    out.add(b);
                    // Records the touched piece so the hit can be traced back to that piece.
                    b.aim(k);
                }
            }
        }
    }

    /** The same, held to the type test, the filter and the size limit. */
    public static <T extends Entity> void widen(Level level, EntityTypeTest<Entity, T> type, AABB box,
            Predicate<? super T> test, List<? super T> out, int limit) {
        if (LIVE.isEmpty()) {
            return;
        }
        for (LeviathanEntity b : LIVE) {
            // Once out reaches the limit no more leviathans are added; a limit of zero or less
            // adds none.
            if (b.level() == level && b.solid() && out.size() < limit) {
                // A leviathan that fails the type test is skipped before its pieces are checked.
                T t = type.tryCast(b);
                if (t == null) {
                    continue;
                }
                int k = b.touching(box);
                if (k >= 0 && !out.contains(b) && test.test(t)) {
                    out.add(t);
                    b.aim(k);
                }
            }
        }
    }

    /**
     * The same ray, with the leviathans' pieces in it. A piece wins over the
     * vanilla hit only when it is nearer; a part of a leviathan never has that
     * leviathan compete against it.
     */
    @Nullable
    public static EntityHitResult ray(Level level, @Nullable Entity shooter, Vec3 from, Vec3 to, Predicate<Entity> test,
            double inflate, double maxSq, @Nullable EntityHitResult found) {
        if (LIVE.isEmpty()) {
            return found;
        }
        // The search starts at the caller's squared reach, so no piece beyond maxSq can win.
        double best = maxSq;
        Entity hit = found == null ? null : found.getEntity();
        if (hit != null) {
            // Measures the vanilla hit the same way the pieces are measured, with the same inflate
            // or the hit's own pick radius, so the two distances compare fairly.
            Optional<Vec3> c = hit.getBoundingBox().inflate(Math.max(inflate, hit.getPickRadius())).clip(from, to);
            best = Math.min(best, from.distanceToSqr(c.orElse(found.getLocation())));
        }
        LeviathanEntity bestBeast = null;
        // Minus two lies outside the piece range, so it can only remain if no piece won.
        int bestPart = -2;
        Vec3 bestAt = null;
        // Quick reject: skip leviathans whose overall reach misses the ray's box.
        AABB path = new AABB(from, to).inflate(inflate + 0.5);
        for (LeviathanEntity b : LIVE) {
            if (b.level() == level && b != shooter && b.solid() && b.reach().intersects(path)
                    && !(hit instanceof LeviathanPart p && p.getParent() == b)) {
                // Piece indices -1 through 15.
                for (int k = -1; k < 16; k++) {
                    AABB box = b.box(k).inflate(inflate);
                    Vec3 at;
                    // A ray that starts inside a piece hits it at distance zero.
                    if (box.contains(from)) {
                        at = from;
                    } else {
                        Optional<Vec3> c = box.clip(from, to);
                        if (c.isEmpty()) {
                            continue;
                        }
                        at = c.get();
                    }
                    double d = from.distanceToSqr(at);
                    // Strictly nearer, except that a tie goes to the leviathan
                    // the vanilla ray already hit.
                    if (d < best || hit == b && d <= best) {
                        best = d;
                        bestBeast = b;
                        bestPart = k;
                        bestAt = at;
                    }
                }
            }
        }
        if (bestBeast == null) {
            return found;
        }
        // The filter is only asked when the leviathan was not already the vanilla hit.
        if (hit != bestBeast && !test.test(bestBeast)) {
            return found;
        }
        // Only a piece that also passed the filter gets aimed at.
        bestBeast.aim(bestPart);
        return new EntityHitResult(bestBeast, bestAt);
    }
}
