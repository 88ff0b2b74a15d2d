package com.melmelix.ironman.bench.part;

import com.melmelix.ironman.bench.BenchRegistry;
import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.design.SuitDesignData;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * One fabricated suit part, identified by its {@link #type()} and optionally
 * bound to a design through its {@link PartData}.
 */
public class SuitPartItem extends Item {
    private final String type;

    public SuitPartItem(String type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    public String type() {
        return type;
    }

    /** The part type of an ItemStack, or null for a non-part. */
    public static String typeOf(ItemStack stack) {
        return stack != null && stack.getItem() instanceof SuitPartItem p ? p.type : null;
    }

    /** The stack's PartData, or null if it isn't a suit part. Universal default if unstamped. */
    public static PartData data(ItemStack stack) {
        if (stack == null || !(stack.getItem() instanceof SuitPartItem)) {
            return null;
        }

        // A part stack without the component reads as universal rather than null, so only non-part
        // stacks give null.
        PartData d = stack.get(BenchRegistry.PART.get());
        return d == null ? PartData.UNIVERSAL : d;
    }

    /**
     * Builds a part stack, stamping it to a design unless the type is universal.
     *
     * @param typeId      The part type id.
     * @param design      The source design, or null for a universal part.
     * @param count       The stack count (at least 1).
     */
    public static ItemStack stack(String typeId, SuitDesignData design, int count) {
        Item item = BenchRegistry.part(typeId);

        if (item == null) {
            return ItemStack.EMPTY;
        }

        // A count below 1 is raised to 1, so a registered type never yields an empty stack.
        ItemStack s = new ItemStack(item, Math.max(1, count));

        // Universal types are never stamped even when a design is given; the tier is rounded from
        // the design's tier and then clamped by PartData.
        if (design != null && !BenchRegistry.universal(typeId)) {
            s.set(BenchRegistry.PART.get(), new PartData(
                    Optional.of(design.id()), design.name(), (int) Math.round(design.tier()),
                    design.builtinMark()));
        }

        return s;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean inHand) {
        PartData d = data(stack);

        // Skip the normal tick when DefaultDesigns drops the stack.
        if (d == null || !DefaultDesigns.dropRemoved(stack, level, d.mark())) {
            super.inventoryTick(stack, level, entity, slot, inHand);
        }
    }

    @Override
    public Component getName(ItemStack stack) {
        PartData d = data(stack);

        // An empty bespoke name falls back to the plain item name, matching the "" default of
        // PartData.
        if (d == null || d.name().isEmpty()) {
            return super.getName(stack);
        }

        return Component.translatable("item.melmelix.suit_part.named", d.name(), super.getName(stack));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        PartData d = data(stack);

        if (d == null || !d.design().isPresent()) {
            tooltip.add(Component.translatable("item.melmelix.suit_part.universal").withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("item.melmelix.suit_part.tier", Component.translatable("item.melmelix.suit_part.era." + d.era())).withStyle(ChatFormatting.GRAY));
        }

        // The "exo_" prefix is tested first; "exoskeleton" does not carry that prefix, so it
        // reaches its own key instead.
        tooltip.add(Component.translatable(type.startsWith("exo_")
                ? "item.melmelix.suit_part.use_frame"
                : type.equals("exoskeleton")
                ? "item.melmelix.suit_part.use_legacy_exo"
                : "item.melmelix.suit_part.use").withStyle(ChatFormatting.DARK_GRAY));
    }
}
