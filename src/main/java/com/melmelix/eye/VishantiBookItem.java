/*
 * Handles reading the book on the server. Use is refused if the player already knows Vishanti or,
 * outside creative, has not seen Dormammu. Otherwise it records the knowledge through
 * Vishanti.learn, plays two sounds, sprays two particle bursts, sends a chat message and removes
 * one book from the hand.
 */
package com.melmelix.eye;

import com.melmelix.registry.ModAttachments;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

/** The Book of Vishanti, read once to teach {@link Vishanti}.
 *  Using it consumes the book. */
public class VishantiBookItem extends Item {

    public VishantiBookItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only server players are handled here, so Vishanti.knows reads the saved attachment
        // rather than clientCheck.
        if (player instanceof ServerPlayer server) {
            if (Vishanti.knows(server)) {
                // Passing true shows the message above the hotbar rather than in chat, and
                // returning fail leaves the held stack untouched.
                server.displayClientMessage(Component.translatable(
                        "message.melmelix.vishanti.known").withStyle(ChatFormatting.GRAY), true);
                return InteractionResultHolder.fail(stack);
            }
            // Outside creative, the book can only be read once Dormammu has been seen.
            if (!server.isCreative() && !server.getData(ModAttachments.DORMAMMU_SEEN.get())) {
                server.displayClientMessage(Component.translatable(
                        "message.melmelix.vishanti.cannot").withStyle(ChatFormatting.DARK_PURPLE), true);
                return InteractionResultHolder.fail(stack);
            }
            // This sets the attachment, so a second book used later takes the known branch above
            // and is not spent.
            Vishanti.learn(server);

            ServerLevel sl = server.serverLevel();
            sl.playSound(null, server.getX(), server.getY(), server.getZ(),
                    SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.5F, 0.6F);
            sl.playSound(null, server.getX(), server.getY(), server.getZ(),
                    SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.5F, 0.7F);
            // Sixty green dust particles of size 1.2 spread 0.6, 0.8 and 0.6 blocks around a point
            // 1.2 above the feet, with zero speed.
            sl.sendParticles(new DustParticleOptions(new org.joml.Vector3f(0.2F, 0.95F, 0.4F), 1.2F),
                    server.getX(), server.getY() + 1.2, server.getZ(), 60, 0.6, 0.8, 0.6, 0.0);
            sl.sendParticles(ParticleTypes.ENCHANT, server.getX(), server.getY() + 1.5,
                    server.getZ(), 80, 0.5, 0.5, 0.5, 1.0);
            server.sendSystemMessage(Component.translatable(
                    "message.melmelix.vishanti.read").withStyle(ChatFormatting.GREEN));

            // Single-use: the book is spent in the reading.
            ItemStack after = stack.copy();
            // Works on a copy: three books become two, and a single book shrinks to zero and is
            // replaced by ItemStack.EMPTY.
            after.shrink(1);
            player.setItemInHand(hand, after.isEmpty() ? ItemStack.EMPTY : after);
            return InteractionResultHolder.consume(player.getItemInHand(hand));
        }
        // Other players, in practice the client's copy, report success without spending the book
        // or changing knowledge.
        return InteractionResultHolder.sidedSuccess(stack, true);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.melmelix.book_of_vishanti")
                .withStyle(ChatFormatting.GRAY));
    }
}
