/*
 * Event handlers for the accelerator, registered on both sides because no dist is given. A
 * right-click on a core or part block goes first to the port hook, then to each registered use
 * hook, then to the block entity. The first of these that returns true cancels vanilla handling.
 * Both the periodic player check and markBuilt send the same unlock message, and both gate it on
 * the TOLD mark in ChapterProgress.
 */
package com.melmelix.ironman.accelerator;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class AcceleratorEvents {
    /**
     * Mark key recording that a player has already been told the accelerator is unlocked.
     */
    static final String TOLD = "acc.told";

    private AcceleratorEvents() {
    }

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState s = level.getBlockState(pos);
        // Clicks on any other block are left to vanilla untouched.
        if (!(s.getBlock() instanceof AcceleratorBlock) && !(s.getBlock() instanceof AcceleratorPartBlock)) {
            return;
        }
        if (player.isSpectator()) {
            return;
        }
        // Main hand only: the event fires once per hand.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // With no block entity found for pos, the click falls through to vanilla.
        AcceleratorBlockEntity be = AcceleratorBlockEntity.of(level, pos);
        if (be == null) {
            return;
        }
        // Registered hooks get the first say; otherwise the block entity handles the click.
        if (AcceleratorBlockEntity.portHook.use(be, player, pos, player.getMainHandItem())
                || moreHooks(be, player, pos) || be.use(player, player.getMainHandItem(), pos)) {
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the arm
            // swings only on the client.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
        }
    }

    /**
     * Asks the hooks in list order and stops at the first that claims the click; an empty list
     * returns false.
     */
    private static boolean moreHooks(AcceleratorBlockEntity be, Player player, BlockPos pos) {
        for (AcceleratorBlockEntity.PortHook h : AcceleratorBlockEntity.useHooks) {
            if (h.use(be, player, pos, player.getMainHandItem())) {
                return true;
            }
        }
        return false;
    }

    /** Tells a player once, after Chapter 33, that the accelerator is unlocked. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Server players only, and only on ticks where tickCount mod 100 is 63 (for example 63,
        // 163, 263), so each player is checked once every 100 ticks.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 100 != 63) {
            return;
        }
        // With story mode off there is no story gate, so no message is sent.
        if (p.server == null || StoryMode.off(p.server)) {
            return;
        }
        // Sends nothing until Chapter 33 is done and the mark is absent. It also waits while a
        // cutscene holds the player or a scene camera plays, and tries again 100 ticks later.
        if (!ChapterProgress.ch33Done(p) || ChapterProgress.hasMark(p, TOLD)
                || Cutscenes.isHeld(p) || SceneCam.playing(p)) {
            return;
        }
        // The mark is set before the message goes out, so later checks return early.
        ChapterProgress.setMark(p, TOLD);
        p.sendSystemMessage(Component.translatable(
                "message.melmelix.accelerator.unlocked").withStyle(ChatFormatting.AQUA));
        p.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.7f, 1.4f);
    }

    /** On the first time milestone five is reached, tells an online player with the machine unlocked. */
    public static void markBuilt(MinecraftServer server, UUID player, int mark, boolean first) {
        // Any milestone other than 5, any repeat reach of it, or a null server does nothing.
        if (mark == 5 && first && server != null) {
            ServerPlayer sp = server.getPlayerList().getPlayer(player);
            // setMark comes last in the chain, so the mark is set only for an online, unlocked
            // player, and its result decides whether the message is sent.
            if (sp != null && AcceleratorRegistry.MACHINE.unlocked(sp) && ChapterProgress.setMark(sp, TOLD)) {
                sp.sendSystemMessage(Component.translatable(
                        "message.melmelix.accelerator.unlocked").withStyle(ChatFormatting.AQUA));
                sp.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.7f, 1.4f);
            }
        }
    }
}
