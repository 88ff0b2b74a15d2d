/*
 * Hands out the super soldier serum from cryo chamber blocks and reports whether a player already
 * carries one. On the client, use only predicts SUCCESS or PASS from a bit in
 * ChapterProgress.clientFlags. On the server it requires ChapterProgress.ch3Done, refuses when
 * hasSerum finds serum or the inventory has no free slot, and otherwise adds the item. A separate
 * progress bit lets KitManual.give run only on the first collection, and the chamber singled out
 * by spare always passes.
 */
package com.melmelix.helicarrier.interior;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.helicarrier.HelicarrierLayout;
import com.melmelix.serum.SerumRegistry;
import com.melmelix.story.ChapterProgress;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class CryoChamber {
    private CryoChamber() {}

    /**
     * Reads CRYO_2 as x, y, z at indices 0 to 2; the level and all three coordinates must match.
     */
    public static boolean spare(Level level, BlockPos pos) {
        int[] c = HelicarrierLayout.CRYO_2;
        return Helicarrier.isLevel(level)
                && pos.getX() == c[0] && pos.getY() == c[1] && pos.getZ() == c[2];
    }

    public static InteractionResult use(Level level, BlockPos pos, Player player) {
        if (spare(level, pos)) return InteractionResult.PASS;
        if (level.isClientSide) {
            // The client cannot check progress itself, so this result is only a prediction; the
            // server branch below does all the work.
            return (ChapterProgress.clientFlags & 0x4000000000L) != 0L
                    ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        if (!ChapterProgress.ch3Done(sp)) return InteractionResult.PASS;

        if (hasSerum(sp)) {
            sp.displayClientMessage(Component.translatable("message.melmelix.cryo.have"), true);
            return InteractionResult.CONSUME;
        }
        ItemStack serum = new ItemStack(SerumRegistry.SUPER_SOLDIER_SERUM.get());
        // A negative free slot means no slot is empty; checking first means add below has an empty
        // slot to fill.
        if (sp.getInventory().getFreeSlot() < 0) {
            sp.displayClientMessage(Component.translatable("message.melmelix.cryo.full"), true);
            return InteractionResult.CONSUME;
        }
        sp.getInventory().add(serum);
        sp.displayClientMessage(Component.translatable("message.melmelix.cryo.collected"), true);
        if (!ChapterProgress.has(sp, 1099511627776L)) {
            ChapterProgress.mark(sp, 1099511627776L);
            KitManual.give(sp);
        }
        level.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 0.9f, 0.7f);
        level.playSound(null, pos, SoundEvents.GLASS_HIT, SoundSource.BLOCKS, 0.6f, 1.4f);
        // Sends 14 snowflakes spread around a point centred on the block and two blocks above its
        // base.
        if (level instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SNOWFLAKE,
                    pos.getX() + 0.5, pos.getY() + 2.0, pos.getZ() + 0.5,
                    14, 0.35, 0.8, 0.35, 0.01);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Checks the core slot, the stack on the open menu's cursor, then every inventory slot, and
     * returns at the first stack CoreSlot.isSerum accepts.
     */
    public static boolean hasSerum(ServerPlayer sp) {
        if (CoreSlot.isSerum(CoreSlot.get(sp)) || CoreSlot.isSerum(sp.containerMenu.getCarried())) return true;
        var inv = sp.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (CoreSlot.isSerum(inv.getItem(i))) return true;
        }
        return false;
    }
}
