package com.melmelix.rider;

import com.melmelix.rider.lucifer.MephistoName;

import java.util.List;

import net.minecraft.ChatFormatting;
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

/**
 * The unsigned contract: signing it consumes one and hands you a Devil's Contract signed by you.
 * Signing costs your blood: each signature sheds up to 3 hearts (never below 1 HP, skipped in creative).
 */
public class UnsignedContractItem extends Item {

    /** Blood for the bargain, in damage. Further capped at runtime to leave the signer at 1 HP. */
    public static final float BLOOD = 6.0F;

    public UnsignedContractItem(Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // The blood is paid before the contract is made. Creative players pay nothing, but the
            // sounds and particles still play.
            signInBlood(sp);            // the cost — blood up before the ink
            MephistoName.meet(sp);
            sp.displayClientMessage(Component.translatable("message.melmelix.rider.signed")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);

            ItemStack contract = DevilsContractItem.signedBy(sp);
            held.shrink(1);
            // When the last contract is used, the new one takes the hand slot directly. Otherwise
            // it goes to the inventory, or is dropped at the player's feet if the inventory is
            // full.
            if (held.isEmpty()) return InteractionResultHolder.consume(contract);
            if (!sp.getInventory().add(contract)) sp.drop(contract, false);
            return InteractionResultHolder.consume(held);
        }
        // The client returns success so the hand animates. All consumption happens only on the
        // server branch.
        return InteractionResultHolder.sidedSuccess(held, level.isClientSide);
    }

    /** The bargain's toll: shed {@link #BLOOD} (capped) as magic damage, with sounds and particles. */
    public static void signInBlood(ServerPlayer sp) {
        ServerLevel sl = sp.serverLevel();
        double x = sp.getX(), y = sp.getEyeY() - 0.3, z = sp.getZ();
        if (!sp.isCreative()) {
            // The cost is capped at health minus 1. For example, at 4 HP only 3 is taken, and at 1
            // HP or less nothing is. Armour or other effects on magic damage may change what is
            // actually lost.
            float cost = Math.min(BLOOD, Math.max(0f, sp.getHealth() - 1f));   // never kill you
            if (cost > 0) sp.hurt(sl.damageSources().magic(), cost);
        }
        sl.playSound(null, x, y, z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1f, 0.6f);
        sl.playSound(null, x, y, z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.5f, 0.45f);
        sl.playSound(null, x, y, z, SoundEvents.WITHER_AMBIENT, SoundSource.PLAYERS, 0.35f, 0.5f);
        sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y, z, 24, 0.3, 0.3, 0.3, 0.02);
        sl.sendParticles(ParticleTypes.FLAME, x, y, z, 16, 0.25, 0.25, 0.25, 0.03);
        sl.sendParticles(ParticleTypes.LAVA, x, y, z, 4, 0.2, 0.1, 0.2, 0.0);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.melmelix.unsigned_contract").withStyle(ChatFormatting.GRAY));
    }
}
