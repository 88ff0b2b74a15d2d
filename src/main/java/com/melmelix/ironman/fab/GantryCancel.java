/*
 * Handles a sneaking left-click on the gantry controller or any gantry part by resolving the
 * controller core first. When there is no build and the exo bay holds something outside its scene,
 * the bay is ejected. Otherwise a build that is neither racked nor suiting up is cancelled,
 * provided the player may manage it. In both cases the event is cancelled on every side and
 * action, but the work itself runs only on the server for the START action.
 */
package com.melmelix.ironman.fab;

import com.melmelix.ironman.lab.gantry.GantryPartBlockEntity;
import com.melmelix.ironman.lab.gantry.GantryRegistry;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Shift + left-click on the gantry: eject what is docked in the exo bay when there is
 * no build, or cancel the active build.
 */
@EventBusSubscriber(modid = "melmelix")
public final class GantryCancel {

    private GantryCancel() {}

    /** The core for any gantry block or gantry part, or null. */
    private static BlockPos core(Level level, BlockPos pos) {
        if (level.getBlockState(pos).is(GantryRegistry.GANTRY.get())) return pos;
        // A part block leads to its stored core. A part without its block entity gives null, so
        // the click is ignored.
        if (level.getBlockState(pos).is(GantryRegistry.GANTRY_PART.get())
                && level.getBlockEntity(pos) instanceof GantryPartBlockEntity part) return part.core();
        return null;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        Player player = event.getEntity();
        if (!player.isShiftKeyDown() || player.isSpectator()) return;
        var level = event.getLevel();
        BlockPos core = core(level, event.getPos());
        if (core == null) return;
        if (!(level.getBlockEntity(core) instanceof SuitAssemblyGantryBlockEntity gantry)) return;
        FabBuild b = gantry.build();

        // While the bay plays its scene, the click falls through to the build check, which returns
        // because the build is null.
        if (b == null && !gantry.exoBay().empty() && !gantry.exoBay().inScene(level.getGameTime())) {
            // Cancelling before the side and action checks keeps the block from being mined on the
            // client and in later click phases too.
            event.setCanceled(true);
            if (level.isClientSide || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                    || !(player instanceof ServerPlayer sp)) return;
            ExoBay.eject(sp, gantry);
            return;
        }

        // No build to cancel, or it is racked or suiting up.
        if (b == null || b.racked() || b.suitingUp()) return;
        event.setCanceled(true);
        if (level.isClientSide || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
        if (!(player instanceof ServerPlayer sp)) return;
        if (!FabGantry.mayManage(sp, b)) {
            FabGantry.say(sp, "message.melmelix.fab.not_yours", ChatFormatting.RED);
            return;
        }
        FabGantry.cancel(sp, gantry);
    }
}
