package com.melmelix.space.shipyard;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

/**
 * A ship module as an item.
 *
 * <p>Every module of a type shares one item: the stack says what a thing is and the
 * {@link ShipyardRegistry#MODULE} data component says its tier and, for a weapon, its kind.
 *
 * <p>The hover text reads its numbers from {@link ModuleInfo} and {@link ModuleTables}.
 */
public class ShipModuleItem extends Item {

    private final ModuleType type;

    public ShipModuleItem(ModuleType type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public ModuleType type() { return type; }

    @Override
    public Component getName(ItemStack stack) {
        ShipModule m = ShipModule.of(stack);
        return m == null ? super.getName(stack) : m.name();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        ShipModule m = ShipModule.of(stack);
        if (m == null) return;

        // The tier line is coloured by tierColour, matching the colour ladder below.
        lines.add(Component.translatable("item.melmelix.ship_module.tier", m.tier())
                .withStyle(tierColour(m.tier())));

        // What it does
        for (Component c : ModuleInfo.lines(m)) lines.add(c.copy().withStyle(ChatFormatting.GRAY));

        float draw = ModuleTables.draw(m);
        // The draw line appears only for modules that draw power; zero or negative draw shows
        // nothing.
        if (draw > 0F) {
            lines.add(Component.translatable("item.melmelix.ship_module.draw", ModuleInfo.num(draw))
                    .withStyle(ChatFormatting.DARK_AQUA));
        }

        // Tier 6 and above shows the tier-6 note; tiers 4 and 5 show the big-frame note; lower
        // tiers show neither.
        if (m.tier() >= 6) {
            lines.add(Component.translatable("item.melmelix.ship_module.t6_only").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else if (m.tier() == 4 || m.tier() == 5) {
            lines.add(Component.translatable("item.melmelix.ship_module.big_frames").withStyle(ChatFormatting.DARK_GRAY));
        }

        lines.add(Component.translatable("item.melmelix.ship_module.hint").withStyle(ChatFormatting.DARK_GRAY));
    }

    public static ChatFormatting tierColour(int tier) {
        return switch (tier) {
            case 1 -> ChatFormatting.GRAY;
            case 2 -> ChatFormatting.WHITE;
            case 3 -> ChatFormatting.GREEN;
            case 4 -> ChatFormatting.AQUA;
            case 5 -> ChatFormatting.GOLD;
            // Any tier outside 1 to 5, including 6 and out-of-range values, shows as light purple.
            default -> ChatFormatting.LIGHT_PURPLE;
        };
    }

    @Override
    public boolean isFoil(ItemStack stack) { return ShipModule.of(stack) != null && ShipModule.of(stack).tier() >= 6; }

    /** Rarity for display, climbing with the tier. */
    public static Rarity rarity(int tier) {
        // Tiers 1 and 2 and anything lower are UNCOMMON, 3 and 4 RARE, 5 and above EPIC.
        return tier >= 5 ? Rarity.EPIC : tier >= 3 ? Rarity.RARE : Rarity.UNCOMMON;
    }
}
