/*
 * Sends players in the Wakanda level to the surface level when they stray outside the interior
 * region for two checks in a row. Every tenth tick, each live, non-spectator player there is
 * tested with interior. Being inside resets the strike count in OUT; a strike is skipped during a
 * PASSED grace or while a cutscene or camera scene is playing. The second strike calls toSurface,
 * which shifts the position by the WakandaPlace offsets, picks a landing height, grants this
 * class's and WakandaShield's passes, moves the respawn point and teleports. Both maps are keyed
 * by player UUID and emptied on logout and server stop.
 */
package com.melmelix.world.wakanda;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.world.wakanda.depths.DepthsSite;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class WakandaSeam {

    private WakandaSeam() {
    }

    /**
     * Consecutive out-of-interior checks per player. A grace or scene skip leaves the count
     * unchanged; only an interior check, a pass or a teleport clears it.
     */
    private static final Map<UUID, Integer> OUT = new ConcurrentHashMap<>();

    /**
     * Server tick until which a player's out-of-interior checks are skipped.
     */
    private static final Map<UUID, Integer> PASSED = new ConcurrentHashMap<>();

    /**
     * Restarts the grace and clears any pending strike, so the player needs two fresh strikes
     * before being moved again.
     */
    static void pass(ServerPlayer p) {
        if (p == null || p.getServer() == null) {
            return;
        }
        // Short grace so the next checks do not send the player straight back.
        PASSED.put(p.getUUID(), p.getServer().getTickCount() + 40);
        OUT.remove(p.getUUID());
    }

    /**
     * Interior means inside the depths footprint, at z of 1216 or more, and at y no higher than
     * 114; for example, y 114.0 still counts but 114.1 does not.
     */
    public static boolean interior(double x, double y, double z) {
        return DepthsSite.inFootprint(x, z)
                && (z - 1216.0) >= 0.0
                && y <= 114.0;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post e) {
        // Only ticks where tickCount mod 10 is 4 pass, so each player is checked once every ten
        // ticks.
        if (!(e.getEntity() instanceof ServerPlayer p) || p.tickCount % 10 != 4) {
            return;
        }
        if (!Wakanda.isLevel(p.level()) || p.isSpectator() || !p.isAlive()) {
            return;
        }
        if (!WakandaPlace.ready()) {
            return;
        }

        if (interior(p.getX(), p.getY(), p.getZ())) {
            OUT.remove(p.getUUID());
            return;
        }

        Integer grace = PASSED.get(p.getUUID());
        if (grace != null && p.getServer().getTickCount() < grace) {
            return;
        }
        // A failing scene query is swallowed, and the check carries on as if no scene were
        // playing.
        try {
            if (Cutscenes.inScene(p) || SceneCam.playing(p)) {
                return;
            }
        } catch (RuntimeException ignored) {
        }

        // merge returns the new count: 1 on the first strike, which only waits, and 2 on the
        // second strike ten ticks later, which triggers the move.
        if (OUT.merge(p.getUUID(), 1, Integer::sum) < 2) {
            return;
        }

        OUT.remove(p.getUUID());
        toSurface(p);
    }

    /**
     * Returns false without moving the player when the surface level is missing or the place is
     * not ready.
     */
    public static boolean toSurface(ServerPlayer p) {
        ServerLevel surface = WakandaPlace.surface(p.getServer());
        if (surface == null || !WakandaPlace.ready()) {
            return false;
        }
        // The surface position is the current one shifted by the place offsets; for example, x
        // 100.7 with ox 2000 lands at 2100.7, block 2100.
        double sx = p.getX() + WakandaPlace.ox();
        double sz = p.getZ() + WakandaPlace.oz();
        int bx = (int) Math.floor(sx);
        int bz = (int) Math.floor(sz);

        // Load the landing chunk before touching its blocks.
        surface.getChunk(bx >> 4, bz >> 4);

        // Our own Y first; only when it is blocked or has nothing to stand on within three
        // blocks do we ask the heightmap for the ground.
        double y = p.getY();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(bx, (int) Math.floor(y), bz);
        boolean ok = y > surface.getMinBuildHeight() + 1
                && y < surface.getMaxBuildHeight() - 2
                && surface.getBlockState(pos).getCollisionShape(surface, pos).isEmpty()
                && surface.getBlockState(pos.above()).getCollisionShape(surface, pos.above()).isEmpty();
        boolean floor = false;
        if (ok) {
            // Looks 1 to 3 blocks under the feet; at y 70.4 it tests blocks 69, 68 and 67 and
            // stops at the first solid one.
            for (int i = 1; i <= 3 && !floor; i++) {
                BlockPos th = pos.below(i);
                floor = !surface.getBlockState(th).getCollisionShape(surface, th).isEmpty();
            }
        }
        if (!ok || !floor) {
            // The heightmap gives the first block above the highest motion-blocking, non-leaf
            // block in that column.
            y = surface.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        }

        // Grant the passes before the move, so neither check pushes the player back right away.
        pass(p);
        WakandaShield.pass(p);
        // Carry the respawn point along to the surface.
        moveRespawn(p);
        if (p.isPassenger()) {
            p.stopRiding();
        }
        p.teleportTo(surface, sx, y, sz, p.getYRot(), p.getXRot());
        p.resetFallDistance();
        return true;
    }

    /**
     * Only a respawn point set in the Wakanda level and outside the interior is moved, shifted by
     * the same offsets, into the overworld; one inside the interior stays where it is.
     */
    static void moveRespawn(ServerPlayer p) {
        BlockPos at = p.getRespawnPosition();
        if (at == null || !Wakanda.KEY.equals(p.getRespawnDimension()) || !WakandaPlace.ready()) {
            return;
        }
        if (interior(at.getX() + 0.5, at.getY(), at.getZ() + 0.5)) {
            return;
        }
        p.setRespawnPosition(Level.OVERWORLD, at.offset(WakandaPlace.ox(), 0, WakandaPlace.oz()),
                p.getRespawnAngle(), p.isRespawnForced(), false);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        OUT.remove(e.getEntity().getUUID());
        PASSED.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        OUT.clear();
        PASSED.clear();
    }
}
