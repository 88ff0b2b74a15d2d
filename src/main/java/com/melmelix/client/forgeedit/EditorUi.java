/*
 * Holds the colour constants, translation helpers and two drawing helpers that the forge-recipe
 * editor screens share. Every text helper goes through tr, which prefixes the key with KEY. So
 * forge, station and output-station names resolve as KEY plus a category plus the enum's key().
 * fit and summary build the strings for list rows, and preview draws a turning item model inside
 * the GUI pose.
 */
package com.melmelix.client.forgeedit;

import com.melmelix.client.ItemIcons;
import com.melmelix.forge.recipes.ForgeRecipe;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Shared pieces of the forge-recipe editor: translation keys and small rendering helpers. */
final class EditorUi {
    private EditorUi() {
    }

    /**
     * Colours are ARGB ints, the form GuiGraphics fill and drawString take. LINE, HOVER and
     * SELECTED use a low alpha byte, so what lies under them stays visible.
     */
    static final int TEXT = 0xFFFFFFFF;
    static final int GREY = 0xFF8A8A8A;
    static final int DARK = 0xFF555555;
    static final int RED = 0xFFFF5555;
    static final int GREEN = 0xFF55FF55;
    static final int LINE = 0x55FFFFFF;
    static final int SECTION_LINE = 0xCCFFFFFF;
    static final int HOVER = 0x22FFFFFF;
    static final int SELECTED = 0x40FFFFFF;

    static final String KEY = "gui.melmelix.forge_editor.";

    /**
     * The args become format arguments of the translation. For example, tr("list.title", name)
     * looks up KEY + "list.title" with name filled in.
     */
    static Component tr(String key, Object... args) {
        return Component.translatable(KEY + key, args);
    }

    static Component forgeName(ForgeRecipe.Forge forge) {
        return tr("forge." + forge.key());
    }

    static Component stationName(ForgeRecipe.Station station) {
        return tr("station." + station.key());
    }

    static Component outputStationName(ForgeRecipe.Station station) {
        return tr("output_station." + station.key());
    }

    /** Fits text to a width budget, appending an ellipsis when it does not fit. */
    static String fit(Font font, String text, int width) {
        // Text that fits comes back unchanged. Otherwise the cut width is the budget minus the
        // ellipsis width, floored at zero. A budget narrower than "..." therefore still yields
        // "...", which can be wider than the budget.
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("...")))
                + "...";
    }

    /** Cost list in the form "2× Iron Ingot, 1× Blaze Rod". */
    static String summary(ForgeRecipe recipe) {
        StringBuilder out = new StringBuilder();
        for (ForgeRecipe.Cost cost : recipe.costs()) {
            // The separator goes only between entries, so a recipe with no costs gives an empty
            // string.
            if (out.length() > 0) {
                out.append(", ");
            }
            // When the item id does not resolve, the raw id string is printed instead, as in "2× "
            // followed by the id.
            Item item = ForgeRecipe.item(cost.item());
            out.append(cost.count()).append("× ")
                    .append(item == null ? cost.item()
                            : new ItemStack(item).getHoverName().getString());
        }
        return out.toString();
    }

    /** A large, turning 3D preview of an item stack. */
    static void preview(GuiGraphics graphics, ItemStack stack, int x, int y,
                        float size, float spin) {
        if (stack.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        PoseStack pose = graphics.pose();
        pose.pushPose();
        // The z offset of 150 lifts the model above flat GUI drawing. y is scaled negatively
        // because GUI y grows downward while model y grows upward.
        pose.translate(x, y, 150);
        pose.scale(size, -size, size);
        pose.mulPose(Axis.XP.rotationDegrees(-12.0f));
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        // Lighting is switched for the model here. The finally block restores 3D-item lighting and
        // pops the pose even if rendering throws, so later GUI drawing keeps its own transform.
        Lighting.setupForEntityInInventory();
        try {
            ItemIcons.showcase(() -> {
                mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                        LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pose,
                        graphics.bufferSource(), mc.level, 0);
                // Flushing inside the callback draws the buffered geometry while this pose and
                // lighting still apply.
                graphics.flush();
            });
        } finally {
            Lighting.setupFor3DItems();
            pose.popPose();
        }
    }
}
