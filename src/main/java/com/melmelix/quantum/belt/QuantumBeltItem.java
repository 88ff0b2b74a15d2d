package com.melmelix.quantum.belt;

import com.melmelix.accessory.CoreSlot;
import com.melmelix.herosuit.HeroSuits;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The quantum belt item — it goes in the accessory CORE slot like every hero suit piece.
 * The stack holds its own state: {@link BeltState} lives in the
 * {@code BeltRegistry.BELT_STATE} component.
 */
public class QuantumBeltItem extends Item {

        public QuantumBeltItem(Properties properties) {
                super(properties);
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
                // Shared with every Core-slot item — the equip affordance lives in CoreSlot.
                return CoreSlot.equip(level, player, hand);
        }

        /**
         * Item durability loss goes through HeroSuits so the belt shares the suit wear ceiling.
         */
        @Override
        public <T extends LivingEntity> int damageItem(ItemStack stack, int amount,
                        T entity, Consumer<Item> onBroken) {
                // Wear is clamped by the shared suit ceiling in HeroSuits.
                return HeroSuits.clampWear(stack, amount);
        }

        @Override
        public int getBarWidth(ItemStack stack) {
                // The vanilla bar width is passed in so HeroSuits can return or adjust it.
                return HeroSuits.barWidth(stack, super.getBarWidth(stack));
        }

        @Override
        public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
                return repair.is(LabComputerRegistry.TITANIUM_INGOT.get());
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                        TooltipFlag flag) {
                super.appendHoverText(stack, context, tooltip, flag);
                BeltState s = QuantumBelt.state(stack);
                tooltip.add(Component.translatable("tooltip.melmelix.quantum_belt")
                                .withStyle(ChatFormatting.GRAY));
                // Counts come from the stack's own component, so a belt that is not worn still
                // shows its discs.
                tooltip.add(Component.translatable("tooltip.melmelix.quantum_belt.discs", s.red(), s.blue())
                                .withStyle(ChatFormatting.DARK_GRAY));
        }
}
