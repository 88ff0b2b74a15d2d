/*
 * Implements the storm hammer item: right-click use, the inventory tick and the dropped-entity
 * tick together manage flight, the StormLoyalty bond, weapon refusal checks and a CHARGED data
 * component. The static might and artMight methods turn lightning mode, the god modes and
 * Worthiness strength into a damage multiplier. createAttributes supplies the main-hand modifiers.
 * The charged marker only survives while the exact stack sits in a hand with a storm mode active,
 * and it is stripped once the hammer lies on the ground. Checks against MjolnirItem pick the
 * variant's behaviour.
 */
package com.melmelix.storm;

import com.melmelix.MelmeLixMod;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.flight.Flight;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.registry.ModComponents;
import com.melmelix.storm.charge.BreakerMoves;
import com.melmelix.storm.charge.ThunderMoves;
import com.melmelix.worthy.WeaponLock;
import com.melmelix.worthy.Worthiness;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

/** The storm hammer item, shared by Stormbreaker and Mjölnir. Right-click toggles flight,
 *  sneak-right-click toggles the lightning bond; dropped, it becomes a heavy item entity. */
public class StormbreakerItem extends Item {

    /** Id of the knockback attribute modifier. */
    public static final ResourceLocation KNOCKBACK_ID =
            MelmeLixMod.id("weapon_knockback");

    public static final double DAMAGE_MULTIPLIER = 6.666666666666667;
    public static final double STORM_RATIO = 11.111111111111112;

    /** Main-hand attack damage bonus. */
    public static final double DAMAGE = 399.0;
    /** Art = this × the bearer's might. */
    public static final double ART_POWER = 3.0;
    /** Main-hand attack knockback bonus. */
    public static final double KNOCKBACK_MULTIPLIER = 3.0;
    /** Mjölnir's might while the storm is up. */
    public static final double MJOLNIR_STORM = 1.2;

    /** Stormbreaker's might while the storm is up. */
    public static final double STORMBREAKER_STORM = 2.0;

    /**
     * Multiplies might by ART_POWER, and by a further 4 for Stormbreaker. For example,
     * Stormbreaker with the storm up gives 2.0 × 3 × 4 = 24, while Mjölnir outside a storm with
     * strength s gives s × 3.
     */
    public static float artMight(Player player, Weapon weapon) {
        // Stormbreaker's arts hit four times as hard.
        return might(player, weapon) * (float) ART_POWER
                * (weapon == Weapon.STORMBREAKER ? 4.0F : 1f);
    }

    public static float might(Player player, Weapon weapon) {
        // Lightning mode counts as storm for either weapon, but BreakerMoves god mode counts only
        // for Stormbreaker.
        boolean storm = LightningMode.isOn(player)
                || (weapon == Weapon.STORMBREAKER && BreakerMoves.godMode(player));
        double m = storm ? (weapon == Weapon.MJOLNIR ? MJOLNIR_STORM : STORMBREAKER_STORM) : 1.0;
        // Only Mjölnir scales with Worthiness strength. With the storm up and a strength of 1.5,
        // that is 1.2 × 1.5 = 1.8; Stormbreaker's might stays 2.0 whatever the strength.
        if (weapon == Weapon.MJOLNIR) m *= Worthiness.strength(player);
        return (float) m;
    }

    public StormbreakerItem(Item.Properties properties) { super(properties); }

