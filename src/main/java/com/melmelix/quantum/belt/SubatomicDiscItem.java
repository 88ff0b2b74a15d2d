package com.melmelix.quantum.belt;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The subatomic discs, one class for three kinds: the EMPTY disc, the loaded SHRINK
 * disc (red) and the loaded GROW disc (blue).
 */
public class SubatomicDiscItem extends Item {

        public enum Kind {EMPTY, SHRINK, GROW}

        private final Kind kind;

        public SubatomicDiscItem(Kind kind, Properties properties) {
                super(properties);
                this.kind = kind;
        }

        public Kind kind() {
                return kind;
        }

        /** True when the stack is a loaded disc of the color (true = red/SHRINK, false = blue/GROW). */
        public static boolean loaded(ItemStack stack, boolean red) {
                // EMPTY discs never count as loaded for either colour.
                return stack.getItem() instanceof SubatomicDiscItem d
                                && d.kind == (red ? Kind.SHRINK : Kind.GROW);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                        TooltipFlag flag) {
                super.appendHoverText(stack, context, tooltip, flag);
                // The switch must stay exhaustive over Kind; a new kind needs its own tooltip key
                // here.
                String id = switch (kind) {
                        case EMPTY -> "subatomic_disc";
                        case SHRINK -> "shrink_disc";
                        case GROW -> "grow_disc";
                };
                tooltip.add(Component.translatable("tooltip.melmelix." + id)
                                .withStyle(kind == Kind.SHRINK ? ChatFormatting.RED
                                                : kind == Kind.GROW ? ChatFormatting.BLUE
                                                                : ChatFormatting.GRAY));
        }
}
