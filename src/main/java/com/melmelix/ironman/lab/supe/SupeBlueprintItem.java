/*
 * Makes the sheet's item form. It stores a machine id in the stack's custom data, names and
 * describes itself from that machine, and refuses to be placed without one. On placement, the id
 * is copied into the new block entity, where SupeBlueprintBlock reads it back for drops and
 * reports.
 */
package com.melmelix.ironman.lab.supe;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blueprint sheet as an item. The machine it names rides the stack's custom
 * data under {@link #KEY}; one item covers every machine.
 */
public class SupeBlueprintItem extends BlockItem {

    public static final String KEY = "machine";

    public SupeBlueprintItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** a sheet that already knows the machine it points to */
    public static ItemStack of(SupeMachine machine) {
        ItemStack stack = new ItemStack(SupeRegistry.BLUEPRINT_ITEM.get());
        CompoundTag tag = new CompoundTag();
        // Only the id is written; the machine is resolved again each time machineOf reads the
        // stack.
        tag.putString(KEY, machine.id());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    public static SupeMachine machineOf(ItemStack stack) {
        // Null for any other item, for a stack without custom data, or for data without the key;
        // otherwise the stored id is looked up.
        if (!(stack.getItem() instanceof SupeBlueprintItem)) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        // copyTag returns a copy, so reading never alters the stack's component.
        CompoundTag tag = data.copyTag();
        return tag.contains(KEY) ? SupeMachines.get(tag.getString(KEY)) : null;
    }

    @Override
    public Component getName(ItemStack stack) {
        SupeMachine m = machineOf(stack);
        return m == null
                ? super.getName(stack)
                : Component.translatable("item.melmelix.supe_blueprint.of", m.name());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines,
                                TooltipFlag flag) {
        SupeMachine m = machineOf(stack);
        // A stack with no machine shows only the blank-sheet line.
        if (m == null) {
            lines.add(Component.translatable("item.melmelix.supe_blueprint.blank")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        lines.add(Component.translatable("item.melmelix.supe_blueprint.tooltip", m.solidParts().size())
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // a sheet that names no machine is not placed
        if (machineOf(context.getItemInHand()) == null) return InteractionResult.FAIL;
        // Only sheets that name a machine reach normal placement, which then calls
        // updateCustomBlockEntityTag below.
        return super.place(context);
    }

    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player,
                                                 ItemStack stack, BlockState state) {
        // The base call runs first, so any block entity data carried by the stack is applied
        // before the machine id is set over it.
        boolean changed = super.updateCustomBlockEntityTag(pos, level, player, stack, state);
        SupeMachine m = machineOf(stack);
        if (m != null && level.getBlockEntity(pos) instanceof SupeBlueprintBlockEntity be) {
            // setMachine also marks the entity changed and, on the server, sends the update to
            // clients; returning true reports that the block entity changed.
            be.setMachine(m.id());
            return true;
        }
        return changed;
    }
}