    /**
     * Every modifier adds a flat value in the main hand only. Against the player's default attack
     * speed of 4.0, the −3.0 leaves one full swing per second.
     */
    public static ItemAttributeModifiers createAttributes() {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE,
                    new AttributeModifier(BASE_ATTACK_DAMAGE_ID, DAMAGE, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_KNOCKBACK,
                    new AttributeModifier(KNOCKBACK_ID, KNOCKBACK_MULTIPLIER, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED,
                    new AttributeModifier(BASE_ATTACK_SPEED_ID, -3.0, AttributeModifier.Operation.ADD_VALUE),
                    EquipmentSlotGroup.MAINHAND)
                .build();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A CoreSlot refusal fails without touching flight, unlike the WeaponLock refusal below.
        if (CoreSlot.refuseWeapon(player, stack)) return InteractionResultHolder.fail(stack);
        // A refused wielder also loses any flight already running.
        if (WeaponLock.refuse(player, stack)) {
            if (player instanceof ServerPlayer sp && Flight.isFlying(sp)) Flight.stop(sp);
            return InteractionResultHolder.fail(stack);
        }
        // The sneak branch returns before the flight toggle, so sneak-use never changes flight.
        if (player.isShiftKeyDown()) {
            // Sneak + right-click toggles the lightning bond.
            if (player instanceof ServerPlayer sp) StormLoyalty.toggleBond(stack, sp);
            // Server-only work is guarded by the ServerPlayer pattern, and the client still
            // reports success so the hand animation plays.
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // Plain right-click toggles flight.
        if (player instanceof ServerPlayer sp) {
            // Flight toggles on each use; a new flight records the STORMBREAKER source and the
            // hand used.
            if (Flight.isFlying(sp)) Flight.stop(sp);
            else Flight.start(sp, Flight.Source.STORMBREAKER, hand);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * Returning true makes the game call createEntity whenever the stack is dropped, so the
     * replacement entity is used instead of a plain item entity.
     */
    @Override
    public boolean hasCustomEntity(ItemStack stack) { return true; }

    @Override
    public Entity createEntity(Level level, Entity location, ItemStack stack) {
        return HeavyItemEntity.replacing(level, location, stack);
    }

    /** Whether the stack carries the charged marker. */
    public static boolean isCharged(ItemStack stack) {
        // An absent component reads as null, so a stack without the marker is not charged.
        return Boolean.TRUE.equals(stack.get(ModComponents.CHARGED.get()));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level instanceof ServerLevel server) {
            // The loyalty tick is skipped only for a player holder who cannot wield an unbonded
            // stack. Non-player holders and bonded stacks always tick.
            if (!(entity instanceof Player holder) || StormLoyalty.bondOf(stack) != null
                    || WeaponLock.canWield(holder, stack)) {
                StormLoyalty.inventoryTick(stack, server, entity);
            }
            // This return keeps the charge check below from running on a stack the loyalty tick
            // just emptied.
            if (stack.isEmpty()) return; // the loyalty tick may have used up the stack
        }
        // The charge only stays while the hammer is in hand and a storm mode is active.
        if (!level.isClientSide && isCharged(stack)) {
            // The hand check uses ==, so the charge stays only when this exact stack object is in
            // the main hand or off hand; a copy or a hotbar slot does not count. Mjölnir stays
            // charged under ThunderMoves god mode and Stormbreaker under BreakerMoves god mode,
            // and lightning mode works for both.
            boolean held = entity instanceof Player p && (p.getMainHandItem() == stack || p.getOffhandItem() == stack
                    ? (LightningMode.isOn(p) || stack.getItem() instanceof MjolnirItem && ThunderMoves.godMode(p)
                        || !(stack.getItem() instanceof MjolnirItem) && BreakerMoves.godMode(p))
                    : false);
            if (!held) stack.remove(ModComponents.CHARGED.get());
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Returning true here skips the rest of the item entity's normal update for this tick.
        if (StormLoyalty.entityTick(stack, entity)) return true;
        if (!entity.level().isClientSide && isCharged(stack)) {
            stack.remove(ModComponents.CHARGED.get());
            // The uncharged stack is set back onto the entity as a copy, so the entity's stored
            // item is replaced.
            entity.setItem(stack.copy()); // a dropped hammer loses its charge
        }
        return false;
    }

    /** Re-equip animation only when the slot or the item changes, not on component changes. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Toggling CHARGED or the bond changes only components, so the hammer does not visibly
        // re-equip.
        return slotChanged || oldStack.getItem() != newStack.getItem();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.melmelix.stormbreaker").withStyle(ChatFormatting.GRAY));
        // The Bifrost line is Stormbreaker's only.
        if (!(this instanceof MjolnirItem)) {
            // The bond line shows the owner's name from the BOND component, or the unbound text
            // when the stack has none.
            tooltip.add(Component.translatable("tooltip.melmelix.stormbreaker.bifrost")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        StormBond bond = stack.get(ModComponents.BOND.get());
        tooltip.add(bond == null
                ? Component.translatable("tooltip.melmelix.stormbreaker.unbound").withStyle(ChatFormatting.DARK_GRAY)
                : Component.translatable("tooltip.melmelix.stormbreaker.bound", bond.ownerName())
                    .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tooltip.melmelix.stormbreaker.throw").withStyle(ChatFormatting.DARK_GRAY));
    }
}
