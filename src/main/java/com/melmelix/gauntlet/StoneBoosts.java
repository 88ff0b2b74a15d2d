package com.melmelix.gauntlet;

import com.melmelix.MelmeLixMod;
import com.melmelix.ServerConfig;
import com.melmelix.accessory.AccessorySlot;
import com.melmelix.accessory.CapeSlot;
import com.melmelix.mastery.Mastery;
import com.melmelix.mastery.StonePassive;
import com.melmelix.mixin.RangedAttributeAccessor;
import com.melmelix.options.WorthinessOptions;
import com.melmelix.power.Stones;
import com.melmelix.worthy.PowerProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Passive boosts from held stones: Space's air, speed and fall immunity, Power's knockback
 * resistance, Soul's health, satiety, mending and warding, and Time's timelessness.
 */
@EventBusSubscriber(modid = "melmelix")
public final class StoneBoosts {

    // ---- tuning ----

    /** Space's movement speed bonus. */
    public static final double SPATIAL_SPEED = 0.45;
    /** Soul's health bonus alone (+502 hearts)... */
    public static final double SOUL_HEALTH = 1004.0;
    /** ...with Power (+9990 hearts)... */
    public static final double SOUL_POWER_HEALTH = 19980.0;
    /** ...with every stone (+9990 hearts). */
    public static final double ALL_SIX_HEALTH = 19980.0;
    /** The raised upper bound of max health (vanilla's is 1024). */
    public static final double HEALTH_CEILING = 1_000_000.0;

    /** Raises the max health attribute's upper bound to {@link #HEALTH_CEILING}. */
    public static void liftHealthCeiling() {
        // Raising the bound only works if the attribute is a RangedAttribute; otherwise vanilla's
        // cap stays and large health bonuses get clamped.
        if (Attributes.MAX_HEALTH.value() instanceof RangedAttribute ra)
            ((RangedAttributeAccessor) ra).melmelix$setMaxValue(HEALTH_CEILING);
    }

    // modifier ids owned by this mod
    private static final ResourceLocation SPATIAL_SPEED_ID = MelmeLixMod.id("spatial_speed");
    /**
     * These ids identify our modifiers, so renaming one leaves the old modifier on existing
     * players.
     */
    private static final ResourceLocation POTENCY_KNOCKBACK_RES_ID = MelmeLixMod.id("potency_knockback_resistance");
    private static final ResourceLocation SPIRIT_HEALTH_ID = MelmeLixMod.id("spirit_health");

    /** Ids of the removed potency modifiers, cleared from players that still carry them. */
    private static final ResourceLocation[] OLD = {
            MelmeLixMod.id("potency_damage"),
            MelmeLixMod.id("potency_knockback"),
            MelmeLixMod.id("potency_toughness")
    };

    private StoneBoosts() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Client copies are skipped; all boosts are applied on the server and synced.
        if (player.level().isClientSide) return;

        boolean space = Stones.has(player, GemType.SPACE);
        boolean power = Stones.has(player, GemType.POWER);
        boolean soul = Stones.has(player, GemType.SOUL);

        // --- Space: endless air ---
        if (space && Mastery.passive(player, StonePassive.SPACE_ENDLESS_AIR))
            player.setAirSupply(player.getMaxAirSupply());

        // --- Soul: never hungry ---
        if (soul && Mastery.passive(player, StonePassive.SOUL_SATIETY)) {
            // Food and saturation are both held at 20, the vanilla maximum, every tick.
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(20);
        }

        // --- Soul: heal a share of max health every 10 ticks, a larger share with all six ---
        if (soul && Mastery.passive(player, StonePassive.SOUL_MENDING) && player.tickCount % 10 == 0
                && player.getHealth() < player.getMaxHealth()) {
            // Divisor of max health healed per 10 ticks: 1/400 alone, 1/200 with all six. At 1000
            // max health that is 2.5 or 5 health, never less than 1.
            float perCycle = Stones.allSix(player) ? 200f : 400f;
            player.heal(Math.max(1f, player.getMaxHealth() / perCycle));
        }

        // --- Soul: strip harmful effects ---
        if (soul && Mastery.passive(player, StonePassive.SOUL_WARDING)) {
            // Copying the effects first lets removeEffect run without changing the collection
            // being iterated.
            for (var inst : new ArrayList<>(player.getActiveEffects()))
                if (inst.getEffect().value().getCategory()
                        == MobEffectCategory.HARMFUL)
                    player.removeEffect(inst.getEffect());
        }

        // Everything below only touches attributes, so it runs on a quarter of ticks; the per-tick
        // boosts above must stay above this return.
        if (player.tickCount % 5 != 0) return; // attribute upkeep runs every 5 ticks

        // --- Space: movement speed raised by a share of the base ---
        apply(player, Attributes.MOVEMENT_SPEED, SPATIAL_SPEED_ID, SPATIAL_SPEED,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE,
                space && Mastery.passive(player, StonePassive.SPACE_SWIFTNESS));

        // --- Power: full knockback resistance ---
        apply(player, Attributes.KNOCKBACK_RESISTANCE, POTENCY_KNOCKBACK_RES_ID, 1.0,
                AttributeModifier.Operation.ADD_VALUE, power && Mastery.passive(player, StonePassive.POWER_STEADFAST));

        // --- Stone health bonus, kept in our own modifier ---
        setAmount(player, Attributes.MAX_HEALTH, SPIRIT_HEALTH_ID, healthBonus(player, power, soul));

