/*
 * Keeps four attribute modifiers on each server player in step with whether they wield a
 * Stormbreaker. Every fifth player tick, wielder decides on or off, onPlayerTick works out each
 * amount, and set adds, updates or removes the modifier under its fixed id. An amount of zero
 * means removal, so a player who stops wielding loses all four on the next check.
 */
package com.melmelix.storm;

import com.melmelix.MelmeLixMod;
import com.melmelix.gamma.GammaForm;
import com.melmelix.storm.charge.BreakerMoves;
import com.melmelix.worthy.WeaponLock;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Gives the Stormbreaker's wielder attack damage, knockback, knockback resistance and block
 * break speed modifiers, refreshed every five ticks.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StormStrength {
    private StormStrength() {}

    public static final float ART_PARITY = 4.0F;

    // ---- modifier amounts while wielding ----
    public static final double APEX_ATTACK = 300.0D;
    public static final double APEX_KNOCKBACK = 5.0D;
    public static final double APEX_STEADY = 1.0D;
    public static final double APEX_BREAK = 3.0D;

    private static final ResourceLocation DAMAGE_ID = MelmeLixMod.id("storm_strength_damage");
    private static final ResourceLocation KNOCK_ID = MelmeLixMod.id("storm_strength_knockback");
    private static final ResourceLocation STEADY_ID = MelmeLixMod.id("storm_strength_steady");
    private static final ResourceLocation BREAK_ID = MelmeLixMod.id("storm_strength_break");

    /** True when the player wields a Stormbreaker in either hand, or is in god mode. */
    public static boolean wielder(Player p) {
        // A null or dead player, or one with GammaForm active, is never a wielder, even in god
        // mode, because this check comes before BreakerMoves.godMode.
        if (p == null || !p.isAlive() || GammaForm.active(p)) return false;
        return breaker(p, p.getMainHandItem()) || breaker(p, p.getOffhandItem())
            || BreakerMoves.godMode(p);
    }

    private static boolean breaker(Player p, ItemStack s) {
        // The item class and Weapon.of must both agree, and WeaponLock must allow this player to
        // hold the stack.
        return s.getItem() instanceof StormbreakerItem && Weapon.of(s) == Weapon.STORMBREAKER
            && WeaponLock.canWield(p, s);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Only ticks whose tickCount is a multiple of 5 run, so a change of hands can take up to
        // four ticks to show.
        if (p.tickCount % 5 != 0) return;
        boolean on = wielder(p);

        // With the axe in the main hand, its own damage and knockback are taken off the bonus.
        ItemStack main = p.getMainHandItem();
        boolean axeInHand = main.getItem() instanceof StormbreakerItem
            && Weapon.of(main) == Weapon.STORMBREAKER;
        // With the axe in the main hand, the damage bonus is max(0, 300 - 399) = 0, so the damage
        // modifier is removed, and knockback becomes 5 - 3 = 2. In god mode with no axe in hand,
        // the full 300 and 5 apply.
        double axeDamage = axeInHand ? 399.0D : 0.0D;
        double axeKnock = axeInHand ? 3.0D : 0.0D;

        set(p, Attributes.ATTACK_DAMAGE, DAMAGE_ID,
            on ? Math.max(0.0D, APEX_ATTACK - axeDamage) : 0.0D, AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.ATTACK_KNOCKBACK, KNOCK_ID,
            on ? Math.max(0.0D, APEX_KNOCKBACK - axeKnock) : 0.0D, AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.KNOCKBACK_RESISTANCE, STEADY_ID,
            on ? APEX_STEADY : 0.0D, AttributeModifier.Operation.ADD_VALUE);
        set(p, Attributes.BLOCK_BREAK_SPEED, BREAK_ID,
            on ? APEX_BREAK : 0.0D, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    /**
     * The modifier is written only when the wanted amount differs from the current one, so repeat
     * calls with the same amount change nothing. With ADD_MULTIPLIED_BASE, the break amount of 3
     * adds three times the base speed.
     */
    private static void set(Player p, Holder<Attribute> attribute, ResourceLocation id, double amount,
                            AttributeModifier.Operation op) {
        AttributeInstance inst = p.getAttribute(attribute);
        // A player without this attribute is skipped without error.
        if (inst == null) return;
        AttributeModifier cur = inst.getModifier(id);
        if (amount == 0.0D) {
            if (cur != null) inst.removeModifier(id);
        } else if (cur == null || cur.amount() != amount) {
            inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

}
