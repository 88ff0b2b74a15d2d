/*
 * Grants players a flat melee damage bonus by keeping a transient attack-damage modifier, keyed by
 * ID, in step with whether they qualify. Once a second on the server, the player tick asks has()
 * and then adds, updates or removes the modifier so that it is present only while the player is
 * alive and qualifies. The tooltip handler shows the same bonus value on Stormbreaker items and on
 * Panther herb stacks.
 */
package com.melmelix.herosuit;

import com.melmelix.MelmeLixMod;
import com.melmelix.panther.Panther;
import com.melmelix.storm.StormBondData;
import com.melmelix.storm.StormbreakerItem;
import com.melmelix.storm.Weapon;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Power strength: a flat melee damage bonus (a transient
 * {@link Attributes#ATTACK_DAMAGE} modifier, re-checked once a second)
 * for players wearing the Panther suit or bonded to Mjolnir or
 * Stormbreaker.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PowerStrength {

    private PowerStrength() {}

    /**
     * Looking the modifier up and removing it by this id is what keeps the player tick from
     * stacking copies of the bonus.
     */
    public static final ResourceLocation ID =
            MelmeLixMod.id("power_strength");

    /** Whether the player has power strength: Panther worn, or bonded to
     *  Mjolnir or Stormbreaker. */
    public static boolean has(ServerPlayer p) {
        if (Panther.worn(p)) return true;
        // A player bonded to either weapon has a non-null entry under that weapon's key for their
        // UUID.
        StormBondData bonds = StormBondData.get(p.server);
        return bonds.get(Weapon.MJOLNIR.key(p.getUUID())) != null
                || bonds.get(Weapon.STORMBREAKER.key(p.getUUID())) != null;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs on ticks 11, 31, 51 and so on, so it never lands on the multiples of 10 where
        // HeroSuits runs its spent-slot check.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.tickCount % 20 != 11) return;
        AttributeInstance inst = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (inst == null) return;

        // Dead players lose the bonus even if they still qualify.
        boolean on = player.isAlive() && has(player);
        AttributeModifier cur = inst.getModifier(ID);
        if (on) {
            // The modifier is rewritten only when it is missing or its amount differs from
            // POWER_STRENGTH, so an unchanged bonus causes no attribute update each second.
            if (cur == null || cur.amount() != HeroSuits.POWER_STRENGTH) {
                inst.addOrUpdateTransientModifier(new AttributeModifier(
                        ID, HeroSuits.POWER_STRENGTH, AttributeModifier.Operation.ADD_VALUE));
            }
        } else if (cur != null) {
            inst.removeModifier(ID);
        }
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        String key;
        if (stack.getItem() instanceof StormbreakerItem) {
            key = "tooltip.melmelix.power_strength.bond";
        } else if (Panther.isHerb(stack)) {
            key = "tooltip.melmelix.power_strength.herb";
        } else return;
        // With POWER_STRENGTH at 3.0, the "%.0f" format passes "3" to the translation.
        event.getToolTip().add(Component.translatable(key,
                String.format("%.0f", HeroSuits.POWER_STRENGTH))
                .withStyle(ChatFormatting.DARK_GREEN));
    }
}
