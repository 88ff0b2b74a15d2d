/*
 * Runs a salvageable missile in which each player has their own stock of four parts, indexed
 * palladium, copper wiring, deuterium canister and cyclotron. fresh() picks a player's starting
 * counts from the block's KIND, treating a missing property as 2. salvage() chooses the path: a
 * stock that is no longer whole loses a part straight away, a whole one does so only with a quick
 * pass, and otherwise the PRY craft game opens. pried() and take() both remove the first part
 * still in stock, hand it over, and play effects and a message.
 */
package com.melmelix.ironman.workshop;

import com.melmelix.ironman.cave.CraftGames;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A missile whose parts each player can salvage from a personal stock: palladium,
 * copper wiring, a deuterium canister and a cyclotron. The starting stock depends on
 * the block's KIND (stockFor).
 */
public class JerichoMissileBlockEntity extends PersonalStockBlockEntity {

    public JerichoMissileBlockEntity(BlockPos pos, BlockState state) {
        super(Workshop.MISSILE_BE.get(), pos, state);
    }

    /**
     * Counts follow item()'s indices; KIND 2 or any unlisted value gets the full set, while KIND 3
     * holds only two wiring.
     */
    public static int[] stockFor(int k) {
        return switch (k) {
            case 0  -> new int[]{ 1, 2, 0, 0 };
            case 1  -> new int[]{ 1, 2, 1, 0 };
            case 3  -> new int[]{ 0, 2, 0, 0 };
            default -> new int[]{ 1, 2, 1, 1 };
        };
    }

    /**
     * A block without KIND falls back to 2, giving {1, 2, 1, 1}.
     */
    @Override
    protected int[] fresh() {
        var st = getBlockState();
        return stockFor(st.hasProperty(JerichoMissileBlock.KIND)
                ? st.getValue(JerichoMissileBlock.KIND) : 2);
    }

    /**
     * Index 3 and any higher index both give the cyclotron.
     */
    private static Item item(int i) {
        return switch (i) {
            case 0 -> Workshop.PALLADIUM_PIECE.get();
            case 1 -> Workshop.COPPER_WIRING.get();
            case 2 -> Workshop.DEUTERIUM_CANISTER.get();
            default -> Workshop.CYCLOTRON.get();
        };
    }

    // A whole stock opens the craft game unless the player has a quick pass; otherwise
    // one part comes straight off.
    public void salvage(Player who) {
        if (!(level instanceof ServerLevel) || !(who instanceof ServerPlayer p)) return;
        // Once any part is gone, clicks skip the game and remove a part directly.
        if (!whole(p.getUUID())) { pried(p); return; }
        if (CraftGames.quick(p, CraftGames.PRY)) { take(p); return; }
        level.playSound(null, getBlockPos(), SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.4F, 0.7F);
        // The game gets the same KIND, with the same fallback of 2, that chose the stock.
        CraftGames.open(p, CraftGames.PRY, getBlockPos(),
                getBlockState().hasProperty(JerichoMissileBlock.KIND)
                ? getBlockState().getValue(JerichoMissileBlock.KIND) : 2);
    }

    public void pried(ServerPlayer player) { take(player); }

    private void take(ServerPlayer p) {
        if (!(level instanceof ServerLevel sl)) return;
        Player player = p;
        int[] st = stockOf(player.getUUID());
        BlockPos pos = getBlockPos();
        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.6, cz = pos.getZ() + 0.5;

        // Takes the lowest index that still has stock, so parts leave in item order; {0, 1, 1, 0}
        // gives wiring first.
        int i = -1;
        for (int j = 0; j < st.length; j++) if (st[j] > 0) { i = j; break; }

        // With nothing left the stock is untouched and the player gets only the stripped message,
        // sound and a state resend.
        if (i < 0) {
            player.displayClientMessage(emptyLine("message.melmelix.missile.stripped", player.getUUID())
                    .withStyle(ChatFormatting.GRAY), true);
            sl.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.5F, 0.7F);
            sendTo(p);
            return;
        }

        st[i]--;
        taken(p);
        var got = new ItemStack(item(i));
        // The name is copied before the stack goes into the inventory, since a successful add can
        // empty the stack.
        Component name = got.getHoverName().copy();
        // Goes to the ground when the inventory cannot hold it.
        if (!player.getInventory().add(got)) player.drop(got, false);

        // The cyclotron (index 3) lands heavy; every other part comes off the chain.
        sl.playSound(null, pos, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 0.6F, 1.4F);
        sl.playSound(null, pos, i == 3 ? SoundEvents.ANVIL_LAND : SoundEvents.CHAIN_BREAK,
                SoundSource.BLOCKS, i == 3 ? 0.4F : 0.8F, 1.2F);
        sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, cx, cy, cz, 10, 0.35, 0.15, 0.35, 0.15);
        sl.sendParticles(ParticleTypes.SMOKE, cx, cy, cz, 3, 0.25, 0.1, 0.25, 0.01);

        // For example, taking wiring from {0, 1, 1, 0} leaves 1, so the salvaged message reports
        // one part remaining.
        int left = total(st);
        player.displayClientMessage((left == 0
                ? Component.translatable("message.melmelix.missile.now_stripped", name)
                : Component.translatable("message.melmelix.missile.salvaged", name, left))
                .withStyle(ChatFormatting.GOLD), true);
    }
}
