package com.melmelix.ultron.chain;

import com.melmelix.world.wakanda.Wakanda;
import com.melmelix.world.wakanda.WakandaPlace;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The link from the Ultron arc to the Wakanda Mines: the arc works in Mines
 * coordinates (u, v), and this class maps them to and from the world's.
 */
public final class MinesLink {

    private MinesLink() {}

    /** Wakanda's area is mapped, so Mines coordinates mean something. */
    public static boolean ready() {
        return WakandaPlace.ready();
    }

    /** The surface the Mines stand on, or null without a server. */
    public static ServerLevel surface(MinecraftServer server) {
        return server == null ? null : WakandaPlace.surface(server);
    }

    /** True iff {@code level} is that surface. */
    public static boolean isSurface(Level level) {
        return level != null && WakandaPlace.isSurface(level);
    }

    /** Map between Wakanda's local coordinates and the world's. */
    public static double wx(double localX) { return WakandaPlace.wx(localX); }
    public static double wz(double localZ) { return WakandaPlace.wz(localZ); }

    // The Mines' origin sits at local (900, 1216)
    public static double u(double worldX) { return WakandaPlace.lx(worldX) - 900.0; }
    public static double v(double worldZ) { return WakandaPlace.lz(worldZ) - 1216.0; }

    public static Vec3 at(double u, double y, double v) {
        // Adding 0.5 puts the point at the centre of the block, so at(0, y, 0) is the middle of
        // the block at local (900, 1216).
        return new Vec3(wx(900.0 + u) + 0.5, y, wz(1216.0 + v) + 0.5);
    }

    /** World block for a Mines coordinate. */
    public static BlockPos block(int u, int y, int v) {
        // Only the integer part of the mapped world position is kept; unlike at(), no half-block
        // centring is added.
        return BlockPos.containing(wx(900 + u), y, wz(1216 + v));
    }

    /**
     * Returns null until Wakanda's area is mapped, and callers must handle that.
     */
    public static BlockPos gate() { return ready() ? WakandaPlace.minesGate() : null; }

    public static Vec3 forecourt() { return WakandaPlace.minesForecourt(); }

    /** True iff p is on the surface and within {@code r} of the Mines gate. */
    public static boolean nearGate(ServerPlayer p, double r) {
        // A null player, a player off the surface, or a missing gate all give false.
        BlockPos g = p == null || !isSurface(p.level()) ? null : gate();
        // The test compares squared distances, so r is never square-rooted. The target is one
        // block above the gate block's centre, so r = 24 means within 24 blocks of that point.
        return g != null && p.distanceToSqr(g.getX() + 0.5, g.getY() + 1, g.getZ() + 0.5) < r * r;
    }

    /** Send p into the Mines through the gate. */
    public static boolean enter(ServerPlayer p) {
        return p != null && WakandaPlace.enterMines(p);
    }

    /** True iff {@code e} is inside the Mines themselves. */
    public static boolean inMines(Entity e) {
        // Being in the Mines means being in Wakanda's level, whatever the position.
        return e != null && Wakanda.isLevel(e.level());
    }
}
