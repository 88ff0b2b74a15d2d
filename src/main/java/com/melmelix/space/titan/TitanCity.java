package com.melmelix.space.titan;

import com.melmelix.MelmeLixMod;
import com.melmelix.space.titan.gen.TitanLayout;
import com.melmelix.space.titan.gen.TitanTerrain;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Placement and lookups for the city on Titan — spawn points, plaza, homes,
 * ground height — pulled from {@link TitanLayout}.
 */
public final class TitanCity {

    private TitanCity() {}

    /** The Titan dimension. */
    public static final ResourceKey<Level> DIMENSION =
            ResourceKey.create(Registries.DIMENSION, MelmeLixMod.id("titan"));

    /**
     * Expects an array of at least three ints in x, y, z order.
     */
    private static BlockPos pos(int[] p) { return new BlockPos(p[0], p[1], p[2]); }

    /** Waypoints, computed once per kind. */
    private static final EnumMap<TitanLayout.Kind, List<BlockPos>> CACHE =
            new EnumMap<>(TitanLayout.Kind.class);

    /**
     * Synchronized because the EnumMap is not thread safe and callers may come from several
     * threads; each kind is built once and the list returned by toList is unmodifiable.
     */
    private static synchronized List<BlockPos> list(TitanLayout.Kind kind) {
        return CACHE.computeIfAbsent(kind, k -> TitanLayout.get().points(k).stream()
                .map(TitanCity::pos).toList());
    }

    /** Fountain points. */
    public static List<BlockPos> fountains() {
        return list(TitanLayout.Kind.FOUNTAIN);
    }

    public static boolean isTitan(Level level) {
        // Identity comparison works because dimension keys are interned, so equal keys are the
        // same object.
        return level != null && level.dimension() == DIMENSION;
    }

    // ── geometry ────────────────────────────────────────────────────────────

    public static BlockPos centre() {
        return pos(TitanLayout.get().centre());
    }

    /** Outer city radius in blocks. */
    public static int radius() {
        // Fixed at 300; inCity squares it, 300 * 300 = 90000.
        return 300;
    }

    /** Whether the position lies within the city radius around the origin. */
    public static boolean inCity(BlockPos pos) {
        // Widened to long so squaring far coordinates, for example 30000000, cannot overflow int.
        long dx = pos.getX();
        long dz = pos.getZ();
        // Measured from the world origin, not from centre(); the boundary is inclusive.
        return dx * dx + dz * dz <= (long) radius() * radius();
    }

    // ── waypoints ───────────────────────────────────────────────────────────

    /** Spawn points for newcomers. */
    public static List<BlockPos> spawnPoints() {
        return list(TitanLayout.Kind.SPAWN);
    }

    /** Plaza waypoints. */
    public static List<BlockPos> plazaWaypoints() {
        return list(TitanLayout.Kind.PLAZA);
    }

    /** Road waypoints. */
    public static List<BlockPos> pathWaypoints() {
        return list(TitanLayout.Kind.PATH);
    }

    /** Home sites. */
    public static List<BlockPos> homes() {
        return list(TitanLayout.Kind.HOME);
    }

    /** Market stall anchors. */
    public static List<BlockPos> marketStalls() {
        return list(TitanLayout.Kind.STALL);
    }

    /** Seats. */
    public static List<BlockPos> seats() {
        return list(TitanLayout.Kind.SEAT);
    }

    /** Guard posts. */
    public static List<BlockPos> guardPosts() {
        return list(TitanLayout.Kind.GUARD);
    }

    /** Points inside the hall. */
    public static List<BlockPos> hallPoints() {
        return list(TitanLayout.Kind.HALL);
    }

    public static BlockPos landingPad() {
        return pos(TitanLayout.get().pad());
    }

    // ── ground ──────────────────────────────────────────────────────────────

    /** Y to stand on at (x, z): one above the layout's top block there. */
    public static int standY(int x, int z) {
        // Uses the planned layout, so it includes buildings and paving; groundY returns bare
        // terrain instead.
        return TitanLayout.get().topAt(x, z) + 1;
    }

    /** Y of the terrain surface at (x, z). */
    public static int groundY(int x, int z) {
        return TitanTerrain.heightAt(x, z);
    }
}
