package com.melmelix.space.station;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Access checks for station computers: each computer belongs to the station whose
 * plot it stands in.
 */
public final class StationComputers {
    private StationComputers() {}

    /** Maximum distance from the computer, in blocks. */
    public static final double REACH = 8.0;

    /** Resolve the computer at {@code pos} to its station, or null if {@code player} may
     *  not use this block (spectator / not in a station level / unloaded / out of reach /
     *  not a computer / station without a computer). */
    public static Station validate(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (player.isSpectator()) return null;
        // Checks isLoaded before reading the block state, so an unloaded chunk is not forced to
        // load.
        if (!Stations.isStations(level) || !level.isLoaded(pos)) return null;
        // Squared comparison: 8 blocks is 64.
        if (player.distanceToSqr(pos.getCenter()) > REACH * REACH) return null;
        if (!level.getBlockState(pos).is(StationRegistry.STATION_COMPUTER.get())) return null;
        Station s = Stations.get(level.getServer()).atPos(pos);
        // Shared stations always have a computer; private ones need the upgrade.
        return s != null && (s.shared() || s.has(Upgrade.STATION_COMPUTER)) ? s : null;
    }

    /** Who may manage this station at the computer: the owner of a private station, or
     *  anyone with command permission. */
    public static boolean mayManage(ServerPlayer player, Station s) {
        // Shared stations ignore the owner field; only permission level 2 counts.
        if (s.shared())
            // shared stations are managed by operators only
            return player.hasPermissions(2);
        return s.owner().equals(player.getUUID()) || player.hasPermissions(2);
    }

}
