package com.melmelix.ironman.suit;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.PlateGrade;
import com.melmelix.ironman.fab.CustomSuitData;
import com.melmelix.ironman.fab.CustomSuitItem;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The suit wearer's punch: while a suit is worn, attack damage is raised to the suit's punch value.
 * Built-in marks use the fixed {@link #PUNCH} table; crafted designs follow the {@link #CURVE} at their
 * tier plus their plate grade bonus, capped at {@link #CAP}. Not applied while piloting a Hulkbuster.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MarkPunch {
    /**
     * Static holder for the punch table, curve and event handlers; never instantiated.
     */
    private MarkPunch() {}

    static final ResourceLocation ID = MelmeLixMod.id("mark_punch");

    /** Fixed punch per built-in mark, index 1..7. */
    public static final double[] PUNCH = { 0, 7.0, 8.5, 10.0, 12.0, 11.5, 14.5, 17.0 };

    /**
     * {tier, punch} breakpoints for crafted designs; interpolated linearly between points and flat past
     * the last one.
     */
    static final double[][] CURVE = {
        {0, 4.0}, {2, 7.0}, {3, 8.5}, {3.3, 10.0}, {3.8, 12.0}, {4.6, 14.5}, {5.2, 17.0}, {6, 19.0}
    };
    public static final double CAP = 20.0;

    /** Punch for a built-in mark (1..7) from the table, otherwise the tier curve plus the plate grade
     *  bonus, capped at {@link #CAP}. */
    public static double punch(final int builtinMark, final double tier, final int plateGrade) {
        // Marks 0 and 8 or above are not in the table and fall through to the crafted-design
        // curve.
        if (builtinMark >= 1 && builtinMark < PUNCH.length) return PUNCH[builtinMark];
        // The cap applies only to crafted designs; table values are returned as they are.
        return Math.min(CAP, curve(tier) + PlateGrade.attackBonus(plateGrade));
    }

    /** The punch curve at a tier, interpolated between the {@link #CURVE} breakpoints. */
    static double curve(final double tier) {
        // Negative tiers are clamped, so they give the first breakpoint, 4.0.
        final double t = Math.max(0, tier);
        for (int i = 1; i < CURVE.length; i++) {
            if (t <= CURVE[i][0]) {
                // Between two breakpoints, for example tier 2.5: k = (2.5 - 2) / (3 - 2) = 0.5,
                // punch = 7.0 + 0.5 * 1.5 = 7.75.
                final double k = (t - CURVE[i - 1][0]) / (CURVE[i][0] - CURVE[i - 1][0]);
                return CURVE[i - 1][1] + k * (CURVE[i][1] - CURVE[i - 1][1]);
            }
        }
        // Past the last breakpoint (tier 6) the punch stays flat at 19.0.
        return CURVE[CURVE.length - 1][1];
    }

    /** The punch for a player: the Mark I value for a full Mark I set, otherwise that of the worn suit,
     *  or 0 when no suit is worn. */
    public static double punch(final Player p) {
        if (Mark1Armor.fullSet(p)) return PUNCH[1];
        return SuitRuntime.worn(p)
            .map(s -> punch(s.builtinMark(), s.data().tier(), s.data().plateGrade()))
            .orElse(0.0);
    }

    @SubscribeEvent
    public static void onPlayerTick(final PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        final AttributeInstance inst = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (inst == null) return;
        // The target punch while alive and not piloting a Hulkbuster. The modifier only covers what the
        // base value and the other suit modifiers don't already give.
        final double target = (!player.isAlive() || HulkbusterPilot.piloting(player)) ? 0.0 : punch(player);
        // Stays 0 when there is no target, so any existing modifier is removed below.
        double boost = 0.0;
        if (target > 0) {
            double own = 0.0; // additive grants from the other suit modifiers
            for (final ResourceLocation m : OWN) {
                final AttributeModifier cur = inst.getModifier(m);
                // Only ADD_VALUE modifiers are counted, since only they add directly to the base
                // value.
                if (cur != null && cur.operation() == AttributeModifier.Operation.ADD_VALUE) own += cur.amount();
            }
            // Example: target 12, base 1, other suit grants 4, so boost = 7. The result is never
            // negative when the others already exceed the target.
            boost = Math.max(0.0, target - inst.getBaseValue() - own);
        }
        final AttributeModifier now = inst.getModifier(ID);
        // Tolerance compare, so an unchanged punch doesn't remove and re-add the modifier every
        // tick.
        if (now != null && Math.abs(now.amount() - boost) < 1.0E-6) return; // no change
        if (now != null) inst.removeModifier(ID);
        // A boost of 0 leaves no modifier at all.
        if (boost > 0) inst.addTransientModifier(new AttributeModifier(ID, boost, AttributeModifier.Operation.ADD_VALUE));
    }

    /** The other additive ATTACK_DAMAGE modifiers from suits, which this one must not double. */
    private static final ResourceLocation[] OWN = { CustomSuitItem.ATTACK, MarkSuitBody.STRENGTH, Mark1Body.STRENGTH };

    /** The punch a stack's suit carries (0 if none): Mark I pieces and built-in marks from {@link #PUNCH},
     *  crafted designs via {@link #punch(int, double, int)}. */
    public static double punchOf(final ItemStack stack) {
        if (Mark1Armor.is(stack)) return PUNCH[1];
        final MarkSuit mark = MarkSuit.of(stack);
        // Relies on enum order: MARK2 has ordinal 0 and maps to PUNCH[2], up to MARK7 at PUNCH[7].
        if (mark != null) return PUNCH[mark.ordinal() + 2];
        final CustomSuitData d = CustomSuitItem.data(stack);
        return d == null ? 0.0 : punch(d.builtinMark(), d.tier(), d.plateGrade());
    }

    /** Shows the suit's punch on the tooltip of every suit piece. */
    @SubscribeEvent
    public static void onTooltip(final ItemTooltipEvent event) {
        final double punch = punchOf(event.getItemStack());
        // Non-suit items (punch 0) get no tooltip line.
        if (punch <= 0) return;
        event.getToolTip().add(Component.translatable("tooltip.melmelix.suit_punch", fmt(punch))
            .withStyle(ChatFormatting.DARK_GREEN));
    }

    /** Whole numbers read clean: 5.0 → "5", 7.5 → "7.5". */
    public static String fmt(final double v) {
        // Values within 0.05 of a whole number print as that integer, so 7.96 gives "8" and 7.94
        // gives "7.9".
        return Math.abs(v - Math.rint(v)) < 0.05 ? String.valueOf((long) Math.rint(v)) : String.format(Locale.ROOT, "%.1f", v);
    }
}
