/*
 * Adds a seven-line tooltip to a smithing-template item. The gray headers reuse the game's own
 * smithing-template translation keys, and the mod's keys supply the upgrade, applies-to and
 * ingredients text. A blank line separates the sections, and the two detail lines are indented by
 * one space and coloured blue.
 */
package com.melmelix.asgardforge;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Template item with the vanilla-smithing-template tooltip. */
public class InfinitySmithingTemplateItem extends Item {
  private static final ChatFormatting TITLE_FORMAT = ChatFormatting.GRAY;
  private static final ChatFormatting DESCRIPTION_FORMAT = ChatFormatting.BLUE;

  public InfinitySmithingTemplateItem(Properties props) {
    super(props);
  }

  @Override
  public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
      TooltipFlag flag) {
    tooltip.add(Component.translatable("item.minecraft.smithing_template").withStyle(TITLE_FORMAT));
    tooltip.add(Component.translatable("tooltip.melmelix.infinity_smithing_template.upgrade")
        .withStyle(TITLE_FORMAT));
    // The empty component shows as a blank line between the title block and the applies-to and
    // ingredients sections.
    tooltip.add(Component.empty());
    tooltip.add(
        Component.translatable("item.minecraft.smithing_template.applies_to").withStyle(TITLE_FORMAT));
    // The blue style is set on the outer space literal; the appended translatable child has no
    // style of its own, so it takes on the blue along with the one-space indent.
    tooltip.add(
        Component.literal(" ")
            .append(Component.translatable(
                "tooltip.melmelix.infinity_smithing_template.applies_to"))
            .withStyle(DESCRIPTION_FORMAT));
    tooltip.add(Component.translatable("item.minecraft.smithing_template.ingredients")
        .withStyle(TITLE_FORMAT));
    tooltip.add(
        Component.literal(" ")
            .append(Component.translatable(
                "tooltip.melmelix.infinity_smithing_template.ingredients"))
            .withStyle(DESCRIPTION_FORMAT));
  }
}