        // --- Clear the removed potency modifiers ---
        for (ResourceLocation old : OLD)
            for (Holder<Attribute> attr : List.of(Attributes.ATTACK_DAMAGE, Attributes.ATTACK_KNOCKBACK, Attributes.ARMOR_TOUGHNESS)) {
                // Every old id is checked against every attribute because which attribute held
                // each one is not tracked.
                AttributeInstance inst = player.getAttribute(attr);
                if (inst != null && inst.hasModifier(old)) inst.removeModifier(old);
            }
        // keep health within a lowered max health
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /**
     * Extra max health: Soul's vigour (tiered by Power and all six) scaled by the soul stone rate,
     * plus the configured per-stone health scaled by the stone rate, minus the relic health,
     * clamped to [0, {@link #HEALTH_CEILING}].
     */
    static double healthBonus(Player player, boolean power, boolean soul) {
        // The server is passed to the rate lookups; the tiers are exclusive, all six first, then
        // Soul with Power, then Soul alone.
        var server = player.getServer();
        double soulRate = WorthinessOptions.rate(
                WorthinessOptions.SOUL_STONE_HEALTH, server);
        double stoneRate = WorthinessOptions.rate(
                WorthinessOptions.STONE_HEALTH, server);
        double base = 0;
        if (soul && Mastery.passive(player, StonePassive.SOUL_VIGOUR))
            base += soulRate * (Stones.allSix(player) ? ServerConfig.get(ServerConfig.ALL_SIX_HEALTH, ALL_SIX_HEALTH)
                    : power ? ServerConfig.get(ServerConfig.SOUL_POWER_HEALTH, SOUL_POWER_HEALTH)
                    : ServerConfig.get(ServerConfig.SOUL_HEALTH, SOUL_HEALTH));
        // configured health per held stone (default 0)
        double charges = 0;
        if (Stones.has(player, GemType.SPACE)) charges += ServerConfig.get(ServerConfig.SPACE_HEALTH, 0.0);
        if (Stones.has(player, GemType.MIND)) charges += ServerConfig.get(ServerConfig.MIND_HEALTH, 0.0);
        if (Stones.has(player, GemType.REALITY)) charges += ServerConfig.get(ServerConfig.REALITY_HEALTH, 0.0);
        if (power) charges += ServerConfig.get(ServerConfig.POWER_HEALTH, 0.0);
        if (Stones.has(player, GemType.TIME)) charges += ServerConfig.get(ServerConfig.TIME_HEALTH, 0.0);
        // Example: Space and Time held with 10 health each configured and a rate of 0.5 give 20 x
        // 0.5 = 10 extra.
        base += charges * stoneRate;
        // relic health is paid out of this bonus
        base -= PowerProfile.relicHealth(player);
        // Relic health can push the sum below zero, which clamps to no bonus rather than a
        // penalty; the upper clamp matches the raised ceiling.
        return Math.max(0, Math.min(HEALTH_CEILING, base));
    }

    // --- Space ---

    /** Space's mastery cancels falls. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // holding Space is not enough; the passive must be mastered
        if (Stones.has(player, GemType.SPACE) && Mastery.passive(player, StonePassive.SPACE_NO_FALL)) {
            // Zeroing the distance as well as cancelling covers handlers that still read the
            // distance.
            event.setDistance(0);
            event.setCanceled(true);
        }
    }

    /**
     * A holder of all six stones, Soul among them, cannot be brought below 1 health by
     * damage that does not bypass invulnerability.
     */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || !Stones.has(player, GemType.SOUL) || !Stones.allSix(player)) return;
        // Caps the hit at health minus 1; at health 1 or below the cap is 0, so the hit does
        // nothing.
        event.setAmount(Math.min(event.getAmount(), Math.max(0, player.getHealth() - 1)));
    }

    // --- Soul ---

    /** Soul's warding keeps harmful effects from being applied. */
    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide
                || event.getEffectInstance() == null) return;
        if (event.getEffectInstance().getEffect().value().getCategory()
                != MobEffectCategory.HARMFUL) return;
        if (Stones.has(player, GemType.SOUL) && Mastery.passive(player, StonePassive.SOUL_WARDING))
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    // --- Time ---

    /**
     * True when Time's timeless passive is mastered and {@code stack} is in the player's
     * inventory, armour, offhand, accessory or cape slot.
     */
    public static boolean timeless(Player player, ItemStack stack) {
        if (player == null || stack.isEmpty() || player.level().isClientSide) return false;
        if (!Mastery.passive(player, StonePassive.TIME_TIMELESS)) return false;
        Inventory inv = player.getInventory();
        // Matched by identity, not by equal contents, so only this exact stack object counts, not
        // a copy.
        for (List<ItemStack> part : List.of(inv.items, inv.armor, inv.offhand))
            for (ItemStack s : part)
                if (s == stack) return true;
        return AccessorySlot.get(player) == stack
                || CapeSlot.get(player) == stack;
    }

    /** Sets our ADD_VALUE modifier to {@code amount}, replacing it only when the value changes; zero removes it. */
    public static void setAmount(Player player, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) return;
        AttributeModifier current = inst.getModifier(id);
        // Skipping an unchanged amount avoids removing and re-adding the same modifier every 5
        // ticks.
        if (current != null && current.amount() == amount) return;
        if (current != null) inst.removeModifier(id);
        // A zero amount leaves no modifier at all; transient modifiers are not saved, so the tick
        // handler must keep restoring them.
        if (amount != 0) inst.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    private static void apply(Player player, Holder<Attribute> attribute, ResourceLocation id, double amount,
                              AttributeModifier.Operation op, boolean on) {
        AttributeInstance inst = player.getAttribute(attribute);
        if (inst == null) return;
        boolean has = inst.hasModifier(id);
        // Only adds or removes; an existing modifier keeps its old amount if amount is later
        // changed.
        if (on && !has) inst.addTransientModifier(new AttributeModifier(id, amount, op));
        else if (!on && has) inst.removeModifier(id);
    }
}
