package com.melmelix.gauntlet;

import com.melmelix.item.HeavyItemEntity;
import com.melmelix.quest.Milestones;
import com.melmelix.reset.OldUniverse;
import com.melmelix.world.StoneTracker;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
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

/**
 * The Infinity Gauntlet: six gem sockets (the GEM_SLOTS component, see {@link GauntletData}).
 * Use opens its socket panel ({@link GauntletMenu}); the seated stones are reported to the
 * {@link StoneTracker} while it is carried or lies on the ground, and a dropped gauntlet falls as
 * a {@link HeavyItemEntity}.
 */
public class GauntletItem extends Item {

    public GauntletItem(Properties properties) {
        super(properties);
    }

    /** Main-hand damage and attack speed: a heavy armoured fist. */
    public static ItemAttributeModifiers createAttributes() {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                        7.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID,
                        -2.4, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build();
    }

    /** Seating or removing a stone changes components only; that doesn't replay the equip animation. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || oldStack.getItem() != newStack.getItem();
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Opens the socket panel; the hand written to the buffer is what GauntletMenu's client
        // constructor reads.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            sp.openMenu(new SimpleMenuProvider((id, inv, p) -> new GauntletMenu(id, inv, hand,
                    new GauntletContainer(p, hand)), Component.translatable("container.melmelix.gauntlet")),
                    buf -> buf.writeEnum(hand));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /** Every 40 ticks: the carrier is recorded as the holder of each seated stone. */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.inventoryTick(stack, level, entity, slot, selected);
        if (!(level instanceof ServerLevel server) || !(entity instanceof Player p) || p.tickCount % 40 != 9) return;
        for (GemType type : GemType.values()) {
            // Old-universe stones are not tracked.
            if (OldUniverse.socketed(stack, type)) StoneTracker.held(server, type, p.getGameProfile().getName());
        }
        if (p instanceof ServerPlayer sp) Milestones.gauntletCarried(sp, stack);
    }

    /** On the ground: reports where its stones lie every 100 ticks. */
    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        if (entity.level() instanceof ServerLevel server && entity.tickCount % 100 == 9) {
            for (GemType type : GemType.values()) {
                if (OldUniverse.socketed(stack, type)) {
                    StoneTracker.lying(server, type, server.dimension(), entity.blockPosition());
                }
            }
        }
        // False lets the normal item-entity update run after this.
        return false;
    }

    /** Dropped gauntlets always become a {@link HeavyItemEntity}. */
    @Override
    public boolean hasCustomEntity(ItemStack stack) {
        return true;
    }

    @Override
    public Entity createEntity(Level level, Entity location, ItemStack stack) {
        return HeavyItemEntity.replacing(level, location, stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // One line per seated stone, in its colour, then the key hint.
        for (GemType type : GemType.values()) {
            if (GauntletData.hasGem(stack, type)) {
                tooltip.add(type.displayName().copy().withColor(type.shownColor()));
            }
        }
        OldUniverse.tooltip(stack, tooltip);
        tooltip.add(Component.translatable("tooltip.melmelix.gauntlet.keys")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
