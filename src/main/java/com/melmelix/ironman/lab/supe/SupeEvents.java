package com.melmelix.ironman.lab.supe;

import com.melmelix.ironman.lab.generator.ArcBlueprints;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Game hooks for machines: forming them as their blocks go in, passing clicks
 * to formed machines, building from blueprints, and forgetting machines that
 * break.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SupeEvents {

    private SupeEvents() {}

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockState placed = event.getPlacedBlock();
        BlockPos placedAt = event.getPos().immutable();
        ServerPlayer placer = event.getEntity() instanceof ServerPlayer sp ? sp : null;

        // an arc generator's pattern block above its blueprint's current layer waits its turn
        if (ArcBlueprints.refusePlace(level, placedAt, placed) >= 0) {
            event.setCanceled(true);
            return;
        }

        // only a block SOME machine wants can matter — most placements never can
        if (!wantedByAny(placed)) return;

        // checked on the next server task, once the placement has settled
        MinecraftServer server = level.getServer();
        // Deferred to a server task so the check sees the finished placement; the placed state and
        // spot are captured for it.
        server.tell(new net.minecraft.server.TickTask(server.getTickCount(), () -> {
            if (!level.getBlockState(placedAt).equals(placed)) return;   // already replaced

            // A machine that forms from this block needs no progress report.
            if (SupeMachines.tryForm(level, placedAt, placer) != null) return;

            // nothing formed — report progress to every blueprint whose site
            // wants this block here
            for (SupeBlueprintBlockEntity be : SupeBlueprintBlockEntity.in(level)) {
                SupeFormed site = be.site();
                SupeMachine.Part spot = site == null ? null : SupeMachines.partAt(site, placedAt);
                // Only sheets with a solid part of this block at this spot are told.
                if (spot != null && !spot.air() && spot.matches(placed))
                    SupeBuild.afterPlace(level, site, SupeMachines.currentLayer(level, site, placedAt), placer);
            }
        }));
    }

    private static boolean wantedByAny(BlockState state) {
        // Looks through every part of every machine; it runs on every placement, before anything
        // is deferred.
        for (SupeMachine m : SupeMachines.all())
            for (var p : m.solidParts()) if (p.matches(state)) return true;
        return false;
    }

    /**
     * HIGH priority, so formed machines and building claim the click before ordinary handlers.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (event.getLevel() instanceof ServerLevel level && player instanceof ServerPlayer sp
                && !sp.isSpectator() && !com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(level, event.getPos())) {
            // a formed machine recorded at this block gets the click first
            java.util.List<SupeFormed> at = SupeMachines.recordedAt(level, event.getPos());
            for (SupeFormed f : at) {
                // Records can go stale before the break task clears them, so the machine is
                // checked as formed before it gets the click.
                if (!f.machine().isFormed(level, f)) continue;
                if (f.machine().use(sp, f, event.getPos(), event.getHand(), event.getItemStack())) {
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.SUCCESS);
                    return;
                }
            }
        }

        // only the main hand builds
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        // otherwise build into the blueprint the player aims at, no farther
        // than the clicked point
        double reach = player.getEyePosition().distanceTo(event.getHitVec().getLocation());
        // Runs on both sides with the same reach, so the client cancels the same clicks the server
        // handles.
        if (SupeBuild.tryBuild(event.getLevel(), player, event.getHand(), reach)
                || ArcBlueprints.tryBuild(event.getLevel(), player, event.getHand(), reach)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        }
    }

    /**
     * A right-click that hits no block can still build into a blueprint cell
     * within the player's reach.
     */
    @SubscribeEvent
    public static void onUseItem(net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        Player player = event.getEntity();
        // a miss is ordinary traffic — food, tools, bows — not an error
        if (SupeBuild.tryBuild(event.getLevel(), player, event.getHand(), player.blockInteractionRange())
                || ArcBlueprints.tryBuild(event.getLevel(), player, event.getHand(), player.blockInteractionRange())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos().immutable();
        // breaking a Mirage block leaves the real machine alone
        if (com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(level, pos)) return;
        java.util.List<SupeFormed> at = SupeMachines.recordedAt(level, pos);
        if (at.isEmpty()) return;
        MinecraftServer server = level.getServer();
        // Deferred so the form check runs after the block is really gone; breaks that are
        // cancelled leave the machine formed and are not forgotten.
        server.tell(new net.minecraft.server.TickTask(server.getTickCount(), () -> {
            for (SupeFormed f : at)
                if (!f.machine().isFormed(level, f)) {
                    // Forgotten before onBroken runs, so anything onBroken does can no longer find
                    // this machine as recorded.
                    SupeMachines.forget(level, f);
                    f.machine().onBroken(level, f);
                }
        }));
    }
}
