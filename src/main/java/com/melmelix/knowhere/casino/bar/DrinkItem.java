/*
 * A drinkable item that, once drinking completes on the server, applies its BarDrink's effect and
 * awards the item-used stat. Depending on the drink it also feeds the player, sends the player a
 * tipsy wobble, or plays a coloured burp puff. use starts drinking at once, and the game calls
 * finishUsingItem when getUseDuration runs out. That final step shrinks the stack on both sides
 * unless the drinker is a player with instabuild. The tooltip shows the drink's blurb, plus a
 * warning line for strong drinks.
 */
package com.melmelix.knowhere.casino.bar;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A bar drink. Drinking it applies the drink's effect; strong drinks make
 * the player tipsy, and some drinks end with a burp.
 */
public class DrinkItem extends Item {

    /** Length of the tipsy camera wobble a strong drink sends. */
    public static final int TIPSY_TICKS = 160;

    /**
     * Source of the effect, duration, amplifier, strong and burp flags, colour and blurb that
     * every method below reads.
     */
    private final BarDrink drink;

    public DrinkItem(BarDrink drink, Properties properties) {
        super(properties);
        this.drink = drink;
    }

    public BarDrink drink() {
        return drink;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Begins the use immediately with no extra checks, so finishUsingItem follows after
        // getUseDuration ticks unless the player lets go early.
        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // 32 ticks is 1.6 seconds at 20 ticks per second, and it is the same for every drink.
        return 32;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity who) {
        // Effects, food, stats and particles are handled only on the logical server; the shrink
        // further down runs on both sides.
        if (!level.isClientSide()) {
            who.addEffect(new MobEffectInstance(drink.effect(), drink.ticks(), drink.amplifier()));
            // Only this one drink also restores food: 3 hunger points with a 0.4 saturation value.
            if (drink == BarDrink.MOONMILK_CREAM && who instanceof Player p) {
                p.getFoodData().eat(3, 0.4F);
            }
            if (who instanceof ServerPlayer sp) {
                sp.awardStat(Stats.ITEM_USED.get(this));
                // Only strong drinks pass TIPSY_TICKS to BarNetwork.tipsy for this player.
                if (drink.strong()) BarNetwork.tipsy(sp, TIPSY_TICKS);
            }
            // The burp needs a ServerLevel because it uses sendParticles and a sourceless
            // playSound.
            if (drink.burp() && level instanceof ServerLevel server) burp(server, who, drink.color());
        }
        // Non-player drinkers always use up one item; players lose one unless instabuild is set.
        if (!(who instanceof Player p) || !p.getAbilities().instabuild) stack.shrink(1);
        return stack;
    }

    /**
     * Plays the burp sound and puffs a small cloud in the drink's colour
     * just in front of the drinker's mouth.
     */
    public static void burp(ServerLevel level, LivingEntity who, int color) {
        // The null player means the sound goes to everyone nearby; the pitch is randomised between
        // 0.9 and 1.15.
        level.playSound(null, who.getX(), who.getEyeY(), who.getZ(), BarRegistry.BURP.get(),
                SoundSource.PLAYERS, 0.9F, 0.9F + who.getRandom().nextFloat() * 0.25F);
        Vec3 look = who.getLookAngle();
        // The cloud sits 0.45 blocks ahead along the look direction and 0.15 below the eyes.
        Vec3 at = who.getEyePosition().add(look.scale(0.45)).add(0.0, -0.15, 0.0);
        // Unpacks 0xRRGGBB into 0..1 channels; for example 0x3A2010 becomes about 0.227, 0.125,
        // 0.063. That sums to 0.415, below 0.6, so it is lifted to roughly 0.477, 0.325, 0.213.
        Vector3f c = new Vector3f(((color >> 16) & 0xFF) / 255F, ((color >> 8) & 0xFF) / 255F,
                (color & 0xFF) / 255F);
        // Never a muddy one: murky colours get lifted, not deleted.
        if (c.x + c.y + c.z < 0.6F) c.add(0.25F, 0.2F, 0.15F);
        // 14 dust particles at size 1.1, spread 0.18/0.12/0.18 blocks around the point, plus 8
        // bubble pops.
        level.sendParticles(new DustParticleOptions(c, 1.1F), at.x, at.y, at.z,
                14, 0.18, 0.12, 0.18, 0.02);
        level.sendParticles(ParticleTypes.BUBBLE_POP, at.x, at.y, at.z, 8, 0.15, 0.1, 0.15, 0.03);
        // Two poofs are pushed a further 0.2 along the horizontal look only; look.y is ignored.
        level.sendParticles(ParticleTypes.POOF, at.x + look.x * 0.2, at.y, at.z + look.z * 0.2,
                2, 0.05, 0.05, 0.05, 0.01);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The blurb is copied before styling, so the grey colour is applied to the copy rather
        // than to the drink's stored component.
        tooltip.add(drink.blurb().copy().withStyle(ChatFormatting.GRAY));
        if (drink.strong()) {
            tooltip.add(Component.translatable("item.melmelix.drink.strong")
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }
}
