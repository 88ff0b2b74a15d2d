/*
 * Handles shift-clicks on makeshift workbench blocks at high priority. Each handler first filters
 * by sneaking, non-spectator and block type, then looks up the MakeshiftWorkbenchBlockEntity at
 * AdvancedWorkbenchBlock.mainPos of the clicked block. It cancels the event on both sides so
 * client and server treat the click the same way, but calls autoApply or cancel on the server
 * only.
 */
package com.melmelix.ironman.workshop;

import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Shift-clicks on the makeshift workbench: an empty-handed shift-right-click
 *  auto-applies, a shift-left-click cancels the current build. */
@EventBusSubscriber(modid = "melmelix")
public final class BenchCancel {
    private BenchCancel() {}

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getEntity().isShiftKeyDown() || event.getEntity().isSpectator()) return;
        if (!event.getEntity().getMainHandItem().isEmpty()) return;
        if (!(event.getLevel().getBlockState(event.getPos()).getBlock() instanceof MakeshiftWorkbenchBlock)) return;
        // If mainPos does not lead to a MakeshiftWorkbenchBlockEntity, the click passes through
        // untouched.
        if (!(event.getLevel().getBlockEntity(
                AdvancedWorkbenchBlock.mainPos(event.getLevel(), event.getPos()))
                instanceof MakeshiftWorkbenchBlockEntity be)) return;
        // Cancelling happens for both hand passes, so the off-hand pass cannot fall through to
        // ordinary block use.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        // The click fires once per hand; apply only on the main-hand pass.
        if (event.getHand() == net.minecraft.world.InteractionHand.MAIN_HAND
                && !event.getLevel().isClientSide) be.autoApply(event.getEntity());
    }

    /** Shift-left-click cancels a cancellable build, or one in its late stage. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!event.getEntity().isShiftKeyDown() || event.getEntity().isSpectator()) return;
        if (!(event.getLevel().getBlockState(event.getPos()).getBlock() instanceof MakeshiftWorkbenchBlock)) return;
        if (!(event.getLevel().getBlockEntity(
                AdvancedWorkbenchBlock.mainPos(event.getLevel(), event.getPos()))
                instanceof MakeshiftWorkbenchBlockEntity be)) return;
        // The late stage is IGNITING or any flyPiece() of 0 or more, and it lets a cancel through
        // even when cancellable() is false; otherwise the left click proceeds normally.
        boolean lateStage = be.stage() == MakeshiftWorkbenchBlockEntity.IGNITING || be.flyPiece() >= 0;
        if (!be.cancellable() && !lateStage) return;
        event.setCanceled(true);
        // Every left-click action is cancelled, but only START calls cancel, so one press cancels
        // the build once.
        if (!event.getLevel().isClientSide
                && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            be.cancel(event.getEntity());
        }
    }
}
