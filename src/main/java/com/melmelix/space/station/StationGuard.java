package com.melmelix.space.station;

import com.melmelix.space.station.gen.StationPlan;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Build protection for station plots: owners build anywhere on their plot, members
 *  only inside rooms, and on shared stations only quarter occupants inside their own
 *  quarter. Explosions only affect rooms (or quarters on shared stations). */
@EventBusSubscriber(modid = "melmelix")
public final class StationGuard {

    private StationGuard() {}

    public static boolean mayBuild(ServerPlayer p, BlockPos pos) {
        Station s = Stations.get(p.server).atPos(pos);
        // Positions outside any station are unrestricted here; callers apply the station-level
        // check first.
        if (s == null || p.hasPermissions(2)) return true;
        // Shared station: occupants build only in their own quarter.
        if (s.shared()) {
            int q = Quarters.at(s, pos);
            Station.Claim claim = q < 0 ? null : s.quarters().get(q);
            // Unclaimed quarters and corridors are closed to non-operators.
            return claim != null && claim.mayBuild(p.getUUID());
        }
        // Owners build anywhere; members only inside rooms.
        if (s.owner().equals(p.getUUID())) return true;
        return s.isMember(p.getUUID()) && inRoom(s, pos);
    }

    /** Whether {@code pos} lies inside an interior room of the station's plan. */
    public static boolean inRoom(Station s, BlockPos pos) {
        BlockPos o = s.plotOrigin();
        int x = pos.getX() - o.getX(), y = pos.getY() - o.getY(), z = pos.getZ() - o.getZ();
        for (var r : StationPlan.rooms(s.planMask())) {
            int[] b = r.interior();
            // Interior bounds are inclusive on both ends, as min x, y, z then max x, y, z,
            // relative to the plot origin.
            if (x >= b[0] && x <= b[3] && y >= b[1] && y <= b[4] && z >= b[2] && z <= b[5])
                return true;
        }
        return false;
    }

    /**
     * Returns true when the action must be cancelled and tells the player why in the action bar.
     */
    private static boolean deny(ServerPlayer p, BlockPos pos) {
        if (mayBuild(p, pos)) return false;
        Station s = Stations.get(p.server).atPos(pos);
        boolean shared = s != null && s.shared();
        p.displayClientMessage(Component.translatable(shared
                ? "message.melmelix.station.no_build_shared"
                : "message.melmelix.station.no_build").withStyle(ChatFormatting.GRAY), true);
        return true;
    }

    /** Shared stations: block entities inside another player's claimed quarter are private. */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !Stations.isStations(p.level())) return;
        if (p.hasPermissions(2)) return; // operators bypass
        BlockPos pos = event.getPos();
        Station s = Stations.get(p.server).atPos(pos);
        // Only block entities are protected; plain blocks are handled by the break and place
        // guards.
        if (s == null || !s.shared() || p.level().getBlockEntity(pos) == null) return;
        int q = Quarters.at(s, pos);
        Station.Claim claim = q < 0 ? null : s.quarters().get(q);
        if (claim == null || claim.mayBuild(p.getUUID())) return;
        event.setCanceled(true);
        p.displayClientMessage(Component.translatable(
                "message.melmelix.station.quarters.private",
                claim.ownerName()
        ).withStyle(ChatFormatting.GRAY), true);
    }

    @SubscribeEvent
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Stations.isStations(level)) return;
        // Explosions only affect rooms, or quarters on shared stations.
        Stations data = Stations.get(level.getServer());
        event.getAffectedBlocks().removeIf(pos -> {
            Station s = data.atPos(pos);
            if (s == null) return false;
            // Positions outside any station stay in the explosion.
            return s.shared() ? Quarters.at(s, pos) < 0 : !inRoom(s, pos);
        });
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Stations.isStations(level)) return;
        // Non-player breaks are never cancelled here.
        if (event.getPlayer() instanceof ServerPlayer p && deny(p, event.getPos())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Stations.isStations(level)) return;
        if (event.getEntity() instanceof ServerPlayer p && deny(p, event.getPos())) event.setCanceled(true);
    }

}
