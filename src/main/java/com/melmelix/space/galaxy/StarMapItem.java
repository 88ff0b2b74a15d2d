/*
 * Makes a map item tied to one galaxy into a timed read that charts that galaxy along with every
 * galaxy JumpPoints.chartedWith returns for it. On the server, use first asks allCharted whether
 * the player already has all of them charted, and refuses to start reading if so. Otherwise the
 * item is held for USE_TICKS while onUseTick sends particles. When the hold completes,
 * finishUsingItem charts each galaxy, and only consumes the map and plays effects if at least one
 * chart call returns true.
 */
package com.melmelix.space.galaxy;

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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * A map of one galaxy. Reading it charts that galaxy and every galaxy charted
 * along with it, and uses the map up unless the reader is in creative mode.
 */
public class StarMapItem extends Item {
    /**
     * The hold length in ticks, returned by getUseDuration; finishUsingItem runs once it has
     * elapsed.
     */
    private static final int USE_TICKS = 32;

    private final Galaxy galaxy;

    public StarMapItem(Galaxy galaxy, Item.Properties props) {
        super(props);
        this.galaxy = galaxy;
    }

    public Galaxy galaxy() { return galaxy; }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The check needs a ServerPlayer, so it runs only on the server; on the client this branch
        // is never taken and using always starts.
        if (!level.isClientSide && player instanceof ServerPlayer sp && allCharted(sp)) {
            // Nothing new on it: say so and don't start reading.
            sp.displayClientMessage(
                    Component.translatable("message.melmelix.star_map.known",
                            Component.translatable(galaxy.langKey())).withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        player.startUsingItem(hand);
        if (level.isClientSide) {
            level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 0.8f, 0.7f, false);
        }
        return InteractionResultHolder.consume(stack);
    }

    /** True when the map carries nothing the player doesn't already have charted. */
    private boolean allCharted(ServerPlayer p) {
        // Returns false at the first galaxy not yet charted; an empty list from chartedWith counts
        // as everything already charted.
        for (Galaxy g : JumpPoints.chartedWith(galaxy))
            if (!GalaxyCharts.charted(p, g)) return false;
        return true;
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return USE_TICKS; }
    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.SPYGLASS; }

    @Override
    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remaining) {
        // Fires on every fourth tick of the hold, so there is about one burst of two particles per
        // four ticks.
        if (level instanceof ServerLevel sl && remaining % 4 == 0) {    // every fourth tick
            sl.sendParticles(ParticleTypes.END_ROD, user.getX(), user.getEyeY() - 0.2,
                    user.getZ(), 2, 0.25, 0.2, 0.25, 0.01);
        }
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        // Off the server, or for a user that isn't a player, nothing is charted and the stack is
        // returned unchanged.
        if (!(user instanceof ServerPlayer p) || !(level instanceof ServerLevel sl)) return stack;
        boolean any = false;
        // The non-short-circuit |= still calls chart for every galaxy after one returns true; the
        // third argument is true only for the map's own galaxy.
        for (Galaxy g : JumpPoints.chartedWith(galaxy)) any |= GalaxyCharts.chart(p, g, g == galaxy);
        if (!any) return stack;         // nothing new charted; the map is kept
        p.sendSystemMessage(Component.translatable("message.melmelix.star_map.read",
                Component.translatable(galaxy.langKey()).withStyle(ChatFormatting.LIGHT_PURPLE))
                .withStyle(ChatFormatting.GRAY));
        sl.sendParticles(ParticleTypes.ENCHANT, p.getX(), p.getEyeY(), p.getZ(),
                40, 0.4, 0.4, 0.4, 0.6);
        sl.playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0f, 1.3f);
        // Players with instabuild keep the map; everyone else loses one from the stack.
        if (!p.getAbilities().instabuild) stack.shrink(1);
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.melmelix.star_map.tip",
                Component.translatable(galaxy.langKey())).withStyle(ChatFormatting.GRAY));
        // The charted flag comes from GalaxyClientState, which is the client's own record, not the
        // server's.
        boolean known = GalaxyClientState.charted(galaxy);
        tooltip.add(Component.translatable(known ? "item.melmelix.star_map.charted"
                        : "item.melmelix.star_map.use")
                .withStyle(known ? ChatFormatting.DARK_GRAY : ChatFormatting.AQUA));
    }
}
