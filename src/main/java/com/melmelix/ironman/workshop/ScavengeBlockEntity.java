package com.melmelix.ironman.workshop;

import com.melmelix.ironman.cave.CraftGames;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ScavengeBlockEntity extends PersonalStockBlockEntity {
    public ScavengeBlockEntity(BlockPos pos, BlockState state) {
        super(Workshop.SCAVENGE_BE.get(), pos, state);
    }

    /** One slot: the ore's charges for rubble, else the radio's charges (3 if the state has none). */
    @Override
    protected int[] fresh() {
        BlockState state = getBlockState();
        if (state.getBlock() instanceof CaveRubbleBlock) {
            // Rubble capacity comes from the ore in the block state.
            return new int[] { state.getValue(CaveRubbleBlock.ORE).charges() };
        }
        return new int[] { state.hasProperty(BustedRadioBlock.CHARGES)
                ? state.getValue(BustedRadioBlock.CHARGES) : 3 };
    }

    /** The client's copy still has something to take. */
    public boolean anyLeft() {
        // Uses the client copy's single slot.
        return mine()[0] > 0;
    }

    public void scavenge(ServerPlayer player) {
        if (!(level instanceof ServerLevel)) return;
        // A whole non-rubble block opens the mini-game first, unless CraftGames lets this player skip it.
        if (!(getBlockState().getBlock() instanceof CaveRubbleBlock) && whole(player.getUUID())
                && !CraftGames.quick(player, CraftGames.STRIP)) {
            level.playSound(null, getBlockPos(), SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.4f, 1.4f);
            CraftGames.open(player, CraftGames.STRIP, getBlockPos(), 0);
            return;
        }
        take(player);
    }

    /** Takes directly, without the mini-game. */
    public void stripped(ServerPlayer player) {
        take(player);
    }

    /** Shared take path — award a piece, burn one slot, start THIS player's refill clock. */
    private void take(ServerPlayer player) {
        if (!(level instanceof ServerLevel server)) return;
        BlockState state = getBlockState();
        boolean rock = state.getBlock() instanceof CaveRubbleBlock;
        // The live stored array, so the decrement below persists.
        int[] s = stockOf(player.getUUID());
        BlockPos pos = getBlockPos();
        if (s[0] <= 0) {
            // Empty for this player — tell them when theirs comes back.
            player.displayClientMessage(emptyLine(rock
                    ? "message.melmelix.rubble.empty"
                    : "message.melmelix.radio.empty", player.getUUID())
                    .withStyle(ChatFormatting.GRAY), true);
            sendTo(player); // re-assert: a stale client copy may have this looking not-yet-bare
            return;
        }
        // Decrement before taken() so that a take emptying the slot records this player as having
        // cleaned it.
        s[0]--;
        taken(player); // start THIS player's refill clock
        ItemStack got;
        SoundEvent sound;
        if (rock) {
            CaveRubbleBlock.Ore ore = state.getValue(CaveRubbleBlock.ORE);
            got = ore.handful();
            sound = SoundEvents.STONE_BREAK; // the knocked-off rock clatters down
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    pos.getX() + 0.5, pos.getY() + 0.4, pos.getZ() + 0.5, 12, 0.25, 0.15, 0.25, 0.05);
            server.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS, 0.8f, 1.1f);
        } else {
            got = new ItemStack(Workshop.ELECTRONIC_SCRAP.get());
            sound = SoundEvents.CHAIN_BREAK; // the open case rattles
            server.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.15f, 2f);
            server.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.6,
                    pos.getZ() + 0.5, 8, 0.3, 0.15, 0.3, 0.12);
        }
        server.playSound(null, pos, sound, SoundSource.BLOCKS, 0.7f, rock ? 0.9f : 1.6f);
        Component name = got.getHoverName().copy();
        // The count is read before the stack is handed to the inventory, which may use it up.
        int n = got.getCount();
        if (!player.getInventory().add(got)) player.drop(got, false);
        // s[0] is how many this player has left.
        player.displayClientMessage(Component.translatable("message.melmelix.scavenged", n, name, s[0])
                .withStyle(ChatFormatting.GOLD), true);
    }
}
