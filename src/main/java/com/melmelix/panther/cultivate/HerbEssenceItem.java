/*
 * A drinkable item. Use starts at once, and after 32 ticks the server awards the item-used stat,
 * calls Panther.grant on the player and plays a low chime. One item is then consumed and a glass
 * bottle handed back. Creative players keep their stack and get no bottle.
 */
package com.melmelix.panther.cultivate;

import com.melmelix.panther.Panther;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * The essence of the heart herb. Drinking it gives the drinker the Heart-Shaped Herb
 * ({@link Panther#grant}) and leaves the glass bottle.
 */
public class HerbEssenceItem extends Item {

    public HerbEssenceItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Starting the use right away means finishUsingItem runs only after getUseDuration ticks
        // of holding.
        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 32 ticks, about 1.6 seconds at 20 ticks per second.
        return 32;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity who) {
        // Only a ServerPlayer on the server gets the grant, stat and sound; any other living
        // entity just consumes the item below.
        if (!level.isClientSide() && who instanceof ServerPlayer sp) {
            sp.awardStat(Stats.ITEM_USED.get(this));
            Panther.grant(sp);
            // A null player sends the sound to every nearby client, the drinker included; pitch
            // 0.7 lowers the chime.
            level.playSound(null, sp.getX(), sp.getY(), sp.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 1.0F, 0.7F);
        }
        if (who instanceof Player p && p.getAbilities().instabuild) return stack;
        stack.shrink(1);
        // The bottle comes back, into the hand when the stack is used up.
        if (stack.isEmpty()) return new ItemStack(Items.GLASS_BOTTLE);
        // With items left, for example 3 drunk down to 2, the bottle goes into the inventory and
        // is dropped at the player if that is full.
        if (who instanceof Player p && !p.getInventory().add(new ItemStack(Items.GLASS_BOTTLE))) {
            p.drop(new ItemStack(Items.GLASS_BOTTLE), false);
        }
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.melmelix.heart_herb_essence").withStyle(ChatFormatting.LIGHT_PURPLE));
    }
}
